/*
 * Runs the embedded and full-screen movie players against Robolectric's media player. movie writes
 * a temporary file and registers media info for it, embedded builds an on-screen player for such a
 * file, and each test then advances the clock through TestScreen.run or calls the video view's
 * listeners itself. States are checked on the view and in the reports the native core recorded for
 * the pointer. In these tests the surface texture is handed over by hand after start.
 */
package com.evdavia.mwl.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evdavia.mwl.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import nativecore.NativeCore;

/**
 * Job 23: the movie players on a local file. Robolectric's media player plays it for the time its
 * media info gives; the test hands the embedded player its surface as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayersTest {

    private static String movie(String name) throws Exception {
        final File file = File.createTempFile(name, ".mp4");
        // Playback timing comes from the media info registered below, not from these bytes.
        Files.write(file.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
        file.deleteOnExit();
        // The media info gives a 1000 ms movie that takes 50 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 50));
        return file.getPath();
    }

    /** An embedded player on the screen, for a movie of that name. */
    private static MoviePlayerViewProxy embedded(TestScreen screen, long pointer, String name) throws Exception {
        final MoviePlayerViewProxy proxy = MoviePlayerView.createInstance(screen.activity, pointer);
        proxy.setContentUrl(movie(name));
        proxy.setLayout(0, 0, 200, 150, 0);
        screen.add(proxy);
        return proxy;
    }

    @Test
    public void theEmbeddedPlayerReportsItsStates() throws Exception {
        final TestScreen screen = TestScreen.start();
        final long pointer = NativeCore.newObject(null);
        final MoviePlayerViewProxy proxy = embedded(screen, pointer, "embedded");

        proxy.start();
        // Starting before any surface exists reports PREPARING.
        assertTrue(NativeCore.has("MoviePlayerView.native_onStateChanged", pointer, MoviePlayerView.STATE_PREPARING));
        proxy.mView.onSurfaceTextureAvailable(new SurfaceTexture(0), 200, 150);
        // 200 ms of clock is well past the 50 ms preparation.
        screen.run(200);
        assertEquals(MoviePlayerView.STATE_PLAYING, proxy.mView.mState);
        assertTrue(NativeCore.has("MoviePlayerView.native_onStateChanged", pointer, MoviePlayerView.STATE_PLAYING));
        // Started again while it plays, it plays on.
        screen.run(300);
        final long position = proxy.getCurrentPlaybackTime();
        proxy.start();
        assertTrue(position > 0);
        // Restarting while playing does not rewind: the position after start is at least the one
        // before.
        assertTrue(proxy.getCurrentPlaybackTime() >= position);
        // 200 + 300 + 1500 = 2000 ms have now passed, beyond the 1000 ms length, so playback has
        // ended and the state is STOPPED.
        screen.run(1500);
        assertEquals(MoviePlayerView.STATE_STOPPED, proxy.mView.mState);
        assertTrue(NativeCore.has("MoviePlayerView.native_onStateChanged", pointer, MoviePlayerView.STATE_STOPPED));
    }

    @Test
    public void aPauseBeforeThePlayerExistsHoldsItAndAUrlThatCantBeOpenedIsAnError() throws Exception {
        final TestScreen screen = TestScreen.start();
        final long pointer = NativeCore.newObject(null);
        final MoviePlayerViewProxy proxy = embedded(screen, pointer, "paused");

        proxy.start();
        // The pause comes before the surface has been handed over.
        proxy.pause();
        proxy.mView.onSurfaceTextureAvailable(new SurfaceTexture(0), 200, 150);
        screen.run(200);
        assertEquals(MoviePlayerView.STATE_PLAYING, proxy.mView.mState);
        // The state is PLAYING, yet the media player is not playing: the earlier pause was held
        // and applied.
        assertFalse(proxy.mView.mMediaPlayer.isPlaying());
        proxy.resume();
        assertTrue(proxy.mView.mMediaPlayer.isPlaying());
        proxy.stop();

        final String missing = new File(screen.activity.getCacheDir(), "missing.mp4").getPath();
        // The shadow player throws this exception when given that path as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such file"));
        proxy.setContentUrl(missing);
        proxy.start();
        proxy.mView.onSurfaceTextureAvailable(new SurfaceTexture(0), 200, 150);
        // The error is reached as soon as the surface arrives, with no clock run.
        assertEquals(MoviePlayerView.STATE_ERROR, proxy.mView.mState);
        assertTrue(NativeCore.has("MoviePlayerView.native_onStateChanged", pointer, MoviePlayerView.STATE_ERROR));
    }

    @Test
    public void theFullScreenPlayerPlaysAndReportsPreparedAndFinished() throws Exception {
        final com.evdavia.mwl.Activity main = Robolectric.buildActivity(com.evdavia.mwl.Activity.class).setup().get();
        // The native object holds the path of a second movie, which is used when the first is
        // refused.
        final long pointer = NativeCore.newObject(movie("fallback"));
        final String url = movie("full");
        MoviePlayer.play(url, pointer);
        final Intent intent = shadowOf(main).getNextStartedActivity();
        // The URL travels to the full-screen activity in the "mwl-movie-url" extra.
        assertEquals(url, intent.getStringExtra("mwl-movie-url"));

        final MoviePlayer player = Robolectric.buildActivity(MoviePlayer.class, intent).setup().get();
        // The VideoView is the first child of the first child of the content view.
        final VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // A separate media player, passed to the listeners in place of a playing one.
        final MediaPlayer media = new MediaPlayer();

        // The format is refused first: the native side names another file, which is played.
        shadowOf(video).getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        TestScreen.idle();
        assertTrue(NativeCore.has("MoviePlayer.native_onMovieUnsupported", pointer));
        assertEquals(NativeCore.object(pointer), shadowOf(video).getVideoURIString());

        // Preparing it with the fallback path gives the prepared listener a ready player.
        media.setDataSource((String) NativeCore.object(pointer));
        media.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(media);
        assertEquals(1, NativeCore.count("MoviePlayer.native_onMoviePrepared", pointer));
        shadowOf(video).getOnCompletionListener().onCompletion(media);
        // Completion reports the end with 0.
        assertEquals(1, NativeCore.count("MoviePlayer.native_onMoviePlayerFinished", pointer, 0));
        player.finish();
        // Finishing the activity afterwards makes no second finished report.
        assertEquals(1, NativeCore.count("MoviePlayer.native_onMoviePlayerFinished", pointer));
    }
}
