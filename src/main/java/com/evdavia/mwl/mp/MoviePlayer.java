/*
 * Plays one movie URL full-screen in its own Activity and reports progress to native code through
 * a native pointer. The static play call starts the Activity with the URL, the pointer and a
 * random instance id as intent extras, and returns that id. onCreate registers the Activity under
 * the id in a static map, which lets the static getters reach it until onDestroy removes it. The
 * VideoView listeners report the first prepare, ask native for a fallback URL when the format is
 * unsupported, and report the end of playback. onPause caches position and duration, and the
 * getters return those values until onResume clears them.
 */
package com.evdavia.mwl.mp;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.UUID;

public class MoviePlayer extends android.app.Activity {

	/**
	 * Reason codes passed to native_onMoviePlayerFinished: natural end, playback error, or
	 * Activity destroyed.
	 */
	private static final int PLAYBACK_FINISHED_REASON_ENDED = 0;
	private static final int PLAYBACK_FINISHED_REASON_ERROR = 1;
	private static final int PLAYBACK_FINISHED_REASON_USER_EXITED = 2;

	private String mMovieUrl = null;
	/**
	 * Cleared to zero once the finish is reported, so native hears about the end of playback at
	 * most once.
	 */
	private long mNativeMoviePlayerPtr = 0;
	private String mInstanceId = null;

	private VideoView mVideoView = null;
	private MediaController mMediaController = null;
	private boolean mVideoPrepared = false;
	private ProgressBar mProgressBar; 

	/**
	 * Filled in onPause and reset to -1 in onResume; -1 means the getters read the VideoView
	 * directly.
	 */
	private int mLastDuration = -1;
	private int mLastPosition = -1;

	/**
	 * Static registry keyed by instance id, written in onCreate and removed from in onDestroy.
	 */
	private static HashMap<String, MoviePlayer> mInstancesMap = new HashMap<String, MoviePlayer>();
	
	/**
	 * Returns before the Activity is created, so until its onCreate runs the static getters find
	 * no entry for the id and return -1 and 0.
	 */
	public static String play(String movieUrl, long nativeMoviePlayerPtr) {
		Activity currentActivity = com.evdavia.mwl.Activity.mMainActivity;

		String instanceId = UUID.randomUUID().toString();
		Intent intent = new Intent(currentActivity, MoviePlayer.class);
		intent.putExtra("mwl-movie-url", movieUrl);
		intent.putExtra("mwl-native-movie-player-ptr", nativeMoviePlayerPtr);
		intent.putExtra("mwl-instance-id", instanceId);
		
		currentActivity.startActivity(intent);
		
		return instanceId;
	} // play(...)

	/**
	 * -1 for an id that is not registered, either not yet created or already destroyed.
	 */
	public static int getDuration(String instanceId) {
		MoviePlayer mp = mInstancesMap.get(instanceId);
		return (mp != null ? mp.getDuration() : -1);
	}
	
	/**
	 * 0 for an id that is not registered.
	 */
	public static int getCurrentPosition(String instanceId) {
		MoviePlayer mp = mInstancesMap.get(instanceId);
		return (mp != null ? mp.getCurrentPosition() : 0);
	}
	
	// instance methods

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Assumes the Activity was launched by play; without these extras getExtras() has nothing
		// to read.
		mMovieUrl = intent.getExtras().getString("mwl-movie-url");
		mNativeMoviePlayerPtr = intent.getExtras().getLong("mwl-native-movie-player-ptr");
		mInstanceId = intent.getExtras().getString("mwl-instance-id");
		mInstancesMap.put(mInstanceId, this);
		
		mVideoView = new VideoView(this);
		mMediaController = new MediaController(this);
		mVideoView.setMediaController(mMediaController);
		// Only the first prepare notifies native and starts playback. Later prepares only show the
		// controls. A fallback URL counts as the first prepare because the flag is still false
		// then.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				finishProgressBar();
				if(!mVideoPrepared) {
					native_onMoviePrepared(mNativeMoviePlayerPtr);
					mVideoPrepared = true;
					mp.start();
				} else 
					mMediaController.show();
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// A fallback is tried only before the first successful prepare, and only for an
				// unsupported-format error or an unknown error with a system extra. Any other
				// error ends playback.
				if(!mVideoPrepared && (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM))) {
					String newUrl = native_onMovieUnsupported(mNativeMoviePlayerPtr);
					// The new URL must be non-empty and differ from the current one, ignoring
					// case. Native handing back the same URL therefore ends playback instead of
					// retrying forever.
					if(newUrl != null && newUrl.length() != 0 && newUrl.compareToIgnoreCase(mMovieUrl) != 0) {
						mMovieUrl = newUrl;
						// The new URI is loaded later from the view's message queue, outside the
						// error callback.
						mVideoView.post(new Runnable() {
							@Override
							public void run() {
								Uri uri = Uri.parse(newUrl);
								mVideoView.setVideoURI(uri);
								mVideoView.start();
							}
						});
						// True tells VideoView that the error was handled, so it shows no error
						// dialog of its own.
						return true;
					} else {
						processMoviePlayerFinished(PLAYBACK_FINISHED_REASON_ERROR);
						return false;
					}
				} else {
					processMoviePlayerFinished(PLAYBACK_FINISHED_REASON_ERROR);
					return false;
				}
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				processMoviePlayerFinished(PLAYBACK_FINISHED_REASON_ENDED);
			}
		});
		
		Uri uri = Uri.parse(mMovieUrl);
		mVideoView.setVideoURI(uri);
		
		
		// center
		FrameLayout content = new FrameLayout(this);
		// A full-size frame holds the centered video with an indeterminate spinner on top. The
		// spinner stays until the first prepare or the finish.
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		content.setLayoutParams(fl);

		FrameLayout.LayoutParams videoLP = new FrameLayout.LayoutParams(fl);
		videoLP.gravity = Gravity.CENTER;
		mVideoView.setLayoutParams(videoLP);
		content.addView(mVideoView);
		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		content.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content);
	} // onCreate()
	
	/**
	 * Removes the spinner, then reports once: the pointer is zeroed before the native call, so a
	 * second call finds zero and does nothing.
	 */
	private final void processMoviePlayerFinished(int reason) {
		finishProgressBar();
		long nativePtr = mNativeMoviePlayerPtr;
		if(nativePtr != 0) {
			mNativeMoviePlayerPtr = 0;
			native_onMoviePlayerFinished(nativePtr, reason);
		}
	} // processMoviePlayerFinished();
	
	/**
	 * Repeated calls are harmless because the field is cleared on the first call.
	 */
	private final void finishProgressBar() {
		ProgressBar pb = mProgressBar;
		if(pb != null) {
			mProgressBar = null;
			ViewGroup vg = (ViewGroup)(pb.getParent());
			if(vg != null)
				vg.removeView(pb);
		}
	} // finishProgressBar();
	
	@Override
	public void onPause() {
		if (mVideoView != null) {
			// Read before pausing so the cached values reflect where playback stopped.
			mLastPosition = mVideoView.getCurrentPosition();
			mLastDuration = mVideoView.getDuration();
		}

		mVideoView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Clearing the cache makes getDuration and getCurrentPosition query the VideoView live
		// again.
		mLastPosition = -1;
		mLastDuration = -1;

		super.onResume();
		mMediaController.show();
	}
	

	@Override
	public void onDestroy() {
		// Reports USER_EXITED only if completion or error has not already reported and zeroed the
		// pointer.
		processMoviePlayerFinished(PLAYBACK_FINISHED_REASON_USER_EXITED);
		mInstancesMap.remove(mInstanceId);
		mInstanceId = null;
		super.onDestroy();
	}
	
	/**
	 * Prefers the value cached in onPause, falls back to the live VideoView, and returns -1 only
	 * with no view.
	 */
	public int getDuration() {
		if(mLastDuration >= 0)
			return mLastDuration;
		else if(mVideoView != null)
			return mVideoView.getDuration();
		else
			return -1;
	}
	
	public int getCurrentPosition() {
		if(mLastPosition >= 0)
			return mLastPosition;
		else if(mVideoView != null)
			return mVideoView.getCurrentPosition();
		else
			return 0;
	} // getCurrentPosition

	public static native String native_onMovieUnsupported(long nativePtr);
	public static native void native_onMoviePrepared(long nativePtr);
	public static native void native_onMoviePlayerFinished(long nativePtr, int playbackFinishedReason);
} // class
