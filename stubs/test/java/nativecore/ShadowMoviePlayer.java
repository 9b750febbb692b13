// Stand-in for the app's native core: the natives of com.evdavia.mwl.mp.MoviePlayer. The object
// behind a movie pointer is the URL to fall back on when the movie's format is not supported.
package nativecore;

import com.evdavia.mwl.mp.MoviePlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = MoviePlayer.class, isInAndroidSdk = false)
public class ShadowMoviePlayer extends ShadowActivity {

    @Implementation
    protected static String native_onMovieUnsupported(long nativePtr) {
        final Object fallback = NativeCore.object(nativePtr);
        NativeCore.record("MoviePlayer.native_onMovieUnsupported", nativePtr, fallback);
        return (String) fallback;
    }

    @Implementation
    protected static void native_onMoviePrepared(long nativePtr) {
        NativeCore.record("MoviePlayer.native_onMoviePrepared", nativePtr);
    }

    @Implementation
    protected static void native_onMoviePlayerFinished(long nativePtr, int reason) {
        NativeCore.record("MoviePlayer.native_onMoviePlayerFinished", nativePtr, reason);
    }
}
