/*
 * Hosts an activity's shared toolbar together with one designated root child view, and sizes and
 * positions both according to the activity's root view style. The constructor takes the toolbar
 * from the ActionBarActivity, registers this view as the toolbar holder and copies the activity's
 * current toolbar offset. onMeasure works out how much height the status bar and toolbar take for
 * the style, and onLayout reuses the status-bar height that onMeasure stored, so a measure pass
 * must come before each layout. Only the child held in mRootView is pushed below that reserved
 * space; every other non-toolbar child fills the whole view.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.evdavia.mwl.ViewAbstract;
import com.evdavia.mwl.ViewProxy;

public class NavigationFragmentView extends ViewGroup implements ActionBarActivity.ToolbarHolder, ViewAbstract {
    public final NavigationFragmentViewProxy mProxy;
    private final int mStyle;
    /**
     * True once mToolbarOffsetY holds a real value: a non-zero offset from the activity, a call to
     * setToolbarOffset, or the first layout pass.
     */
    private boolean mToolbarOffsetYInitialized = false;
    private int mToolbarOffsetY = 0;
    /**
     * Status-bar height reserved by the last measure pass; it is non-zero only for STYLE_TOOLBAR,
     * and onLayout starts its top offset from it.
     */
    private int mStatusBarDecorHeight = 0;
    private Toolbar mToolbar;
    /**
     * The only child that is shifted below the toolbar; NavigationFragmentViewProxy.setRootView
     * assigns it.
     */
    public View mRootView = null;

    public NavigationFragmentView(Context context, long nativePtr) {
        super(context);
        ActionBarActivity activity = (ActionBarActivity) context;
        mStyle = activity.mRootViewStyle;
        mToolbar = activity.mToolbar;
        mProxy = new NavigationFragmentViewProxy(this, nativePtr);

        if (mToolbar != null) {
            this.addView(mToolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            activity.setupToolbarHolder(this);
            // A zero offset counts as not yet known, so onLayout derives the offset from the
            // status bar height on the first pass.
            if (0 != (mToolbarOffsetY = activity.getToolbarOffsetY())) {
                mToolbarOffsetYInitialized = true;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int reservedHeight = 0;
        // Reset on every pass so that styles without a status-bar reservation leave zero for
        // onLayout.
        mStatusBarDecorHeight = 0;
        // Form styles let the toolbar be at most the action bar height, and only STYLE_FORM
        // reserves that height; the overlay form lets the root view run underneath the toolbar.
        if (mStyle == ActivityRootView.STYLE_FORM || mStyle == ActivityRootView.STYLE_FORM_TOOLBAR_OVERLAY) {
            mToolbar.measure( MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) , MeasureSpec.makeMeasureSpec((int)NativeHelpers.getActionBarHeight(), MeasureSpec.AT_MOST));
            if (mStyle == ActivityRootView.STYLE_FORM) {
                reservedHeight += mToolbar.getMeasuredHeight();
            }
        } else if (mStyle == ActivityRootView.STYLE_TOOLBAR || mStyle == ActivityRootView.STYLE_TOOLBAR_FULLSCREEN) {
            if (mStyle == ActivityRootView.STYLE_TOOLBAR) {
                mStatusBarDecorHeight = (int) NativeHelpers.getStatusBarHeight();
                reservedHeight += mStatusBarDecorHeight;
            }

            if (mToolbar != null) {
                int actionBarHeight = (int)NativeHelpers.getActionBarHeight();
                mToolbar.measure( MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) , MeasureSpec.makeMeasureSpec(actionBarHeight, MeasureSpec.EXACTLY));
                if (mStyle == ActivityRootView.STYLE_TOOLBAR) {
                    reservedHeight += actionBarHeight;
                }
            }
        }

        // The proxy is told the final size before the children are measured.
        mProxy.onMeasure(width, height, false);
        setMeasuredDimension(width, height);

        for (int i = 0, count = getChildCount(); i < count; ++i) {
            final View child = getChildAt(i);
            if (child != mToolbar) {
                if (child == mRootView) {
                    // OR-ing the size with the mode builds the same spec as makeMeasureSpec, as
                    // long as the size fits in the low 30 bits.
                    child.measure(width | MeasureSpec.EXACTLY, (height - reservedHeight) | MeasureSpec.EXACTLY);
                }
                else {
                    child.measure(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The top offset mirrors the reservation in onMeasure: the status bar height, plus the
        // toolbar height for STYLE_TOOLBAR and STYLE_FORM.
        int topOffset = mStatusBarDecorHeight;
        if (mToolbar != null) {
            if (!mToolbarOffsetYInitialized) {
                // The first layout without a known offset places the toolbar below the status bar
                // for toolbar styles; form styles keep it at 0.
                if (mStyle == ActivityRootView.STYLE_TOOLBAR || mStyle == ActivityRootView.STYLE_TOOLBAR_FULLSCREEN) {
                    mToolbarOffsetY = (int) NativeHelpers.getStatusBarHeight();
                }
                mToolbarOffsetYInitialized = true;
            }

            int height = mToolbar.getMeasuredHeight();
            mToolbar.layout(0, mToolbarOffsetY, right - left, mToolbarOffsetY + height);
            if (mStyle == ActivityRootView.STYLE_TOOLBAR || mStyle == ActivityRootView.STYLE_FORM) {
                topOffset += height;
            }
        }

        for (int i = 0, count = getChildCount(); i < count; ++i) {
            final View child = getChildAt(i);
            if (child != mToolbar) {
                int childTopOffset = 0;
                if (child == mRootView) {
                    childTopOffset = topOffset;
                }
                // Each child reaches the bottom of this view; the height is clamped to 0 when the
                // top offset is larger than the view.
                int h = bottom - top - childTopOffset;
                if (h < 0) {
                    h = 0;
                }
                child.layout(0, childTopOffset, right - left, childTopOffset + h);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        // The action bar height can differ in the new configuration, so both the minimum height
        // and the layout params of the toolbar are updated before the base handling runs.
        if (mToolbar != null) {
            int actionBarHeight = (int)NativeHelpers.getActionBarHeight();
            mToolbar.setMinimumHeight(actionBarHeight);
            ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
            layoutParams.height = actionBarHeight;
            mToolbar.setLayoutParams(layoutParams);
        }

        super.onConfigurationChanged(configuration);
    }

    @Override
    public void setToolbarOffset(int offset) {
        // Marked as initialized even when the value is unchanged, so that onLayout will not
        // replace an offset that was set explicitly.
        mToolbarOffsetYInitialized = true;
        if (offset == mToolbarOffsetY) {
            return;
        }
        mToolbarOffsetY = offset;
        if (mToolbar != null) {
            requestLayout();
        }
    }

    @Override
    public ViewProxy<?> getStub() {
        return mProxy;
    }

    @Override
    public void readdView(ViewProxy<?> child, int index) {
        View view = child.mView;
        detachViewFromParent(view);
        attachViewToParent(view, index, view.getLayoutParams());
    }

    @Override
    public int getMinimumHeight() {
        // Reports the larger of the minimum height and the background's minimum height.
        return super.getSuggestedMinimumHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled view returns false, so none of its children receive touches.
        if (!isEnabled()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setStatusBarOverlayHidden(boolean hidden) {
        //  Intentionally left unimplemented
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mProxy.didAttachToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mProxy.didDetachFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Pending proxy animations are finished as soon as the view is hidden or gone.
        if (visibility == INVISIBLE || visibility == GONE) {
            mProxy.finishAllAnimations();
        }
    }

}
