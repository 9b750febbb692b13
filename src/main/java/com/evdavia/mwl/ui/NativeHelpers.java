/*
 * Bridges a native layer and the Android UI. The native methods declared here take raw
 * view-controller pointers (longs), and the static Java methods use those pointers to drive
 * activities, fragments, the action bar, dialogs, permissions, orientation and window flags.
 * Parallel key/value string arrays become Bundle or Intent extras. createApplicationIntent picks
 * the activity class from the parent's and the child's presentation style, startActivity stamps a
 * task-level counter, and the finish methods send that level back as a result. Shared state is
 * read from Application.sharedInstance, Application.mIsTablet, Application.mScale and
 * ActionBarActivity.mResumedActivity. A fragment change runs beginFragmentTransaction, then
 * replaceFragment, then commitFragmentTransaction, in that order.
 */
package com.evdavia.mwl.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.R;
import com.evdavia.mwl.ViewProxy;

public class NativeHelpers {

	/**
	 * Private activity styles used only to choose an activity class in createApplicationIntent.
	 * They differ from the public NEW_TASK_PRESENTATION_STYLE_* values: FORM (1) and
	 * CANCELABLE_FORM (2) both map to FORM (1), and OVER_FULLSCREEN (3) maps to 2.
	 */
	private static final int ACTIVITY_STYLE_DEFAULT = 0;
	private static final int ACTIVITY_STYLE_FORM = 1;
	private static final int ACTIVITY_STYLE_OVER_FULLSCREEN = 2;
	
	/**
	 * Intent extra keys. TASK_LEVEL holds how many new-task steps deep an activity is, and the
	 * mere presence of NEW_TASK raises that level. The presentation style travels as a String and
	 * is read with Integer.parseInt.
	 */
	public static final String INTENT_TASK_LEVEL_KEY = "mwl.TASK_LEVEL_KEY";
	public static final String INTENT_NEW_TASK_KEY = "mwl.NEW_TASK";
	public static final String INTENT_NO_HISTORY_KEY = "mwl.NO_HISTORY";
	public static final String INTENT_NEW_TASK_PRESENTATION_STYLE_KEY = "mwl.NEW_TASK_PRESENTATION_STYLE";
	
	/**
	 * Extras whose keys start with this prefix are forwarded one by one to the native side by
	 * extractIntentExtraValues; the bundle prefix is the same string.
	 */
	public static final String INTENT_CUSTOM_VALUE_PREFIX = "c_mwl.";
	public static final String BUNDLE_CUSTOM_VALUE_PREFIX = INTENT_CUSTOM_VALUE_PREFIX;
	
	public static final String INTENT_OVERLAY_MODE = "mwl.OVERLAY_MODE";
	public static final String INTENT_ACTIVITY_ID = "mwl.ACTIVITY_ID";
	public static final String INTENT_REQUEST_CODE = "mwl.REQUEST_CODE";
	
	public static final int NEW_TASK_PRESENTATION_STYLE_DEFAULT 			= 0;
	public static final int NEW_TASK_PRESENTATION_STYLE_FORM 				= 1;
	public static final int NEW_TASK_PRESENTATION_STYLE_CANCELABLE_FORM 	= 2;
	public static final int NEW_TASK_PRESENTATION_STYLE_OVER_FULLSCREEN 	= 3;
	
	/**
	 * startActivity uses START_ACTIVITY_REQUEST_CODE in place of a request code of 0.
	 */
	public static final int START_ACTIVITY_REQUEST_CODE = 15000;
	
	public static final int IGNORE_ACTIVITY_RESULT_REQUEST_CODE = 15001;
	
	public static final int INSTALL_APK_REQUEST_CODE = 15002;
	
	public static final int INTERNAL_ACTIVITY_REQUEST_CODE_FIRST = 16000;
	
	public static final int CANCEL_BUTTON_ID = 0;
	public static final int OK_BUTTON_ID = 1;
	
	public static native void initializeApplication(int width, int height, int densityDpi, float scale, String osVersion, String product, String model, int imageCacheMaxSize, boolean isTablet);
	public static native void onApplicationLaunched(Bundle bundle);
	
	public static native ViewProxy<?> createFragmentView(long viewControllerPtr, Context context);
	
	public static native void releaseViewControllerPtr(long viewControllerPtr);
	
	public static native Fragment createContentPlatformFragment(long viewControllerPtr, Context context);
	public static native Fragment createLeftPlatformFragment(long viewControllerPtr, Context context);
	
	public static native void native_onBackStackChanged(long viewControllerPtr);
	public static native void onFragmentDestroyed(long viewControllerPtr, boolean isNavigationItemAlive);
	public static native void onFragmentViewDestroyed(long viewControllerPtr, boolean isNavigationItemAlive);
	
	public static native boolean handleKeyUp(long viewControllerPtr, int keyCode);
	
	public static native Bundle createApplicationRootIntent();
	
	public static native boolean handleOnOptionsItemSelected(long viewControllerPtr, int id);
	
	public static native void native_onActivityResult(long viewControllerPtr, int requestCode, int resultCode, Intent data);
	
	public static native void native_releaseBackStackNavigationItem(long navigationItemPtr, long viewControllerPtr);
	
	/**
	 * Copies the pairs by index, so extraValues must be at least as long as extraKeys. Any
	 * Throwable thrown while copying, including an index out of range, is logged and ends the
	 * copy, and the pairs already put stay in the bundle. A null key array leaves the bundle
	 * untouched.
	 */
	public static final void populateBundle(Bundle bundle, String[] extraKeys, String []  extraValues) {
		if (extraKeys != null) {
			try {
				int j = extraKeys.length;

				for (int i = 0; i < j; i++) {
					bundle.putString(extraKeys[i], extraValues[i]);					
				}
			}
			catch (Throwable sm) {
				Log.e("MWL", "Bundle limit exceeded.");
			}
		}
	}
	
	public static Fragment createFragment() {
		return new Fragment();
	}
	
	public static DrawerFragment createDrawerFragment() {
		return new DrawerFragment();
	}
	
	public static void replaceDrawerLeftFragment(DrawerFragment drawerFragment) {
		drawerFragment.replaceLeftFragment();
	}
	
	public static void replaceDrawerContentFragment(DrawerFragment drawerFragment) {
		drawerFragment.replaceDrawerContentFragment();
	}
	
	public static void openLeftDrawer(DrawerFragment drawerFragment) {
		drawerFragment.openLeftDrawer();
	}

	public static void closeDrawers(DrawerFragment drawerFragment) {
		drawerFragment.closeDrawers();
	}
	
	public static void setDrawerState(DrawerFragment drawerFragment, int state) {
		drawerFragment.setDrawerState(state);
	}
	
	public static Intent createContactPickerIntent() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("vnd.android.cursor.dir/contact");
		
		return i;
	}
	
	/**
	 * Linear search by index, so with duplicate keys the first match wins. Every key must be
	 * non-null or equals throws. A null result means either the key is absent or its value is
	 * null.
	 */
	public static final String findIntentExtraValue(String[] extraKeys, String[] extraValues, String key) {
		if (extraKeys == null) return null;
		
		int j = extraKeys.length;
		
		for (int i = 0; i < j; i++) {
			if (extraKeys[i].equals(key)) {
				return extraValues[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Root bundles always carry activity id 0, which finishActivityUpToRoot treats as the root.
	 * The pairs are put afterwards, so a pair keyed INTENT_ACTIVITY_ID would replace that int with
	 * a String.
	 */
	public static Bundle createApplicationRootIntent(String[] extraKeys, String[] extraValues) {
		Bundle bundle = new Bundle();
		bundle.putInt(INTENT_ACTIVITY_ID, 0);

		if (extraKeys != null) {
			int j = extraKeys.length;

			for (int i = 0; i < j; i++) {
				bundle.putString(extraKeys[i], extraValues[i]);					
			}
		}
		
		return bundle;		
	}
	
	/**
	 * Chooses the style in two stages. The parent intent's style gives a default: form styles
	 * become FORM, over-fullscreen becomes OVER_FULLSCREEN, and anything else becomes DEFAULT.
	 * Only when the new extras contain NEW_TASK does the requested style replace that default.
	 */
	public static Intent createApplicationIntent(androidx.fragment.app.Fragment parentFragment, int activityId, String[] extraKeys, String[] extraValues) {
		Activity activity = parentFragment.getActivity();
		Intent parentIntent = activity.getIntent();
		
		String parentPresentationStyle = parentIntent.getStringExtra(INTENT_NEW_TASK_PRESENTATION_STYLE_KEY);
		
		int defaultPresentationStyle = 0;
		
		// A non-numeric style string makes parseInt throw NumberFormatException, which is not
		// caught here.
		if (parentPresentationStyle != null) {
			int parentPresentationStyleValue = Integer.parseInt(parentPresentationStyle);
			
			switch (parentPresentationStyleValue) {
			case NEW_TASK_PRESENTATION_STYLE_FORM:
			case NEW_TASK_PRESENTATION_STYLE_CANCELABLE_FORM:
				defaultPresentationStyle = ACTIVITY_STYLE_FORM;
				break;
			case NEW_TASK_PRESENTATION_STYLE_OVER_FULLSCREEN:
				defaultPresentationStyle = ACTIVITY_STYLE_OVER_FULLSCREEN;
				break;
			}
		}
		
		int activityStyle = defaultPresentationStyle;
		
		// Example: parent style "1" (form), and the new extras hold NEW_TASK but no style, so the
		// value is 0. On a tablet the FORM default is kept, giving FORM; on a phone the result is
		// DEFAULT. Without NEW_TASK, a form parent yields FORM on any device.
		if (findIntentExtraValue(extraKeys, extraValues, INTENT_NEW_TASK_KEY) != null) {
			String overriddenPresentationStyle = findIntentExtraValue(extraKeys, extraValues, INTENT_NEW_TASK_PRESENTATION_STYLE_KEY);
			int presentationStyleValue = (overriddenPresentationStyle != null) ? Integer.parseInt(overriddenPresentationStyle) : 0;
			
			switch (presentationStyleValue) {
			// The default label shares the branch with style 0, so an unknown value such as 7
			// behaves like the default style.
			default:
			case NEW_TASK_PRESENTATION_STYLE_DEFAULT:
				if (!Application.mIsTablet) {
					activityStyle = ACTIVITY_STYLE_DEFAULT;
				}
				else if (defaultPresentationStyle == ACTIVITY_STYLE_DEFAULT) {
					activityStyle = ACTIVITY_STYLE_DEFAULT;
				}
				else {
					activityStyle = ACTIVITY_STYLE_FORM;
				}
				
				break;
			case NEW_TASK_PRESENTATION_STYLE_FORM:
			case NEW_TASK_PRESENTATION_STYLE_CANCELABLE_FORM:
				activityStyle = ACTIVITY_STYLE_FORM;
				break;
			case NEW_TASK_PRESENTATION_STYLE_OVER_FULLSCREEN:
				activityStyle = ACTIVITY_STYLE_OVER_FULLSCREEN;
				break;
			}			
		}

		// DEFAULT asks the application for a class for this activity id and falls back to the
		// parent activity's own class when it gets null. FORM uses the application's single form
		// class. OVER_FULLSCREEN asks for a class per id, with no fallback here.
		Class<?> activityClass;
		
		switch (activityStyle) {
		default:
		case ACTIVITY_STYLE_DEFAULT:
			activityClass = Application.sharedInstance.getActivityClassForIntent(activityId);
			
			if (activityClass == null) {
				activityClass = activity.getClass();
			}
			
			break;
		case ACTIVITY_STYLE_FORM:
			activityClass = Application.sharedInstance.getFormActivityClass();
			break;
		case ACTIVITY_STYLE_OVER_FULLSCREEN:
			activityClass = Application.sharedInstance.getActivityClassForOverFullscreen(activityId);
			break;
		}
		
		Intent intent = new Intent(activity, activityClass);

		// The action becomes the package name, a dot and the id (for example id 5 gives
		// "<package>.5"). Intents for different ids therefore differ in action and do not compare
		// equal under Intent.filterEquals.
		intent.setAction(activity.getPackageName() + "." + activityId);
		
		intent.putExtra(INTENT_ACTIVITY_ID, activityId);
		
		// The parent's raw style string is passed on, so children of a form keep that context. The
		// extras are copied after it, so a style key among them overwrites the inherited value.
		if (parentPresentationStyle != null) {
			intent.putExtra(INTENT_NEW_TASK_PRESENTATION_STYLE_KEY, parentPresentationStyle);
		}
		
		if (extraKeys != null) {
			int j = extraKeys.length;

			for (int i = 0; i < j; i++) {
				intent.putExtra(extraKeys[i], extraValues[i]);					
			}
		}
		
		return intent;
	}
	
	/**
	 * The level is read from the parent intent (0 when absent) and raised by one when the new
	 * intent has NEW_TASK. Example: a parent at level 1 starting a NEW_TASK child gives the child
	 * level 2; without NEW_TASK the child stays at 1.
	 */
	public static void startActivity(androidx.fragment.app.Fragment parentFragment, Intent intent, int requestCode, boolean isNoHistory) {
		Activity parentActivity = parentFragment.getActivity();
		
		Intent parentIntent = parentActivity.getIntent();
		
		int level = parentIntent.getIntExtra(INTENT_TASK_LEVEL_KEY, 0);
		
		if (intent.hasExtra(INTENT_NEW_TASK_KEY)) {
			level++;
		}
		
		// isNoHistory marks the parent's own intent, not the intent being started.
		if (isNoHistory) {
			parentIntent.putExtra(INTENT_NO_HISTORY_KEY, true);
		}
		
		// Rewrites the new intent's no-history extra as boolean true, whatever value it held
		// before, for example a String copied from the extras arrays.
		if (intent.hasExtra(INTENT_NO_HISTORY_KEY)) {
			intent.putExtra(INTENT_NO_HISTORY_KEY, true);	
		}
		
		intent.putExtra(INTENT_TASK_LEVEL_KEY, level);
		
		parentActivity.startActivityForResult(intent, (requestCode == 0) ? START_ACTIVITY_REQUEST_CODE : requestCode);
	}
	
	/**
	 * The result is set to RESULT_CANCELED before finish so the starting activity receives it in
	 * its activity result.
	 */
	public static void finishActivity(androidx.fragment.app.Fragment parentFragment) {
		Activity parentActivity = parentFragment.getActivity();
		
		parentActivity.setResult(Activity.RESULT_CANCELED);
		parentActivity.finish();
	}
	
	/**
	 * Finishes with the finish_whole_task_result_code resource id as the result code. The result
	 * intent carries this activity's task level, or -1 when its intent has none.
	 */
	public static void finishActivityTask(androidx.fragment.app.Fragment fragment) {
		Activity activity = fragment.getActivity();
		
		int level = activity.getIntent().getIntExtra(INTENT_TASK_LEVEL_KEY, -1);
		
		Intent intent = new Intent();
		
		intent.putExtra(INTENT_TASK_LEVEL_KEY, level);
		
		activity.setResult(R.id.finish_whole_task_result_code, intent);
		activity.finish();
	}
	
	/**
	 * Same result as finishActivityTask, plus the activity id the unwinding is meant to stop
	 * before.
	 */
	public static void finishActivityTaskUpTo(androidx.fragment.app.Fragment fragment, int exclusiveActivityId) {
		Activity activity = fragment.getActivity();
		
		int level = activity.getIntent().getIntExtra(INTENT_TASK_LEVEL_KEY, -1);
		
		Intent intent = new Intent();
		
		intent.putExtra(INTENT_TASK_LEVEL_KEY, level);
		intent.putExtra(INTENT_ACTIVITY_ID, exclusiveActivityId);
		
		activity.setResult(R.id.finish_whole_task_result_code, intent);
		activity.finish();
	}
	
	/**
	 * Returns false only when no activity is resumed. A resumed root activity (id 0, also the
	 * default when the extra is missing) returns true without finishing. Any other activity
	 * finishes with the navigate_to_root_activity_result_code result.
	 */
	public static boolean finishActivityUpToRoot() {
		if (ActionBarActivity.mResumedActivity == null)
			return false;
		
		if (ActionBarActivity.mResumedActivity.getIntent().getIntExtra(INTENT_ACTIVITY_ID, 0) == 0) {
			return true;
		}
		
		Intent intent = new Intent();
		
		ActionBarActivity.mResumedActivity.setResult(R.id.navigate_to_root_activity_result_code, intent);
		ActionBarActivity.mResumedActivity.finish();
		
		return true;
	}
	
	public static Context getContext(androidx.fragment.app.Fragment parentFragment) {
		return parentFragment.getActivity();
	}
	
	// Passes every intent extra whose key starts with INTENT_CUSTOM_VALUE_PREFIX to the native side.
	public static void extractIntentExtraValues(Intent intent, long viewControllerPtr) {
		// An intent with no extras has none to pass. Bundle.getString yields null for a matching
		// key whose value is not a String.
		Bundle extras = intent.getExtras();
		if (extras == null) return;
		
		for (String key : extras.keySet()) {
			if (key.startsWith(INTENT_CUSTOM_VALUE_PREFIX)) {
				onIntentExtraValueExtracted(viewControllerPtr, key, extras.getString(key));
			}
		}
	}
	
	/**
	 * Returns false and releases nothing when the pointer is unchanged, so a pointer still in use
	 * is never released. The new pointer is stored before the old nonzero one is released.
	 * Example: changing from 0 to p releases nothing; changing from p to q releases p.
	 */
	public static boolean setFragmentNativePtr(Fragment fragment, long nativePtr) {
		if (fragment.mNativePtr == nativePtr) {
			return false;
		}
		
		long oldNativePtr = fragment.mNativePtr;
		
		fragment.mNativePtr = nativePtr;
		
		if (oldNativePtr != 0) {
			releaseViewControllerPtr(oldNativePtr);
		}
		
		return true;
	}
	
	/**
	 * Acts only on this package's Fragment type whose activity is attached, and the activity must
	 * be an ActionBarActivity for the cast to succeed. The title text is set in both branches. A
	 * null viewProxy shows the plain title and resets the toolbar margins to zero; otherwise the
	 * proxy's view becomes the custom title view with the given margins.
	 */
	public static void setActionBarTitle(androidx.fragment.app.Fragment parentFragment, String value, ViewProxy<?> viewProxy, int rightMargin, boolean isRightMarginPercentage, int leftMargin, boolean isLeftMarginPercentage) {
		if (parentFragment != null && parentFragment instanceof Fragment) {
			
			ActionBarActivity activity = (ActionBarActivity)parentFragment.getActivity();
			
			if (activity == null) 
				return;
			
			ActionBar actionBar = activity.getSupportActionBar();

			actionBar.setTitle(value);
			
			if (viewProxy == null) {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayShowCustomEnabled(false);
				
				if (activity.mToolbar != null) {
					activity.mToolbar.setTitleViewMargins(0, false, 0, false);
				}
			}
			else {
				viewProxy.mManualSizeMeasurement = true;
				actionBar.setCustomView(viewProxy.mView);
				
				if (activity.mToolbar != null) {
					activity.mToolbar.setTitleViewMargins(rightMargin, isRightMarginPercentage, leftMargin, isLeftMarginPercentage);
				}
				
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
			}
		}
	}
	
	/**
	 * When the back button is hidden on a DrawerFragment, the drawer indicator is turned off and
	 * the drawer is locked closed before the up arrow changes. Showing the button unlocks the
	 * drawer and turns the indicator back on after the change.
	 */
	public static void setActionBarBackButtonVisible(androidx.fragment.app.Fragment parentFragment, boolean value) {
		if (parentFragment != null && parentFragment instanceof Fragment) {
			
			ActionBarActivity activity = (ActionBarActivity)parentFragment.getActivity();
			
			if (activity == null) 
				return;

			DrawerFragment drawerParent = null;
			
			if (parentFragment instanceof DrawerFragment) {
				drawerParent = (DrawerFragment)parentFragment;
				
				if (!value) {
					if (drawerParent.mDrawerToggle != null) {
						drawerParent.mDrawerToggle.setDrawerIndicatorEnabled(false);
					}
					
					if (drawerParent.mDrawerLayout != null) {
						drawerParent.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				}
			}
			
			ActionBar actionBar = activity.getSupportActionBar();
	        
	        actionBar.setDisplayHomeAsUpEnabled(value);	
		     
			if (value) {
				if (drawerParent != null) {
					if (drawerParent.mDrawerLayout != null) {
						drawerParent.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					}
					
					if (drawerParent.mDrawerToggle != null) {
						drawerParent.mDrawerToggle.setDrawerIndicatorEnabled(true);
					}
				}
			}
		}
	}

	/**
	 * A null icon returns at once and leaves the current up indicator unchanged.
	 */
	public static void setActionBarBackButtonImage(androidx.fragment.app.Fragment parentFragment, Bitmap icon) {
		if (icon == null) return;
		
		if (parentFragment != null && parentFragment instanceof Fragment) {
			
			ActionBarActivity activity = (ActionBarActivity)parentFragment.getActivity();
			
			if (activity == null) 
				return;
			
			ActionBar actionBar = activity.getSupportActionBar();
	        
	        actionBar.setHomeAsUpIndicator(icon != null ? new BitmapDrawable(activity.getResources(), icon) : null);
		}
	}

	/**
	 * A null viewProxy clears the toolbar background view. Any Throwable, such as a failed cast,
	 * is swallowed.
	 */
	public static void setActionBarBackgroundView(androidx.fragment.app.Fragment parentFragment, ViewProxy<?> viewProxy) {
		try {
			if (parentFragment != null && parentFragment instanceof Fragment) {
				
				ActionBarActivity activity = (ActionBarActivity)parentFragment.getActivity();
				
				if (activity == null) 
					return;
				
				if (activity.mToolbar != null) {
					activity.mToolbar.setBackgroundView(viewProxy != null ? viewProxy.mView : null);			
				}
			}
		}
		catch (Throwable t) {}

	}
	
	/**
	 * Returns false on any failure, such as a context that is not an ActionBarActivity or a
	 * missing action bar.
	 */
	public static boolean isActionBarVisible(Context context) {
		if (context == null) return false;
		
		try {
			return ((ActionBarActivity)context).getSupportActionBar().isShowing();
		}
		catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * Failures are ignored silently, so a non-ActionBarActivity context changes nothing.
	 */
	public static void setActionBarVisible(Context context, boolean isVisible, boolean animated) {
		if (context == null) return;
		
		try {
			ActionBarActivity activity = (ActionBarActivity)context;
			
			if (isVisible) {
				activity.getSupportActionBar().show();
			}
			else {
				activity.getSupportActionBar().hide();
			}
		}
		catch (Throwable t) {}
	}
	
	/**
	 * useDefault takes priority, and color is then ignored. Failures are swallowed.
	 */
	public static void setActionBarBackgroundColor(Context context, boolean useDefault, int color) {
		if (context == null) return;
		
		try {
			ActionBarActivity activity = (ActionBarActivity)context;
			
			if (useDefault) {
				activity.resetActionBarBackground();
			}
			else {
				activity.setActionBarBackgroundColor(color);
			}
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Returns pixels from the resource. If the lookup throws, it falls back to 48 times the scale,
	 * for example 96 pixels at scale 2.0.
	 */
	public static final float getActionBarHeight() {
		try {
			Resources resources = Application.sharedInstance.getResources();
			
			return resources.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
		}
		catch (Throwable t) {
			Log.w("MWL", "Could not determine height of action bar, defaulting to 48dp.");
			
			return 48 * Application.mScale;
		}
	}
	
	/**
	 * There is no try block here, so a context that is not an ActionBarActivity throws
	 * ClassCastException.
	 */
	public static final void setToolbarOffsetY(Context context, int offsetY) {
		if (context == null) return;
		
		ActionBarActivity activity = (ActionBarActivity)context;
		
		activity.setToolbarOffsetY(offsetY);
	}
	
	/**
	 * Adds the getLeft of the view and of each View ancestor, which gives the view's x position
	 * relative to the top View. Example: left 10 inside a parent at 40 inside a root at 0 gives
	 * 50. A null mView gives 0, and a null viewProxy throws.
	 */
	public static final int getActionBarTitleViewLeftOffset(Context context, ViewProxy<?> viewProxy) {
		View view = viewProxy.mView;
		
		int offset = 0;
	
		while (true) {
			if (view == null) break;
			
			offset += view.getLeft();
			
			ViewParent parent = view.getParent();
			
			if (parent instanceof View) {
				view = (View)parent;
			}
			else {
				view = null;
			}
		}
		
		return offset;
	}
	
	/**
	 * When the loop ends, offset holds the topmost View ancestor's getRight. The method returns
	 * that minus the view's own getRight in its parent's coordinates. Example: root right 1080 and
	 * view right 900 give 180.
	 */
	public static final int getActionBarTitleViewRightOffset(Context context, ViewProxy<?> viewProxy) {
		View view = viewProxy.mView;
		
		if (view == null) return 0;
		
		int right = view.getRight();
		
		int offset = 0;
	
		while (true) {
			if (view == null) break;
			
			offset = view.getRight();
			
			ViewParent parent = view.getParent();
			
			if (parent instanceof View) {
				view = (View)parent;
			}
			else {
				view = null;
			}
		}
		
		return offset - right;
	}
	
	/**
	 * Looks up the platform dimen named "status_bar_height". getIdentifier returns 0 when the name
	 * is missing, so getDimensionPixelSize throws and the catch returns 25 times the scale, for
	 * example 75 at scale 3.
	 */
	public static final float getStatusBarHeight() {
		try {
			Resources resources = Application.sharedInstance.getResources();
			
			return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
		}
		catch (Throwable t) {
			Log.w("MWL", "Could not determine height of status bar, defaulting to 25dp.");
			
			return 25 * Application.mScale;
		}
	}
	
	/**
	 * Toggles the window's FLAG_FULLSCREEN and keeps the toolbar holder's status bar overlay in
	 * step with it.
	 */
	public static final void setStatusBarHidden(Context context, boolean isHidden) {
		if (context == null) return;
		
		ActionBarActivity activity = (ActionBarActivity)context;
		
		if (isHidden) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
	    else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
		
		if (activity.mToolbarHolder != null) {
			activity.mToolbarHolder.setStatusBarOverlayHidden(isHidden);
		}
	}
	
	/**
	 * The theme name is resolved as a style in the application package. themeId stays 0 when theme
	 * is null, and getIdentifier also yields 0 for an unknown name. The fragment is shown with tag
	 * "dialog" and returned so it can later be updated or dismissed.
	 */
	public static DialogFragment showDialogViewController(Context context, long viewControllerPtr, int style, int buttonsTitleStyle, String theme, boolean cancelable) {
		ActionBarActivity activity = (ActionBarActivity)context;
		
		int themeId = 0;
		
		if (theme != null) {
			Application application = Application.sharedInstance;
			
			themeId = application.getResources().getIdentifier(theme, "style", application.getPackageName());
		}
		
		DialogFragment fragment = new DialogFragment(viewControllerPtr, style, buttonsTitleStyle, themeId, cancelable); 
		
		fragment.show(activity.getSupportFragmentManager(), "dialog");
		
		return fragment;
	}
	
	public static void updateDialogButton(DialogFragment dialogFragment, int buttonType) {
		dialogFragment.updateDialogButton(buttonType);
	}
	
	public static void setDialogViewControllerCancelable(DialogFragment viewController, boolean value) {
		viewController.setCancelable(value);
	}
	
	public static void dismissDialogViewController(DialogFragment viewController) {
		viewController.dismiss();
	}
	
	public static native void onPermissionsResult(int requestCode, boolean isValid);
	
	/**
	 * checkAllPermissions selects all-of rather than any-of.
	 */
	public static boolean checkPermissions(String[] permissions, boolean checkAllPermissions) {
		return checkAllPermissions ? ActionBarActivity.checkAllOfPermissions(permissions) : ActionBarActivity.checkAnyOfPermissions(permissions);
	}
	
	/**
	 * Returns false without requesting anything when the context is not an ActionBarActivity. A
	 * true result means the request was handed on, not that it was granted.
	 */
	public static boolean requestPermissions(Context context, String[] permissions, boolean checkAllPermissions, int requestCode, long viewControllerPtr) {
		if (!(context instanceof ActionBarActivity)) return false;
		
		((ActionBarActivity)context).requestPermissions(permissions, checkAllPermissions, requestCode, viewControllerPtr);
		
		return true;
	}
	
	public static native void saveOnPermissionsResult(int requestCode, int requestType, long lastRequestNativePtr);
	
	// Menus
	
	public static void addMenuItem(Menu menu, Context context, int identifier, String title, Bitmap icon, int style) {
		// Every item goes into group 0 at order 0 with the identifier as its id, and each is set
		// to always show as an action.
		MenuItem item = menu.add(0, identifier, 0, title);
		
		if (icon != null) {
			item.setIcon(new BitmapDrawable(context.getResources(), icon));
		}
		
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	/**
	 * Only this package's Fragment type is handled, and a fragment with no attached activity is
	 * ignored.
	 */
	public static void invalidateOptionsMenu(androidx.fragment.app.Fragment fragment) {
		if (fragment == null || !(fragment instanceof Fragment)) return;

		FragmentActivity activity = fragment.getActivity();
		
		if (activity != null) {
			activity.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Internal orientation codes. getOrientation maps every configuration other than landscape,
	 * including undefined, to 0.
	 */
	private static final int ORIENTATION_PORTRAIT = 0;
	private static final int ORIENTATION_LANDSCAPE = 2;
	
	public static int getOrientation(Context context) {
		int orientation = ((ActionBarActivity)context).getResources().getConfiguration().orientation;
		
		switch(orientation) {
		default:
		case Configuration.ORIENTATION_PORTRAIT:
			return ORIENTATION_PORTRAIT;
		case Configuration.ORIENTATION_LANDSCAPE:
			return ORIENTATION_LANDSCAPE;
		}
	}

	/**
	 * Portrait and unknown values become UNSPECIFIED, so the system picks the orientation and
	 * portrait is not forced. Only landscape is forced.
	 */
	public static void requestOrientation(Context context, int orientation) {
		int androidOrientation;
		
		switch(orientation) {
		default:
		case ORIENTATION_PORTRAIT:
			androidOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			break;
		case ORIENTATION_LANDSCAPE:
			androidOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		}
		
		((ActionBarActivity)context).setRequestedOrientation(androidOrientation);
	}
	
	/**
	 * Unlike requestOrientation, 1 forces portrait here, and 0 or any other unknown value becomes
	 * UNSPECIFIED.
	 */
	public static void setRequestedOrientation(Context context, int orientation) {
		int androidOrientation;
		
		switch(orientation) {
		default:
			androidOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			break;
		case 1:
			androidOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case ORIENTATION_LANDSCAPE:
			androidOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		}
		
		((ActionBarActivity)context).setRequestedOrientation(androidOrientation);
	}

	// Keep Screen On
	
	public static void setKeepScreenOn(Context context, boolean value) {
		// Adds or clears FLAG_KEEP_SCREEN_ON on the activity window. A null context does nothing.
		if (context == null) return;
		
		Activity activity = (Activity)context;
		
		if (value) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
        	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}
	
	public static native void handleOnActivityResume(long viewControllerPtr);
	public static native void handleOnActivityPause(long viewControllerPtr);
	
	public static native boolean handleOnActivitySaveState(long viewControllerPtr, Bundle bundle);
	public static native void handleOnActivityResumeState(long viewControllerPtr, Object[] keys, Object[] values);

	public static native void handleOnActivityStart(long viewControllerPtr);
	public static native void handleOnActivityStop(long viewControllerPtr);
	
	public static native void attachLeftFragmentToViewController(long viewControllerPtr, Context context, Fragment leftPlatformFragment);
	public static native void attachContentFragmentToViewController(long viewControllerPtr, Context context, Fragment contentPlatformFragment);

	public static native int getDialogButtonColor(long viewControllerPtr, int identifier);
	public static native String getDialogButtonTitle(long viewControllerPtr, int identifier);
	
	public static native void onDialogButtonClicked(long viewControllerPtr, int identifier);
	public static native boolean isDialogButtonEnabled(long viewControllerPtr, int identifier);

	public static native void onIntentExtraValueExtracted(long viewControllerPtr, String name, String value);
	public static native void onDrawerFragmentLeftDrawerSettled(long viewControllerPtr, boolean opened);

	public static native void handleOnCreateOptionsMenu(long viewControllerPtr, Menu menu, Context context);
	
	public static native void attachActivityFragment(Context parentContext, Fragment parentFragment, long viewControllerPtr, Intent intent, int activityId, boolean isNewTask, int presentationStyle, boolean isNoHistory, int overlayMode);
	public static native Fragment createActivityFragment(Context parentContext, Intent intent, int activityId, boolean isNewTask, int presentationStyle, boolean isNoHistory, int overlayMode);
	public static native boolean handleBackButtonPressed(long viewControllerPtr);
	
	public static void requestVolumeControl(Context context) {
		Activity activity = (Activity)context;
        
        // While this activity is in front, the volume keys adjust the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);	
	}
    
    // Fragments
    
    public static FragmentTransactionInfo beginFragmentTransaction(Context context, boolean addToBackStack) {
    	ActionBarActivity activity = (ActionBarActivity)context;
    	
    	FragmentManager fragmentManager = activity.getSupportFragmentManager();

        FragmentTransactionInfo result = new FragmentTransactionInfo();
        
        result.addToBackStack = addToBackStack;
        result.activity = activity;
        
        if (!addToBackStack && fragmentManager.getBackStackEntryCount() > 0) {
        	result.previousBackStackPopped = true;
        	
        	fragmentManager.popBackStack();
        }

    	result.transaction = fragmentManager.beginTransaction();
        
        result.transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        
        return result;
    }
    
    /**
     * Appends a BackStackItem for the navigation item only when the transaction is added to the
     * back stack. previousBackStackPopped is set only when addToBackStack is false, so in that
     * case nothing was appended here and the suppression flag lands on the last item tracked
     * before this transaction.
     */
    static void commitFragmentTransaction(FragmentTransactionInfo inTransactionInfo, long navigationItemPtr) {
    	if (inTransactionInfo.addToBackStack) {
			ActionBarActivity.BackStackItem item = new ActionBarActivity.BackStackItem();
			item.navigationItemPtr = navigationItemPtr;
			
			inTransactionInfo.activity.mBackStackNavigationItems.add(item);
    	}
    	
    	if (inTransactionInfo.previousBackStackPopped) {
    		int count = inTransactionInfo.activity.mBackStackNavigationItems.size();
    		
    		if (count > 0) {
    			inTransactionInfo.activity.mBackStackNavigationItems.get(count - 1).removeFromBackStackSupressed = true;
    		}
    	}
    	
    	// Both cases add the transaction to the back stack, so a popped entry is replaced rather
    	// than lost.
    	if (inTransactionInfo.addToBackStack || 
    		inTransactionInfo.previousBackStackPopped) {
    		inTransactionInfo.transaction.addToBackStack(null);
    	}
    	
        // commitAllowingStateLoss commits without throwing even after the activity state has been
        // saved; such a change may be missing if the activity is restored.
        inTransactionInfo.transaction.commitAllowingStateLoss();
    }
    
    /**
     * Pops only the top entry, asynchronously.
     */
    static void popBackFragmentTransaction(Context context) {
    	((FragmentActivity)context).getSupportFragmentManager().popBackStack();
    }
    
    static void clearFragmentsBackStack(Context context) {
    	FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
    	
    	// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
    	fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The mIsInBackStack flag is set on this package's Fragment type whether or not the
     * transaction is later added to the back stack.
     */
    static void replaceFragment(FragmentTransactionInfo inTransactionInfo, int containerId, androidx.fragment.app.Fragment fragment) {
    	if (fragment instanceof Fragment) {
    		((Fragment)fragment).mIsInBackStack = true;
    	}
    	
    	// Replace whatever is in the container view with this fragment
    	inTransactionInfo.transaction.replace(containerId, fragment);
    }
	
	static int getFragmentManagerBackStackEntries(Context context) {
		return ((ActionBarActivity)context).getSupportFragmentManager().getBackStackEntryCount();
	}
}
