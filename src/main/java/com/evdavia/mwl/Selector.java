/*
 * Holds a native pointer. release frees it once and zeroes it, detach zeroes it without freeing
 * it, and finalization releases any pointer still held.
 */
package com.evdavia.mwl;

public class Selector {
    public long ptr = 0;

    Selector(long objcptr) {
        ptr = objcptr;
    }

    void release() {
        if (ptr != 0) {
            Native.selector_releasePtr(ptr);
            ptr = 0;
        }
    }

    void detach() {
        ptr = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
