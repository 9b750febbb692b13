/*
 * Loads the app's native library, names the form activity class for the library, and wraps
 * Firebase Analytics in static helpers. initializeGoogleFirebase must run before
 * gfbSetCurrentScreen or gfbLogEvent, because both use the static mFirebaseAnalytics it sets.
 */
package sk.dravitro.android.nativeapp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Application extends com.evdavia.mwl.Application {
    @Override
    protected void loadNativeLibrary() {
        System.loadLibrary("sport-sk");
    }

    @Override
    public Class<?> getFormActivityClass() { return FormActionBarActivity.class; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static void initializeGoogleFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(sharedInstance);
    }

    public static void gfbSetCurrentScreen(Fragment fragment, String screen) {
        if (fragment == null) {
            return;
        }

        // A fragment that is not attached has no activity, and then nothing is reported.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        // The screen class is the screen name with Activity appended, so "Home" becomes
        // "HomeActivity".
        mFirebaseAnalytics.setCurrentScreen(activity, screen, screen + "Activity");
    }

    public static void gfbLogEvent(String eventName, String[] paramNames, String[] paramValues) {
        Bundle params = null;
        // Names and values pair by index and the loop runs over paramNames, so paramValues must be
        // at least as long. If either array is null, the event is logged with no parameters.
        if (paramNames != null && paramValues != null) {
            int length = paramNames.length;
            params = new Bundle();
            for(int i = 0; i < length; ++i) {
                params.putString(paramNames[i], paramValues[i]);
            }
        }

        mFirebaseAnalytics.logEvent(eventName, params);
    }

    private static FirebaseAnalytics mFirebaseAnalytics;
}
