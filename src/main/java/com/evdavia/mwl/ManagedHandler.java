/*
 * Handler that can be paused: while paused, dispatched messages are copied into a queue, and
 * resume re-sends them in arrival order.
 */
package com.evdavia.mwl;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

public class ManagedHandler extends Handler {

	LinkedList<Message> mMessageQueue = new LinkedList<Message>();
	boolean mIsPaused = false;

	public synchronized void pause() {
		mIsPaused = true;
	}

	public synchronized void resume() {
		mIsPaused = false;
		while(!mMessageQueue.isEmpty()) {
			sendMessage(mMessageQueue.removeFirst());
		}
	}

	@Override
	public void dispatchMessage(Message message) {
		// Copied with Message.obtain because the Looper recycles the original once dispatch
		// returns.
		if(mIsPaused) mMessageQueue.add(Message.obtain(message));
		else super.dispatchMessage(message);
	}
}
