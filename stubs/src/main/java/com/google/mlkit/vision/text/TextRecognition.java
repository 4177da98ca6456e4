// Stand-in for ML Kit's TextRecognition (ML Kit is not served here): hands out a recogniser
// that runs Debian's tesseract.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer("chi_sim+eng");
    }
}
