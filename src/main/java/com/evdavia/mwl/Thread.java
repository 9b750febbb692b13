/*
 * Runs native code on a Java thread for a native pointer. While the native entry runs, the
 * thread's NativeObject is stored in Native.thread_nativeObjects, and the object is released in a
 * finally block once the entry returns or throws.
 */
package com.evdavia.mwl;

public class Thread extends java.lang.Thread {
  public final NativeObject nativeObject;
  
  public Thread(long nativePtr) {
    nativeObject = new NativeObject(nativePtr);
  }
  
  @Override
  public void run() {
    try {
      // The object is published before the native entry is called, so it is already set while that
      // entry runs.
      Native.thread_nativeObjects.set(nativeObject);
      Native.thread_run(nativeObject.ptr);
    } finally {
      nativeObject.release();
    }
  }

  public static class NativeObject {
    public final long ptr;
    private boolean released = false;
    
    public NativeObject(long ptr) {
      this.ptr = ptr;
    }
    
    /**
     * Releases at most once. detach marks the object as released without the native call, so later
     * release and finalize calls do nothing.
     */
    public void release() {
      if (!released) {
        released = true;
        Native.thread_releaseObject(ptr);
      }
    }
    
    public void detach() {
      released = true;
    }
    
    @Override
    protected void finalize() throws Throwable {
      release();
      super.finalize();
    }
  }
}
