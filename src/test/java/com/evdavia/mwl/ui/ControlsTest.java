/*
 * Drives the check box, slider, range slider, text and date pickers and the tab bar through their
 * proxies inside a Robolectric activity. It then checks both the Android widgets they build and
 * the native callbacks that NativeCore records. The native-backed tests follow the same order:
 * start a TestScreen, create a native view pointer, build the widget with it, bind the proxy stub,
 * configure it, add it to the screen, and then act as the user would. Setter calls made by code
 * are expected to stay silent. Clicks, drags and taps must reach the native side with the
 * resulting state.
 */
package com.evdavia.mwl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.os.SystemClock;

import com.evdavia.mwl.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Jobs 16 to 18 and 21: check box, sliders, pickers and the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Checks that only a user click, not setChecked, reports a change, and that the bitmaps given
     * for the two states drive the drawn button.
     */
    @Test
    public void aCheckBoxReportsTheUsersChangeWithItsStateImages() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final CheckBox view = new CheckBox(screen.activity, nativeView.pointer);
        final CheckBoxProxy proxy = nativeView.bind((CheckBoxProxy) view.mStub);
        proxy.setImageForNormalState(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        proxy.setImageForSelectedState(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        screen.add(proxy);

        proxy.setChecked(true);
        // setChecked(true) is a call from code, so no native_onStateChange may be recorded yet.
        assertFalse(NativeCore.has("CheckBox.native_onStateChange", nativeView.pointer));
        // The click toggles the box from checked to unchecked, so exactly one report carrying
        // false is expected.
        view.mCheckBoxView.performClick();
        assertFalse(proxy.isChecked());
        assertEquals(1, NativeCore.count("CheckBox.native_onStateChange", nativeView.pointer, false));
        // The 10 by 10 bitmaps set before adding decide the button's image width.
        assertEquals(10, view.mCheckBoxView.mBitmapWidth);

        // An image set while shown replaces its own state's image and keeps the other.
        proxy.setImageForNormalState(Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888));
        proxy.setImageForSelectedState(Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888));
        // After both 12 px replacements the drawable still holds exactly two states, so replacing
        // does not add entries.
        assertEquals(2, ((StateListDrawable) view.mCheckBoxView.getButtonDrawable()).getStateCount());
    }

    /**
     * Checks that min, max and value set before showing are kept, and that a drag reports its
     * start, the new value and its end.
     */
    @Test
    public void slidersKeepValuesInRangeAndReportTheUsersChanges() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final Slider slider = new Slider(screen.activity, nativeView.pointer);
        final SliderProxy proxy = nativeView.bind((SliderProxy) slider.mStub);
        proxy.setMinValue(5);
        proxy.setMaxValue(15);
        proxy.setValue(7, false);
        screen.add(proxy);
        // 7 lies inside 5 to 15, so it is kept as given.
        assertEquals(7, proxy.getValue());
        assertEquals(15, proxy.getMaxValue());

        // The user drags the thumb to the end of the track.
        proxy.setLayout(0, 0, 200, 40, 0);
        screen.layout();
        final long down = SystemClock.uptimeMillis();
        // All four events share one down time so they form a single gesture; x goes from 100, the
        // middle of the 200 px view, to 199, its last pixel.
        screen.touch(slider.mSliderView, down, MotionEvent.ACTION_DOWN, 100, 20);
        screen.touch(slider.mSliderView, down, MotionEvent.ACTION_MOVE, 150, 20);
        screen.touch(slider.mSliderView, down, MotionEvent.ACTION_MOVE, 199, 20);
        screen.touch(slider.mSliderView, down, MotionEvent.ACTION_UP, 199, 20);
        // Reaching the end of the track maps to the maximum, 15, between a dragging true and a
        // dragging false report.
        assertTrue(NativeCore.has("Slider.native_onDragging", nativeView.pointer, true));
        assertTrue(NativeCore.has("Slider.native_onStateChange", nativeView.pointer, 15));
        assertTrue(NativeCore.has("Slider.native_onDragging", nativeView.pointer, false));

        final NativeView rangeNative = NativeView.create();
        final RangeSlider range = new RangeSlider(screen.activity, rangeNative.pointer);
        final RangeSliderProxy rangeProxy = rangeNative.bind((RangeSliderProxy) range.mStub);
        rangeProxy.setRange(0, 10);
        rangeProxy.setValues(2, 8);
        rangeProxy.setThumbImage(Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888));
        rangeProxy.setInnerTrackColor(0xFF2196F3);
        rangeProxy.setLayout(0, 100, 200, 140, 0);
        screen.add(rangeProxy);
        assertEquals(2, rangeProxy.getMinValue());
        assertEquals(8, rangeProxy.getMaxValue());
        // Range, values, thumb image and track color set by code must not report a change.
        assertFalse(NativeCore.has("RangeSlider.native_onStateChange", rangeNative.pointer));

        // Dragging the lower thumb to the far left reports the new range.
        final long rangeDown = SystemClock.uptimeMillis();
        // Value 2 in the range 0 to 10 is 0.2 of the track; with 12 px left free at each end of
        // the 200 px width the track spans 176 px, so the lower thumb sits at 12 + 35.2 = 47.2.
        final float lowerThumb = 12 + (200 - 24) * 0.2f;
        screen.touch(range.mSliderView, rangeDown, MotionEvent.ACTION_DOWN, lowerThumb, 20);
        // x 0 lies left of the track, so the lower value clamps to the range minimum 0 while the
        // upper value stays 8.
        screen.touch(range.mSliderView, rangeDown, MotionEvent.ACTION_MOVE, 0, 20);
        screen.touch(range.mSliderView, rangeDown, MotionEvent.ACTION_UP, 0, 20);
        assertEquals(0, rangeProxy.getMinValue());
        assertTrue(NativeCore.has("RangeSlider.native_onStateChange", rangeNative.pointer, 0, 8));
    }

    /**
     * Checks that a text picker shows the selected text even after its list is replaced by a
     * longer one, and that a date picker keeps only the day.
     */
    @Test
    public void pickersShowTheirTextsAndDates() {
        final TestScreen screen = TestScreen.start();
        final TextPickerView picker = new TextPickerView(screen.activity, NativeView.create().pointer, null);
        final TextPickerViewProxy pickerProxy = (TextPickerViewProxy) picker.mStub;
        pickerProxy.setTexts(new String[] { "one", "two", "three" });
        pickerProxy.setSelectedRowIndex(2);
        screen.add(pickerProxy);
        assertEquals(2, pickerProxy.getSelectedRowIndex());
        // The shown text is the displayed values entry at the picker's current value, so index 2
        // gives "three".
        assertEquals("three", picker.mTextPicker.getDisplayedValues()[picker.mTextPicker.getValue()]);
        // The new list has five entries, so index 4 must become valid; the picker has to widen its
        // range when the texts change.
        pickerProxy.setTexts(new String[] { "a", "b", "c", "d", "e" });
        pickerProxy.setSelectedRowIndex(4);
        assertEquals("e", picker.mTextPicker.getDisplayedValues()[picker.mTextPicker.getValue()]);

        final DatePicker datePicker = new DatePicker(screen.activity, NativeView.create().pointer, null);
        final DatePickerProxy dateProxy = (DatePickerProxy) datePicker.mStub;
        final Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 15);
        // 13 * 3600 * 1000 ms adds 13 hours to midnight; getDate must return that day's midnight,
        // so the time of day is dropped.
        dateProxy.setDate(day.getTimeInMillis() + 13 * 3600 * 1000);
        assertEquals(day.getTimeInMillis(), dateProxy.getDate());
    }

    /**
     * Checks tab order after an insert, the text colors before and after selection, and that only
     * a tap reports a selection.
     */
    @Test
    public void tabsAreAddedAndInsertedAndATapReportsItsIndex() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final TabBarView view = new TabBarView(screen.activity, nativeView.pointer);
        final TabBarViewProxy proxy = nativeView.bind((TabBarViewProxy) view.mStub);
        proxy.addTab("First");
        proxy.addTab("Third");
        proxy.insertTab(1, "Second");
        proxy.setTabsBackgroundColor(0xFF3F51B5);
        proxy.setTabsTintColors(0xFFFFC107, 0xFFBBBBBB, 0xFFFFFFFF);
        proxy.setTabsBottomSeparator(0xFF000000, 2);
        proxy.setLayout(0, 0, 300, 48, 0);
        screen.add(proxy);
        proxy.setSelectedTabIndex(0);
        // setSelectedTabIndex is a call from code, so no selection report is expected.
        assertFalse(NativeCore.has("TabBarView.native_onTabSelected", nativeView.pointer));

        // Adding First and Third and then inserting Second at 1 gives First, Second, Third, so
        // child 2 is Third.
        final android.widget.TextView third = (android.widget.TextView) view.mTabHost.getChildAt(2);
        assertEquals("Third", third.getText().toString());
        // An unselected tab shows the second tint color; after the tap it must show the third.
        assertEquals(0xFFBBBBBB, third.getCurrentTextColor());
        third.performClick();
        // The tap reports index 2 exactly once.
        assertEquals(1, NativeCore.count("TabBarView.native_onTabSelected", nativeView.pointer, 2));
        assertEquals(0xFFFFFFFF, third.getCurrentTextColor());
    }
}
