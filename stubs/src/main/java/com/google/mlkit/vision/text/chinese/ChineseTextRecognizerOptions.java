// Stand-in for ML Kit's Chinese recogniser options (ML Kit is not served here): they select
// tesseract's chi_sim+eng languages in the text recognition stand-in.
package com.google.mlkit.vision.text.chinese;

public final class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
