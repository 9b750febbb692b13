package com.evdavia.mwl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;

import java.time.Duration;

import nativecore.NativeCore;
import nativecore.NativeView;
import nativecore.ShadowNativeHelpers;
import sk.dravitro.android.nativeapp.ActionBarActivity;

/** The app's launcher screen as the native core's stand-in makes it, to put test views in. */
public final class TestScreen {
    public final ActionBarActivity activity;
    public final ViewGroup root;

    private TestScreen(ActionBarActivity activity, ViewGroup root) {
        this.activity = activity;
        this.root = root;
    }

    public static TestScreen start() {
        return start(null);
    }

    /** The launcher activity started with that intent, or as the launcher starts it for null. */
    public static TestScreen start(Intent intent) {
        final ActionBarActivity activity = Robolectric.buildActivity(ActionBarActivity.class, intent).setup().get();
        idle();
        final long controller = (Long) NativeCore.last("createFragmentView")[0];
        return new TestScreen(activity, ((ShadowNativeHelpers.ViewController) NativeCore.object(controller)).root);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain native-backed view group, as the native core makes one. */
    public static ViewGroup newView(NativeView nativeView) {
        final ViewGroup view = new ViewGroup(Application.sharedInstance, nativeView.pointer);
        nativeView.bind(view.mStub);
        return view;
    }

    /** Adds the child at the end of the root and lets the layout pass run. */
    public <P extends ViewProxy<?>> P add(P child) {
        root.mStub.addView(child, root.getChildCount());
        layout();
        return child;
    }

    public void layout() {
        idle();
        activity.getWindow().getDecorView().measure(
                View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getHeight(), View.MeasureSpec.EXACTLY));
        final View decor = activity.getWindow().getDecorView();
        decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
        idle();
    }

    /** Draws the window into a bitmap, as a frame would; view animations advance on it. */
    public Bitmap draw() {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Lets the clock run for that long, drawing a frame every 16 ms. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            draw();
        }
        idle();
    }

    /** Sends a touch event to the window at (x, y) in the given view's coordinates. */
    public boolean touch(View view, long downTime, int action, float x, float y) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + location[0], y + location[1], 0);
        final boolean handled = activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }
}
