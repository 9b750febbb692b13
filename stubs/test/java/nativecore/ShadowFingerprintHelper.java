// Stand-in for the app's native core: the natives of com.evdavia.mwl.security.FingerprintHelper.
package nativecore;

import com.evdavia.mwl.security.FingerprintHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Journals each finish, with its result and error, and each object release.
 */
@Implements(value = FingerprintHelper.class, isInAndroidSdk = false)
public class ShadowFingerprintHelper {

    @Implementation
    protected static void native_onFinished(long nativeId, int result, String errorString, boolean finished) {
        NativeCore.record("FingerprintHelper.native_onFinished", nativeId, result, errorString, finished);
    }

    @Implementation
    protected static void native_releaseObject(long nativeId) {
        NativeCore.record("FingerprintHelper.native_releaseObject", nativeId);
    }
}
