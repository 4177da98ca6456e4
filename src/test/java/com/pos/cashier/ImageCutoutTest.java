/*
 * Checks ImageCutout.toWhiteBackground. A uniform 200x100 photo comes back as a 400x400 square
 * with the photo scaled whole onto white. Null comes back as null, and a bitmap 7 pixels wide or 7
 * pixels high comes back as the very same object.
 */
package com.pos.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode runs real bitmap drawing and scaling, so the sampled pixel colours reflect
 * the actual scaled output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCutoutTest {

    @Test
    public void photoWithoutASubjectIsPaddedWholeOnWhite() {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(60, 110, 190));
        Bitmap out = ImageCutout.toWhiteBackground(photo);
        assertEquals(400, out.getWidth());
        assertEquals(400, out.getHeight());
        // The whole 2:1 photo is scaled to 356x178 at top 111: white above and below it.
        assertEquals(Color.WHITE, out.getPixel(200, 100));
        // Row 295 lies past the photo's bottom edge at 111 + 178 = 289, just as row 100 lies above
        // its top at 111.
        assertEquals(Color.WHITE, out.getPixel(200, 295));
        // Samples the left, centre and right of the middle row. The checks are bounds rather than
        // exact colours, so smoothing during scaling may shift the original 60,110,190 a little,
        // as long as blue stays the largest channel and stays more than 60 above red.
        for (int x : new int[]{30, 200, 370}) {
            int c = out.getPixel(x, 200);
            assertEquals(Integer.toHexString(c), Color.blue(c), Math.max(Color.blue(c), Math.max(Color.red(c), Color.green(c))));
            assertTrue(Integer.toHexString(c), Color.blue(c) - Color.red(c) > 60);
        }
    }

    @Test
    public void nullAndTinyImagesComeBackUnchanged() {
        assertNull(ImageCutout.toWhiteBackground(null));
        // assertSame, not assertEquals: a bitmap that is too small must be handed back itself, not
        // copied.
        Bitmap narrow = Bitmap.createBitmap(7, 100, Bitmap.Config.ARGB_8888);
        assertSame(narrow, ImageCutout.toWhiteBackground(narrow));
        Bitmap flat = Bitmap.createBitmap(100, 7, Bitmap.Config.ARGB_8888);
        assertSame(flat, ImageCutout.toWhiteBackground(flat));
    }
}
