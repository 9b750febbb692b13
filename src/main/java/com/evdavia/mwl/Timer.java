/*
 * Runs a native timer callback on a Handler after a delay. A one-shot timer clears its pointer
 * before it fires with stop set to true. A repeating timer fires with stop set to false and posts
 * itself again while its pointer is nonzero. cancel removes pending callbacks and releases the
 * pointer. A zero pointer marks a timer as finished or detached.
 */
package com.evdavia.mwl;

import android.os.Handler;

public class Timer {
  private final Handler _handler;
  private final int _msDelay;
  private final boolean _repeating;
  private long _nativePtr;
  private Runnable _onTimer = new Runnable() { public void run() {
    if (!_repeating) {
      long ptr = _nativePtr;
      // The pointer is cleared before firing, so a later cancel or finalize sees 0 and releases
      // nothing.
      _nativePtr = 0;
      if (ptr != 0) {
        Native.timer_fire(ptr, true);
      }
      return;
    }
    if (_nativePtr != 0) {
      Native.timer_fire(_nativePtr, !_repeating);
    }
    // The pointer is checked again after firing, so a cancel made during timer_fire stops the next
    // repost.
    if (_nativePtr != 0 && _repeating) {
      _handler.postDelayed(_onTimer, _msDelay);
    }
  }};

  public Timer(long nativePtr, Handler handler, int msDelay, boolean repeating) {
    _nativePtr = nativePtr;
    _handler = handler;
    _msDelay = msDelay;
    _repeating = repeating;
  }

  private void releaseNativeObject() {
    if (_nativePtr != 0) {
      Native.timer_releasePtr(_nativePtr);
      _nativePtr = 0;
    }
  }

  public void detachNativeObject() {
    _nativePtr = 0;
  }

  public void fire(boolean stop) {
  }

  @Override
  protected void finalize() throws Throwable {
    releaseNativeObject();
    super.finalize();
  }
  
  public void start() {
    _handler.postDelayed(_onTimer, _msDelay);
  }
  
  public void cancel() {
    // A timer that has already finished or been detached returns early, and any callback still
    // posted is not removed.
    if (_nativePtr == 0) {
      return;
    }
    _handler.removeCallbacks(_onTimer);
    releaseNativeObject();
  }
}
