/*
 * Drives MainActivity the way its page does: through the bridge registered as "cashier", fetched
 * from Robolectric's WebView shadow, and through the chrome client's file chooser. Bridge calls
 * run on a separate thread through onBridgeThread, and each result is read back as the string the
 * page would receive. Scanning and photo picking are checked by delivering activity results and
 * then reading the JavaScript the activity evaluated or the Uri array it handed the callback.
 * ScanActivityTest provides the surface shadow and the frame helpers, so a real ScanActivity can
 * decode a generated code.
 */
package com.pos.cashier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Each job as the page reaches it: through the "cashier" bridge, called off the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanActivityTest.ShadowLiveSurfaceView.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity. setup() runs
     * onCreate, which registers the bridge and loads the page.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = activity.findViewById(R.id.webview);
    /**
     * The cast works because the shadow returns the very object passed to addJavascriptInterface.
     */
    private final MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("cashier");

    /** Runs a bridge call on a thread of its own, as the WebView does. */
    private static <T> T onBridgeThread(Callable<T> call) throws Exception {
        // The FutureTask carries the call's result or exception back to the test thread. join
        // waits for the thread to end, so get returns at once, and a failure inside the call
        // surfaces from get wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
        return task.get();
    }

    /**
     * Uses the same prefix as a FileReader data URL; MainActivity's decode keeps only what follows
     * the first comma.
     */
    private static String dataUrl(byte[] png) {
        return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP);
    }

    @Test
    public void startsAndLoadsItsPage() throws Exception {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // Reading the real asset checks that the page calls all four bridge methods, so renaming
        // one on either side fails here.
        try (InputStream page = activity.getAssets().open("index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("cashier.scan()") && html.contains("cashier.ocr(")
                    && html.contains("cashier.cutout(") && html.contains("cashier.license("));
        }
    }

    @Test
    public void scanHandsTheCodeBackToThePage() throws Exception {
        // Without camera permission the ScanActivity would cancel instead of scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // scan() only posts startActivityForResult to the main thread; idling the main looper runs
        // that post so the started intent can be read.
        onBridgeThread(() -> { bridge.scan(); return null; });
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A real ScanActivity, built from that intent, decodes a generated EAN-13 frame itself.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started).setup().get();
        ScanActivityTest.feed(scan, ScanActivityTest.frame(ScanActivityTest.camera(scan),
                "6901234567892", BarcodeFormat.EAN_13, 300, 120));
        // Delivering the scan's result runs onActivityResult for REQ_SCAN, which quotes the code
        // as a JSON string inside the onScan call.
        shadowOf(activity).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("onScan(\"6901234567892\")", shadowOf(web).getLastEvaluatedJavascript());

        // A cancelled scan with no data produces an unquoted null, so the page receives JavaScript
        // null, not a string.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("onScan(null)", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void photoInputGetsThePickedPhoto() {
        // The one-slot array lets the callback lambda store the Uri array it receives.
        Uri[][] picked = new Uri[1][];
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // onShowFileChooser must return true to take the request. The params' createIntent returns
        // a known intent, so the test can check that exactly this intent was started.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return chooser; }
                }));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertSame(chooser, started);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK with a data Uri comes back to the page wrapped as a one-element array.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    /**
     * Native graphics mode is needed so the PNG resource really decodes into pixels before
     * recognition.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ocrReturnsTheLinesOfAPhoto() throws Exception {
        byte[] png;
        // The resource holds two lines of text: a Chinese word with a price, and a row of barcode
        // digits.
        try (InputStream in = getClass().getResourceAsStream("/ocr_lines.png")) {
            png = in.readAllBytes();
        }
        // ocr returns JSON text with the full text plus a lines array whose items carry t, y, b
        // and an els array of elements.
        JSONObject out = new JSONObject(onBridgeThread(() -> bridge.ocr(dataUrl(png))));
        String text = out.getString("text");
        assertTrue(text, text.contains("可乐") && text.contains("3.50") && text.contains("6901234567892"));
        JSONArray lines = out.getJSONArray("lines");
        assertEquals(2, lines.length());
        assertTrue(lines.getJSONObject(0).getString("t").contains("可乐"));
        // Lines come out in order down the page: the first line's b is no greater than the second
        // line's y.
        assertTrue(lines.getJSONObject(0).getInt("b") <= lines.getJSONObject(1).getInt("y"));
        // The digits of the second line come back as a single element, not split into pieces.
        assertEquals("6901234567892", lines.getJSONObject(1).getJSONArray("els").getJSONObject(0).getString("t"));

        // A null data URL decodes to a null bitmap. OcrHelper's exception message then comes back
        // inside an error object instead of being thrown across the bridge.
        JSONObject empty = new JSONObject(onBridgeThread(() -> bridge.ocr(null)));
        assertEquals("empty image", empty.getString("error"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cutoutPutsTheSubjectOnWhite() throws Exception {
        // A grey 300x300 backdrop with a red 100x120 rectangle in the middle as the subject.
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(200, 200, 200));
        Paint red = new Paint();
        red.setColor(Color.rgb(200, 30, 30));
        canvas.drawRect(100, 90, 200, 210, red);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);

        String url = onBridgeThread(() -> bridge.cutout(dataUrl(png.toByteArray())));
        assertTrue(url.startsWith("data:image/png;base64,"));
        byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap out = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The output is a 400x400 square whatever the size of the input.
        assertEquals(400, out.getWidth());
        assertEquals(400, out.getHeight());
        for (int[] corner : new int[][]{{0, 0}, {399, 0}, {0, 399}, {399, 399}})
            assertEquals(Color.WHITE, out.getPixel(corner[0], corner[1]));
        // Cropped to the subject: it fills the height, with white, not the grey backdrop, beside it.
        for (int[] at : new int[][]{{200, 200}, {80, 200}, {200, 50}}) {
            int c = out.getPixel(at[0], at[1]);
            // Red must exceed both twice green and twice blue, so neither white nor the grey
            // backdrop can pass.
            assertTrue(Integer.toHexString(c), Color.red(c) > 2 * Color.green(c) && Color.red(c) > 2 * Color.blue(c));
        }
        // Just left of the subject the pixel is pure white, showing that the grey around the crop
        // was replaced rather than kept.
        assertEquals(Color.WHITE, out.getPixel(55, 200));
    }

    @Test
    public void licenseAnswersThePage() throws Exception {
        // Both verdicts come back through the bridge as JSON text: a blank code gives "empty", and
        // a code with no signature part gives ok false with "bad".
        assertEquals("empty", new JSONObject(onBridgeThread(() -> bridge.license("", "12345678"))).getString("reason"));
        JSONObject bad = new JSONObject(onBridgeThread(() -> bridge.license("HSU1.abc", "12345678")));
        assertEquals(false, bad.getBoolean("ok"));
        assertEquals("bad", bad.getString("reason"));
    }
}
