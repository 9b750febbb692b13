/*
 * Wraps a TextView and forwards text, selection, measuring, look, keyboard and focus settings to
 * the EditText it holds in mEditText. The keyboard settings share state: mSuggestionEnabled,
 * mAutocapitalizationType and mVariationInputType are kept in fields and merged by setInputType
 * each time one of them changes. setKeyboardType resets the variation before it merges. When the
 * text is made not editable, the EditText's key listener is set aside in mKeyListener, and
 * setEditable(true) puts it back. startEdit takes focus and shows the soft keyboard; if focus
 * can't be taken yet, it posts one retry to the view.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.Layout;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

public class TextViewProxy extends ViewGroupProxy<TextView> {
	/**
	 * Text view keyboard types
	 */
	public static final int KEYBOARD_DEFAULT = 0;
	/**
	 * setKeyboardType gives this the same phone input class as KEYBOARD_PHONE_PAD.
	 */
	public static final int KEYBOARD_NUMBER_PAD = 1;
	public static final int KEYBOARD_DECIMAL_PAD = 2;
	/**
	 * setKeyboardType treats this exactly like KEYBOARD_DECIMAL_PAD.
	 */
	public static final int KEYBOARD_DECIMAL_PAD_WITH_RETURN_KEY = 3;
	public static final int KEYBOARD_PHONE_PAD = 4;
	public static final int KEYBOARD_EMAIL = 5;

	/**
	 * Text view return key types
	 */
	public static final int RETURN_KEY_DEFAULT = 0;
	public static final int RETURN_KEY_GO = 1;
	public static final int RETURN_KEY_NEXT = 2;
	
	/**
	 * Text view capitalization types 
	 */
	public static final int AUTOCAPITALIZATION_TYPE_NONE = 0;
	public static final int AUTOCAPITALIZATION_TYPE_WORDS = 1;
	public static final int AUTOCAPITALIZATION_TYPE_SENTENCES = 2;
	public static final int AUTOCAPITALIZATION_TYPE_ALL_CHARACTERS = 3;
	
	/**
	 * Fullscreen option mask for the text view
	 */
	private final int mFullscreenOptionsMask;
	
	/**
	 *	Key listener kept aside while the text is not editable, or the numeric one for decimal keyboards 
	 */
	private KeyListener mKeyListener = null;
	
	/**
	 *	Whether the keyboard should provide word corrections and suggestions 
	 */
	private boolean mSuggestionEnabled = true;
	
	/**
	 * the capitalization type  
	 */
	private int mAutocapitalizationType = AUTOCAPITALIZATION_TYPE_NONE;
 
	/**
	 * Variation input type 
	 */
	private int mVariationInputType = 0;
	
	/**
	 *	The array of rect coords returned by getCaretRect 
	 */
	float[] mTmpRectFloats = null;
	
	
	/**
	 * TextView constructor
	 * @param view the View for this object
	 */
	public TextViewProxy(TextView view, boolean needsDelayedTouch, long nativePtr) {
		super(view, needsDelayedTouch, nativePtr);
		
		// IME_FLAG_NO_FULLSCREEN exists from API 11. Older systems use IME_FLAG_NO_EXTRACT_UI
		// instead. The chosen flag is the bit setFullscreenEnabled clears before it applies a new
		// value.
		if (Build.VERSION.SDK_INT >= 11) {
			mFullscreenOptionsMask = EditorInfo.IME_FLAG_NO_FULLSCREEN;
		} else {
			mFullscreenOptionsMask = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		}
	}
	
	@Override
	public void addView(ViewProxy<?> v, int index) {
		// Every requested index is shifted by one, so a child added through the proxy never takes
		// position 0 of the view group.
		super.addView(v, index+1);
	}
	
	String getText() {
		return mView.mEditText.getTextCustom();
	}
	
	public final int getSelectionStart() {
		int selectionStart = mView.mEditText.getSelectionStart();
		// A negative start, which means there is no selection, is clamped to 0.
		return selectionStart < 0 ? 0 : selectionStart;
	}

	public final int getSelectionEnd() {
		int selectionEnd = mView.mEditText.getSelectionEnd();
		// With no selection end, this falls back to the clamped start, so the result is an empty
		// range at the caret.
		return selectionEnd < 0 ? getSelectionStart() : selectionEnd;
	}

	public final void setSelection(int start, int length) {
		// Converts a length to an end offset: start 3 with length 2 selects offsets 3 to 5.
		mView.mEditText.setSelection(start, start+length);
	}

	/**
	 * Returns one shared four-slot array holding left, top, right and bottom. The same array is
	 * refilled on every call, so a caller must copy the values before it calls again.
	 */
	public final float[] getCaretRect(int cursorPos) {
		float[] tmpRectFloats = mTmpRectFloats;
		if (tmpRectFloats == null) {
			mTmpRectFloats = tmpRectFloats = new float[4];
		}
		
		try {
			Layout layout = mView.mEditText.getLayout();
			tmpRectFloats[0] = tmpRectFloats[2] = layout.getPrimaryHorizontal(cursorPos);
			// The caret is two scaled units wide. For example, with mScale 2 and a horizontal
			// position of 10, the caret spans 10 to 14.
			tmpRectFloats[2] += 2*Application.mScale;
			
			int line = layout.getLineForOffset(cursorPos);
			tmpRectFloats[1] = layout.getLineTop(line);
			tmpRectFloats[3] = layout.getLineBottom(line);
		} catch (Throwable th) {
			tmpRectFloats[0] = 0; tmpRectFloats[1] = 0;
			tmpRectFloats[2] = 0; tmpRectFloats[3] = 0;
		}
		return tmpRectFloats;
	}

	public final int getContentHeight() {
		TextView.EditText editText = mView.mEditText;
		// Padding is added because the content height covers only the text area.
		return editText.getContentHeight() + editText.getPaddingTop() + editText.getPaddingBottom();
	}

	/**
	 * Measures the text at the given width with unbounded height. It reads the result from the
	 * EditText's mOriginalMeasured fields, then measures again at the earlier exact size so the
	 * EditText's current layout size is restored.
	 */
	public final SizeF measureSize(int width, int height) {
		TextView.EditText editText = mView.mEditText;
		int targetWidth = editText.getMeasuredWidth();
		int targetHeight = editText.getMeasuredHeight();
		
		int finalWidth = 0, finalHeight = 0;
		
		int widthSpecMode = View.MeasureSpec.UNSPECIFIED;
		// A width of 0 or less means the width is left unconstrained.
		if (width > 0) {
			widthSpecMode = View.MeasureSpec.EXACTLY;
		}

		editText.measure(View.MeasureSpec.makeMeasureSpec(width, widthSpecMode), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		finalWidth = editText.mOriginalMeasuredWidth;
		finalHeight = editText.mOriginalMeasuredHeight;
		
		// Restore the previous measurement
		editText.measure(View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY));
		
		SizeF result = SizeF.getValue();
		result.width = finalWidth;
		result.height = finalHeight;
		return result;
	}

	public final SizeF measureSize() {
		TextView.EditText editText = mView.mEditText;
		
		// Both dimensions are unconstrained, so this gives the text's natural size.
		editText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		SizeF result = SizeF.getValue();
		result.width = editText.mOriginalMeasuredWidth;
		result.height = editText.mOriginalMeasuredHeight;
		return result;
	}
	
	/**
	 * Only the first disable saves the listener. Later disables see a null listener and leave the
	 * saved one alone. Editing is stopped before the listener is removed. In both branches the
	 * EditText is left focusable.
	 */
	void setEditable(boolean editable) {
		if (!editable) {
			KeyListener keyListener = mView.mEditText.getKeyListener();
			if (mKeyListener == null) {
				mKeyListener = keyListener;
			}
			
			stopEdit();
			mView.mEditText.setKeyListener(null);
		} else {
			// if it has no keyListener and we have it, try and set it 
			KeyListener keyListener = mView.mEditText.getKeyListener();
			// A listener that is already installed is kept. The saved one is put back only when
			// there is none.
			if (keyListener == null && mKeyListener != null) {
				mView.mEditText.setKeyListener(mKeyListener);
			}
		}
		
		mView.mEditText.setFocusable(true);
	}
	
	void setScrollEnabled(boolean scrollEnabled) {
		mView.mEditText.mScrollEnabled = scrollEnabled;
	}
	
	void setText(String text) {
		mView.mEditText.setTextCustom(text);
	}

	void setAttributedText(AttributedString attributedText) {
		mView.mEditText.setTextCustom(attributedText);
	}

	void setPlaceholder(String placeholder) {
		mView.mEditText.setHint(placeholder);
	}

	void setPlaceholderColor(int color) {
		mView.mEditText.setHintTextColor(color);
	}
	
	void setTextAlignment(int textAlign) {
		int align;

		switch (textAlign) {
		// Codes are 1 for center and 2 for right. Any other value gives left alignment.
		case 1: // center
			align = Gravity.CENTER_HORIZONTAL;
			break;
		case 2: // right
			align = Gravity.RIGHT;
			break;
		default:
			align = Gravity.LEFT;
			break;
		}

		// Single-line text is centered vertically, and multi-line text starts at the top. The mode
		// is read at the time of the call.
		int singleLine = mView.mEditText.mSingleLine ? Gravity.CENTER_VERTICAL : Gravity.TOP;
		mView.mEditText.setGravity(align | singleLine);
	}
	
	void setTextColor(int color) {
		mView.mEditText.setTextColor(color);
	}
	
	void setDisabled(boolean disabled) {
		mView.mEditText.setEnabled(!disabled);
		mView.mEditText.setFocusable(!disabled);
		mView.mEditText.setFocusableInTouchMode(!disabled);
	}

	void setTextInset(int left, int top, int right, int bottom) {
		mView.mEditText.setPadding(left, top, right, bottom);
	}
	
	void setFont(Typeface typeface, float fontSize) {
		mView.mEditText.setTypeface(typeface);
		mView.mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}
	
	void setSecured(boolean secured) {
		TextView.EditText editText = mView.mEditText;
		// The flag is raised only while the transformation method is swapped, and lowered right
		// after.
		editText.mPreventOnEditTextChanged = true;
		
		if (secured) {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			editText.setTransformationMethod(null);
		}
		
		editText.mPreventOnEditTextChanged = false;
	}
	
	public void setSuggestionsEnabled(boolean enabled) {
		mSuggestionEnabled = enabled;
		// Starts from the current input type, so its class and flags are kept and only the
		// suggestion bits are worked out again.
		setInputType(mView.mEditText.getInputType());
	}
	
	public void setAutocapitalizationType(int type) {
		// If the type hasn't changed, the method returns without touching the input type.
		if (type == mAutocapitalizationType) {
			return;
		}
		
		mAutocapitalizationType = type;
		setInputType(mView.mEditText.getInputType());
	}
	
	void setReturnKeyType(int returnKeyType) {
		int returnKey = 0;

		switch (returnKeyType) {
		case RETURN_KEY_DEFAULT:
			returnKey = 0;
			break;
		case RETURN_KEY_GO:
			returnKey = EditorInfo.IME_ACTION_GO;
			break;
		case RETURN_KEY_NEXT:
			returnKey = EditorInfo.IME_ACTION_NEXT;
			break;
		default:
			returnKey = 0;
			break;
		}
		
		// We use IME_MASK_ACTION to reset the action, then apply the new value
		int imeOptions = mView.mEditText.getImeOptions();
		int newImeOptionsMask = EditorInfo.IME_MASK_ACTION;
		// The action bits are cleared and the new action is ORed in. The default action 0 is
		// IME_ACTION_UNSPECIFIED, which just leaves the bits cleared.
		imeOptions = (imeOptions & (~newImeOptionsMask)) | returnKey;
		mView.mEditText.setImeOptions(imeOptions);
	}
	
	void setKeyboardType(int keyboardType) {
		int inputType = 0;
		// The variation is reset on every call, so the email variation doesn't carry over to a
		// different keyboard.
		mVariationInputType = 0;
		KeyListener customKeyListener = null;
		
		switch (keyboardType) {
		case KEYBOARD_DEFAULT:
			inputType = InputType.TYPE_CLASS_TEXT;
			break;
		case KEYBOARD_NUMBER_PAD:
			inputType = InputType.TYPE_CLASS_PHONE;
			break;
		case KEYBOARD_DECIMAL_PAD:
		case KEYBOARD_DECIMAL_PAD_WITH_RETURN_KEY:
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			// Decimal keyboards also get a numeric digits key listener in place of the one the
			// input type would give.
			customKeyListener = new TextView.NumericDigitsKeyListener();
			break;
		case KEYBOARD_PHONE_PAD:
			inputType = InputType.TYPE_CLASS_PHONE;
			break;
		case KEYBOARD_EMAIL:
			inputType = InputType.TYPE_CLASS_TEXT;
			mVariationInputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		default:
			inputType = InputType.TYPE_CLASS_TEXT;
			break;
		}

		// EditText.setInputType installs its own key listener, so the custom listener must be
		// applied after this call or it would be replaced.
		setInputType(inputType);
		
		if (customKeyListener != null) {
			// The listener is saved so setEditable can restore it. It is installed now only if the
			// text is editable, which here means a listener is currently present.
			mKeyListener = customKeyListener;
			
			if (mView.mEditText.getKeyListener() != null) {
				mView.mEditText.setKeyListener(customKeyListener);
			}
		}
	}
	
	/**
	 * Set the input type on the attached EditText object. It can add required input flags.
	 * 
	 * @param inputType The input type to be set, based on the class and variation flags
	 */
	private final void setInputType(int inputType) {
		// Remove all variations to set the new one
		inputType &= ~InputType.TYPE_MASK_VARIATION;
		
		// Suggestions off with the email keyboard gives TEXT class | NO_SUGGESTIONS | the email
		// variation. The web edit text variation is skipped because the variation is nonzero.
		if (mSuggestionEnabled) {
			// With suggestions on, NO_SUGGESTIONS is cleared and AUTO_CORRECT is added. For
			// example, the default keyboard with sentence capitalization ends up as TEXT class |
			// AUTO_CORRECT | CAP_SENTENCES.
			inputType = (inputType & (~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		} else {
			inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			// Without an explicit variation, use the web edit text variation
			if (mVariationInputType == 0) {
				inputType |= InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
			}
		}
		// Set the variation for this input type
		inputType |= mVariationInputType;
		
		// Remove all capitalization modes to set the new one
		inputType &= ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		// An unknown capitalization type adds no flag, so it acts like
		// AUTOCAPITALIZATION_TYPE_NONE.
		switch (mAutocapitalizationType) {
		case AUTOCAPITALIZATION_TYPE_NONE:
			break;
		case AUTOCAPITALIZATION_TYPE_WORDS:
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case AUTOCAPITALIZATION_TYPE_SENTENCES:
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;
		case AUTOCAPITALIZATION_TYPE_ALL_CHARACTERS:
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;
		}
		
		mView.mEditText.setInputType(inputType);
	}
	
	void setFullscreenEnabled(boolean fullscreenEnabled) {
		int fullscreenIMFlag = 0;
		// When fullscreen is enabled the flag stays 0, so the masked bit is only cleared.
		if (fullscreenEnabled == false) {
			if (Build.VERSION.SDK_INT >= 11) {
				fullscreenIMFlag = EditorInfo.IME_FLAG_NO_FULLSCREEN;
			} else {
				fullscreenIMFlag = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			}
		}
		
		// We use the mask of all options related to fullscreen to reset the value, then apply the new one 
		int imeOptions = mView.mEditText.getImeOptions();
		imeOptions = (imeOptions & (~mFullscreenOptionsMask)) | fullscreenIMFlag;

		mView.mEditText.setImeOptions(imeOptions);
	}
	
	public final void setBackgroundImage(Bitmap b) {
		if (b != null) {
			byte[] chunk = b.getNinePatchChunk();
			// A bitmap with a valid nine-patch chunk becomes a stretchable NinePatchDrawable with
			// empty padding. Any other bitmap is drawn as a plain BitmapDrawable, and null removes
			// the background.
			if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
				NinePatchDrawable drawable = new NinePatchDrawable(mView.getResources(), b, chunk, new Rect(), null);
				mView.mEditText.setBackgroundDrawable(drawable);
			} else {
				BitmapDrawable drawable = new BitmapDrawable(mView.getResources(), b);
				mView.mEditText.setBackgroundDrawable(drawable);
			}
		} else {
			mView.mEditText.setBackgroundDrawable(null);
		}
	}

	
	void startEdit() {
		// The posted request runs once, and its result is ignored.
		if (requestFocusIfPossible()) {
			return;
		}
		
		// Focus could not be taken now, post the request for later
		mView.post(new Runnable() { public void run() {
			requestFocusIfPossible();
		}});
	}
	
	
	void stopEdit() {
		mView.mEditText.stopEdit();
	}

	/**
	 * Returns false without doing anything when the view isn't attached to a window. On success it
	 * asks the input method to show the soft keyboard implicitly.
	 */
	private final boolean requestFocusIfPossible() {
		if (!isAttachedToWindow()) {
			return false;
		}
		
		boolean hasFocus;
		
		TextView.EditText editText = mView.mEditText;
		// If the field is already focused, its focus is cleared first so requestFocus can take it
		// again. The suppress flag is set only in that case and is lowered once the request is
		// done.
		editText.mPreventOnFocusChanged = editText.hasFocus(); // Prevent OnFocusChanged listener if we are already focused
		if (editText.hasFocus()) {
			editText.clearFocus();
		}
		hasFocus = mView.requestFocus();
		
		editText.mPreventOnFocusChanged = false;
		
		if (hasFocus) {
			InputMethodManager imm = (InputMethodManager) mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mView.mEditText, InputMethodManager.SHOW_IMPLICIT);
		}
		
		return hasFocus;
	}
}
