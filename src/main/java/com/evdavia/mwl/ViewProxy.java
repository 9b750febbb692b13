/*
 * Connects an Android ViewGroup to a native peer identified by _nativePtr, and handles that peer's
 * anchored layout, visibility and frame animations, touch and gesture forwarding, and layer-based
 * drawing. Layout starts in setLayout or a new parent size and goes through updateFrame.
 * updateFrame computes mFrameX, mFrameY and mBounds, may queue a frame animation in the current
 * transaction, and marks FLAG_LAYOUT_CHANGED. onMeasure then asks the native side to lay out
 * subviews, and layoutView places the Android view. Layout requests are batched in static lists,
 * which a posted runnable or processPendingLayoutRequests drains. Touches pass through optional
 * gesture detectors and reach native code in scroll-adjusted coordinates; touch-down can be
 * delayed 150 ms. onNativeObjectDestroyed nulls mView and the scratch objects, so later calls that
 * touch them fail, except dispatchDraw, which checks first.
 */
package com.evdavia.mwl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.evdavia.mwl.animation.Animation;
import com.evdavia.mwl.animation.AnimationTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic over a view that is both an Android ViewGroup and a ViewAbstract, so the proxy can call
 * platform methods and readdView on the same object. It also receives the end callbacks of the
 * Animation objects it registers.
 */
public class ViewProxy<T extends android.view.ViewGroup & ViewAbstract> implements Animation.OnAnimationListener {

    /**
     * Bits kept in mFlags. FLAG_DELAYED_TOUCH is set only by the constructor and makes touch-down
     * wait. FLAG_LAYOUT_CHANGED makes the next onMeasure run native layout. FLAG_LAYOUT_REQUESTED
     * blocks repeat requestLayout calls until a measure clears it. FLAG_TOUCH_POSTPONED marks a
     * down event waiting in mTouchHandler.
     */
    private static final int FLAG_DELAYED_TOUCH           = 0x00000001;
    private static final int FLAG_LAYOUT_CHANGED          = 0x00000002;
    private static final int FLAG_LAYOUT_REQUESTED        = 0x00000004;
    private static final int FLAG_TOUCH_POSTPONED         = 0x00010000;

    /**
     * Shared by all proxies. The filtering paint is used for scaled bitmap draws (aspect and
     * stretch modes); the dither-only paint is used for one-to-one draws.
     */
    private static final android.graphics.Paint mScaleBitmapPaint = new android.graphics.Paint( android.graphics.Paint.FILTER_BITMAP_FLAG | android.graphics.Paint.DITHER_FLAG );
    private static final android.graphics.Paint mNonScaleBitmapPaint = new android.graphics.Paint( android.graphics.Paint.DITHER_FLAG );

    /**
     * Handle passed to every native call; it is zero after onNativeObjectDestroyed.
     */
    public long _nativePtr = 0;

    public T mView = null;
    /**
     * Starts with FLAG_LAYOUT_CHANGED so the first onMeasure always runs native subview layout.
     */
    private int mFlags = FLAG_LAYOUT_CHANGED;
    /**
     * The layout x position in parent, relative to the anchor
     */
    public int mLayoutX = 0;
    /**
     * The layout y position in parent, relative to the anchor
     */
    public int mLayoutY = 0;
    /**
     * The layout width, added to the parent width when anchored horizontally
     */
    public int mLayoutWidth = 0;
    /**
     * The layout height, added to the parent height when anchored vertically
     */
    public int mLayoutHeight = 0;
    /**
     * The anchoring flags, the default is anchored top-left and sized relative to the parent
     */
    public int mLayoutFlags = 0x00000300;
    /**
     * The computed frame position of the child inside parent
     */
    public int mFrameX = 0;
    /**
     * Together with the width and height in mBounds, mFrameX and mFrameY form the rectangle that
     * layoutView passes to the Android view and that FrameAnimation animates toward.
     */
    public int mFrameY = 0;

    /**
     * The current bounds in current view coordinates
     */
    public Rect mBounds = new Rect( 0, 0, 240, 320 );
    /**
     * Last parent size given to updateFrame. onMeasure and setParentSize recompute the frame only
     * when this changes, and layoutIfNeeded and the layout batch reuse it as exact measure specs.
     * mBounds keeps left and top at zero, so its right and bottom act as width and height
     * everywhere.
     */
    private int mParentWidth = 240;
    private int mParentHeight = 320;
    /**
     * When true, updateFrame asks the native side for the size instead of using the layout fields,
     * clears mLayoutFlags and keeps the previous frame position; setLayout turns it back off.
     */
    public boolean mManualSizeMeasurement = false;
    /**
     * Scratch rectangle for dispatchDraw. It is also a teardown marker: dispatchDraw returns at
     * once when it is null.
     */
    public Rect mTmpRect = new Rect( 0, 0, 0, 0 );

    /**
     * Runnable that replays a postponed touch-down. It is set only by startDelayedTouchEvent and
     * cleared by cancelDelayedTouchEvent or by the runnable itself.
     */
    private Runnable mTouchHandler = null;

    /**
     * User Interaction
     */
    private boolean mUserInteractionEnabled = true;

    /**
     * Drawing
     */
    private ViewLayer _layer = null;
    /**
     * Marks the layer bitmap as stale. The bitmap is rebuilt, and this flag cleared, in
     * buildDrawingLayer or dispatchDraw when the view has a positive size.
     */
    private boolean _redrawLayer = true;
    /**
     * Selects how dispatchDraw places the layer bitmap. Any nonzero mode also makes updateFrame
     * mark the layer for redraw when the size changes.
     */
    private int _contentMode = 0;
    /**
     * Passed to the layer's rebuildBitmap; changing it through setOpaque forces a rebuild.
     */
    public boolean _opaque = true;
    /**
     * When set, dispatchDraw clips the canvas to the visible bounds after its own drawing, so
     * children drawn afterwards stay inside the view.
     */
    public boolean mClipsChildrenToBounds = false;
    /**
     * Background color. Zero means no fill: every background drawRect in dispatchDraw checks it,
     * and setBackgroundColor compares against it to skip repeat work.
     */
    private int mPaintColor = 0;
    /**
     * Alpha on a 0 to 255 scale. Only setAlpha writes it, and only on platforms older than
     * Honeycomb.
     */
    public int mAlpha = 255;
    // Drawing objects
    private Paint mDrawingPaint = null;
    /**
     * Same objects as the ViewDrawingLayer made by setDrawingEnabled. dispatchDraw rewinds and
     * resets them before each hardware-accelerated native draw.
     */
    private Path mDrawingPath = null;

    /**
     * Animations
     */
    protected int mActiveAnimationTypes = 0;
    /**
     * Animations registered through this proxy. Entries leave only through onAnimationEnded, which
     * also rebuilds mActiveAnimationTypes as the OR of the types of the remaining entries.
     */
    private ArrayList< Animation > mAnimations = new ArrayList< Animation >();

    /**
     * Attaching
     */
    public boolean _attachedToWindow = false;

    /**
     * Gesture detectors
     */
    private GestureDetector mTapGestureDetector = null;
    /**
     * Created with the first pan listener and dropped when the pan count returns to zero;
     * mTapGestureDetector follows the tap count the same way.
     */
    private GestureDetector mInterceptGestureDetector = null;
    /**
     * Listener reference counts. mTapGestureListenerCount includes double-tap listeners, so the
     * tap detector lives while any tap or double-tap listener is registered.
     */
    private int mTapGestureListenerCount = 0;
    private int mLongTapGestureListenerCount = 0;
    private int mDoubleTapGestureListenerCount = 0;
    private int mPanGestureListenerCount = 0;

    /**
     * Wraps the view and stores the native handle. needsDelayedTouch turns on the 150 ms
     * touch-down delay. The paint starts black, but it is not used for fills until
     * setBackgroundColor sets a nonzero color.
     */
    public ViewProxy(T view, boolean needsDelayedTouch, long nativePtr)
    {
        mView = view;
        _nativePtr = nativePtr;
        if ( needsDelayedTouch ) {
            mFlags |= FLAG_DELAYED_TOUCH;
        }

        mPaint = new Paint();
        mPaint.setColor( 0xFF000000 );
    }

    /**
     * Stops both animation systems and any pending touch before clearing references. The order
     * matters: cancelAnimations uses mView and the handler callbacks, so they must run while those
     * references still exist. After this, dispatchDraw exits early because mTmpRect is null.
     */
    public void onNativeObjectDestroyed()
    {
        cancelAnimations();
        cancelDelayedTouchEvent();
        removeAllAnimations();
        if ( _layer != null ) {
            _layer.recycle();
            _layer = null;
        }

        mPaint = null;
        mBounds = null;
        mTmpRect = null;
        _nativePtr = 0;
        mView = null;
        // Clearing mFlags also drops FLAG_DELAYED_TOUCH, FLAG_TOUCH_POSTPONED and any pending
        // layout state.
        mFlags = 0;
    }

    /**
     * The native tag becomes the Android view id.
     */
    public void setTag(int tag)
    {
        mView.setId(tag);
    }

    /**
     * The base proxy accepts no children and only logs a warning; the method is not final, so a
     * subclass can override it.
     */
    public void addView( ViewProxy<?> child, int beforeIndex )
    {
        Log.w("View", "View cannot have children.");
    }

    /**
     * Delegates to the ViewAbstract side of the wrapped view.
     */
    public final void readdView( ViewProxy<?> child, int atIndex )
    {
        mView.readdView( child, atIndex );
    }

    public void removeView( ViewProxy<?> child )
    {
        Log.w("View", "View doesn't have children.");
    }

    /**
     * Invalidates after reordering so the new stacking order is drawn.
     */
    public final void bringToFront()
    {
        mView.bringToFront();
        mView.invalidate();
    }

    public final void setDrawingCacheEnabled( boolean enabled )
    {
        mView.setDrawingCacheEnabled(enabled);
    }

    public final int getSuggestedMinimumHeight()
    {
        return mView.getMinimumHeight();
    }

    /**
     * Reports the target visibility. While a visibility animation is active, its mMakesVisible
     * wins over the View state. For example, during a fade-out this returns false even though the
     * view is still VISIBLE.
     */
    public final boolean isVisible()
    {
        if ( ( mActiveAnimationTypes & Animation.TYPE_VISIBILITY ) != 0 ) {
            VisibilityAnimation anim = (VisibilityAnimation) getAnimation( Animation.TYPE_VISIBILITY );
            if ( anim != null ) {
                return anim.mMakesVisible;
            }
        }
        return mView.getVisibility() == View.VISIBLE;
    }

    /**
     * Cancels any running visibility animation. If the view is attached, a transaction is open and
     * the value really changes, it queues a VisibilityAnimation. That animation starts at alpha 0
     * when showing or 1 when hiding, or at the cancelled animation's current alpha when the
     * transaction continues from the current state.
     */
    public final void setVisible(boolean val)
    {
        VisibilityAnimation anim = (VisibilityAnimation)getAnimation(Animation.TYPE_VISIBILITY);
        if ( anim != null ) {
            anim.cancel();
        }

        // Compares against the actual View visibility, not isVisible, so a pending fade does not
        // count as already visible or hidden.
        boolean realValChange = val != (mView.getVisibility() == View.VISIBLE);

        if (_attachedToWindow && ViewAnimationTransaction.mCurrent != null && realValChange) {

            AnimationTransaction transaction = AnimationTransaction.mCurrent;

            float drawingAlpha = val ? 0.0f : 1.0f;
            // Starts from the cancelled fade's alpha at the current drawing time, so reversing a
            // fade midway does not jump.
            if ( anim != null && transaction.getContinueFromCurrentState() ) {
                drawingAlpha = anim.computeAlpha( mView.getDrawingTime() );
            }
            anim = new VisibilityAnimation( mView, drawingAlpha, val );
            anim.setOnAnimationListener( this );
            transaction.addAnimation(this, anim);
            mAnimations.add( anim );
            // Registering in mAnimations and the type mask lets isVisible and getAnimation see the
            // fade until onAnimationEnded removes it.
            mActiveAnimationTypes |= anim.getType();

        }

        // Showing takes effect at once, so a fade-in can be seen. Hiding waits only for a fade-out
        // that runs (a cancelled animation has left mAnimations), which leaves the view visible.
        if ( val || anim == null || !mAnimations.contains( anim ) ) {
            mView.setVisibility( val ? View.VISIBLE : View.INVISIBLE );
        }
    }

    /**
     * Follows native parent links until none is returned, so the cost grows with the depth of the
     * tree. A proxy with no parent returns itself.
     */
    public final ViewProxy<?> getTopViewProxy()
    {
        ViewProxy<?> container = this;
        while (true) {
            ViewProxy<?> next = ViewGroup.native_getParentViewProxy( container._nativePtr );
            if ( next == null ) {
                // Found top view
                return container;
            }
            container = next;
        }
    }

    /**
     * Frame position minus the view's own scroll offset. For example, frame x 50 with scroll x 20
     * gives 30.
     */
    public final int getFrameXInParent()
    {
        return mFrameX - mView.getScrollX();
    }

    public final int getFrameYInParent()
    {
        return mFrameY - mView.getScrollY();
    }

    public final void draw( Canvas canvas )
    {
    }

    /**
     * Width comes from mBounds.right because mBounds.left is always zero.
     */
    public final int getWidth()
    {
        return mBounds.right;
    }
    public final int getHeight()
    {
        return mBounds.bottom;
    }

    /**
     * Static state shared by every proxy: the pending request list, a spare list swapped in while
     * the pending one is processed, and a flag that keeps at most one runnable posted.
     */
    private static boolean mForceLayoutScheduled = false;
    private static ArrayList< ViewProxy<?> > mRequestLayoutViews = new ArrayList< ViewProxy<?> >();
    private static ArrayList< ViewProxy<?> > mTmpRequestLayoutViews = new ArrayList< ViewProxy<?> >();

    /**
     * Swaps in the spare list before iterating, so requests added during the loop go to a fresh
     * list instead of the one being walked. Only proxies still attached and still flagged changed
     * get an Android requestLayout, because an onMeasure in between may already have cleared the
     * flag. The cleared list becomes the new spare.
     */
    private static Runnable mForceLayoutRunnable = new Runnable() {
        public void run() {
            // Reset first, so any request that arrives while this runs posts a new pass instead of
            // being dropped.
            mForceLayoutScheduled = false;
            if (mRequestLayoutViews.isEmpty()) {
                return;
            }

            ArrayList< ViewProxy<?> > views = mRequestLayoutViews;
            mRequestLayoutViews = mTmpRequestLayoutViews;
            for (ViewProxy<?> v : views) {
                if ( v._attachedToWindow && ( v.mFlags & FLAG_LAYOUT_CHANGED ) != 0 ) {
                    View view = v.mView;
                    if ( view != null ) {
                        view.requestLayout();
                    }
                }
            }
            views.clear();
            mTmpRequestLayoutViews = views;
        }
    };

    /**
     * Synchronous version of the batched pass. It repeats until no request is left, so requests
     * created while measuring are handled in the same call. Each flagged, attached view is forced
     * and measured with its stored parent size as exact specs.
     */
    public static void processPendingLayoutRequests()
    {
        while ( !mRequestLayoutViews.isEmpty() ) {
            ArrayList< ViewProxy<?> > views = mRequestLayoutViews;
            mRequestLayoutViews = mTmpRequestLayoutViews;
            for (ViewProxy<?> v : views) {
                if ( v._attachedToWindow && ( v.mFlags & FLAG_LAYOUT_CHANGED ) != 0 ) {
                    View view = v.mView;
                    if ( view != null ) {
                        view.forceLayout();
                        // OR-ing the size with EXACTLY builds a MeasureSpec directly, because
                        // sizes fit in the spec's low bits. A 240 by 320 parent becomes
                        // 240|EXACTLY and 320|EXACTLY.
                        view.measure( v.mParentWidth | View.MeasureSpec.EXACTLY,
                                    v.mParentHeight | View.MeasureSpec.EXACTLY );
                    }
                }
            }
            views.clear();
            mTmpRequestLayoutViews = views;
        }
    }

    /**
     * Recomputes the frame only when the parent size changed, clears both layout flags, and runs
     * native subview layout only if FLAG_LAYOUT_CHANGED was set. Children are then measured with
     * this view's own width and height. mInOnMeasure is saved and restored so nested measures
     * restore the outer state, and requestLayoutIfNotInOnMeasure ignores requests raised by this
     * layout.
     */
    public final void onMeasure( int width, int height )
    {
        boolean wasInOnMeasure = mInOnMeasure;
        mInOnMeasure = true;
        if ( width != mParentWidth || height != mParentHeight ) {
            updateFrame( width, height );
        }

        final int myFlags = mFlags;
        // The flags are cleared before the native call, so a requestLayout made during native
        // layout sets them again and is not lost.
        mFlags = myFlags & (~( FLAG_LAYOUT_CHANGED | FLAG_LAYOUT_REQUESTED ));
        if ( ( myFlags & FLAG_LAYOUT_CHANGED ) == FLAG_LAYOUT_CHANGED ) {
            ViewGroup.native_layoutSubviews( _nativePtr, mBounds.right, mBounds.bottom );
        }
        // Restored before measuring children, so requests raised while the children measure are
        // not suppressed.
        mInOnMeasure = wasInOnMeasure;

        measureChildren( mBounds.right, mBounds.bottom );
    }

    /**
     * Same as the two-argument form, except that children are measured with the incoming parent
     * size rather than this view's bounds, and only when doChildren is true.
     */
    public final void onMeasure( int width, int height, boolean doChildren )
    {
        boolean wasInOnMeasure = mInOnMeasure;
        mInOnMeasure = true;
        if ( width != mParentWidth || height != mParentHeight ) {
            updateFrame( width, height );
        }

        final int myFlags = mFlags;
        mFlags = myFlags & (~( FLAG_LAYOUT_CHANGED | FLAG_LAYOUT_REQUESTED ));
        if ( ( myFlags & FLAG_LAYOUT_CHANGED ) == FLAG_LAYOUT_CHANGED ) {
            ViewGroup.native_layoutSubviews( _nativePtr, mBounds.right, mBounds.bottom );
        }
        mInOnMeasure = wasInOnMeasure;

        if ( doChildren ) {
            measureChildren( width, height );
        }
    }

    /**
     * Entry point used when a parent changes size. An unchanged size returns at once, without
     * cancelling animations or logging.
     */
    protected final void setParentSize( int parentW, int parentH )
    {
        if ( parentW == mParentWidth && parentH == mParentHeight ) {
            return;
        }
        updateFrame( parentW, parentH );
    }

    /**
     * One static result object serves every call, so each call overwrites the previous result.
     * Callers must copy the values before calling again.
     */
    private static final SizeF sPointInViewSize = new SizeF();
    /**
     * Converts a point from this view's coordinates into target's. It walks up from this view,
     * adding each left minus scroll x, until it reaches target. For example, with this view at
     * left 10 inside target, x 5 gives 15. If target is not an ancestor, the walk reaches the top
     * and then subtracts the offsets of target's whole ancestor chain. A null target gives
     * top-level coordinates.
     */
    public final SizeF getPointInView( ViewProxy<?> target, float x, float y )
    {
        sPointInViewSize.width = x;
        sPointInViewSize.height = y;

        View targetView = target != null ? target.mView : null;
        View root = mView;
        while ( ( root != null ) && ( root != targetView ) ) {
            sPointInViewSize.width += root.getLeft() - root.getScrollX();
            sPointInViewSize.height += root.getTop() - root.getScrollY();
            ViewParent vp = root.getParent();
            if ( ( vp != null ) && ( vp instanceof View ) ) {
                root = (View)vp;
            } else {
                root = null;
            }
        }
        // Runs only when the upward walk ran out without meeting target.
        if ( ( root == null ) && ( targetView != null ) ) {
            while ( targetView != null ) {
                sPointInViewSize.width -= targetView.getLeft() - targetView.getScrollX();
                sPointInViewSize.height -= targetView.getTop() - targetView.getScrollY();
                ViewParent vp = targetView.getParent();
                if ( ( vp != null ) && ( vp instanceof View ) ) {
                    targetView = (View)vp;
                } else {
                    targetView = null;
                }
            }
        }

        return sPointInViewSize;
    }

    /**
     * @return true if the size changed or a frame animation was started
     */
    private final boolean updateFrame( int parentWidth, int parentHeight )
    {
        // Stores the parent size, then derives size and position. For example, with mLayoutFlags
        // 0x303, mLayoutWidth -40 and parent width 240, the width is 200, and horizontal centering
        // gives mFrameX = mLayoutX + (240 - 200) / 2 = mLayoutX + 20. With the default flags and
        // zero layout sizes, the view matches its parent.
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;

        final int oldFrameX = mFrameX;
        final int oldFrameY = mFrameY;
        final int oldWidth = mBounds.right;
        final int oldHeight = mBounds.bottom;

        // Manual measurement leaves mFrameX and mFrameY unchanged and zeroes mLayoutFlags, so no
        // anchoring applies to this view.
        if ( mManualSizeMeasurement ) {
            SizeF size = SizeF.getValue();
            ViewGroup.nativeMeasureSize( _nativePtr, parentWidth, parentHeight, size );
            mLayoutFlags = 0;
            // The casts truncate the native float size toward zero, so 99.9 becomes 99.
            mBounds.right = (int)size.width;
            mBounds.bottom = (int)size.height;
        } else {
            mBounds.right = mLayoutWidth;
            // Bit 0x100 adds the parent width to mLayoutWidth and bit 0x200 adds the parent height
            // to mLayoutHeight, so a layout size of -20 means 20 smaller than the parent.
            if ( ( mLayoutFlags & 0x00000100 ) == 0x00000100 ) {
                mBounds.right += parentWidth;
            }
            mBounds.bottom = mLayoutHeight;
            if ( ( mLayoutFlags & 0x00000200 ) == 0x00000200 ) {
                mBounds.bottom += parentHeight;
            }

            mFrameX = mLayoutX;
            // The low nibble picks the horizontal anchor; any other value, including zero, leaves
            // the left edge at mLayoutX. Anchor Right treats mLayoutX as the right edge: x 240
            // with width 100 gives 140. The relative variant measures from the parent's right
            // edge: x -50 in a 240 parent gives 190.
            switch ( mLayoutFlags & 0x0000000F ) {
                case 0x00000001: // Anchor Right
                    mFrameX -= mBounds.right;
                    break;
                case 0x00000002: // Anchor Right, relative
                    mFrameX += parentWidth;
                    break;
                case 0x00000003: // Anchor HCenter
                    mFrameX += ( parentWidth - mBounds.right ) / 2;
                    break;
            }

            mFrameY = mLayoutY;
            // The second nibble picks the vertical anchor and works the same way with heights. For
            // example, VCenter with parent 320 and height 120 adds 100 to mLayoutY.
            switch ( mLayoutFlags & 0x000000F0 ) {
                case 0x00000010: // Anchor Bottom
                    mFrameY -= mBounds.bottom;
                    break;
                case 0x00000020: // Anchor Bottom, relative
                    mFrameY += parentHeight;
                    break;
                case 0x00000030: // Anchor VCenter
                    mFrameY += ( parentHeight - mBounds.bottom ) / 2;
                    break;
            }
        }

        // An empty frame is only logged; the computed values are kept and used as they are.
        if ( mBounds.right <= 0 || mBounds.bottom <= 0 ) {
            Log.e( "ViewProxy", "Empty frame! " + ViewGroup.native_toString( _nativePtr ) );
        }

        boolean dimensionsChanged = ( oldWidth != mBounds.right ) || ( oldHeight != mBounds.bottom );
        // Resizing invalidates the layer only when a nonzero content mode is set and a layer
        // exists.
        if ( _contentMode != 0 && dimensionsChanged && _layer != null ) {
            _redrawLayer = true;
            mView.invalidate();
        }

        // Any running frame animation is cancelled here, whether or not a new one replaces it.
        FrameAnimation oldAnim = (FrameAnimation)getAnimation( Animation.TYPE_FRAME );
        if ( oldAnim != null ) {
            oldAnim.cancel();
        }

        // A frame animation is created only when the view is attached, a transaction is open and
        // the position or size actually changed. It starts from the previous frame, or from the
        // cancelled animation's current rectangle when the transaction continues from the current
        // state.
        boolean layoutChanged = false;
        if ( _attachedToWindow && ViewAnimationTransaction.mCurrent != null
             && ( oldFrameX != mFrameX || oldFrameY != mFrameY || dimensionsChanged ) ) {

            AnimationTransaction transaction = AnimationTransaction.mCurrent;

            int oldAnimX = oldFrameX;
            int oldAnimY = oldFrameY;
            int oldAnimW = oldWidth;
            int oldAnimH = oldHeight;
            if ( oldAnim != null && transaction.getContinueFromCurrentState() ) {
                Rect animRect = oldAnim.computeFrame( mView.getDrawingTime() );
                oldAnimX = animRect.left;
                oldAnimY = animRect.top;
                oldAnimW = animRect.width();
                oldAnimH = animRect.height();
            }

            layoutChanged = true;
            Animation anim = new FrameAnimation( this, oldAnimX, oldAnimY, oldAnimW, oldAnimH,
                                                 mFrameX, mFrameY, mBounds.right, mBounds.bottom );
            anim.setOnAnimationListener( this );
            transaction.addAnimation(this, anim);
            mAnimations.add( anim );
            mActiveAnimationTypes |= anim.getType();

        }

        // A size change marks native layout as needed and passes the new size to the children
        // through the hook.
        if ( dimensionsChanged ) {
            mFlags |= FLAG_LAYOUT_CHANGED;
            setParentSizeToChildren( mBounds.right, mBounds.bottom );
        }

        // setLayout uses this result to choose between a full requestLayout and an immediate
        // layoutView.
        return dimensionsChanged || layoutChanged;
    }

    /**
     * Both hooks are empty here; updateFrame and onMeasure call them so that subclasses can
     * propagate sizes to children.
     */
    protected void measureChildren( int parentWidth, int parentHeight )
    {
    }

    protected void setParentSizeToChildren( int parentWidth, int parentHeight )
    {
    }

    // The layout of the view itself
    public final void setLayout( int x, int y, int right, int bottom, int anchoring )
    {
        // Manual measurement is turned off even when no other value changes.
        mManualSizeMeasurement = false;

        if ( x != mLayoutX || y != mLayoutY || ( right - x ) != mLayoutWidth || ( bottom - y ) != mLayoutHeight || anchoring != mLayoutFlags ) {
            // Do layout
            mLayoutX = x;
            mLayoutY = y;
            mLayoutWidth = right - x;
            mLayoutHeight = bottom - y;
            mLayoutFlags = anchoring;

            if ( updateFrame( mParentWidth, mParentHeight ) ) {
                requestLayout();
            } else if ( mView != null && !mView.isLayoutRequested() ) {
                // Layout element with current layout values
                layoutView();
            }
        }
    }

    /**
     * Does nothing until the next onMeasure or callNativeLayoutSubviews clears
     * FLAG_LAYOUT_REQUESTED. When the view is attached, it also adds the view to the shared batch
     * and posts the runnable once. The Android requestLayout runs in either case.
     */
    public final void requestLayout()
    {
        if ( ( mFlags & FLAG_LAYOUT_REQUESTED ) != 0 ) {
            return;
        }

        mFlags |= FLAG_LAYOUT_CHANGED | FLAG_LAYOUT_REQUESTED;
        if ( _attachedToWindow ) {
            mRequestLayoutViews.add( this );
            if ( !mForceLayoutScheduled ) {
                Native.thread_mainHandler.post( mForceLayoutRunnable );
                mForceLayoutScheduled = true;
            }
        }
        mView.requestLayout();
    }

    /**
     * True while onMeasure is updating the frame or running native layout.
     */
    private boolean mInOnMeasure = false;

    /**
     * Lets code that runs during native layout ask for relayout without starting a second pass on
     * the same view.
     */
    public final void requestLayoutIfNotInOnMeasure()
    {
        if ( mInOnMeasure ) {
            return;
        }

        requestLayout();
    }

    /**
     * Places the Android view at the computed frame; the right and bottom edges come from adding
     * the width and height in mBounds.
     */
    protected final void layoutView()
    {
        mView.layout( mFrameX, mFrameY, mFrameX + mBounds.right, mFrameY + mBounds.bottom );
    }

    /**
     * Measures the wrapped view synchronously, using the last parent size as exact specs.
     */
    public final void layoutIfNeeded()
    {
        mView.measure( mParentWidth | View.MeasureSpec.EXACTLY,
                       mParentHeight | View.MeasureSpec.EXACTLY );
    }

    /**
     * Runs native subview layout unconditionally with the current size, then clears both layout
     * flags the way onMeasure does.
     */
    public final void callNativeLayoutSubviews()
    {
        ViewGroup.native_layoutSubviews( _nativePtr, mBounds.right, mBounds.bottom );
        mFlags &= ~( FLAG_LAYOUT_CHANGED | FLAG_LAYOUT_REQUESTED );
    }

    /**
     * Invalidates only on a real change; mView can be null here after teardown.
     */
    public final void setClipChildren( boolean enable )
    {
        if ( mClipsChildrenToBounds == enable ) {
            return;
        }

        mClipsChildrenToBounds = enable;
        if ( mView != null ) {
            mView.invalidate();
        }
    }

    public final boolean isFocused()
    {
        return mView.hasFocus();
    }

    public final boolean isAttachedToWindow()
    {
        return _attachedToWindow;
    }

    /**
     * Override it if additional platform specific attachment procedures are needed
     */
    public void didAttachToWindow()
    {
        // The view is marked attached first, so later animation and layout calls see it as
        // attached. isFirstCall set to true skips stub children while enabling.
        _attachedToWindow = true;
        enableUserInteraction( mUserInteractionEnabled, true );
        ViewGroup.native_onAttachedToWindow( _nativePtr );
    }

    /**
     * Animations are cancelled because they run only while attached. FLAG_LAYOUT_CHANGED is set so
     * that native layout runs again after the next attach.
     */
    public final void didDetachFromWindow()
    {
        _attachedToWindow = false;
        cancelAnimations();
        mFlags |= FLAG_LAYOUT_CHANGED;
        ViewGroup.native_onDetachedFromWindow( _nativePtr );
    }

    /**
     * Returns false without touching the animation, and without setting its listener, when the
     * view is detached or no transaction is current.
     */
    public boolean addAnimation( Animation anim )
    {
        if ( !_attachedToWindow ) {
            return false;
        }
        AnimationTransaction transaction = AnimationTransaction.mCurrent;
        if ( transaction == null ) {
            return false;
        }
        anim.setOnAnimationListener( this );
        transaction.addAnimation(this, anim);
        mAnimations.add( anim );
        mActiveAnimationTypes |= anim.getType();
        return true;
    }

    /**
     * Replaces any running Android animation with one AnimationSet holding every queued animation;
     * false means each animation keeps its own interpolator. When the view is detached, each
     * animation is finished at once. That loop ends only if every finish() removes the animation
     * from mAnimations, which onAnimationEnded does.
     */
    public final void startAnimations()
    {
        if ( _attachedToWindow ) {
            android.view.animation.Animation combined = mView.getAnimation();
            if ( combined != null ) {
                combined.cancel();
            }
            combined = new AnimationSet( false );
            for ( Animation anim : mAnimations ) {
                ((AnimationSet)combined).addAnimation(anim);
            }
            if ( ((AnimationSet)combined).getAnimations().size() > 0 ) {
                mView.startAnimation( (AnimationSet)combined );
                mView.invalidate();
                ((AnimationSet)combined).setStartTime( android.view.animation.Animation.START_ON_FIRST_FRAME );
            }
        } else {
            while ( !mAnimations.isEmpty() ) {
                mAnimations.get( 0 ).finish();
            }
        }
    }

    /**
     * Finishes every registered animation, resets the type mask and clears the Android animation.
     * The null check covers calls made after the view reference is gone.
     */
    public final void cancelAnimations()
    {
        while ( !mAnimations.isEmpty() ) {
            mAnimations.get( 0 ).finish();
        }
        mActiveAnimationTypes = 0;
        if ( mView != null ) {
            mView.clearAnimation();
        }
    }

    /**
     * Cancels only selected, already active type animations.
     */
    public final void cancelAnimations( int type )
    {
        // Returns quickly when none of the requested types is active.
        if ( ( mActiveAnimationTypes & type ) == 0 ) {
            return;
        }

        int count = mAnimations.size();
        // Walks backwards, so a cancel that removes its entry through onAnimationEnded does not
        // shift the indexes still to be visited.
        for ( int ind = count - 1; ind >= 0; ind-- ) {
            Animation anim = mAnimations.get( ind );
            if ( ( anim.getType() & type ) != 0 ) {
                anim.cancel();
            }
        }

        // Clears the requested type bits even if some matching animations are still in the list.
        mActiveAnimationTypes = ( mActiveAnimationTypes & ~type );
    }

    /**
     * Iterates over a copy because finish() can remove entries from mAnimations during the loop.
     */
    public final void finishAllAnimations()
    {
        if ( mAnimations.isEmpty() ) {
            return;
        }

        ArrayList< Animation > copy = new ArrayList< Animation >( mAnimations );
        for ( Animation a : copy ) {
            a.finish();
        }
    }

    public final boolean hasAnimation()
    {
        return !mAnimations.isEmpty();
    }

    /**
     * Returns the first animation whose type shares any bit with type, or null. A mask of several
     * types matches any of them.
     */
    public final Animation getAnimation( int type )
    {
        for ( Animation anim : mAnimations ) {
            if ( ( anim.getType() & type ) != 0 ) {
                return anim;
            }
        }
        return null;
    }

    /**
     * Removes every occurrence of the ended animation, rebuilds the type mask from the rest, and
     * then tells the animation's transaction that one animation has left.
     */
    public void onAnimationEnded( Animation anim )
    {
        int newTypes = 0;
        int count = mAnimations.size();
        for ( int ind = count - 1; ind >= 0; ind-- ) {
            Animation toDel = mAnimations.get( ind );
            if ( anim == toDel ) {
                mAnimations.remove( ind );
            } else {
                newTypes |= toDel.getType();
            }
        }

        mActiveAnimationTypes = newTypes;

        anim.getAnimationTransaction().removeAnimation();
    }

    /**
     * Always reports that drawing was handled; it draws nothing itself.
     */
    public final boolean onDraw(Canvas canvas)
    {
        return true;
    }

    /**
     * Stores the requested state and applies it with isFirstCall false; an unchanged value returns
     * before any tree walk.
     */
    public final void enableUserInteraction(boolean enable)
    {
        if (enable == mUserInteractionEnabled) {
            return;
        }

        mUserInteractionEnabled = enable;
        enableUserInteraction(enable, false);
    }

    /**
     * Enabling also requires an enabled parent, but disabling is not checked.
     * mUserInteractionEnabled keeps the request, so a later call can enable the view again.
     */
    public final void enableUserInteraction(boolean enable, boolean isFirstCall)
    {
        if (enable) {
            // Secondary check - a stub can be disabled, even if parent is enabled
            View parentView = (View)mView.getParent();
            if (parentView != null) {
                enable = parentView.isEnabled();
            }
        }

        enableUserInteraction(mView, enable, isFirstCall);
    }

    /**
     * Applies setEnabled down the whole tree. Disabling a view disables every descendant. Enabling
     * skips any stub child whose own flag is false, and that child's subtree stays disabled too.
     */
    private static void enableUserInteraction(View view, boolean enable, boolean isFirstCall)
    {
        view.setEnabled(enable);

        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)view;

            int nChildren = group.getChildCount();
            for (int i=0; i<nChildren; i++) {
                View child = group.getChildAt(i);

                // Stubs have special treatment
                if (isFirstCall && child instanceof ViewAbstract) {
                    // During the first call from didAttachToWindow, stub children and their
                    // subtrees are not touched at all.
                    continue;
                }

                // Children backed by a stub keep their own user interaction state
                boolean isEnabled = enable;
                if (isEnabled) {
                    if (child instanceof ViewAbstract) {
                        if (!((ViewAbstract)child).getStub().mUserInteractionEnabled) {
                            isEnabled = false;
                        }
                    }
                }
                enableUserInteraction(child, isEnabled, isFirstCall);
            }
        }
    }

    /**
     * Without an intercept detector, this returns false whatever the caller's result is. With one,
     * the detector's verdict is OR-ed with that result.
     */
    public final boolean handleInterceptTouchEvent( MotionEvent event, boolean result )
    {
        if ( mView == null ) {
            return false;
        }

        if ( mInterceptGestureDetector != null ) {
            return mInterceptGestureDetector.onTouchEvent( event ) | result;
        }
        return false;
    }

    /**
     * Every event reaches the tap detector first. Down, move, up and cancel are then forwarded to
     * native code in scroll-adjusted coordinates, unless a delayed down changes the path. Returns
     * whether the detector or native code handled the event.
     */
    public final boolean handleTouchEvent( MotionEvent event )
    {
        if ( mView == null ) {
            return false;
        }

        boolean result = false;
        if ( mTapGestureDetector != null ) {
            result |= mTapGestureDetector.onTouchEvent( event );
        }

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // With delayed touch, the down position is stored in content coordinates, a copy
                // of the event is postponed and the event is claimed. The copy is needed because
                // the original event can be reused after dispatch.
                if ( ( mFlags & FLAG_DELAYED_TOUCH ) == FLAG_DELAYED_TOUCH ) {
                    mTouchX = event.getX() + mView.getScrollX();
                    mTouchY = event.getY() + mView.getScrollY();
                    startDelayedTouchEvent( MotionEvent.obtain( event ) );
                    return true;
                }
                int scrollx = mView.getScrollX();
                int scrolly = mView.getScrollY();
                if ( scrollx != 0 || scrolly != 0 ) {
                    // The scroll offset is added only for the native call and then removed, so the
                    // caller's event is unchanged.
                    event.offsetLocation( scrollx, scrolly );
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                    event.offsetLocation( -scrollx, -scrolly );
                } else {
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                }
            }
                break;

            case MotionEvent.ACTION_MOVE: {
                if ( mView == null ) {
                    cancelDelayedTouchEvent();
                    return false;
                }
                // While the down is still waiting, a move only updates the stored position, so the
                // replayed down uses the latest finger position.
                if ( ( mFlags & FLAG_TOUCH_POSTPONED ) == FLAG_TOUCH_POSTPONED ) {
                    mTouchX = event.getX() + mView.getScrollX();
                    mTouchY = event.getY() + mView.getScrollY();
                    result = true;
                    break;
                }
                int scrollx = mView.getScrollX();
                int scrolly = mView.getScrollY();
                if ( scrollx != 0 || scrolly != 0 ) {
                    event.offsetLocation( scrollx, scrolly );
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                    event.offsetLocation( -scrollx, -scrolly );
                } else {
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                }
            }
                break;

            case MotionEvent.ACTION_UP: {
                if ( mView == null ) {
                    cancelDelayedTouchEvent();
                    return false;
                }
                // A release during the delay delivers the postponed down first, so native code
                // always sees a down before the up.
                if ( ( mFlags & FLAG_TOUCH_POSTPONED ) == FLAG_TOUCH_POSTPONED ) {
                    if ( mTouchHandler != null ) {
                        mTouchHandler.run();
                    }
                    cancelDelayedTouchEvent();
                }
                int scrollx = mView.getScrollX();
                int scrolly = mView.getScrollY();
                if ( scrollx != 0 || scrolly != 0 ) {
                    event.offsetLocation( scrollx, scrolly );
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                    event.offsetLocation( -scrollx, -scrolly );
                } else {
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                }
                // Requesting and then releasing disallow-intercept leaves the ancestors with the
                // flag cleared after a handled release.
                if ( result && mView != null ) {
                    mView.requestDisallowInterceptTouchEvent(true);
                    mView.requestDisallowInterceptTouchEvent(false);
                }
            }
                break;

            case MotionEvent.ACTION_CANCEL: {
                if ( mView == null ) {
                    cancelDelayedTouchEvent();
                    return false;
                }
                // A cancel during the delay drops the postponed down, and native code never sees
                // any part of the touch.
                if ( ( mFlags & FLAG_TOUCH_POSTPONED ) == FLAG_TOUCH_POSTPONED ) {
                    cancelDelayedTouchEvent();
                    result = true;
                    break;
                }
                int scrollx = mView.getScrollX();
                int scrolly = mView.getScrollY();
                if ( scrollx != 0 || scrolly != 0 ) {
                    event.offsetLocation( scrollx, scrolly );
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                    event.offsetLocation( -scrollx, -scrolly );
                } else {
                    result |= ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, action, event.getX(), event.getY() );
                }
            }
                break;
        }

        return result;
    }

    /**
     * Shifts the event for the call and restores it afterwards, so the caller's event comes back
     * unchanged.
     */
    public final boolean handleTouchEvent( MotionEvent event, float dx, float dy )
    {
        event.offsetLocation( dx, dy );
        boolean result = handleTouchEvent( event );
        event.offsetLocation( -dx, -dy );
        return result;
    }

    /**
     * Latest touch position in content coordinates; the postponed down is replayed here.
     */
    private float mTouchX;
    private float mTouchY;

    /**
     * Replaces any pending down and posts a replay after 150 ms. The runnable checks the flag
     * because a cancel may clear it before the runnable runs. When it fires, it sends the copied
     * down, moved to the latest stored position.
     */
    private final void startDelayedTouchEvent( final MotionEvent event )
    {
        cancelDelayedTouchEvent();
        mTouchHandler = new Runnable() {
            public void run() {
                if ( ( mFlags & FLAG_TOUCH_POSTPONED ) == FLAG_TOUCH_POSTPONED ) {
                    mFlags = mFlags & ~FLAG_TOUCH_POSTPONED;
                    event.setLocation( mTouchX, mTouchY );
                    ViewGroup.nativeOnTouchEvent( _nativePtr, mView, event, event.getActionMasked(), mTouchX, mTouchY );
                    mTouchHandler = null;
                }
            }
        };
        Native.thread_mainHandler.postDelayed( mTouchHandler, 150 );
        mFlags |= FLAG_TOUCH_POSTPONED;
    }

    /**
     * Clears the flag and removes the posted runnable; when nothing is pending, only the flag is
     * touched.
     */
    private final void cancelDelayedTouchEvent()
    {
        mFlags &= ~FLAG_TOUCH_POSTPONED;
        if ( mTouchHandler != null ) {
            Native.thread_mainHandler.removeCallbacks( mTouchHandler );
            mTouchHandler = null;
        }
    }

    /**
     * User Interaction
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Records whether native code was told a tap began, so cancels and tap-began calls are
         * each sent only once per gesture.
         */
        private boolean mTapStarted = false;

        @Override
        public void onCancelled( MotionEvent event )
        {
            if ( mTapStarted ) {
                mTapStarted = false;
                ViewGroup.onTapGestureCancelled( _nativePtr );
            }
        }

        @Override
        public boolean onDown( MotionEvent event ) {
            // Resets per gesture and returns true so the detector keeps tracking the sequence.
            mTapStarted = false;
            return true;
        }

        @Override
        public void onShowPress( MotionEvent event ) {
            mTapStarted = true;
            // TODO -- event.getPressure, event.getSize
            ViewGroup.onTapGestureBegan( _nativePtr, event.getX(), event.getY() );
        }

        /**
         * Without double-tap listeners, a tap is reported at release. If the press was never
         * shown, tap-began is sent first so native code always sees began before occurred.
         */
        @Override
        public boolean onSingleTapUp( MotionEvent event ) {
            if ( mDoubleTapGestureListenerCount == 0 && mTapGestureListenerCount > 0 ) {
                if ( !mTapStarted ) {
                    mTapStarted = true;
                    // TODO -- event.getPressure, event.getSize
                    ViewGroup.onTapGestureBegan( _nativePtr, event.getX(), event.getY() );
                }
                mView.sendAccessibilityEvent( AccessibilityEvent.TYPE_VIEW_CLICKED );
                mView.playSoundEffect( SoundEffectConstants.CLICK );
                // TODO -- event.getPressure, event.getSize
                ViewGroup.onTapGestureOccured( _nativePtr, event.getX(), event.getY() );
            }
            return true;
        }

        /**
         * With double-tap listeners, a single tap is reported only after the detector rules out a
         * second tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if ( mDoubleTapGestureListenerCount > 0 && mTapGestureListenerCount > 0 ) {
                if ( !mTapStarted ) {
                    mTapStarted = true;
                    // TODO -- event.getPressure, event.getSize
                    ViewGroup.onTapGestureBegan( _nativePtr, event.getX(), event.getY() );
                }
                mView.sendAccessibilityEvent( AccessibilityEvent.TYPE_VIEW_CLICKED );
                mView.playSoundEffect( SoundEffectConstants.CLICK );
                // TODO -- event.getPressure, event.getSize
                ViewGroup.onTapGestureOccured( _nativePtr, event.getX(), event.getY() );
            }
            return true;
        }

        /**
         * Reported only while a long-tap listener is registered; the detector raises this only
         * when long-press is enabled.
         */
        @Override
        public void onLongPress(MotionEvent event) {
            if ( mLongTapGestureListenerCount > 0 ) {
                mView.sendAccessibilityEvent( AccessibilityEvent.TYPE_VIEW_LONG_CLICKED );
                mView.playSoundEffect( SoundEffectConstants.CLICK );
                // TODO -- event.getPressure, event.getSize
                ViewGroup.onLongTapGestureOccured( _nativePtr, event.getX(), event.getY() );
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Reported only while a double-tap listener is registered; returning true consumes the
            // event either way.
            if ( mDoubleTapGestureListenerCount > 0 ) {
                ViewGroup.onDoubleTapGestureOccured( _nativePtr, event.getX(), event.getY() );
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // Consumes every event inside a double-tap sequence.
            return true;
        }
    }

    /**
     * Turns scroll and fling callbacks into native pan begin, move, finish and cancel calls, and
     * cancels any pending tap once the finger moves.
     */
    private class InterceptGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int PAN_STATE_IDLE = 0;
        private static final int PAN_STATE_IN_PROGRESS = 1;
        private static final int PAN_STATE_CANCELLED = 2;

        /**
         * Goes from IDLE to IN_PROGRESS when native code accepts the start, or to CANCELLED when
         * it refuses. CANCELLED lasts until the next down. Release and fling return to IDLE.
         */
        private int mPanState = PAN_STATE_IDLE;
        private float mPanStartX = 0;
        private float mPanStartY = 0;

        @Override
        public void onCancelled(MotionEvent event)
        {
            if ( mPanState == PAN_STATE_IN_PROGRESS ) {
                ViewGroup.native_onPanGestureCancelled( _nativePtr );
            }
            mPanState = PAN_STATE_CANCELLED;
            cancelTapGesture( event );
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            mPanState = PAN_STATE_IDLE;
            // Raw screen coordinates keep the deltas correct even if the view itself moves while
            // panning.
            mPanStartX = event.getRawX();
            mPanStartY = event.getRawY();
            // Returns false so the down is never intercepted by itself.
            return false;
        }

        @Override
        public void onUp(MotionEvent event)
        {
            // Only if pan was started
            if ( mPanState == PAN_STATE_IN_PROGRESS ) {
                ViewGroup.native_onPanGestureFinished( _nativePtr, 0, 0 );
            }
            mPanState = PAN_STATE_IDLE;
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY)
        {
            boolean result = false;

            // Any scroll cancels a pending tap, even when no pan listener is registered.
            cancelTapGesture( event2 );

            if ( mPanGestureListenerCount > 0 ) {

                float nextX = event2.getRawX();
                float nextY = event2.getRawY();

                if ( mPanState == PAN_STATE_IDLE ) {
                    // Start
                    if ( !ViewGroup.native_onPanGestureStarted( _nativePtr, mPanStartX - nextX, mPanStartY - nextY ) ) {
                        mPanState = PAN_STATE_CANCELLED;
                    } else {
                        mPanState = PAN_STATE_IN_PROGRESS;
                        result = true;
                        // Once native code accepts the pan, ancestors are asked not to intercept
                        // the rest of the gesture.
                        mView.requestDisallowInterceptTouchEvent(true);
                    }
                } else if ( mPanState == PAN_STATE_IN_PROGRESS ) {
                    // Already started before
                    ViewGroup.native_onPanGestureOccured( _nativePtr, mPanStartX - nextX, mPanStartY - nextY );
                    result = true;
                }

                // The start point moves with each event, so every delta is measured from the
                // previous scroll event.
                mPanStartX = nextX;
                mPanStartY = nextY;

            }

            return result;
        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY)
        {
            // A fling ends an accepted pan with the detector's velocity. Otherwise it returns
            // false, and the state is still reset to IDLE.
            cancelTapGesture( event2 );

            boolean result;
            if ( mPanGestureListenerCount > 0 && mPanState == PAN_STATE_IN_PROGRESS ) {
                result = true;
                ViewGroup.native_onPanGestureFinished( _nativePtr, velocityX, velocityY );
            } else {
                result = false;
            }
            mPanState = PAN_STATE_IDLE;

            return result;
        }

        private void cancelTapGesture(  MotionEvent event )
        {
            // Cancels the tap detector so a pan or fling is not also reported as a tap.
            if ( mTapGestureDetector != null ) {
                mTapGestureDetector.cancel( event );
            }
        }
    }

    /**
     * Drawing
     */
    public final void setDrawingEnabled()
    {
        // Does nothing when any layer is already set, including one that is not a drawing layer.
        if ( _layer != null ) {
            return;
        }
        // The drawing path and paint are kept for the hardware-accelerated branch of dispatchDraw.
        ViewDrawingLayer strokeLayer = new ViewDrawingLayer( _nativePtr );

        // Fast access to drawing objects
        mDrawingPath = strokeLayer.mDrawingPath;
        mDrawingPaint = strokeLayer.mDrawingPaint;

        // Set as current layer
        setLayer( strokeLayer );
    }

    /**
     * Recycles the previous layer before replacing it, marks the new one stale and turns on
     * drawing for the Android view, which would otherwise skip its draw.
     */
    public final void setLayer( ViewLayer layer )
    {
        if ( _layer != null ) {
            _layer.recycle();
            _layer = null;
        }
        _layer = layer;
        _redrawLayer = true;
        mView.setWillNotDraw( false );
        mView.invalidate();
    }

    public final void setContentMode( int mode )
    {
        // Invalidates only on a real change; the bitmap is not marked stale, because the mode only
        // changes placement.
        if ( mode == _contentMode ) {
            return;
        }
        _contentMode = mode;
        mView.invalidate();
    }

    /**
     * Opacity is part of the bitmap format, so a change forces a rebuild.
     */
    public final void setOpaque( boolean opaque )
    {
        if ( _opaque == opaque ) {
            return;
        }
        _opaque = opaque;
        _redrawLayer = true;
        requestRedraw();
    }

    public final void setAlpha( float newAlpha )
    {
        // Newer platforms use the view's own alpha. Older ones store it on a 0 to 255 scale with
        // clamping: 0.5 gives 127 and 1.5 gives 255.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            mView.setAlpha( newAlpha );
        } else {
            mAlpha = Math.max( 0, Math.min( 255, (int)( newAlpha * 255.0f ) ) );
            mView.invalidate();
        }
    }

    public final void setBackgroundColor( int color )
    {
        // An unchanged color returns early. Setting zero turns the background fill off.
        if ( color == mPaintColor ) {
            return;
        }

        mPaintColor = color;
        mPaint.setColor( color );
        _redrawLayer = true;
        mView.invalidate();
    }

    /**
     * Marks the layer stale and invalidates, so the next draw rebuilds the bitmap.
     */
    public final void requestRedraw()
    {
        _redrawLayer = true;
        mView.invalidate();
    }

    /**
     * Skips canvas-cache layers on hardware-accelerated views, because dispatchDraw draws those
     * directly on every frame. Otherwise it rebuilds when the size is positive and the bitmap is
     * stale or missing.
     */
    private void buildDrawingLayer()
    {
        if ( _layer != null ) {

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                 _layer.isCanvasCache() &&
                 mView.isHardwareAccelerated() ) {
                return;
            }

            if ( mBounds.right > 0 && mBounds.bottom > 0 &&
                 ( _redrawLayer || _layer.getBitmap() == null ) ) {
                _layer.rebuildBitmap( mBounds.right, mBounds.bottom, mPaintColor, _opaque );
                _redrawLayer = false;
            }
        }
    }

    /**
     * Views with an Android drawing cache build that cache and the walk does not go into them.
     * Stubs rebuild their own layer and then visit their children. Other groups only visit their
     * children.
     */
    public static void prebuildLayerHierarchy( View v )
    {
        if ( v.isDrawingCacheEnabled() ) {
            v.buildDrawingCache( true );
        } else if ( v instanceof ViewAbstract ) {
            ViewProxy<?> proxy = ((ViewAbstract)v).getStub();
            proxy.buildDrawingLayer();
            prebuildChildrenLayerHierarchy( proxy.mView );
        } else if ( v instanceof android.view.ViewGroup ) {
            prebuildChildrenLayerHierarchy( (android.view.ViewGroup) v );
        }
    }

    public static void prebuildChildrenLayerHierarchy( android.view.ViewGroup vg )
    {
        int count = vg.getChildCount();
        for ( int ind = 0; ind < count; ind++ ) {
            View child = vg.getChildAt( ind );
            // Invisible and gone children are skipped together with their subtrees.
            if ( child.getVisibility() == View.VISIBLE ) {
                prebuildLayerHierarchy( child );
            }
        }
    }

    /**
     * Without a layer, this fills the background and may clip. With a layer, it translates by the
     * scroll, then either lets native code draw or places the layer bitmap by content mode,
     * translates back and clips. Either way, the clip is applied last so that only children are
     * affected.
     */
    public final void dispatchDraw( Canvas canvas )
    {
        // A case when view proxy storage is already released
        if ( mTmpRect == null ) {
            Log.w("MWL", "Trying to dispatch draw in already released view!");
            return;
        }

        // Special case - no layer created
        if ( _layer == null ) {
            // If view has paint draw it
            if ( mPaintColor != 0 && canvas.getClipBounds( mTmpRect ) ) {

                // The background is limited to the part of the visible bounds that falls inside
                // the canvas clip, so an empty overlap draws nothing.
                int scrollx = mView.getScrollX();
                int scrolly = mView.getScrollY();
                // Change the Rect here - we need scrolled coords now
                if ( mTmpRect.intersect( scrollx, scrolly, scrollx + mBounds.right, scrolly + mBounds.bottom ) ) {
                    canvas.drawRect( mTmpRect, mPaint );
                }

                // Returns early after clipping; a zero color reaches the separate clip below
                // instead.
                if ( mClipsChildrenToBounds ) {
                    canvas.clipRect( scrollx, scrolly, scrollx + mBounds.right, scrolly + mBounds.bottom );
                }
                return;
            }

            if ( mClipsChildrenToBounds ) {
                int scrollx = mView.getScrollX();
                int scrolly = mView.getScrollY();
                canvas.clipRect( scrollx, scrolly, scrollx + mBounds.right, scrolly + mBounds.bottom );
            }
            return;
        }

        // Dispatching onto layers requires full frame initialized.
        // It is not empty, it has positive dimensions
        if ( mBounds.right <= 0 || mBounds.bottom <= 0 ) {
            Log.d( "onDraw", "Try to draw empty view?" );
            return;
        }

        // The hit rectangle moved to the origin gives a view-sized rectangle that every content
        // mode uses as its target.
        mView.getHitRect( mTmpRect );
        mTmpRect.offsetTo( 0, 0 );

        int scrollx = mView.getScrollX();
        int scrolly = mView.getScrollY();
        // Drawing in scrolled coordinates keeps the layer fixed within the visible area while
        // children scroll.
        canvas.translate( scrollx, scrolly );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
             _layer.isCanvasCache() &&
             canvas.isHardwareAccelerated() ) {

            // On the hardware path, the background is filled first, and then native code draws
            // straight into the canvas with the shared path and paint.
            if ( mPaintColor != 0 ) {
                canvas.drawRect( mTmpRect, mPaint );
            }
            mDrawingPath.rewind();
            mDrawingPaint.reset();
            ViewGroup.onDraw( _nativePtr, canvas, 0, 0, mBounds.right, mBounds.bottom, mDrawingPath, mDrawingPaint );

        } else {

            // A stale layer is treated as having no bitmap, so it is always rebuilt before
            // drawing.
            Bitmap bitmap = _redrawLayer ? null : _layer.getBitmap();
            if ( bitmap == null ) {
                bitmap = _layer.rebuildBitmap( mBounds.right, mBounds.bottom, mPaintColor, _opaque );
                _redrawLayer = false;
            }

            switch ( _contentMode ) {
                case ViewContentMode.ASPECT_FIT:
                case ViewContentMode.ASPECT_FILL:
                    // Center content
                {
                    // For a 200x100 layer in a 100x100 view, fit uses scale min(0.5, 1) = 0.5,
                    // which draws 100x50 at dy 25. Fill uses scale 1, which draws 200x100 at dx
                    // -50, with the overflow clipped.
                    int bw = _layer.mBounds.right;
                    int bh = _layer.mBounds.bottom;
                    int vw = mTmpRect.width();
                    int vh = mTmpRect.height();

                    float scale;
                    if ( _contentMode == ViewContentMode.ASPECT_FIT ) {
                        // Fit
                        scale = Math.min( (float)vw / bw, (float)vh / bh );
                    } else {
                        // Fill
                        scale = Math.max( (float)vw / bw, (float)vh / bh );
                    }

                    Rect clipRect = mTmpRect;
                    // The background fills the letterbox gaps that fit leaves, or shows through a
                    // transparent bitmap.
                    if ( mPaintColor != 0 && ( _contentMode == ViewContentMode.ASPECT_FIT || bitmap.hasAlpha() ) ) {
                        canvas.drawRect( clipRect, mPaint );
                    }

                    float dx = clipRect.left + ( ( clipRect.width() - scale * bw ) / 2.0f );
                    float dy = clipRect.top + ( ( clipRect.height() - scale * bh ) / 2.0f );
                    Rect srcRect = SizeF.getRect();
                    srcRect.set( 0, 0, bw, bh );
                    RectF tmpRect = SizeF.getRectF();
                    tmpRect.set( dx, dy, dx + scale * bw, dy + scale * bh );
                    if ( _contentMode == ViewContentMode.ASPECT_FILL ) {
                        // Crop the overflow
                        canvas.save();
                        canvas.clipRect( clipRect );
                    }
                    canvas.drawBitmap( bitmap, srcRect, tmpRect, mScaleBitmapPaint );
                    if ( _contentMode == ViewContentMode.ASPECT_FILL ) {
                        canvas.restore();
                    }
                }
                break;
                case ViewContentMode.TOP:
                {
                    // Unscaled, centered horizontally and top-aligned. In a 300-wide view a
                    // 200-wide bitmap starts at x 50; integer division rounds odd gaps toward
                    // zero.
                    int nw = _layer.mBounds.right;
                    int nh = _layer.mBounds.bottom;
                    int mw = mTmpRect.right;
                    int mh = mTmpRect.bottom;
                    if ( mPaintColor != 0 && ( bitmap.hasAlpha() || nw < mw || nh < mh ) ) {
                        canvas.drawRect( mTmpRect, mPaint );
                    }
                    canvas.drawBitmap( bitmap, ( mw - nw ) / 2, 0, mNonScaleBitmapPaint );
                }
                break;
                case ViewContentMode.BOTTOM:
                {
                    // Unscaled, centered horizontally and bottom-aligned. In a 150-high view a
                    // 100-high bitmap starts at y 50.
                    int nw = _layer.mBounds.right;
                    int nh = _layer.mBounds.bottom;
                    int mw = mTmpRect.right;
                    int mh = mTmpRect.bottom;
                    if ( mPaintColor != 0 && ( bitmap.hasAlpha() || _layer.mBounds.right < mTmpRect.right || _layer.mBounds.bottom < mTmpRect.bottom ) ) {
                        canvas.drawRect( mTmpRect, mPaint );
                    }
                    canvas.drawBitmap( bitmap, ( mw - nw ) / 2, mh - nh, mNonScaleBitmapPaint );
                }
                break;
                case ViewContentMode.REDRAW:
                case ViewContentMode.TOP_LEFT:
                    // With an opaque bitmap, only the strips it leaves uncovered are filled, and
                    // mTmpRect shrinks to the covered part. For a 200x100 layer in a 300x150 view,
                    // this fills x 200 to 300 at full height, then y 100 to 150 for x 0 to 200.
                    if ( mPaintColor != 0 ) {
                        if ( bitmap.hasAlpha() ) {
                            canvas.drawRect( mTmpRect, mPaint );
                        } else {
                            // If image is smaller, fill the rest of view
                            if ( _layer.mBounds.right < mTmpRect.right ) {
                                canvas.drawRect( _layer.mBounds.right, 0, mTmpRect.right, mTmpRect.bottom, mPaint );
                                mTmpRect.right = _layer.mBounds.right;
                            }
                            if ( _layer.mBounds.bottom < mTmpRect.bottom ) {
                                canvas.drawRect( 0, _layer.mBounds.bottom, mTmpRect.right, mTmpRect.bottom, mPaint );
                                mTmpRect.bottom = _layer.mBounds.bottom;
                            }
                        }
                    }

                {
                    // Draw unscaled from the top-left corner
                    canvas.drawBitmap( bitmap, mTmpRect, mTmpRect, mNonScaleBitmapPaint );
                }
                break;
                // Stretches the whole layer over the view with filtering, which may change the
                // aspect ratio.
                default:
                    // Stretch bitmap over imagebounds rect
                    if ( mPaintColor != 0 && bitmap.hasAlpha() ) {
                        canvas.drawRect( mTmpRect, mPaint );
                    }
                    canvas.drawBitmap( bitmap, _layer.mBounds, mTmpRect, mScaleBitmapPaint );
                    break;
            }
        }

        // The translation is undone before clipping, so the clip uses the same scrolled
        // coordinates as the path without a layer.
        canvas.translate( -scrollx, -scrolly );

        if ( mClipsChildrenToBounds ) {
            scrollx = mView.getScrollX();
            scrolly = mView.getScrollY();
            canvas.clipRect( scrollx, scrolly, scrollx + mBounds.right, scrolly + mBounds.bottom );
        }
    }

    /**
     * Creates the detector on the first tap listener. Long-press is switched on when any
     * registered listener wants it.
     */
    public void addTapGestureListener( boolean longPressEnabled )
    {
        if ( mTapGestureDetector == null ) {
            mTapGestureDetector = new GestureDetector( mView.getContext(), new TapGestureListener() );
            mTapGestureDetector.setIsLongpressEnabled( longPressEnabled );
        } else {
            if ( longPressEnabled && mLongTapGestureListenerCount == 0 ) {
                mTapGestureDetector.setIsLongpressEnabled( true );
            }
        }
        mTapGestureListenerCount++;
        if ( longPressEnabled ) {
            mLongTapGestureListenerCount++;
        }
    }
    /**
     * Calls must pair with the add calls. The detector is dropped when the count reaches zero, and
     * long-press is switched off when the last long-tap listener leaves.
     */
    public void removeTapGestureListener( boolean longPressEnabled )
    {
        mTapGestureListenerCount--;
        if ( longPressEnabled ) {
            mLongTapGestureListenerCount--;
        }
        if ( mTapGestureListenerCount == 0 ) {
            mTapGestureDetector = null;
        } else {
            if ( longPressEnabled && mLongTapGestureListenerCount == 0 ) {
                mTapGestureDetector.setIsLongpressEnabled( false );
            }
        }
    }

    /**
     * Also counts as a tap listener, so a double-tap listener alone keeps the detector alive. A
     * new detector starts with long-press off.
     */
    public void addDoubleTapGestureListener()
    {
        if ( mTapGestureDetector == null ) {
            mTapGestureDetector = new GestureDetector( mView.getContext(), new TapGestureListener() );
            mTapGestureDetector.setIsLongpressEnabled( false );
        }
        mTapGestureListenerCount++;
        mDoubleTapGestureListenerCount++;
    }

    public void removeDoubleTapGestureListener()
    {
        mTapGestureListenerCount--;
        mDoubleTapGestureListenerCount--;
        if ( mTapGestureListenerCount == 0 ) {
            mTapGestureDetector = null;
        }
    }

    /**
     * Creates the intercept detector once; later calls only raise the count.
     */
    public void addPanGestureListener()
    {
        if ( mInterceptGestureDetector == null ) {
            mInterceptGestureDetector = new GestureDetector( mView.getContext(), new InterceptGestureListener() );
        }
        mPanGestureListenerCount++;
    }

    public void removePanGestureListener()
    {
        // Dropping the detector at zero also discards any pan state in progress.
        mPanGestureListenerCount--;
        if ( mPanGestureListenerCount == 0 ) {
            mInterceptGestureDetector = null;
        }
    }

    /**
     * Background fill paint. The constructor creates it, setBackgroundColor recolors it and
     * teardown nulls it.
     */
    private Paint mPaint;

    /**
     * Float animators keyed by name, at most one per key. Entries leave when their animator is
     * cancelled or ends, or through removeAnimation.
     */
    final Map<String, Animator> mActiveAnimations = new HashMap<String, Animator>();

    private class ValueAnimatorListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        final String mAnimationKey;
        /**
         * Zeroed before the native end call, so native code hears about the end only once. Android
         * calls cancel and then end for a cancelled animator, so the end after a cancel finds zero
         * and sends nothing.
         */
        long mNativePtr;

        ValueAnimatorListener(String animationKey, long nativePtr)
        {
            mAnimationKey = animationKey;
            mNativePtr = nativePtr;
        }

        @Override
        public void onAnimationStart(Animator animation) {

            if ( mNativePtr != 0 ) {
                // Reports the start only while the handle is still set.
                ViewGroup.native_onAnimationStarted(mNativePtr);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The key is removed before native code is notified; the final argument is always
            // true, and the second marks normal completion.
            mActiveAnimations.remove(mAnimationKey);
            if ( mNativePtr != 0 ) {
                long toRelease = mNativePtr;
                mNativePtr = 0;
                ViewGroup.native_onAnimationEnded(toRelease, true, true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

            // A cancel reports the end with the completion argument false, so native code can tell
            // it was interrupted.
            mActiveAnimations.remove( mAnimationKey );
            if ( mNativePtr != 0 ) {
                long toRelease = mNativePtr;
                mNativePtr = 0;
                ViewGroup.native_onAnimationEnded(toRelease, false, true);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Forwards each animated float to native code and redraws the view; updates stop once
            // the handle is zeroed.
            if ( mNativePtr != 0 ) {
                ViewGroup.native_onAnimationProgress(mNativePtr, ((Number)animation.getAnimatedValue()).floatValue());

                if ( mView != null ) {
                    mView.invalidate();
                }
            }
        }
    }

    // Animation methods

    public final boolean addAnimation( String animationKey, float fromValue, float toValue,
                                       int duration, int curve, long nativePtr,
                                       com.evdavia.mwl.ui.animation.AnimationTransaction transaction )
    {
        // Replaces any animator under the same key, maps the curve code to an interpolator
        // (unknown codes get ease-in-out) and hands the animator to the transaction, which is
        // expected to start it. Any Throwable makes this return false.
        try {
            // Runs before the new entry is stored, so a listener firing during the old animator's
            // cancel cannot remove the new one.
            removeAnimation(animationKey);
            ValueAnimator animator = ValueAnimator.ofFloat(fromValue, toValue);
            animator.setDuration(duration);
            switch (curve) {
                case ANIMATION_CURVE_LINEAR:
                    animator.setInterpolator(new LinearInterpolator());
                    break;
                case ANIMATION_CURVE_EASY_IN:
                    animator.setInterpolator(new AccelerateInterpolator());
                    break;
                case ANIMATION_CURVE_EASY_OUT:
                    animator.setInterpolator(new DecelerateInterpolator());
                    break;
                case ANIMATION_CURVE_EASY_IN_OUT:
                default:
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    break;
            }
            ValueAnimatorListener listener = new ValueAnimatorListener(animationKey, nativePtr);
            animator.addListener(listener);
            animator.addUpdateListener(listener);
            mActiveAnimations.put(animationKey, animator);
            transaction.addAnimation(animator);
        } catch (Throwable th) {
            return false;
        }
        return true;
    }

    /**
     * Cancels the animator and removes its key; an unknown key does nothing.
     */
    public final void removeAnimation(String animationKey)
    {
        final Animator animator = mActiveAnimations.get(animationKey);
        if ( animator != null ) {
            animator.cancel();
            mActiveAnimations.remove(animationKey);
        }
    }

    /**
     * Takes one entry at a time instead of iterating, because the cancel listeners remove keys
     * from the map during the loop and would break an open iterator.
     */
    public final void removeAllAnimations()
    {
        while ( !mActiveAnimations.isEmpty() ) {
            Map.Entry<String, Animator> entry = mActiveAnimations.entrySet().iterator().next();
            String animationKey = entry.getKey();
            Animator animator = entry.getValue();
            animator.cancel();
            mActiveAnimations.remove(animationKey);
        }
    }

    /**
     * Curve codes matched in addAnimation; any other value falls back to ease-in-out.
     */
    public final static int ANIMATION_CURVE_LINEAR = 1;

    public final static int ANIMATION_CURVE_EASY_IN = 2;

    public final static int ANIMATION_CURVE_EASY_OUT = 3;

    public final static int ANIMATION_CURVE_EASY_IN_OUT = 4;

    /**
     * Logs one line per view, indented three spaces per level, then visits the children. Stubs are
     * shown as their native description plus the handle.
     */
    public static void traceHierarchy( View root, int level ) {
        StringBuilder res = new StringBuilder();
        for ( int ind = 0; ind < level * 3; ind++ ) {
            res.append( ' ' );
        }
        if ( root instanceof ViewAbstract ) {
            ViewProxy<?> proxy = ((ViewAbstract)root).getStub();
            res.append( ViewGroup.native_toString( proxy._nativePtr ) + "@" + proxy._nativePtr );
        } else {
            res.append( root );
        }
        res.append( " size: (" + root.getLeft() + "," + root.getTop() + ") - (" + root.getWidth() + "," + root.getHeight() + ")" );
        res.append( " measured_size: (" + root.getMeasuredWidth() + "," + root.getMeasuredHeight() + ")" );
        // The last two labels are appended without separators, so they run together when both
        // apply.
        res.append( " flags: " );
        if ( root.isLayoutRequested() ) {
            res.append( "LAYOUT REQUESTED, " );
        }
        if ( root.getVisibility() != View.VISIBLE ) {
            res.append( "HIDDEN, " );
        }
        if ( root.isDrawingCacheEnabled() ) {
            res.append( "DRAWING CACHE" );
        }
        if ( !root.isOpaque() ) {
            res.append( "TRANSPARENT" );
        }

        Log.d( "Hierarchy", res.toString() );
        if ( root instanceof android.view.ViewGroup ) {
            android.view.ViewGroup vg = (android.view.ViewGroup)root;
            int count = vg.getChildCount();
            for ( int ind = 0; ind < count; ind++ ) {
                View child = vg.getChildAt( ind );
                traceHierarchy( child, level + 1 );
            }
        }
    }

    public final void test() {
    }
}
