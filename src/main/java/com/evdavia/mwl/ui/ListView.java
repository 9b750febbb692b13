/*
 * A RecyclerView whose items, cell views, measurement and touch handling are driven by a native
 * list view, whose handle lives in ListViewProxy. Scroll deltas are accumulated in the proxy's
 * layout manager and reported to native code, and child attach or detach becomes native cell
 * appeared or disappeared calls. Touches reach a GestureDetector through an item touch listener
 * that never intercepts. The gesture listener turns presses on cells or empty space into native
 * began, ended or cancelled calls, with content coordinates (view coordinates plus tracked scroll)
 * and the cell's adapter position. ACTION_UP is delayed by one main-thread post so that a child
 * claiming the gesture in between turns it into a cancel.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.GestureDetector;
import com.evdavia.mwl.Native;
import com.evdavia.mwl.R;
import com.evdavia.mwl.ScrollView;
import com.evdavia.mwl.ViewAbstract;
import com.evdavia.mwl.ViewGroup;
import com.evdavia.mwl.ViewProxy;

public class ListView extends RecyclerView implements ViewAbstract
{
	public final ListViewProxy mProxy;
	public final GestureDetector mGestureDetector;

	public final static int LAYOUT_VERTICAL = 0;
	public final static int LAYOUT_HORIZONTAL = 1;

	public static ListViewProxy createListView(Context context, long nativePtr, int backgroundColor, int orientation)
	{
		return new ListView(context, nativePtr, backgroundColor, orientation).mProxy;
	}

	/**
	 * The layout manager keeps a running offset built from the deltas; for example, dy of 30 then
	 * -10 leaves its scrollY at 20 before native code is told the offset changed.
	 */
	private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			mProxy.mLayoutManager.addScrollX(dx);
			mProxy.mLayoutManager.addScrollY(dy);
			ScrollView.onContentOffsetChanged(mProxy._nativePtr);
		}
	};


	public GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		// STARTED after onDown, DRAGGING once a began event has been sent from onShowPress, and
		// back to IDLE only in onCancelled.
		private final static int STATE_IDLE = 0;
		private final static int STATE_STARTED = 1;
		private final static int STATE_DRAGGING = 2;

		private int mState = STATE_IDLE;

		@Override
		public boolean onDown(MotionEvent e)
		{
			mState = STATE_STARTED;
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) { }

		// Reached when the finger rests briefly on a cell; from here on the touch is a reported
		// press, so later movement must cancel it.
		@Override
		public void onShowPress(MotionEvent ev)
		{
			final float evX = ev.getX();
			final float evY = ev.getY();

			View target = findChildViewUnder(evX, evY);
			// -1 when no child is under the finger.
			final int cellIdx = target != null ? getChildAdapterPosition(target) : -1;

			// Children that are not mwl ViewGroups get no native events; empty space is reported
			// with cell pointer 0.
			if(target == null || target instanceof ViewGroup)
			{
				mState = STATE_DRAGGING;

				final int originalAction = ev.getAction();

				// The detector's event is relabelled only for the handlers and its original action
				// is restored afterwards.
				ev.setAction(MotionEvent.ACTION_DOWN);

				// nativeOnTouchEvent gets the first chance; only when it returns false is the list
				// callback used, with content coordinates, e.g. evY 100 and scrollY 400 give 500.
				if(!ViewGroup.nativeOnTouchEvent(mProxy._nativePtr, ListView.this, ev, MotionEvent.ACTION_DOWN, evX, evY))
					ListView.native_onTouchBegan(mProxy._nativePtr, target == null ? 0 : ((ViewGroup)target).mStub._nativePtr, evX + mProxy.mLayoutManager.getScrollX(), evY + mProxy.mLayoutManager.getScrollY(), cellIdx);

				ev.setAction(originalAction);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent ev)
		{
			final float evX = ev.getX();
			final float evY = ev.getY();

			View target = findChildViewUnder(evX, evY);
			final int cellIdx = target != null ? getChildAdapterPosition(target) : -1;

			// Taps on non-ViewGroup children are consumed without any native event.
			if(target != null && !(target instanceof ViewGroup))
				return true;

			final int originalAction = ev.getAction();

			// A press already reported by onShowPress only needs its end; a quick tap sends began
			// and ended back to back.
			if(mState != STATE_DRAGGING)
			{
				ev.setAction(MotionEvent.ACTION_DOWN);

				if(!ViewGroup.nativeOnTouchEvent(mProxy._nativePtr, ListView.this, ev, MotionEvent.ACTION_DOWN, evX, evY))
					ListView.native_onTouchBegan(mProxy._nativePtr, target == null ? 0 : ((ViewGroup)target).mStub._nativePtr, evX + mProxy.mLayoutManager.getScrollX(), evY + mProxy.mLayoutManager.getScrollY(), cellIdx);
			}

			ev.setAction(MotionEvent.ACTION_UP);

			if(!ViewGroup.nativeOnTouchEvent(mProxy._nativePtr, ListView.this, ev, MotionEvent.ACTION_UP, evX, evY))
				ListView.native_onTouchEnded(mProxy._nativePtr, target == null ? 0 : ((ViewGroup)target).mStub._nativePtr, evX + mProxy.mLayoutManager.getScrollX(), evY + mProxy.mLayoutManager.getScrollY(), cellIdx);

			ev.setAction(originalAction);

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// A reported press is cancelled as soon as the finger scrolls; an unreported one is
			// left alone.
			if(mState == STATE_DRAGGING)
				mGestureDetector.cancel(e2);

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if(mState == STATE_DRAGGING)
				mGestureDetector.cancel(e2);

			return false;
		}

		@Override
		public void onCancelled(MotionEvent ev)
		{
			// Only a reported press produces a cancel, and resetting to IDLE makes any further
			// cancel a no-op.
			if(mState == STATE_DRAGGING)
			{
				mState = STATE_IDLE;

				final int originalAction = ev.getAction();

				ev.setAction(MotionEvent.ACTION_CANCEL);

				if(!ViewGroup.nativeOnTouchEvent(mProxy._nativePtr, ListView.this, ev, MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY()))
					ListView.native_onTouchCancelled(mProxy._nativePtr);

				ev.setAction(originalAction);
			}
		}
	};

	public ListView(Context context, long nativePtr, int backgroundColor, int orientation)
	{
		super(context);

		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);
		mProxy = new ListViewProxy(context, this, nativePtr, orientation, 0);
		setBackgroundColor(backgroundColor);

		try
		{
			// initializeScrollbars is called through reflection when it was found, giving the list
			// styled scrollbars; any failure is ignored.
			if(ViewGroup.mInitializeScrollbarsMethod != null)
			{
				TypedArray array = context.obtainStyledAttributes(R.styleable.View);
				ViewGroup.mInitializeScrollbarsMethod.invoke(this, array);
				array.recycle();
			}
		}
		catch(Throwable e)
		{

		}

		setClipToPadding(false);
		setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);

		setOnScrollListener(mScrollListener);

		addOnChildAttachStateChangeListener(mChildAttachStateChangeListener);

		// Horizontal lists show no scrollbars and no overscroll effect.
		if(orientation == LAYOUT_HORIZONTAL)
		{
			this.setHorizontalScrollBarEnabled(false);
			this.setVerticalScrollBarEnabled(false);
			this.setOverScrollMode(OVER_SCROLL_NEVER);
		}

		// The listener always returns false, so RecyclerView keeps handling scrolling while the
		// detector only observes the stream.
		addOnItemTouchListener(new OnItemTouchListener()
		{
			private MotionEvent mWaitingUpEvent = null;

			@Override
			public boolean onInterceptTouchEvent(RecyclerView list, MotionEvent evt)
			{
				// The up event is copied and handed to the detector on the next main-thread turn,
				// leaving a window in which a child can claim the gesture.
				if(evt.getAction() == MotionEvent.ACTION_UP)
				{
					// delay processing of up gesture
					mWaitingUpEvent = MotionEvent.obtain(evt);
					Native.thread_mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(mWaitingUpEvent != null)
							{
								MotionEvent ev = mWaitingUpEvent;
								mWaitingUpEvent = null;
								mGestureDetector.onTouchEvent(ev);
							}
						}
					});

					return false;
				}

				mGestureDetector.onTouchEvent(evt);
				return false;
			}

			@Override
			public void onTouchEvent(RecyclerView list, MotionEvent evt)
			{

			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallow)
			{
				// If a child claims the gesture before the posted up runs, the pending copy
				// becomes ACTION_CANCEL; the posted runnable then finds null and does nothing.
				if(disallow)
				{
					if(mWaitingUpEvent != null)
					{
						MotionEvent ev = mWaitingUpEvent;
						mWaitingUpEvent = null;

						ev.setAction(MotionEvent.ACTION_CANCEL);

						mGestureDetector.onTouchEvent(ev);
					}
				}
			}
		});
	}

	/**
	 * Every child must implement ViewAbstract, since its stub's native pointer is reported on each
	 * attach and detach.
	 */
	public RecyclerView.OnChildAttachStateChangeListener mChildAttachStateChangeListener = new RecyclerView.OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(android.view.View view)
		{
			native_onCellAppeared(((ViewAbstract)view).getStub()._nativePtr);
		}

		@Override
		public void onChildViewDetachedFromWindow(android.view.View view)
		{
			native_onCellDisappeared(((ViewAbstract)view).getStub()._nativePtr);
		}
	};

	public final int getHorizontalScrollRange()
	{
		return computeHorizontalScrollRange();
	}

	public final int getVerticalScrollRange()
	{
		return computeVerticalScrollRange();
	}

	@Override
	public ViewProxy<?> getStub()
	{
		return mProxy;
	}

	/**
	 * Moves an already-added child to position idx by detaching and reattaching it, reusing its
	 * layout params.
	 */
	@Override
	public final void readdView(ViewProxy<?> child, int idx)
	{
		View view = child.mView;

		detachViewFromParent(view);
		attachViewToParent(view, idx, view.getLayoutParams());
	}

	@Override
	public int getMinimumHeight()
	{
		//compatibility
		return super.getSuggestedMinimumHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The proxy computes its bounds from the available sizes, and those bounds become exact
		// specs, so 320 by 480 bounds make the list exactly 320 by 480.
		mProxy.onMeasure(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), false);
		super.onMeasure(
				(mProxy.mBounds.right | MeasureSpec.EXACTLY),
				(mProxy.mBounds.bottom | MeasureSpec.EXACTLY)
		);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Native measurements are invalidated and the data reloaded before the framework sees the
		// new size.
		native_invalidateMeasurement(mProxy._nativePtr);
		mProxy.reloadData(false);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean isOpaque()
	{
		ListViewProxy proxy;

		// mProxy is null only before the constructor assigns it, and the view is then reported
		// opaque.
		return (proxy = mProxy) == null || proxy._opaque;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		int scrollX = this.getScrollX();
		int scrollY = this.getScrollY();

		// The clip rect is offset by the view's scroll so that it covers the visible area.
		if(mProxy.mClipsChildrenToBounds)
			canvas.clipRect(scrollX, scrollY, mProxy.mBounds.right + scrollX, mProxy.mBounds.bottom + scrollY);

		super.dispatchDraw(canvas);

		// Headers are drawn after the children so they appear on top of the cells.
		mProxy.mHeaderDecoration.drawOver(canvas, this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// A disabled list reports every touch as unhandled without dispatching it to children.
		if(!isEnabled())
			return false;

		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		mProxy.didAttachToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		mProxy.didDetachFromWindow();
	}

	@Override
	protected void onVisibilityChanged(android.view.View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);

		if(visibility == INVISIBLE || visibility == GONE)
			mProxy.finishAllAnimations();
	}

	/**
	 * Entry points into native code keyed by the list's native handle; the adapter, the header
	 * decoration and the gesture listener call them.
	 */
	public native static ViewProxy<?> native_createView(long nativeListViewPtr, int viewType);
	public native static void native_queueHeader(long nativeListViewPtr, long nativeHeaderPtr);
	public native static ViewProxy<?> native_getHeader(long nativeListViewPtr, int idx);
	public native static void native_onDragBegin(long nativeListViewPtr);
	public native static void native_onDragEnd(long nativeListViewPtr);
	public native static void native_onRowMoved(long nativeListViewPtr, int fromIndex, int toIndex);
	public native static int native_getTargetPositionForMove(long nativeListViewPtr, int currentPosition, int proposedPosition);

	public native static int native_getHeaderIndex(long nativeListViewPtr, int idx);
	public native static int native_getHeaderTop(long nativeListViewPtr, int idx, int listViewOffsetY);

	public native static boolean native_canDrawHeaders(long nativeListViewPtr);
	public native static int native_getContentWidth(long nativeListViewPtr);
	public native static int native_getContentHeight(long nativeListViewPtr);
	public native static int native_getItemSpanSize(long nativeListViewPtr, int idx);
	public native static int native_getItemX(long nativeListViewPtr, int idx);
	public native static int native_getItemY(long nativeListViewPtr, int idx);
	public native static long native_getItemPadding(long nativeListViewPtr, int idx, long nativeCellPtr);

	public native static boolean native_canMoveRow(long nativeListViewPtr, int idx);

	public native static void native_postCommitChanges(long nativeListViewPtr);
	public native static void native_commitChanges(long nativeListViewPtr, boolean isPreLayout);

	public native static int native_getItemType(long nativeListViewPtr, int idx);
	public native static int native_getItemCount(long nativeListViewPtr);

	public native static void native_bindView(long nativeListViewPtr, long nativeViewPtr, int idx);

	private native static void native_invalidateMeasurement(long nativeListViewPtr);

	public native static void native_onCellAppeared(long nativeViewPtr);
	public native static void native_onCellDisappeared(long nativeViewPtr);

	/**
	 * Touch callbacks receive content coordinates and the adapter position, or cell pointer 0 and
	 * index -1 for empty space.
	 */
	public native static void native_onTouchBegan(long nativeScrollViewPtr, long nativeCellPtr, float evX, float evY, int idx);
	public native static void native_onTouchEnded(long nativeScrollViewPtr, long nativeCellPtr, float evX, float evY, int idx);
	public native static void native_onTouchCancelled(long nativeScrollViewPtr);
}
