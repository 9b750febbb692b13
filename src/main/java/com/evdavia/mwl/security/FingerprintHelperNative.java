/*
 * Holds the native pointer and cancellation signal of one fingerprint authentication, and releases
 * the pointer on finalization if no final callback or cancel has zeroed it.
 */
package com.evdavia.mwl.security;

import androidx.core.os.CancellationSignal;

public class FingerprintHelperNative {

    public long mNativePtr;
    public CancellationSignal mCancel = null;

    public FingerprintHelperNative(long nativePtr) {
        mNativePtr = nativePtr;
        mCancel = new CancellationSignal();
    }

    @Override
    protected void finalize() throws Throwable {
        if (mNativePtr != 0) {
            long nativePtr = mNativePtr;
            mNativePtr = 0;
            FingerprintHelper.native_releaseObject(nativePtr);
        }
        super.finalize();
    }
}
