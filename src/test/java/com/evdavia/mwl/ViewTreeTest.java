/*
 * Checks the native-backed view groups made by TestScreen.newView: how their layout flags turn
 * into frames inside the launcher root, how reordering, visibility, alpha and enabling reach the
 * platform view, and which attach, detach and touch callbacks the native core records for each
 * view's pointer. Each view gets its frame before it is added, because add runs the layout pass
 * that places it.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Job 9: the native-backed view tree. */
@RunWith(RobolectricTestRunner.class)
public class ViewTreeTest {

    @Test
    public void childrenAreAddedReorderedAndRemovedWithTheFramesTheirFlagsDescribe() {
        final TestScreen screen = TestScreen.start();
        final NativeView first = NativeView.create(), second = NativeView.create();
        final ViewGroup a = TestScreen.newView(first), b = TestScreen.newView(second);
        // a: 100x50 at (10, 20) from the top left; b: anchored to the right and bottom edges,
        // 40 narrower and 30 lower than the parent.
        a.mStub.setLayout(10, 20, 110, 70, 0);
        // With the right and bottom anchoring, -50 and -10 count back from the parent's right
        // edge, giving a left of width - 50 and a width of 50 - 10 = 40; the top is likewise
        // height - 60.
        b.mStub.setLayout(-50, -60, -10, -20, 0x22);
        screen.add(a.mStub);
        screen.add(b.mStub);

        final int width = screen.root.getWidth(), height = screen.root.getHeight();
        assertEquals(10, a.getLeft());
        assertEquals(20, a.getTop());
        assertEquals(100, a.getWidth());
        assertEquals(50, a.getHeight());
        assertEquals(width - 50, b.getLeft());
        assertEquals(height - 60, b.getTop());
        assertEquals(40, b.getWidth());
        assertTrue(a.mStub.isAttachedToWindow());
        // Attaching is reported exactly once for the view's pointer.
        assertEquals(1, NativeCore.count("native_onAttachedToWindow", first.pointer));

        // Moves b, already a child of the root, to index 0.
        screen.root.mStub.readdView(b.mStub, 0);
        assertSame(b, screen.root.getChildAt(0));

        a.mStub.setVisible(false);
        a.mStub.setAlpha(0.5f);
        a.mStub.setClipChildren(true);
        a.mStub.enableUserInteraction(false);
        assertFalse(a.mStub.isVisible());
        // Hiding maps to INVISIBLE, not GONE, so the view still takes its space in layout.
        assertEquals(View.INVISIBLE, a.getVisibility());
        assertEquals(0.5f, a.getAlpha(), 0f);
        assertFalse(a.isEnabled());

        screen.root.mStub.removeView(a.mStub);
        // The detach report is checked after a layout pass, which also idles the main looper.
        screen.layout();
        assertFalse(a.mStub.isAttachedToWindow());
        assertEquals(1, NativeCore.count("native_onDetachedFromWindow", first.pointer));
    }

    @Test
    public void backgroundColourFillsTheViewAndHitTestsAskTheNativeSide() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        // The native view reports that it consumes the touches it is offered.
        nativeView.consumesTouches = true;
        final ViewGroup view = TestScreen.newView(nativeView);
        view.mStub.setLayout(0, 0, 30, 20, 0);
        view.mStub.setBackgroundColor(Color.RED);
        screen.add(view.mStub);

        final Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // (29, 19) is the last pixel inside the 30 by 20 frame; (35, 25) lies outside it and stays
        // transparent.
        assertEquals(Color.RED, bitmap.getPixel(29, 19));
        assertEquals(0, bitmap.getPixel(35, 25));

        final long now = SystemClock.uptimeMillis();
        assertTrue(screen.touch(view, now, MotionEvent.ACTION_DOWN, 5, 5));
        // These coordinates are the view's own and fall outside its 30 by 20 bounds.
        final MotionEvent outside = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 35, 25, 0);
        assertFalse(view.dispatchTouchEvent(outside));
        // Only the touch inside the bounds reaches the native side.
        assertEquals(1, NativeCore.count("nativeOnTouchEvent", nativeView.pointer));
    }
}
