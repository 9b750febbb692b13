/*
 * Launches the sk.dravitro ActionBarActivity through Robolectric and checks the calls that
 * NativeCore recorded: the native side built the fragment and its view, started the application
 * and heard each lifecycle step. The second test checks that a launch URL, a pause, a resume, low
 * memory and the back button reach it. After each launch the main looper is idled so that posted
 * work has run before anything is checked.
 */
package sk.dravitro.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evdavia.mwl.ui.NavigationFragmentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import nativecore.NativeCore;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheNativeScreenAndReportsItsLifecycle() {
        final ActionBarActivity activity = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment view that the native side made is in the window, with the toolbar in it.
        final NavigationFragmentView view = (NavigationFragmentView) activity.mFragment.getView();
        // The native fragment's view sits directly under the activity's root view and holds the
        // toolbar itself.
        assertSame(activity.mRootView, view.getParent());
        assertSame(view, activity.mToolbar.getParent());
        assertTrue(view.isAttachedToWindow());
        // A nonzero size shows that the view was measured and laid out, not only attached.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);

        // The pointer is the first argument of the latest createActivityFragment call, the one
        // made for this launch.
        final long pointer = (Long) NativeCore.last("createActivityFragment")[0];
        assertTrue(NativeCore.has("createFragmentView", pointer));
        assertTrue(NativeCore.has("initializeApplication"));
        assertTrue(NativeCore.has("onApplicationLaunched"));
        assertTrue(NativeCore.has("handleOnActivityStart", pointer));
        assertTrue(NativeCore.has("handleOnActivityResume", pointer));
        assertTrue(NativeCore.has("application_onApplicationResumed"));
    }

    @Test
    public void aLaunchUrlBackPauseAndLowMemoryReachTheNativeSide() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sportapp://match/7"));
        final ActivityController<ActionBarActivity> controller = Robolectric.buildActivity(ActionBarActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeCore.has("application_nativeHandleOpenUrl", "sportapp://match/7"));

        // Screens of earlier tests stay counted as running; here only this one runs.
        com.evdavia.mwl.Application.mRunningActivityCount = 1;
        final int paused = NativeCore.count("application_onApplicationPaused");
        controller.pause();
        // After 1.5 s the pause must not be reported yet, and after 2.5 s it must be reported
        // exactly once, so the report goes out with a delay that falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(paused, NativeCore.count("application_onApplicationPaused"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(paused + 1, NativeCore.count("application_onApplicationPaused"));
        final int resumed = NativeCore.count("application_onApplicationResumed");
        controller.resume();
        // A resume is reported at once, without idling the looper.
        assertEquals(resumed + 1, NativeCore.count("application_onApplicationResumed"));

        RuntimeEnvironment.getApplication().onLowMemory();
        assertTrue(NativeCore.has("application_onLowMemory"));
        controller.get().onBackPressed();
        assertTrue(NativeCore.has("handleBackButtonPressed", (Long) NativeCore.last("createActivityFragment")[0]));
        // The native side got the back press with this screen's pointer, and the activity
        // finishes.
        assertTrue(controller.get().isFinishing());
    }
}
