/*
 * Hosts one inner EditText in a ViewGroup and reports its editing events to native code through
 * static native methods, passing the pointer held by the shared TextViewProxy. Gaining focus
 * reports that editing began. Losing focus reports that it finished, either at once or from a
 * posted runnable once focus has settled, and hides the soft keyboard unless focus went to another
 * such field. Text typed by the user is reported, while text set through setTextCustom is applied
 * without a report and is held back until a runnable posted from the constructor marks the field
 * initialized.
 */
package com.evdavia.mwl;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

public class TextView extends ViewGroup
{
	static class EditText extends android.widget.EditText
	{
		private TextViewProxy mProxy = null;
		
		/**
		 * Stored when editing begins and used after focus loss to hide the keyboard for that
		 * window, then reset to null.
		 */
		IBinder mWindowToken = null; 
		
		public boolean	mPreventOnEditTextChanged = false;
		public boolean	mPreventOnFocusChanged = false;
		public boolean	mForceImmediateOnEditFinishedNotification = false;
		
		public boolean	mScrollEnabled = true;

		/**
		 * Size the EditText itself asked for in onMeasure, before the measured size is replaced by
		 * the spec sizes.
		 */
		public int		mOriginalMeasuredWidth = 0;
		public int		mOriginalMeasuredHeight = 0;
		
		public final boolean mSingleLine;

		@Override
		public boolean isOpaque() { return false; }
		
		@Override
		public View focusSearch( int direction ) { return null; } // forbid focus search
		
		@Override
		public final int getMinimumHeight(){ return 30; }
		
		private boolean mTextInitialized = false;
		private CharSequence mText = null;
		
		public EditText( Context context, TextViewProxy proxy, boolean isSingleLine )
		{
			super( context );
			
			// Until this runnable runs on the main handler, setTextCustom only buffers text in
			// mText and getTextCustom returns it.
			Native.thread_mainHandler.post( new Runnable() {
				@Override
				public void run()
				{
					initializeText();
				}
			});
			
			mProxy = proxy;
			
			mSingleLine = isSingleLine;
			
			// Single-line fields show one ellipsized line without a vertical scroll bar;
			// multi-line fields lose their background.
			if( isSingleLine )
			{
				setLines( 1 );
				setEllipsize( TextUtils.TruncateAt.END );
			}
			
			setSingleLine( isSingleLine );
			
			setGravity( ( isSingleLine ? Gravity.CENTER_VERTICAL : Gravity.TOP ) | Gravity.LEFT );
			
			if( isSingleLine )
			{
				setVerticalScrollBarEnabled( false );
			}
			else
			{
				// disable background
				setBackgroundDrawable( null );
			}
			
			setFocusable( true );
			setFocusableInTouchMode( true );
			
			setOnFocusChangeListener( new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange( View v, boolean hasFocus )
				{
					if( mPreventOnFocusChanged )
						return;
					
					if( hasFocus )
					{
						// Editing is reported as begun only while the view is attached to a
						// window, which the non-null token indicates.
						IBinder windowToken = getWindowToken();
						
						if( windowToken != null )
						{
							native_onEditBegan( mProxy._nativePtr );
							mWindowToken = windowToken;
						}
					}
					else
					{
						// The flag is copied now because stopEdit restores it as soon as
						// clearFocus returns, before the posted runnable runs.
						final boolean forceImmediateOnEditFinishedNotification = mForceImmediateOnEditFinishedNotification;
							
						// In immediate mode the finish is sent now unless the activity still
						// reports this view as focused. Otherwise the runnable below sends it
						// after pending focus changes, so focus returning to this view in between
						// sends nothing.
						if( forceImmediateOnEditFinishedNotification )
						{
							Activity activity = (Activity)getContext();
							View currentFocus = activity != null ? activity.getCurrentFocus() : null;
							
							if( currentFocus != EditText.this )
								native_onEditFinished( mProxy._nativePtr );
						}
						
						post( new Runnable()
						{
							@Override
							public void run()
							{
								final Activity activity = (Activity)getContext();
								final View currentFocus = activity != null ? activity.getCurrentFocus() : null;
								
								if( !forceImmediateOnEditFinishedNotification && currentFocus != EditText.this )
									native_onEditFinished( mProxy._nativePtr );
								
								if( activity != null )
								{
									// The keyboard stays up when focus moved to another EditText
									// of this class, so switching fields does not close it.
									if( !( currentFocus instanceof EditText ) )
									{
										InputMethodManager imm = (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
										
										if( mWindowToken != null)
											imm.hideSoftInputFromWindow( mWindowToken, 0 );
										
										imm.hideSoftInputFromWindow( null, 0 );
									}
								}
								
								mWindowToken = null;
							}
						});
					}
				}
			} );
			
			addTextChangedListener( new TextWatcher()
			{
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ){}
				
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ){}
				
				@Override
				public void afterTextChanged( Editable s )
				{
					// Set around programmatic setText calls so native code hears only of user
					// edits.
					if( !mPreventOnEditTextChanged )
						native_onEditTextChanged( mProxy._nativePtr, s.toString() );
				}
			} );
			
			setOnEditorActionListener( new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction( android.widget.TextView v, int actionId, KeyEvent event )
				{
					if( mSingleLine )
					{
						// Any IME action other than IME_ACTION_UNSPECIFIED reports enter. With
						// IME_ACTION_UNSPECIFIED only a key-up event reports it, so one press
						// reports once. Single-line fields always consume the action, and
						// multi-line ones leave it to the default handling.
						if( actionId != EditorInfo.IME_ACTION_UNSPECIFIED || ( event != null && actionId == EditorInfo.IME_ACTION_UNSPECIFIED && event.getAction() == KeyEvent.ACTION_UP ) )
							native_onEnterButtonClicked( mProxy._nativePtr );
						
						return true;
					}
					
					return false;
				} } );
		}
		
		@Override
		public final void clearFocus()
		{
			// Focusability is switched off while super.clearFocus() runs, so this view is not a
			// candidate for focus during it, then switched back on so it can be tapped again.
			setFocusable( false );
			setFocusableInTouchMode( false );
			
			super.clearFocus();
			
			setFocusable( true );
			setFocusableInTouchMode( true );
		}
		
		/**
		 * Clears focus with the edit-finished notification forced to be immediate, then restores
		 * the caller's setting.
		 */
		final void stopEdit()
		{
			final boolean forceImmediateOnEditFinishedNotification = mForceImmediateOnEditFinishedNotification;
			
			mForceImmediateOnEditFinishedNotification = true;
			
			clearFocus();
			
			mForceImmediateOnEditFinishedNotification = forceImmediateOnEditFinishedNotification;
		}
		
		public final int getContentHeight()
		{
			Layout layout = getLayout();
			
			return layout != null ? layout.getHeight() : 0;
		}

		@Override
		public boolean onKeyPreIme( int keyCode, KeyEvent event )
		{
	        if( keyCode == KeyEvent.KEYCODE_BACK )
	        {
	        	// Back is handled on key-up: the keyboard is hidden now and focus is cleared on a
	        	// later post, while the event still goes to super.
	        	if( event.getAction() == KeyEvent.ACTION_UP )
	        	{
	        		hideKeyboard();
	        		
	        		post( new Runnable(){
						@Override
						public void run()
						{
			        		clearFocus();
						}} );
	        	}
	        }
	        
	        return super.onKeyPreIme( keyCode, event );
		}
		
		private final void hideKeyboard()
		{
			 ( (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( getWindowToken(), 0 );
		}

		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
		{
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			
			mOriginalMeasuredWidth = getMeasuredWidth();
			mOriginalMeasuredHeight = getMeasuredHeight();
			
			// The view takes the full size offered by the parent's specs rather than the size it
			// asked for, which stays in the mOriginal fields.
			setMeasuredDimension( MeasureSpec.getSize( widthMeasureSpec ), MeasureSpec.getSize( heightMeasureSpec ) );
		}
		
		@Override
		public boolean dispatchTouchEvent( MotionEvent ev )
		{
			if( !isEnabled() )
				return false;
			
			// With scrolling off, move gestures are swallowed so the text cannot scroll; disabled
			// fields receive no touches at all.
			if( !mScrollEnabled && ev.getAction() == MotionEvent.ACTION_MOVE )
			{
				invalidate();
				return true;
			}
			
			return super.dispatchTouchEvent( ev );
		}
		
		public void setTextCustom( CharSequence text )
		{
			// Before initialization the text is only buffered; initializeText applies it later the
			// same way, with change reports suppressed.
			if( mTextInitialized )
			{
				mPreventOnEditTextChanged = true;
				setText( text );
				mPreventOnEditTextChanged = false;
			}
			else
			{
				mText = text;
			}
		}
		
		public String getTextCustom()
		{
			if( !mTextInitialized && mText != null )
				return mText.toString();
			
			return getText().toString();
		}
		
		private void initializeText()
		{
			mTextInitialized = true;
			
			if( mText != null )
			{
				mPreventOnEditTextChanged = true;
				setText( mText );
				mPreventOnEditTextChanged = false;
				
				mText = null;
			}
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			
			// Detaching while focused hides the keyboard and clears focus on a later post.
			if( hasFocus() )
			{
	        	hideKeyboard();
	        		
        		post( new Runnable(){
					@Override
					public void run()
					{
		        		clearFocus();
					}} );
			}
		}
	};

	/**
	 * Accepts only digits, '.' and ',' and asks for a numeric keyboard with a decimal point.
	 */
	static class NumericDigitsKeyListener extends DigitsKeyListener
	{
		@Override
		protected char[] getAcceptedChars()
		{
			return new char[] { '0','1','2','3','4','5','6','7','8','9','.',',' };
		}

		@Override
		public int getInputType()
		{
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
	}

	public final EditText mEditText;
	
	public TextView( Context context, long nativePtr, boolean isSingleLine )
	{
		// The proxy is created and passed to initialize before the EditText is built, which keeps
		// the same proxy for its native calls.
		TextViewProxy proxy = new TextViewProxy( this, false, nativePtr );
		initialize( proxy );
		
		mEditText = new EditText( context, proxy, isSingleLine );
			
		addView( mEditText );
		
		if( !isSingleLine )
			mEditText.setPadding( 0, 0, 0, 0 );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
	
	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		super.onLayout( changed, l, t, r, b );
	}

	@Override
	public int getMinimumHeight()
	{
		return mEditText.getMinimumHeight();
	}
	
	public static native void native_onEditBegan( long nativePtr );
	public static native void native_onEditFinished( long nativePtr );
	public static native void native_onEditTextSelectionChanged( long nativePtr );
	public static native void native_onEnterButtonClicked( long nativePtr );
	
	public static native void native_onEditTextChanged( long nativePtr, String text );
}
