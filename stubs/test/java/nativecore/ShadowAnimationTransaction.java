// Stand-in for the app's native core: the native of com.evdavia.mwl.animation.AnimationTransaction.
package nativecore;

import com.evdavia.mwl.animation.AnimationTransaction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AnimationTransaction.class, isInAndroidSdk = false)
public class ShadowAnimationTransaction {

    @Implementation
    protected static void native_onFinished(long ptr) {
        NativeCore.record("AnimationTransaction.native_onFinished", ptr);
    }
}
