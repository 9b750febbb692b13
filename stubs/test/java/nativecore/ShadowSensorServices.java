// Stand-in for the app's native core: the native of com.evdavia.mwl.sensor.Services.
package nativecore;

import com.evdavia.mwl.sensor.Services;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Services.class, isInAndroidSdk = false)
public class ShadowSensorServices {

    @Implementation
    protected static void native_onAccelerometerChanged(long nativePtr, long timestamp, float x, float y, float z) {
        NativeCore.record("Services.native_onAccelerometerChanged", nativePtr, x, y, z);
    }
}
