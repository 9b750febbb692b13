/*
 * Proxy for NavigationFragmentView that lets the caller replace the root view, the one child that
 * NavigationFragmentView lays out below its toolbar.
 */
package com.evdavia.mwl.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

@SuppressWarnings("unused")
public class NavigationFragmentViewProxy extends ViewGroupProxy<NavigationFragmentView> {
    public NavigationFragmentViewProxy(NavigationFragmentView navigationFragmentView, long nativePtr) {
        super(navigationFragmentView, true, nativePtr);
    }

    /**
     * The old root view is removed from whatever parent it has. The new view is only recorded here
     * and is not added as a child; passing null clears the root view.
     */
    public void setRootView(ViewProxy<?> rootViewProxy) {
        // Does nothing once the proxy no longer has a view.
        if (mView == null) {
            return;
        }

        if (mView.mRootView != null) {
            final View view = mView.mRootView;
            final ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(view);
            }
        }

        mView.mRootView = null;
        if (rootViewProxy != null) {
            mView.mRootView = rootViewProxy.mView;
        }
    }
}
