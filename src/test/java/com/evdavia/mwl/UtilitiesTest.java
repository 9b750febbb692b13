/*
 * Exercises the static helpers on Native together with AttributedString and the all-caps
 * transformation, each test on a started launcher screen. Dialog tests click through Robolectric
 * shadows and then idle the main looper before checking what the native core recorded for the box
 * or sheet object. Drawing tests render into real bitmaps and sample pixels, while the string,
 * date, hash and cipher checks compare results with fixed expected values.
 */
package com.evdavia.mwl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import com.evdavia.mwl.text.AllCapsTransformationMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import nativecore.NativeCore;

/** Jobs 27 to 30: message boxes and action sheets, text, drawing and bitmaps, strings and data. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Pads the unsigned hex of the bytes to two digits per byte, so leading zero bytes survive: a
     * single byte 0x0a formats with "%02x" as "0a", not "a".
     */
    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void messageBoxesAndActionSheetsReportTheChoiceThenTheRelease() {
        final TestScreen screen = TestScreen.start();
        final long box = NativeCore.newObject(null);
        // Callbacks are recorded against the object pointer passed in here, which is how the
        // checks below find them.
        final MessageBox messageBox = Native.messageBox_show(screen.activity, "Title", "Text", "No", "Yes", box);
        messageBox.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click queued on the main looper before the check.
        TestScreen.idle();
        assertTrue(NativeCore.has("messageBox_onButtonClicked", box, MessageBox.BUTTON_OK));

        final long dismissed = NativeCore.newObject(null);
        // A box dismissed from code, with no button clicked, still reports the release of its
        // native pointer.
        Native.messageBox_dismiss(Native.messageBox_show(screen.activity, "Title", "Text", "No", "Yes", dismissed));
        TestScreen.idle();
        assertTrue(NativeCore.has("messageBox_releaseNativePtr", dismissed));

        final long sheet = NativeCore.newObject(null);
        final AlertDialog actionSheet = Native.actionSheet_show(screen.activity, sheet, "Share", new String[] { "Mail", "Copy" }, "Cancel");
        // Item 1 is the second entry, "Copy"; the sheet reports that index as the choice and then
        // exactly one dismissal.
        shadowOf(actionSheet).clickOnItem(1);
        TestScreen.idle();
        assertTrue(NativeCore.has("actionSheet_onFinished", sheet, 1));
        assertEquals(1, NativeCore.count("actionSheet_onDismissed", sheet));
    }

    @Test
    public void textIsMeasuredBrokenAndDrawn() {
        TestScreen.start();
        final SizeF font = Native.font_getParams(Typeface.DEFAULT, 20);
        assertTrue(font.width > 0 && font.height < 0);
        assertTrue(Native.font_getCapHeight(Typeface.DEFAULT, 20) > Native.font_getxHeight(Typeface.DEFAULT, 20));

        final Paint paint = new Paint();
        paint.setTextSize(20);
        final float hello = paint.measureText("Hello");
        assertEquals(hello, Native.textLayout_measureSize(Typeface.DEFAULT, 20, "Hello").width, 0.01f);
        final float[] width = new float[1];
        // A width one unit beyond "Hello" fits its five characters but not the following space and
        // word, so the break count is 5 and width[0] receives the measured width of "Hello".
        assertEquals(5, Native.canvas_breakText(paint, "Hello world", hello + 1, width));
        assertEquals(hello, width[0], 0.01f);
        // Cut with an ellipsis, the text fits the width; wrapped, it takes more lines.
        final float oneLine = Native.textLayout_measureSize("Hello world", paint, (int) hello, 10, 1).width;
        assertTrue(oneLine <= hello + 1);
        final SizeF wrapped = Native.textLayout_measureSize("Hello world", paint, (int) hello + 2, 1000, 2);
        // More than one and a half line heights, taken from the font's ascent to its descent,
        // shows the text took at least two lines.
        assertTrue(wrapped.height > 1.5f * (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent));

        final Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        Native.canvas_drawText(new Canvas(bitmap), paint, "I", 0, 0, 200, 40, 0, 1, 1, Color.BLACK);
        // Centred, the letter's ink lies in the middle of the line and nowhere else.
        boolean middle = false, sides = false;
        // Scans only row 20, the vertical middle of the 40-pixel bitmap; columns 81 to 119 lie
        // within 20 pixels of the horizontal centre at 100.
        for (int x = 0; x < 200; x++)
            if (Color.alpha(bitmap.getPixel(x, 20)) > 0) {
                if (x > 80 && x < 120) middle = true;
                else sides = true;
            }
        assertTrue(middle && !sides);

        final AttributedString string = new AttributedString("<b>Bold</b> and plain", Typeface.DEFAULT, 20, Color.BLACK);
        // The bold tags are parsed away, leaving only the visible text.
        assertEquals("Bold and plain", string.toString());
        // Range 0 to 4 covers "Bold", and 5 to 8 on the underline below covers "and".
        string.setFont(Typeface.DEFAULT_BOLD, 40, 0, 4);
        string.setForegroundColor(Color.RED, 0, 4);
        string.setUnderline(5, 8);
        // The first word at size 40 makes the line taller than 40.
        assertTrue(string.measureSize().height > 40);
        final Bitmap drawn = Bitmap.createBitmap(300, 80, Bitmap.Config.ARGB_8888);
        string.draw(new Canvas(drawn), new Paint(), 0, 0, 300, 80, 0, 0);
        boolean red = false;
        // Searches the left 100 columns for a strongly red pixel, where the red "Bold" is drawn;
        // both loops stop at the first hit through the !red test.
        for (int x = 0; x < 100 && !red; x++)
            for (int y = 0; y < 80 && !red; y++) red = Color.red(drawn.getPixel(x, y)) > 200 && Color.green(drawn.getPixel(x, y)) < 50;
        assertTrue(red);

        final AllCapsTransformationMethod allCaps = new AllCapsTransformationMethod(Application.sharedInstance);
        assertEquals("HELLO", allCaps.getTransformation("Hello", null).toString());
        allCaps.setLengthChangesAllowed(false);
        // With length changes disallowed, the text comes back unchanged rather than uppercased.
        assertEquals("Hello", allCaps.getTransformation("Hello", null).toString());
    }

    @Test
    public void canvasesFillClipAndShadeAndBitmapsRoundTrip() {
        TestScreen.start();
        final Bitmap bitmap = Native.canvas_createBitmap(40, 40, false);
        final Canvas canvas = Native.canvas_create(bitmap);
        final Paint paint = new Paint();
        Native.canvas_fillRect(canvas, paint, 0, 0, 20, 40, Color.RED);
        final Path path = new Path();
        path.addRect(20, 0, 40, 20);
        Native.canvas_fill(canvas, path, paint, Color.BLUE);
        path.addRect(20, 20, 40, 40);
        Native.canvas_drawLinearGradient(canvas, path, paint, 20, 0, 40, 0, new int[] { Color.BLACK, Color.WHITE }, null);
        // (5, 30) lies in the red left half, 0 to 20 wide, and (30, 5) in the top right square
        // filled blue.
        assertEquals(Color.RED, bitmap.getPixel(5, 30));
        assertEquals(Color.BLUE, bitmap.getPixel(30, 5));
        // The gradient runs from black at x 20 to white at x 40, so x 38 must carry more red than
        // x 22 in the lower right.
        assertTrue(Color.red(bitmap.getPixel(38, 30)) > Color.red(bitmap.getPixel(22, 30)));

        // Encoding to PNG and decoding again keeps the pixel colours.
        final Bitmap decoded = Native.canvas_createBitmapFromData(Native.bitmap_createPNGData(bitmap));
        assertEquals(Color.BLUE, decoded.getPixel(30, 5));
        final int gray = Native.bitmap_createGrayscaleBitmap(bitmap).getPixel(5, 30);
        // A grey pixel has equal red, green and blue.
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        // Colorizing tints that grey with the colour.
        assertEquals(Color.rgb(0, 0, Color.blue(gray)), Native.canvas_colorizeBitmap(bitmap, Color.BLUE).getPixel(5, 30));
        // With green the same grey level moves to the green channel, and red and blue are zero.
        assertEquals(Color.rgb(0, Color.green(gray), 0), Native.canvas_colorizeBitmap(bitmap, Color.GREEN).getPixel(5, 30));
        // Four bytes per ARGB pixel times 40 by 40 pixels gives 6400.
        assertEquals(40 * 4 * 40, Native.bitmap_getBytes(bitmap));
    }

    @Test
    public void stringsDatesHashesAndCiphers() {
        TestScreen.start();
        // A comparison by char value would rank 'B' (66) before 'a' (97) and give a positive
        // result, so the negative one shows an ordering that does not follow raw char values.
        assertTrue(Native.string_compare("apple", "Banana") < 0);
        assertEquals(0, Native.string_compare("abc", "ABC", Native.STRING_SEARCH_OPTION_IGNORE_CASE));
        // The space becomes '+' and the ampersand its percent escape %26, as in form encoding.
        assertEquals("a+b%26c", Native.string_toUrl("a b&c"));
        // The accented capital loses its mark and the rest is uppercased, giving "CAJ".
        assertEquals("CAJ", Native.string_transform("\u010Caj", Native.STRING_TRANSFORM_OPTION_REMOVE_ACCENTS | Native.STRING_TRANSFORM_OPTION_TO_UPPERCASE));

        final TimeZone zone = Native.date_createTimeZone("Europe/Bratislava");
        final int dayAndHour = Native.DATE_COMPONENT_KEY_YEAR | Native.DATE_COMPONENT_KEY_MONTH | Native.DATE_COMPONENT_KEY_DAY | Native.DATE_COMPONENT_KEY_HOUR;
        // The four values pair with the four flags set in dayAndHour, listed from year to hour.
        final long noon = Native.date_getMillisecondsFromComponents(Native.DATE_CALENDAR_GREGORIAN, zone, dayAndHour, new int[] { 2024, 3, 30, 12 });
        assertEquals(1711796400000L, noon);
        // A day later the clocks have gone forward, and it is still noon there.
        final long next = Native.date_getMillisecondsByAddingComponents(noon, Native.DATE_CALENDAR_GREGORIAN, zone, Native.DATE_COMPONENT_KEY_DAY, new int[] { 1 });
        // A whole day less the skipped hour: 23 * 3600 * 1000 = 82,800,000 ms.
        assertEquals(23 * 3600 * 1000L, next - noon);
        final int[] values = Native.date_getComponents(next, Native.DATE_CALENDAR_GREGORIAN, zone, dayAndHour);
        // Only the first four entries are compared, whatever the length of the returned array.
        assertArrayEquals(new int[] { 2024, 3, 31, 12 }, java.util.Arrays.copyOf(values, 4));

        // Each digest is checked as the lowercase hex that hex builds, so a wrong length or a
        // dropped leading zero would show in the string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Native.hash_computeMd5(utf8("abc"))));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(Native.hash_computeSha256(utf8("abc"))));
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
                hex(Native.hash_computeHmacSha256(utf8("key"), utf8("The quick brown fox jumps over the lazy dog"))));

        final byte[] key = utf8("0123456789abcdef");
        final byte[] secret = Native.cipher_encyptAes(key, utf8("attack at dawn"));
        // "attack at dawn" is 14 bytes, so with padding it fills exactly one 16-byte block.
        assertEquals(16, secret.length);
        // Decryption takes the encrypted bytes first and the key second, the reverse of the
        // encryption call.
        assertEquals("attack at dawn", new String(Native.cipher_decryptAes(secret, key), StandardCharsets.UTF_8));
        // With null as the middle argument the result is still a single 16-byte block.
        final byte[] zeroPadded = Native.cipher_encyptAes(key, null, utf8("attack at dawn"));
        assertEquals(16, zeroPadded.length);
    }
}
