/*
 * Drives the mail composer, camera, sound pool, accelerometer and fingerprint helpers against
 * Robolectric's shadows of the platform services, each test after starting the launcher screen.
 * Mail tests read the started intents back from the main activity and open their attachment Uris
 * through the FileProvider. The sensor and fingerprint tests push events through the shadows and
 * check what the native core recorded for the pointer passed in.
 */
package com.evdavia.mwl.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.StrictMode;

import androidx.core.content.FileProvider;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.evdavia.mwl.Activity;
import com.evdavia.mwl.Application;
import com.evdavia.mwl.TestScreen;
import com.evdavia.mwl.av.Camera;
import com.evdavia.mwl.av.Foundation;
import com.evdavia.mwl.mp.MailComposeController;
import com.evdavia.mwl.sensor.Sensor;
import com.evdavia.mwl.sensor.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.InputStream;
import java.util.ArrayList;

import nativecore.NativeCore;

/** Jobs 33 to 36: mail compose, camera and sounds, the accelerometer and fingerprints. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private static Context context() {
        return Application.sharedInstance;
    }

    @Test
    public void mailIsComposedWithItsAttachments() throws Exception {
        TestScreen.start();
        // The composer's intents are read from this activity's record of started activities.
        final Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        // The mail app opens the attachments through the app's FileProvider, which the system starts for it.
        final String authority = context().getPackageName() + ".provider";
        // The provider is looked up by that authority and created, so the content Uris below can
        // be opened.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(context().getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA));

        final MailComposeController one = MailComposeController.create();
        one.addAttachment("cv".getBytes(), "cv.pdf");
        one.present(new String[] { "jana@example.org" }, "CV", "", false);
        // A single attachment goes out as ACTION_SEND with one EXTRA_STREAM Uri.
        final Intent single = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, single.getAction());
        final Uri cv = single.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", cv.getScheme());
        // The stored name gets a "cv_" prefix and keeps its ".pdf" extension.
        assertTrue(cv.getLastPathSegment().matches("cv_.*\\.pdf"));
        assertEquals("cv", read(cv));
        // On a phone, an app that targets 24 or above may not hand a file Uri to another app.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        try {
            Intent.class.getMethod("prepareToLeaveProcess", boolean.class).invoke(new Intent(single), true);
        } finally {
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        }

        final MailComposeController mail = MailComposeController.create();
        mail.addAttachment("one".getBytes(), "notes/a.txt");
        mail.addAttachment("two".getBytes(), "b");
        // present returns the request code the activity was started with.
        final int request = mail.present(new String[] { "jana@example.org" }, "Hello", "<b>Hi</b>", true);
        final org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        final Intent intent = started.intent;
        // Two attachments switch the action to ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertArrayEquals(new String[] { "jana@example.org" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The HTML body arrives as text whose trimmed content is "Hi".
        assertEquals("Hi", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        final ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // The slash in "notes/a.txt" becomes an underscore in the stored name.
        assertTrue(files.get(0).getLastPathSegment().startsWith("notes_a"));
        assertEquals("one", read(files.get(0)));
        // The attachment named "b", with no extension, is still readable.
        assertEquals("two", read(files.get(1)));

        // No addresses, an empty subject and body and no attachments are left out.
        MailComposeController.create().present(null, "", "", false);
        final Intent empty = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, empty.getAction());
        assertFalse(empty.hasExtra(Intent.EXTRA_EMAIL) || empty.hasExtra(Intent.EXTRA_SUBJECT)
                || empty.hasExtra(Intent.EXTRA_TEXT) || empty.hasExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens the Uri through the content resolver and decodes all of its bytes with the default
     * charset.
     */
    private static String read(Uri uri) throws Exception {
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void theBackCameraIsOpenedPausedAndReleasedAndSoundsPlay() throws Exception {
        TestScreen.start();
        // With no camera feature declared there is no back camera.
        assertNull(Foundation.getBackCamera());
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        final Camera camera = Foundation.getBackCamera();
        assertNotNull(camera.getHardware());
        assertEquals(camera.mFeatures, Foundation.getCameraFeatures(camera));
        camera.pause();
        assertTrue(camera.isPaused());
        camera.resume();
        assertFalse(camera.isPaused());
        camera.addRef();
        // After addRef, one release leaves the hardware open; the second release drops the last
        // reference and the camera ends paused.
        Foundation.releaseCameraRef(camera);
        assertNotNull(camera.getHardware());
        Foundation.releaseCameraRef(camera);
        assertTrue(camera.isPaused());

        final SoundPool pool = Foundation.createSoundPool(Foundation.STREAM_MUSIC);
        // The sound is loaded by path, and the shadow pool records that this path was played.
        final int sound = Foundation.loadSound(pool, "/sounds/tap.ogg");
        Foundation.playSound(pool, sound, 0.5f);
        assertTrue(shadowOf(pool).wasPathPlayed("/sounds/tap.ogg"));
        Foundation.unloadSound(pool, sound, true);
    }

    @Test
    public void accelerometerReadingsReachTheNativeSideWhileUpdating() throws Exception {
        TestScreen.start();
        final SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        final ShadowSensorManager shadow = shadowOf(manager);
        // No accelerometer is reported until the shadow manager holds one.
        assertFalse(Services.isAccelerometerAvailable(context()));
        shadow.addSensor(ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        assertTrue(Services.isAccelerometerAvailable(context()));

        final long pointer = NativeCore.newObject(null);
        final Sensor sensor = Services.getAccelerometer(context(), pointer);
        Services.startSensorUpdates(sensor);
        final SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { 1, 2, 9.8f }).build();
        shadow.sendSensorEventToListeners(event);
        // The three axis values reach the native side as floats.
        assertTrue(NativeCore.has("Services.native_onAccelerometerChanged", pointer, 1f, 2f, 9.8f));

        Services.stopSensorUpdates(sensor);
        shadow.sendSensorEventToListeners(event);
        // After stopping, the same event makes no second report.
        assertEquals(1, NativeCore.count("Services.native_onAccelerometerChanged", pointer));
    }

    @Test
    public void fingerprintStatusAuthenticationAndCancelAreReported() {
        TestScreen.start();
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        final ShadowFingerprintManager platform = Shadow.extract(context().getSystemService(Context.FINGERPRINT_SERVICE));
        final FingerprintManagerCompat manager = FingerprintHelper.getManager(context());
        platform.setIsHardwareDetected(true);
        // Detected hardware is not enough; with no fingerprints enrolled the status is not
        // available.
        assertEquals(FingerprintHelper.STATUS_NOT_AVAILABLE, FingerprintHelper.getStatus(manager));
        platform.setDefaultFingerprints(1);
        assertEquals(FingerprintHelper.STATUS_AVAILABLE, FingerprintHelper.getStatus(manager));

        final long first = NativeCore.newObject(null);
        FingerprintHelper.authenticate(manager, first);
        // A failed attempt does not end the session: it is reported as a recoverable error with
        // false, and the success after it with true.
        platform.authenticationFails();
        platform.authenticationSucceeds();
        assertTrue(NativeCore.has("FingerprintHelper.native_onFinished", first, FingerprintHelper.RESULT_RECOVERABLE_ERROR, null, false));
        assertTrue(NativeCore.has("FingerprintHelper.native_onFinished", first, FingerprintHelper.RESULT_SUCCEEDED, null, true));

        final long second = NativeCore.newObject(null);
        final FingerprintHelperNative pending = FingerprintHelper.authenticate(manager, second);
        FingerprintHelper.cancel(pending);
        // Cancelling clears the pending cancel signal and reports nothing for that pointer.
        assertNull(pending.mCancel);
        assertFalse(NativeCore.has("FingerprintHelper.native_onFinished", second));
    }
}
