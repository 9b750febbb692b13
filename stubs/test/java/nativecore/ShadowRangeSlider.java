// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.RangeSlider.
package nativecore;

import com.evdavia.mwl.ui.RangeSlider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RangeSlider.class, isInAndroidSdk = false)
public class ShadowRangeSlider extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onStateChange(long nativePtr, int start, int end) {
        NativeCore.record("RangeSlider.native_onStateChange", nativePtr, start, end);
    }
}
