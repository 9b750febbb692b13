/*
 * Shows a MaterialTabHost that fills the view and reports tab choices to native code. Each tab
 * added or inserted is given the same listener. A selection sends the tab's position through
 * native_onTabSelected with the proxy's native pointer. Reselecting or unselecting a tab sends
 * nothing.
 */
package com.evdavia.mwl.ui;

import android.content.Context;

import com.evdavia.mwl.ViewGroup;
import com.evdavia.mwl.libui.MaterialTab;
import com.evdavia.mwl.libui.MaterialTabHost;
import com.evdavia.mwl.libui.MaterialTabListener;

public class TabBarView extends ViewGroup {

    //////////////////////////native callbacks/////////////////////////////
    public static native void native_onTabSelected(long nativePtr, int index);

    TabBarView(Context context, long nativePtr) {
        super(context);
        initialize(new TabBarViewProxy(this, nativePtr));

        mTabHost = new MaterialTabHost(context);

        addView(mTabHost, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void addTab(String text)
    {
        // Sharing one listener means a selection of any tab reaches the same native callback.
        mTabHost.addTab(mTabHost.newTab()
                .setText(text)
                .setTabListener(mTabListener));
    }

    void insertTab(int index, String text)
    {
        mTabHost.insertTab(index, mTabHost.newTab()
                .setText(text)
                .setTabListener(mTabListener));
    }

    public MaterialTabHost mTabHost;
    final MaterialTabListener mTabListener = new MaterialTabListener() {
        @Override
        public void onTabSelected(MaterialTab tab) {
            // Only the position is sent, so native code identifies tabs by index.
            native_onTabSelected(mStub._nativePtr, tab.getPosition());
        }

        @Override
        public void onTabReselected(MaterialTab tab) {
        }

        @Override
        public void onTabUnselected(MaterialTab tab) {
        }
    };
}
