// Stand-in for the app's native core: the natives of com.evdavia.mwl.WebView. Navigation goes on
// to the URLs that the NativeView allows.
package nativecore;

import com.evdavia.mwl.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebView.class, isInAndroidSdk = false)
public class ShadowWebView extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onPageLoadFinished(long nativePtr) {
        NativeCore.record("WebView.native_onPageLoadFinished", nativePtr);
    }

    @Implementation
    protected static void native_onPageLoadFailed(long nativePtr, String message) {
        NativeCore.record("WebView.native_onPageLoadFailed", nativePtr, message);
    }

    @Implementation
    protected static boolean native_shouldNavigateToNewUrl(long nativePtr, String newUrl) {
        final NativeView view = NativeView.of(nativePtr);
        final boolean allowed = view != null && view.allowedUrls.contains(newUrl);
        NativeCore.record("WebView.native_shouldNavigateToNewUrl", nativePtr, newUrl, allowed);
        return allowed;
    }

    @Implementation
    protected static void native_onContentSizeChanged(long nativePtr, int width, int height) {
        NativeCore.record("WebView.native_onContentSizeChanged", nativePtr, width, height);
    }
}
