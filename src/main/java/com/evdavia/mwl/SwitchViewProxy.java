/*
 * Proxy for Switch. It exposes the inner switch's checked state and shifts child indexes past that
 * switch.
 */
package com.evdavia.mwl;

public class SwitchViewProxy extends ViewGroupProxy<Switch> {

    public SwitchViewProxy(Switch view, boolean needsDelayedTouch, long nativePtr) {
        // The needsDelayedTouch argument is ignored. This proxy always passes true.
        super(view, true, nativePtr);
    }

    public void addView(ViewProxy<?> view, int index) {
        // Child 0 is the SwitchView added by the Switch constructor, so proxied children are
        // placed after it.
        super.addView(view, index+1);
    }

    public final boolean isChecked() {
        return mView.mSwitchView.isChecked();
    }

    public final void setChecked(boolean checked) {
        Switch.SwitchView switchView = mView.mSwitchView;
        // The flag stops the listener from calling native code for this programmatic change. It is
        // then cleared so user toggles report again.
        switchView.mPreventOnChecked = true;
        mView.mSwitchView.setChecked(checked);
        switchView.mPreventOnChecked = false;
    }

    public static final int KEYBOARD_DEFAULT = 0;
    public static final int KEYBOARD_NUMBER_PAD = 1;
    public static final int KEYBOARD_DECIMAL_PAD = 2;
    public static final int KEYBOARD_DECIMAL_PAD_WITH_RETURN_KEY = 3;

    public static final int RETURN_KEY_DEFAULT = 0;
    public static final int RETURN_KEY_GO = 1;
    public static final int RETURN_KEY_NEXT = 2;
}
