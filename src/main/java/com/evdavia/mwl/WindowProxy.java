/*
 * Routes a window's Android touch events into native gesture recognizers. On each pointer down, a
 * hit test walks the view tree from the topmost child down and gathers recognizers from every
 * proxied view on the hit path into a Touch, stored in mTouchMap by pointer id. Move and up events
 * are then replayed to each recognizer with coordinates mapped into its view's space. A recognizer
 * answering 1 or 2 cancels the rest and sets mIntercepting, which dispatchGestureEvent returns.
 * The static scratch arrays, rect and list are shared by all instances without locking.
 */
package com.evdavia.mwl;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WindowProxy extends ViewGroupProxy<Window>
{
	/**
	 * Sizes the three static arrays once, when the class loads; assigning it later does not resize
	 * them.
	 */
	public static int MAX_GESTURES_IN_VIEW = 5;

	/**
	 * Parallel output arrays filled by the native down call: entry i of each array describes the
	 * same recognizer, and only the first count entries are meaningful.
	 */
	static final long[] mGesturePtrs = new long[MAX_GESTURES_IN_VIEW];
	static final long[] mGestureRawPtrs = new long[MAX_GESTURES_IN_VIEW];
	static final int[] mGestureStatuses = new int[MAX_GESTURES_IN_VIEW];
	/**
	 * Scratch rect reused by every hit test; its contents hold only until the next getHitRect
	 * call.
	 */
	static final Rect mTmpRect = SizeF.getRect();

	public WindowProxy(Window view, boolean needsDelayedTouch, long nativePtr)
	{
		super(view, needsDelayedTouch, nativePtr);
	}

	/**
	 * Live touches keyed by pointer id; an entry goes away on that pointer's up, or once all of
	 * its recognizers are finished or cancelled.
	 */
	private final Map<Integer, Touch> mTouchMap = new TreeMap<Integer, Touch>();

	/**
	 * Set once a recognizer claims the gesture; cleared on DOWN and CANCEL.
	 */
	public boolean mIntercepting = false;

	/**
	 * Returns whether a recognizer has claimed the current gesture. DOWN clears the flag before
	 * the hit test, and the primary UP always returns false, even if the up dispatch just set the
	 * flag.
	 */
	public boolean dispatchGestureEvent(MotionEvent ev)
	{
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_CANCEL:
				onTouchEvent_Cancel(ev);
				mIntercepting = false;
				return false;

			case MotionEvent.ACTION_DOWN:
				mIntercepting = false;
				onTouchEvent_Down(ev, 0);
				return mIntercepting;

			default:
				break;
		}
		// Pointer index from the action's high byte; for example, 0x0105 (pointer down) gives
		// (0x0105 & 0xff00) >> 8 = 1.
		final int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				onTouchEvent_Down(ev, actionIndex);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onTouchEvent_Up(ev, actionIndex);
				break;
			case MotionEvent.ACTION_UP:
				onTouchEvent_Up(ev, 0);
				return false;
			case MotionEvent.ACTION_MOVE:
				onTouchEvent_Move(ev);
				break;
		}
		return mIntercepting;
	}

	/**
	 * Turns the pointer into content coordinates by adding the window scroll, and passes the
	 * negated scroll as the offset. With scrollX 10, a down at 50 becomes 60, and a later move at
	 * 55 maps to 55 - (-10) = 65, which is the same space.
	 */
	private final void onTouchEvent_Down(MotionEvent ev, int index)
	{
		final ViewGroup w = mView;
		final int scrollX = w.getScrollX();
		final int scrollY = w.getScrollY();
		final float x = scrollX + ev.getX(index);
		final float y = scrollY + ev.getY(index);

		final int pointerId = ev.getPointerId(index);
		final Touch touch = dispatchGestureDownEvent(pointerId, w, this, x, y, -scrollX, -scrollY, ev.getEventTime());
		// A Touch exists only if some proxied view lay on the hit path, so pointers over plain
		// Android views are never tracked.
		if (touch != null) {
			mTouchMap.put(pointerId, touch);
		}
	}

	/**
	 * Recursive hit test: x and y are in g's content coordinates, and the offset is what later raw
	 * event coordinates must have subtracted to reach them. Children are tried from last to first,
	 * and only the first child containing the point is followed. Its result is returned after this
	 * level adds its own recognizers. Pass p as null for plain Android view groups, which add
	 * none.
	 */
	private final static Touch dispatchGestureDownEvent(int pointerId, android.view.ViewGroup g, ViewProxy<?> p, float x, float y, float offsetX, float offsetY, long eventTime)
	{
		Touch touch = null;

		for (int i = g.getChildCount()-1; i >= 0; i--)
		{
			final android.view.View v = g.getChildAt(i);
			if (!v.isEnabled()) {
				continue;
			}
			// Proxied children are tested against their proxy's visibility, frame and bounds
			// rather than the Android hit rect.
			if (v instanceof ViewAbstract)
			{
				final ViewProxy<?> c = ((ViewAbstract)v).getStub();
				if (!c.isVisible()) {
					continue;
				}
				final float cx = x - c.mFrameX;
				final float cy = y - c.mFrameY;

				// Half-open test: a point at exactly cx == right lies outside.
				if (cx < 0 || cy < 0 || cx >= c.mBounds.right || cy >= c.mBounds.bottom) {
					continue;
				}
				// Adds the child's scroll to enter its content and grows the offset by frame minus
				// scroll. With frame 100 and scroll 20, x 150 gives cx 50 and content 70; the
				// offset rises by 80, so a later 150 - 80 is again 70.
				touch = dispatchGestureDownEvent(pointerId, c.mView, c, cx + c.mView.getScrollX(), cy + c.mView.getScrollY(),
					offsetX + c.mFrameX - c.mView.getScrollX(), offsetY + c.mFrameY - c.mView.getScrollY(), eventTime);
				// Stops at the first hit even if nothing inside took the touch, so siblings
				// underneath are never tried.
				break;
			}
			// Non-proxied views that are not groups fall through the loop without ending it.
			if (v.getVisibility() != android.view.View.VISIBLE) {
				continue;
			}
			if (v instanceof android.view.ViewGroup)
			{
				final android.view.ViewGroup w = (android.view.ViewGroup)v;
				final Rect r = mTmpRect;
				w.getHitRect(r);
				// Coordinates are truncated to int for the Rect test.
				if (!r.contains((int)x, (int)y)) {
					continue;
				}
				touch = dispatchGestureDownEvent(pointerId, w, null, x - r.left + w.getScrollX(), y - r.top + w.getScrollY(),
					offsetX + r.left - w.getScrollX(), offsetY + r.top - w.getScrollY(), eventTime);
				break;
			}
		}
		// Each proxied level creates the Touch if the subtree made none, then appends its own
		// recognizers after the deeper ones. The list therefore runs deepest first, and a Touch
		// can end up with no recognizers.
		if (p != null) {
			if (touch == null) {
				touch = new Touch(pointerId);
			}
			final int count = ViewGroup.native_dispatchGestureDownEvent(p._nativePtr, pointerId, x, y, eventTime, mGesturePtrs, mGestureRawPtrs, mGestureStatuses);
			for (int i = 0; i < count; i++) {
				final GestureRecognizer gr = new GestureRecognizer();
				gr.mNativePtr = mGesturePtrs[i];
				gr.mNativeRawPtr = mGestureRawPtrs[i];
				gr.mOffsetX = offsetX;
				gr.mOffsetY = offsetY;
				touch.mGestureRecognizers.add(gr);
			}
		}

		return touch;
	}

	/**
	 * Every pointer in a move event is dispatched, not only the one that changed; untracked
	 * pointers are skipped.
	 */
	private final void onTouchEvent_Move(MotionEvent ev)
	{
		final int pointerCount = ev.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			final int pointerId = ev.getPointerId(i);
			final Touch touch = mTouchMap.get(pointerId);

			if (touch == null) {
				continue;
			}
			dispatchTouchGesture(touch, ViewGroup.GESTURE_ACTION_MOVE, ev, i);
		}
	}

	/**
	 * Sends UP, then sends NONE to every recognizer still left and drops the entry. The dispatch
	 * may already have removed it, which makes the remove a no-op.
	 */
	private final void onTouchEvent_Up(MotionEvent ev, int index)
	{
		final int pointerId = ev.getPointerId(index);

		final Touch touch = mTouchMap.get(pointerId);

		if (touch == null) {
			return;
		}
		dispatchTouchGesture(touch, ViewGroup.GESTURE_ACTION_UP, ev, index);
		touch.finishAllGestures();

		mTouchMap.remove(pointerId);
	}

	/**
	 * Keeps nothing: every recognizer is removed, those whose raw pointer differs from 0 get
	 * CANCEL and any equal to 0 gets NONE, so the map empties.
	 */
	private final void onTouchEvent_Cancel(MotionEvent ev)
	{
		cancelAllGesturesBut(0, ev.getEventTime(), true);
	}

	/**
	 * Recognizers that answered 3 during one dispatch; left empty after each dispatch.
	 */
	static final List<Long> mTmpRecognizerPtrs = new ArrayList<Long>();

	/**
	 * Maps the pointer into each recognizer's space by subtracting its down-time offset. Result 1
	 * cancels all others and keeps the winner receiving events. Result 2 cancels the others and
	 * also ends the winner. Result 3 marks the recognizer to be finished after the loop, because
	 * finishing it inside the loop would shrink the list being indexed.
	 */
	private final void dispatchTouchGesture(Touch touch, int action, MotionEvent ev, int index)
	{
		if (touch.mGestureRecognizers.isEmpty()) {
			return;
		}

		final float x = ev.getX(index);
		final float y = ev.getY(index);
		final long eventTime = ev.getEventTime();

		for (int i = 0, n = touch.mGestureRecognizers.size(); i < n; i++)
		{
			final GestureRecognizer gr = touch.mGestureRecognizers.get(i);

			final int result = ViewGroup.native_dispatchGestureEvent(gr.mNativePtr, touch.mPointerId, action, x-gr.mOffsetX, y-gr.mOffsetY, eventTime, false);

			if (result == 1)
			{
				cancelAllGesturesBut(gr.mNativeRawPtr, eventTime, false);
				mIntercepting = true;
				mTmpRecognizerPtrs.clear();
				return;
			}
			if (result == 2)
			{
				cancelAllGesturesBut(gr.mNativeRawPtr, eventTime, true);
				mIntercepting = true;
				mTmpRecognizerPtrs.clear();
				return;
			}
			if (result == 3)
			{
				mTmpRecognizerPtrs.add(gr.mNativeRawPtr);
			}
		}
		// Finishing goes through finishGesture, so a recognizer with the same raw pointer is also
		// ended in other pointers' touches.
		if (!mTmpRecognizerPtrs.isEmpty()) {
			for (Long recognizerPtr : mTmpRecognizerPtrs) {
				finishGesture(recognizerPtr);
			}
			mTmpRecognizerPtrs.clear();
		}
	}

	/**
	 * Sends NONE to every recognizer with this raw pointer across all touches and drops touches
	 * left empty.
	 */
	public void finishGesture(long nativeRawPtr)
	{
		final Iterator<Map.Entry<Integer,Touch>> i = mTouchMap.entrySet().iterator();
		while (i.hasNext()) {
			final Touch touch = i.next().getValue();
			touch.finishGestureRecognizer(nativeRawPtr);
			if (touch.mGestureRecognizers.isEmpty()) {
				i.remove();
			}
		}
	}

	/**
	 * Applies the keep-one cancel to every touch and drops touches left empty.
	 */
	public final void cancelAllGesturesBut(long nativeRawPtr, long eventTime, boolean sendEvents)
	{
		final Iterator<Map.Entry<Integer,Touch>> i = mTouchMap.entrySet().iterator();
		while (i.hasNext()) {
			final Touch touch = i.next().getValue();
			touch.cancelAllGestureRecognizersBut(nativeRawPtr, eventTime, sendEvents);
			if (touch.mGestureRecognizers.isEmpty()) {
				i.remove();
			}
		}
	}

	/**
	 * mNativePtr is the handle events are sent to; mNativeRawPtr is the identity used to compare
	 * recognizers; the offsets map window coordinates into the recognizer's view.
	 */
	public static class GestureRecognizer
	{
		float mOffsetX, mOffsetY;
		long mNativePtr, mNativeRawPtr;
	}

	public static class Touch
	{
		final int mPointerId;
		final List<GestureRecognizer> mGestureRecognizers = new ArrayList<GestureRecognizer>();

		public Touch(int pointerId)
		{
			mPointerId = pointerId;
		}

		/**
		 * Recognizers that don't match get CANCEL and are removed. A match is left untouched when
		 * sendEvents is false; otherwise it gets NONE and is removed.
		 */
		public void cancelAllGestureRecognizersBut(long nativeRawPtr, long eventTime, boolean sendEvents)
		{
			final Iterator<GestureRecognizer> i = mGestureRecognizers.iterator();
			while (i.hasNext()) {
				final GestureRecognizer gr = i.next();
				if (gr.mNativeRawPtr != nativeRawPtr) {
					ViewGroup.native_dispatchGestureEvent(gr.mNativePtr, mPointerId, ViewGroup.GESTURE_ACTION_CANCEL, 0, 0, eventTime, true);
					i.remove();
				} else {
					if (sendEvents) {
						ViewGroup.native_dispatchGestureEvent(gr.mNativePtr, mPointerId, ViewGroup.GESTURE_ACTION_NONE, 0, 0, 0, true);
						i.remove();
					}
				}
			}
		}

		public void finishGestureRecognizer(long nativeRawPtr)
		{
			final Iterator<GestureRecognizer> i = mGestureRecognizers.iterator();
			while (i.hasNext()) {
				final GestureRecognizer gr = i.next();
				if (gr.mNativeRawPtr == nativeRawPtr) {
					ViewGroup.native_dispatchGestureEvent(gr.mNativePtr, mPointerId, ViewGroup.GESTURE_ACTION_NONE, 0, 0, 0, true);
					i.remove();
				}
			}
		}

		public void finishAllGestures()
		{
			for (GestureRecognizer gr : mGestureRecognizers) {
				ViewGroup.native_dispatchGestureEvent(gr.mNativePtr, mPointerId, ViewGroup.GESTURE_ACTION_NONE, 0, 0, 0, true);
			}
			mGestureRecognizers.clear();
		}

		/**
		 * Runs on the finalizer thread; it logs if recognizers were left, then ends them with
		 * NONE.
		 */
		@Override
		protected void finalize() throws Throwable
		{
			if (!mGestureRecognizers.isEmpty()) {
				Log.e("MWL", "Reclaiming unreleased Touch objects from GC!");
			}
			finishAllGestures();
			super.finalize();
		}
	}
}
