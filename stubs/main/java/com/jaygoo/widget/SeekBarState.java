// Stand-in for the RangeSeekBar library (not served by a registry): the value of one thumb.
package com.jaygoo.widget;

public class SeekBarState {
    public float value;
}
