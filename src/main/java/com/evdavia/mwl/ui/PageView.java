/*
 * Wraps a ViewPager whose pages are fragments supplied by native code through the static native
 * methods. The adapter is created lazily in onAttachedToWindow. Without a host fragment it is a
 * TabAdapter over the activity's support fragment manager; otherwise it is the custom Adapter over
 * the fragment's child manager, which wraps each page view with side margins. A page requested
 * before the adapter exists is kept in mPageIndexToSelect and applied on attach, and the current
 * page is saved again on detach. The page change listener reports scroll progress and primary page
 * changes to native. ViewPagerExt adds side peeking and a switch that turns off swipe paging.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.ViewGroup;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PageView extends ViewGroup {
    public static final int STANDALONE_USAGE_TYPE = 0;
    public static final int TABBED_USAGE_TYPE = 1;

    public static final int SCROLL_DIRECTION_NONE = 0;
    public static final int SCROLL_DIRECTION_FROM_LEFT_TO_RIGHT = 1;
    public static final int SCROLL_DIRECTION_FROM_RIGHT_TO_LEFT = 2;

    // Shared counter that gives each PageView's pager its own id; Adapter adds fragments to
    // container.getId(), so every pager needs a distinct container id.
    private static int NEXT_VIEW_PAGER_ID = 0x2001;

    private final androidx.fragment.app.Fragment mFragment;
    public final ViewPagerExt mViewPager;
    public PagerAdapter mAdapter;

    // Page to select once the adapter exists; -1 means none is pending.
    public int mPageIndexToSelect = -1;
    public boolean mFirstPageAvailable = false;
    public boolean mLastPageAvailable = false;
    // Set by PageViewProxy.reloadPages while the data set changes, so that scrolling caused by the
    // reload is not reported as a selection.
    public boolean mOnPrimaryPageSelectedSuspended = false;

    // Last page seen as settled by the scroll listener; it starts at 0, so page 0 is not reported
    // until the pager moves away from it and back.
    private int mCurrentPageIndex = 0;
    // Non-null only when the custom Adapter is used; onDetachedFromWindow checks it.
    private FragmentManager mDetachingFragmentManager = null;
    private List<androidx.fragment.app.Fragment> mDetachedFragments = null;

    public static native int native_getNumberOfPages(long nativePtr);
    public static native Fragment native_getFragment(long nativePtr, int pageIndex, long discardedNativePtr);
    public static native void native_fragmentDestroyed(long nativePtr, long fragmentNativePtr);
    public static native int native_getPageIndex(long nativePtr, long fragmentNativePtr);

    public static native void native_onPrimaryPageScrolled(long nativePtr, int position, float positionOffset);

    public static native void native_onPrimaryPageSelected(long nativePtr, int position);

    private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Offsets within 0.001 of a whole page are folded into the next or previous position.
            // Example: position 2 with offset 0.9995 becomes position 3 with offset -0.0005, which
            // then counts as settled on page 3.
            if (positionOffset > 0.999) {
                position = position + 1;
                positionOffset = positionOffset - 1;
            }
            else if (positionOffset < -0.999) {
                position = position - 1;
                positionOffset = positionOffset + 1;
            }

            // A primary page change is sent once per new index, and only when the pager is
            // settled, the index is in range and reporting is not suspended. The index is still
            // updated while suspended, so a suppressed change is not reported later.
            if (Math.abs(positionOffset) < 0.001 && position != mCurrentPageIndex) {
                mCurrentPageIndex = position;
                if (mAdapter != null && !mOnPrimaryPageSelectedSuspended && position >= 0 &&
                        position < mAdapter.getCount()) {
                    native_onPrimaryPageSelected(PageView.this.mStub._nativePtr, position);
                }
            }
            native_onPrimaryPageScrolled(PageView.this.mStub._nativePtr, position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            //  Intentionally left unimplemented
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, native receives the resting item with a zero offset.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                native_onPrimaryPageScrolled(PageView.this.mStub._nativePtr, PageView.this.mViewPager.getCurrentItem(), 0.0f);
            }
        }
    };

    PageView(Context context, androidx.fragment.app.Fragment fragment, long nativePtr, float sidePadding) {
        super(context);
        // The proxy is set up first because the listener and the adapters read mStub._nativePtr.
        this.initialize(new PageViewProxy(this, nativePtr));

        mFragment = fragment;

        mViewPager = new ViewPagerExt(context, sidePadding);
        mViewPager.setId(NEXT_VIEW_PAGER_ID);
        NEXT_VIEW_PAGER_ID++;
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        this.addView(mViewPager);
    }

    @Override
    protected void onAttachedToWindow() {
        // An adapter is built only when none exists; on a tablet, onDetachedFromWindow drops the
        // Adapter, so the next attach rebuilds it.
        if (mAdapter == null) {
            if (mFragment == null) {
                FragmentActivity activity = (FragmentActivity)getContext();
                mAdapter = new TabAdapter(activity.getSupportFragmentManager());
            }
            else  {
                mDetachingFragmentManager = mFragment.getChildFragmentManager();
                mAdapter = new Adapter(mDetachingFragmentManager);
            }
            mViewPager.setAdapter(mAdapter);
            if (mPageIndexToSelect >= 0) {
                int pageIndex = mPageIndexToSelect;
                // The pending index is cleared before the jump, and the jump is made without
                // animation.
                mPageIndexToSelect = -1;
                mViewPager.setCurrentItem(pageIndex, false);
            }
        }
        // ensure there is a measure pass.
        mViewPager.requestLayout();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The current page is remembered unless a requested page is still unapplied, so
        // reattaching restores the same page.
        if (mPageIndexToSelect < 0) {
            mPageIndexToSelect = mViewPager.getCurrentItem();
        }
        // On tablets, pages owned by the child fragment manager are released by removing the
        // adapter.
        if (Application.mIsTablet && mDetachingFragmentManager != null) {
            // Drop the adapter so the pages are detached from the current FragmentManager.
            mAdapter = null;
            mViewPager.setAdapter(null);
        }

        super.onDetachedFromWindow();
    }

    // Page fragments and the page count both come from native on demand; fragment handling is left
    // to FragmentPagerAdapter.
    public class TabAdapter extends FragmentPagerAdapter {
        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return native_getFragment(mStub._nativePtr, position, 0);
        }

        @Override
        public void destroyItem(@NonNull android.view.ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return native_getNumberOfPages(mStub._nativePtr);
        }
    }

    // Groups the fragment adds and removes of one pager update into a single transaction that is
    // committed in finishUpdate. It also wraps every page view so that the content is inset by the
    // pager's side padding.
    public class Adapter extends PagerAdapter implements Fragment.ViewHierarchyTransformer {
        private final FragmentManager mFragmentManager;
        private FragmentTransaction mCurTransaction = null;
        private Fragment mCurrentPrimaryItem = null;

        public Adapter(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        @NonNull
        @Override
        public View onCreateView(View view) {
            // Full-size wrapper whose child has horizontal margins equal to the side padding;
            // together with the negative page margin, this lets neighbouring pages show at the
            // edges.
            RelativeLayout wrapper = new RelativeLayout(view.getContext());
            wrapper.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(mViewPager.mSidePadding, 0, mViewPager.mSidePadding, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            wrapper.addView(view, lp);
            return wrapper;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // A fragment is fetched from native for every instantiation. Its menu and user-visible
            // hint stay off until setPrimaryItem makes it primary.
            final Fragment fragment = native_getFragment(mStub._nativePtr, position, 0);
            fragment.setViewHierarchyTransformer(this);
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);

            mCurTransaction.add(container.getId(), fragment);
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull android.view.ViewGroup container, int position, @NonNull Object object) {
            final Fragment fragment = (Fragment)object;

            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            mCurTransaction.remove(fragment);
            // Native is told about the destruction straight away, even though the removal is only
            // committed in finishUpdate.
            native_fragmentDestroyed(mStub._nativePtr, fragment.mNativePtr);
        }
        @Override
        public void startUpdate(@NonNull android.view.ViewGroup container) {}
        @Override
        public void setPrimaryItem(@NonNull android.view.ViewGroup container, int position, @NonNull Object object) {
            Fragment fragment = (Fragment)object;

            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setMenuVisibility(false);
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }
                mCurrentPrimaryItem = fragment;
            }
        }
        @Override
        public void finishUpdate(@NonNull android.view.ViewGroup container) {
            if (mCurTransaction != null) {
                // If the manager is already destroyed, the queued transaction is dropped.
                // Otherwise pending transactions run at once, so the page views exist before the
                // pager matches them with isViewFromObject.
                if (!mFragmentManager.isDestroyed()) {
                    mCurTransaction.commitAllowingStateLoss();
                    mCurTransaction = null;
                    mFragmentManager.executePendingTransactions();
                }
                else {
                    mCurTransaction = null;
                }
            }
        }
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return ((Fragment)object).getView() == view;
        }
        @Override
        public int getCount() {
            return native_getNumberOfPages(mStub._nativePtr);
        }
        @Override
        public int getItemPosition(@NonNull Object object) {
            Fragment fragment = (Fragment)object;
            // A negative index from native becomes POSITION_NONE, which makes the pager destroy
            // that page after notifyDataSetChanged.
            int position = native_getPageIndex(mStub._nativePtr, fragment.mNativePtr);
            if (position < 0) {
                position = POSITION_NONE;
            }

            return position;
        }
    }

    public static class ViewPagerExt extends ViewPager {
        public int mSidePadding = 0;
        public boolean mPagingBySwipeEnabled = true;

        public ViewPagerExt(final Context context, float sidePadding) {
            super(context);

            // Child clipping is turned off so that neighbouring pages can draw inside the padding
            // area.
            mSidePadding = (int)sidePadding;
            this.setClipChildren(false);

            // Pages overlap by twice the side padding. Example: width 400 and padding 40 give
            // pages 320 apart; page 0's content spans 40 to 360, and page 1's content starts at
            // 360, so 40 px of it show at the right edge.
            int pageMargin = -2 * mSidePadding;
            if (getPageMargin() != pageMargin) {
                setPageMargin(pageMargin);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            if (w != oldW) {
                // Every page that can be partly visible must be kept alive. Example: w 400 and
                // padding 40 give pageWidth 320 and a limit of ceil(400/320) = 2; a page width of
                // 0 or less keeps the limit at 1.
                int pageWidth = w - 2 * mSidePadding;
                // Suppose pageWidth * offscreenPageLimit + 2 * mSidePadding >= w
                int offscreenPageLimit = 1;
                if (pageWidth > 0) {
                    offscreenPageLimit = (int)Math.ceil(w / (float)pageWidth);
                }

                if (getOffscreenPageLimit() != offscreenPageLimit) {
                    setOffscreenPageLimit(offscreenPageLimit);
                }
            }
        }
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // With swipe paging off, the pager neither intercepts nor handles touches, so touches
            // go to the pages, while setCurrentItem still changes pages.
            if (mPagingBySwipeEnabled) {
                return super.onTouchEvent(ev);
            }
            else {
                return false;
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (mPagingBySwipeEnabled) {
                return super.onInterceptTouchEvent(ev);
            }
            else {
                return false;
            }
        }
    }
}
