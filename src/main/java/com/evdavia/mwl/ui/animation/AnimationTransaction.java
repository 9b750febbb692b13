/*
 * Groups Android animators into one AnimatorSet that plays them all together, and reports the
 * set's end or cancellation to native code through ViewGroup.native_onAnimationTransactionEnded.
 * Animators join with addAnimation, and a nested transaction's whole set joins as one animator
 * through commitAnimationTransaction. start then runs everything and clears the builder, so a
 * later add begins a new play group. The native pointer is zeroed on the first end or cancel
 * callback, so native code hears about the transaction at most once.
 */
package com.evdavia.mwl.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;

import com.evdavia.mwl.ViewGroup;

public class AnimationTransaction {

    private AnimatorSet mAnimatorSet = new AnimatorSet();
    private AnimatorSet.Builder mAnimatorSetBuilder = null;
    private long mNativePtr;

    public AnimationTransaction(long nativePtr) {
        mNativePtr = nativePtr;
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Zeroing the pointer before the native call makes the end callback that follows a
                // cancel skip the notification.
                long nativePtr = mNativePtr;
                if (nativePtr != 0) {
                    mNativePtr = 0;
                    ViewGroup.native_onAnimationTransactionEnded(nativePtr, true, true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                long nativePtr = mNativePtr;
                if (nativePtr != 0) {
                    mNativePtr = 0;
                    // Passes false where onAnimationEnd passes true, so native code can tell a
                    // cancel from a normal finish.
                    ViewGroup.native_onAnimationTransactionEnded(nativePtr, false, true);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    public void addAnimation (Animator anim) {
        // The first animator becomes the anchor of play(), and later ones attach with with(), so
        // all of them start at the same moment.
        if (mAnimatorSetBuilder == null) {
         mAnimatorSetBuilder = mAnimatorSet.play(anim);
        }
        else {
            mAnimatorSetBuilder.with(anim);
        }
    }

    public void commitAnimationTransaction(AnimationTransaction subTransaction) {
        // Dropping the child's builder means a later add on the child starts a fresh play group
        // instead of extending the one already merged here.
        subTransaction.mAnimatorSetBuilder = null;
        if (mAnimatorSetBuilder == null) {
            mAnimatorSetBuilder = mAnimatorSet.play(subTransaction.mAnimatorSet);
        }
        else {
            mAnimatorSetBuilder.with(subTransaction.mAnimatorSet);
        }
    }

    public void start() {
        mAnimatorSetBuilder = null;
        mAnimatorSet.start();
    }
}
