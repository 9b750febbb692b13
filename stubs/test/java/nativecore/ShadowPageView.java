// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.PageView. Behind the
// pointer are Pages: how many there are, and a view controller made for each page shown.
package nativecore;

import com.evdavia.mwl.ui.Fragment;
import com.evdavia.mwl.ui.PageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(value = PageView.class, isInAndroidSdk = false)
public class ShadowPageView extends ShadowMwlViewGroup {

    public static final class Pages {
        public final long pointer = NativeCore.newObject(this);
        public int count;
        /** The page each living page controller shows. */
        public final Map<Long, Integer> pageOf = new HashMap<>();

        public Pages(int count) {
            this.count = count;
        }
    }

    private static Pages pages(long ptr) {
        return (Pages) NativeCore.object(ptr);
    }

    @Implementation
    protected static int native_getNumberOfPages(long ptr) {
        return pages(ptr).count;
    }

    @Implementation
    protected static Fragment native_getFragment(long ptr, int pageIndex, long discardedNativePtr) {
        final long controller = NativeCore.newObject(new ShadowNativeHelpers.ViewController(-1, false));
        pages(ptr).pageOf.put(controller, pageIndex);
        NativeCore.record("PageView.native_getFragment", ptr, pageIndex, controller);
        return new Fragment(controller);
    }

    @Implementation
    protected static void native_fragmentDestroyed(long ptr, long fragmentNativePtr) {
        pages(ptr).pageOf.remove(fragmentNativePtr);
        NativeCore.record("PageView.native_fragmentDestroyed", ptr, fragmentNativePtr);
    }

    /** A page beyond the count is gone. */
    @Implementation
    protected static int native_getPageIndex(long ptr, long fragmentNativePtr) {
        final Pages pages = pages(ptr);
        final Integer page = pages.pageOf.get(fragmentNativePtr);
        return page == null || page >= pages.count ? -1 : page;
    }

    @Implementation
    protected static void native_onPrimaryPageScrolled(long ptr, int position, float positionOffset) {
        NativeCore.record("PageView.native_onPrimaryPageScrolled", ptr, position, positionOffset);
    }

    @Implementation
    protected static void native_onPrimaryPageSelected(long ptr, int position) {
        NativeCore.record("PageView.native_onPrimaryPageSelected", ptr, position);
    }
}
