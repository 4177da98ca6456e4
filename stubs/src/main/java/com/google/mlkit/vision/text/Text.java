// Stand-in for ML Kit's Text result (ML Kit is not served here): blocks, lines and elements as
// the tesseract-backed TextRecognizer finds them.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    /** The lines' text, joined by newlines. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextBlock block : blocks)
            for (Line line : block.lines) sb.append(sb.length() == 0 ? "" : "\n").append(line.getText());
        return sb.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final Rect box;
        final List<Element> elements = new ArrayList<>();

        Line(Rect box) {
            this.box = box;
        }

        /** The elements' text, with a space between them except between two Chinese characters. */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Element el : elements) {
                if (sb.length() > 0 && !(isHan(sb.charAt(sb.length() - 1)) && isHan(el.getText().charAt(0))))
                    sb.append(' ');
                sb.append(el.getText());
            }
            return sb.toString();
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<Element> getElements() {
            return elements;
        }

        private static boolean isHan(char c) {
            return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
        }
    }

    public static class Element {
        private final String text;
        private final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
