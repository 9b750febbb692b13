/*
 * Hosts the app's main screen: each newly created instance records itself as the static main
 * activity, shows the shared static key window as its content, and forwards lifecycle, key, result
 * and launch-intent events to static listener lists and to Native calls. onCreate defers the real
 * start to the first global layout, where Application.ensureApplicationLaunched decides whether
 * this activity attaches the window and replays resume callbacks. mActivityState and
 * mActivityCreated together gate the resume and pause dispatchers, so nothing reaches Native
 * before that first layout. The listener lists are static, so registrations outlive any single
 * activity instance.
 */
package com.evdavia.mwl;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class Activity extends ActivityGroup {
	public final static int HW_ACCELERATION_TYPE_UNKNOWN = 0;
	public final static int HW_ACCELERATION_TYPE_OFF = 1;
	public final static int HW_ACCELERATION_TYPE_ON = 2;
	/**
	 * Resolved once per process by the first onCreate; UNKNOWN means the manifest has not been
	 * checked yet.
	 */
	public static int mHwAccelerationType = HW_ACCELERATION_TYPE_UNKNOWN;
	
    private static int mNextAvailableActivityRequestCode = 2;

    private final static String LAUNCH_ACTION_PREFIX = "mwl_launch_";

    public interface OnCreationListener {
        void onActivityCreated();
        void onActivityDestroyed();
    }

    public static Activity mMainActivity;
    public boolean mRunning;
    private boolean mActivityCreated;
    private boolean mSkipResumingState = true;
    private final static int ACTIVITY_STATE_LOADING = 0;
    private final static int ACTIVITY_STATE_STOPPED = 1;
    private final static int ACTIVITY_STATE_RESUMED = 2;
    private int mActivityState;

    public interface OnStateChangeListener {
        void onActivityResumed();
        void onActivityPaused();
    }

    public static Window mKeyWindow;
    private static List<OnCreationListener> mOnCreationListeners;
    private static List<OnStateChangeListener> mOnStateChangeListeners;
    private static List<OnActivityResultListener> mOnActivityResultListeners;

    /**
     * Returns the current counter and then advances it, so the first call yields 2 and the next 3;
     * codes 0 and 1 are never handed out.
     */
    public static int getAvailableActivityRequestCode() {
        return ++mNextAvailableActivityRequestCode - 1;
    }

    static {
        // All four lists exist before any add call can run; the launch-options list is declared
        // further down but is assigned here.
        mOnCreationListeners = new ArrayList<OnCreationListener>();
        mOnStateChangeListeners = new ArrayList<OnStateChangeListener>();
        mOnActivityResultListeners = new ArrayList<OnActivityResultListener>();
        mOnLaunchOptionsListeners = new ArrayList<OnLaunchOptionsListener>();
    }

    /**
     * The old window is detached first because an Android view can have only one parent; with no
     * main activity the new window is attached later, at first layout.
     */
    static void setKeyWindow(Window window) {
        if (window == mKeyWindow) return;
        if (mKeyWindow != null) {
            ViewGroup parent = (ViewGroup) mKeyWindow.getParent();
            if (parent != null) parent.removeView(mKeyWindow);
        }
        mKeyWindow = window;
        if (mMainActivity != null) mMainActivity.assignKeyWindow();
    }

    public static void addOnCreationListener(OnCreationListener listener) {
        mOnCreationListeners.add(listener);
    }

    public static void removeOnCreationListener(OnCreationListener listener) {
        mOnCreationListeners.remove(listener);
    }

    public static void addOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListeners.add(listener);
    }

    public static void removeOnStateChangeListener(OnStateChangeListener listener) {
        mOnStateChangeListeners.remove(listener);
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static void addOnActivityResultListener(OnActivityResultListener listener) {
        mOnActivityResultListeners.add(listener);
    }

    public static void removeOnActivityResultListener(OnActivityResultListener listener) {
        mOnActivityResultListeners.remove(listener);
    }

    private static List<OnLaunchOptionsListener> mOnLaunchOptionsListeners;

    public interface OnLaunchOptionsListener {
        void onLaunchOptions(Bundle options);
    }

    public static void addOnLaunchOptionsListener(OnLaunchOptionsListener listener) {
        mOnLaunchOptionsListeners.add(listener);
    }

    /**
     * Returns extras only for a fresh intent whose action has the launch prefix, e.g.
     * "mwl_launch_x"; the same intent reopened from recents carries
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and yields null, so its options are not delivered twice.
     */
    private final Bundle getLaunchOptions(Intent intent) {
        if(intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null;
        final String action = intent.getAction();
        if(action == null || !action.startsWith(LAUNCH_ACTION_PREFIX)) return null;
        return intent.getExtras();
    }

    private final void assignKeyWindow() {
        if (mKeyWindow != null) {
            ViewGroup parent = (ViewGroup) mKeyWindow.getParent();
            if (parent != null) parent.removeView(mKeyWindow);
            // The window takes focus before its children so key events reach it, and it becomes
            // the content view; it is then measured with the width and height of the visible
            // display frame, skipped while that frame is still empty.
            mKeyWindow.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            mKeyWindow.setFocusable(true);
            mKeyWindow.setFocusableInTouchMode(true);
            setContentView(mKeyWindow);
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int width = frame.right - frame.left,
            	height = frame.bottom - frame.top;
            if (width > 0 && height > 0) mKeyWindow.measure(width, height);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle launchOptions;
        mMainActivity = this;
        // Below API 11, or when the component cannot be found, the type stays OFF; otherwise the
        // manifest's hardware-accelerated flag selects ON.
        if (mHwAccelerationType == HW_ACCELERATION_TYPE_UNKNOWN) {
        	mHwAccelerationType = HW_ACCELERATION_TYPE_OFF;
        	if(Build.VERSION.SDK_INT >= 11) try {
        		int flags = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES).flags;
        		if ((flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) == ActivityInfo.FLAG_HARDWARE_ACCELERATED) {
        			mHwAccelerationType = HW_ACCELERATION_TYPE_ON;
        		}
        	} catch(PackageManager.NameNotFoundException e) { }
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The subclass hook runs before the static creation listeners.
        onActivityCreated();
        for (OnCreationListener listener : mOnCreationListeners) listener.onActivityCreated();
        launchOptions = getLaunchOptions(getIntent());
        final View decorView = getWindow().getDecorView();
        // Deferred to the first global layout so the decor view has a real size when
        // assignKeyWindow reads the visible frame; the listener removes itself so the body runs
        // once.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
        	new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					mActivityCreated = true;					
					// True means this call performed the first launch; false means the app was
					// already launched, so this activity itself attaches the key window, replays
					// the resuming call if onResume came first, and passes any options to its
					// listeners.
					if (!Application.ensureApplicationLaunched(launchOptions)) {
						assignKeyWindow();
						// On the first resume onResume skipped dispatchOnResuming (state LOADING),
						// and dispatchOnResumed returned early (not created), so both are replayed
						// here.
						if (mActivityState == ACTIVITY_STATE_RESUMED) dispatchOnResuming();			
						if (launchOptions != null) {
				            for (OnLaunchOptionsListener listener : mOnLaunchOptionsListeners) {
				                listener.onLaunchOptions(launchOptions);
				            }
						}
					}
					// Runs in both branches, so a resume that arrived before the first layout is
					// delivered now.
					if (mActivityState == ACTIVITY_STATE_RESUMED) dispatchOnResumed();
				}
			});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Options from a later intent reach only this class's listeners, not Application's.
        Bundle launchOptions = getLaunchOptions(intent);
        if (launchOptions != null) {
            for (OnLaunchOptionsListener listener : mOnLaunchOptionsListeners) {
                listener.onLaunchOptions(launchOptions);
            }
        }
    }

    protected void onActivityCreated() { }

    private final void dispatchOnResuming() {
        // Each dispatcher returns early until the first layout has set mActivityCreated.
        if (!mActivityCreated) return;
        Native.application_onApplicationResuming();
	}

	private final void dispatchOnResumed() {
        if (!mActivityCreated) return;
		mRunning = true;
        for (OnStateChangeListener listener : mOnStateChangeListeners) listener.onActivityResumed();
        // Only the main activity resumes the shared main-thread handler.
        if (mMainActivity == this && Native.thread_mainHandler != null) Native.thread_mainHandler.resume();
        Native.application_onApplicationResumed();
	}

    private final void dispatchOnPaused() {
        if (!mActivityCreated) return;
        mRunning = false;
        for (OnStateChangeListener listener : mOnStateChangeListeners) listener.onActivityPaused();
        Native.application_onApplicationPaused();
	}

	public final void dispatchOnSuspended() {
        if (!mActivityCreated) return;
        Native.application_onApplicationSuspended();
	}

    @Override
    public void onResume() {
        super.onResume();
    	// Skipped on the very first resume; the layout listener sends it instead.
    	if (mActivityState != ACTIVITY_STATE_LOADING) dispatchOnResuming();
    	mActivityState = ACTIVITY_STATE_RESUMED;
        dispatchOnResumed();
    }

    @Override
    public void onPause() {
    	// Order on pause: listeners and the paused call, then the handler pause for the main
    	// activity, then the suspended call, all before the framework pause.
    	if (mActivityState != ACTIVITY_STATE_LOADING) mActivityState = ACTIVITY_STATE_STOPPED;
        dispatchOnPaused();        
        if (mMainActivity == this && Native.thread_mainHandler != null) Native.thread_mainHandler.pause();
        dispatchOnSuspended();
        super.onPause();
    }

    @Override
    public void onStop() {
    	Application application = Application.sharedInstance;
        // Native view layers are dropped only when the native library is loaded, followed by a
        // request for garbage collection.
        if (application != null && application.mNativeLibraryLoaded) Native.imageCache_removeAllViewLayers();
        System.gc();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Only the main activity detaches the static key window and notifies destroy listeners, so
        // destroying any other instance leaves both alone.
        if (mMainActivity == this) {
            if (mKeyWindow != null) {
                ViewGroup parent = (ViewGroup) mKeyWindow.getParent();
                if (parent != null) parent.removeView(mKeyWindow);
            }
            for (OnCreationListener listener : mOnCreationListeners) listener.onActivityDestroyed();
            mMainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before launch the default handling applies; after it, repeated Back or Menu events are
        // swallowed, and a single press is swallowed when the native handler returns true.
        if (Application.mLaunched) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() != 0 || Native.application_onBackButtonPressed()) return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getRepeatCount() != 0 || Native.application_onMenuButtonPressed()) return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only when this is the main activity, to Java listeners first and
        // then to Native.
        if (mMainActivity == this) {
            for (OnActivityResultListener listener : mOnActivityResultListeners) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
            Native.application_onActivityResult(requestCode, resultCode, data);
        }
    }
}
