// Stand-in for the app's native core: the natives of com.evdavia.mwl.push.FcmLibService.
package nativecore;

import com.evdavia.mwl.push.FcmLibService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Journals registration success or failure and each received message, with their strings, in
 * NativeCore.
 */
@Implements(value = FcmLibService.class, isInAndroidSdk = false)
public class ShadowFcmLibService extends ShadowService {

    @Implementation
    protected static void native_onRegistrationSucceeded(String token) {
        NativeCore.record("FcmLibService.native_onRegistrationSucceeded", token);
    }

    @Implementation
    protected static void native_onRegistrationFailed() {
        NativeCore.record("FcmLibService.native_onRegistrationFailed");
    }

    @Implementation
    protected static void native_onMessageReceived(String userInfo, String body) {
        NativeCore.record("FcmLibService.native_onMessageReceived", userInfo, body);
    }
}
