// Stand-in for the app's native core: the natives of com.evdavia.mwl.Switch.
package nativecore;

import com.evdavia.mwl.Switch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Switch.class, isInAndroidSdk = false)
public class ShadowSwitch extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onChecked(long ptr, boolean checked) {
        NativeCore.record("Switch.native_onChecked", ptr, checked);
    }
}
