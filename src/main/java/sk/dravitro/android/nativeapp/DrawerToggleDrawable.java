/*
 * Draws the three-bar drawer icon, which morphs into a back arrow as the progress from
 * DrawerArrowDrawable goes from 0 to 1. Sizes are read once in the constructor, some from the
 * drawer-arrow theme attributes and some as fixed multiples of Application.mScale. Each draw
 * rebuilds one path centred on the origin. It then rotates the canvas about the centre of the
 * bounds, translates there and strokes the path with the white paint.
 */
package sk.dravitro.android.nativeapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import com.evdavia.mwl.ui.DrawerArrowDrawable;

public class DrawerToggleDrawable extends DrawerArrowDrawable{
    private static final float ARROW_HEAD_ANGLE = (float) Math.toRadians(45);

    private final Paint mPaint = new Paint();
    private final float mBarThickness;
    private final float mTopBottomArrowSize;
    private final float mBarSize;
    private final float mMiddleArrowSize;
    private final float mBarGap;
    private final int mSize;
    private final boolean mSpin;

    private final int mRightMargin;
    private final int mBottomMargin;
    private final int mTopMargin;
    private final Rect mTmpRect = new Rect();

    private final Path mPath = new Path();

    public DrawerToggleDrawable(Context context) {
        super(context);
        final TypedArray ta = context.getTheme().obtainStyledAttributes(null,
                com.evdavia.mwl.R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle,
                R.style.Base_Widget_AppCompat_DrawerArrowToggle);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);

        // If the theme gives no arrow head length, it defaults to 20 scaled pixels.
        final float arrowHeadBarLength = ta.getDimension(com.evdavia.mwl.R.styleable.DrawerArrowToggle_arrowHeadLength, 20*Application.mScale);
        mSize = (int) Math.ceil(20*Application.mScale);
        mBarSize = (int) Math.ceil(18*Application.mScale);

        // This is the diagonal of a square whose side is the head length, that is the length times
        // the square root of 2; a 10 px head gives about 14.1 px.
        mTopBottomArrowSize = (float) Math.sqrt(2 * arrowHeadBarLength * arrowHeadBarLength);
        mBarThickness = 2*Application.mScale;
        mBarGap = 3*Application.mScale;
        mSpin = ta.getBoolean(com.evdavia.mwl.R.styleable.DrawerArrowToggle_spinBars, true);
        mMiddleArrowSize = ta.getDimension(com.evdavia.mwl.R.styleable.DrawerArrowToggle_arrowShaftLength, 0);

        ta.recycle();

        // Only the right side gets a margin; it shrinks the drawing bounds in draw and widens
        // getIntrinsicWidth by the same amount.
        mRightMargin = (int) (8* Application.mScale);

        mBottomMargin = 0;
        mTopMargin = 0;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(mBarThickness);
    }

    final boolean isLayoutRtl() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = mTmpRect;
        copyBounds(bounds);
        // The margins are taken off a copy of the bounds, so the icon centres inside what is left.
        bounds.right -= mRightMargin;
        bounds.top += mTopMargin;
        bounds.bottom -= mBottomMargin;

        final float progress = getProgress();

        final boolean rtl = isLayoutRtl();
        // At progress 0 all three bars are mBarSize long. At 1 the outer bars take
        // mTopBottomArrowSize and the middle bar takes the shaft length.
        final float topBottomBarLength = lerp(mBarSize, mTopBottomArrowSize, progress);
        final float middleBarLength = lerp(mBarSize, mMiddleArrowSize, progress);
        // Trims the middle bar from its left end by up to half the bar thickness as the arrow
        // forms.
        final float middleBarGap = lerp(0, mBarThickness / 2f, progress);

        final float angle = lerp(0, ARROW_HEAD_ANGLE, progress);
        // With rtl false the rotation runs from -180 to 0 degrees, so the icon makes a half turn
        // while morphing and ends unrotated.
        final float rotation = lerp(rtl ? 0 : -180, rtl ? 180 : 0, progress);
        // The outer bars start mBarGap + mBarThickness from the middle bar and close in to it at
        // progress 1.
        final float bottomBarOffset = lerp(mBarGap + mBarThickness, 0, progress);

        mPath.rewind();

        final double cosAngle = Math.cos(angle);
        final double sinAngle = Math.sin(angle);


        // middle bar
        final float middleBarOffset = -middleBarLength / 2f;
        mPath.moveTo(middleBarOffset + middleBarGap, 0f);
        mPath.rLineTo(middleBarLength - middleBarGap, 0f);

        // At progress 1 the angle is 45 degrees, so each outer bar ends about 0.707 of its length
        // away in both x and y from the middle bar's left end. Rounding keeps those ends on whole
        // pixels.
        final float arrowWidth = Math.round(topBottomBarLength * cosAngle);
        final float arrowHeight = Math.round(topBottomBarLength * sinAngle);

        // top bar
        mPath.moveTo(middleBarOffset, bottomBarOffset);
        mPath.rLineTo(arrowWidth, arrowHeight);

        // bottom bar
        mPath.moveTo(middleBarOffset, -bottomBarOffset);
        mPath.rLineTo(arrowWidth, -arrowHeight);
        mPath.moveTo(0, 0);
        mPath.close();

        canvas.save();

        // With spinning on, the rotation's sign flips when the vertical mirror flag and rtl
        // differ. With it off, only rtl turns the icon, by a fixed half turn.
        if (mSpin) {
            canvas.rotate(rotation * (getVerticalMirror() ^ rtl ? -1 : 1),
                    bounds.centerX(), bounds.centerY());
        } else if (rtl) {
            canvas.rotate(180f, bounds.centerX(), bounds.centerY());
        }

        // The path was built around (0, 0), so this translate, applied after the rotation, puts
        // its middle at the centre of the bounds.
        canvas.translate(bounds.centerX(), bounds.centerY());
        canvas.drawPath(mPath, mPaint);

        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // Both vertical margins are 0, so the height is just mSize.
        return mSize + mTopMargin + mBottomMargin;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize + mRightMargin;
    }

    @Override
    public boolean isAutoMirrored() {
        return true;
    }

    /**
     * t = 0 gives a and t = 1 gives b; for example lerp(18, 28, 0.5) = 23.
     */
    private static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }
}
