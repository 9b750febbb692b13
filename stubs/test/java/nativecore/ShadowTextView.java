// Stand-in for the app's native core: the natives of com.evdavia.mwl.TextView.
package nativecore;

import com.evdavia.mwl.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TextView.class, isInAndroidSdk = false)
public class ShadowTextView extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onEditBegan(long instance) {
        NativeCore.record("TextView.native_onEditBegan", instance);
    }

    @Implementation
    protected static void native_onEditFinished(long instance) {
        NativeCore.record("TextView.native_onEditFinished", instance);
    }

    @Implementation
    protected static void native_onEditTextSelectionChanged(long instance) {
        NativeCore.record("TextView.native_onEditTextSelectionChanged", instance);
    }

    @Implementation
    protected static void native_onEnterButtonClicked(long instance) {
        NativeCore.record("TextView.native_onEnterButtonClicked", instance);
    }

    @Implementation
    protected static void native_onEditTextChanged(long instance, String text) {
        NativeCore.record("TextView.native_onEditTextChanged", instance, text);
    }
}
