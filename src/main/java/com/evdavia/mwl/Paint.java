/*
 * Extends the platform text paint with integer codes for stroke cap, join and blend mode, which it
 * translates to Android enums. It also adds separate stroke and fill color fields and one reusable
 * instance per thread. The constructor and reset apply the same defaults (anti-aliasing, subpixel
 * text, bitmap filtering, butt caps, miter joins and a miter limit of 1000), so a reset paint
 * matches a new one.
 */
package com.evdavia.mwl;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.text.TextPaint;

public class Paint extends TextPaint {
    static private ThreadLocal<Paint> mEmptyPaints = new ThreadLocal<>();

    /**
     * Returns the same object on every call from a given thread and creates it on first use.
     * Nothing here resets it, so any state an earlier caller on that thread left in it remains.
     */
    static Paint getEmptyPaint() {
        Paint paint = mEmptyPaints.get();
        if (paint == null) {
            paint = new Paint();
            mEmptyPaints.set(paint);
        }
        return paint;
    }

    public static final int LINE_CAP_BUTT = 0;
    public static final int LINE_CAP_ROUND = 1;
    public static final int LINE_CAP_SQUARE = 2;

    public static final int LINE_JOIN_BEVEL = 0;
    public static final int LINE_JOIN_MITER = 1;
    public static final int LINE_JOIN_ROUND = 2;

    public static final int BLEND_MODE_NORMAL = 0; //kCGBlendModeNormal
    public static final int BLEND_MODE_SOURCE_IN = 1; //kCGBlendModeSourceIn
    public static final int BLEND_MODE_SOURCE_OUT = 2; //kCGBlendModeSourceOut
    public static final int BLEND_MODE_SOURCE_ATOP = 3; //kCGBlendModeSourceAtop
    public static final int BLEND_MODE_DESTINATION_OVER = 4; //kCGBlendModeDestinationOver
    public static final int BLEND_MODE_DESTINATION_IN = 5; //kCGBlendModeDestinationIn
    public static final int BLEND_MODE_DESTINATION_OUT = 6; //kCGBlendModeDestinationOut
    public static final int BLEND_MODE_DESTINATION_ATOP = 7; //kCGBlendModeDestinationAtop
    public static final int BLEND_MODE_MULTIPLY = 8; //kCGBlendModeMultiply
    public static final int BLEND_MODE_LIGHTEN = 9; //kCGBlendModeLighten
    public static final int BLEND_MODE_DARKEN = 10; //kCGBlendModeDarken
    public static final int BLEND_MODE_SCREEN = 11; //kCGBlendModeScreen

    /**
     * These are plain fields kept beside the inherited paint color; this class never copies either
     * of them into it.
     */
    public int strokeColor = Color.BLACK;
    public int fillColor = Color.BLACK;

    /**
     * Allocates a new Xfermode on each call. BLEND_MODE_NORMAL and any unknown code fall through
     * to null, which setXfermode treats as no transfer mode, the default source-over drawing.
     */
    static final Xfermode getXferMode(int mode) {
        switch (mode) {
            case Paint.BLEND_MODE_SOURCE_IN: {
                return new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            }
            case Paint.BLEND_MODE_SOURCE_OUT: {
                return new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
            }
            case Paint.BLEND_MODE_SOURCE_ATOP: {
                return new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
            }
            case Paint.BLEND_MODE_DESTINATION_OVER: {
                return new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
            }
            case Paint.BLEND_MODE_DESTINATION_IN: {
                return new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
            }
            case Paint.BLEND_MODE_DESTINATION_OUT: {
                return new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
            }
            case Paint.BLEND_MODE_DESTINATION_ATOP: {
                return new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
            }
            case Paint.BLEND_MODE_MULTIPLY: {
                return new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
            }
            case Paint.BLEND_MODE_LIGHTEN: {
                return new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
            }
            case Paint.BLEND_MODE_DARKEN: {
                return new PorterDuffXfermode(PorterDuff.Mode.DARKEN);
            }
            case Paint.BLEND_MODE_SCREEN: {
                return new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
            }
        }
        return null;
    }

    public Paint() {
        setFlags(SUBPIXEL_TEXT_FLAG | FILTER_BITMAP_FLAG | ANTI_ALIAS_FLAG);
        setStrokeCap(Cap.BUTT);
        setStrokeJoin(Join.MITER);
        // A limit of 1000 means miter joins are almost never cut to bevels, even at very sharp
        // angles.
        setStrokeMiter(1000.0f);
    }

    @Override
    public void reset() {
        // The platform reset restores its own defaults, so the flags, cap, join and miter limit
        // are applied again after it.
        super.reset();
        setFlags(SUBPIXEL_TEXT_FLAG | FILTER_BITMAP_FLAG | ANTI_ALIAS_FLAG);
        setStrokeCap(Cap.BUTT);
        setStrokeJoin(Join.MITER);
        setStrokeMiter(1000.0f);
    }

    void mwl_setFont(Typeface typeface, float size) {
        setTypeface(typeface);
        setTextSize(size);
    }

    /**
     * A code other than the three constants leaves the current cap unchanged. The join setter
     * below works the same way.
     */
    void mwl_setStrokeCap(int _cap) {
        switch (_cap) {
            case LINE_CAP_BUTT: setStrokeCap(Cap.BUTT); break;
            case LINE_CAP_ROUND: setStrokeCap(Cap.ROUND); break;
            case LINE_CAP_SQUARE: setStrokeCap(Cap.SQUARE); break;
        }
    }

    void mwl_setStrokeJoin(int _join) {
        switch (_join) {
            case LINE_JOIN_BEVEL: setStrokeJoin(Join.BEVEL); break;
            case LINE_JOIN_MITER: setStrokeJoin(Join.MITER); break;
            case LINE_JOIN_ROUND: setStrokeJoin(Join.ROUND); break;
        }
    }

    void mwl_setBlendMode(int _mode) {
        // Normal or unknown codes pass null, which clears any blend mode set earlier.
        setXfermode(getXferMode(_mode));
    }

    void mwl_setLineDash(float[] _pattern, float phase) {
        // A null or empty pattern clears dashing, so lines draw solid. Otherwise a new dash effect
        // with the given phase replaces the old one.
        if (_pattern != null && _pattern.length > 0) {
            setPathEffect(new DashPathEffect(_pattern, phase));
        }
        else {
            setPathEffect(null);
        }
    }
}
