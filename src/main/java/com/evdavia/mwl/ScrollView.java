/*
 * A scrolling Android view group whose offset, drags and deceleration are reported to native code
 * through the native pointer held by its proxy. Each touch is first dispatched to children as
 * usual, then a copy goes to handleInterceptionTouchEvent, which decides once the finger passes
 * the touch slop whether the gesture becomes a drag owned by this view. From then on
 * onInterceptTouchEvent takes the stream from children. While dragging, the content follows the
 * finger and rubber-bands past the edges. On release, edge bounds, fling velocity or paging pick a
 * target that native code may rewrite, and two Overscroller instances animate it through
 * computeScroll. Content size and insets set the scroll range used by every clamp.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

public class ScrollView extends android.view.ViewGroup implements ViewAbstract
{
	/**
	 * Marks that no pointer is being tracked; restored on up and cancel.
	 */
	private static final int INVALID_POINTER = -1;
	
	private int mActivePointerId = INVALID_POINTER;
	private VelocityTracker mVelocityTracker;
	/**
	 * Scaled from ViewConfiguration in the constructor: the slop is how far a finger must move
	 * before an axis engages, and the velocities bound flings.
	 */
	private int mTouchSlop, mMinimumVelocity, mMaximumVelocity;
	
	/**
	 * Extra scrollable space around the content. Scroll X runs from -mContentInsetLeft up to
	 * computeMaxScrollX(), which adds mContentInsetRight past the content's far edge. These fields
	 * are package-visible and are set by setContentInset.
	 */
	int
		mContentInsetLeft = 0,
		mContentInsetTop = 0,
		mContentInsetRight = 0,
		mContentInsetBottom = 0;
	
	/**
	 * The bounce flags choose between rubber-banding past an edge during a drag and hard clamping
	 * at that edge.
	 */
	private boolean
		mScrollingEnabled = true,
		mPagingEnabled = false,
		mDirectionLocked = true,
		mBouncesHorizontal = false,
		mBouncesVertical = true;
	
	private Overscroller mScrollerX, mScrollerY;
	
	/**
	 * Gesture states. NONE comes before a touch. INTERCEPT watches a touch that children still
	 * receive. SCROLL means this view owns the drag. CANCELLED means a horizontal drag was refused
	 * because a child can scroll that way. Only up or cancel returns to NONE.
	 */
	private static final int
		DRAG_TYPE_NONE = 0,
		DRAG_TYPE_INTERCEPT = 1,
		DRAG_TYPE_SCROLL = 2,
		DRAG_TYPE_CANCELLED = 3;
	private int mDragType = DRAG_TYPE_NONE;
	
	/**
	 * Finger position at touch-down, shifted when the active pointer changes; the drag offset is
	 * measured from here.
	 */
	private float mDragX, mDragY;
	/**
	 * Latest finger position, kept so scrollTo(int,int,boolean) can rebase a drag in progress.
	 */
	private float mCurrentDragX, mCurrentDragY;
	private boolean mDraggedStarted = false;
	
	/**
	 * Axes a drag has engaged; only engaged axes follow the finger or get a target on release.
	 */
	private boolean mIsDraggedX = false, mIsDraggedY = false;
	
	/**
	 * Scroll offset at drag start; the finger's movement is added to it.
	 */
	private int mDragScrollX, mDragScrollY;
	
	/**
	 * Content size in pixels, read by the scrollbar range methods and the max-scroll computations.
	 */
	int
		mContentWidth = 0,
		mContentHeight = 0;
	
	/**
	 * Last offset reported to native code, so that only real changes are reported.
	 */
	private int 
		mOldContentOffsetX = 0,
		mOldContentOffsetY = 0;
	
	/**
	 * Mirrors the latest disallow request from a child; while it is true the drag logic sees no
	 * events. It is reset on every ACTION_DOWN.
	 */
	private boolean mInterceptDisallowed = false;
	
	/**
	 * Native callbacks, each given the native pointer held by the proxy.
	 */
	public static native void onContentOffsetChanged( long nativePtr );
	public static native void onDecelerateEnded( long nativePtr );
	public static native void onDraggingBegan( long nativePtr );
	public static native void onDraggingEnded( long nativePtr, boolean skipDeceleration );
	/**
	 * Passes the proposed final offset; the native side may rewrite it, and the caller reads the
	 * fields back.
	 */
	public static native void onDraggingEnded( long nativePtr, SizeF targetContentOffset );
	
	/**
	 * Reused buffer for the target offset exchanged with native code, so ending a gesture
	 * allocates nothing.
	 */
	private SizeF mSizeTmp = new SizeF();
	
	private final ScrollViewProxy mProxy;
	
	/**
	 * Scrollbar styling is applied reflectively only when ViewGroup exposes the method, and any
	 * exception there is caught so construction carries on. Both axis scrollers share one
	 * decelerate interpolator.
	 */
	public ScrollView( final long nativePtr )
	{
		super( Application.sharedInstance );
		
		Context context = Application.sharedInstance;
		
		try
		{
			if ( ViewGroup.mInitializeScrollbarsMethod != null )
			{
				TypedArray styledAttributes = context.obtainStyledAttributes( R.styleable.View );
				ViewGroup.mInitializeScrollbarsMethod.invoke( this, styledAttributes );
				styledAttributes.recycle();
			}
		}
		catch ( Throwable e )
		{
		}
		
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		
		mScrollerX = new Overscroller( context, interpolator );
		mScrollerY = new Overscroller( context, interpolator );
		
		final ViewConfiguration configuration = ViewConfiguration.get( context );
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		
		mProxy = new ScrollViewProxy( this, true, nativePtr );
		
		// Drawing must stay on so that mProxy.dispatchDraw and the scrollbars run.
		setWillNotDraw( false );
		
		if ( ViewGroup.mInitializeScrollbarsMethod != null )
			setScrollbarFadingEnabled( true );
		
		setVerticalScrollBarEnabled( true );
		setHorizontalScrollBarEnabled( true );
		setClipToPadding( false );
		setAnimationCacheEnabled( false );
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
			setClipChildren( false );
	}
	
	@Override
	public ViewProxy< ? > getStub()
	{
		return mProxy;
	}
	
	/**
	 * Moves an already attached child to a new index by detaching and reattaching it, keeping its
	 * layout params.
	 */
	@Override
	public final void readdView( ViewProxy< ? > childViewProxy, int atIndex )
	{
		View childView = childViewProxy.mView;
		detachViewFromParent( childView );
		attachViewToParent( childView, atIndex, childView.getLayoutParams() );
	}
	
	@Override
	public int getMinimumHeight()
	{
		return super.getSuggestedMinimumHeight();
	}
	
	/**
	 * The proxy sizes itself from the spec sizes, with the modes ignored; its bounds' right and
	 * bottom become the measured width and height.
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		mProxy.onMeasure( View.MeasureSpec.getSize( widthMeasureSpec ), View.MeasureSpec.getSize( heightMeasureSpec ) );
		setMeasuredDimension( mProxy.mBounds.right, mProxy.mBounds.bottom );
	}
	
	/**
	 * Layout is delegated to the proxy with only the left and top edges.
	 */
	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		mProxy.onLayout( l, t );
	}
	
	/**
	 * Repeated offsets are filtered, so native code hears only of positions that differ from the
	 * last one reported.
	 */
	@Override
	protected void onScrollChanged( int l, int t, int oldL, int oldT )
	{
		super.onScrollChanged( l, t, oldL, oldT );
		
		if ( l != mOldContentOffsetX || t != mOldContentOffsetY )
		{
			mOldContentOffsetX = l;
			mOldContentOffsetY = t;
			onContentOffsetChanged( mProxy._nativePtr );
		}
	}
	
	/**
	 * Guards calls that arrive before mProxy is assigned in the constructor.
	 */
	@Override
	public boolean isOpaque()
	{
		return mProxy == null ? true : mProxy._opaque;
	}
	
	/**
	 * Before Honeycomb, a translucent proxy alpha is applied by drawing the proxy and the children
	 * into one alpha layer; later versions draw straight through.
	 */
	@Override
	protected void dispatchDraw( Canvas canvas )
	{
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mProxy.mAlpha < 255  )
		{
			canvas.saveLayerAlpha( null, mProxy.mAlpha, Canvas.ALL_SAVE_FLAG );
			mProxy.dispatchDraw( canvas );
			super.dispatchDraw( canvas );
			canvas.restore();
		}
		else
		{
			mProxy.dispatchDraw( canvas );
			super.dispatchDraw( canvas );
		}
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

	/**
	 * Hiding the view finishes the proxy's animations at once.
	 */
	@Override
	protected void onVisibilityChanged( View changedView, int visibility )
	{
		super.onVisibilityChanged( changedView, visibility );
		if ( visibility == INVISIBLE || visibility == GONE )
			mProxy.finishAllAnimations();
	}
	
	/**
	 * The scrollbar ranges come from mContentWidth and mContentHeight rather than from the
	 * children.
	 */
	@Override
	protected int computeVerticalScrollRange()
	{
		return mContentHeight;
	}
	
	@Override
	protected int computeHorizontalScrollRange()
	{
		return mContentWidth;
	}
	
	/**
	 * In paging mode no height is reserved for a horizontal scrollbar.
	 */
	@Override
	protected int getHorizontalScrollbarHeight()
	{
		return mPagingEnabled ? 0 : super.getHorizontalScrollbarHeight();
	}
	
	/**
	 * Clamps each axis into [-inset, max] after aborting running animations. While an axis is
	 * being dragged, the target rebases the drag instead, and the move is immediate. Example: the
	 * finger has moved 30px left and the target x is 200. Then mDragScrollX = 170, and
	 * computeDragScrollX gives 30 + 170 = 200 before edge handling, so the finger keeps moving the
	 * content from the new spot.
	 */
	public final void scrollTo( int x, int y, boolean animated )
	{
		mScrollerX.abortAnimation();
		mScrollerY.abortAnimation();
		
		if ( x < -mContentInsetLeft )
			x = -mContentInsetLeft;
		else
		{
			final int maxScrollX = computeMaxScrollX();
			if ( x > maxScrollX )
				x = maxScrollX;
		}
		
		if ( mDragType == DRAG_TYPE_SCROLL && mIsDraggedX )
		{
			mDragScrollX = x + (int)( mCurrentDragX - mDragX );
			x = computeDragScrollX( mCurrentDragX );
			animated = false;
		}
		
		if ( y < -mContentInsetTop )
			y = -mContentInsetTop;
		else
		{
			final int maxScrollY = computeMaxScrollY();
			if ( y > maxScrollY )
				y = maxScrollY;
		}
		
		if ( mDragType == DRAG_TYPE_SCROLL && mIsDraggedY )
		{
			mDragScrollY = y + (int)( mCurrentDragY - mDragY );
			y = computeDragScrollY( mCurrentDragY );
			animated = false;
		}
		
		// Animated moves run through the scrollers from the current offset, and computeScroll
		// steps them.
		if ( animated )
		{
			final int sx = getScrollX();
			final int sy = getScrollY();
			mScrollerX.startScroll( sx, x - sx );
			mScrollerY.startScroll( sy, y - sy );
		}
		else
			scrollTo( x, y );
		
		invalidate();
	}
	
	/**
	 * A change of the left or top inset shifts the offset by the difference, then the result is
	 * clamped to the new range. Example: top inset 0 → 50 at scroll Y 0 gives Y -50, which exposes
	 * the 50px inset above the content. When no move is needed, validateScroll still runs and
	 * stops any running scroller. Both paths animate only while attached.
	 */
	public final void setContentInset( int insetLeft, int insetTop, int insetRight, int insetBottom )
	{
		int x = getScrollX();
		if ( mContentInsetLeft != insetLeft )
			x += mContentInsetLeft - insetLeft;
		int y = getScrollY();
		if ( mContentInsetTop != insetTop )
			y += mContentInsetTop - insetTop;
		mContentInsetLeft = insetLeft;
		mContentInsetTop = insetTop;
		mContentInsetRight = insetRight;
		mContentInsetBottom = insetBottom;
		
		if ( x < -mContentInsetLeft )
			x = -mContentInsetLeft;
		else if ( x > computeMaxScrollX() )
			x = computeMaxScrollX();
		
		if ( y < -mContentInsetTop )
			y = -mContentInsetTop;
		else if ( y > computeMaxScrollY() )
			y = computeMaxScrollY();
		
		if ( x != getScrollX() || y != getScrollY() )
			scrollTo( x, y, mProxy.isAttachedToWindow() );
		else
			validateScroll( mProxy.isAttachedToWindow() );
	}
	
	/**
	 * Vertical fading edges are drawn at zero strength.
	 */
	@Override
	protected float
		getTopFadingEdgeStrength()
		{	return 0.0f;	}
	
		@Override
		protected float
		getBottomFadingEdgeStrength()
		{	return 0.0f;	}
		
		/**
		 * Ignored while paging is on.
		 */
		public final void enableDirectionLock( boolean shouldLock )
		{
			if ( mPagingEnabled )
				return;
			
			mDirectionLocked = shouldLock;
		}
		
		public final void enableScrolling( boolean scrolling )
		{
			mScrollingEnabled = scrolling;
		}
		
		/**
		 * Turning paging on also forces horizontal bouncing on and hides the horizontal scrollbar;
		 * turning it off restores neither.
		 */
		public final void enablePaging( boolean paging )
		{
			mPagingEnabled = paging;
			if ( paging )
			{
				mBouncesHorizontal = paging;
				setHorizontalScrollBarEnabled( false );
			}
		}
		
		public final void enableHorizontalBouncing( boolean bounces )
		{
			mBouncesHorizontal = bounces;
		}
		
		public final void enableVerticalBouncing( boolean bounces )
		{
			mBouncesVertical = bounces;
		}
		
		/**
		 * Content width plus the right inset, minus the view width, but never below the minimum
		 * -left inset. Example: content 300, insets 10 and 20, width 400: max(-10, -80) = -10, so
		 * short content cannot scroll.
		 */
		public final int computeMaxScrollX()
		{
			return Math.max( -mContentInsetLeft, mContentWidth + mContentInsetRight - mProxy.mBounds.right );
		}
		
		public final int computeMaxScrollY()
		{
			return Math.max( -mContentInsetTop, mContentHeight + mContentInsetBottom - mProxy.mBounds.bottom );
		}
		
		// Past the edges the content follows the finger at a third of its distance when bouncing.
		private final int computeDragScrollX( float toX )
		{
			// An axis that has not engaged stays at its drag-start offset.
			if ( !mIsDraggedX )
				return mDragScrollX;
			
			// Example: mDragX 100, start offset 0, left inset 0. A finger at 40 gives 60. A finger
			// at 160 gives -60, which becomes -20 when bouncing (a third of the overshoot) and 0
			// otherwise.
			int resultX = (int)( mDragX- toX + mDragScrollX );
			
			if ( resultX < -mContentInsetLeft )
				return mBouncesHorizontal ? -mContentInsetLeft - ( -mContentInsetLeft - resultX ) / 3 : -mContentInsetLeft;
			
			final int maxScrollX = computeMaxScrollX();
			
			if ( resultX > maxScrollX )
				return mBouncesHorizontal ? maxScrollX + ( resultX - maxScrollX ) / 3 : maxScrollX;
			
			return resultX;
		}
		
		/**
		 * Same rubber-band rule as computeDragScrollX, applied vertically with mBouncesVertical.
		 */
		private final int computeDragScrollY( float toY )
		{
			if ( !mIsDraggedY )
				return mDragScrollY;

			int resultY = (int)( mDragY - toY + mDragScrollY );			
			if ( resultY < -mContentInsetTop )
				return mBouncesVertical ? -mContentInsetTop - ( -mContentInsetTop - resultY ) / 3 : -mContentInsetTop;
			
			final int maxScrollY = computeMaxScrollY();
			
			if ( resultY > maxScrollY )
				return mBouncesVertical ? maxScrollY + ( resultY - maxScrollY ) / 3 : maxScrollY;
			
			return resultY;
		}
		
		/**
		 * Runs on ACTION_DOWN: it records the start point and offset and enters INTERCEPT only
		 * from NONE. If either scroller was still moving, both are stopped, the end of
		 * deceleration is reported, and the touch becomes a SCROLL drag at once on the axes that
		 * were moving, so catching a fling holds the content.
		 */
		private final void prepareDragging( final MotionEvent ev )
		{
			final float x = ev.getX();
			final float y = ev.getY();
			
			mActivePointerId = ev.getPointerId( 0 );
			
			mDragX = x;
			mDragY = y;
			
			if ( mDragType == DRAG_TYPE_NONE )
			{
				mIsDraggedX = false;
				mIsDraggedY = false;
				mDragType = DRAG_TYPE_INTERCEPT;
			}
			
			if ( !mScrollerX.isFinished() || !mScrollerY.isFinished() )
			{
				boolean wasDraggedX = !mScrollerX.isFinished();
				boolean wasDraggedY = !mScrollerY.isFinished();
				
				mScrollerX.abortAnimation();
				mScrollerY.abortAnimation();
				
				onDecelerateEnded( mProxy._nativePtr );
				
				mDragType = DRAG_TYPE_SCROLL;
				
				if ( wasDraggedX )
					mIsDraggedX = true;
				if ( wasDraggedY )
					mIsDraggedY = true;
			}
			
			mDragScrollX = getScrollX();
			mDragScrollY = getScrollY();
		}
		
		/**
		 * Tracked so dispatchTouchEvent can skip the drag logic while a child has claimed the
		 * gesture.
		 */
		@Override
		public void requestDisallowInterceptTouchEvent( boolean disallowIntercept )
		{
			mInterceptDisallowed = disallowIntercept;
			super.requestDisallowInterceptTouchEvent( disallowIntercept );
		}
		
		/**
		 * A disabled view takes no events. The drag logic runs on a copy after normal dispatch, so
		 * onInterceptTouchEvent sees the previous state, and a drag recognised on this event is
		 * intercepted from the next one on.
		 */
		@Override
		public boolean dispatchTouchEvent( MotionEvent ev )
		{
			if ( !isEnabled() )
				return false;
			
			if ( ev.getActionMasked() == MotionEvent.ACTION_DOWN )
				mInterceptDisallowed = false;
			
			MotionEvent interceptionEvent = MotionEvent.obtain( ev );
			boolean result = super.dispatchTouchEvent( ev );
			
			if ( !mInterceptDisallowed )
				handleInterceptionTouchEvent( interceptionEvent );
			interceptionEvent.recycle();
			
			return result;
		}
		
		/**
		 * Static scratch rect; each call, including recursive ones, reads it right after filling
		 * it.
		 */
		private final static Rect mTmpRect = new Rect();

		/**
		 * Hit-tests the children under x in parent coordinates, recursing into groups with x made
		 * relative to the child. It answers false as soon as a hit GalleryImageViewContainer
		 * reports it can scroll for -direction. An empty group, or no such hit, answers true, and
		 * this view may then take the drag.
		 */
		private static boolean canScrollHorizontallyFroyo( android.view.ViewGroup parent, int x, int direction )
		{
			final int childCount = parent.getChildCount();
			if ( childCount == 0 )
				return true;

			for ( int i = 0; i < childCount; i++ )
			{
				final View child = parent.getChildAt( i );
				child.getHitRect( mTmpRect );
				final int childLeft = mTmpRect.left;
				final int childRight = mTmpRect.right;

				if ( x >= childLeft && x < childRight )
				{
					if ( child instanceof GalleryImageViewContainer )
					{
						if ( ( (GalleryImageViewContainer)child ).mGalleryImageView.canScrollHorizontallyFroyo( -direction ) )
							return false;
					}
					else if ( child instanceof android.view.ViewGroup )
						if ( !canScrollHorizontallyFroyo( (android.view.ViewGroup)child, x - childLeft, direction ) )
							return false;
				}
			}
			return true;
		}

		/**
		 * Engages X once the horizontal movement passes the slop. The content must be wider than
		 * the view with insets, or bounce, and direction lock must not forbid it. Since
		 * scrollingWasIdle is captured before either axis is tried, both axes can engage on the
		 * same move. If a child can scroll that way, the state becomes CANCELLED instead of
		 * SCROLL.
		 */
		private final void turnOnXScrollDraggingIfNeeded( int absX, int viewX, int signedX, boolean scrollingWasIdle )
		{
			if ( !mIsDraggedX
				&& ( scrollingWasIdle || !mDirectionLocked || !mIsDraggedY )
				&& ( mBouncesHorizontal || ( mContentWidth + mContentInsetLeft + mContentInsetRight > mProxy.mBounds.right ) )
				&& absX > mTouchSlop )
			{
				mIsDraggedX = true;
				mDragType = canScrollHorizontallyFroyo( this, viewX, signedX ) ? DRAG_TYPE_SCROLL : DRAG_TYPE_CANCELLED;
			}
		}

		/**
		 * Same test for Y. In paging mode Y also cannot engage after X, and engaging it sets the
		 * state to NONE, so the drag logic ignores the rest of that gesture.
		 */
		private final void turnOnYScrollDraggingIfNeeded( int absY, boolean scrollingWasIdle )
		{
			if ( !mIsDraggedY
					&& ( scrollingWasIdle || !mDirectionLocked || !mIsDraggedX )
					&& ( mBouncesVertical || ( mContentHeight + mContentInsetTop + mContentInsetBottom > mProxy.mBounds.bottom ) )
					&& ( absY > mTouchSlop )
					&& ( !mPagingEnabled || !mIsDraggedX )
					)
			{
				mIsDraggedY = true;
				mDragType = mPagingEnabled ? DRAG_TYPE_NONE : DRAG_TYPE_SCROLL;
			}
		}
		
		/**
		 * Runs only while the gesture is still undecided and scrolling is enabled. The axis that
		 * moved more is tested first. When both pass the slop on one move, the second axis's
		 * decision is the one left in mDragType. In paging mode a mostly horizontal move blocks Y.
		 */
		private final void turnOnScrollDraggingIfNeeded( final float x, final float y )
		{
			if ( mDragType == DRAG_TYPE_SCROLL
				|| mDragType == DRAG_TYPE_CANCELLED
				|| !mScrollingEnabled )
				return;
			
			final boolean scrollingWasIdle = ( !mIsDraggedX && !mIsDraggedY );
			
			final int signedInterceptX = (int)( x - mDragX );
			
			final int absX = Math.abs( signedInterceptX );
			final int absY = (int)Math.abs( y - mDragY );
			
			if ( absX > absY )
			{
				// Drag start point plus start offset gives the touch position in content
				// coordinates for the child hit test.
				turnOnXScrollDraggingIfNeeded( absX, (int)(mDragX + mDragScrollX), signedInterceptX, scrollingWasIdle );
				turnOnYScrollDraggingIfNeeded( absY, scrollingWasIdle );
			}
			else
			{
				turnOnYScrollDraggingIfNeeded( absY, scrollingWasIdle );
				turnOnXScrollDraggingIfNeeded( absX, (int)(mDragX + mDragScrollX), signedInterceptX, scrollingWasIdle );
			}
		}
		
		/**
		 * Edge-flagged downs are ignored. Velocity is sampled for every event, cleared on down,
		 * and released on up or cancel.
		 */
		private final void handleInterceptionTouchEvent( final MotionEvent ev )
		{
			if ( ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0 )
				return;
			
			if ( mVelocityTracker == null )
				mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement( ev );
			
			final int action = ev.getAction();
			
			switch ( action & MotionEvent.ACTION_MASK )
			{
				case MotionEvent.ACTION_DOWN:
				{
					// Clearing drops samples left from an earlier gesture before this down is
					// recorded again.
					mVelocityTracker.clear();
					mVelocityTracker.addMovement( ev );
					prepareDragging( ev );
					
					// A caught animation starts the drag on the down itself. The proxy gets a
					// cancel, ancestors are stopped from intercepting, and native code hears that
					// dragging began.
					if ( mDragType == DRAG_TYPE_SCROLL )
					{
						MotionEvent cancelEvent = MotionEvent.obtain( ev );
						cancelEvent.setAction( MotionEvent.ACTION_CANCEL );
						mProxy.handleTouchEvent( cancelEvent );
						cancelEvent.recycle();
						getParent().requestDisallowInterceptTouchEvent( true );
						
						onDraggingBegan( mProxy._nativePtr );
					}
					
				} break;
				
				case MotionEvent.ACTION_MOVE:
				{
					// NONE after a paging Y engage, or CANCELLED when a child owns the horizontal
					// move: the drag logic stops here.
					if ( mDragType == DRAG_TYPE_NONE || mDragType == DRAG_TYPE_CANCELLED )
						break;
					
					final int pointerIndex = ev.findPointerIndex( mActivePointerId );
					final float x = ev.getX( pointerIndex );
					final float y = ev.getY( pointerIndex );
					mCurrentDragX = x;
					mCurrentDragY = y;
					
					final boolean wasIntercepting = ( mDragType == DRAG_TYPE_INTERCEPT );
					
					turnOnScrollDraggingIfNeeded( x, y );
					
					// The first move that turns INTERCEPT into SCROLL does the same hand-off once;
					// after that each move only follows the finger.
					if ( mDragType == DRAG_TYPE_SCROLL )
					{
						if ( wasIntercepting )
						{
							MotionEvent cancelEvent = MotionEvent.obtain( ev );
							cancelEvent.setAction( MotionEvent.ACTION_CANCEL );
							mProxy.handleTouchEvent( cancelEvent );
							cancelEvent.recycle();
							getParent().requestDisallowInterceptTouchEvent( true );
							
							onDraggingBegan( mProxy._nativePtr );
						}
						
						scrollTo( computeDragScrollX( x ), computeDragScrollY( y ) );
					}
					
				} break;
				
				// The content is first placed under the finger. Then each engaged axis picks a
				// target: the nearest edge when past it, a fling when the velocity reaches the
				// minimum, or the nearest page in paging mode.
				case MotionEvent.ACTION_UP:
				{
					if ( mDragType == DRAG_TYPE_SCROLL )
					{
						getParent().requestDisallowInterceptTouchEvent( false );
						final int pointerIndex = ev.findPointerIndex( mActivePointerId );
						final float x = ev.getX( pointerIndex );
						final float y = ev.getY( pointerIndex );
						mCurrentDragX = x;
						mCurrentDragY = y;
						
						final int toX = computeDragScrollX( x );
						final int toY = computeDragScrollY( y );
						
						scrollTo( toX, toY );
						invalidate();
						
						final VelocityTracker velocityTracker = mVelocityTracker;
						velocityTracker.computeCurrentVelocity( 1000, mMaximumVelocity );
						
						final Overscroller scrollerX = mScrollerX;
						final int minX = -mContentInsetLeft;
						final int maxX = computeMaxScrollX();
						final Overscroller scrollerY = mScrollerY;
						final int minY = -mContentInsetTop;
						final int maxY = computeMaxScrollY();
						
						int deltaX = 0, duration = Overscroller.DEFAULT_DURATION, deltaY = 0, durationY = Overscroller.DEFAULT_DURATION;
						boolean validated = false, flingX = false, flingY = false;
						
						if ( mIsDraggedX )
						{
							if ( toX < minX )
							{
								deltaX = minX - toX;
								validated = true;
							}
							else if ( toX > maxX )
							{
								deltaX = maxX - toX;
								validated = true;
							}
							else
							{
								final int initialX = (int)velocityTracker.getXVelocity();
								
								if ( !mPagingEnabled )
								{
									if ( Math.abs( initialX ) >= mMinimumVelocity )
									{
										deltaX = scrollerX.computeFlingDelta( -initialX );
										duration = scrollerX.computeFlingDuration( -initialX );
										flingX = true;
										validated = true;
									}
								}
								else
								{
									// Pages are multiples of the view width. Example: width 400,
									// toX 520 gives page start 400, leaving a 120px remainder. A
									// slow release with that remainder stays at 400. A fast
									// release, or a remainder over 200, goes to 800 unless the
									// velocity is positive. The result is clamped to [0, maxX]. A
									// fast release moving 280px at 2000 px/s takes min(280, 350) =
									// 280ms.
									final int pageWidth = mProxy.mBounds.right;
									int pageIndex = toX / pageWidth;
									int scrollX = pageIndex * pageWidth;
									
									if ( Math.abs( initialX ) >= mMinimumVelocity || Math.abs( toX - scrollX ) > pageWidth / 2 )
										scrollX += initialX > 0 ? 0 : pageWidth;
									
									if ( scrollX < 0 )
										scrollX = 0;
									else if ( scrollX > maxX )
										scrollX = maxX;
									
									if ( Math.abs( initialX ) >= mMinimumVelocity )
										duration = Math.min( Math.abs( scrollX - toX ) * 2000 / Math.abs( initialX ), 350 );
									
									validated = ( scrollX != toX );
									deltaX = scrollX - toX;
								}
							}
						}
						
						if ( mIsDraggedY )
						{
							final int initialY = (int)velocityTracker.getYVelocity( mActivePointerId );
							
							if ( toY < minY )
							{
								deltaY = minY - toY;
								validated = true;
							}
							else if ( toY > maxY )
							{
								deltaY = maxY - toY;
								validated = true;
							}
							else if ( Math.abs( initialY ) >= mMinimumVelocity )
							{
								deltaY = scrollerY.computeFlingDelta( -initialY );
								durationY = scrollerY.computeFlingDuration( -initialY );
								flingY = true;
								validated = true;
							}
						}
						
						// Native code gets two calls: first whether an animation follows, then the
						// proposed final offset in mSizeTmp, which it may overwrite. The deltas
						// are recomputed from what comes back. Example: toX 100 with a fling delta
						// of 300 proposes 400; if native code returns 350, X animates 250.
						onDraggingEnded( mProxy._nativePtr, validated );
						
						mSizeTmp.width = deltaX + toX;
						mSizeTmp.height = deltaY + toY;
						
						onDraggingEnded( mProxy._nativePtr, mSizeTmp );
						
						deltaX = (int)mSizeTmp.width - toX;
						deltaY = (int)mSizeTmp.height - toY;
						
						// A zero delta starts nothing, leaving that axis finished.
						if ( deltaX != 0 )
							scrollerX.startScroll( flingX ? Overscroller.MODE_FLING : Overscroller.MODE_SCROLL, toX, deltaX, duration, minX, maxX, mBouncesHorizontal );
						if ( deltaY != 0 )
							scrollerY.startScroll( flingY ? Overscroller.MODE_FLING : Overscroller.MODE_SCROLL, toY, deltaY, durationY, minY, maxY, mBouncesVertical );
						
						invalidate();
					}
					
					if ( mVelocityTracker != null )
					{
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					
					mActivePointerId = INVALID_POINTER;
					mDragType = DRAG_TYPE_NONE;
					
				} break;
				
				// The content is placed at the last finger position, then validateScroll animates
				// it back into range with no fling. Native code is told the outcome and the
				// scrollers' final values, and any value it rewrites is applied through setFinal.
				case MotionEvent.ACTION_CANCEL:
				{
					if ( mDragType == DRAG_TYPE_SCROLL )
					{
						getParent().requestDisallowInterceptTouchEvent( false );
						final int pointerIndex = ev.findPointerIndex( mActivePointerId );
						// The active pointer may be missing from a cancel event, so the primary
						// pointer's position is used instead.
						final float x = pointerIndex >= 0 ? ev.getX( pointerIndex ) : ev.getX();
						final float y = pointerIndex >= 0 ? ev.getY( pointerIndex ) : ev.getY();
						
						scrollTo( computeDragScrollX( x ), computeDragScrollY( y ) );
						
						final boolean validated = validateScroll( true );
						onDraggingEnded( mProxy._nativePtr, validated );
						
						final Overscroller scrollerX = mScrollerX;
						final Overscroller scrollerY = mScrollerY;
						mSizeTmp.width = scrollerX.isFinished() ? getScrollX() : scrollerX.getFinal();
						mSizeTmp.height = scrollerY.isFinished() ? getScrollY() : scrollerY.getFinal();
						
						onDraggingEnded( mProxy._nativePtr, mSizeTmp );
						
						if ( !scrollerX.isFinished() )
							scrollerX.setFinal( (int)mSizeTmp.width );
						if ( !scrollerY.isFinished() )
							scrollerY.setFinal( (int)mSizeTmp.height );
					}
					
					if ( mVelocityTracker != null )
					{
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					
					mActivePointerId = INVALID_POINTER;
					mDragType = DRAG_TYPE_NONE;
					
				} break;
				
				case MotionEvent.ACTION_POINTER_UP:
				{
					onSecondaryPointerUp( ev );
					
				} break;
				
			}	//	switch ( action & MotionEvent.ACTION_MASK )
		}
		
		/**
		 * Children lose the stream only while this view owns a drag; that state is set in
		 * handleInterceptionTouchEvent after each dispatch.
		 */
		@Override
		public boolean onInterceptTouchEvent( MotionEvent ev )
		{
			if ( !mScrollingEnabled )
				return false;
			
			return ( mDragType == DRAG_TYPE_SCROLL );
		}
		
		/**
		 * Outside an owned or cancelled drag, events go to the proxy; during one they are
		 * swallowed. Returning true keeps the rest of the gesture coming here.
		 */
		@Override
		public boolean onTouchEvent( MotionEvent ev )
		{
			if ( ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0 )
				return false;
			
			if ( mVelocityTracker == null )
				mVelocityTracker = VelocityTracker.obtain();
			
			mVelocityTracker.addMovement( ev );
			
			final int action = ev.getAction();
			
			switch ( action & MotionEvent.ACTION_MASK )
			{
				case MotionEvent.ACTION_DOWN:
				{
					if ( mDragType != DRAG_TYPE_SCROLL && mDragType != DRAG_TYPE_CANCELLED )
						mProxy.handleTouchEvent( ev );
					
				} break;
				
				case MotionEvent.ACTION_MOVE:
				{
					if ( mDragType != DRAG_TYPE_SCROLL && mDragType != DRAG_TYPE_CANCELLED )
						mProxy.handleTouchEvent( ev );
					
				} break;
				
				case MotionEvent.ACTION_UP:
				{
					if ( mDragType != DRAG_TYPE_SCROLL && mDragType != DRAG_TYPE_CANCELLED )
						mProxy.handleTouchEvent( ev );
					
				} break;
				
				case MotionEvent.ACTION_CANCEL:
				{
					if ( mDragType != DRAG_TYPE_SCROLL && mDragType != DRAG_TYPE_CANCELLED )
						mProxy.handleTouchEvent( ev );
					
				} break;
				
				case MotionEvent.ACTION_POINTER_UP:
				{
					onSecondaryPointerUp( ev );
					
				} break;
				
			}	// switch ( action & MotionEvent.ACTION_MASK )
			
			return true;
		}
		
		/**
		 * When the tracked finger lifts, tracking moves to index 1 if the lifted one was index 0,
		 * else to index 0.
		 */
		private final void onSecondaryPointerUp( final MotionEvent ev )
		{
			final int pointerIndex = ( ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK ) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pointerId = ev.getPointerId( pointerIndex );
			if ( pointerId == mActivePointerId )
			{
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId( newPointerIndex );
				// The drag origin moves with the finger change, so the content stays where it is.
				mDragX += ev.getX( newPointerIndex ) - ev.getX( pointerIndex );
				mDragY += ev.getY( newPointerIndex ) - ev.getY( pointerIndex );
				mCurrentDragX = ev.getX( newPointerIndex );
				mCurrentDragY = ev.getY( newPointerIndex );
				// The old samples belong to the lifted finger, so they are discarded.
				if ( mVelocityTracker != null )
					mVelocityTracker.clear();
			}
		}
		
		/**
		 * Runs as part of drawing. It steps each running scroller, keeps the current offset on an
		 * idle axis, and applies both offsets together. On the frame where the last animation
		 * ends, onDecelerateEnded is posted to Native.thread_mainHandler to run later.
		 */
		@Override
		public void computeScroll()
		{
			boolean needsInvalidate = false;
			
			final int x;
			if ( mScrollerX.computeScrollOffset() )
			{
				x = mScrollerX.getCurr();
				needsInvalidate = true;
			}
			else
				x = getScrollX();
			
			final int y;
			if ( mScrollerY.computeScrollOffset() )
			{
				y = mScrollerY.getCurr();
				needsInvalidate = true;
			}
			else
				y = getScrollY();
			
			if ( needsInvalidate )
			{
				scrollTo( x, y );
				invalidate();
				
				if ( mScrollerX.isFinished() && mScrollerY.isFinished() )
					Native.thread_mainHandler.post( new Runnable()
					{
						@Override
						public void run()
						{
							onDecelerateEnded( mProxy._nativePtr );
						}
					});
			}
		}
	
	/**
	 * Stops both scrollers and pulls an out-of-range offset back into [-inset, max] per axis. When
	 * animated, it starts scroller moves and returns true only if one was needed. Otherwise it
	 * jumps and returns whether it moved. Example: scroll Y 900 with max 700 animates -200 and
	 * returns true.
	 */
	public final boolean validateScroll( boolean animated )
	{
		mScrollerX.abortAnimation();
		int sx = getScrollX();
		int x;
		if ( sx < -mContentInsetLeft )
			x = -mContentInsetLeft;
		else
		{
			x = computeMaxScrollX();
			
			// An in-range offset is kept; anything beyond the maximum snaps to it.
			if ( sx <= x )
				x = sx;
		}
		
		mScrollerY.abortAnimation();
		int sy = getScrollY();
		int y;
		if ( sy < -mContentInsetTop )
			y = -mContentInsetTop;
		else
		{
			y = computeMaxScrollY();
			
			if ( sy <= y )
				y = sy;
		}
		
		boolean validated = true;
		
		if ( animated )
		{
			validated = false;
			
			if ( x != sx )
			{
				mScrollerX.startScroll( sx, x - sx );
				invalidate();
				validated = true;
			}
			if ( y != sy )
			{
				mScrollerY.startScroll( sy, y - sy );
				invalidate();
				validated = true;
			}
		}
		else if ( x != sx || y != sy )
		{
			scrollTo( x, y );
			invalidate();
		}
		else
			validated = false;
		
		return validated;
	}
}
