/*
 * Android view group that hands its measuring, layout, touch handling, drawing and window attach
 * and detach to a ViewGroupProxy held in mStub, and declares the static native entry points that
 * views and proxies call. The constructors that take a nativePtr build and install the proxy
 * themselves, while the others leave mStub null, so initialize must run before any measure,
 * layout, touch or draw callback, since those use mStub without a check. Only isOpaque guards
 * against a null proxy. Measuring passes the spec sizes to the proxy and adopts the proxy's bounds
 * as the measured size. Touches are first filtered by a native hit test, then routed through the
 * proxy's intercept and touch handlers before the default handling.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evdavia.mwl.ui.animation.AnimationTransaction;

import java.lang.reflect.Method;

/** Stub ViewGroup class that uses a ViewGroupProxy instance. */
public class ViewGroup extends android.view.ViewGroup implements ViewAbstract
{
    /** Internal proxy instance. */
    public ViewGroupProxy<? extends ViewGroup> mStub;
    
    /** Construct method required by Android. */
    public ViewGroup(Context context)
    {
        // Leaves mStub null, so initialize must be called before the framework measures, lays out
        // or dispatches events to this view.
        super(context);
    }
    
    /** Construct method bound to a native view. */
    public ViewGroup(Context context, long nativePtr)
    {
        super(context);
        // The proxy is created with needsDelayedTouch false and bound to the given native pointer.
        initialize(new ViewGroupProxy<>(this, false, nativePtr));
    }
    
    /** Internal construct method. */
    public ViewGroup()
    {
        // Takes its Context from Application.sharedInstance, so that instance must be set before
        // this constructor runs.
        super(Application.sharedInstance);
    }
    
    /** Internal construct method. */
    public ViewGroup(long nativePtr)
    {
        super(Application.sharedInstance);
        initialize(new ViewGroupProxy<>(this, false, nativePtr));
    }
    
    /** Initialize this view with a proxy. */
    public void initialize(ViewGroupProxy<? extends ViewGroup> stub)
    {
        mStub = stub;
        // Skips onDraw for this group, because the proxy draws its content from dispatchDraw
        // instead.
        setWillNotDraw(true);
        setClipToPadding(false);
        setAnimationCacheEnabled(false);
        // Before API 14, children are also allowed to draw outside this view's bounds.
        if(Build.VERSION.SDK_INT < 14)
            setClipChildren(false);
    }
    
    @Override
    public ViewProxy<?> getStub()
    {
        return mStub;
    }
    
    /** Detaches the subview and attaches it again at the given index. */
    @Override
    public final void readdView(ViewProxy<?> view, int index)
    {
        // Detaching and reattaching moves the child in drawing and touch order, keeping its layout
        // params, without a full remove and add, so the view is not taken off the window; index
        // refers to the list after the detach.
        View child = view.mView;
        detachViewFromParent(child);
        attachViewToParent(child, index, child.getLayoutParams());
    }
    
    @Override
    public int getMinimumHeight()
    {
        // Answers with the suggested minimum, which is the larger of the minimum height and the
        // background's minimum height.
        return super.getSuggestedMinimumHeight();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only the sizes are read and the spec modes are ignored, so AT_MOST 500 and EXACTLY 500
        // both pass 500 to the proxy.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mStub.onMeasure(width, height);
        // The measured size is whatever the proxy's bounds hold after its onMeasure, with right as
        // width and bottom as height.
        setMeasuredDimension(mStub.mBounds.right, mStub.mBounds.bottom);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Only the origin is passed, because the size was already fixed during the measure pass.
        mStub.onLayout(left, top);
    }
    
    //========= OPACITY =========
    
    @Override public boolean isOpaque()
    {
        if(mStub == null) return true; // Prevents crashing before attaching stub.
        return mStub._opaque;
    }
    
    //========= TOUCH EVENTS =========
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // A disabled group consumes nothing, so the event can reach views behind it.
        if(!isEnabled()) return false;
        
        // Forbid gestures outside its bounds.
        if(!native_isPointInside(mStub._nativePtr, ev.getX(), ev.getY()))
            return false;
        
        // Only points that the native hit test accepts reach the children and this view's own
        // handlers.
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The false flag here and the true flag in onTouchEvent let the proxy tell the intercept
        // call apart from the call made by this view's own touch handling.
        return mStub.handleInterceptTouchEvent(ev, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean intercepted = mStub.handleInterceptTouchEvent(ev, true);
        
        // Both proxy handlers always run, and the event counts as consumed if either returns true;
        // otherwise the default View handling decides.
        if(mStub.handleTouchEvent(ev) || intercepted)
            return true;
        else return super.onTouchEvent(ev);
    }
    
    //========= DRAWING AND ANIMATIONS =========
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // A hidden group skips both the proxy's drawing and its children.
        if(getVisibility() != View.VISIBLE) return;
        
        // Draw view layers.
        if(Build.VERSION.SDK_INT < 11 && mStub.mAlpha < 255)
        {
            // Before API 11, views have no setAlpha, so transparency is applied through an
            // offscreen layer; for example, an mAlpha of 128 draws the proxy and its children at
            // about half opacity.
            canvas.saveLayerAlpha(null, mStub.mAlpha, Canvas.ALL_SAVE_FLAG);
            // The proxy draws first, so children appear on top of its content.
            mStub.dispatchDraw(canvas);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
        else
        {
            mStub.dispatchDraw(canvas);
            super.dispatchDraw(canvas);
        }
    }
    
    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The super call runs first, so the view is already attached when the proxy is told.
        mStub.didAttachToWindow();
    }
    
    @Override protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mStub.didDetachFromWindow();
    }
    
    @Override
    protected void onVisibilityChanged(View child, int visibility)
    {
        super.onVisibilityChanged(child, visibility);
        // Fires when this view or an ancestor becomes GONE or INVISIBLE, and running animations
        // are finished so none keep going on a hidden view.
        if(visibility == GONE || visibility == INVISIBLE)
            mStub.finishAllAnimations();
    }
    
    //========= HELPER METHODS =========
    
    public static final Method mInitializeScrollbarsMethod;
    /**
     * From API 21, looks up the declared View method initializeScrollbars(TypedArray) by
     * reflection; if the lookup fails, a warning is logged and the field stays null, as it also
     * does below API 21, so callers must check for null.
     */
    static
    {
        Method m = null;
        if(Build.VERSION.SDK_INT >= 21)
        {
            try
            {
                m = View.class.getDeclaredMethod(
                    "initializeScrollbars", TypedArray.class);
            }
            catch(Throwable t)
            {
                Log.w("MWL",
                    "View doesn't support initializeScrollbars method, "+
                    "scrollbars in programatically created views will not be drawn.");
            }
        }
        mInitializeScrollbarsMethod = m;
    }
    
    static final AnimationTransaction createAnimationTransaction(long transRefPtr)
    {
        return new AnimationTransaction(transRefPtr);
    }
    
    /** Nests the transaction into the parent one, or starts it if there is no parent. */
    static final void commitAnimationTransaction(
        AnimationTransaction transaction, AnimationTransaction parentTransaction)
    {
        // A nested transaction is handed to its parent to be run with it, and only a top-level
        // transaction starts at once.
        if(parentTransaction != null)
            parentTransaction.commitAnimationTransaction(transaction);
        else
            transaction.start();
    }
    
    //========= NATIVE METHODS =========
    
    public static native void nativeMeasureSize(
        long nativePtr,
        int parentWidth, int parentHeight,
        SizeF inOutSize);
    public static native void native_measureSize(
        long nativePtr,
        float width, float height,
        SizeF outMeasuredSize);
    public static native void native_layoutSubviews(
        long nativePtr,
        int width, int height);
    public static native String native_toString(long nativePtr);
    public static native ViewProxy<?> native_getParentViewProxy(long nativePtr);
    public static native boolean native_isPointInside(
        long nativePtr,
        float touchViewX, float touchViewY);

    //======== NATIVE ANIMATION METHODS =========

    public static native void native_onAnimationStarted(long animRefPtr);
    public static native void native_onAnimationProgress(long animRefPtr, float progress);
    public static native void native_onAnimationEnded(
        long animRefPtr,
        boolean finished, boolean hasNextAnimation);

    public static native void native_onAnimationTransactionEnded(
        long transRefPtr,
        boolean finished, boolean hasNextAnimation);

    //========= NATIVE DRAWING METHODS =========

    public static native void onDraw(
        long nativePtr,
        Canvas canvas,
        float frameX, float frameY, float boundsRight, float boundsBottom,
        Path clipPath, Paint layerPaint);

    //========= NATIVE VIEW EVENT HANDLING =========

    public static native boolean nativeOnTouchEvent(
            long nativePtr, View view, MotionEvent event, int action, float x, float y);
    public static native void native_onAttachedToWindow(long nativePtr);
    public static native void native_onDetachedFromWindow(long nativePtr);

    //========= GESTURE CONSTANTS =========
    
    public static final int
    GESTURE_STATUS_POSSIBLE = 0,
    GESTURE_STATUS_IN_PROGRESS = 1,
    GESTURE_STATUS_ENDED = 2,
    GESTURE_STATUS_CANCELLED = 3;
    
    public static int
    GESTURE_ACTION_NONE = 0,
    GESTURE_ACTION_DOWN_NOT_USED = 1,
    GESTURE_ACTION_MOVE = 2,
    GESTURE_ACTION_UP = 3,
    GESTURE_ACTION_CANCEL = 4;

    //========= NATIVE GESTURE RECOGNITION =========

    public static native void native_onPanGestureOccured(long nativePtr, float dx, float dy);
    public static native void native_onPanGestureFinished(long nativePtr, float vx, float vy);
    public static native void native_onPanGestureCancelled(long nativePtr);
    public static native boolean native_onPanGestureStarted(long nativePtr, float dx, float dy);
    public static native void onTapGestureBegan(
            long nativePtr, float touchViewX, float touchViewY);
    public static native void onTapGestureCancelled(long nativePtr);
    public static native void onTapGestureOccured(
            long nativePtr, float touchViewX, float touchViewY);
    public static native void onDoubleTapGestureOccured(
            long nativePtr, float touchViewX, float touchViewY);
    public static native void onLongTapGestureOccured(
            long nativePtr, float touchViewX, float touchViewY);
    public static native int native_dispatchGestureDownEvent(
            long nativePtr, int pointerId, float x, float y, long millis,
            long gesturePtrs[], long gestureRawPtrs[], int gestureStatuses[]);
    public static native int native_dispatchGestureEvent(
            long nativePtr, int pointerId, int action,
            float x, float y, long millis, boolean scrollViewRequiresDelay);

}
