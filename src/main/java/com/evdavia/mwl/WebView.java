/*
 * Wraps a platform web view in a framework ViewGroup so that native code can load pages, run
 * scripts and set insets through WebViewProxy, and hears back through the four static native
 * callbacks. The outer WebView sizes and places its single child, the inner ContentView,
 * subtracting the root view's bottom inset when scrolling is enabled. The inner ContentView
 * reports measured content size and page events to native code, keyed by the proxy's _nativePtr.
 * One static SharedWebViewClient instance, held weakly, is shared by all ContentViews. Activity
 * pause/resume and attach/detach drive the web view's onPause/onResume.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evdavia.mwl.ui.ActionBarActivity;
import com.evdavia.mwl.ui.ActivityRootView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

public class WebView extends ViewGroup
	implements ActivityRootView.OnGlobalLayoutChangeListener,
				ActionBarActivity.OnStateChangeListener {
	/**
	 * Inner platform web view; its context must be an ActionBarActivity, since several paths cast
	 * getContext() to it.
	 */
	public static class ContentView extends android.webkit.WebView
		implements ActionBarActivity.BackButtonCallback {
		/**
		 * Source of _nativePtr for every native callback made from this view and from the shared
		 * client.
		 */
		private final ViewGroupProxy<? extends ViewGroup> mProxy;
		/**
		 * Last size sent to native_onContentSizeChanged; getContentHeight returns the height.
		 */
		public int mMeasuredWidth = 0;
		public int mMeasuredHeight = 0;
		/**
		 * Only mContentInsetBottom is read by the shown code; the other three are stored and
		 * compared in setContentInset.
		 */
		public int mContentInsetLeft = 0;
		public int mContentInsetRight = 0;
		public int mContentInsetTop = 0;
		public int mContentInsetBottom = 0;
		/**
		 * Set by setContentInset and never reset here, so the bottom margin is applied again on
		 * each onPageFinished.
		 */
		public boolean mContentInsetChanged = false;
		public boolean mBackgroundTransparent = false;

		public boolean mScrollEnabled;
		private View mCustomView = null;
		private WebChromeClient.CustomViewCallback mCustomViewCallback = null;
		/**
		 * Starts true, so an inset set before the first page finishes is held until onPageFinished
		 * calls updateContentInset.
		 */
		private boolean mPageLoading = true;

		/**
		 * When set, onTouchEvent decides per move whether the parent may intercept.
		 */
		private boolean mNestedScrollEnabled = false;
		private int mTouchStartY = 0;
		/**
		 * Sign of the last vertical overscroll (1 for positive deltaY, -1 for negative), or 0
		 * after the drag reverses; written by overScrollBy and read by onTouchEvent.
		 */
		private int mLastOverscrollDirection = 0;

		/**
		 * nativeParams is a bit set of the NATIVE_PARAM_ constants, e.g. 3 forces hardware
		 * acceleration and disables fullscreen.
		 */
		public ContentView(Context context,
				final ViewGroupProxy<? extends ViewGroup> proxy,
				final boolean scrollEnabled,
				final int nativeParams) {
			super(context);

			if ((nativeParams & NATIVE_PARAM_FORCE_HW_ACCELERATION) == 0) {
				if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 19) {
					// Use a software layer unless hardware acceleration is forced.
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}

			mProxy = proxy;
			mScrollEnabled = scrollEnabled;

			// Disable internal scrolling.
			if (!mScrollEnabled) {
				setVerticalScrollBarEnabled(false);
			}

			setBackgroundColor(Color.WHITE);

			// JavaScript must stay enabled: runJavaScript and updateContentInset work by loading
			// javascript: URLs.
			WebSettings settings = getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setPluginState(WebSettings.PluginState.ON);

			if (Build.VERSION.SDK_INT >= 17) {
				// The method is null below API 17 or when the reflective lookup failed; any
				// failure of the call is swallowed so construction goes on.
				if (mSetMediaPlaybackRequiresUserGestureMethod != null) {
					try {
						mSetMediaPlaybackRequiresUserGestureMethod.invoke(settings, false);
					} catch (Throwable e) {
						// Ignored.
					}
				}
			}

			// Register the basic client.
			WebViewClient webViewClient = null;
			// Reuses the client while any ContentView still holds it through setWebViewClient;
			// once none does, the weak reference may clear and a new client is made.
			if (sWebViewClient != null) {
				webViewClient = sWebViewClient.get();
			}
			if (webViewClient == null) {
				webViewClient = new SharedWebViewClient();

				// Cache the client weakly so later views can share it.
				sWebViewClient = new WeakReference<WebViewClient>(webViewClient);
			}
			setWebViewClient(webViewClient);

			// Register the basic custom client.
			if ((nativeParams & NATIVE_PARAM_FULLSCREEN_DISABLED) == 0) {
				// Only installed when fullscreen is allowed; without it custom views are not
				// handled by this code.
				setWebChromeClient(new WebChromeClient() {
					@Override
					public void onShowCustomView(View view, CustomViewCallback callback) {
						// If we're showing something, get rid of the previous one.
						hideCustomView();
						
						// If we can't do anything fullscreen, just close the view.
						final ActionBarActivity activity = (ActionBarActivity) getContext();
						// With no root view there is nowhere to show the view, so the callback is
						// released at once.
						if (activity.mRootView == null) {
							callback.onCustomViewHidden();
							return;
						}
						
						// Prepare a new FrameLayout to hold the view.
						FrameLayout container = new FrameLayout(activity);
						// The black container fills the root view and is what mCustomView holds,
						// so hideCustomView removes the container, not the bare view.
						container.setBackgroundColor(Color.BLACK);
						container.addView(view, new android.view.ViewGroup.LayoutParams(
								android.view.ViewGroup.LayoutParams.MATCH_PARENT,
								android.view.ViewGroup.LayoutParams.MATCH_PARENT));

						// Add the view to the parent layout as a fullscreen element.
						activity.mRootView.addView(container, new android.view.ViewGroup.LayoutParams(
									android.view.ViewGroup.LayoutParams.MATCH_PARENT,
									android.view.ViewGroup.LayoutParams.MATCH_PARENT));
						
						// Save the reference to the view and last callback.
						mCustomView = container;
						// Registering as a back button callback lets onBackButtonPressed close the
						// fullscreen view.
						mCustomViewCallback = callback;
						
						// Enable the back button callback.
						activity.addBackButtonCallback(ContentView.this);
					}
					
					@Override
					public void onHideCustomView() {
						// Simply hide the custom view.
						hideCustomView();
					}
					
					// At 100 percent the layout pass is posted, so it runs after the callback
					// returns and re-measures against the loaded content.
					@Override
					public void onProgressChanged(android.webkit.WebView view, int newProgress) {
						// We're done loading.
						if (newProgress >= 100) {
							// Request a layout pass, to potentially apply size restrictions.
							post(new Runnable() {
								@Override
								public void run() {
									requestLayout();
									invalidate();
								}
							});
						}
					}
				});
			}

			// Set the OnTouchListener to detect touches and help with focus management.
			setOnTouchListener(new OnTouchListener() {
				// Returns false so the event still reaches onTouchEvent; only focus is adjusted
				// here, and only while scrolling is enabled.
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					final int action = event.getAction();
					// Request proper focus.
					if ((action == MotionEvent.ACTION_DOWN ||
							action == MotionEvent.ACTION_UP) &&
							mScrollEnabled == true &&
							view.hasFocus() == false) {
						view.requestFocus();
					}
					return false;
				}
			});
		}
		
		public void updateContentInset() {
			// Converts pixels to CSS pixels, rounding up: a bottom inset of 100 with
			// Application.mScale 1.5 gives 66.67, sent as 67px; "void 0" keeps the URL load from
			// replacing the page.
			if (mContentInsetChanged && !mPageLoading) {
				// Only the bottom inset is applied.
				loadUrl("javascript:document.body.style.marginBottom=\"" + (int) Math.ceil(mContentInsetBottom / Application.mScale) + "px\"; void 0");
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Width becomes an EXACTLY spec of the given size and height becomes 0, an UNSPECIFIED
			// spec, so the measured height is the web content's full height rather than the
			// frame's.
			super.onMeasure(MeasureSpec.getSize(widthMeasureSpec) | MeasureSpec.EXACTLY, 0);
			
			// The check is deferred through Native.thread_mainHandler and reads the measured size
			// then; it reports when the height changes, or when the width changes while the height
			// is nonzero.
			Native.thread_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					int newWidth = getMeasuredWidth();
					int newHeight = getMeasuredHeight();
					
					if (newHeight != mMeasuredHeight || (newHeight != 0 && newWidth != mMeasuredWidth)) {
						mMeasuredWidth = newWidth;
						mMeasuredHeight = newHeight;
						
						native_onContentSizeChanged(mProxy._nativePtr, mMeasuredWidth, mMeasuredHeight);
					}
				}
			});
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// With scrolling off, moves are consumed here and never reach the platform view, so
			// the page cannot scroll; down and up still pass through.
			if (mScrollEnabled == false && event.getAction() == MotionEvent.ACTION_MOVE) {
				invalidate();
				return true;
			}
			
			// Nested scrolling.
			if (mNestedScrollEnabled) {
				// Multi-touch always keeps the parent from intercepting.
				if (event.getPointerCount() > 1) {
					getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							mTouchStartY = (int) event.getY();
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							boolean disallowIntercept;
							final int y = (int) event.getY();
							// Direction 1 means the finger moved up. The parent may intercept only
							// when the drag continues the last overscroll direction; e.g. after
							// overscrolling at deltaY > 0, a further upward move gives 1 == 1, so
							// disallowIntercept is false.
							if (y != mTouchStartY) {
								int direction;
								if (y < mTouchStartY) {
									direction = 1;
								} else {
									direction = -1;
								}
								disallowIntercept = mLastOverscrollDirection == 0 || direction != mLastOverscrollDirection;
								
								getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
								
								// A reversed drag clears the recorded overscroll so later moves
								// are kept by this view until it overscrolls again.
								if (direction != mLastOverscrollDirection) {
									mLastOverscrollDirection = 0;
								}
								
								// Compares each move to the previous one, not to the initial
								// touch.
								mTouchStartY = y;
							}
							break;
						}
					}
				}
			}
			
			return super.onTouchEvent(event);
		 }

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
				int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			// Records the sign before calling super; a zero deltaY keeps the previous value.
			if (deltaY > 0) {
				mLastOverscrollDirection = 1;
			} else if (deltaY < 0) {
				mLastOverscrollDirection = -1;
			}
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		}

		/**
		 * Removes the fullscreen container and releases the platform callback; does nothing when
		 * no custom view is shown.
		 */
		private void hideCustomView() {
			if (mCustomView == null) {
				return;
			}
			
			// Get rid of the custom view.
			ViewParent parent = mCustomView.getParent();
			if (parent != null) {
				((android.view.ViewGroup) parent).removeView(mCustomView);
			}
			mCustomView = null;
			
			// Get rid of the custom view callback.
			if (mCustomViewCallback != null) {
				// Clear the field before calling back.
				WebChromeClient.CustomViewCallback cb = mCustomViewCallback;
				// A nested hideCustomView made from inside onCustomViewHidden finds both fields
				// null and returns at the first check.
				mCustomViewCallback = null;
				cb.onCustomViewHidden();
			}
			
			ActionBarActivity activity = (ActionBarActivity) getContext();
			activity.removeBackButtonCallback(this);
		}

		/**
		 * Consumes back only while a custom view is shown.
		 */
		@Override
		public boolean onBackButtonPressed() {
			// If we're showing a custom view, trap the back button click and consume it.
			if (mCustomView != null) {
				hideCustomView();
				return true;
			} else {
				return false;
			}
		}

		// Static, so the shared client keeps no view, nor its activity, reachable.
		private static final class SharedWebViewClient extends WebViewClient {
			/**
			 * Each callback casts the view to ContentView, so this client works only with
			 * ContentView instances.
			 */
			@Override
			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
				((ContentView) view).mPageLoading = true;
			}
			
			@Override
			public void onPageFinished(final android.webkit.WebView view, String url) {
				// The transparent background is applied at once and again in the posted runnable,
				// alongside the native notification.
				if (((ContentView) view).mBackgroundTransparent) {
					view.setBackgroundColor(0x01000000);
				}
				final ContentView myView = (ContentView) view;
				myView.mPageLoading = false;
				myView.updateContentInset();
				Native.thread_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (myView.mBackgroundTransparent) {
							view.setBackgroundColor(0x01000000);
						}
						native_onPageLoadFinished(myView.mProxy._nativePtr);
						// Focus is requested after native code has been told the page finished.
						view.requestFocus(android.webkit.WebView.FOCUS_DOWN);
					}
				});
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				native_onPageLoadFailed(((ContentView) view).mProxy._nativePtr, description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// Native code returns true to allow navigation; the negation tells the platform
				// view to load the URL itself in that case and to skip it otherwise.
				return !native_shouldNavigateToNewUrl(((ContentView) view).mProxy._nativePtr, url);
			}
		}

		// Looked up reflectively, since the method only exists on API 17 and later.
		private final static Method mSetMediaPlaybackRequiresUserGestureMethod;
		static {
			Method setMediaPlaybackRequiresUserGestureMethod = null;
			try {
				if (Build.VERSION.SDK_INT >= 17) {
					setMediaPlaybackRequiresUserGestureMethod = WebSettings.class
							.getDeclaredMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
				}
			} catch (Throwable e) {
				// On failure the field stays null and the constructor skips the call.
				Log.e("MWL", "WebSettings doesn't support media playback settings.");
			}
			mSetMediaPlaybackRequiresUserGestureMethod = setMediaPlaybackRequiresUserGestureMethod;
		}
	}
	
	/**
	 * Shared across all ContentViews; see the constructor for how it is reused.
	 */
	private static WeakReference<WebViewClient> sWebViewClient;
	/**
	 * Bit flags tested against nativeParams in the ContentView constructor.
	 */
	private static final int NATIVE_PARAM_FORCE_HW_ACCELERATION = 1;
	private static final int NATIVE_PARAM_FULLSCREEN_DISABLED = 2;

	private ContentView mContentView = null;
	private int mLastContentHeight = 0;
	/**
	 * Starts true and is passed to the ContentView constructor; setScrollEnabled keeps the two
	 * copies equal.
	 */
	private boolean mScrollEnabled = true;
	
	public WebView(Context context, long nativePtr, int nativeParams) {
		super(context);
		
		// The proxy's constructor registers this view for activity state changes, so the context
		// must be an ActionBarActivity.
		final WebViewProxy proxy = new WebViewProxy(this, true, nativePtr);
		initialize(proxy);

		// mStub is handed to ContentView so its native callbacks carry this view's native pointer.
		mContentView = new ContentView(context, mStub, mScrollEnabled, nativeParams);
		
		setClipChildren(true);
		setClipToPadding(true);
		
		addView(mContentView, new android.view.ViewGroup.LayoutParams(
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Remote debugging exists only from API 19; older devices just log a warning.
	 */
	public static void setContentsDebuggingEnabled(boolean state) {
		if (Build.VERSION.SDK_INT >= 19) {
			android.webkit.WebView.setWebContentsDebuggingEnabled(state);
		} else {
			Log.w("WebView", "WebView remote debugging is unsupported on Android < 4.4.");
		}
	}

	/**
	 * Both checks are needed: attaching during a paused activity, or resuming while detached,
	 * leaves the web view paused.
	 */
	private final void resumeIfPossible() {
		// Resume the web view only if the activity is resumed and the view is attached.
		if (((ActionBarActivity) getContext()).mResumed && mStub.isAttachedToWindow()) {
			mContentView.onResume();
		}
	}
	
	/**
	 * Any load in progress is stopped first; a null header map selects the plain loadUrl overload.
	 */
	public final void loadUrl(String url, Map<String, String> headers) {
		if (headers == null) {
			mContentView.stopLoading();
			mContentView.loadUrl(url);
		} else {
			mContentView.stopLoading();
			mContentView.loadUrl(url, headers);
		}
		
		// The transparent background is reapplied after each load request.
		if (mContentView.mBackgroundTransparent) {
			mContentView.setBackgroundColor(0x01000000);
		}
	}

	public final void loadData(String data, String mimeType, String baseUrl) {
		// The data is always declared as UTF-8, with no history URL.
		mContentView.loadDataWithBaseURL(baseUrl, data, mimeType, "utf-8", null);

		if (mContentView.mBackgroundTransparent) {
			mContentView.setBackgroundColor(0x01000000);
		}
	}
	
	public final void stopLoading() {
		mContentView.stopLoading();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// mask is the root view's bottom inset when scrolling is enabled, else 0. The part already
		// covered by the content inset is added back: root inset 300 and content inset 100 give
		// factored 100, so the height shrinks by 200.
		int mask = mScrollEnabled ? ((ActionBarActivity) getContext()).mRootView.mNewContentBottomInset : 0;
		int factored = Math.min(mask, mContentView.mContentInsetBottom);
		
		// ContentView.onMeasure ignores this height and measures its content unconstrained, so the
		// visible frame is bounded by the layout call below.
		mContentView.measure(widthMeasureSpec,
				MeasureSpec.getSize(heightMeasureSpec) - mask + factored);
	}

	@Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

		int mask = mScrollEnabled ? ((ActionBarActivity) getContext()).mRootView.mNewContentBottomInset : 0;
		int factored = Math.min(mask, mContentView.mContentInsetBottom);
		
		// Places the child at the top with the same reduced height as onMeasure computes.
		mContentView.layout(0, 0,
			right - left,
			bottom - top - mask + factored);
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onResume and onPause on the platform web view exist only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			resumeIfPossible();
		}
		((ActionBarActivity) getContext()).mRootView.addOnGlobalLayoutChangeListener(this);
		
		// Layout is refreshed on attach because the root view's inset may have changed while
		// detached.
		updatePadding();
	}

	@Override
	protected void onDetachedFromWindow() {
		((ActionBarActivity) getContext()).mRootView.removeOnGlobalLayoutChangeListener(this);
		// The listener is removed before super so the root view stops calling this view as it
		// detaches.
		if (Build.VERSION.SDK_INT >= 11) {
			mContentView.onPause();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onActivityPaused() {
		if (Build.VERSION.SDK_INT >= 11) {
			mContentView.onPause();
		}
	}

	/**
	 * Resumes only if the view is also attached, through resumeIfPossible.
	 */
	@Override
	public void onActivityResumed() {
		if (Build.VERSION.SDK_INT >= 11) {
			resumeIfPossible();
		}
	}
	
	/**
	 * The new inset is not stored here; onMeasure and onLayout read it from the root view again.
	 */
	@Override
	public void onGlobalLayoutChanged(int newBottomInset) {
		// Re-layout to match the new bottom inset.
		updatePadding();
	}

	private final void updatePadding() {
		// Just request a new layout.
		requestLayout();
	}

	/**
	 * This is the content height from the last reported measure, not the frame height.
	 */
	public final int getContentHeight() {
		return mContentView.mMeasuredHeight;
	}

	public final void setContentInset(int left, int top, int right, int bottom) {
		// Unchanged insets return early, so no script is run and no layout is requested.
		if (left == mContentView.mContentInsetLeft &&
				top == mContentView.mContentInsetTop &&
				right == mContentView.mContentInsetRight &&
				bottom == mContentView.mContentInsetBottom) {
			return;
		}
		
		mContentView.mContentInsetLeft = left;
		mContentView.mContentInsetTop = top;
		mContentView.mContentInsetRight = right;
		mContentView.mContentInsetBottom = bottom;
		// The flag makes updateContentInset apply the margin now if the page has finished, or on
		// the next onPageFinished otherwise.
		mContentView.mContentInsetChanged = true;
		
		mContentView.updateContentInset();
		
		// Layout is requested because onMeasure and onLayout subtract the bottom inset.
		requestLayout();
	}

	public final void setScrollEnabled(boolean flag) {
		// Do nothing if the state is the same.
		if (mScrollEnabled == flag) {
			return;
		}
		
		mScrollEnabled = flag;
		// Syncs the flag read by ContentView's touch handling and toggles the scroll bar to match.
		if (mContentView != null) {
			mContentView.mScrollEnabled = mScrollEnabled;
			mContentView.setVerticalScrollBarEnabled(mScrollEnabled);
		}
	}

	public void setBackgroundTransparent(boolean state) {
		mContentView.mBackgroundTransparent = state;
	}

	/**
	 * Takes effect on the next touch event.
	 */
	public void setNestedScrollEnabled(boolean flag) {
		mContentView.mNestedScrollEnabled = flag;
	}

	public final void runJavaScript(String script) {
		if (mContentView == null) {
			return;
		}

		// e.g. "foo()" becomes "javascript:foo();"; a script already ending in ";" gets no second
		// one.
		script = "javascript:" + script;

		// Append the semicolon if necessary.
		if (!script.endsWith(";")) {
			script += ";";
		}

		mContentView.loadUrl(script);
	}

	public final void setDomStorageEnabled(boolean flag) {
		WebSettings settings = mContentView.getSettings();
		settings.setDomStorageEnabled(flag);
	}

	/**
	 * Implemented in native code; each takes the proxy's native pointer as its first argument.
	 */
	public static native void native_onPageLoadFinished(long nativePtr);
	public static native void native_onPageLoadFailed(long nativePtr, String message);
	public static native boolean native_shouldNavigateToNewUrl(long nativePtr, String newUrl);
	public static native void native_onContentSizeChanged(long nativePtr, int newWidth, int newHeight);
}
