/*
 * Wraps a platform WebView in a native-backed view, loads pages through its proxy and reads back
 * what the shadow engine was asked to load. Page events are fed straight into the WebViewClient
 * the view installed, and the native core's records for the view's pointer show what was reported
 * and which navigations were allowed.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import nativecore.NativeCore;
import nativecore.NativeView;

/**
 * Job 22: the web view. Robolectric has no web engine, so the test plays the engine's part: it
 * checks what the view asks to load and calls the view's client as a page would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void pagesLoadAndTheNativeSideHearsOfThemAndDecidesWhereToGo() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        // The native side allows this URL, so the client lets the web view load it itself.
        nativeView.allowedUrls.add("http://localhost/next.html");
        final WebView view = new WebView(screen.activity, nativeView.pointer, 0);
        final WebViewProxy proxy = nativeView.bind((WebViewProxy) view.mStub);
        proxy.setLayout(0, 0, 200, 200, 0);
        screen.add(proxy);
        final android.webkit.WebView content = (android.webkit.WebView) view.getChildAt(0);
        final ShadowWebView engine = shadowOf(content);
        assertTrue(content.getSettings().getJavaScriptEnabled());

        proxy.loadUrl("http://localhost/page.html", new String[] { "X-Test" }, new String[] { "1" });
        assertEquals("http://localhost/page.html", engine.getLastLoadedUrl());
        // Header names and values come as two parallel arrays and end up as one map.
        assertEquals(Collections.singletonMap("X-Test", "1"), engine.getLastAdditionalHttpHeaders());
        final WebViewClient client = engine.getWebViewClient();
        // One client serves every web view and outlives the first, so it holds no view.
        final WebView second = new WebView(screen.activity, NativeView.create().pointer, 0);
        assertSame(client, shadowOf((android.webkit.WebView) second.getChildAt(0)).getWebViewClient());
        // Each declared field's type is tested; any field of type View or a subclass fails the
        // assertion, which names the field.
        for (java.lang.reflect.Field field : client.getClass().getDeclaredFields())
            assertFalse(field.toString(), android.view.View.class.isAssignableFrom(field.getType()));
        client.onPageFinished(content, "http://localhost/page.html");
        // Idles the main looper so the finished report is delivered before the count.
        TestScreen.idle();
        assertEquals(1, NativeCore.count("WebView.native_onPageLoadFinished", nativeView.pointer));

        assertFalse(client.shouldOverrideUrlLoading(content, "http://localhost/next.html"));
        // A URL the native side has not allowed is taken over by the client, and the native side
        // is asked about it.
        assertTrue(client.shouldOverrideUrlLoading(content, "http://localhost/elsewhere.html"));
        assertTrue(NativeCore.has("WebView.native_shouldNavigateToNewUrl", nativeView.pointer, "http://localhost/elsewhere.html", false));

        client.onReceivedError(content, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "http://localhost/next.html");
        // The native side receives the error's description string.
        assertTrue(NativeCore.has("WebView.native_onPageLoadFailed", nativeView.pointer, "host not found"));

        proxy.loadData("<p>hi</p>", "text/html", "http://localhost/");
        assertEquals("<p>hi</p>", engine.getLastLoadDataWithBaseURL().data);
        proxy.runJavaScript("show()");
        // The script goes out as a javascript: URL with a semicolon added.
        assertEquals("javascript:show();", engine.getLastLoadedUrl());
    }
}
