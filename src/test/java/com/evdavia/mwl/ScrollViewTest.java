/*
 * Tests the scroll view and its Overscroller under Robolectric. A helper builds a 200 by 200
 * scroll view over content of a chosen size. Touches go through TestScreen or are built by hand
 * with several pointers, and the main looper clock is advanced between events so speeds and
 * animations get real times. Results are read from the proxy's scroll offsets and from the
 * NativeCore journal of drag and deceleration callbacks. The screen field is set by scrollView, so
 * each test calls it before drag or touch.
 */
package com.evdavia.mwl;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Jobs 13 and 14: the zoomed gallery page in a paging scroll view; the scroll view's offset, drags, flings, paging and bouncing. */
@RunWith(RobolectricTestRunner.class)
public class ScrollViewTest {

    /**
     * Set on every scrollView call; it is null until then, and drag and the multi-pointer touch
     * both use it.
     */
    private TestScreen screen;

    /**
     * Starts a fresh screen, binds a ScrollView to a new native view, lays it out at 200 by 200
     * and sets the content size, so content larger than 200 scrolls by the difference.
     */
    private ScrollView scrollView(int contentWidth, int contentHeight) {
        screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final ScrollView view = new ScrollView(nativeView.pointer);
        nativeView.bind(view.getStub());
        view.getStub().setLayout(0, 0, 200, 200, 0);
        ((ScrollViewProxy) view.getStub()).setContentSize(contentWidth, contentHeight);
        screen.add(view.getStub());
        return view;
    }

    /** A drag from one point to another in steps, each taking stepMillis. */
    private void drag(ScrollView view, float fromX, float fromY, float toX, float toY, int stepMillis) {
        // Puts the finger down at the start, then makes four moves to the quarter points, each
        // after stepMillis of idle time, and lifts at the end. For example, 180 to 20 with 10 ms
        // steps moves 40 pixels every 10 ms.
        final long down = SystemClock.uptimeMillis();
        screen.touch(view, down, ACTION_DOWN, fromX, fromY);
        for (int step = 1; step <= 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            screen.touch(view, down, ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
        }
        screen.touch(view, down, ACTION_UP, toX, toY);
    }

    @Test
    public void offsetsAreKeptInTheContentAndADragFlingsOnToADeceleration() {
        final ScrollView view = scrollView(200, 1000);
        final ScrollViewProxy proxy = (ScrollViewProxy) view.getStub();
        final long pointer = proxy._nativePtr;

        // Content 1000 tall in a 200-pixel view allows offsets up to 800.
        proxy.setContentOffset(0, 300, false);
        assertEquals(300, proxy.getScrollY());
        assertTrue(NativeCore.has("ScrollView.onContentOffsetChanged", pointer));
        // 5000 is past the end and is clamped to 800.
        proxy.setContentOffset(0, 5000, false);
        assertEquals(800, proxy.getScrollY());
        // A top inset of 50 lets the offset reach -50, so the requested -100 is clamped there.
        proxy.setContentInset(0, 50, 0, 0);
        proxy.setContentOffset(0, -100, false);
        assertEquals(-50, proxy.getScrollY());
        proxy.setContentOffset(0, 0, false);

        // 160 pixels upward in 40 ms is fast enough that release leaves a fling, reported as
        // onDraggingEnded with true.
        drag(view, 100, 180, 100, 20, 10);
        assertTrue(NativeCore.has("ScrollView.onDraggingBegan", pointer));
        assertTrue(NativeCore.has("ScrollView.onDraggingEnded", pointer, true));
        final int released = proxy.getScrollY();
        assertTrue(released > 100);
        // Three seconds let the deceleration carry past the release point, stop at or before 800
        // and report onDecelerateEnded.
        screen.run(3000);
        assertTrue(proxy.getScrollY() > released);
        assertTrue(proxy.getScrollY() <= 800);
        assertTrue(NativeCore.has("ScrollView.onDecelerateEnded", pointer));
    }

    @Test
    public void pagingSnapsToTheNextPageAfterHalfAPage() {
        // Content 600 wide makes three 200-pixel pages.
        final ScrollView view = scrollView(600, 200);
        final ScrollViewProxy proxy = (ScrollViewProxy) view.getStub();
        proxy.enablePaging(true);

        // A 120-pixel leftward drag, more than half a page, snaps to the next page at 200; the 300
        // ms steps keep the drag slow.
        drag(view, 180, 100, 60, 100, 300);
        screen.run(1000);
        assertEquals(200, proxy.getScrollX());

        // From 200, a 40-pixel drag is less than half a page, so the view settles back at 200.
        drag(view, 100, 100, 60, 100, 300);
        screen.run(1000);
        assertEquals(200, proxy.getScrollX());
    }

    @Test
    public void aZoomedGalleryPagePansToItsEdgeBeforeThePageTurns() {
        // Two 200-wide gallery pages sit side by side in a 400-wide paging scroll view.
        final ScrollView view = scrollView(400, 200);
        final ScrollViewProxy proxy = (ScrollViewProxy) view.getStub();
        proxy.enablePaging(true);
        GalleryImageViewContainer first = null;
        for (int page = 0; page < 2; page++) {
            final NativeView nativeView = NativeView.create();
            final GalleryImageViewContainer container = new GalleryImageViewContainer(nativeView.pointer, screen.activity);
            nativeView.bind(container.mStub);
            container.mStub.setLayout(page * 200, 0, 200, 200, 0);
            ((GalleryImageViewContainer.Proxy) container.mStub).setImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            proxy.addView(container.mStub, page);
            if (first == null) first = container;
        }
        screen.layout();
        // Two centre taps 100 ms apart double-tap the first page, zooming its image so it can pan
        // right.
        for (int tap = 0; tap < 2; tap++) {
            final long down = SystemClock.uptimeMillis();
            screen.touch(view, down, ACTION_DOWN, 100, 100);
            screen.touch(view, down, ACTION_UP, 100, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(first.mGalleryImageView.canScrollHorizontallyFroyo(1));

        // The first drag pans the zoomed image to its right edge while the pager stays on page 0.
        drag(view, 190, 100, 20, 100, 30);
        screen.run(1000);
        assertEquals(0, proxy.getScrollX());
        assertFalse(first.mGalleryImageView.canScrollHorizontallyFroyo(1));

        // With the image at its edge, the next leftward drag turns the page to 200.
        drag(view, 180, 100, 60, 100, 30);
        screen.run(1000);
        assertEquals(200, proxy.getScrollX());
    }

    @Test
    public void aBouncingEdgeFollowsAThirdOfTheDragAndSpringsBack() {
        final ScrollView view = scrollView(200, 1000);
        final ScrollViewProxy proxy = (ScrollViewProxy) view.getStub();
        final long down = SystemClock.uptimeMillis();
        // Dragging down 150 pixels from the top pulls the content past its start; the offset
        // follows a third of that, 150 / 3 = 50, hence -50.
        screen.touch(view, down, ACTION_DOWN, 100, 20);
        screen.touch(view, down, ACTION_MOVE, 100, 80);
        screen.touch(view, down, ACTION_MOVE, 100, 170);
        assertEquals(-50, proxy.getScrollY());
        screen.touch(view, down, ACTION_UP, 100, 170);
        // After release, the edge springs back to 0 within a second.
        screen.run(1000);
        assertEquals(0, proxy.getScrollY());

        // With vertical bouncing off, the same drag cannot take the offset below 0.
        proxy.enableVerticalBouncing(false);
        screen.touch(view, down, ACTION_DOWN, 100, 20);
        screen.touch(view, down, ACTION_MOVE, 100, 80);
        screen.touch(view, down, ACTION_MOVE, 100, 170);
        assertEquals(0, proxy.getScrollY());
        screen.touch(view, down, ACTION_UP, 100, 170);
    }

    @Test
    public void aFlingPastTheEndOverscrollsByAFractionAndComesBack() {
        final Overscroller scroller = new Overscroller(Application.sharedInstance);
        scroller.startScroll(Overscroller.MODE_FLING, 0, 1000, 500, 0, 500, true);
        int furthest = 0;
        // Each round advances the looper clock by 16 ms and keeps the furthest position seen.
        while (scroller.computeScrollOffset()) {
            furthest = Math.max(furthest, scroller.getCurr());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The fling runs 20 past 500, to 520, before coming back and ending at 500.
        assertEquals(520, furthest);
        assertEquals(500, scroller.getCurr());

        // Half way through a fling to a stop, the speed is half the start speed.
        final Overscroller fling = new Overscroller(Application.sharedInstance);
        fling.startScroll(Overscroller.MODE_FLING, 0, fling.computeFlingDelta(2000), fling.computeFlingDuration(2000), 0, 100000, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fling.getDuration() / 2));
        assertEquals(1000, fling.getCurrVelocity(), 20);
    }

    /** A touch event with a finger at each point, their ids counting from firstId, in the view's coordinates. */
    private void touch(ScrollView view, long down, int action, int firstId, float... points) {
        // The points are in the view's coordinates and are shifted by its location in the window,
        // because the event goes to the decor view, which uses window coordinates.
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        // points holds x, y pairs, so half its length is the pointer count; pointer i gets id
        // firstId + i.
        final int count = points.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i] + location[0];
            coords[i].y = points[2 * i + 1] + location[1];
        }
        // One pointer per pair, marked as coming from the touchscreen.
        final MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        screen.activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aSecondFingerGoesOnWithTheDragWhereTheFirstLeftIt() {
        final ScrollView view = scrollView(200, 1000);
        final ScrollViewProxy proxy = (ScrollViewProxy) view.getStub();
        final long down = SystemClock.uptimeMillis();
        // Finger 0 goes down at y 180 and moves to 150, scrolling the content by 30.
        touch(view, down, ACTION_DOWN, 0, 100, 180);
        touch(view, down, ACTION_MOVE, 0, 100, 150);
        assertEquals(30, proxy.getScrollY());
        // Index 1 is shifted into the action, so the second finger, id 1, goes down at y 100.
        touch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 150, 100, 100);
        // Pointer up with no index shifted in lifts pointer 0, leaving only finger 1.
        touch(view, down, MotionEvent.ACTION_POINTER_UP, 0, 100, 150, 100, 100);
        // Finger 1 moves from 100 to 80, 20 more, so the offset goes on from 30 to 50 instead of
        // jumping to the first finger's position.
        touch(view, down, ACTION_MOVE, 1, 100, 80);
        assertEquals(50, proxy.getScrollY());
        touch(view, down, ACTION_UP, 1, 100, 80);
    }
}
