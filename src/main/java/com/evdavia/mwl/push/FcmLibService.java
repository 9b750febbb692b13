/*
 * Bridges Firebase Cloud Messaging to native code: it obtains a registration token, forwards
 * incoming data messages either straight to native code or into a system notification, and passes
 * a tapped notification's payload back at the next launch. startRegistration and onNewToken share
 * the static mRegistrationStarted flag, which gates token reporting and keeps a failure from being
 * reported twice. onMessageReceived turns the message data into JSON and hands it to the main
 * thread, where processMessage chooses between native delivery and a notification. The
 * notification's intent carries the plugin name, payload and message extras that initialize's
 * listener and handleLaunchParameters read back.
 */
package com.evdavia.mwl.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evdavia.mwl.Application;
import com.evdavia.mwl.Native;
import com.evdavia.mwl.ui.ActionBarActivity;
import com.evdavia.mwl.ui.NativeHelpers;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract because subclasses supply the actual notification display; the static registration,
 * settings and launch helpers all live here.
 */
public abstract class FcmLibService extends FirebaseMessagingService {

    /**
     * Extra keys and values shared by the intent built in showNotificationInMessageCenter and the
     * launch readers in initialize and handleLaunchParameters.
     */
    public static final String LAUNCH_PLUGIN_NAME = "mwl-remote-push";
    public static final String LAUNCH_ACTION_PREFIX = "mwl-rp-action";
    public static final String PAYLOAD_KEY = "mwl-payload";
    public static final String MESSAGE_KEY = "mwl-message";

    // Initializes capabilities at app launch.
    public static final void initialize() {
        // The listener runs on each launch but acts only when the bundle names this plugin and
        // carries a payload, passing the payload JSON and the alert text to native code.
        Application.addOnLaunchOptionsListener(new Application.OnLaunchOptionsListener() {
            @Override
            public void onLaunchOptions(Bundle data) {
                if (data.getString(Application.LAUNCH_PLUGIN_NAME_KEY).equals(LAUNCH_PLUGIN_NAME)) {
                    String payload = data.getString(PAYLOAD_KEY);
                    if (payload != null) {
                        native_onMessageReceived(payload, data.getString(MESSAGE_KEY));
                    }
                }
            }
        });
    }

    /**
     * Created in onCreate on the main looper; while it is null, incoming messages are dropped.
     */
    private Handler mHandler = null;

    // Subclasses display the notification built from a received message.
    public abstract void showNotificationInMessageCenter(Context context, PendingIntent intent, String group, int icon, String body,
                                                         JSONObject userInfo);

    /**
     * Set by startRegistration and cleared when a failure is reported; it stops repeat calls from
     * starting another request and lets onNewToken report tokens only after registration was
     * requested.
     */
    private static boolean mRegistrationStarted = false;
    /**
     * Last token from a successful instance-id request; isRegisteredForRemoteNotifications treats
     * null as not registered.
     */
    public static String mToken;

    public static void startRegistration() {
        if (mRegistrationStarted) {
            return;
        }
        mRegistrationStarted = true;
        // Any status other than SUCCESS posts a failure to the main thread, and the instance-id
        // request below is still made.
        if (getServiceStatus() != ConnectionResult.SUCCESS) {
            // Play Services unavailable: report the failure on the main thread.
            Native.thread_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both failure paths check and clear the flag first, so whichever runs first
                    // reports and the other stays silent.
                    if (mRegistrationStarted) {
                        mRegistrationStarted = false;
                        native_onRegistrationFailed();
                    }
                }
            });
        }
        // On success the token is stored in mToken before native code is told, so
        // isRegisteredForRemoteNotifications already sees it during that callback.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    if (mRegistrationStarted) {
                        mRegistrationStarted = false;
                        native_onRegistrationFailed();
                    }
                } else {
                    InstanceIdResult result = task.getResult();
                    String token = result.getToken();
                    mToken = token;
                    native_onRegistrationSucceeded(token);
                }
            }
        });
    }

    /**
     * Needs both a stored token and the user's notification setting for this app turned on; either
     * alone gives false.
     */
    public static boolean isRegisteredForRemoteNotifications() {
        return (mToken != null && NotificationManagerCompat.from(Application.sharedInstance).areNotificationsEnabled());
    }

    /**
     * True from API 21 on; openAppSettings returns early whenever this is false.
     */
    public static boolean canOpenAppSettings() {
        if (Build.VERSION.SDK_INT >= 21) {
            return true;
        }
        return false;
    }

    public static void openAppSettings(Context context) {
        if (!canOpenAppSettings()) {
            return;
        }
        // Only an ActionBarActivity context opens the settings screen; any other context returns
        // with no effect.
        if (!(context instanceof ActionBarActivity)) {
            return;
        }
        Intent intent = new Intent();
        // API 26 and up use the public notification-settings action with the package extra; API 21
        // to 25 use the same action string with the extras app_package and app_uid.
        if (Build.VERSION.SDK_INT > 25) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= 21) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        context.startActivity(intent);
    }

    /**
     * Returns the Play Services availability code for the application context;
     * ConnectionResult.SUCCESS means usable.
     */
    public static int getServiceStatus() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        return api.isGooglePlayServicesAvailable(Application.sharedInstance);
    }

    /**
     * Returns true only when a dialog was shown: the code must be an error the user can resolve
     * and the context must be an Activity; the dialog uses
     * NativeHelpers.IGNORE_ACTIVITY_RESULT_REQUEST_CODE as its request code.
     */
    public static boolean showErrorDialog(Context context, int errorCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return false;
        }
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        if (!api.isUserResolvableError(errorCode)) {
            return false;
        }
        if (!(context instanceof Activity)) {
            return false;
        }
        Dialog dialog = api.getErrorDialog((Activity) context, errorCode, NativeHelpers.IGNORE_ACTIVITY_RESULT_REQUEST_CODE);
        dialog.show();
        return true;
    }

    /**
     * Any other part value returns null. So does a null bundle, one without a plugin key or a
     * launch by another plugin.
     */
    public static String handleLaunchParameters(Bundle savedInstanceState, int part) {

        // 0: Payload
        // 1: Message

        if (savedInstanceState == null) {
            return null;
        }

        String pluginKey = savedInstanceState.getString(Application.LAUNCH_PLUGIN_NAME_KEY);
        // Calling equals on the constant keeps a missing key, which yields null, from throwing.
        if (!LAUNCH_PLUGIN_NAME.equals(pluginKey)) {
            return null;
        }

        if (part == 0) {
            return savedInstanceState.getString(PAYLOAD_KEY);
        }

        if (part == 1) {
            return savedInstanceState.getString(MESSAGE_KEY);
        }
        return null;
    }

    /**
     * Native callbacks: the token or a failure from registration, and a message's JSON payload
     * with its alert text, which may be null.
     */
    public static native void native_onRegistrationSucceeded(String token);

    public static native void native_onRegistrationFailed();

    public static native void native_onMessageReceived(String userInfo, String body);

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase delivers messages off the main thread; this handler moves their processing onto
        // it.
        Looper mainLoop = Looper.getMainLooper();
        if (mainLoop != null) {
            mHandler = new Handler(mainLoop);
        }
    }

    @Override
    public final void onNewToken(final String token) {
        // Tokens that arrive before startRegistration was called are neither reported to native
        // code nor passed to the superclass.
        if (!mRegistrationStarted) {
            return;
        }
        native_onRegistrationSucceeded(token);
        super.onNewToken(token);
    }


    @Override
    public final void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if (mHandler == null) {
            return;
        }
        // The JSON is built on the receiving thread, so only the finished object is posted to the
        // main thread.
        Map<String, String> messageData = message.getData();
        if (messageData == null) {
            return;
        }
        final JSONObject jsonObject = generateJsonFromMessage(messageData);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                processMessage(FcmLibService.this, jsonObject);
            }
        });
    }

    /**
     * Before launch finishes, without a shared instance, or with no running activity, the message
     * becomes a system notification; only with an activity running does it go straight to native
     * code.
     */
    private final void processMessage(Context context, JSONObject jsonObject) {
        if (!Application.mLaunched) {
            showNotificationInMessageCenter(context, jsonObject);
            return;
        }
        if (Application.sharedInstance == null || Application.mRunningActivityCount == 0) {
            showNotificationInMessageCenter(context, jsonObject);
            return;
        }

        // Stays null when aps or alert is absent, and native code then gets the payload without a
        // message.
        String message = null;
        try {
            JSONObject apsObject = jsonObject.getJSONObject("aps");
            message = apsObject.getString("alert");
        } catch (Throwable ignored) {
        }
        native_onMessageReceived(jsonObject.toString(), message);
    }

    /**
     * Copies each data entry as a string property; a key equal to message in any letter case also
     * sets aps.alert, so {Message: Hi} becomes {Message: Hi, aps: {alert: Hi}}, which is where
     * processMessage and the notification code read the text. With several such keys, the last one
     * iterated wins.
     */
    public JSONObject generateJsonFromMessage(Map<String, String> message) {
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = message.keySet();
        for (String key : keys) {
            try {
                jsonObject.put(key, message.get(key));
            } catch (JSONException e) {
            }
            if (key.equalsIgnoreCase("message")) {
                // Mirror the message under aps.alert so it can be read like userInfo.
                try {
                    JSONObject apsObject = new JSONObject();
                    apsObject.put("alert", message.get(key));
                    jsonObject.put("aps", apsObject);
                } catch (JSONException e) {
                }
            }
        }
        return jsonObject;
    }

    /**
     * Builds a tap intent for the app's launcher activity and hands it to the subclass; a message
     * without aps.alert shows nothing, and any exception, such as a missing launcher intent, drops
     * the notification silently.
     */
    private void showNotificationInMessageCenter(Context context, JSONObject jsonObject) {
        String body = null;
        try {
            JSONObject apsObject = jsonObject.getJSONObject("aps");
            body = apsObject.getString("alert");
        } catch (Throwable ignored) {
        }
        if (body == null) {
            return;
        }

        try {
            Context appContext = context.getApplicationContext();
            String packageName = appContext.getPackageName();
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            pm.getApplicationLabel(appInfo).toString();

            // Zero from the application means no custom icon, so the app's own icon is used.
            int iconId = Application.sharedInstance.getDefaultNotificationIconId();
            if (iconId == 0) {
                iconId = appInfo.icon;
            }

            Class activityClass;

            {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                String className = launchIntent.getComponent().getClassName();
                activityClass = Class.forName(className);
            }

            // A timestamp in the action makes each intent distinct, so FLAG_UPDATE_CURRENT does
            // not overwrite the extras of an earlier pending notification; the same string is
            // passed on as the group.
            String actionPart = LAUNCH_ACTION_PREFIX + Long.toString(System.currentTimeMillis());
            Intent intent = new Intent(context, activityClass);
            intent.putExtra(Application.LAUNCH_PLUGIN_NAME_KEY, LAUNCH_PLUGIN_NAME);
            intent.putExtra(PAYLOAD_KEY, jsonObject.toString());
            intent.putExtra(MESSAGE_KEY, body);
            intent.setAction(actionPart);
            // The tap starts a fresh task, clearing any existing one, and that launch finds the
            // plugin name and payload among its extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            showNotificationInMessageCenter(context, pending, actionPart, iconId, body, jsonObject);
        } catch (Throwable ex) {
        }
    }

}
