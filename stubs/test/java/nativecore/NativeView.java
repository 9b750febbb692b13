// Stand-in for the app's native core: a native view object, as the core keeps one behind each
// view pointer. It knows the proxy that shows it and holds what the core would decide for it:
// the colour onDraw paints, the size manual measurement gives, whether it takes pans and touches,
// where a web view may navigate.
package nativecore;

import com.evdavia.mwl.ViewProxy;

public final class NativeView {
    public final long pointer;
    public ViewProxy<?> proxy;
    public int drawColor;
    public float measuredWidth;
    public float measuredHeight;
    public boolean acceptsPan = true;
    public boolean consumesTouches;
    /** How many gesture recognizers the view has. */
    public int recognizers;
    /** What its recognizers answer when the touch moves: 1 claims the gesture, 3 is done. */
    public int moveAnswer = 1;
    /** The pages a web view may go on to. */
    public final java.util.List<String> allowedUrls = new java.util.ArrayList<>();

    private NativeView() {
        pointer = NativeCore.newObject(this);
    }

    public static NativeView create() {
        return new NativeView();
    }

    /** The native view behind a pointer, or null for a pointer that is not a view. */
    public static NativeView of(long pointer) {
        final Object object = NativeCore.object(pointer);
        return object instanceof NativeView ? (NativeView) object : null;
    }

    public <P extends ViewProxy<?>> P bind(P proxy) {
        this.proxy = proxy;
        return proxy;
    }
}
