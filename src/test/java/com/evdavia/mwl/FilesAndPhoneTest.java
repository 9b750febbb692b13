/*
 * Calls the static Native entry points that the native side uses for files, assets, URLs, sharing,
 * network state, SMS, contacts and the image picker. It checks their results, the intents they
 * start and the callbacks NativeCore records. Robolectric shadows stand in for the system
 * services, the started activities and the permission and settings round trip. A test content
 * provider serves the contact and the picked image.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;

import nativecore.NativeCore;
import sk.dravitro.android.nativeapp.R;

/** Jobs 31 and 32: files, assets, URLs and sharing; network, SMS, contacts and the media picker. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndPhoneTest {

    @Test
    public void directoriesFilesUrlsAndSharing() throws Exception {
        final TestScreen screen = TestScreen.start();
        // The app data directory must already exist. The cache directory is the application's own
        // cache directory.
        final String data = Native.application_getDirectory(Native.DIRECTORY_APP_DATA);
        assertTrue(new File(data).isDirectory());
        assertEquals(Application.sharedInstance.getCacheDir().getAbsolutePath(), Native.application_getDirectory(Native.DIRECTORY_CACHE));

        final String folder = data + "/a/b";
        // The flag lets it create the nested path a/b in one call. The move renames b to c beside
        // a, so the old path is gone before c is removed.
        assertTrue(Native.fileManager_createDirectory(folder, true));
        assertTrue(Native.fileManager_itemExists(folder));
        assertTrue(Native.fileManager_moveItem(folder, data + "/c"));
        assertFalse(Native.fileManager_itemExists(folder));
        assertTrue(Native.fileManager_removeItem(data + "/c"));

        // A drawable is found by resource name and resolves to the same id as R. The width of 8 is
        // that of the packaged image.
        final int drawable = Native.application_getDrawableResourceId("ab_background");
        assertEquals(R.drawable.ab_background, drawable);
        assertEquals(8, Native.application_loadBitmap(drawable).getWidth());
        assertTrue(Native.application_areAnimationsEnabled());
        assertEquals("en", Native.locale_getPreferredLanguage());

        // A tel URL started from an activity still carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue(Native.application_openUrl(screen.activity, "tel:123"));
        final Intent dial = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Uri.parse("tel:123"), dial.getData());
        assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // False when no activity on the device resolves the scheme.
        assertFalse(Native.application_canOpenUrl("unknown-scheme:x"));
        // With no screen to start from, a web link opens from the application in a new task.
        assertTrue(Native.application_openUrl(null, "http://localhost/page"));
        final Intent page = shadowOf(Application.sharedInstance).getNextStartedActivity();
        assertEquals(Uri.parse("http://localhost/page"), page.getData());
        assertTrue((page.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Sharing wraps its send intent in a chooser, so the text is read from the chooser's
        // EXTRA_INTENT.
        Native.social_share(screen.activity, "Share", "Subject", "Look", null);
        final Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Look", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Opening a package asks for the right to install, then the installer gets it through the provider.
        final File apk = new File(Application.sharedInstance.getFilesDir(), "update.apk");
        new FileOutputStream(apk).close();
        assertTrue(Native.application_openFile(screen.activity, apk.getPath()));
        // The request code comes from the permission request that opening the package made.
        // Answering it with -1, the denied result, sends the activity to the unknown-sources
        // settings screen.
        final int code = shadowOf(screen.activity).getLastRequestedPermission().requestCode;
        screen.activity.onRequestPermissionsResult(code, new String[] { android.Manifest.permission.REQUEST_INSTALL_PACKAGES }, new int[] { -1 });
        final Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Returning RESULT_OK from settings resumes the install. The package is handed over as a
        // content URI with the package-archive MIME type.
        shadowOf(screen.activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        final Intent install = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void theAssetCacheIsRebuiltOnlyForANewApk() throws Exception {
        TestScreen.start();
        // The first call builds the cache directory for the name. A stray file put there tells
        // whether a later call rebuilt it.
        final String first = Native.application_getAssetsDirectory("pkg");
        final File stray = new File(first, "stray");
        stray.getParentFile().mkdirs();
        assertTrue(stray.createNewFile());
        // With the APK unchanged, the same path comes back and the stray file survives.
        assertEquals(first, Native.application_getAssetsDirectory("pkg"));
        assertTrue(stray.exists());

        final long apkTime = Application.mApkModificationTime;
        // A modification time 1000 ms later looks like a new APK, so the next call rebuilds the
        // directory and the stray file is gone.
        Application.mApkModificationTime = apkTime + 1000;
        try {
            Native.application_getAssetsDirectory("pkg");
            assertFalse(stray.exists());
        } finally {
            // The field is static and shared by every test, so it is restored even when an
            // assertion fails.
            Application.mApkModificationTime = apkTime;
        }
    }

    @Test
    public void networkSmsContactsAndPickedMedia() throws Exception {
        TestScreen.start();
        // The calls below that take no activity are expected to start their screens from this
        // newly set-up activity, so their intents are read from it.
        final Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        final ConnectivityManager connectivity = (ConnectivityManager) Application.sharedInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connected mobile network maps to NETWORK_STATUS_MOBILE_DATA. No active network at all
        // maps to NETWORK_STATUS_NOT_REACHABLE.
        assertEquals(Native.NETWORK_STATUS_MOBILE_DATA, Native.net_getNetworkStatus());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(Native.NETWORK_STATUS_NOT_REACHABLE, Native.net_getNetworkStatus());
        shadowOf((TelephonyManager) Application.sharedInstance.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", Native.net_getCarrierName());

        final long sms = NativeCore.newObject(null);
        assertTrue(Native.messaging_sendSms("+421900123456", "Hi", sms));
        final ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("Hi", sent.getText());
        // Firing the sent intent with RESULT_OK stands for the radio's report. Idling delivers it,
        // so the native object for this SMS hears OK and true.
        sent.getSentIntent().send(Application.sharedInstance, android.app.Activity.RESULT_OK, null);
        TestScreen.idle();
        assertTrue(NativeCore.has("messaging_onSmsSentWithResult", sms, Native.MESSAGING_RESULT_OK, true));

        Native.messaging_presentSendSmsActivity("+421900123456", "Hi");
        assertEquals("Hi", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("sms_body"));

        // The returned request code matches the one the picker was started with, which is how its
        // result is later routed.
        final int contactRequest = Native.addressBook_presentContactPickerActivity();
        assertEquals(contactRequest, shadowOf(main).getNextStartedActivityForResult().requestCode);
        Robolectric.setupContentProvider(TestContentProvider.class, "com.android.contacts");
        // The contact's URI is read back from the result intent's data. The provider registered
        // for that authority supplies its rows.
        final Uri contact = Native.addressBook_getContactUri(new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // Base info is a given name and a family name. The other calls return flat arrays, and the
        // checks read fixed positions in them.
        assertArrayEquals(new String[] { "Jana", "Nov\u00e1" }, Native.addressBook_getContactBaseInfo(contact));
        assertEquals("+421900123456", Native.addressBook_getContactPhones(contact)[2]);
        assertEquals("jana@example.org", Native.addressBook_getContactEmails(contact)[2]);
        assertEquals("Bratislava", Native.addressBook_getContactAddresses(contact)[3]);

        final int pickerRequest = Native.ui_presentImagePickerActivity();
        assertEquals(pickerRequest, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // A real 30 by 20 PNG is written for the test provider to serve under the test.media
        // authority.
        TestContentProvider.image = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(TestContentProvider.image)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(TestContentProvider.class, "test.media");
        final Object[] output = new Object[3];
        // A result of 1 fills output with the MIME type, the decoded bitmap and the path of a
        // non-empty copy. A cancelled pick returns -1 and leaves the output alone.
        assertEquals(1, Native.ui_getImagePickerActivityResult(android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.media/1")), output));
        assertEquals("image/png", output[0]);
        assertEquals(30, ((Bitmap) output[1]).getWidth());
        assertTrue(new File((String) output[2]).length() > 0);
        assertEquals(-1, Native.ui_getImagePickerActivityResult(android.app.Activity.RESULT_CANCELED, null, output));
    }
}
