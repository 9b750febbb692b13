// Stand-in for the app's native core: the natives of com.evdavia.mwl.ViewGroup, answered from the
// NativeView behind each pointer.
package nativecore;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.evdavia.mwl.Paint;
import com.evdavia.mwl.Path;
import com.evdavia.mwl.SizeF;
import com.evdavia.mwl.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers the view natives from the NativeView behind each pointer and journals every call. Both
 * measure calls copy the view's held size into the SizeF and ignore the offered width and height;
 * an unknown pointer gives 0 by 0. Hit tests accept points from 0 up to the proxy's right and
 * bottom bounds, and any point when view, proxy or bounds is missing. Drawing fills only a nonzero
 * drawColor, and pans are refused only when acceptsPan is false. A touch down hands out
 * min(recognizers, array length) recognizers, each a new pointer to the same NativeView, so a move
 * returns its moveAnswer, a lift 3 and others 0.
 */
@Implements(value = ViewGroup.class, isInAndroidSdk = false)
public class ShadowMwlViewGroup extends org.robolectric.shadows.ShadowViewGroup {

    @Implementation
    protected static void nativeMeasureSize(long nativePtr, int width, int height, SizeF inOutSize) {
        measure(nativePtr, inOutSize);
        NativeCore.record("nativeMeasureSize", nativePtr, width, height);
    }

    /** The natural size for a given width, as the dialog asks it: what the native view holds. */
    @Implementation
    protected static void native_measureSize(long nativePtr, float width, float height, SizeF outMeasuredSize) {
        measure(nativePtr, outMeasuredSize);
        NativeCore.record("native_measureSize", nativePtr, width, height);
    }

    private static void measure(long nativePtr, SizeF size) {
        final NativeView view = NativeView.of(nativePtr);
        size.width = view != null ? view.measuredWidth : 0;
        size.height = view != null ? view.measuredHeight : 0;
    }

    @Implementation
    protected static void native_layoutSubviews(long nativePtr, int width, int height) {
        NativeCore.record("native_layoutSubviews", nativePtr, width, height);
    }

    /** Inside the frame that the native side gave the view; a view it doesn't know takes all. */
    @Implementation
    protected static boolean native_isPointInside(long nativePtr, float x, float y) {
        final NativeView view = NativeView.of(nativePtr);
        if (view == null || view.proxy == null || view.proxy.mBounds == null) return true;
        return x >= 0 && y >= 0 && x < view.proxy.mBounds.right && y < view.proxy.mBounds.bottom;
    }

    @Implementation
    protected static void onDraw(long nativePtr, Canvas canvas, float frameX, float frameY, float right, float bottom,
            Path clipPath, Paint layerPaint) {
        final NativeView view = NativeView.of(nativePtr);
        if (view != null && view.drawColor != 0) canvas.drawColor(view.drawColor);
        NativeCore.record("onDraw", nativePtr, right, bottom);
    }

    @Implementation
    protected static boolean nativeOnTouchEvent(long nativePtr, View view, MotionEvent event, int action, float x, float y) {
        final NativeView nativeView = NativeView.of(nativePtr);
        NativeCore.record("nativeOnTouchEvent", nativePtr, action, x, y);
        return nativeView != null && nativeView.consumesTouches;
    }

    @Implementation
    protected static void native_onAttachedToWindow(long nativePtr) {
        NativeCore.record("native_onAttachedToWindow", nativePtr);
    }

    @Implementation
    protected static void native_onDetachedFromWindow(long nativePtr) {
        NativeCore.record("native_onDetachedFromWindow", nativePtr);
    }

    @Implementation
    protected static void native_onAnimationStarted(long animRefPtr) {
        NativeCore.record("native_onAnimationStarted", animRefPtr);
    }

    @Implementation
    protected static void native_onAnimationProgress(long animRefPtr, float progress) {
        NativeCore.record("native_onAnimationProgress", animRefPtr, progress);
    }

    @Implementation
    protected static void native_onAnimationEnded(long animRefPtr, boolean finished, boolean hasNextAnimation) {
        NativeCore.record("native_onAnimationEnded", animRefPtr, finished, hasNextAnimation);
    }

    @Implementation
    protected static void native_onAnimationTransactionEnded(long transRefPtr, boolean finished, boolean hasNextAnimation) {
        NativeCore.record("native_onAnimationTransactionEnded", transRefPtr, finished, hasNextAnimation);
    }

    @Implementation
    protected static boolean native_onPanGestureStarted(long nativePtr, float dx, float dy) {
        final NativeView view = NativeView.of(nativePtr);
        final boolean accepted = view == null || view.acceptsPan;
        NativeCore.record("native_onPanGestureStarted", nativePtr, dx, dy, accepted);
        return accepted;
    }

    @Implementation
    protected static void native_onPanGestureOccured(long nativePtr, float dx, float dy) {
        NativeCore.record("native_onPanGestureOccured", nativePtr, dx, dy);
    }

    @Implementation
    protected static void native_onPanGestureFinished(long nativePtr, float vx, float vy) {
        NativeCore.record("native_onPanGestureFinished", nativePtr, vx, vy);
    }

    @Implementation
    protected static void native_onPanGestureCancelled(long nativePtr) {
        NativeCore.record("native_onPanGestureCancelled", nativePtr);
    }

    @Implementation
    protected static void onTapGestureBegan(long nativePtr, float x, float y) {
        NativeCore.record("onTapGestureBegan", nativePtr, x, y);
    }

    @Implementation
    protected static void onTapGestureCancelled(long nativePtr) {
        NativeCore.record("onTapGestureCancelled", nativePtr);
    }

    @Implementation
    protected static void onTapGestureOccured(long nativePtr, float x, float y) {
        NativeCore.record("onTapGestureOccured", nativePtr, x, y);
    }

    @Implementation
    protected static void onDoubleTapGestureOccured(long nativePtr, float x, float y) {
        NativeCore.record("onDoubleTapGestureOccured", nativePtr, x, y);
    }

    @Implementation
    protected static void onLongTapGestureOccured(long nativePtr, float x, float y) {
        NativeCore.record("onLongTapGestureOccured", nativePtr, x, y);
    }

    /** Hands out the view's recognizers for a new touch. */
    @Implementation
    protected static int native_dispatchGestureDownEvent(long nativePtr, int pointerId, float x, float y, long millis,
            long[] gestures, long[] gestureRawPtrs, int[] gestureActions) {
        final NativeView view = NativeView.of(nativePtr);
        final int count = view == null ? 0 : Math.min(view.recognizers, gestures.length);
        for (int i = 0; i < count; i++) {
            gestures[i] = gestureRawPtrs[i] = NativeCore.newObject(view);
            gestureActions[i] = ViewGroup.GESTURE_STATUS_POSSIBLE;
        }
        NativeCore.record("native_dispatchGestureDownEvent", nativePtr, pointerId, x, y, count);
        return count;
    }

    /** A recognizer answers its view's moveAnswer when the touch moves and is done when it lifts (3). */
    @Implementation
    protected static int native_dispatchGestureEvent(long recognizerPtr, int pointerId, int gestureAction, float x, float y,
            long millis, boolean scrollViewRequiresDelay) {
        NativeCore.record("native_dispatchGestureEvent", recognizerPtr, pointerId, gestureAction, x, y);
        final NativeView view = NativeView.of(recognizerPtr);
        if (gestureAction == ViewGroup.GESTURE_ACTION_MOVE) return view != null ? view.moveAnswer : 1;
        return gestureAction == ViewGroup.GESTURE_ACTION_UP ? 3 : 0;
    }
}
