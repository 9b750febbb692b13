/*
 * Lays out the content area of the drawer screen. Its children are a full-size frame with the
 * caller's id that receives the content fragment, a status bar background strip and, when the
 * activity has one, the activity's toolbar. onMeasure and onLayout compute the same contentTop:
 * status bar height plus toolbar height, or 0 in the fullscreen and overlay toolbar styles, where
 * content runs beneath both. The activity moves the toolbar and hides the strip through the
 * ToolbarHolder methods. The strip color is the theme's colorPrimaryDark, lightened per channel.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.evdavia.mwl.libui.MaterialTabHost;

// content view
public class DrawerRootContentView extends android.view.ViewGroup implements ActionBarActivity.ToolbarHolder {

    /**
     * Root view style chosen by the activity; it decides whether content starts below the status
     * bar and toolbar.
     */
    private final int mStyle;
    private Toolbar mToolbar = null;
    /**
     * Children equal to this view are skipped by the content measure and layout loops.
     */
    public MaterialTabHost mTabHost = null;
    /**
     * Becomes true once an offset is known: from a nonzero activity value, from any
     * setToolbarOffset call, or at the first layout, which falls back to the status bar height.
     */
    private boolean mToolbarOffsetYInitialized = false;
    private int mToolbarOffsetY = 0;
    private final View mStatusBarBackgroundView;

    public DrawerRootContentView(Context context, int style, int contentViewId) {
        super(context);
        mStyle = style;
        ActionBarActivity activity = (ActionBarActivity)context;
        // The toolbar is the activity's own view, and addView below requires that it has no parent
        // at this point.
        mToolbar = activity.mToolbar;

        // add main content frame
        FrameLayout contentView = new FrameLayout(activity);
        contentView.setId(contentViewId);
        addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // add background view
        int themeColor = getThemeColorPrimaryDark(context);
        int themeColorR = (themeColor >> 16) & 0xff;
            // Each channel is multiplied by 4/3 with integer division and capped at 255; for
            // example 48 becomes 64 and 200 becomes 266, which is capped to 255. Alpha is then
            // forced to opaque.
            themeColorR = (themeColorR * 4) / 3;
            if (themeColorR > 255) themeColorR = 255;
        int themeColorG = (themeColor >> 8) & 0xff;
            themeColorG = (themeColorG * 4) / 3;
            if (themeColorG > 255) themeColorG = 255;
        int themeColorB = themeColor & 0xff;
            themeColorB = (themeColorB * 4) / 3;
            if (themeColorB > 255) themeColorB = 255;
        themeColor = 0xff000000 | (themeColorR << 16) | (themeColorG << 8) | themeColorB;

        mStatusBarBackgroundView = new View(context);
        mStatusBarBackgroundView.setBackgroundColor(themeColor);
        addView(mStatusBarBackgroundView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // add toolbar if any
        if (mToolbar != null) {
            addView(mToolbar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // inform activity that we've got a toolbar holder, so it may update it
            activity.setupToolbarHolder(this);

            // activity owns toolbar offset
            mToolbarOffsetY = activity.getToolbarOffsetY();
            // A zero offset is treated as not yet known, so onLayout later defaults it to the
            // status bar height.
            if (mToolbarOffsetY != 0) {
                mToolbarOffsetYInitialized = true;
            }
        }
    }

    /**
     * Uses the platform attribute on API 21 and above, otherwise the app's own colorPrimaryDark
     * attribute looked up by name; any exception yields black.
     */
    public static int getThemeColorPrimaryDark(Context context)
    {
        try {
            int colorPrimaryDarkId = (android.os.Build.VERSION.SDK_INT >= 21) ? android.R.attr.colorPrimaryDark :
                    context.getResources().getIdentifier("colorPrimaryDark", "attr", context.getPackageName());

            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(colorPrimaryDarkId, outValue, true);
            return outValue.data;

        }catch (Throwable ex) {
        }

        return Color.BLACK;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The strip is always given the status bar height, even in styles where content starts at
        // 0.
        int statusBarHeight = (int)NativeHelpers.getStatusBarHeight();

        // measure children
        int contentTop = 0;
        // Example: with a 24 px status bar and a 56 px action bar in a standard style, content is
        // measured at height − 80 and laid out from y 80; in the two overlay styles it fills the
        // whole view.
        if (mStyle == ActivityRootView.STYLE_TOOLBAR_FULLSCREEN || mStyle == ActivityRootView.STYLE_FORM_TOOLBAR_OVERLAY) {
            contentTop = 0;
        } else {
            contentTop += statusBarHeight;
        }
        mStatusBarBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(statusBarHeight, MeasureSpec.EXACTLY));
        if (mToolbar != null) {
            int actionBarHeight = (int)NativeHelpers.getActionBarHeight();
            mToolbar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(actionBarHeight, MeasureSpec.EXACTLY));
            if (mStyle != ActivityRootView.STYLE_TOOLBAR_FULLSCREEN && mStyle != ActivityRootView.STYLE_FORM_TOOLBAR_OVERLAY) {
                contentTop += actionBarHeight;
            }
        }
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View view = getChildAt(i);
            if (view != mToolbar && view != mTabHost && view != mStatusBarBackgroundView) {
                // Only the content frame and any other added children reach this point.
                view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height - contentTop, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int statusBarHeight = (int)NativeHelpers.getStatusBarHeight();

        // layout children
        int contentTop = 0;
        if (mStyle == ActivityRootView.STYLE_TOOLBAR_FULLSCREEN || mStyle == ActivityRootView.STYLE_FORM_TOOLBAR_OVERLAY) {
            contentTop = 0;
        } else {
            contentTop += statusBarHeight;
        }
        // The strip sits at the top, across the full width.
        mStatusBarBackgroundView.layout(0, 0, r - l, statusBarHeight);
        if (mToolbar != null) {
            // default offset is the status bar height
            if (!mToolbarOffsetYInitialized) {
                mToolbarOffsetY = statusBarHeight;
                mToolbarOffsetYInitialized = true;
            }

            int actionBarHeight = mToolbar.getMeasuredHeight();
            // The toolbar is placed at its own offset rather than at contentTop, so changing the
            // offset moves the toolbar without moving the content.
            mToolbar.layout(0, mToolbarOffsetY, r - l, mToolbarOffsetY + actionBarHeight);
            if (mStyle != ActivityRootView.STYLE_TOOLBAR_FULLSCREEN && mStyle != ActivityRootView.STYLE_FORM_TOOLBAR_OVERLAY) {
                contentTop += actionBarHeight;
            }
        }
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View view = getChildAt(i);
            if (view != mToolbar && view != mTabHost && view != mStatusBarBackgroundView) {
                // The bottom is b − t, so the laid-out height matches the height − contentTop
                // measured above.
                view.layout(0, contentTop, r - l, b - t);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        if (mToolbar != null) {
            // Re-reads the action bar height and applies it to the toolbar's minimum height and
            // layout params before the superclass handles the change; onMeasure also uses this
            // exact height.
            int actionBarHeight = (int)NativeHelpers.getActionBarHeight();

            // update toolbar height
            mToolbar.setMinimumHeight(actionBarHeight);
            ViewGroup.LayoutParams lp = mToolbar.getLayoutParams();
            lp.height = actionBarHeight;
            mToolbar.setLayoutParams(lp);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setToolbarOffset(int offsetY)
    {
        // Marked as initialised even when unchanged, so the status bar default cannot later
        // override an explicit value such as 0.
        mToolbarOffsetYInitialized = true;
        if (offsetY == mToolbarOffsetY) return;
        mToolbarOffsetY = offsetY;
        if (mToolbar != null) {
            requestLayout();
        }
    }

    @Override
    public void setStatusBarOverlayHidden(boolean hidden)
    {
        if (mStatusBarBackgroundView != null) {
            // GONE only hides the strip; measure and layout still size it and still reserve the
            // status bar height for content.
            mStatusBarBackgroundView.setVisibility(hidden ? GONE : VISIBLE);
        }
    }
}
