package sk.dravitro.android.nativeapp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdavia.mwl.ui.NavigationFragmentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nativecore.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheNativeScreenAndReportsItsLifecycle() {
        final ActionBarActivity activity = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment view that the native side made is in the window, with the toolbar in it.
        final NavigationFragmentView view = (NavigationFragmentView) activity.mFragment.getView();
        assertSame(activity.mRootView, view.getParent());
        assertSame(view, activity.mToolbar.getParent());
        assertTrue(view.isAttachedToWindow());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);

        final long pointer = (Long) NativeCore.last("createActivityFragment")[0];
        assertTrue(NativeCore.has("createFragmentView", pointer));
        assertTrue(NativeCore.has("initializeApplication"));
        assertTrue(NativeCore.has("onApplicationLaunched"));
        assertTrue(NativeCore.has("handleOnActivityStart", pointer));
        assertTrue(NativeCore.has("handleOnActivityResume", pointer));
        assertTrue(NativeCore.has("application_onApplicationResumed"));
    }
}
