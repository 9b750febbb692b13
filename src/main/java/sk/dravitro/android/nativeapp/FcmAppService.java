/*
 * Turns a push message's data map into a JSON object and posts it as a system notification for the
 * library's FCM service. An "aps" entry is parsed as a nested JSON object when its value is valid
 * JSON. Every other entry, and an aps value that fails to parse, is copied as a string.
 * Notifications go to a single default channel, which is created on Android O and later.
 */
package sk.dravitro.android.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evdavia.mwl.push.FcmLibService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmAppService extends FcmLibService {


    @Override
    public JSONObject generateJsonFromMessage(Map<String, String> data) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            // The key is matched ignoring case, but a parsed value is always stored under
            // lower-case "aps"; an unparsed one keeps its original key.
            if (key.equalsIgnoreCase("aps")) {
                try {
                    JSONObject aps = new JSONObject(entry.getValue());
                    json.put("aps", aps);
                    continue;
                } catch (JSONException e) {
                    // not valid JSON, stored as plain string below
                }
            }
            try {
                // If put throws, only this entry is skipped and the rest are still copied.
                json.put(key, entry.getValue());
            } catch (JSONException e) {
            }
        }

        return json;
    }

    private static final String DEFAULT_CHANNEL_ID = "defaultChannel";
    private static final String DEFAULT_CHANNEL_NAME = "Notifik\u00e1cie";

    @Override
    public void showNotificationInMessageCenter(Context context,
                                                   PendingIntent contentIntent,
                                                   String tag,
                                                   int icon,
                                                   String pushPlatformMessage,
                                                   JSONObject pushPlatformJson){

        String title = null;
        try {
            // A missing title or a null pushPlatformJson leaves title null, and the notification
            // is then shown without a title.
            title = pushPlatformJson.getString("title");
        } catch (Throwable t) {
        }

        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating the same channel ID again keeps
        // the existing channel, so repeating this on every notification leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(DEFAULT_CHANNEL_ID,	DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
        notification.setAutoCancel(true);
        if (title != null) {
            notification.setContentTitle(title);
        }
        notification.setContentText(pushPlatformMessage);
        // The big text style lets a long message expand beyond the single collapsed line.
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(pushPlatformMessage));
        notification.setSmallIcon(sk.dravitro.android.nativeapp.R.drawable.gcm_icon_small);
        notification.setContentIntent(contentIntent);
        notification.setOngoing(false);
        // DEFAULT_ALL asks for the default sound, vibration and lights on versions that read these
        // from the notification rather than from the channel.
        notification.setDefaults(Notification.DEFAULT_ALL);

        // Always id 0. A notification with the same tag replaces the earlier one.
        notificationManager.notify(tag, 0, notification.build());
    }

}
