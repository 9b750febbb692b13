// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.NativeHelpers that the
// jobs reach. Each screen is a native view controller: createActivityFragment makes one for the
// activity and createFragmentView gives it the plainest view, a NavigationFragmentView (which
// places the toolbar) holding one com.evdavia.mwl.ViewGroup.
package nativecore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.evdavia.mwl.ViewGroup;
import com.evdavia.mwl.ViewProxy;
import com.evdavia.mwl.ui.Fragment;
import com.evdavia.mwl.ui.NativeHelpers;
import com.evdavia.mwl.ui.NavigationFragmentView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeHelpers.class, isInAndroidSdk = false)
public class ShadowNativeHelpers {

    /** The activity ids whose screens are drawers, with a left and a content fragment. */
    public static final Set<Integer> drawerActivityIds = new HashSet<>();

    /** A native view controller: the activity id it was made for and its views, once made. */
    public static final class ViewController {
        public final int activityId;
        /** A screen's controller shows a navigation view with the toolbar; a page's, its root alone. */
        public final boolean screen;
        public NavigationFragmentView view;
        public ViewGroup root;
        /** What the controller saves with its activity, and gets back when it is made again. */
        public final Map<String, String> state = new HashMap<>();
        /** The titles of its menu items; an item's id is its index plus one. */
        public final List<String> menu = new ArrayList<>();
        /** Its dialog buttons by type: title, colour, and the ones that are off. */
        public final Map<Integer, String> buttonTitles = new HashMap<>();
        public final Map<Integer, Integer> buttonColors = new HashMap<>();
        public final Set<Integer> disabledButtons = new HashSet<>();
        /** Whether it handles Back itself. */
        public boolean handlesBack;

        public ViewController(int activityId, boolean screen) {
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
        final boolean drawer = drawerActivityIds.contains(activityId);
        final long pointer = NativeCore.newObject(new ViewController(activityId, !drawer));
        NativeCore.record("createActivityFragment", pointer, activityId, isNewTask, presentationStyle, isNoHistory,
                overlayMode);
        if (!drawer) return new Fragment(pointer);
        final Fragment fragment = NativeHelpers.createDrawerFragment();
        NativeHelpers.setFragmentNativePtr(fragment, pointer);
        return fragment;
    }

    @Implementation
    protected static Fragment createLeftPlatformFragment(long viewControllerPtr, Context context) {
        final long pointer = NativeCore.newObject(new ViewController(-1, false));
        NativeCore.record("createLeftPlatformFragment", viewControllerPtr, pointer);
        return new Fragment(pointer);
    }

    @Implementation
    protected static Fragment createContentPlatformFragment(long viewControllerPtr, Context context) {
        final long pointer = NativeCore.newObject(new ViewController(-1, false));
        NativeCore.record("createContentPlatformFragment", viewControllerPtr, pointer);
        return new Fragment(pointer);
    }

    @Implementation
    protected static void onDrawerFragmentLeftDrawerSettled(long viewControllerPtr, boolean opened) {
        NativeCore.record("onDrawerFragmentLeftDrawerSettled", viewControllerPtr, opened);
    }

    @Implementation
    protected static void attachActivityFragment(Context context, Fragment fragment, long pointer, Intent intent,
            int activityId, boolean isNewTask, int presentationStyle, boolean isNoHistory, int overlayMode) {
        NativeCore.record("attachActivityFragment", pointer, activityId);
    }

    @Implementation
    protected static ViewProxy<?> createFragmentView(long viewControllerPtr, Context context) {
        final ViewController controller = controller(viewControllerPtr);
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
        final ViewController controller = controller(viewControllerPtr);
        if (controller == null) return;
        for (int i = 0; i < controller.menu.size(); i++)
            NativeHelpers.addMenuItem(menu, context, i + 1, controller.menu.get(i), null, 0);
    }

    @Implementation
    protected static boolean handleOnOptionsItemSelected(long viewControllerPtr, int id) {
        final ViewController controller = controller(viewControllerPtr);
        NativeCore.record("handleOnOptionsItemSelected", viewControllerPtr, id);
        return controller != null && id >= 1 && id <= controller.menu.size();
    }

    @Implementation
    protected static boolean handleKeyUp(long viewControllerPtr, int keyCode) {
        NativeCore.record("handleKeyUp", viewControllerPtr, keyCode);
        return false;
    }

    /** Saves the controller's state under the c_mwl. prefix; nothing to save, nothing saved. */
    @Implementation
    protected static boolean handleOnActivitySaveState(long viewControllerPtr, Bundle bundle) {
        final ViewController controller = controller(viewControllerPtr);
        NativeCore.record("handleOnActivitySaveState", viewControllerPtr);
        if (controller == null || controller.state.isEmpty()) return false;
        for (Map.Entry<String, String> entry : controller.state.entrySet())
            bundle.putString(NativeHelpers.BUNDLE_CUSTOM_VALUE_PREFIX + entry.getKey(), entry.getValue());
        return true;
    }

    @Implementation
    protected static void handleOnActivityResumeState(long viewControllerPtr, Object[] keys, Object[] values) {
        final ViewController controller = controller(viewControllerPtr);
        NativeCore.record("handleOnActivityResumeState", viewControllerPtr, keys, values);
        if (controller != null && keys != null)
            for (int i = 0; i < keys.length; i++) controller.state.put((String) keys[i], (String) values[i]);
    }

    @Implementation
    protected static void onIntentExtraValueExtracted(long viewControllerPtr, String name, String value) {
        NativeCore.record("onIntentExtraValueExtracted", viewControllerPtr, name, value);
    }

    @Implementation
    protected static void native_onActivityResult(long viewControllerPtr, int requestCode, int resultCode, Intent data) {
        NativeCore.record("native_onActivityResult", viewControllerPtr, requestCode, resultCode);
    }

    @Implementation
    protected static void native_onBackStackChanged(long viewControllerPtr) {
        NativeCore.record("native_onBackStackChanged", viewControllerPtr);
    }

    @Implementation
    protected static void native_releaseBackStackNavigationItem(long navigationItemPtr, long viewControllerPtr) {
        NativeCore.record("native_releaseBackStackNavigationItem", navigationItemPtr, viewControllerPtr);
        NativeCore.release(navigationItemPtr);
    }

    @Implementation
    protected static void releaseViewControllerPtr(long viewControllerPtr) {
        NativeCore.record("releaseViewControllerPtr", viewControllerPtr);
        NativeCore.release(viewControllerPtr);
    }

    @Implementation
    protected static String getDialogButtonTitle(long viewControllerPtr, int identifier) {
        final ViewController controller = controller(viewControllerPtr);
        return controller != null ? controller.buttonTitles.get(identifier) : null;
    }

    @Implementation
    protected static int getDialogButtonColor(long viewControllerPtr, int identifier) {
        final ViewController controller = controller(viewControllerPtr);
        final Integer color = controller != null ? controller.buttonColors.get(identifier) : null;
        return color != null ? color : 0;
    }

    @Implementation
    protected static boolean isDialogButtonEnabled(long viewControllerPtr, int identifier) {
        final ViewController controller = controller(viewControllerPtr);
        return controller != null && !controller.disabledButtons.contains(identifier);
    }

    @Implementation
    protected static void onDialogButtonClicked(long viewControllerPtr, int identifier) {
        NativeCore.record("onDialogButtonClicked", viewControllerPtr, identifier);
    }

    @Implementation
    protected static void saveOnPermissionsResult(int requestCode, int requestType, long requestPtr) {
        NativeCore.record("saveOnPermissionsResult", requestCode, requestType, requestPtr);
    }

    @Implementation
    protected static void onPermissionsResult(int requestCode, boolean granted) {
        NativeCore.record("onPermissionsResult", requestCode, granted);
    }

    private static ViewController controller(long pointer) {
        final Object object = NativeCore.object(pointer);
        return object instanceof ViewController ? (ViewController) object : null;
    }

    @Implementation
    protected static boolean handleBackButtonPressed(long viewControllerPtr) {
        final ViewController controller = controller(viewControllerPtr);
        NativeCore.record("handleBackButtonPressed", viewControllerPtr);
        return controller != null && controller.handlesBack;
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
