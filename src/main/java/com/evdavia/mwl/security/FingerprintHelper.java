/*
 * Wraps the compat fingerprint API for native code: it reports whether fingerprints can be used,
 * starts an authentication that reports each outcome through native_onFinished, and cancels it.
 * The FingerprintHelperNative returned by authenticate holds the native pointer and cancellation
 * signal shared by the callbacks and cancel; final outcomes zero the pointer, so later callbacks
 * pass 0.
 */
package com.evdavia.mwl.security;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

public class FingerprintHelper {

    /**
     * getStatus returns only these two values.
     */
    static final int STATUS_NOT_AVAILABLE = 0;
    static final int STATUS_AVAILABLE = 2;

    static final int RESULT_SUCCEEDED = 0;
    static final int RESULT_FAILED = 1;
    static final int RESULT_RECOVERABLE_ERROR = 2;

    static FingerprintManagerCompat getManager(Context context) {
        return FingerprintManagerCompat.from(context);
    }

    /**
     * Hardware with no enrolled fingerprint counts as not available.
     */
    static int getStatus(FingerprintManagerCompat manager) {
        if (!manager.isHardwareDetected()) {
            return STATUS_NOT_AVAILABLE;
        }
        if (!manager.hasEnrolledFingerprints()) {
            return STATUS_NOT_AVAILABLE;
        }
        return STATUS_AVAILABLE;
    }

    static FingerprintHelperNative authenticate(FingerprintManagerCompat manager, long nativePtr) {
        final FingerprintHelperNative nativePtrHelper = new FingerprintHelperNative(nativePtr);
        manager.authenticate(null, 0, nativePtrHelper.mCancel,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Errors end the session: the pointer is read and zeroed before the call,
                        // so the final flag is sent with a real pointer once and later callbacks
                        // carry 0.
                        long nativePtr = nativePtrHelper.mNativePtr;
                        nativePtrHelper.mNativePtr = 0;
                        native_onFinished(nativePtr, RESULT_FAILED, errString.toString(), true);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        // Help text, like an unmatched finger below, is recoverable: the pointer
                        // is kept and the final flag is false, so scanning goes on.
                        native_onFinished(nativePtrHelper.mNativePtr, RESULT_RECOVERABLE_ERROR, helpString.toString(), false);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        long nativePtr = nativePtrHelper.mNativePtr;
                        nativePtrHelper.mNativePtr = 0;
                        native_onFinished(nativePtr, RESULT_SUCCEEDED, null, true);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        native_onFinished(nativePtrHelper.mNativePtr, RESULT_RECOVERABLE_ERROR, null, false);
                    }
                }, null
        );

        return nativePtrHelper;

    }

    /**
     * Zeroing the pointer before cancelling makes any error callback the cancel triggers report
     * pointer 0; clearing mCancel makes a second call return early.
     */
    static void cancel(FingerprintHelperNative cancelObject) {
        if (cancelObject == null || cancelObject.mCancel == null) {
            return;
        }
        cancelObject.mNativePtr = 0;
        CancellationSignal cancel = cancelObject.mCancel;
        cancelObject.mCancel = null;
        cancel.cancel();
    }

    static native void native_onFinished(long nativePtr, int result, String errorString, boolean canceled);

    /**
     * Called by FingerprintHelperNative when it is finalized with a nonzero pointer.
     */
    static native void native_releaseObject(long nativePtr);
}
