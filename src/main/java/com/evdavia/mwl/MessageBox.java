/*
 * Shows a non-cancelable alert dialog with optional cancel and OK buttons and reports clicks to
 * native code through a stored pointer. A click passes the pointer with its button code, then
 * zeroes it; dismiss and finalize post the release to the main handler.
 */
package com.evdavia.mwl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class MessageBox extends AlertDialog {

	public static final int BUTTON_CANCEL = 0;
	public static final int BUTTON_OK = 1;

	private long mNativePtr = 0;

	protected MessageBox(Context context) {
		super(context);
	}

	static public MessageBox show(Context context, String title, String message, String cancelButtonLabel, String okButtonLabel, long nativePtr) {
		try {
			final MessageBox messageBox = new MessageBox(context);
			messageBox.setTitle(title);
			messageBox.setMessage(message);
			messageBox.setCancelable(false);
			if(cancelButtonLabel != null) {
				messageBox.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Native.messageBox_onButtonClicked(messageBox.mNativePtr, BUTTON_CANCEL, true);
						// Zeroed after reporting, so finalize skips its own release.
						messageBox.mNativePtr = 0;
					}
				});
			}
			if(okButtonLabel != null) {
				messageBox.setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Native.messageBox_onButtonClicked(messageBox.mNativePtr, BUTTON_OK, true);
						messageBox.mNativePtr = 0;
					}
				});
			}
			messageBox.mNativePtr = nativePtr;
			messageBox.show();
			return messageBox;
		} catch(Throwable e) {
			// Any failure while building or showing returns null instead of a dialog.
			return null;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The posted release reads mNativePtr when it runs, not at dismiss time.
		Native.thread_mainHandler.post(new Runnable() {
			public void run() {
				Native.messageBox_releaseNativePtr(mNativePtr);
				mNativePtr = 0;
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		// Kept in a local because the field is zeroed before the posted release runs.
		final long nativePtr = mNativePtr;
		if(nativePtr != 0) {
			mNativePtr = 0;
			Log.w("mwlMEM", "Releasing MessageBox native object from finalize method.");
			Native.thread_mainHandler.post(new Runnable() {
				public void run() {
					Native.messageBox_releaseNativePtr(nativePtr);
				}
			});
		}
		super.finalize();
	}
}
