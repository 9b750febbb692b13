/*
 * Adds float-coordinate overloads to the platform path. Each wraps the edges in a RectF and draws
 * shapes clockwise unless told otherwise. The oval methods borrow the calling thread's scratch
 * RectF from SizeF instead of allocating one, while arcTo builds a new RectF on each call.
 */
package com.evdavia.mwl;

import android.graphics.RectF;

public class Path extends android.graphics.Path {
    public void arcTo(float left, float top, float right, float bottom,
                      float startAngle, float sweepAngle) {
        RectF oval = new RectF(left, top, right, bottom);
        arcTo(oval, startAngle, sweepAngle);
    }
    public void addRect(float left, float top, float right, float bottom) {
        addRect(left, top, right, bottom, Direction.CW);
    }
    public void addOval(float left, float top, float right, float bottom) {
        RectF oval = SizeF.getRectF();
        oval.set(left, top, right, bottom);
        addOval(oval, Direction.CW);
    }
    public void addOval(float left, float top, float right, float bottom,
                        boolean clockwise) {
        RectF oval = SizeF.getRectF();
        oval.set(left, top, right, bottom);
        addOval(oval, clockwise ? Direction.CW : Direction.CCW);
    }
}
