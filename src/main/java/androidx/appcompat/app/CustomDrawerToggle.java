/*
 * Provides two ways to build an action-bar drawer toggle for an activity: one with the default
 * arrow drawable, and one with a caller-supplied arrow drawable.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.annotation.StringRes;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerToggle extends ActionBarDrawerToggle {
    public CustomDrawerToggle(Activity activity, DrawerLayout drawerLayout, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    public CustomDrawerToggle(Activity activity, DrawerLayout drawerLayout, DrawerArrowDrawable slider, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        // Passes null for the toolbar, so the toggle works through the activity's action bar while
        // drawing the caller's arrow drawable instead of the default one.
        super(activity, null, drawerLayout, slider, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
