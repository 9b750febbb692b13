// The host's part of a start, and no more: starts the launcher activity under Robolectric with the
// native core's stand-in, lets the main looper run, saves a PNG of the window to
// target/launcher.png and prints the stand-in's journal.
package nativecore;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import sk.dravitro.android.nativeapp.ActionBarActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        final Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final ActionBarActivity activity = Robolectric.buildActivity(ActionBarActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        final View window = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/launcher.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ").");
        System.out.println("Journal of the native side:");
        for (NativeCore.Call call : NativeCore.journal())
            System.out.println("  " + call);
    }
}
