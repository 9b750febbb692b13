/*
 * Integer codes for view content modes, used as plain ints; codes 4 to 6 are not defined here.
 */
package com.evdavia.mwl;

public final class ViewContentMode
{
    public static final int SCALE_TO_FILL = 0;
    public static final int REDRAW = 1;
    public static final int ASPECT_FIT = 2;
    public static final int ASPECT_FILL = 3;
    public static final int TOP = 7;
    public static final int BOTTOM = 8;
    public static final int TOP_LEFT = 9;
}
