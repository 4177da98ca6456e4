/*
 * Runs ML Kit's Chinese text recognizer on a bitmap, blocking until the result arrives, and
 * serializes it as a JSON string. The string holds the full text plus one entry per recognized
 * line with its bounding box and per-element positions.
 */
package com.pos.cashier;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class OcrHelper {
    private OcrHelper() {}

    /**
     * Blocks for up to 25 seconds; a timeout or recognition failure propagates as an exception.
     * Tasks.await cannot be used on the main thread, so callers must run this in the background.
     */
    static String recognize(Bitmap bitmap) throws Exception {
        if (bitmap == null) throw new Exception("empty image");
        // A new recognizer is created for every call and is closed in the finally block even when
        // await throws.
        TextRecognizer recognizer = TextRecognition.getClient(
                new ChineseTextRecognizerOptions.Builder().build());
        try {
            Text text = Tasks.await(recognizer.process(
                    InputImage.fromBitmap(bitmap, 0)), 25, TimeUnit.SECONDS);
            // A null result still returns the same JSON shape, with empty text and no lines.
            if (text == null) return "{\"text\":\"\",\"lines\":[]}";
            JSONObject out = new JSONObject();
            out.put("text", text.getText() == null ? "" : text.getText());
            JSONArray lines = new JSONArray();
            for (Text.TextBlock block : text.getTextBlocks()) {
                if (block == null) continue;
                for (Text.Line line : block.getLines()) {
                    if (line == null) continue;
                    JSONObject item = new JSONObject();
                    Rect box = line.getBoundingBox();
                    item.put("t", line.getText() == null ? "" : line.getText());
                    // A missing bounding box is reported as all zeros rather than dropping the
                    // line.
                    item.put("x", box == null ? 0 : box.left);
                    item.put("y", box == null ? 0 : box.top);
                    item.put("r", box == null ? 0 : box.right);
                    item.put("b", box == null ? 0 : box.bottom);
                    // 元素级：文本、左边界 x 与水平中心 cx。
                    JSONArray elems = new JSONArray();
                    for (Text.Element el : line.getElements()) {
                        if (el == null) continue;
                        JSONObject elem = new JSONObject();
                        Rect eb = el.getBoundingBox();
                        int ex = eb == null ? 0 : eb.left;
                        int er = eb == null ? 0 : eb.right;
                        elem.put("t", el.getText() == null ? "" : el.getText());
                        elem.put("x", ex);
                        // Integer midpoint of the element box; for example, left 10 and right 25
                        // give cx 17.
                        elem.put("cx", (ex + er) / 2);
                        elems.put(elem);
                    }
                    item.put("els", elems);
                    lines.put(item);
                }
            }
            out.put("lines", lines);
            return out.toString();
        } finally {
            recognizer.close();
        }
    }
}
