// Stand-in for ML Kit's TextRecognizer (ML Kit is not served here): process() hands the image
// to Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim) and reads its TSV output.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TextRecognizer {
    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        return new Task<>(() -> recognize(image.getBitmapInternal()));
    }

    /** Nothing to release: each process() runs a tesseract of its own. */
    public void close() {}

    private Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        String base = png.getPath().substring(0, png.getPath().length() - 4);
        File tsv = new File(base + ".tsv");
        try {
            try (OutputStream os = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), base, "-l", languages, "tsv")
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract failed: " + log.trim());
            return parseTsv(Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8));
        } finally {
            png.delete();
            tsv.delete();
        }
    }

    // Columns: level page block par line word left top width height conf text. Level 2 starts a
    // block, 4 a line, 5 is a word; lines without words are dropped.
    private static Text parseTsv(List<String> rows) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        Text.TextBlock block = null;
        Text.Line line = null;
        for (String row : rows) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d")) continue;
            int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
            switch (c[0]) {
                case "2":
                    block = new Text.TextBlock();
                    blocks.add(block);
                    break;
                case "4":
                    line = new Text.Line(box);
                    break;
                case "5":
                    String word = c[11].trim();
                    if (word.isEmpty() || line == null || block == null) break;
                    if (line.elements.isEmpty()) block.lines.add(line);
                    line.elements.add(new Text.Element(word, box));
                    break;
                default:
            }
        }
        return new Text(blocks);
    }
}
