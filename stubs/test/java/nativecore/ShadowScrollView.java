// Stand-in for the app's native core: the natives of com.evdavia.mwl.ScrollView. The target
// offset of a drag is left where the Java side put it.
package nativecore;

import com.evdavia.mwl.ScrollView;
import com.evdavia.mwl.SizeF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = ScrollView.class, isInAndroidSdk = false)
public class ShadowScrollView extends ShadowViewGroup {

    @Implementation
    protected static void onContentOffsetChanged(long nativePtr) {
        NativeCore.record("ScrollView.onContentOffsetChanged", nativePtr);
    }

    @Implementation
    protected static void onDecelerateEnded(long nativePtr) {
        NativeCore.record("ScrollView.onDecelerateEnded", nativePtr);
    }

    @Implementation
    protected static void onDraggingBegan(long nativePtr) {
        NativeCore.record("ScrollView.onDraggingBegan", nativePtr);
    }

    @Implementation
    protected static void onDraggingEnded(long nativePtr, boolean skipDeceleration) {
        NativeCore.record("ScrollView.onDraggingEnded", nativePtr, skipDeceleration);
    }

    @Implementation
    protected static void onDraggingEnded(long nativePtr, SizeF targetContentOffset) {
        NativeCore.record("ScrollView.onDraggingEndedAt", nativePtr, targetContentOffset.width, targetContentOffset.height);
    }
}
