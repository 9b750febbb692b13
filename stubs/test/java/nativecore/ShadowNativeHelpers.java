// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.NativeHelpers that the
// jobs reach. Each screen is a native view controller: createActivityFragment makes one for the
// activity and createFragmentView gives it the plainest view, a NavigationFragmentView (which
// places the toolbar) holding one com.evdavia.mwl.ViewGroup.
package nativecore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.evdavia.mwl.ViewGroup;
import com.evdavia.mwl.ViewProxy;
import com.evdavia.mwl.ui.Fragment;
import com.evdavia.mwl.ui.NativeHelpers;
import com.evdavia.mwl.ui.NavigationFragmentView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeHelpers.class, isInAndroidSdk = false)
public class ShadowNativeHelpers {

    /** A native view controller: the activity id it was made for and its views, once made. */
    public static final class ViewController {
        public final int activityId;
        /** A screen's controller shows a navigation view with the toolbar; a page's, its root alone. */
        public final boolean screen;
        public NavigationFragmentView view;
        public ViewGroup root;

        ViewController(int activityId, boolean screen) {
            this.activityId = activityId;
            this.screen = screen;
        }
    }

    @Implementation
    protected static void initializeApplication(int width, int height, int densityDpi, float scale, String release,
            String product, String model, int imageCacheMaxSize, boolean isTablet) {
        NativeCore.record("initializeApplication", width, height, densityDpi, scale, release, product, model,
                imageCacheMaxSize, isTablet);
    }

    @Implementation
    protected static void onApplicationLaunched(Bundle bundle) {
        NativeCore.record("onApplicationLaunched", bundle);
    }

    /** The root screen is the one the launch intent names, so nothing is added to it. */
    @Implementation
    protected static Bundle createApplicationRootIntent() {
        NativeCore.record("createApplicationRootIntent");
        return null;
    }

    @Implementation
    protected static Fragment createActivityFragment(Context context, Intent intent, int activityId, boolean isNewTask,
            int presentationStyle, boolean isNoHistory, int overlayMode) {
        final long pointer = NativeCore.newObject(new ViewController(activityId, true));
        NativeCore.record("createActivityFragment", pointer, activityId, isNewTask, presentationStyle, isNoHistory,
                overlayMode);
        return new Fragment(pointer);
    }

    @Implementation
    protected static void attachActivityFragment(Context context, Fragment fragment, long pointer, Intent intent,
            int activityId, boolean isNewTask, int presentationStyle, boolean isNoHistory, int overlayMode) {
        NativeCore.record("attachActivityFragment", pointer, activityId);
    }

    @Implementation
    protected static ViewProxy<?> createFragmentView(long viewControllerPtr, Context context) {
        final ViewController controller = (ViewController) NativeCore.object(viewControllerPtr);
        NativeCore.record("createFragmentView", viewControllerPtr);
        final NativeView rootView = NativeView.create();
        final ViewGroup root = new ViewGroup(context, rootView.pointer);
        rootView.bind(root.mStub);
        if (controller != null) controller.root = root;
        if (controller != null && !controller.screen) return root.mStub;
        final NativeView navigation = NativeView.create();
        final NavigationFragmentView view = new NavigationFragmentView(context, navigation.pointer);
        navigation.bind(view.mProxy);
        view.mProxy.addView(root.mStub, 0);
        view.mProxy.setRootView(root.mStub);
        if (controller != null) controller.view = view;
        return view.mProxy;
    }

    @Implementation
    protected static void handleOnActivityStart(long viewControllerPtr) {
        NativeCore.record("handleOnActivityStart", viewControllerPtr);
    }

    @Implementation
    protected static void handleOnActivityResume(long viewControllerPtr) {
        NativeCore.record("handleOnActivityResume", viewControllerPtr);
    }

    @Implementation
    protected static void handleOnActivityPause(long viewControllerPtr) {
        NativeCore.record("handleOnActivityPause", viewControllerPtr);
    }

    @Implementation
    protected static void handleOnActivityStop(long viewControllerPtr) {
        NativeCore.record("handleOnActivityStop", viewControllerPtr);
    }

    @Implementation
    protected static void handleOnCreateOptionsMenu(long viewControllerPtr, Menu menu, Context context) {
        NativeCore.record("handleOnCreateOptionsMenu", viewControllerPtr);
    }

    /** The plain screen has nothing of its own to go back from. */
    @Implementation
    protected static boolean handleBackButtonPressed(long viewControllerPtr) {
        NativeCore.record("handleBackButtonPressed", viewControllerPtr);
        return false;
    }

    @Implementation
    protected static void onFragmentViewDestroyed(long viewControllerPtr, boolean isNavigationItemAlive) {
        NativeCore.record("onFragmentViewDestroyed", viewControllerPtr, isNavigationItemAlive);
    }

    @Implementation
    protected static void onFragmentDestroyed(long viewControllerPtr, boolean isNavigationItemAlive) {
        NativeCore.record("onFragmentDestroyed", viewControllerPtr, isNavigationItemAlive);
        NativeCore.release(viewControllerPtr);
    }
}
