// Stand-in for a step of Android's process start that Robolectric, the host, leaves out: before the
// application's onCreate, Android starts the content providers that the manifest declares, and
// FirebaseInitProvider makes the default FirebaseApp from the app's settings. This is the app's own
// Application with that step; robolectric.properties names it. The manifest's FileProvider is left
// to its callers, which build its paths themselves: it keeps them in a static cache, and the host
// gives every test a new application and files directory in one process.
package nativecore;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.provider.FirebaseInitProvider;

public class HostApplication extends sk.dravitro.android.nativeapp.Application {

    @Override
    public void onCreate() {
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers)
                if (info.name.equals(FirebaseInitProvider.class.getName()))
                    new FirebaseInitProvider().attachInfo(this, info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
