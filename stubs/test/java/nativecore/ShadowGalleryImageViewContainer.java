// Stand-in for the app's native core: the native of com.evdavia.mwl.GalleryImageViewContainer.
package nativecore;

import com.evdavia.mwl.GalleryImageViewContainer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Journals each click with the container's pointer.
 */
@Implements(value = GalleryImageViewContainer.class, isInAndroidSdk = false)
public class ShadowGalleryImageViewContainer extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onClick(long nativePtr) {
        NativeCore.record("GalleryImageViewContainer.native_onClick", nativePtr);
    }
}
