/*
 * A Java thread that hosts a native thread's run loop on its own Android Looper. run prepares the
 * looper and, under the object's monitor, hands a Handler to native code and to
 * Native.thread_handlers, then notifies. start blocks in prepareLooper until that has happened or
 * the thread has died, so quit right after start can find the looper. The native object is
 * released when Native.thread_run returns or throws.
 */
package com.evdavia.mwl;

import android.os.Handler;
import android.os.Looper;

public class WorkerThread extends java.lang.Thread
{
    /**
     * Null until run prepares the looper; written under this object's monitor.
     */
    private Looper _looper;
    public final Thread.NativeObject nativeObject;
    
    public WorkerThread(long threadPtr)
    {
        nativeObject = new Thread.NativeObject(threadPtr);
    }
    
    @Override
    public void start()
    {
        super.start();
        prepareLooper();
    }

	@Override
	public void run()
	{
        Looper.prepare();
        // Publishing under the monitor pairs with the wait loop in prepareLooper, so the starter
        // sees _looper once it wakes.
        synchronized(this)
        {
            _looper = Looper.myLooper();
            Handler handler = new Handler(_looper);
            
            Native.thread_handlers.set(handler);
            Native.thread_setHandler(nativeObject.ptr, handler);
            
            this.notifyAll();
        }
        try
        {
            Native.thread_nativeObjects.set(nativeObject);
            Native.thread_run(nativeObject.ptr);
        }
        finally
        {
            nativeObject.release();
        }
	}
	
    private void prepareLooper()
    {
        // A thread that already ended needs no wait. A thread that dies later also wakes the
        // waiter, because a terminating Thread calls notifyAll on itself.
        if (!this.isAlive())
            return;
        synchronized(this)
        {
            while(this.isAlive() && _looper == null)
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }
    
    /**
     * Returns true only if the thread is alive and its looper was set; Looper.quit drops messages
     * still pending.
     */
    public boolean quit()
    {
        if (this.isAlive())
        {
            Looper looper = _looper;
            if (looper != null)
            {
                looper.quit();
                return true;
            }
        }
        return false;
    }
}
