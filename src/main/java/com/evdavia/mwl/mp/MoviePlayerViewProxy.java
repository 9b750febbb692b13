/*
 * Forwards playback commands from native code to a MoviePlayerView and answers its duration and
 * position queries. The queries read the live MediaPlayer only when one exists and the view is
 * PLAYING; otherwise duration gives -1 and position gives 0.
 */
package com.evdavia.mwl.mp;

import com.evdavia.mwl.ViewGroupProxy;

import java.io.IOException;

public class MoviePlayerViewProxy extends ViewGroupProxy<MoviePlayerView> {

	public MoviePlayerViewProxy(MoviePlayerView view, boolean needsDelayedTouch, long nativePtr) {
		super(view, needsDelayedTouch, nativePtr);
	}

	/**
	 * The stored URL is what the next startIfPossible loads. An existing player is also given it
	 * directly, and any exception from that call is dropped.
	 */
	public final void setContentUrl(String contentUrl) {
		mView.mContentUrl = contentUrl;
		if(mView.mMediaPlayer != null) {
        	try {
				mView.mMediaPlayer.setDataSource(contentUrl);
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		}
	} // setContentUrl()
	
	public final void setProgressIndicatorDisabled(final boolean disabled) {
		mView.setProgressIndicatorDisabled(disabled);
	}
	
	public final void start() {
		mView.start();
	} // start()
	
	public final void stop() {
		mView.stop();
	} // stop()
	
	public final void pause()
	{
		mView.pause();
	} // pause()
	
	public final void resume()
	{
		mView.resume();
	} // resume()


	public final long getDuration() {
		if (mView.mMediaPlayer == null)
			return -1;
		final int state = mView.mState;
		// PLAYING is the only remaining state, so the player is queried only after onPrepared.
		if (state == MoviePlayerView.STATE_STOPPED || state == MoviePlayerView.STATE_PREPARING || state == MoviePlayerView.STATE_ERROR)
			return -1;
		else
			return mView.mMediaPlayer.getDuration();
	}
	
	public final long getCurrentPlaybackTime() {
		if (mView.mMediaPlayer == null)
			return 0;
		final int state = mView.mState;
		if (state == MoviePlayerView.STATE_STOPPED || state == MoviePlayerView.STATE_PREPARING || state == MoviePlayerView.STATE_ERROR)
			return 0;
		else
			return mView.mMediaPlayer.getCurrentPosition();
	}

	/**
	 * The position is in milliseconds and is narrowed to int. True means only that a player
	 * existed; its state is not checked.
	 */
	public final boolean setCurrentPlaybackTime(long pos) {
		if (mView.mMediaPlayer == null)
			return false;

		mView.mMediaPlayer.seekTo((int)pos);
		return true;
	}

	
}
