// Stand-in for the app's native core: the natives of com.evdavia.mwl.Native that the jobs reach.
package nativecore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.evdavia.mwl.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative {

    /** Whether the app handles the Back and Menu keys itself. */
    public static boolean handlesBack;
    public static boolean handlesMenu;

    @Implementation
    protected static long thread_createObject(Handler handler, boolean detach) {
        final long pointer = NativeCore.newObject(handler);
        NativeCore.record("thread_createObject", pointer, detach);
        return pointer;
    }

    @Implementation
    protected static void application_onApplicationResuming() {
        NativeCore.record("application_onApplicationResuming");
    }

    @Implementation
    protected static void application_onApplicationResumed() {
        NativeCore.record("application_onApplicationResumed");
    }

    @Implementation
    protected static void application_onApplicationPaused() {
        NativeCore.record("application_onApplicationPaused");
    }

    @Implementation
    protected static void application_onApplicationSuspended() {
        NativeCore.record("application_onApplicationSuspended");
    }

    @Implementation
    protected static void application_nativeHandleOpenUrl(String url) {
        NativeCore.record("application_nativeHandleOpenUrl", url);
    }

    @Implementation
    protected static void application_onLowMemory() {
        NativeCore.record("application_onLowMemory");
    }

    @Implementation
    protected static void imageCache_insertViewLayer(long viewPtr, Bitmap layer, int size) {
        NativeCore.record("imageCache_insertViewLayer", viewPtr, size);
    }

    @Implementation
    protected static void imageCache_removeViewLayer(long viewPtr) {
        NativeCore.record("imageCache_removeViewLayer", viewPtr);
    }

    @Implementation
    protected static void imageCache_removeOldestViewLayers(int percentageToRemove) {
        NativeCore.record("imageCache_removeOldestViewLayers", percentageToRemove);
    }

    @Implementation
    protected static void application_onGlobalLayoutChanged(int l, int t, int r, int b) {
        NativeCore.record("application_onGlobalLayoutChanged", l, t, r, b);
    }

    @Implementation
    protected static boolean application_onBackButtonPressed() {
        NativeCore.record("application_onBackButtonPressed");
        return handlesBack;
    }

    @Implementation
    protected static boolean application_onMenuButtonPressed() {
        NativeCore.record("application_onMenuButtonPressed");
        return handlesMenu;
    }

    @Implementation
    protected static void application_onActivityResult(int requestCode, int resultCode, Intent data) {
        NativeCore.record("application_onActivityResult", requestCode, resultCode);
    }
}
