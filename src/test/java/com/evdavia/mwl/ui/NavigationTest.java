/*
 * Exercises NativeHelpers, the static entry points the native side calls, against a running
 * ActionBarActivity. It covers fragment transactions and their back stack, the toolbar and its
 * menu, dialogs, permissions and window settings. Native objects are made with
 * NativeCore.newObject, often wrapping a ShadowNativeHelpers.ViewController whose maps and lists
 * decide titles, colors and enabled buttons. The returned pointers are what the recorded callbacks
 * are matched against. TestScreen.idle runs the main looper after calls whose effects are posted,
 * so commits and layouts have happened before the checks.
 */
package com.evdavia.mwl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.R;
import com.evdavia.mwl.TestScreen;
import com.evdavia.mwl.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nativecore.NativeCore;
import nativecore.NativeView;
import nativecore.ShadowNativeHelpers;

/** Jobs 4, 5, 7 and 8: the fragment stack, the action bar and menu, dialogs, permissions. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * push always replaces this id.
     */
    private static final int CONTAINER_ID = 0x00ff0001;

    /**
     * Creates an empty fragment and attaches a new native object wrapping the given controller,
     * which later calls such as menu building read back.
     */
    private static Fragment page(ShadowNativeHelpers.ViewController controller) {
        final Fragment fragment = NativeHelpers.createFragment();
        NativeHelpers.setFragmentNativePtr(fragment, NativeCore.newObject(controller));
        return fragment;
    }

    /**
     * Replaces the container with a new page, commits with a new native object as its navigation
     * item and idles so the commit has run; the item pointer is returned so tests can check when
     * it is released.
     */
    private static long push(ActionBarActivity activity, boolean addToBackStack) {
        final FragmentTransactionInfo transaction = NativeHelpers.beginFragmentTransaction(activity, addToBackStack);
        NativeHelpers.replaceFragment(transaction, CONTAINER_ID, page(new ShadowNativeHelpers.ViewController(-1, false)));
        final long item = NativeCore.newObject(null);
        NativeHelpers.commitFragmentTransaction(transaction, item);
        TestScreen.idle();
        return item;
    }

    /**
     * Checks that a pushed screen's item is released only when that screen leaves the back stack,
     * by a pop or by a clear.
     */
    @Test
    public void pushedScreensGoOnTheBackStackAndTheirItemsAreReleasedWhenPopped() {
        final TestScreen screen = TestScreen.start();
        final ActionBarActivity activity = screen.activity;
        final long root = activity.mFragment.mNativePtr;
        // The screen's root stub carries the container id, so the transactions below have a
        // container to replace.
        screen.root.mStub.setTag(CONTAINER_ID);

        final long first = push(activity, true);
        final long second = push(activity, true);
        // Both pushes went on the back stack, and each change was reported to the root fragment's
        // native object.
        assertEquals(2, NativeHelpers.getFragmentManagerBackStackEntries(activity));
        assertEquals(2, NativeCore.count("native_onBackStackChanged", root));
        assertTrue(activity.getSupportActionBar().getDisplayOptions() != 0);

        NativeHelpers.popBackFragmentTransaction(activity);
        TestScreen.idle();
        // Popping releases the item of the popped screen, second, together with the root pointer.
        assertTrue(NativeCore.has("native_releaseBackStackNavigationItem", second, root));
        assertEquals(1, NativeHelpers.getFragmentManagerBackStackEntries(activity));

        // A screen that replaces the top one without a back stack entry keeps its item.
        push(activity, false);
        // first is still held here and is released only by the clear below, again with the root
        // pointer.
        assertFalse(NativeCore.has("native_releaseBackStackNavigationItem", first));
        NativeHelpers.clearFragmentsBackStack(activity);
        TestScreen.idle();
        assertEquals(0, NativeHelpers.getFragmentManagerBackStackEntries(activity));
        assertTrue(NativeCore.has("native_releaseBackStackNavigationItem", first, root));
    }

    /**
     * Checks each toolbar setter through the visible toolbar state, and a menu item click through
     * the recorded native call.
     */
    @Test
    public void theActionBarTakesTitlesButtonsBackgroundsAndMenuItems() {
        final TestScreen screen = TestScreen.start();
        final ActionBarActivity activity = screen.activity;
        final Fragment fragment = activity.mFragment;
        final ActionBar actionBar = activity.getSupportActionBar();

        NativeHelpers.setActionBarTitle(fragment, "Title", null, 0, false, 0, false);
        assertEquals("Title", activity.mToolbar.getTitle().toString());
        final ViewGroup title = TestScreen.newView(NativeView.create());
        // A title view passed with the title becomes the action bar's custom view.
        NativeHelpers.setActionBarTitle(fragment, "Title", title.mStub, 10, false, 10, false);
        assertSame(title, actionBar.getCustomView());
        screen.layout();
        // After layout, the reported offset is the sum of the left edges of the title, the toolbar
        // and the toolbar's parent.
        assertEquals(title.getLeft() + activity.mToolbar.getLeft() + ((android.view.View) activity.mToolbar.getParent()).getLeft(),
                NativeHelpers.getActionBarTitleViewLeftOffset(activity, title.mStub));

        NativeHelpers.setActionBarBackButtonVisible(fragment, true);
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        NativeHelpers.setActionBarBackButtonImage(fragment, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertNotNull(activity.mToolbar.getNavigationIcon());
        // A nonzero tint sets a color filter on the navigation icon, and 0 removes it.
        activity.mToolbar.setNavigationIconTintColor(Color.RED);
        assertNotNull(activity.mToolbar.getNavigationIcon().getColorFilter());
        activity.mToolbar.setNavigationIconTintColor(0);
        assertNull(activity.mToolbar.getNavigationIcon().getColorFilter());
        NativeHelpers.setActionBarBackgroundColor(activity, false, Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) activity.mToolbar.getBackground()).getColor());
        final ViewGroup background = TestScreen.newView(NativeView.create());
        NativeHelpers.setActionBarBackgroundView(fragment, background.mStub);
        // The background view sits in a wrapper whose parent is the toolbar.
        assertSame(activity.mToolbar, background.getParent().getParent());
        NativeHelpers.setActionBarVisible(activity, false, false);
        assertFalse(NativeHelpers.isActionBarVisible(activity));
        assertTrue(NativeHelpers.getActionBarHeight() > 0);
        NativeHelpers.setStatusBarHidden(activity, true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The fragment's native object is the controller created for it, so its menu list can be
        // filled directly.
        final ShadowNativeHelpers.ViewController controller = (ShadowNativeHelpers.ViewController) NativeCore.object(fragment.mNativePtr);
        controller.menu.add("Save");
        NativeHelpers.invalidateOptionsMenu(fragment);
        TestScreen.idle();
        // The first added item gets id 1, and the selection report carries that same id.
        final MenuItem save = activity.mToolbar.getMenu().findItem(1);
        assertEquals("Save", save.getTitle().toString());
        assertTrue(activity.mToolbar.getMenu().performIdentifierAction(1, 0));
        assertTrue(NativeCore.has("handleOnOptionsItemSelected", fragment.mNativePtr, 1));
    }

    /**
     * Checks that an offset set after create but before start, while the screen has no view yet,
     * is kept and applied to the toolbar top.
     */
    @Test
    public void aToolbarOffsetSetBeforeTheScreenHasAViewIsKept() {
        final ActivityController<sk.dravitro.android.nativeapp.ActionBarActivity> controller =
                Robolectric.buildActivity(sk.dravitro.android.nativeapp.ActionBarActivity.class).create();
        NativeHelpers.setToolbarOffsetY(controller.get(), 30);
        controller.start().postCreate(null).resume().visible();
        TestScreen.idle();
        assertEquals(30, controller.get().getToolbarOffsetY());
        assertEquals(30, controller.get().mToolbar.getTop());
    }

    /**
     * Checks that the dialog sizes its content from the native measure, puts the button bar under
     * it, shows native titles, colors and enabled states, and reports a click once.
     */
    @Test
    public void aStandardDialogTakesTheNativeSizeShowsTheNativeButtonsAndReportsOneClick() {
        final ActionBarActivity activity = TestScreen.start().activity;
        final ShadowNativeHelpers.ViewController controller = new ShadowNativeHelpers.ViewController(-1, false);
        // Index 1 is OK in blue and index 0 is Cancel, disabled.
        controller.buttonTitles.put(1, "OK");
        controller.buttonTitles.put(0, "Cancel");
        controller.buttonColors.put(1, Color.BLUE);
        controller.disabledButtons.add(0);
        final long pointer = NativeCore.newObject(controller);

        final DialogFragment dialog = NativeHelpers.showDialogViewController(activity, pointer, DialogFragment.STANDARD_DIALOG_STYLE, 0, null, true);
        TestScreen.idle();
        final NativeView content = NativeView.of(controller.root.mStub._nativePtr);
        // The sizes the native content reports when measured decide the content size once layout
        // is requested again.
        content.measuredWidth = 200;
        content.measuredHeight = 120;
        dialog.getView().requestLayout();
        TestScreen.idle();
        assertEquals(200, controller.root.getWidth());
        assertEquals(120, controller.root.getHeight());
        final Button ok = dialog.getView().findViewById(R.id.button_ok);
        // The button bar starts right under the 120 px content.
        assertEquals(120, ((android.view.View) ok.getParent()).getTop());
        // Placed away from its parent's corner, the dialog lays its content and bar out from its own.
        final android.view.View dialogView = dialog.getView();
        // Both offsets below match those before the move: content top 0 and bar top 120.
        dialogView.layout(10, 20, 10 + dialogView.getWidth(), 20 + dialogView.getHeight());
        assertEquals(0, controller.root.getTop());
        assertEquals(120, ((android.view.View) ok.getParent()).getTop());
        final Button cancel = dialog.getView().findViewById(R.id.button_cancel);
        assertEquals("OK", ok.getText().toString());
        assertEquals(Color.BLUE, ok.getCurrentTextColor());
        assertFalse(cancel.isEnabled());

        // updateDialogButton reads the title and enabled state for one index from the controller
        // again.
        controller.disabledButtons.clear();
        controller.buttonTitles.put(0, "Back");
        NativeHelpers.updateDialogButton(dialog, 0);
        assertEquals("Back", cancel.getText().toString());
        assertTrue(cancel.isEnabled());

        ok.performClick();
        TestScreen.idle();
        // A single click gives one report, with the OK index 1.
        assertEquals(1, NativeCore.count("onDialogButtonClicked", pointer));
        assertTrue(NativeCore.has("onDialogButtonClicked", pointer, 1));
    }

    /**
     * Checks that an overlay dialog has no button bar, is not cancelable when shown with false,
     * and reports index 0 when dismissed by code.
     */
    @Test
    public void anOverlayDialogDismissedWithoutAButtonReportsCancel() {
        final ActionBarActivity activity = TestScreen.start().activity;
        final long pointer = NativeCore.newObject(new ShadowNativeHelpers.ViewController(-1, false));
        final DialogFragment dialog = NativeHelpers.showDialogViewController(activity, pointer, DialogFragment.OVERLAY_DIALOG_STYLE, 0, null, false);
        TestScreen.idle();
        assertFalse(dialog.isCancelable());
        NativeHelpers.setDialogViewControllerCancelable(dialog, true);
        assertTrue(dialog.isCancelable());
        // When getView is null the value is null too, so either way no OK button may exist.
        assertNull(dialog.getView() == null ? null : dialog.getView().findViewById(R.id.button_ok));

        NativeHelpers.dismissDialogViewController(dialog);
        TestScreen.idle();
        // Dismissal is reported once as index 0, the index the standard dialog gives Cancel.
        assertEquals(1, NativeCore.count("onDialogButtonClicked", pointer, 0));
    }

    /**
     * Checks permission checks and requests against Robolectric's grants, then orientation,
     * keep-screen-on and volume settings.
     */
    @Test
    public void permissionsAreCheckedAndRequestedAndDeviceSettingsApply() {
        final ActionBarActivity activity = TestScreen.start().activity;
        final String[] camera = { Manifest.permission.CAMERA };
        assertFalse(NativeHelpers.checkPermissions(camera, true));
        // An empty permission list also gives false.
        assertFalse(NativeHelpers.checkPermissions(new String[0], true));

        final long request = NativeCore.newObject(null);
        assertTrue(NativeHelpers.requestPermissions(activity, camera, true, 3, request));
        // The request code the activity used ties the saved request, with the caller's 3 and
        // request pointer, to the later result.
        final int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertTrue(NativeCore.has("saveOnPermissionsResult", code, 3, request));
        shadowOf(Application.sharedInstance).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(code, camera, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(NativeCore.has("onPermissionsResult", code, true));
        assertTrue(NativeHelpers.checkPermissions(camera, true));
        // A second delivery of the same result must not report again, so the count stays 1.
        activity.onRequestPermissionsResult(code, camera, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(1, NativeCore.count("onPermissionsResult", code));

        // The value 2 gives landscape here and 1 gives portrait below.
        NativeHelpers.requestOrientation(activity, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        NativeHelpers.setRequestedOrientation(activity, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        NativeHelpers.setKeepScreenOn(activity, true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The volume keys are tied to the music stream.
        NativeHelpers.requestVolumeControl(activity);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }
}
