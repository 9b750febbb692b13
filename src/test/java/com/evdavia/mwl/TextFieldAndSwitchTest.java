/*
 * Builds a text field and a switch on the launcher screen, each bound to a native view from the
 * test core, and drives them through their proxies and the platform widgets inside them. Settings
 * go in through the proxy and are read back from the inner EditText, while callbacks are checked
 * by what the native core recorded for the view's pointer. Each view is bound and added to the
 * screen before its assertions, since add runs the layout pass.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Jobs 15 and 16: the text field and the switch. */
@RunWith(RobolectricTestRunner.class)
public class TextFieldAndSwitchTest {

    @Test
    public void aTextFieldTakesItsSettingsAndReportsEditing() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final TextView view = new TextView(screen.activity, nativeView.pointer, true);
        final TextViewProxy proxy = nativeView.bind((TextViewProxy) view.mStub);
        proxy.setLayout(0, 0, 200, 40, 0);
        proxy.setText("hello");
        proxy.setPlaceholder("Name");
        proxy.setKeyboardType(TextViewProxy.KEYBOARD_EMAIL);
        proxy.setReturnKeyType(TextViewProxy.RETURN_KEY_GO);
        screen.add(proxy);
        final TextView.EditText editText = view.mEditText;

        assertEquals("hello", proxy.getText());
        assertEquals("Name", editText.getHint().toString());
        // The mask keeps only the variation bits, so the input class bits set alongside the email
        // variation don't affect the comparison.
        assertEquals(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, editText.getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(EditorInfo.IME_ACTION_GO, editText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        proxy.setSelection(1, 3);
        assertEquals(1, proxy.getSelectionStart());
        // The end is 4, not 3, so the second argument counts characters from the start: 1 + 3 = 4.
        assertEquals(4, proxy.getSelectionEnd());
        proxy.setSecured(true);
        assertTrue(editText.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Text set through the proxy, here "hello", is not reported back to the native side as an
        // edit.
        assertFalse(NativeCore.has("TextView.native_onEditTextChanged", nativeView.pointer));

        proxy.startEdit();
        assertTrue(NativeCore.has("TextView.native_onEditBegan", nativeView.pointer));
        editText.append("!");
        // An edit made in the widget is reported with the whole new text, "hello" plus the
        // appended "!".
        assertTrue(NativeCore.has("TextView.native_onEditTextChanged", nativeView.pointer, "hello!"));
        editText.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(1, NativeCore.count("TextView.native_onEnterButtonClicked", nativeView.pointer));
        proxy.stopEdit();
        assertEquals(1, NativeCore.count("TextView.native_onEditFinished", nativeView.pointer));
    }

    @Test
    public void aSwitchReportsTheUsersToggleButNotSetChecked() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final Switch view = new Switch(screen.activity, nativeView.pointer);
        final SwitchViewProxy proxy = nativeView.bind((SwitchViewProxy) view.mStub);
        screen.add(proxy);

        proxy.setChecked(true);
        assertTrue(proxy.isChecked());
        // Setting the state from code makes no onChecked report; only the click below does, once,
        // with the new value false.
        assertFalse(NativeCore.has("Switch.native_onChecked", nativeView.pointer));
        view.mSwitchView.performClick();
        assertFalse(proxy.isChecked());
        assertEquals(1, NativeCore.count("Switch.native_onChecked", nativeView.pointer, false));
    }
}
