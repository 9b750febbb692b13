/*
 * Groups animations into nested transactions mirrored by a native object. Creating one pushes it
 * as mCurrent, copies duration, curve and continue flag from the enclosing one, and bumps the
 * parent's child count; commit pops it. Views gathered by addAnimation are started only when the
 * outermost transaction commits. A committed transaction finishes once its animation and child
 * counts reach zero, then notifies native code and decrements its parent. The root's finish posts
 * the finished callbacks to the main handler.
 */
package com.evdavia.mwl.animation;

import android.util.Log;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.evdavia.mwl.Native;
import com.evdavia.mwl.ViewProxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnimationTransaction
{
	/**
	 * Shared across nested transactions; the root's commit swaps it for a fresh set.
	 */
	private static Set<ViewProxy<?>> mViewProxies = new HashSet<ViewProxy<?>>();
	/**
	 * -1 means no shared start time yet; a new root transaction resets it, and the first frame
	 * stamps it.
	 */
	private static long mAnimationStartTime = -1;
	private static List<Listener> mListeners = new ArrayList<Listener>();

	protected final AnimationTransaction mParentTransaction;
	/**
	 * The innermost open transaction, or null when none is open.
	 */
	public static AnimationTransaction mCurrent;
	public final AnimationTransaction mRootTransaction;

	public long mNativePtr = 0;
	public int mDurationMs;
	public boolean mContinueFromCurrentState;
	public int mAnimationsCount = 0, mChildTransactionsCount = 0;
	private boolean mCommitted = false;
	private Interpolator mInterpolator;


	public AnimationTransaction(long nativePtr) {
		mNativePtr = nativePtr;
		if ((mParentTransaction = mCurrent) != null)
		{
			mCurrent.mChildTransactionsCount++;

			mDurationMs = mCurrent.mDurationMs;
			mContinueFromCurrentState = mCurrent.mContinueFromCurrentState;
			mInterpolator = mCurrent.mInterpolator;
		}
		else
		{
			// A new root clears the shared start time so its animations get a fresh one.
			if (mAnimationStartTime >= 0) {
				mAnimationStartTime = -1;
			}
			// Root defaults: 300 ms, and no interpolator until getInterpolator lazily picks
			// ease-in-out.
			mDurationMs = 300;
			mContinueFromCurrentState = false;
			mInterpolator = null;
		}
		mCurrent = this;
		AnimationTransaction r = this;
		while (r.mParentTransaction != null) {
			r = r.mParentTransaction;
		}
		mRootTransaction = r;
	}

	public final void setDuration(int durationMs)
	{
		mDurationMs = durationMs;
	}

	/**
	 * The base lookup always ends at null, so this returns the own flag unless an override
	 * supplies an ancestor.
	 */
	public final boolean getContinueFromCurrentState()
	{
		final AnimationTransaction transaction = getTransactionWithOverridenParameters();
		return transaction != null ? transaction.mContinueFromCurrentState : mContinueFromCurrentState;
	}

	public final void setContinueFromCurrentState(boolean continueFromCurrentState)
	{
		mContinueFromCurrentState = continueFromCurrentState;
	}

	protected final Interpolator getInterpolator() {
		if (mInterpolator == null) {
			mInterpolator = new EasyInOutInterpolator();
		}
		return mInterpolator;
	}

	public final void setCurve(int curve)
	{
		mInterpolator = Animation.getInterpolator(curve);
	}

	/**
	 * Each level asks its parent first, so an override returning a transaction applies that
	 * transaction's duration, curve and continue flag to every descendant.
	 */
	protected AnimationTransaction getTransactionWithOverridenParameters() {
		return mParentTransaction != null ? mParentTransaction.getTransactionWithOverridenParameters() : null;
	}

	public final void addAnimation(ViewProxy<?> viewProxy, Animation animation)
	{
		final AnimationTransaction transaction = getTransactionWithOverridenParameters();
		if (transaction != null)
		{
			animation.setDuration(transaction.mDurationMs);
			animation.setInterpolator(transaction.getInterpolator());
		}
		else
		{
			animation.setDuration(mDurationMs);
			animation.setInterpolator(getInterpolator());
		}

		animation.setAnimationTransaction(this);

		mViewProxies.add(viewProxy);
		
		mAnimationsCount++;
	}

	/**
	 * Uses the background path, so native notification is posted to the main handler.
	 */
	public final void removeAnimation() {
		final int animations = --mAnimationsCount;

		if (mCommitted && mChildTransactionsCount == 0 && animations == 0) {
			finish(true);
		}
	}

	private final void removeChildTransaction(boolean dispatchedFromBackgroundThread) {
		final int transactions = --mChildTransactionsCount;

		if (mCommitted && transactions == 0 && mAnimationsCount == 0) {
			finish(dispatchedFromBackgroundThread);
		}
	}

	/**
	 * An empty transaction finishes at once. A nonempty nested one only pops and waits for its
	 * counts; only a nonempty root starts views and tells listeners. Swapping the set before the
	 * loop sends proxies added during startAnimations to the fresh set.
	 */
	public final void commit()
	{
		mCommitted = true;
		mCurrent = mParentTransaction;

		if (mChildTransactionsCount == 0 && mAnimationsCount == 0)
		{
			finish(false);
		}
		else if (mCurrent == null)
		{
			final Set<ViewProxy<?>> proxies = mViewProxies;
			mViewProxies = new HashSet<ViewProxy<?>>();

			for (ViewProxy<?> v : proxies) {
				v.startAnimations();
			}
			proxies.clear();

			for (Listener listener : mListeners) {
				listener.onAnimationTransactionStarted();
			}
		}
	}

	/**
	 * Zeroing mNativePtr makes this run once. Native code is notified directly, or through the
	 * main handler when called off it. The root always posts its finished callbacks, even on the
	 * main thread.
	 */
	public final void finish(boolean dispatchedFromBackgroundThread)
	{
		final long nativePtr = mNativePtr;
		if (nativePtr == 0) {
			return;
		}
		mNativePtr = 0;

		if (!dispatchedFromBackgroundThread) {
			native_onFinished(nativePtr);
		} else {
			Native.thread_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					native_onFinished(nativePtr);
				}
			});
		}
		if (mParentTransaction != null) {
			mParentTransaction.removeChildTransaction(dispatchedFromBackgroundThread);
		} else {
			Native.thread_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener l : mListeners) {
						l.onAnimationTransactionFinished();
					}
				}
			});
		}
	}

	public static interface Listener {
		public void onAnimationTransactionStarted();
		public void onAnimationTransactionFinished();
	}

	/**
	 * The first call after a reset stamps the current animation time, and later callers in the
	 * same run get that same value.
	 */
	public static long getAnimationStartTime()
	{
		if (mAnimationStartTime == -1) {
			mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
		}
		return mAnimationStartTime;
	}
	
	/**
	 * An unfinished transaction is finished through the main handler rather than on the finalizer
	 * thread.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (mNativePtr != 0) {
			Log.w("Animations", "Releasing animation transaction from GC!");
			Native.thread_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					finish(false);
				}
			});
		}
		super.finalize();
	}


	public static native void native_onFinished(long ptr);

	public static void addListener(Listener listener) {
		mListeners.add(listener);
	}
	public static void removeListener(Listener listener) {
		mListeners.remove(listener);
	}
}
