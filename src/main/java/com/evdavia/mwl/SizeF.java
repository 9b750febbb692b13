/*
 * Supplies per-thread scratch objects: a size, a Rect, a RectF and a 50-float array. Each is
 * created lazily and then returned again on every call from the same thread. Callers share these
 * objects, so one caller must finish with a value before other code on that thread takes the same
 * object.
 */
package com.evdavia.mwl;

import android.graphics.Rect;
import android.graphics.RectF;

public class SizeF {
    /**
     * Length of the per-thread array that getFloats returns.
     */
    public static final int FLOATS_SIZE = 50;
    public float width;
    public float height;

    static ThreadLocal<SizeF> values = new ThreadLocal<>();
    static ThreadLocal<Rect> rects = new ThreadLocal<>();
    static ThreadLocal<RectF> rectFs = new ThreadLocal<>();
    static ThreadLocal<float[]> floats = new ThreadLocal<>();

    public static float[] getFloats() {
        float [] buffer = floats.get();
        if (buffer == null) {
            buffer = new float[FLOATS_SIZE];
            floats.set(buffer);
        }
        return buffer;
    }

    public static SizeF getValue() {
        SizeF value = values.get();
        if (value == null) {
            value = new SizeF();
            values.set(value);
        }
        return value;
    }

    public static Rect getRect() {
        Rect rect = rects.get();
        if (rect == null) {
            rect = new Rect();
            rects.set(rect);
        }
        return rect;
    }

    public static RectF getRectF() {
        RectF rectF = rectFs.get();
        if (rectF == null) {
            rectF = new RectF();
            rectFs.set(rectF);
        }
        return rectF;
    }
}
