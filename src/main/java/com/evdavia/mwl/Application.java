/*
 * Process-wide base application that loads the native library once, gathers display and device
 * data for NativeHelpers, and holds the static launch state that Activity consults.
 * ensureApplicationLaunched is the one-time launch gate; onActivityStart, onActivityResume,
 * onActivityPause and onActivityStop keep counts that drive a suspended, resuming, resumed, paused
 * state machine with a two-second delay before pausing. It also reads ":"-prefixed manifest
 * meta-data and mirrors an asset directory into private storage, recopying only when the APK
 * modification time differs from the one stored in shared preferences. Subclasses supply
 * loadNativeLibrary and may override the activity-class and notification hooks.
 */
package com.evdavia.mwl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evdavia.mwl.ui.FormActionBarActivity;
import com.evdavia.mwl.ui.NativeHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public abstract class Application extends android.app.Application {
	public interface OnLaunchOptionsListener {
        void onLaunchOptions(Bundle options);
    }

    /**
     * Launch options lacking this key are dropped in ensureApplicationLaunched and never reach
     * NativeHelpers or listeners.
     */
    public static final String LAUNCH_PLUGIN_NAME_KEY = "mwl-launch-plugin";
    private static final int SUSPENDED_STATE = 0;
    private static final int RESUMING_STATE = 1;
    private static final int RESUMED_STATE = 2;
    private static final int PAUSED_STATE = 3;

    public static Application sharedInstance;
    public static boolean mLaunched;
	public static long mApkModificationTime;
	public static float mScale;
	public static boolean mIsTablet;

    /**
     * Active counts started but not stopped activities; running counts resumed but not paused
     * ones.
     */
    public static int mActiveActivityCount;
    public static int mRunningActivityCount;
    private static int mState;

    private static List<OnLaunchOptionsListener> mOnLaunchOptionsListeners;

    public boolean mNativeLibraryLoaded;
    
    static {
    	sharedInstance = null;
    	mLaunched = false;
    	mApkModificationTime = 0;
    	mScale = 1;
    	mIsTablet = false;

        mActiveActivityCount = 0;
        mRunningActivityCount = 0;
        mState = SUSPENDED_STATE;

        mOnLaunchOptionsListeners = new LinkedList<OnLaunchOptionsListener>();
    }

    public static void addOnLaunchOptionsListener(OnLaunchOptionsListener listener) {
        mOnLaunchOptionsListeners.add(listener);
    }

    /**
     * Removes a launch-options listener from the static list.
     */
    public void removeOnStateChangeListener(OnLaunchOptionsListener listener) {
        mOnLaunchOptionsListeners.remove(listener);
    }

    public static void onActivityStart() {
        // Only the first started activity moves the state to RESUMING; later starts change
        // nothing.
        if (++mActiveActivityCount == 1) {
            mState = RESUMING_STATE;
            Native.application_onApplicationResuming();
        }
	}

	public static void onActivityResume() {
        // Resumes only on the first running activity and only from RESUMING or PAUSED, so a resume
        // while already RESUMED is a no-op.
        if (++mRunningActivityCount == 1) {
            if (mState == RESUMING_STATE || mState == PAUSED_STATE) {
                transitStateToResumed();
            }
        }
	}

    public static void onActivityPause() {
        --mRunningActivityCount;
        // The two-second delay absorbs activity switches: A pauses (count 1 to 0), B resumes
        // within two seconds (back to 1, state still RESUMED), and the delayed check sees 1 and
        // skips pausing.
        Native.thread_mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRunningActivityCount == 0 && mState == RESUMED_STATE) {
                    transitStateToPaused();
                }
            }
        }, 2000);
	}

	public static void onActivityStop() {
        // When the last activity stops, a resumed app is paused first, so Native always sees
        // paused before suspended.
        if (--mActiveActivityCount == 0) {
            if (mState == RESUMED_STATE) {
                transitStateToPaused();
            }
            mState = SUSPENDED_STATE;
            Native.application_onApplicationSuspended();
        }
	}

    private static void transitStateToPaused() {
        mState = PAUSED_STATE;
        if (Native.thread_mainHandler != null) {
            Native.thread_mainHandler.pause();
        }
        Native.application_onApplicationPaused();
    }

    private static void transitStateToResumed() {
        mState = RESUMED_STATE;
        if (Native.thread_mainHandler != null) {
            Native.thread_mainHandler.resume();
        }
        Native.application_onApplicationResumed();
    }

	@Override
	public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        ensureNativeLibraryLoaded();
	}

    private void ensureNativeLibraryLoaded() {
        // The flag is set right after loading so later calls, including the one from
        // ensureApplicationLaunched, return at once.
        if (mNativeLibraryLoaded) return;
        loadNativeLibrary();
        mNativeLibraryLoaded = true;
        UrlConnection.initialize();
        mApkModificationTime = new File(getApplicationInfo().sourceDir).lastModified();
    	// A zero time is replaced by the current time, which differs on every process start, so
    	// getAssetsDirectory then recopies assets each run.
    	if (mApkModificationTime == 0) {
    		Log.w("Assets", "Could not retrieve APK modification time.");
    		mApkModificationTime = System.currentTimeMillis();
    	}
        Native.thread_initializeMainThread();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
    	mScale = metrics.density;

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dmetrics = new DisplayMetrics();
        display.getMetrics(dmetrics);
        // Diagonal in inches from pixels over density dpi; for 1080x1920 at 480 dpi this is
        // sqrt(2.25 squared + 4 squared), about 4.6, so not a tablet.
        double x = Math.pow(dmetrics.widthPixels / (double) dmetrics.densityDpi, 2), y = Math.pow(dmetrics.heightPixels / (double) dmetrics.densityDpi, 2);
        double screenInches = Math.sqrt(x + y);
        mIsTablet = (screenInches >= 7);

        long cacheMaxSize = Runtime.getRuntime().maxMemory();
        // Forty percent of the maximum heap, replaced by a fixed 32 MiB on API 11+, then capped at
        // twenty screens of four bytes per pixel: 1080x1920 gives 165,888,000, so 32 MiB wins.
        cacheMaxSize = 4 * (cacheMaxSize / 10);
        if (Build.VERSION.SDK_INT >= 11) cacheMaxSize = 32 * 1024 * 1024;
        int imageCacheMaxSize = (int) Math.min(cacheMaxSize, metrics.widthPixels * metrics.heightPixels * 4 * 20);
        int width = metrics.widthPixels, height = metrics.heightPixels;
        // On API 17+ the real display size, which includes system bars, is passed; the cache cap
        // above still uses the metrics size.
        if (Build.VERSION.SDK_INT >= 17) {
			Point realSize = new Point();
			display.getRealSize(realSize);
			width = realSize.x;
			height = realSize.y;
        }
        NativeHelpers.initializeApplication(
            width,
            height,
            metrics.densityDpi,
            metrics.density,
            Build.VERSION.RELEASE,
            Build.PRODUCT,
            getModel(),
            imageCacheMaxSize,
            mIsTablet);
    }

    protected abstract void loadNativeLibrary();

    /**
     * sharedInstance must already be set by onCreate. The first call loads the library if needed,
     * marks the app launched and returns true; later calls only forward options to listeners and
     * return false.
     */
    public static boolean ensureApplicationLaunched(Bundle launchOptions) {
    	if (launchOptions != null) {
    		if (!launchOptions.containsKey(LAUNCH_PLUGIN_NAME_KEY)) launchOptions = null;
    	}
        if (mLaunched) {
            if(launchOptions != null) {
                for (OnLaunchOptionsListener listener : mOnLaunchOptionsListeners) {
                    listener.onLaunchOptions(launchOptions);
                }
            }
            return false;
        }
        sharedInstance.ensureNativeLibraryLoaded();
        mLaunched = true;
        NativeHelpers.onApplicationLaunched(launchOptions);
    	return true;
    }

	@Override
	public void onLowMemory() {
        // Low-memory notices reach Native only after launch.
        if (mLaunched) Native.application_onLowMemory();
        super.onLowMemory();
	}

	@Override
	public void onTerminate() {
        super.onTerminate();
	}

	/**
	 * Returns the value after a leading ':', so ":abc" gives "abc" and ":" gives ""; a missing
	 * key, an empty value or one without the colon gives null. Values pass through toString, so a
	 * numeric entry such as 5 becomes "5" and is rejected.
	 */
	public static String getMetaData(String key) {
        Context context = sharedInstance.getApplicationContext();
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = ai.metaData != null ? ai.metaData.get(key) : null;
			if (value == null) {
				Log.e("Application", "Meta-data '" + key + "' not found.");
				return null;
			}
			String s = value.toString();
			Log.i("Application", "Meta-data '" + key + "', value '" + s + "'.");
			if (s.length() == 0 || s.charAt(0) != ':') {
				Log.e("Application", "Meta-data '" + key + "' empty or not start with ':'.");
				return null;
			}
			Log.i("Application", "Meta-data '" + key + "', value '" + s.substring(1) + "'.");
			return s.substring(1);
		} catch (PackageManager.NameNotFoundException e) {
		    Log.e("Application", "Missing meta-data key '" + key + "'.");
			return null;
		}
	}

	/**
	 * Creates parent directories, copies in 8 KiB chunks until read returns -1, and closes only
	 * the output; the caller closes the input stream.
	 */
	static void copyAssetFile(AssetManager assets, InputStream assetStream, String toFileName) throws IOException {
		File outputFile = new File(toFileName);
		File dirFile = outputFile.getParentFile();
		if (dirFile != null) dirFile.mkdirs();
        OutputStream outStream = new FileOutputStream(outputFile);
        try {
            byte[] buffer = new byte[8192];
            for (;;) {
            	int read = assetStream.read(buffer);
            	if (read == -1) break;
    	        outStream.write(buffer, 0, read);
            }
        } finally {
            outStream.close();
        }
	}

	static void copyAssetDirectory(AssetManager assets, String fromDirectoryPath, String toDirectoryPath) throws IOException {
		InputStream assetStream = null;
		try {
			// Opening a directory as an asset fails, so an IOException with no stream means a
			// directory and falls through to listing; once the stream exists, the error is a
			// failed copy and is rethrown.
			assetStream = assets.open(fromDirectoryPath);
			copyAssetFile(assets, assetStream, toDirectoryPath);
			assetStream.close();
			return;
		} catch (IOException e) {
			// The stream was opened, so this was a real copy failure rather than a directory.
			if (assetStream != null) {
				assetStream.close();
				throw e;
			}
		}
		String[] paths = assets.list(fromDirectoryPath);
		for(String path : paths) {
	 		if (path == null || path.isEmpty() || path.contentEquals(".") || path.contentEquals("..")) continue;
			// Recurses with both paths extended by the same entry name; an empty listing copies
			// nothing.
			copyAssetDirectory(assets, fromDirectoryPath + File.separator + path, toDirectoryPath + File.separator + path);
		}
	}

	static void deleteFilesRecursive(File directory, boolean keepDirectory) {
		// When keepDirectory is true, the given directory itself is kept and only its contents
		// are removed. Children are passed false, so they are all deleted.
		if (directory.isDirectory()) {
	        File[] children = directory.listFiles();
	        for (File child : children) deleteFilesRecursive(child, false);
		}
		if (!keepDirectory) directory.delete();
	}
	
	/**
	 * Serialized on the class. "version" stores the APK time for the whole cache and
	 * "name_<package>" marks each copied package. When the APK time changes, the old cache is
	 * wiped (skipped when no version was ever stored), all keys are cleared so every package is
	 * recopied on request, and the new time is stored. Returns the package path, or null when
	 * copying fails, in which case the package key is not written.
	 */
	static String getAssetsDirectory(String packageName) {
    	synchronized(Application.class) {
			Application application = sharedInstance;
			String localPath = application.getDir("ass", Context.MODE_PRIVATE).getAbsolutePath();
	    	SharedPreferences preferences = application.getSharedPreferences("assets", Context.MODE_PRIVATE); 
	    	if (preferences.getLong("name_" + packageName, -1) != mApkModificationTime) {
	    		long oldVersion = preferences.getLong("version", -1);
	    		if (oldVersion != mApkModificationTime) {
	    			if (oldVersion != -1) {
	    				File file = new File(localPath);
	    				deleteFilesRecursive(file, true);
	    			}
	    			SharedPreferences.Editor editor = preferences.edit();
	    			editor.clear();
	    			editor.putLong("version", mApkModificationTime);
	    			editor.commit();
	    		}
	    		AssetManager assets = application.getAssets();
	    		try {
					copyAssetDirectory(assets, packageName, localPath + File.separator + packageName);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
		    	SharedPreferences.Editor editor = preferences.edit();
		    	editor.putLong("name_" + packageName, mApkModificationTime);
		    	editor.commit();
	    	}
			return localPath + File.separator + packageName;
		}
	}

	/**
	 * Default activity classes; subclasses override these to route forms, intents and fullscreen
	 * screens, and the intent hook returns null unless overridden.
	 */
	public Class<?> getFormActivityClass() {
		return FormActionBarActivity.class;
	}

	public Class<?> getActivityClassForIntent(int intentIndex) { return null; }
	public Class<?> getActivityClassForOverFullscreen(int screenIndex) { return FormActionBarActivity.class; }
	
	private static String getModel() {
		String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: model "samsung SM-X" with maker "samsung" gives "Samsung
        // SM-X", while maker "Google" with model "Pixel 5" gives "Google Pixel 5".
        if (model.startsWith(manufacturer)) return capitalize(model);
        else return capitalize(manufacturer) + " " + model;
	}
	
	private static String capitalize(String s) {
	    // Null or empty input gives ""; a string already starting upper-case is returned
	    // unchanged.
	    if (s == null || s.length() == 0) return "";
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) return s;
	    if (s.length() == 1) return String.valueOf(Character.toUpperCase(first));
	    return Character.toUpperCase(first) + s.substring(1);
	}

	public int getDefaultNotificationIconId() { return 0; }
	
	public void showNotificationInMessageCenter(Context context, PendingIntent pendingIntent, String msisdn, int notificationId, String text) { }
}
