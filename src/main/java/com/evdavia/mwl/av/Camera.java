package com.evdavia.mwl.av;

import java.io.IOException;
import java.util.List;

/**
* Used to wrap an initialized back camera that will be closed at the end.
* <p/>
* Use pause and resume methods to release or reobtain the camera.
*/
public class Camera {

//--- variables

	/** Underlying camera hardware; null while paused or released. */
	private android.hardware.Camera mHardware;
	
	/**
	 * Starts at one, the creator's reference; the hardware is released when releaseRef brings it
	 * to zero.
	 */
	private int mRefCount = 1;

	/** Features bitfield (see Foundation.FEATURE_*). */
	public final int mFeatures;

//--- methods

	/**
	* Constructs a Camera. Should only be called if it exists based on checkCameraHardware.
	*/
	Camera() {
		android.hardware.Camera.Parameters p;
		mHardware = android.hardware.Camera.open();
		p = mHardware.getParameters();
		int f = 0;
		// A failure in either query, including a null mode list, leaves those feature bits clear.
		try {
			f = p.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) ? Foundation.FEATURE_AUTOFOCUS : 0;
		} catch (Throwable t) { }
		try {
			List<String> fm = p.getSupportedFlashModes();
			if (fm.contains("off")) f |= Foundation.FEATURE_FLASH_OFF;
			if (fm.contains("on")) f |= Foundation.FEATURE_FLASH_ON;
			if (fm.contains("auto")) f |= Foundation.FEATURE_FLASH_AUTO;
			// FEATURE_FLASH means the flash can fire: on, auto or red-eye.
			if ((f & (Foundation.FEATURE_FLASH_ON | Foundation.FEATURE_FLASH_AUTO)) != 0 || fm.contains("red-eye")) f |= Foundation.FEATURE_FLASH;
			// Torch support sets both the torch and torch-on bits.
			if (fm.contains("torch")) f |= Foundation.FEATURE_TORCH | Foundation.FEATURE_TORCH_ON;
		} catch (Throwable t) { }
		mFeatures = f;
	}

	/**
	* Obtains the internal camera hardware.
	* Camera may be null.
	*
	* @return the camera hardware.
	*/
	public android.hardware.Camera getHardware() {
		return mHardware;
	}
	
	public Camera addRef () {
		++mRefCount;
		return this;
	}
	
	public void releaseRef () {
		
		-- mRefCount;

		// pause does not change the count, so both paths can release the hardware.
		if (mRefCount == 0 && mHardware != null) {
			mHardware.release();
			mHardware = null;
		}
	}

	/**
	* If possible, releases holding of camera hardware.
	* Calling resume should reobtain the camera.
	*/
	public void pause() {

		if (mHardware != null) {
			mHardware.release();
			mHardware = null;
		}
	}

	/**
	* Reobtains the camera hardware if it was released.
	*
	* @return the camera hardware.
	*/
	public android.hardware.Camera resume() throws IOException {

		if (mHardware == null) {
			mHardware = android.hardware.Camera.open();
		}

		return mHardware;
	}

	/**
	* Determines if the camera was already paused (released).
	*
	* @return paused.
	*/
	public final boolean isPaused() {
		return mHardware == null;
	}
}
