/*
 * Checks animations from the Java side, using native objects recorded by NativeCore. A
 * ViewAnimationTransaction gathers the layout, visibility and view-animation changes made between
 * its construction and commit. Named property animations join a transaction from
 * createAnimationTransaction. The tests let the screen run past each duration and then assert end
 * states and the native callbacks recorded against each pointer. The last test checks
 * interpolation values directly, without a screen.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.evdavia.mwl.animation.Animation;
import com.evdavia.mwl.animation.KeyFramesInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Job 12: view animations in transactions, and property animations. */
@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {

    /**
     * Each view gets its own native object and a 100 by 100 frame at the origin. The returned view
     * is the one the screen holds after adding the stub.
     */
    private ViewGroup view(TestScreen screen) {
        final ViewGroup view = TestScreen.newView(NativeView.create());
        view.mStub.setLayout(0, 0, 100, 100, 0);
        return screen.add(view.mStub).mView;
    }

    @Test
    public void aTransactionRunsItsAnimationsToTheirEndAndTellsTheNativeSideOnce() {
        final TestScreen screen = TestScreen.start();
        final ViewGroup moved = view(screen), hidden = view(screen), turned = view(screen);
        final long pointer = NativeCore.newObject(null);

        // Everything set between here and commit belongs to this transaction: a 200 ms linear run
        // for the move, the hide and the three animations on the third view.
        final ViewAnimationTransaction transaction = new ViewAnimationTransaction(pointer);
        transaction.setDuration(200);
        transaction.setCurve(Animation.CURVE_LINEAR);
        moved.mStub.setLayout(50, 60, 150, 160, 0);
        hidden.mStub.setVisible(false);
        assertTrue(turned.mStub.addAnimation(Animation.createRotateAnimation(0, (float) Math.PI)));
        assertTrue(turned.mStub.addAnimation(Animation.createScaleAnimation(1, 2)));
        assertTrue(turned.mStub.addAnimation(Animation.createTranslateAnimation(0, 0, 10, 20)));
        transaction.commit();
        // Hiding inside a transaction is animated, so the view stays visible right after commit.
        assertEquals(View.VISIBLE, hidden.getVisibility());

        // 500 ms is well past the 200 ms duration. Every animation has ended, and each change has
        // reached its final value.
        screen.run(500);
        assertEquals(50, moved.getLeft());
        assertEquals(60, moved.getTop());
        assertEquals(View.INVISIBLE, hidden.getVisibility());
        assertFalse(turned.mStub.hasAnimation());
        // One finish callback for the whole transaction, even though three views and five
        // animations took part.
        assertEquals(1, NativeCore.count("AnimationTransaction.native_onFinished", pointer));
    }

    @Test
    public void propertyAnimationsReportStartProgressAndEnd() {
        final TestScreen screen = TestScreen.start();
        final ViewGroup view = view(screen);
        final long transactionPointer = NativeCore.newObject(null), animationPointer = NativeCore.newObject(null);

        final com.evdavia.mwl.ui.animation.AnimationTransaction transaction = ViewGroup.createAnimationTransaction(transactionPointer);
        // An alpha animation from 0 to 1 over 200 ms, with its own native pointer for its
        // callbacks, added to the transaction just created.
        assertTrue(view.mStub.addAnimation("alpha", 0f, 1f, 200, ViewProxy.ANIMATION_CURVE_LINEAR, animationPointer, transaction));
        ViewGroup.commitAnimationTransaction(transaction, null);
        screen.run(400);

        assertTrue(NativeCore.has("native_onAnimationStarted", animationPointer));
        // Progress is expected to reach exactly 1, and both ends report true after the 400 ms run.
        assertTrue(NativeCore.has("native_onAnimationProgress", animationPointer, 1f));
        assertEquals(1, NativeCore.count("native_onAnimationEnded", animationPointer, true));
        assertEquals(1, NativeCore.count("native_onAnimationTransactionEnded", transactionPointer, true));
    }

    @Test
    public void cancellingRotationsKeepsTheFadeAndVisibilityIsWhereTheFadeHeads() {
        final TestScreen screen = TestScreen.start();
        final ViewGroup view = view(screen);
        final ViewAnimationTransaction transaction = new ViewAnimationTransaction(NativeCore.newObject(null));
        view.mStub.addAnimation(Animation.createRotateAnimation(0, 1));
        view.mStub.setVisible(false);
        transaction.commit();

        // While the fade runs, the stub already reports the visibility it is heading to, not the
        // one on screen.
        assertFalse(view.mStub.isVisible());
        // Cancelling by type removes the rotation and leaves the visibility animation of the same
        // transaction in place.
        view.mStub.cancelAnimations(Animation.TYPE_ROTATE);
        assertNull(view.mStub.getAnimation(Animation.TYPE_ROTATE));
        assertNotNull(view.mStub.getAnimation(Animation.TYPE_VISIBILITY));
        assertFalse(view.mStub.isVisible());

        // Hidden outside a transaction while it fades in, a view is hidden at once.
        final ViewGroup shown = view(screen);
        shown.mStub.setVisible(false);
        final ViewAnimationTransaction fadeIn = new ViewAnimationTransaction(NativeCore.newObject(null));
        shown.mStub.setVisible(true);
        fadeIn.commit();
        assertNotNull(shown.mStub.getAnimation(Animation.TYPE_VISIBILITY));
        shown.mStub.setVisible(false);
        assertEquals(View.INVISIBLE, shown.getVisibility());
    }

    @Test
    public void curvesAndKeyFramesInterpolate() {
        final KeyFramesInterpolator keyFrames = new KeyFramesInterpolator(new float[] { 0, 0.5f, 1 }, new float[] { 0, 1, 0 });
        // Between keyframes the value moves linearly. At t 0.25 it is half way from 0 to 1, so
        // 0.5; at t 0.75 it is half way from 1 back to 0, again 0.5.
        assertEquals(0.5f, keyFrames.getInterpolation(0.25f), 1e-6f);
        assertEquals(1f, keyFrames.getInterpolation(0.5f), 1e-6f);
        assertEquals(0.5f, keyFrames.getInterpolation(0.75f), 1e-6f);
        assertEquals(0f, keyFrames.getInterpolation(1f), 1e-6f);

        // A keyframe scale half way through reports the keyframe value that it applies.
        final ScaleAnimation scale = new ScaleAnimation(new float[] { 0, 0.5f, 1 }, new float[] { 1, 3, 2 });
        scale.setDuration(200);
        scale.setCurve(Animation.CURVE_LINEAR);
        scale.setStartTime(AnimationUtils.currentAnimationTimeMillis());
        // Advancing the main looper's clock by 100 ms puts the 200 ms animation at t 0.5. That is
        // the middle keyframe, so the expected scale is 3, within 0.05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3f, scale.getCurrentScale(), 0.05f);

        // The loop counts on the curve constants being consecutive integers from CURVE_LINEAR to
        // CURVE_EASY_IN_OUT. Every curve must start at 0 and end at 1.
        for (int curve = Animation.CURVE_LINEAR; curve <= Animation.CURVE_EASY_IN_OUT; curve++) {
            assertEquals(0f, Animation.getInterpolator(curve).getInterpolation(0), 1e-6f);
            assertEquals(1f, Animation.getInterpolator(curve).getInterpolation(1), 1e-6f);
        }
        // At t 0.5 easing in lags the linear value by 0.25, easing out leads it by 0.25, and
        // easing in and out meets it.
        assertEquals(0.25f, Animation.getInterpolator(Animation.CURVE_EASY_IN).getInterpolation(0.5f), 1e-6f);
        assertEquals(0.75f, Animation.getInterpolator(Animation.CURVE_EASY_OUT).getInterpolation(0.5f), 1e-6f);
        assertEquals(0.5f, Animation.getInterpolator(Animation.CURVE_EASY_IN_OUT).getInterpolation(0.5f), 1e-6f);
    }
}
