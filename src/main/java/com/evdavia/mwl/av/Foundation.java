package com.evdavia.mwl.av;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.evdavia.mwl.Application;

/**
* Centralized class for AV models and functions.
*/
public class Foundation {

//--- constants

	/** Sound stream types. */
	public static final int STREAM_MUSIC = 1;
	public static final int STREAM_NOTIFICATION = 2;

	/** Camera features. */
	public static final int FEATURE_AUTOFOCUS = 1;
	/**
	 * Each feature is a distinct bit so that several can be OR-ed into one field.
	 */
	public static final int FEATURE_FLASH = 2;
	public static final int FEATURE_FLASH_ON = 4;
	public static final int FEATURE_FLASH_OFF = 8;
	public static final int FEATURE_FLASH_AUTO = 16;
	public static final int FEATURE_TORCH = 32;
	public static final int FEATURE_TORCH_ON = 64;
	public static final int FEATURE_TORCH_OFF = 128;
	public static final int FEATURE_TORCH_AUTO = 256;

//--- camera interface

	/**
	* Checks if the back camera exists.
	* Note: requires no permission, however usage permission may be denied to the app.
	*
	* @return can be used
	*/
	public static boolean checkCameraHardware() {

		return Application.sharedInstance
			.getPackageManager()
			.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	* Obtains an instance of the back camera with features filled.
	* The camera must be released after use.
	*<p/>
	* Should only be called after permission is granted.
	* Returns null if there is no camera hardware.
	*
	* @return the camera or null.
	*/
	public static Camera getBackCamera() {

		// The camera is never opened when the device reports no camera feature.
		if (!checkCameraHardware())
			return null;

		// The new camera holds one reference; the caller drops it with releaseCameraRef.
		return new Camera();
	}

	/**
	* Obtains the features of the given camera.
	*
	* @param av the camera.
	*
	* @return features bitfield.
	*/
	public static int getCameraFeatures(Camera camera) {
		return camera.mFeatures;
	}

	public static void releaseCameraRef (Camera camera) {
		camera.releaseRef();
	}
	
	public static SoundPool createSoundPool (int streamType) {
		
		// Any value other than STREAM_NOTIFICATION, including unknown ones, maps to the music
		// stream.
		int stream = streamType != STREAM_NOTIFICATION
			? AudioManager.STREAM_MUSIC
			: AudioManager.STREAM_NOTIFICATION;

		return new SoundPool(8 /* simultaneous sounds */, stream, 0 /* quality */);
	}
	
	public static int loadSound (SoundPool pool, String path) {
		// Priority 1; the returned id is what playSound and unloadSound take.
		return pool.load(path, 1);
	}
	
	public static void unloadSound (SoundPool pool, int id, boolean releasePool) {
		pool.unload(id);
		
		// After release the pool and all its other sounds can no longer be used.
		if (releasePool)
			pool.release();
	}
	
	public static void unloadSoundPool (SoundPool pool) {
		pool.release();
	}
	
	public static void playSound (SoundPool pool, int id, float volume) {
		// Same volume on both channels, priority 0, no loop, normal rate.
		pool.play(id, volume, volume, 0, 0, 1);
	}
}
