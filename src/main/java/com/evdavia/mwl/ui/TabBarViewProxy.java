/*
 * Passes native calls for tab colours, the separator, adding and inserting tabs, and selection to
 * the tab host held by the wrapped view. Tab creation goes through the view so each tab gets the
 * view's listener. Native child views are shifted one index up because the host occupies index 0.
 */
package com.evdavia.mwl.ui;

import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

public class TabBarViewProxy extends ViewGroupProxy<TabBarView> {


    public TabBarViewProxy(TabBarView tabBarView, long nativePtr) {
        super(tabBarView, true, nativePtr);
    }

    // index 0 is taken by the internal tab host
    @Override
    public void addView(ViewProxy<?> view, int position) {
        // Native position 0 becomes index 1, so native children are added after the host.
        super.addView(view, position + 1);
    }

    ////
    /// UI customization
    //

    public final void setTabsBackgroundColor(int color) {
        mView.mTabHost.setPrimaryColor(color);
    }

    public final void setTabsBottomSeparator(int color, int height) {
        mView.mTabHost.setBottomSeparator(color, height);
    }

    /**
     * One colour serves as both text and accent here, while setTabsTintColors sets them separately
     * with its own colour for the selected tab's text.
     */
    public final void setTabsTitleColor(int color) {
        mView.mTabHost.setTextColor(color);
        mView.mTabHost.setAccentColor(color);
    }

    public final void setTabsTintColors(int accentColor, int textColor, int selectedTextColor) {
        mView.mTabHost.setAccentColor(accentColor);
        mView.mTabHost.setTextColor(textColor, selectedTextColor);
    }

    ////
    /// title/selection accessor
    //
    public final void addTab(String text)
    {
        // Goes through the view so the new tab gets the listener that reports selections.
        mView.addTab(text);
    }

    public final void insertTab(int index, String text)
    {
        mView.insertTab(index, text);
    }

    public final void setSelectedTabIndex(int index) {
        mView.mTabHost.setSelectedNavigationItem(index);
    }
}
