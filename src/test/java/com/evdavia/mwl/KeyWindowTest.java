/*
 * Builds the main Activity with Robolectric and creates a key window from a native view. Through
 * the NativeCore journal it checks how the window routes touches to a child's recognizer and then
 * intercepts them, reports a shorter measured height as a keyboard inset, and forwards back, menu
 * and activity-result events to native callbacks. The static Activity fields mKeyWindow and
 * mMainActivity are where it finds the registered window and activity.
 */
package com.evdavia.mwl;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nativecore.NativeCore;
import nativecore.NativeView;
import nativecore.ShadowNative;

/** Job 2: the key-window activity, its gestures, keyboard inset, keys and results. */
@RunWith(RobolectricTestRunner.class)
public class KeyWindowTest {

    /**
     * Builds a one-pointer event at the given point, with the given down time and the current
     * event time, dispatches it and recycles it; returns whether some view handled it.
     */
    private static boolean touch(View view, long downTime, int action, float x, float y) {
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        final boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    @Test
    public void theKeyWindowTakesGesturesKeysInsetsAndResults() {
        final Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        TestScreen.idle();
        final NativeView windowView = NativeView.create();
        final Window window = Native.window_create(windowView.pointer);
        windowView.bind(window.mStub);
        Native.window_makeKeyAndVisible((WindowProxy) window.mStub);
        // Making the window key and visible records it as Activity.mKeyWindow.
        assertSame(window, Activity.mKeyWindow);

        windowView.recognizers = 1;
        final NativeView buttonView = NativeView.create();
        buttonView.recognizers = 1;
        // The button's recognizer is done when the touch moves; the window's then claims it.
        buttonView.moveAnswer = 3;
        final ViewGroup button = TestScreen.newView(buttonView);
        button.mStub.setLayout(10, 10, 110, 60, 0);
        window.mStub.addView(button.mStub, 0);
        TestScreen.idle();
        final int width = window.getWidth(), height = window.getHeight();

        final long down = SystemClock.uptimeMillis();
        touch(window, down, ACTION_DOWN, 30, 20);
        // The down at (30, 20) lands at (20, 10) inside the button laid out from (10, 10), so the
        // button's recognizer gets it in the button's own coordinates.
        assertTrue(NativeCore.has("native_dispatchGestureDownEvent", buttonView.pointer, 0, 20f, 10f, 1));
        assertFalse(((WindowProxy) window.mStub).mIntercepting);
        touch(window, down, ACTION_MOVE, 40, 20);
        // After the move the window is intercepting the touch, and the temporary list of
        // recognizer pointers is empty again.
        assertTrue(((WindowProxy) window.mStub).mIntercepting);
        assertTrue(WindowProxy.mTmpRecognizerPtrs.isEmpty());
        touch(window, down, ACTION_UP, 40, 20);

        // The keyboard takes the lower 300 pixels.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height - 300, View.MeasureSpec.EXACTLY));
        TestScreen.idle();
        // Measuring 300 pixels shorter makes the journal hold application_onGlobalLayoutChanged
        // with 0, height - 300, width and 300, the strip the keyboard took.
        assertTrue(NativeCore.has("application_onGlobalLayoutChanged", 0, height - 300, width, 300));

        // With handlesBack set, the native back callback reports the key as handled, so onKeyDown
        // returns true; it is reset straight after so later calls see the default.
        ShadowNative.handlesBack = true;
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowNative.handlesBack = false;
        assertTrue(NativeCore.has("application_onBackButtonPressed"));
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(NativeCore.has("application_onMenuButtonPressed"));

        // The request code 7 and RESULT_OK reach native unchanged, and the activity stays
        // registered as the main activity.
        main.onActivityResult(7, android.app.Activity.RESULT_OK, null);
        assertTrue(NativeCore.has("application_onActivityResult", 7, android.app.Activity.RESULT_OK));
        assertEquals(main, Activity.mMainActivity);
    }
}
