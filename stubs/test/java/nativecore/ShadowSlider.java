// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.Slider.
package nativecore;

import com.evdavia.mwl.ui.Slider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Slider.class, isInAndroidSdk = false)
public class ShadowSlider extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onStateChange(long nativePtr, int state) {
        NativeCore.record("Slider.native_onStateChange", nativePtr, state);
    }

    @Implementation
    protected static void native_onDragging(long nativePtr, boolean isStart) {
        NativeCore.record("Slider.native_onDragging", nativePtr, isStart);
    }
}
