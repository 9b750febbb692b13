/*
 * Sends touch sequences to native-backed views through the test screen, advancing the main
 * looper's clock where timing matters. It checks which gesture callbacks NativeCore records for
 * each view's pointer and with which coordinates. Taps, long taps, double taps and pans are each
 * turned on per view through its stub. The native view's consumesTouches and acceptsPan flags
 * decide whether a pan is taken and kept.
 */
package com.evdavia.mwl;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Job 11: touch gestures reach the native side with their coordinates. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest {

    /**
     * Set at the start of each test and used by view to add views to that test's screen.
     */
    private TestScreen screen;

    /**
     * Each view is 200 by 100, placed at the given top. Tops of 0, 100, 200 and 300 keep the four
     * views in the first test from overlapping.
     */
    private ViewGroup view(NativeView nativeView, int top) {
        final ViewGroup view = TestScreen.newView(nativeView);
        view.mStub.setLayout(0, top, 200, top + 100, 0);
        screen.add(view.mStub);
        return view;
    }

    /**
     * Moves the main looper's clock forward and runs any messages due by then, such as long-press
     * or tap-confirmation timeouts.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapLongTapDoubleTapAndPanAreReported() {
        screen = TestScreen.start();
        final NativeView tapped = NativeView.create(), held = NativeView.create(), doubled = NativeView.create(), panned = NativeView.create();
        final ViewGroup tap = view(tapped, 0), hold = view(held, 100), twice = view(doubled, 200), pan = view(panned, 300);
        tap.mStub.addTapGestureListener(false);
        hold.mStub.addTapGestureListener(true);
        twice.mStub.addTapGestureListener(false);
        twice.mStub.addDoubleTapGestureListener();
        panned.consumesTouches = true;
        pan.mStub.addPanGestureListener();

        long down = SystemClock.uptimeMillis();
        screen.touch(tap, down, ACTION_DOWN, 10, 20);
        screen.touch(tap, down, ACTION_UP, 10, 20);
        // Coordinates arrive as floats in the view's own space.
        assertTrue(NativeCore.has("onTapGestureOccured", tapped.pointer, 10f, 20f));

        down = SystemClock.uptimeMillis();
        screen.touch(hold, down, ACTION_DOWN, 30, 40);
        // Holding for 1000 ms before lifting lets the long-press timeout fire. The true passed
        // when adding the listener enables long taps for this view.
        wait(1000);
        screen.touch(hold, down, ACTION_UP, 30, 40);
        assertTrue(NativeCore.has("onLongTapGestureOccured", held.pointer, 30f, 40f));

        down = SystemClock.uptimeMillis();
        screen.touch(twice, down, ACTION_DOWN, 50, 60);
        screen.touch(twice, down, ACTION_UP, 50, 60);
        // The second tap comes 100 ms after the first, inside the double-tap window. The 1000 ms
        // wait then lets any pending single-tap confirmation expire, so its absence is meaningful.
        wait(100);
        down = SystemClock.uptimeMillis();
        screen.touch(twice, down, ACTION_DOWN, 50, 60);
        screen.touch(twice, down, ACTION_UP, 50, 60);
        wait(1000);
        assertTrue(NativeCore.has("onDoubleTapGestureOccured", doubled.pointer, 50f, 60f));
        assertFalse(NativeCore.has("onTapGestureOccured", doubled.pointer));

        down = SystemClock.uptimeMillis();
        screen.touch(pan, down, ACTION_DOWN, 10, 50);
        wait(20);
        screen.touch(pan, down, ACTION_MOVE, 40, 50);
        wait(20);
        screen.touch(pan, down, ACTION_MOVE, 70, 50);
        wait(20);
        screen.touch(pan, down, ACTION_UP, 70, 50);
        // Each move is 30 px to the right, yet the test expects -30, 0. That is the sign the
        // platform's scroll distances use: last position minus new.
        assertTrue(NativeCore.has("native_onPanGestureStarted", panned.pointer, -30f, 0f));
        assertTrue(NativeCore.has("native_onPanGestureOccured", panned.pointer, -30f, 0f));
        assertEquals(1, NativeCore.count("native_onPanGestureFinished", panned.pointer));
    }

    @Test
    public void aPanThatTheNativeSideRefusesIsNotReportedFurther() {
        screen = TestScreen.start();
        final NativeView refusing = NativeView.create();
        refusing.consumesTouches = true;
        // The native view refuses the pan when it starts. That single start is the only pan
        // callback, and even the finish is not reported.
        refusing.acceptsPan = false;
        final ViewGroup pan = view(refusing, 0);
        pan.mStub.addPanGestureListener();

        final long down = SystemClock.uptimeMillis();
        screen.touch(pan, down, ACTION_DOWN, 10, 50);
        screen.touch(pan, down, ACTION_MOVE, 40, 50);
        screen.touch(pan, down, ACTION_MOVE, 70, 50);
        screen.touch(pan, down, ACTION_UP, 70, 50);
        assertEquals(1, NativeCore.count("native_onPanGestureStarted", refusing.pointer));
        assertFalse(NativeCore.has("native_onPanGestureOccured", refusing.pointer));
        assertFalse(NativeCore.has("native_onPanGestureFinished", refusing.pointer));
    }

    @Test
    public void aPanCancelsATapThatHadBegun() {
        screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        nativeView.consumesTouches = true;
        final ViewGroup view = view(nativeView, 0);
        view.mStub.addTapGestureListener(false);
        view.mStub.addPanGestureListener();

        final long down = SystemClock.uptimeMillis();
        screen.touch(view, down, ACTION_DOWN, 10, 50);
        // The tap's began callback is expected only after some time has passed with the finger
        // down, hence the 150 ms wait.
        wait(150);
        assertTrue(NativeCore.has("onTapGestureBegan", nativeView.pointer, 10f, 50f));
        // A 50 px move turns the touch into a pan. The tap that had begun is cancelled once and
        // never completes.
        screen.touch(view, down, ACTION_MOVE, 60, 50);
        screen.touch(view, down, ACTION_UP, 60, 50);
        assertEquals(1, NativeCore.count("onTapGestureCancelled", nativeView.pointer));
        assertFalse(NativeCore.has("onTapGestureOccured", nativeView.pointer));
    }
}
