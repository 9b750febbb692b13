// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.CheckBox.
package nativecore;

import com.evdavia.mwl.ui.CheckBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CheckBox.class, isInAndroidSdk = false)
public class ShadowCheckBox extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onStateChange(long nativePtr, boolean value) {
        NativeCore.record("CheckBox.native_onStateChange", nativePtr, value);
    }
}
