/*
 * Picks the theme and toolbar styling for the library's action bar activity, and supplies the
 * custom drawer toggle icon. The theme has to be set before super.onCreate so that it applies when
 * the library builds the views.
 */
package sk.dravitro.android.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.evdavia.mwl.ui.ActivityToolbar;
import com.evdavia.mwl.ui.DrawerArrowDrawable;

public class ActionBarActivity extends com.evdavia.mwl.ui.ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        int activityID = intent.getIntExtra("mwl.ACTIVITY_ID", 0);
        // An activity ID of 90 in the launch intent selects the alternate theme, while a missing
        // extra reads as 0 and keeps the default.
        if (activityID == 90) {
            setTheme(R.style.AppThemeNike);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeToolbar(ActivityToolbar toolbar)
    {
        toolbar.setBackgroundResource(R.drawable.ab_background);
        toolbar.setTitleTextColor(Color.WHITE);
    }

    @Override
    public DrawerArrowDrawable createCustomDrawerToggleDrawable()
    {
        return new DrawerToggleDrawable(this);
    }
}
