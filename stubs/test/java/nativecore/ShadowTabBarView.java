// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.TabBarView.
package nativecore;

import com.evdavia.mwl.ui.TabBarView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TabBarView.class, isInAndroidSdk = false)
public class ShadowTabBarView extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onTabSelected(long nativePtr, int index) {
        NativeCore.record("TabBarView.native_onTabSelected", nativePtr, index);
    }
}
