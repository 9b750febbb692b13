// Stand-in for the app's native core: the native of com.evdavia.mwl.mp.MoviePlayerView.
package nativecore;

import com.evdavia.mwl.mp.MoviePlayerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Journals each state change with pointer and state.
 */
@Implements(value = MoviePlayerView.class, isInAndroidSdk = false)
public class ShadowMoviePlayerView extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onStateChanged(long nativePtr, int newState) {
        NativeCore.record("MoviePlayerView.native_onStateChanged", nativePtr, newState);
    }
}
