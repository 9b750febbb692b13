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
    protected static void application_onGlobalLayoutChanged(int x, int y, int width, int height) {
        NativeCore.record("application_onGlobalLayoutChanged", x, y, width, height);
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

    @Implementation
    protected static void imageCache_removeAllViewLayers() {
        NativeCore.record("imageCache_removeAllViewLayers");
    }

    @Implementation
    protected static void urlConnection_onResponseReceived(long ptr, int statusCode, long contentLength) {
        NativeCore.record("urlConnection_onResponseReceived", ptr, statusCode);
    }

    /** The data is kept as text, so a run shows what arrived. */
    @Implementation
    protected static void urlConnection_onDataReceived(long ptr, byte[] data, int length) {
        NativeCore.record("urlConnection_onDataReceived", ptr, new String(data, 0, length, java.nio.charset.StandardCharsets.UTF_8));
    }

    @Implementation
    protected static void urlConnection_onBodyDataSent(long ptr, int sent, int total) {
        NativeCore.record("urlConnection_onBodyDataSent", ptr, sent, total);
    }

    @Implementation
    protected static void urlConnection_onFinished(long ptr, boolean released) {
        NativeCore.record("urlConnection_onFinished", ptr, released);
    }

    @Implementation
    protected static void urlConnection_onFailed(long ptr, boolean released) {
        NativeCore.record("urlConnection_onFailed", ptr, released);
    }

    @Implementation
    protected static void urlConnection_releasePtr(long ptr) {
        NativeCore.record("urlConnection_releasePtr", ptr);
    }

    /** Each callback that runs code notes the thread it ran on. */
    @Implementation
    protected static void timer_fire(long ptr, boolean stop) {
        NativeCore.record("timer_fire", ptr, stop, Thread.currentThread().getName());
    }

    @Implementation
    protected static void timer_releasePtr(long ptr) {
        NativeCore.record("timer_releasePtr", ptr);
    }

    @Implementation
    protected static void selector_run(long ptr, boolean release) {
        NativeCore.record("selector_run", ptr, release, Thread.currentThread().getName());
    }

    @Implementation
    protected static void selector_releasePtr(long ptr) {
        NativeCore.record("selector_releasePtr", ptr);
    }

    /** A thread's body: on a thread with a looper (a worker), its run loop until it quits. */
    @Implementation
    protected static void thread_run(long ptr) {
        NativeCore.record("thread_run", ptr, Thread.currentThread().getName());
        if (android.os.Looper.myLooper() != null) Native.workerThread_loop();
    }

    /** The handlers of the worker threads, by their thread objects. */
    public static final java.util.Map<Long, Handler> workerHandlers = new java.util.concurrent.ConcurrentHashMap<>();

    @Implementation
    protected static void thread_setHandler(long ptr, Handler handler) {
        workerHandlers.put(ptr, handler);
        NativeCore.record("thread_setHandler", ptr);
    }

    @Implementation
    protected static void thread_releaseObject(long ptr) {
        NativeCore.record("thread_releaseObject", ptr);
    }

    @Implementation
    protected static void messageBox_onButtonClicked(long ptr, int selectedButton, boolean release) {
        NativeCore.record("messageBox_onButtonClicked", ptr, selectedButton);
    }

    @Implementation
    protected static void messageBox_releaseNativePtr(long ptr) {
        NativeCore.record("messageBox_releaseNativePtr", ptr);
    }

    @Implementation
    protected static void actionSheet_onFinished(long ptr, int selectedIndex) {
        NativeCore.record("actionSheet_onFinished", ptr, selectedIndex);
    }

    @Implementation
    protected static void actionSheet_onDismissed(long ptr) {
        NativeCore.record("actionSheet_onDismissed", ptr);
    }

    @Implementation
    protected static void messaging_onSmsSentWithResult(long ptr, int result, boolean released) {
        NativeCore.record("messaging_onSmsSentWithResult", ptr, result, released);
    }
}
