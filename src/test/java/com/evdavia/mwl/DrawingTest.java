/*
 * Checks that a view with drawing enabled gets its pixels from the native onDraw into a layer
 * sized to its frame, and that the native image cache hears when a layer is added or dropped.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Job 10: drawing through the native onDraw into the view's layer. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    @Test
    public void nativeDrawingFillsTheLayerAndTheImageCacheHearsOfIt() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        nativeView.drawColor = Color.BLUE;
        final ViewGroup view = TestScreen.newView(nativeView);
        view.mStub.setLayout(0, 0, 20, 10, 0);
        view.mStub.setDrawingEnabled();
        view.mStub.setContentMode(ViewContentMode.REDRAW);
        screen.add(view.mStub);

        // The bitmap is larger than the 20 by 10 frame, so pixels outside the frame show whether
        // drawing stays inside it.
        Bitmap bitmap = Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(19, 9));
        // (19, 9) is the frame's last pixel and is blue; (25, 5) lies outside the frame and stays
        // transparent.
        assertEquals(0, bitmap.getPixel(25, 5));
        assertTrue(NativeCore.has("onDraw", nativeView.pointer, 20f, 10f));
        // 800 is 20 × 10 pixels × 4 bytes for an ARGB_8888 layer. At 40 by 10 the same sum gives
        // 1600.
        assertTrue(NativeCore.has("imageCache_insertViewLayer", nativeView.pointer, 800));

        // A larger frame redraws into a new layer, and the cache lets the old one go.
        view.mStub.setLayout(0, 0, 40, 10, 0);
        // The new frame takes effect only after a layout pass, so it is run before drawing again.
        screen.layout();
        bitmap = Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(39, 9));
        assertTrue(NativeCore.has("imageCache_removeViewLayer", nativeView.pointer));
        assertTrue(NativeCore.has("imageCache_insertViewLayer", nativeView.pointer, 1600));
    }
}
