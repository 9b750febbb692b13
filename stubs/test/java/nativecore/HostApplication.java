// Stand-in for a step of Android's process start that Robolectric, the host, leaves out: before the
// application's onCreate, Android starts the content providers that the manifest declares, and
// FirebaseInitProvider makes the default FirebaseApp from the app's settings. This is the app's own
// Application with that step; robolectric.properties names it. The host runs every test, each with a
// new application and files directory, in one process, so it also empties FileProvider's static
// cache of paths, as a new process starts without it. The manifest's FileProvider is not started
// here: getUriForFile builds its paths itself, and a test starts it where another app opens a file.
package nativecore;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.Map;

public class HostApplication extends sk.dravitro.android.nativeapp.Application {

    @Override
    public void onCreate() {
        try {
            final Field pathCache = FileProvider.class.getDeclaredField("sCache");
            pathCache.setAccessible(true);
            ((Map<?, ?>) pathCache.get(null)).clear();
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers)
                if (info.name.equals(FirebaseInitProvider.class.getName()))
                    new FirebaseInitProvider().attachInfo(this, info);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
