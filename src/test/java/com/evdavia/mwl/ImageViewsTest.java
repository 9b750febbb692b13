/*
 * Draws a 2 by 1 red-and-green bitmap into a 20 by 20 canvas under each content mode and checks
 * single pixels. Then it feeds taps and drags to a gallery image container and checks its
 * horizontal scroll limits and the native click count in the NativeCore journal. Each test starts
 * a TestScreen, creates a NativeView, builds the view on that view's pointer and binds the view's
 * stub. Only then does it lay the stub out and add it to the screen.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Job 13: image views in each content mode, and the zoomable gallery image. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {

    /** Two pixels side by side: red, then green. */
    private static Bitmap redGreen() {
        // ARGB_8888 keeps a full alpha channel, so uncovered pixels read as 0 and drawn ones as
        // the opaque Color constants, letting assertions compare whole ints.
        final Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        bitmap.setPixel(1, 0, Color.GREEN);
        return bitmap;
    }

    /**
     * Sets the stub's content mode, then draws the whole view into a fresh transparent 20 by 20
     * bitmap, so no mode sees the previous mode's drawing and uncovered pixels stay 0.
     */
    private static Bitmap render(ImageView view, int mode) {
        view.mStub.setContentMode(mode);
        final Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void anImageShowsItsBitmapInEachContentMode() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final ImageView view = new ImageView(Application.sharedInstance, redGreen(), nativeView.pointer);
        nativeView.bind(view.mStub);
        // Before any layout, the stub's width matches the bitmap's 2-pixel width.
        assertEquals(2, view.mStub.getWidth());
        view.mStub.setLayout(0, 0, 20, 20, 0);
        screen.add(view.mStub);

        Bitmap shown = render(view, ViewContentMode.SCALE_TO_FILL);
        // Scale to fill stretches 2 by 1 to 20 by 20, so each source pixel covers a 10 by 20 half:
        // column 3 is red and column 16 is green.
        assertEquals(Color.RED, shown.getPixel(3, 1));
        assertEquals(Color.GREEN, shown.getPixel(16, 18));
        shown = render(view, ViewContentMode.ASPECT_FIT);
        // Aspect fit scales by 10, the smaller of 20/2 and 20/1, giving a 20 by 10 band centred on
        // rows 5 to 14, so row 2 is empty and row 10 is red.
        assertEquals(0, shown.getPixel(3, 2));
        assertEquals(Color.RED, shown.getPixel(3, 10));
        // Filling crops the sides: the corners are covered, red leans left and green right.
        shown = render(view, ViewContentMode.ASPECT_FILL);
        // Aspect fill scales by 20, the larger ratio, giving a 40 by 20 image with 10 columns cut
        // from each side, so the red-green seam falls at column 10. Only the stronger channel is
        // compared, which tolerates blended pixels.
        assertEquals(255, Color.alpha(shown.getPixel(0, 0)));
        assertTrue(Color.red(shown.getPixel(1, 19)) > Color.green(shown.getPixel(1, 19)));
        assertTrue(Color.green(shown.getPixel(18, 0)) > Color.red(shown.getPixel(18, 0)));
        // Top keeps the natural 2 by 1 size, centred horizontally at columns 9 and 10 of row 0, so
        // row 1 stays empty.
        shown = render(view, ViewContentMode.TOP);
        assertEquals(Color.RED, shown.getPixel(9, 0));
        assertEquals(Color.GREEN, shown.getPixel(10, 0));
        assertEquals(0, shown.getPixel(9, 1));
        // Bottom puts the same two pixels on the last row, 19, leaving row 0 empty.
        shown = render(view, ViewContentMode.BOTTOM);
        assertEquals(Color.RED, shown.getPixel(9, 19));
        assertEquals(0, shown.getPixel(9, 0));
        // Top left puts them at columns 0 and 1, so column 2 stays empty.
        shown = render(view, ViewContentMode.TOP_LEFT);
        assertEquals(Color.GREEN, shown.getPixel(1, 0));
        assertEquals(0, shown.getPixel(2, 0));

        ((ImageViewProxy) view.mStub).setBitmap(null);
        // Once the proxy's bitmap is null, drawing leaves the pixel that was red in scale-to-fill
        // mode empty.
        assertEquals(0, render(view, ViewContentMode.SCALE_TO_FILL).getPixel(3, 1));
    }

    @Test
    public void theGalleryImageZoomsPansAndClicks() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final GalleryImageViewContainer container = new GalleryImageViewContainer(nativeView.pointer, screen.activity);
        nativeView.bind(container.mStub);
        container.mStub.setLayout(0, 0, 200, 200, 0);
        ((GalleryImageViewContainer.Proxy) container.mStub).setImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        screen.add(container.mStub);
        final GalleryImageView image = container.mGalleryImageView;
        // The gallery image takes the container's full 200-pixel width.
        assertEquals(200, image.getWidth());
        // Before any zoom, the image cannot scroll to the right.
        assertFalse(image.canScrollHorizontallyFroyo(1));

        // A single tap clicks once the double-tap time has passed.
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and one point, so together they make a single tap at the
        // centre.
        screen.touch(image, down, ACTION_DOWN, 100, 100);
        screen.touch(image, down, ACTION_UP, 100, 100);
        // Idling 500 ms lets the double-tap wait run out, so the pending single tap is delivered
        // as exactly one native_onClick for this pointer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, NativeCore.count("GalleryImageViewContainer.native_onClick", nativeView.pointer));

        // A double tap in the middle zooms in: the image reaches past both sides.
        down = SystemClock.uptimeMillis();
        screen.touch(image, down, ACTION_DOWN, 100, 100);
        screen.touch(image, down, ACTION_UP, 100, 100);
        // The second tap comes 100 ms later, inside the double-tap window, so it completes a
        // double tap rather than a second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        down = SystemClock.uptimeMillis();
        screen.touch(image, down, ACTION_DOWN, 100, 100);
        screen.touch(image, down, ACTION_UP, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(image.canScrollHorizontallyFroyo(1));
        assertTrue(image.canScrollHorizontallyFroyo(-1));
        // The click count is still 1: the double tap zoomed without adding a click.
        assertEquals(1, NativeCore.count("GalleryImageViewContainer.native_onClick", nativeView.pointer));

        // Dragging to the right shows the left edge, which stops the pan that way.
        down = SystemClock.uptimeMillis();
        // The drag moves 170 pixels to the right in two moves, panning the zoomed image until its
        // left edge shows.
        screen.touch(image, down, ACTION_DOWN, 20, 100);
        screen.touch(image, down, ACTION_MOVE, 100, 100);
        screen.touch(image, down, ACTION_MOVE, 190, 100);
        screen.touch(image, down, ACTION_UP, 190, 100);
        // With the left edge reached, scrolling in the negative direction is no longer possible,
        // while the right side still has content.
        assertFalse(image.canScrollHorizontallyFroyo(-1));
        assertTrue(image.canScrollHorizontallyFroyo(1));
    }
}
