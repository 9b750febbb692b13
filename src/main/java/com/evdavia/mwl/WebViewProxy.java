/*
 * Native-facing proxy for WebView: it forwards load, script, inset, scroll and background calls to
 * the view it wraps. While the native object lives, the view stays registered as the activity's
 * state listener; the registration is made on construction and removed in onNativeObjectDestroyed.
 * Header arrays from native code are turned into a map before loading.
 */
package com.evdavia.mwl;

import com.evdavia.mwl.ui.ActionBarActivity;

import java.util.HashMap;
import java.util.Map;

public class WebViewProxy extends ViewGroupProxy<WebView> {
	public WebViewProxy(final WebView view, final boolean refCounted, final long nativePtr) {
		super(view, refCounted, nativePtr);
		
		// Add the view to the state observer list.
		((ActionBarActivity) view.getContext()).addOnStateChangeListener(view);
	}
	
	/**
	 * Unregisters before super, while mView is still usable.
	 */
	@Override
	public void onNativeObjectDestroyed() {
		// Remove the view from the state observer list.
		((ActionBarActivity) mView.getContext()).removeOnStateChangeListener(mView);
		
		super.onNativeObjectDestroyed();
	}
	
	public void loadUrl(final String url) {
		mView.loadUrl(url, null);
	}
	
	/**
	 * Keys and values pair by index and count comes from headerKeys, so headerValues must be at
	 * least as long; a repeated key keeps its last value. Null or empty arrays fall back to a
	 * plain load.
	 */
	public void loadUrl(final String url, String[] headerKeys, String[] headerValues) {
		// If headers have been provided.
        if (headerKeys != null && headerValues != null) {
        	final int count = headerKeys.length;
        	if (count == 0) {
        		loadUrl(url);
        	} else {
	        	// Create the Map.
	            final Map<String, String> headers = new HashMap<String, String>();
	            for (int i = 0; i < count; i++) {
	                // Add to the Map.
	            	headers.put(headerKeys[i], headerValues[i]);
	            }
	
	    		mView.loadUrl(url, headers);
        	}
        // Otherwise just request load the basic URL.
        } else {
        	loadUrl(url);
        }
	}

	public final void loadData(String data, String mimeType, String baseUrl) {
		mView.loadData(data, mimeType, baseUrl);
	}
	
	public final void stopLoading() {
		mView.stopLoading();
	}
	
	public final int getContentHeight() {
		return mView.getContentHeight();
	}

	public final void setScrollEnabled(boolean flag) {
		mView.setScrollEnabled(flag);
	}

	public final void setContentInset(int left, int top, int right, int bottom) {
		mView.setContentInset(left, top, right, bottom);
	}

	public final void setBackgroundTransparent(boolean state) {
		mView.setBackgroundTransparent(state);
	}

	public final void setNestedScrollEnabled(boolean flag) {
		mView.setNestedScrollEnabled(flag);
	}

	public final void runJavaScript(String script) {
		mView.runJavaScript(script);
	}

	public final void setDomStorageEnabled(boolean flag) {
		mView.setDomStorageEnabled(flag);
	}

	/**
	 * Lays out with onLayoutWithoutUnknownViews instead of the default path.
	 */
	@Override
	public void onLayout(int width, int height) {
		super.onLayoutWithoutUnknownViews(width, height);
	}
}
