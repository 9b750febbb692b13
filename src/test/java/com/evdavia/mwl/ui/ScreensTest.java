/*
 * Walks screens through NativeHelpers as the native side would. Opening one builds an intent and
 * starts it for result under START_ACTIVITY_REQUEST_CODE; because Robolectric only records the
 * start, the test builds the child activity from that intent by hand. Results go back through
 * returnResult, which feeds the child's result code and intent to its parent's onActivityResult,
 * so chained calls act out finishing a whole task or finishing up to one screen. The last test
 * recreates an activity to see saved native state come back, and checks how a bundle is filled
 * from key and value arrays.
 */
package com.evdavia.mwl.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdavia.mwl.R;
import com.evdavia.mwl.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import nativecore.NativeCore;
import nativecore.ShadowNativeHelpers;

/** Job 3: opening and closing screens, their results and saved state. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static ActionBarActivity open(ActionBarActivity parent, int activityId, String[] keys, String[] values) {
        final Intent intent = NativeHelpers.createApplicationIntent(parent.mFragment, activityId, keys, values);
        NativeHelpers.startActivity(parent.mFragment, intent, 0, false);
        final ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(NativeHelpers.START_ACTIVITY_REQUEST_CODE, started.requestCode);
        // The class named in the intent's component is built with the recorded intent and taken
        // through setup, then idling lets the new screen's posted work finish before it is used.
        final ActionBarActivity child = Robolectric.buildActivity(classOf(intent), started.intent).setup().get();
        TestScreen.idle();
        return child;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends ActionBarActivity> classOf(Intent intent) {
        try {
            return (Class<? extends ActionBarActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that does not load fails the test instead of yielding null.
            throw new AssertionError(e);
        }
    }

    /** Hands the child's result to its parent, as the system does when the child finishes. */
    private static void returnResult(ActionBarActivity child, ActionBarActivity parent) {
        parent.onActivityResult(NativeHelpers.START_ACTIVITY_REQUEST_CODE, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void aScreenOpensWithItsExtrasAndItsResultsGoDownTheStack() {
        final ActionBarActivity root = TestScreen.start().activity;
        NativeHelpers.extractIntentExtraValues(root.getIntent(), root.mFragment.mNativePtr);
        final ActionBarActivity child = open(root, 5, new String[] { "c_mwl.title" }, new String[] { "Hello" });
        // Screen id 5 with no presentation style opens the plain sk.dravitro ActionBarActivity,
        // which must extend the com.evdavia one for the assignment in open to hold.
        assertEquals(sk.dravitro.android.nativeapp.ActionBarActivity.class, child.getClass());
        final long pointer = child.mFragment.mNativePtr;
        assertTrue(NativeCore.has("createActivityFragment", pointer, 5));

        NativeHelpers.extractIntentExtraValues(child.getIntent(), pointer);
        assertTrue(NativeCore.has("onIntentExtraValueExtracted", pointer, "c_mwl.title", "Hello"));
        // A result with the unrelated request code 42 is still passed on to the child's native
        // fragment together with its result code.
        child.onActivityResult(42, Activity.RESULT_OK, null);
        assertTrue(NativeCore.has("native_onActivityResult", pointer, 42, Activity.RESULT_OK));

        // Finishing the task closes every screen of its level, the root included.
        NativeHelpers.finishActivityTask(child.mFragment);
        assertTrue(child.isFinishing());
        // The child ends with finish_whole_task_result_code, and it is this code, once
        // returnResult hands it down, that makes the root finish as well.
        assertEquals(R.id.finish_whole_task_result_code, shadowOf(child).getResultCode());
        returnResult(child, root);
        assertTrue(root.isFinishing());
    }

    @Test
    public void finishingUpToAScreenOrToTheRootStopsThere() {
        final ActionBarActivity root = TestScreen.start().activity;
        final ActionBarActivity middle = open(root, 5, null, null);
        final ActionBarActivity top = open(middle, 7, null, null);

        // Finishing from the top up to screen id 5 closes the top screen, and its result must
        // leave the middle screen, which has id 5, open.
        NativeHelpers.finishActivityTaskUpTo(top.mFragment, 5);
        returnResult(top, middle);
        assertFalse(middle.isFinishing());

        final ActionBarActivity again = open(middle, 7, null, null);
        // The helper reports true and closes the topmost screen; each result passed down then
        // closes the next screen, and the chain stops at the root, which stays open.
        assertTrue(NativeHelpers.finishActivityUpToRoot());
        assertTrue(again.isFinishing());
        returnResult(again, middle);
        assertTrue(middle.isFinishing());
        returnResult(middle, root);
        assertFalse(root.isFinishing());
    }

    @Test
    public void presentationStylesOpenTheFormActivities() {
        final ActionBarActivity root = TestScreen.start().activity;
        // Keys for a new task and its presentation style; each open below pairs them with "1" and
        // a style number.
        final String[] newTask = { NativeHelpers.INTENT_NEW_TASK_KEY, NativeHelpers.INTENT_NEW_TASK_PRESENTATION_STYLE_KEY };

        // Style 1 opens the sk.dravitro FormActionBarActivity as a form with the form root style,
        // and task level 1 in its intent.
        final ActionBarActivity form = open(root, 6, newTask, new String[] { "1", "1" });
        assertEquals(sk.dravitro.android.nativeapp.FormActionBarActivity.class, form.getClass());
        assertTrue(form.mIsForm);
        assertEquals(ActivityRootView.STYLE_FORM, form.mRootViewStyle);
        assertEquals(1, form.getIntent().getIntExtra(NativeHelpers.INTENT_TASK_LEVEL_KEY, 0));

        final ActionBarActivity cancelable = open(root, 6, newTask, new String[] { "1", "2" });
        assertTrue(cancelable.mIsForm);

        // Style 3 opens exactly the com.evdavia FormActionBarActivity class, not the sk.dravitro
        // one, and not as a form but with the toolbar root style.
        final ActionBarActivity overFullscreen = open(root, 6, newTask, new String[] { "1", "3" });
        assertEquals(FormActionBarActivity.class, overFullscreen.getClass());
        assertFalse(overFullscreen.mIsForm);
        assertEquals(ActivityRootView.STYLE_TOOLBAR, overFullscreen.mRootViewStyle);
    }

    @Test
    public void savedStateComesBackToTheRecreatedScreen() {
        final ActivityController<sk.dravitro.android.nativeapp.ActionBarActivity> controller =
                Robolectric.buildActivity(sk.dravitro.android.nativeapp.ActionBarActivity.class).setup();
        TestScreen.idle();
        final ShadowNativeHelpers.ViewController before = (ShadowNativeHelpers.ViewController) NativeCore.object(controller.get().mFragment.mNativePtr);
        before.state.put("scroll", "120");

        // Recreating destroys and rebuilds the activity, so the state put in above must be handed
        // to the new native fragment.
        controller.recreate();
        TestScreen.idle();
        final long pointer = controller.get().mFragment.mNativePtr;
        // The latest resume-state call carries the new pointer, then the saved keys and values as
        // two parallel arrays.
        final Object[] restored = NativeCore.last("handleOnActivityResumeState");
        assertEquals(pointer, restored[0]);
        assertArrayEquals(new Object[] { "scroll" }, (Object[]) restored[1]);
        assertArrayEquals(new Object[] { "120" }, (Object[]) restored[2]);

        final Bundle bundle = new Bundle();
        // With more keys than values, a key is written only if a value sits at its index, so "b"
        // is left out.
        NativeHelpers.populateBundle(bundle, new String[] { "a", "b" }, new String[] { "1" });
        assertEquals("1", bundle.getString("a"));
        assertFalse(bundle.containsKey("b"));
    }
}
