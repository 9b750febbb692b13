/*
 * Builds a PageView over three pages from the nativecore shadow, sets the primary index on its
 * proxy before the screen runs, then checks what reached the native side: the fragment for that
 * page, a selection report for it and, after a change, one for the new index. Reloading with one
 * page must bring the index back to 0, destroy a fragment and send no selection report for page 0.
 */
package com.evdavia.mwl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdavia.mwl.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nativecore.NativeCore;
import nativecore.ShadowPageView;

/** Job 20: the page view shows the native side's pages and reports the primary page. */
@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

    @Test
    public void pagesComeFromTheNativeSideAndThePrimaryPageIsReported() {
        final TestScreen screen = TestScreen.start();
        final ShadowPageView.Pages pages = new ShadowPageView.Pages(3);
        final PageView view = new PageView(screen.activity, screen.activity.mFragment, pages.pointer, 0);
        final PageViewProxy proxy = (PageViewProxy) view.mStub;
        proxy.setPrimaryPageIndex(1, false);
        proxy.setLayout(0, 0, 200, 200, 0);
        screen.add(proxy);
        screen.run(100);

        assertEquals(1, proxy.getPrimaryPageIndex());
        assertTrue(NativeCore.has("PageView.native_getFragment", pages.pointer, 1));
        assertTrue(NativeCore.has("PageView.native_onPrimaryPageSelected", pages.pointer, 1));
        // Page 2 has not been chosen yet, so a report for it here would mean selections are sent
        // for pages other than the primary one.
        assertFalse(NativeCore.has("PageView.native_onPrimaryPageSelected", pages.pointer, 2));

        proxy.setPrimaryPageIndex(2, false);
        screen.run(100);
        assertTrue(NativeCore.has("PageView.native_onPrimaryPageSelected", pages.pointer, 2));
        // The pager must hold two or more page views by now, not only the primary page.
        assertTrue(view.mViewPager.getChildCount() >= 2);

        // With one page left, the pages past it go and the primary page falls back to the first.
        pages.count = 1;
        proxy.reloadPages();
        screen.run(100);
        assertEquals(0, proxy.getPrimaryPageIndex());
        assertTrue(NativeCore.has("PageView.native_fragmentDestroyed", pages.pointer));
        assertFalse(NativeCore.has("PageView.native_onPrimaryPageSelected", pages.pointer, 0));
    }
}
