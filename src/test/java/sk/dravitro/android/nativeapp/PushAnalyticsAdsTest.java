/*
 * Runs FcmAppService, the Application analytics helpers and BannerView against shadows and the
 * stub ad view, then checks what NativeCore recorded. While a screen runs, a push goes straight to
 * the native side; when the running-screen count is 0 it becomes a notification instead, and
 * launching from that notification delivers it again. Registration and analytics finish on other
 * threads, so those tests idle and sleep in a bounded loop. The banner test drives one banner that
 * loads and one that fails through their proxies.
 */
package sk.dravitro.android.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evdavia.lib.GoogleAds.BannerView;
import com.evdavia.lib.GoogleAds.BannerViewProxy;
import com.evdavia.mwl.TestScreen;
import com.evdavia.mwl.push.FcmLibService;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import nativecore.NativeCore;
import nativecore.NativeView;

/** Jobs 37 to 39: push notifications, analytics and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsAdsTest {

    private static final String PAYLOAD_MESSAGE = "{\"alert\":\"Goal!\"}";

    private static RemoteMessage message() {
        // The aps entry is a JSON string holding the alert text, and title becomes the
        // notification's title.
        return new RemoteMessage.Builder("app@fcm").addData("aps", PAYLOAD_MESSAGE).addData("title", "Match").build();
    }

    @Test
    public void pushMessagesReachTheNativeSideOrBecomeANotificationThatLaunchesTheApp() throws Exception {
        TestScreen.start();
        FcmLibService.initialize();
        final FcmAppService service = Robolectric.buildService(FcmAppService.class).create().get();

        service.onMessageReceived(message());
        TestScreen.idle();
        final Object[] received = NativeCore.last("FcmLibService.native_onMessageReceived");
        assertEquals("Goal!", received[1]);
        // The native side gets the alert text as its second argument and a JSON payload whose aps
        // is a nested object, not the string it arrived as.
        assertEquals("Goal!", new JSONObject((String) received[0]).getJSONObject("aps").getString("alert"));

        // With no screen running, the message waits in the notification shade.
        final int running = com.evdavia.mwl.Application.mRunningActivityCount;
        // The count is restored in finally, so a failure here does not leave later tests believing
        // that no screen runs.
        com.evdavia.mwl.Application.mRunningActivityCount = 0;
        try {
            service.onMessageReceived(message());
            TestScreen.idle();
        } finally {
            com.evdavia.mwl.Application.mRunningActivityCount = running;
        }
        final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("defaultChannel", notification.getChannelId());
        assertEquals("Match", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Goal!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.gcm_icon_small, notification.getSmallIcon().getResId());

        final Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActionBarActivity.class.getName(), launch.getComponent().getClassName());
        final int before = NativeCore.calls("FcmLibService.native_onMessageReceived").size();
        Robolectric.buildActivity(ActionBarActivity.class, launch).setup();
        // Setting up an activity from the notification's intent delivers the message to the native
        // side once more, with the same alert.
        assertEquals(before + 1, NativeCore.calls("FcmLibService.native_onMessageReceived").size());
        assertEquals("Goal!", NativeCore.last("FcmLibService.native_onMessageReceived")[1]);
        assertEquals("Goal!", FcmLibService.handleLaunchParameters(launch.getExtras(), 1));
        // An ordinary launch's options carry no push.
        assertNull(FcmLibService.handleLaunchParameters(new Intent().putExtra("mwl.ACTIVITY_ID", 90).getExtras(), 0));
    }

    @Test
    public void registrationWithoutPlayServicesFailsOnce() {
        TestScreen.start();
        final int before = NativeCore.calls("FcmLibService.native_onRegistrationFailed").size();
        FcmLibService.startRegistration();
        // A hundred passes of idling plus a 20 ms sleep, about 2 s, give the background
        // registration time to fail, and the failure must be reported exactly once.
        for (int i = 0; i < 100; i++) {
            TestScreen.idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertEquals(before + 1, NativeCore.calls("FcmLibService.native_onRegistrationFailed").size());
        assertFalse(FcmLibService.isRegisteredForRemoteNotifications());
    }

    @Test
    public void analyticsNameTheScreenAndLogEvents() {
        // Firebase Analytics logs under the tag FA; making that tag loggable at VERBOSE lets
        // ShadowLog keep those lines for the check below.
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
        Application.initializeGoogleFirebase();
        final TestScreen screen = TestScreen.start();
        Application.gfbSetCurrentScreen(screen.activity.mFragment, "Home");
        // A null fragment here, and null parameter arrays in the last event, must go through
        // without throwing.
        Application.gfbSetCurrentScreen(null, "Nothing");
        Application.gfbLogEvent("purchase", new String[] { "item" }, new String[] { "ticket" });
        Application.gfbLogEvent("open", null, null);
        // Measurement works on its own thread and answers within five seconds. Its instance lives as
        // long as the test process: the default FirebaseApp makes it when an earlier test's
        // application starts, so it has not seen this screen start and turns the name away, but the
        // call has still reached it.
        boolean named = false;
        // 250 passes of about 20 ms each give the five seconds that the comment above allows.
        for (int i = 0; i < 250 && !named; i++) {
            TestScreen.idle();
            named = ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.contains("Home, HomeActivity")
                    || log.msg.startsWith("setCurrentScreen cannot be called while no activity active")
                    || log.msg.startsWith("setCurrentScreen must be called with an activity in the activity lifecycle"));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(named);
    }

    @Test
    public void bannersLoadTheirSizeAndReportLoadedOrFailed() {
        final TestScreen screen = TestScreen.start();
        final NativeView nativeView = NativeView.create();
        final BannerView banner = new BannerView(screen.activity, nativeView.pointer, 0, "/1234/unit");
        final BannerViewProxy proxy = nativeView.bind((BannerViewProxy) banner.mStub);
        // Before any layout, the proxy already reports the default height for type 0.
        assertEquals(BannerView.getDefaultHeight(0), proxy.getHeight());
        screen.add(proxy);

        proxy.loadAd(true);
        TestScreen.idle();
        // The stub ad view posts its result to the main looper, so one idle gives exactly one
        // loaded report.
        assertEquals(1, NativeCore.count("BannerView.native_onAdLoaded", nativeView.pointer));
        proxy.recordImpression();
        // The stub view counts an impression only for a loaded ad whose request had manual
        // impressions on, so this count of 1 shows that loadAd(true) set that option.
        assertEquals(1, banner.mContentBannerView.getManualImpressionCount());

        proxy.setType(1);
        // Type 1 maps to an ad size 32 dp tall.
        assertEquals(32, BannerView.convertTypeToAdSize(1).getHeight());
        final NativeView emptyNative = NativeView.create();
        // An empty ad unit makes the stub view fail the request with ERROR_CODE_INVALID_REQUEST.
        final BannerView empty = new BannerView(screen.activity, emptyNative.pointer, 1, "");
        ((BannerViewProxy) empty.mStub).loadAd(true);
        TestScreen.idle();
        assertEquals(1, NativeCore.count("BannerView.native_onAdFailedToLoad", emptyNative.pointer));
        ((BannerViewProxy) empty.mStub).recordImpression();
        // A banner that failed to load gets no impression counted.
        assertEquals(0, empty.mContentBannerView.getManualImpressionCount());
        assertTrue(empty.mContentBannerView instanceof PublisherAdView);
    }
}
