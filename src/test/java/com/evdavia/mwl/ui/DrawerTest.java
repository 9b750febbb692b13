/*
 * Starts an activity whose id is marked as a drawer screen, then opens, closes and locks its left
 * drawer through NativeHelpers. It checks the DrawerLayout state together with the settle reports
 * recorded by NativeCore for the drawer's native pointer. The drawer must have created both its
 * left and content native fragments before any of this.
 */
package com.evdavia.mwl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nativecore.NativeCore;
import nativecore.ShadowNativeHelpers;
import sk.dravitro.android.nativeapp.DrawerToggleDrawable;

/** Job 6: a drawer screen with its left and content fragments. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void theDrawerOpensClosesLocksAndReportsWhereItSettled() {
        // The id must be registered before the activity starts so its fragment is built as a
        // DrawerFragment; it is removed right after so the shared static set does not change later
        // tests.
        ShadowNativeHelpers.drawerActivityIds.add(40);
        final Intent intent = new Intent(Application.sharedInstance, sk.dravitro.android.nativeapp.ActionBarActivity.class);
        intent.putExtra(NativeHelpers.INTENT_ACTIVITY_ID, 40);
        final TestScreen screen = TestScreen.start(intent);
        final ActionBarActivity activity = screen.activity;
        ShadowNativeHelpers.drawerActivityIds.remove(40);
        final DrawerFragment drawer = (DrawerFragment) activity.mFragment;
        final long pointer = drawer.mNativePtr;
        assertTrue(drawer.hasLeftDrawer());
        assertTrue(NativeCore.has("createLeftPlatformFragment", pointer));
        assertTrue(NativeCore.has("createContentPlatformFragment", pointer));
        assertTrue(drawer.mDrawerToggle.getDrawerArrowDrawable() instanceof DrawerToggleDrawable);

        NativeHelpers.openLeftDrawer(drawer);
        screen.run(1000);
        assertTrue(drawer.mDrawerLayout.isDrawerOpen(Gravity.START));
        assertTrue(NativeCore.has("onDrawerFragmentLeftDrawerSettled", pointer, true));

        // Back closes an open drawer.
        activity.onBackPressed();
        screen.run(1000);
        assertFalse(drawer.mDrawerLayout.isDrawerOpen(Gravity.START));
        assertTrue(NativeCore.has("onDrawerFragmentLeftDrawerSettled", pointer, false));
        // The open drawer used up Back, so the activity must not be finishing.
        assertFalse(activity.isFinishing());

        // Locked, the drawer stays shut; with a back button the toggle turns into an arrow.
        NativeHelpers.setDrawerState(drawer, 1);
        // Each state change or open request is followed by a one second run so the drawer or
        // toggle animation settles before it is checked.
        NativeHelpers.openLeftDrawer(drawer);
        screen.run(1000);
        assertFalse(drawer.mDrawerLayout.isDrawerOpen(Gravity.START));
        NativeHelpers.setDrawerState(drawer, 2);
        screen.run(1000);
        // Progress 1 means the toggle drawable has fully turned into the arrow.
        assertEquals(1f, drawer.mDrawerToggle.getDrawerArrowDrawable().getProgress(), 0.01f);
        // Closing at the end leaves no drawer open.
        NativeHelpers.closeDrawers(drawer);
    }
}
