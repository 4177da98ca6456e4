package com.pos.cashier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * The app's shell: a WebView showing assets/index.html, whose page reaches the scanner, text
 * recognition, cut-out and licence check through the "cashier" JavaScript bridge.
 */
public class MainActivity extends Activity {

    private static final int REQ_SCAN = 1;
    private static final int REQ_FILE = 2;
    private WebView webView;
    private ValueCallback<Uri[]> fileCallback;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "cashier");
        // <input type="file"> opens a chooser only through the chrome client.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                startActivityForResult(params.createIntent(), REQ_FILE);
                return true;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        if (req == REQ_SCAN) {
            String code = result == RESULT_OK && data != null ? data.getStringExtra("code") : null;
            webView.evaluateJavascript("onScan(" + (code == null ? "null" : JSONObject.quote(code)) + ")", null);
        } else if (req == REQ_FILE && fileCallback != null) {
            // The picked photo, or null when cancelled (FileChooserParams.parseResult needs a
            // WebView provider, which the Robolectric host lacks).
            Uri photo = result == RESULT_OK && data != null ? data.getData() : null;
            fileCallback.onReceiveValue(photo == null ? null : new Uri[]{photo});
            fileCallback = null;
        }
    }

    /** Called on the WebView's bridge thread, off the main thread, so OcrHelper may block. */
    final class Bridge {
        @JavascriptInterface
        public void scan() {
            runOnUiThread(() -> startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), REQ_SCAN));
        }

        @JavascriptInterface
        public String ocr(String image) {
            try {
                return OcrHelper.recognize(decode(image));
            } catch (Exception e) {
                return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }

        /** The cut-out as a PNG data URL, or null when the image can't be read. */
        @JavascriptInterface
        public String cutout(String image) {
            Bitmap out = ImageCutout.toWhiteBackground(decode(image));
            if (out == null) return null;
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.PNG, 100, png);
            return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }

        @JavascriptInterface
        public String license(String code, String machine) {
            return LicenseCrypto.parseJson(code, machine);
        }
    }

    // A base64 data URL from the page's FileReader; null when there is none.
    private static Bitmap decode(String dataUrl) {
        if (dataUrl == null) return null;
        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
