/*
 * Embeds video playback inside a view hierarchy: a TextureView subclass shows the frames, and a
 * MediaPlayer renders into a Surface made from its texture. Native code drives the view through
 * the proxy created with it and is told of every state change through native_onStateChanged. start
 * creates the texture view on the first call; playback is prepared only once the surface exists, a
 * content URL is set and the started flag is on. That happens in startIfPossible, which runs both
 * from start and from onSurfaceTextureAvailable, so whichever comes last begins preparation.
 * release tears down player, surface, spinner and texture view and reports STOPPED.
 */
package com.evdavia.mwl.mp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evdavia.mwl.Native;
import com.evdavia.mwl.ViewGroup;

import java.io.IOException;

public class MoviePlayerView extends ViewGroup implements TextureView.SurfaceTextureListener {

	final MoviePlayerViewProxy mProxy;

	/**
	 * The spinner shows during preparation only when enabled; it starts disabled.
	 */
	ProgressBar mProgressBar = null;
	boolean mProgressBarDisabled = true;

	/**
	 * Created lazily by the first startIfPossible and cleared by release.
	 */
	PlayerView mPlayerView = null;
	final FrameLayout mPlayerViewFrame;
	Surface mSurface = null;
	MediaPlayer mMediaPlayer = null;
	String mContentUrl = null;

	/**
	 * FLAG_STARTED records that playback was requested. FLAG_PAUSED records a pause that should
	 * hold even across a later prepare.
	 */
	private int mFlags = 0;
	private static final int FLAG_STARTED = 0x01;
	private static final int FLAG_PAUSED = 0x02;

	/**
	 * Sizes itself to fit the video aspect ratio inside the offered space. For example, 1920x1080
	 * in 1000x1000 gives 1000 by ceil(562.5) = 563, and 1080x1920 gives 563 by 1000. Until the
	 * size is known it measures like a plain TextureView.
	 */
	private static class PlayerView extends TextureView {

		public int mVideoWidth = 0;
		public int mVideoHeight = 0;

		public PlayerView(Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			final int w = mVideoWidth;
			final int h = mVideoHeight;
			if (w != 0 && h != 0) {
				final int sw = MeasureSpec.getSize(widthMeasureSpec), sh = MeasureSpec.getSize(heightMeasureSpec);

				if ((double) w / h >= (double) sw / sh) // width is bigger than height
					this.setMeasuredDimension(sw, (int) Math.ceil(sw / ((double) w / h)));
				else // height is bigger than width
					this.setMeasuredDimension((int) Math.ceil(sh * ((double) w / h)), sh);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} // onMeasure()
	} // PlayerView

	/**
	 * Native code receives only the proxy; the view is reached through it.
	 */
	public static MoviePlayerViewProxy createInstance(Context context, long nativePtr) {
		return new MoviePlayerView(context, nativePtr).mProxy;
	}

	public static final int STATE_STOPPED = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_ERROR = 5;

	/**
	 * Read directly by the proxy to decide whether duration and position can be queried.
	 */
	public int mState = STATE_STOPPED;
	/**
	 * Keeps a nested call made during teardown from running release a second time.
	 */
	private boolean mReleaseInProgress = false;

	public MoviePlayerView(Context context, long nativePtr) {
		super(context);
		// The proxy exists before initialize, which is given it.
		mProxy = new MoviePlayerViewProxy(this, false, nativePtr);
		initialize(mProxy);

		// init views
		mPlayerViewFrame = new FrameLayout(context);
		// Holds the texture view and the spinner so both can be added and removed without touching
		// the outer group.
		addView(mPlayerViewFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * The change takes effect at once: disabling removes a visible spinner, and enabling shows one
	 * only while preparing.
	 */
	public final void setProgressIndicatorDisabled(boolean disabled) {
		if(disabled == mProgressBarDisabled)
			return;
		
		mProgressBarDisabled = disabled;
		if(disabled)
			releaseProgressBar();
		else {
			if(mState == STATE_PREPARING)
				showProgressBar();
		}
	}
	
	public void start() {
		mFlags |= FLAG_STARTED;
		// Only a stopped or errored view moves to PREPARING and notifies native. Another start
		// while preparing only retries startIfPossible, and one while playing does nothing.
		if(mState == STATE_STOPPED || mState == STATE_ERROR) {
			mState = STATE_PREPARING;
			native_onStateChanged(mProxy._nativePtr, STATE_PREPARING);
		} // if
		else if(mState == STATE_PLAYING)
			return;
		
		startIfPossible();
	} // start()

	/**
	 * Clears both flags, so a later start is not held back by an old pause.
	 */
	public void stop() {
		mFlags &= ~(FLAG_STARTED | FLAG_PAUSED);
		release();
	} // stop
	
	/**
	 * The pause flag is recorded even before the player exists or is prepared, so onPrepared will
	 * not start playback.
	 */
	public void pause() {
		// The pause flag is recorded even before the player exists or is prepared, so onPrepared
		// will not start playback.
		if((mFlags & FLAG_STARTED) == FLAG_STARTED) {
			mFlags |= FLAG_PAUSED;
			if(mMediaPlayer != null && mMediaPlayer.isPlaying())
				mMediaPlayer.pause();
		}
	} // pause();

	/**
	 * Undoes only a recorded pause. While still preparing, clearing the flag lets onPrepared start
	 * playback.
	 */
	public void resume() {
		if((mFlags & FLAG_PAUSED) == FLAG_PAUSED) {
			mFlags &= ~FLAG_PAUSED;
			if (mState == STATE_PLAYING)
				mMediaPlayer.start();
		}
	} // resume();

	/**
	 * The first call only builds the texture view and spinner and returns. If the texture is
	 * already available, it invokes the surface callback directly, which re-enters this method
	 * with a surface. Each later call with all preconditions met resets and re-prepares the
	 * player.
	 */
	private void startIfPossible() {
		if (mPlayerView == null) {
			mPlayerView = new PlayerView(getContext());
			mPlayerView.setOpaque(true);
			mPlayerView.setSurfaceTextureListener(this);
			mPlayerViewFrame.addView(mPlayerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));
			
			showProgressBar();
			
			if (mPlayerView.isAvailable())
				onSurfaceTextureAvailable(mPlayerView.getSurfaceTexture(), mPlayerView.getWidth(), mPlayerView.getHeight());
			return;
		} // if View is null
		
		if (mSurface != null && mContentUrl != null && (mFlags & FLAG_STARTED) != 0) {
			try {
				// An existing player is reset and reused rather than replaced.
				if (mMediaPlayer == null) {
					mMediaPlayer = new MediaPlayer();
				} else
					mMediaPlayer.reset();

				mMediaPlayer.setDataSource(mContentUrl);
				mMediaPlayer.setSurface(mSurface);
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						releaseProgressBar();
						
						// PLAYING is reported even when a pause is pending; only the actual start
						// is skipped.
						mState = STATE_PLAYING;
						native_onStateChanged(mProxy._nativePtr, STATE_PLAYING);
						if((mFlags & FLAG_PAUSED) != FLAG_PAUSED)
							mp.start();
					}
				});
				mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						// Only a real size change triggers a new layout, which runs PlayerView's
						// aspect fit.
						if (mPlayerView != null && !(mPlayerView.mVideoWidth == width && mPlayerView.mVideoHeight == height)) {
							mPlayerView.mVideoWidth = width;
							mPlayerView.mVideoHeight = height;
							mPlayerView.requestLayout();
						}
					}
				});

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// stop runs through the main handler instead of inside the completion
						// callback.
						Native.thread_mainHandler.post(new Runnable() {

							@Override
							public void run() {
								stop();
							}
						});
					}
				});

				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// ERROR is set before stop so release does not report STOPPED, and only
						// ERROR reaches native.
						mState = STATE_ERROR;
						
						stop();
						native_onStateChanged(mProxy._nativePtr, STATE_ERROR);
						return true;
					}
				});

				mMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				// A URL that can't be opened ends like a playback error.
				mState = STATE_ERROR;
				stop();
				native_onStateChanged(mProxy._nativePtr, STATE_ERROR);
			}
		}
	}
	
	void release() {
		if(mReleaseInProgress) // release is already running
			return;
		
		mReleaseInProgress = true;
		// The player is detached from the field and its prepared listener cleared first, so a
		// pending prepare cannot start it. reset and release run on a separate thread.
		final MediaPlayer mediaPlayer = mMediaPlayer;
		if(mediaPlayer != null) {
			mMediaPlayer = null;
			mediaPlayer.setOnPreparedListener(null);
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			
			Thread releaser = new Thread(new Runnable() {

				@Override
				public void run() {
					mediaPlayer.reset();
					mediaPlayer.release();
				}
			});
			releaser.start();
		}

		if(mSurface != null) {
			final Surface surface = mSurface;
			mSurface = null;
			surface.release();
		}
		
		releaseProgressBar();
		if(mPlayerView != null) {
			final PlayerView playerView = mPlayerView;
			mPlayerView = null;
		
			// Hidden immediately; removal from the frame is posted to the main handler.
			playerView.setVisibility(View.GONE);

			Native.thread_mainHandler.post(new Runnable() {

				@Override
				public void run() {
					mPlayerViewFrame.removeView(playerView);
				}
			});
		} // if(mPlayerView ...
		
		// STOPPED is reported only when leaving PREPARING or PLAYING, so stopping an already
		// stopped or errored view sends nothing.
		if(mState != STATE_STOPPED && mState != STATE_ERROR) {
			mState = STATE_STOPPED;
			native_onStateChanged(mProxy._nativePtr, STATE_STOPPED);
		}
		
		mReleaseInProgress = false;
	}
	
	/**
	 * Does nothing when disabled or already shown.
	 */
	final void showProgressBar() {
		if(!mProgressBarDisabled && mProgressBar == null) {
			mProgressBar = new ProgressBar(getContext());
			mProgressBar.setIndeterminate(true);
			mPlayerViewFrame.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	} // showProgressBar();

	final void releaseProgressBar() {
		if (mProgressBar != null) {
			final ProgressBar pb = mProgressBar;
			mProgressBar = null;
			mPlayerViewFrame.removeView(pb);
		}
	} // releaseProgressBar()

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// A new Surface over the texture gives the MediaPlayer somewhere to render.
		mSurface = new Surface(surface);
		startIfPossible();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		release();
		// Returning true lets the TextureView release the SurfaceTexture itself after release has
		// dropped the Surface.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	// natives

    public final static native void native_onStateChanged(long nativePtr, int newState);
}
