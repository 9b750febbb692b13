/*
 * Hosts one native-backed page Fragment inside a custom toolbar and root view, and relays activity
 * events between Android, the Java fragment and native code through NativeHelpers. onCreate reads
 * intent extras to choose the root view style and whether app launch options apply, then finds or
 * creates the hosting fragment and installs the toolbar and root view. Lifecycle, key, menu, back
 * and activity-result events go to Application and to NativeHelpers using the fragment's
 * mNativePtr. The fragment back stack is mirrored by native navigation items, which are released
 * when entries are popped or the activity is destroyed. Separate request-code registries route
 * activity results and permission answers, and an APK install flow builds on the permission flow.
 */
package com.evdavia.mwl.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.Native;
import com.evdavia.mwl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionBarActivity
    extends androidx.appcompat.app.AppCompatActivity
    implements androidx.fragment.app.FragmentManager.OnBackStackChangedListener
{
    /**
     * Parsed from the "mwl.OVERLAY_MODE" string extra; only OVERLAY_MODE_FULLSCREEN changes the
     * root view style, and any other number behaves like normal.
     */
    public static final int OVERLAY_MODE_NORMAL = 0;
    public static final int OVERLAY_MODE_FULLSCREEN = 1;

    /**
     * Listeners are called in registration order from onResume and onPause, after Application has
     * been told.
     */
    public interface OnStateChangeListener
    {
        void onActivityResumed();
        void onActivityPaused();
    }

    public int mIntentId = -1;
    /**
     * Chosen in onCreate from the presentation style extra, the overlay mode and
     * Application.mIsTablet.
     */
    public int mRootViewStyle = ActivityRootView.STYLE_TOOLBAR;
    public ActivityToolbar mToolbar = null;
    public ActivityRootView mRootView = null;
    public ToolbarHolder mToolbarHolder = null;
    public Fragment mFragment = null;
    public Bundle mSavedInstanceBundle = null;
    /**
     * True only when the page shows as a floating form window rather than fullscreen.
     */
    public boolean mIsForm = false;
    public boolean mResumed = false;
    public boolean mIsDestroyed = false;

    /**
     * Set in onResume and cleared in onPause only if it still points to this activity, so a newer
     * activity that resumed first is not wiped when the older one pauses.
     */
    public static ActionBarActivity mResumedActivity;

    private final List<OnStateChangeListener> mOnStateChangeListeners = new ArrayList<>();
    public void addOnStateChangeListener(OnStateChangeListener listener)
    {
        mOnStateChangeListeners.add(listener);
    }
    public void removeOnStateChangeListener(OnStateChangeListener listener)
    {
        mOnStateChangeListeners.remove(listener);
    }

    /**
     * One drawable is reused across colour changes; the flag below records whether it is currently
     * installed on the action bar.
     */
    private ColorDrawable mBackgroundColorDrawable = null;
    private boolean mBackgroundColorDrawableSet = false;
    final Rect mTmpRect = new Rect();

    /**
     * Mirrors the fragment back stack with native navigation items; onBackStackChanged trims it to
     * the stack's entry count and onDestroy empties it, releasing each native item.
     */
    final ArrayList<BackStackItem> mBackStackNavigationItems = new ArrayList<>();

    /**
     * Written in onSaveInstanceState; finding it in a restored bundle means launch extras and the
     * launch URL were already handled once.
     */
    private static final String LAUNCH_OPTIONS_USED_KEY = "mwl-launch-options-used";

    /**
     * Each registration takes the next code and increments this counter, so codes are never reused
     * within one activity instance.
     */
    private int mOnActivityResultRequestCodeNext = NativeHelpers.INTERNAL_ACTIVITY_REQUEST_CODE_FIRST;
    private HashMap<Integer, OnActivityResultListener> mOnActivityResultListeners;

    private final List<BackButtonCallback> mBackButtonCallbacks = new ArrayList<>();

    /**
     * Passes null to super.onCreate, so the superclass restores no saved state; the real bundle is
     * kept in mSavedInstanceBundle instead.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        mIsDestroyed = false;
        mSavedInstanceBundle = bundle;
        super.onCreate(null);

        final boolean useAppLaunchOptions;
        final Intent intent = getIntent();

        // Launch options are skipped when state is being restored, when there is no intent, or
        // when the activity was started from recents; for example, a recreation carrying the saved
        // key gets false.
        if (bundle != null && bundle.containsKey(LAUNCH_OPTIONS_USED_KEY))
            useAppLaunchOptions = false;
        else if (intent == null)
            useAppLaunchOptions = false;
        else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            useAppLaunchOptions = false;
        else // It may be normal launch of new instance, or it can be re-launch of activity that was killed by system
            useAppLaunchOptions = true;

        // Extras reach the application launcher only when launch options apply; otherwise it gets
        // null.
        Application.ensureApplicationLaunched(useAppLaunchOptions ? intent.getExtras() : null);

        // Set software mode: when keyboard will be visible, layout needs to be resized to fit keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // An intent with no activity id is treated as the application root and is given the root
        // bundle from NativeHelpers when one exists.
        if (!intent.hasExtra("mwl.ACTIVITY_ID"))
        {
            final Bundle bundleWithRootVC = NativeHelpers.createApplicationRootIntent();
            if (bundleWithRootVC != null)
                intent.putExtras(bundleWithRootVC);
        }

        // A missing id gives 0, which marks the root page: no up indicator, and a null intent
        // passed to the fragment.
        final int finalIntentId = intent.getIntExtra("mwl.ACTIVITY_ID", 0);

        // Read "new task" related extras:
        final int newTaskPresentationStyle;
        // The style travels as a string extra; a non-numeric value makes Integer.parseInt throw.
        if (intent.hasExtra("mwl.NEW_TASK_PRESENTATION_STYLE"))
            newTaskPresentationStyle = Integer.parseInt(intent.getStringExtra("mwl.NEW_TASK_PRESENTATION_STYLE"));
        else
            newTaskPresentationStyle = 0;

        final String overlayModeStr = intent.getStringExtra("mwl.OVERLAY_MODE");
        final int overlayMode;
        if (overlayModeStr != null)
            overlayMode = Integer.parseInt(overlayModeStr);
        else
            overlayMode = 0;

        final int finalRootViewStyle;
        final boolean isNewTaskFormAndNotFullscreen;
        // Example: FORM with overlay mode 1 gives STYLE_FORM_TOOLBAR_OVERLAY and mIsForm true;
        // OVER_FULLSCREEN acts like DEFAULT on phones and like FORM on tablets; unknown styles
        // fall back to STYLE_TOOLBAR.
        switch (newTaskPresentationStyle)
        {
            case NativeHelpers.NEW_TASK_PRESENTATION_STYLE_DEFAULT:  // fullscreen
                finalRootViewStyle = overlayMode == OVERLAY_MODE_FULLSCREEN ?
                        ActivityRootView.STYLE_TOOLBAR_FULLSCREEN :
                        ActivityRootView.STYLE_TOOLBAR;
                isNewTaskFormAndNotFullscreen = false;
                break;
            case NativeHelpers.NEW_TASK_PRESENTATION_STYLE_FORM:
            case NativeHelpers.NEW_TASK_PRESENTATION_STYLE_CANCELABLE_FORM: // formsheet
                finalRootViewStyle = overlayMode == OVERLAY_MODE_FULLSCREEN ?
                        ActivityRootView.STYLE_FORM_TOOLBAR_OVERLAY :
                        ActivityRootView.STYLE_FORM;
                isNewTaskFormAndNotFullscreen = true;
                break;
            case NativeHelpers.NEW_TASK_PRESENTATION_STYLE_OVER_FULLSCREEN: // fullscreen on phones, but floating centered window on tablets
                if (!Application.mIsTablet)
                {
                    finalRootViewStyle = overlayMode == OVERLAY_MODE_FULLSCREEN ?
                            ActivityRootView.STYLE_TOOLBAR_FULLSCREEN :
                            ActivityRootView.STYLE_TOOLBAR;
                    isNewTaskFormAndNotFullscreen = false;
                }
                else
                {
                    finalRootViewStyle = overlayMode == OVERLAY_MODE_FULLSCREEN ?
                            ActivityRootView.STYLE_FORM_TOOLBAR_OVERLAY :
                            ActivityRootView.STYLE_FORM;
                    isNewTaskFormAndNotFullscreen = true;
                }
                break;
            default:
                finalRootViewStyle = ActivityRootView.STYLE_TOOLBAR;
                isNewTaskFormAndNotFullscreen = false;
                break;
        }

        mRootViewStyle = finalRootViewStyle;
        mIsForm = isNewTaskFormAndNotFullscreen;

        // Window features must be requested before setContentView, so the action bar overlay is
        // asked for here, and only for the two toolbar styles.
        if (finalRootViewStyle == ActivityRootView.STYLE_TOOLBAR || finalRootViewStyle == ActivityRootView.STYLE_TOOLBAR_FULLSCREEN)
        {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();

        // Registers this activity so onBackStackChanged keeps mBackStackNavigationItems and the
        // home button in step with the stack.
        fragmentManager.addOnBackStackChangedListener(this);

        // First, try to create it if hosting controller is newly created:
        boolean fragmentCreated = false;

        // A fragment already in the container is reused and attached to native below; otherwise
        // NativeHelpers creates one, and fragmentCreated marks that it still has to be added by a
        // transaction.
        Fragment pageHostingFragment = (Fragment)fragmentManager.findFragmentById(R.id.activity_root_view);

        if (pageHostingFragment == null)
        {
            pageHostingFragment = NativeHelpers.createActivityFragment(
                this,
                (finalIntentId != 0) ? intent : null,
                finalIntentId,
                intent.hasExtra("mwl.NEW_TASK"),
                newTaskPresentationStyle,
                intent.getBooleanExtra("mwl.NO_HISTORY", false),
                overlayMode);
            if (pageHostingFragment != null)
                fragmentCreated = true;
        }

        // Construct custom ActionBar (Toolbar):
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The toolbar must be the support action bar before initializeToolbar and
        // showBackButtonIfNeeded, which both work through getSupportActionBar.
        mToolbar = (ActivityToolbar)inflater.inflate(R.layout.toolbar_layout, null);
        setSupportActionBar(mToolbar);

        initializeToolbar(mToolbar);

        // mFragment is still null here, so only the back stack count matters; the two calls below
        // then set the home flags from the intent id.
        showBackButtonIfNeeded();

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(finalIntentId != 0);
        actionBar.setDisplayHomeAsUpEnabled(finalIntentId != 0);

        // Passing null makes the action bar use the theme's default up indicator for the root
        // page.
        if (finalIntentId == 0)
            actionBar.setHomeAsUpIndicator(null);

        // if drawer is showing, make transparent status bar so navigation drawer can overlay it
        final boolean isDrawerFragment = pageHostingFragment instanceof DrawerFragment;
        // On API 21+ a drawer page gets a black status bar at alpha 64 of 255, so the drawer shows
        // through beneath it.
        if (Build.VERSION.SDK_INT >= 21 && isDrawerFragment)
            getWindow().setStatusBarColor(Color.argb(64, 0, 0, 0));

        mRootView = new ActivityRootView(this, finalRootViewStyle);

        // For form-type styles, a touch outside the window finishes the activity only for
        // CANCELABLE_FORM.
        if (newTaskPresentationStyle != NativeHelpers.NEW_TASK_PRESENTATION_STYLE_DEFAULT)
            setFinishOnTouchOutside(newTaskPresentationStyle == NativeHelpers.NEW_TASK_PRESENTATION_STYLE_CANCELABLE_FORM);

        if (finalRootViewStyle == ActivityRootView.STYLE_TOOLBAR || finalRootViewStyle == ActivityRootView.STYLE_TOOLBAR_FULLSCREEN)
        {
            // Lets content lay out under the status bar with stable insets, matching the action
            // bar overlay requested above.
            mRootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (pageHostingFragment != null)
        {
            mFragment = pageHostingFragment;

            // Attach to native only a fragment that already existed; a newly created one is added below.
            if (!fragmentCreated)
            {
                NativeHelpers.attachActivityFragment(
                    this,
                    pageHostingFragment,
                    pageHostingFragment.mNativePtr,
                    (finalIntentId != 0) ? intent : null,
                    finalIntentId,
                    intent.hasExtra("mwl.NEW_TASK"),
                    newTaskPresentationStyle,
                    intent.getBooleanExtra("mwl.NO_HISTORY", false),
                    overlayMode);
            }
        }

        // With focus offered to the root before its descendants, the root view itself can take
        // initial focus.
        mRootView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mRootView.setFocusable(true);
        mRootView.setFocusableInTouchMode(true);

        setContentView(mRootView);

        // Only STYLE_FORM wraps its content; STYLE_FORM_TOOLBAR_OVERLAY keeps the default window
        // size.
        if (finalRootViewStyle == ActivityRootView.STYLE_FORM)
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Added only after setContentView so the container exists; commit() runs the transaction
        // asynchronously.
        if (fragmentCreated)
            fragmentManager.beginTransaction().add(R.id.activity_root_view, pageHostingFragment).commit();

        // Tied to useAppLaunchOptions so a recreated or history-launched activity does not replay
        // the opening URL.
        if (useAppLaunchOptions)
        {
            final Uri data = intent.getData();
            if (data != null)
            {
                final String url = data.toString();
                if (url != null && url.length() > 0)
                    Native.application_nativeHandleOpenUrl(url);
            }
        }
    }

    /**
     * A non-empty data URL of a newly delivered intent goes to native; getIntent() is not
     * replaced, so later code still reads the original extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            return;
        final Uri data = intent.getData();
        if (data != null)
        {
            final String url = data.toString();
            if (url != null && url.length() > 0)
                Native.application_nativeHandleOpenUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The marker is put before super so it is inside the saved bundle; the fragment then adds
        // its own state.
        outState.putBoolean(LAUNCH_OPTIONS_USED_KEY, true);

        super.onSaveInstanceState(outState);

        if (mFragment != null)
            mFragment.saveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        if (mFragment != null)
            mFragment.handleOnCreateOptionsMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Back handling runs in order: registered callbacks, then native code, then the fragment's
     * Java handler, and only if all decline the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (handleBackButton())
            return;

        boolean backPressHandled = false;

        if (mFragment != null) {
            backPressHandled = NativeHelpers.handleBackButtonPressed(mFragment.mNativePtr);

            if (!backPressHandled)
                backPressHandled = mFragment.handleBackButtonPressed();
        }

        if (!backPressHandled)
            super.onBackPressed();
    }

    /**
     * Example: the first call returns INTERNAL_ACTIVITY_REQUEST_CODE_FIRST and the next one that
     * value plus 1; onActivityResult does not remove the listener, so callers must unregister.
     */
    public int registerOnActivityResultListener(OnActivityResultListener listener) {
        int requestCode = mOnActivityResultRequestCodeNext;
        mOnActivityResultRequestCodeNext++;
        if (mOnActivityResultListeners == null)
            mOnActivityResultListeners = new HashMap<>();
        mOnActivityResultListeners.put(requestCode, listener);
        return requestCode;
    }
    public void unregisterOnActivityResultListener(int requestCode) {
        if (mOnActivityResultListeners != null)
            mOnActivityResultListeners.remove(requestCode);
    }

    /**
     * Dispatch order: START_ACTIVITY_REQUEST_CODE relaying, then the APK install result, then
     * registered listeners, then native unless the code is IGNORE_ACTIVITY_RESULT_REQUEST_CODE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is where we receive result of requests for startActivityForResult(). Sometimes
        // these results refer to another activity from the activity stack, so they are relayed
        // further down the stack by finishing this activity with the same result.
        if (requestCode == NativeHelpers.START_ACTIVITY_REQUEST_CODE)
        {
            Intent selfOpenIntent = getIntent();

            // A no-history activity passes any child result up unchanged and finishes.
            if (selfOpenIntent.getBooleanExtra("mwl.NO_HISTORY", false))
            {
                setResult(resultCode, data);
                finish();
            }
            else if (resultCode == R.id.finish_whole_task_result_code)
            {
                boolean relayResult = false;

                // A child result without a level reads -1 and this activity's own level defaults
                // to 0; example: both at level 2, result id 5, own id 3, so this activity finishes
                // with the same code and its parent repeats the check.
                final int finishTaskLevel = data.getIntExtra("mwl.TASK_LEVEL_KEY", -1);
                final int selfTaskLevel = selfOpenIntent.getIntExtra("mwl.TASK_LEVEL_KEY", 0);

                if (finishTaskLevel == selfTaskLevel)
                {
                    int resultViewControllerId, selfViewControllerId;

                    if (data.hasExtra("mwl.ACTIVITY_ID"))
                    {
                        resultViewControllerId = data.getIntExtra("mwl.ACTIVITY_ID", -1);
                        selfViewControllerId = selfOpenIntent.getIntExtra("mwl.ACTIVITY_ID", 0);
                        if (selfViewControllerId != resultViewControllerId)
                            relayResult = true;
                    }
                    else
                    {
                        // With no target id in the data, every activity at the matching level
                        // finishes, passing the result on.
                        relayResult = true;
                    }

                    if (relayResult)
                    {
                        setResult(R.id.finish_whole_task_result_code, data);
                        finish();
                    }
                }
            }
            else if (resultCode == R.id.navigate_to_root_activity_result_code)
            {
                // Each non-root activity (id not 0) finishes and passes the result down, so the
                // chain stops at the root page.
                boolean relayResult = false;

                int selfViewControllerId = selfOpenIntent.getIntExtra("mwl.ACTIVITY_ID", 0);
                if (selfViewControllerId != 0)
                    relayResult = true;

                if (relayResult)
                {
                    setResult(R.id.navigate_to_root_activity_result_code, data);
                    finish();
                }
            }
        }
        else if (requestCode == NativeHelpers.INSTALL_APK_REQUEST_CODE)
        {
            // The stored path is taken and cleared before use, so one settings visit triggers at
            // most one install, and only on RESULT_OK.
            String filePath = mApkFilePath;
            mApkFilePath = null;

            if (resultCode == Activity.RESULT_OK && filePath != null)
                installApk(filePath);
        }
        else if (mOnActivityResultListeners != null && mOnActivityResultListeners.containsKey(requestCode))
        {
            final OnActivityResultListener listener = mOnActivityResultListeners.get(requestCode);
            if (listener != null)
                listener.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode != NativeHelpers.IGNORE_ACTIVITY_RESULT_REQUEST_CODE)
        {
            NativeHelpers.native_onActivityResult(mFragment.mNativePtr, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mFragment != null) {
            mFragment.onPostCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Global processing is enabled on start and resume and disabled on stop.
        Application.onActivityStart();
        if (mFragment != null)
        {
            NativeHelpers.handleOnActivityStart(mFragment.mNativePtr);
        }
        mRootView.setGlobalProcessingEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        mResumedActivity = this;
        Application.onActivityResume();

        for (final OnStateChangeListener listener : mOnStateChangeListeners)
            listener.onActivityResumed();

        if (mFragment != null)
        {
            NativeHelpers.handleOnActivityResume(mFragment.mNativePtr);
        }
        mRootView.setGlobalProcessingEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // mResumed is cleared in both onPause and onStop.
        mResumed = false;
        if (mResumedActivity == this)
            mResumedActivity = null;

        Application.onActivityPause();

        for (final OnStateChangeListener listener : mOnStateChangeListeners)
            listener.onActivityPaused();

        if (mFragment != null) {
            NativeHelpers.handleOnActivityPause(mFragment.mNativePtr);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        mResumed = false;

        Application.onActivityStop();

        if (mFragment != null) {
            NativeHelpers.handleOnActivityStop(mFragment.mNativePtr);
        }
        mRootView.setGlobalProcessingEnabled(false);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so anything running during teardown already sees the
        // destroyed state.
        mIsDestroyed = true;
        super.onDestroy();

        mResumed = false;
        mRootView = null;
        mToolbar = null;
        mToolbarHolder = null;

        // Below API 17 the drawable keeps a callback that reaches this activity's action bar, so
        // it is detached here.
        if (mBackgroundColorDrawable != null && Build.VERSION.SDK_INT < 17)
            mBackgroundColorDrawable.setCallback(null);

        // Release the native navigation items of all remaining back stack entries
        while (!mBackStackNavigationItems.isEmpty())
        {
            // Items are released from the top down with a fragment pointer of 0.
            final int index = mBackStackNavigationItems.size() - 1;
            NativeHelpers.native_releaseBackStackNavigationItem(mBackStackNavigationItems.get(index).navigationItemPtr, 0);
            mBackStackNavigationItems.remove(index);
        }
    }

    /**
     * Returns true on the first granted permission; an empty array gives false.
     */
    public static boolean checkAnyOfPermissions(String permissions[])
    {
        for (final String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(Application.sharedInstance, permission) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }
    /**
     * An empty array is refused explicitly, since the loop alone would return true.
     */
    public static boolean checkAllOfPermissions(String permissions[])
    {
        if (permissions.length == 0)
            return false;

        for (final String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(Application.sharedInstance, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public interface PermissionsListener
    {
        void onPermissionsReceived(boolean result);
    }
    /**
     * Without a listener nothing is requested. When skipping is allowed and permissions are
     * already held, the listener gets true at once and no dialog is shown.
     */
    public void requestPermissions(String permissions[], boolean checkAllPermissions, boolean skipIfAlreadyGranted, PermissionsListener listener)
    {
        if (listener == null)
            return;

        if (skipIfAlreadyGranted)
        {
            final boolean alreadyHavePermissions =
                (checkAllPermissions ? checkAllOfPermissions(permissions) : checkAnyOfPermissions(permissions));

            if (alreadyHavePermissions)
            {
                notifyAboutPermissionsResult(alreadyHavePermissions, listener, null);
                return;
            }
        }

        // A native pointer of 0 means only the Java listener is told the result.
        requestPermissions(permissions, checkAllPermissions, 0, 0, listener);
    }

    /**
     * Native variant: no Java listener; the result reaches native through the request code saved
     * in NativeHelpers.
     */
    public void requestPermissions(String permissions[], boolean checkAllPermissions, int requestType, long nativeRequestPtr)
    {
        requestPermissions(permissions, checkAllPermissions, requestType, nativeRequestPtr, null);
    }

    /**
     * Permission codes start at 1 and form a sequence separate from activity-result codes; the
     * handler is stored by code until the answer arrives.
     */
    private void requestPermissions(String permissions[], boolean checkAllPermissions, int requestType, long nativeRequestPtr, PermissionsListener listener)
    {
        final int requestCode = mPermissionNextRequestCode;
        mPermissionNextRequestCode++;

        final PermissionsHandler handler = new PermissionsHandler();
        handler.allPermissionsRequired = checkAllPermissions;
        // The code is kept only for native requests, so notifyAboutPermissionsResult calls
        // NativeHelpers only for them.
        handler.viewControllerRequestCode = (nativeRequestPtr != 0) ? requestCode : null;
        handler.listener = listener;

        mPermissionsHandlers.append(requestCode, handler);
        if (nativeRequestPtr != 0)
            NativeHelpers.saveOnPermissionsResult(requestCode, requestType, nativeRequestPtr);

        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Each handler is used once and removed. Empty grantResults give false; for example, [GRANTED,
     * DENIED] gives false when all are required and true when any is enough. Unknown codes go to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final PermissionsHandler handler = mPermissionsHandlers.get(requestCode);
        if (handler != null)
        {
            mPermissionsHandlers.remove(requestCode);

            boolean areAllPermissionsGranted = false;
            if (grantResults.length > 0)
            {
                if (handler.allPermissionsRequired)
                {
                    areAllPermissionsGranted = true;
                    for (final int result : grantResults)
                    {
                        if (result != PackageManager.PERMISSION_GRANTED)
                        {
                            areAllPermissionsGranted = false;
                            break;
                        }
                    }
                }
                else
                {
                    for (final int result : grantResults)
                    {
                        if (result == PackageManager.PERMISSION_GRANTED)
                        {
                            areAllPermissionsGranted = true;
                            break;
                        }
                    }
                }
            }

            notifyAboutPermissionsResult(areAllPermissionsGranted, handler.listener, handler.viewControllerRequestCode);
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The Java listener is told first, then native.
     */
    private static void notifyAboutPermissionsResult(boolean result, PermissionsListener listener, Integer requestCode)
    {
        if (listener != null)
            listener.onPermissionsReceived(result);

        if (requestCode != null)
            NativeHelpers.onPermissionsResult(requestCode, result);
    }

    private final static class PermissionsHandler
    {
        boolean allPermissionsRequired;
        Integer viewControllerRequestCode;
        PermissionsListener listener;
    };
    final SparseArray<PermissionsHandler> mPermissionsHandlers = new SparseArray<>();
    private int mPermissionNextRequestCode = 1;

    /**
     * navigationItemPtr is a native handle freed through native_releaseBackStackNavigationItem;
     * the suppress flag makes one back stack change end early without further work.
     */
    public static final class BackStackItem
    {
        long navigationItemPtr = 0;
        boolean removeFromBackStackSupressed = false;
    }

    public interface OnActivityResultListener
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface ToolbarHolder
    {
        void setToolbarOffset(int offset);
        void setStatusBarOverlayHidden(boolean hidden);
    }

    public interface BackButtonCallback
    {
        boolean onBackButtonPressed();
    }

    /**
     * Example: 3 items and a new depth of 1: index 2 is released with fragment pointer 0 and index
     * 1 with mFragment's pointer, unless index 1 is suppressed, in which case its flag is cleared
     * and the method returns with it kept.
     */
    @Override
    public void onBackStackChanged() {
        final int newStackDepth = getSupportFragmentManager().getBackStackEntryCount();

        while (mBackStackNavigationItems.size() > newStackDepth) {
            final int index = mBackStackNavigationItems.size() - 1;
            final BackStackItem removedItem = mBackStackNavigationItems.get(index);
            if (index == newStackDepth && removedItem.removeFromBackStackSupressed) {
                removedItem.removeFromBackStackSupressed = false;
                return;
            }
            final long fragmentNativePtr = (index == newStackDepth) ? mFragment.mNativePtr : 0;
            NativeHelpers.native_releaseBackStackNavigationItem(removedItem.navigationItemPtr, fragmentNativePtr);
            mBackStackNavigationItems.remove(index);
        }

        // A suppressed top item also ends this change early: its flag is cleared, and the home
        // button update and native notification are skipped.
        if (!mBackStackNavigationItems.isEmpty()) {
            final int index = mBackStackNavigationItems.size() - 1;
            final BackStackItem item = mBackStackNavigationItems.get(index);
            if (item.removeFromBackStackSupressed) {
                item.removeFromBackStackSupressed = false;
                return;
            }
        }
        showBackButtonIfNeeded();

        NativeHelpers.native_onBackStackChanged(mFragment.mNativePtr);
    }

    public void addBackButtonCallback(BackButtonCallback callback) {
        mBackButtonCallbacks.add(callback);
    }

    public void removeBackButtonCallback(BackButtonCallback callback) {
        mBackButtonCallbacks.remove(callback);
    }

    /**
     * Callbacks run in registration order; the first that returns true consumes the press.
     */
    public boolean handleBackButton() {
        for (final BackButtonCallback cb : mBackButtonCallbacks) {
            if (cb.onBackButtonPressed())
                return true;
        }
        return false;
    }

    /**
     * The first call creates the drawable and later calls recolour it in place; it is installed on
     * the action bar only while the flag is false.
     */
    public void setActionBarBackgroundColor(int color) {
        if (mBackgroundColorDrawable == null)
        {
            mBackgroundColorDrawable = new ColorDrawable(color);

            if (Build.VERSION.SDK_INT < 17)
            {
                // Below API 17 an invalidation sets the drawable on the action bar again so the
                // new colour is shown.
                mBackgroundColorDrawable.setCallback(new Drawable.Callback() {
                    @Override
                    public void invalidateDrawable(Drawable who) {
                        getSupportActionBar().setBackgroundDrawable(who);
                    }
                    @Override
                    public void scheduleDrawable(Drawable who, Runnable what, long when) {}
                    @Override
                    public void unscheduleDrawable(Drawable who, Runnable what) {}
                });
            }
        }
        else
            mBackgroundColorDrawable.setColor(color);

        if (!mBackgroundColorDrawableSet)
        {
            mBackgroundColorDrawableSet = true;
            getSupportActionBar().setBackgroundDrawable(mBackgroundColorDrawable);
        }
    }

    /**
     * Clears the flag so the next colour call reinstalls the drawable; the base initializeToolbar
     * does nothing.
     */
    public void resetActionBarBackground()
    {
        mBackgroundColorDrawableSet = false;
        if (mToolbar != null)
            initializeToolbar(mToolbar);
    }

    /**
     * With back stack entries the drawer indicator is turned off and the drawer locked closed; a
     * left drawer keeps the home button shown even with an empty stack.
     */
    private final void showBackButtonIfNeeded() {
        final androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();

        final int stackCount = fragmentManager.getBackStackEntryCount();
        boolean showBackButton = stackCount > 0;

        if (mFragment instanceof DrawerFragment)
        {
            final DrawerFragment drawerFragment = (DrawerFragment)mFragment;
            if (drawerFragment.mDrawerToggle != null)
                drawerFragment.mDrawerToggle.setDrawerIndicatorEnabled(!showBackButton);
            if (drawerFragment.mDrawerLayout != null)
                drawerFragment.mDrawerLayout.setDrawerLockMode(showBackButton ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);

            showBackButton = showBackButton || drawerFragment.hasLeftDrawer();
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        actionBar.setDisplayShowHomeEnabled(showBackButton);
    }

    /**
     * Up pops one back stack entry and always reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getSupportFragmentManager().popBackStack();
        return true;
    }

    public DrawerArrowDrawable createCustomDrawerToggleDrawable() {
        return null;
    }

    private int mToolbarOffsetY = 0;

    public void setupToolbarHolder(ToolbarHolder toolbarHolder) {
        mToolbarHolder = toolbarHolder;
    }

    /**
     * The offset is stored even without a holder; a holder set later through setupToolbarHolder
     * does not receive it automatically.
     */
    public void setToolbarOffsetY(int offsetY) {
        mToolbarOffsetY = offsetY;
        if (mToolbarHolder != null)
            mToolbarHolder.setToolbarOffset(offsetY);
    }

    public int getToolbarOffsetY() {
        return mToolbarOffsetY;
    }

    /**
     * Native code sees key-up first and can consume it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mFragment != null && NativeHelpers.handleKeyUp(mFragment.mNativePtr, keyCode))
            return true;

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Empty hook called from onCreate and from resetActionBarBackground.
     */
    protected void initializeToolbar(ActivityToolbar toolbar) {
    }

    /**
     * Below API 26, where the installer itself asks about unknown sources, it installs directly,
     * and on API 26+ too when installs are already allowed. Otherwise it asks for
     * REQUEST_INSTALL_PACKAGES. On refusal it opens this app's unknown-sources settings and keeps
     * the path for the 15002 result.
     */
    public void openApk(final String filePath)
    {
        if (Build.VERSION.SDK_INT < 26) {
            installApk(filePath);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && getPackageManager().canRequestPackageInstalls()) {
            installApk(filePath);
            return;
        }

        // All listed permissions are required, and the request is skipped when already granted.
        requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, true, true, new PermissionsListener()
        {
            @Override
            public void onPermissionsReceived(boolean result) {
                if (result == true) {
                    installApk(filePath);
                } else {
                    // Stored in a static field so the result handler can pick up the path after
                    // the settings screen returns.
                    mApkFilePath = filePath;
                    // The "package:" data scopes the unknown-sources screen to this app.
                    Intent promptInstall = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName())));
                    startActivityForResult(promptInstall, NativeHelpers.INSTALL_APK_REQUEST_CODE);
                }
            }
        });
    }

    private static String mApkFilePath = null;

    /**
     * On API 24+ the file is shared as a content URI through FileProvider with authority
     * packageName + ".provider", because file URIs passed to other apps throw there. Read
     * permission lets the installer open it; any exception is caught and dropped.
     */
    private void installApk(String filePath)
    {
        try {
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= 24)
                fileUri = androidx.core.content.FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(filePath));
            else
                fileUri = Uri.fromFile(new File(filePath));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (Throwable t) {}
    }
}
