/*
 * Removes the plain background from a product photo and returns the subject centred on a white
 * 400-pixel square. toWhiteBackground drives the whole pipeline. It downsizes the image, converts
 * it to integer YCbCr with a luma gradient and takes seed colours from the corners. It then builds
 * a boolean background mask through flood fill, colour growth, component selection and erosion,
 * and reruns those mask steps with a new tolerance factor when the background share looks wrong.
 * The helpers share no fields: arrays and dimensions are passed explicitly, and each mask helper
 * mutates the array it receives in place. The final mask drives tone correction, cropping, edge
 * blending and placement by padOnWhite.
 */
package com.pos.cashier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Offline, dependency-free background cutout for product photos.
 *
 * How it works:
 *   1. Convert every pixel to YCbCr (integer maths, fast on phones).
 *   2. Estimate the background colour from median samples of the four corner
 *      patches, skipping high-gradient pixels.
 *   3. Flood-fill the background from the image border, then grow it into
 *      neighbouring pixels of matching colour.
 *   4. Keep the largest, most central foreground component. If the background
 *      share is implausibly small or large, retry once with a looser or tighter
 *      tolerance.
 *   5. Crop the bitmap to the main subject, soften the mask edge and composite
 *      the cutout on a white square.
 *
 * Everything operates on a downscaled copy to keep memory sane.
 */
final class ImageCutout {

    private ImageCutout() {
    }

    /** Returns a cropped product cutout on a white 400px square. If no usable
     *  subject is found, the tone-corrected full image is padded on white instead.
     *  Null or tiny bitmaps are returned unchanged. */
    static Bitmap toWhiteBackground(Bitmap input) {
        // Null and images under 8 pixels on a side skip all processing, and the same object comes
        // back, not a copy.
        if (input == null || input.getWidth() < 8 || input.getHeight() < 8) {
            return input;
        }
        final int maxSide = 720;
        int w0 = input.getWidth();
        int h0 = input.getHeight();
        // Scale only ever shrinks: a 1440x1080 photo gets 0.5 and becomes 720x540, while anything
        // already within 720 keeps scale 1.
        float scale = Math.min(1f, (float) maxSide / Math.max(w0, h0));
        // The 8-pixel floor keeps very thin images wide enough for the 6-pixel corner patches and
        // 3x3 neighbourhoods used later.
        int w = Math.max(8, Math.round(w0 * scale));
        int h = Math.max(8, Math.round(h0 * scale));
        // At full size a mutable ARGB_8888 copy is taken, so setPixels on the paths below writes
        // to the copy rather than to the caller's bitmap; otherwise createScaledBitmap with
        // filtering produces the working bitmap.
        Bitmap src = (w == w0 && h == h0) ? input.copy(Bitmap.Config.ARGB_8888, true)
                : Bitmap.createScaledBitmap(input, w, h, true);

        int[] argb = new int[w * h];
        src.getPixels(argb, 0, w, 0, 0, w, h);

        // Interleaved Y, Cb, Cr triplets: pixel i occupies ycc[3i] to ycc[3i+2], the layout every
        // helper below indexes with i*3.
        int[] ycc = new int[w * h * 3];
        toYcc(argb, ycc);
        int[] edge = lumaGradient(ycc, w, h);
        // Four seed colours, one per corner; a pixel counts as background when it is close to any
        // one of them.
        int[][] bg = sampleBgSeeds(ycc, edge, w, h);

        // First pass at the default tolerance.
        boolean[] mask = floodBackground(ycc, edge, w, h, bg, 1.0f);
        // Order matters: colour growth extends the flood result, component selection then discards
        // stray islands, and erosion last trims the fringe of the surviving object. In every mask,
        // true means background.
        growBackgroundByColor(mask, ycc, w, h, bg, 5);
        keepMainObject(mask, w, h);
        growBackground(mask, w, h, 2);
        // Share of the frame marked background, from 0 to 1.
        float ratio = bgRatio(mask);
        // Too little background: retry looser; too much: retry tighter.
        if (ratio < 0.20f) {
            // Factor 1.4 widens the seed-match radii (chroma distance squared from 1156 to 1618)
            // and colour growth runs one more pass.
            mask = floodBackground(ycc, edge, w, h, bg, 1.4f);
            growBackgroundByColor(mask, ycc, w, h, bg, 6);
            keepMainObject(mask, w, h);
            growBackground(mask, w, h, 2);
            ratio = bgRatio(mask);
        } else if (ratio > 0.92f) {
            // Factor 0.68 shrinks the match radii to 786 and 1838 squared units and growth runs
            // fewer passes, so fewer pixels qualify as background.
            mask = floodBackground(ycc, edge, w, h, bg, 0.68f);
            growBackgroundByColor(mask, ycc, w, h, bg, 3);
            keepMainObject(mask, w, h);
            growBackground(mask, w, h, 1);
            ratio = bgRatio(mask);
        }
        // Still degenerate (whole frame / outline only): fall back to a
        // photo-enhanced full image instead of pasting noise.
        if (ratio < 0.12f || ratio > 0.94f) {
            // With a null mask every pixel is tone-corrected, since no subject region was found.
            recoverObjectTone(argb, null, w, h);
            src.setPixels(argb, 0, w, 0, 0, w, h);
            return padOnWhite(src, 400);
        }

        // Bounds of the remaining foreground, with right and bottom exclusive; an all-background
        // mask yields an empty rectangle, which the size check below rejects.
        Rect box = objectBounds(mask, w, h);
        if (box.width() < 10 || box.height() < 10) {
            recoverObjectTone(argb, null, w, h);
            src.setPixels(argb, 0, w, 0, 0, w, h);
            return padOnWhite(src, 400);
        }

        // Tone correction now builds its histogram from foreground pixels only and rewrites only
        // those; background pixels keep their colour but are mostly painted white below.
        recoverObjectTone(argb, mask, w, h);

        // The margin is 5% of the longer box side with an 8-pixel minimum, clipped to the frame;
        // for example, a 300x200 box gets 15 pixels on each side.
        int pad = Math.max(8, Math.round(Math.max(box.width(), box.height()) * 0.05f));
        int x0 = Math.max(0, box.left - pad);
        int y0 = Math.max(0, box.top - pad);
        int x1 = Math.min(w, box.right + pad);
        int y1 = Math.min(h, box.bottom + pad);
        int cw = x1 - x0;
        int ch = y1 - y0;

        Bitmap outBmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
        int[] outArgb = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            int sy = y0 + y;
            for (int x = 0; x < cw; x++) {
                int sx = x0 + x;
                int idx = sy * w + sx;
                // Alpha is 1 inside the object. For a background pixel it is the share of
                // foreground in its 3x3 neighbourhood, so it is at most 8/9, and the opaque branch
                // only takes object pixels.
                float a = objectAlpha(mask, w, h, sx, sy);
                // Only alpha 0 reaches this branch, because the smallest nonzero value is 1/9;
                // such pixels become pure white.
                if (a <= 0.04f) {
                    outArgb[y * cw + x] = 0xFFFFFFFF;
                } else if (a >= 0.96f) {
                    outArgb[y * cw + x] = 0xFF000000 | argb[idx];
                } else {
                    // Linear blend toward white: with a=1/3, a red of 90 becomes 90/3 + 255*2/3 =
                    // 200.
                    int c = argb[idx];
                    int r = (int) ((((c >> 16) & 0xFF) * a) + 255f * (1f - a));
                    int g = (int) ((((c >> 8) & 0xFF) * a) + 255f * (1f - a));
                    int b = (int) (((c & 0xFF) * a) + 255f * (1f - a));
                    outArgb[y * cw + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
        outBmp.setPixels(outArgb, 0, cw, 0, 0, cw, ch);
        // The crop is then fitted into the 400-pixel square.
        return padOnWhite(outBmp, 400);
    }

    // --- Tone correction: tame highlights, stretch contrast, slight saturation boost --

    private static void recoverObjectTone(int[] argb, boolean[] bgMask, int w, int h) {
        // Builds a luma histogram over foreground pixels (all pixels when bgMask is null) and
        // counts those at 230 or above, which feed the highlight test.
        int[] hist = new int[256];
        int count = 0;
        int bright = 0;
        for (int i = 0; i < argb.length; i++) {
            if (bgMask != null && bgMask[i]) {
                continue;
            }
            int y = luma(argb[i]);
            hist[y]++;
            count++;
            if (y >= 230) {
                bright++;
            }
        }
        // Fewer than 20 counted pixels leaves the image unchanged.
        if (count < 20) {
            return;
        }
        int p50 = percentile(hist, count, 50);
        int p90 = percentile(hist, count, 90);
        int p10 = percentile(hist, count, 10);
        float gain;
        // Gain only darkens. A median above 145 scales the median toward 128, so p50 200 gives
        // 0.64. Otherwise strong highlights (p90 over 232, or more than 12% bright pixels) get a
        // flat 0.82. The clamps keep the factor between 0.55 and 1.
        if (p50 > 145) {
            gain = 128f / p50;
        } else if (p90 > 232 || bright > count * 0.12f) {
            gain = 0.82f;
        } else {
            gain = 1.0f;
        }
        if (gain > 1f) {
            gain = 1f;
        }
        if (gain < 0.55f) {
            gain = 0.55f;
        }
        // Low-spread images, where the 10th to 90th percentile range is under 50 levels, get
        // stronger contrast around mid grey 128.
        float contrast = p90 - p10 < 50 ? 1.18f : 1.08f;
        for (int i = 0; i < argb.length; i++) {
            if (bgMask != null && bgMask[i]) {
                continue;
            }
            int c = argb[i];
            float r = ((c >> 16) & 0xFF) * gain;
            float g = ((c >> 8) & 0xFF) * gain;
            float b = (c & 0xFF) * gain;
            // Luma of the gained colour; the pixel is rebuilt as a new luma plus scaled colour
            // differences, which keeps hue while remapping brightness.
            float yy = 0.299f * r + 0.587f * g + 0.114f * b;
            // Worked case: grey 200 with gain 1 knees to 174.35, then contrast 1.08 gives
            // (174.35-128)*1.08+128, about 178.
            float ny = knee(yy);
            ny = (ny - 128f) * contrast + 128f;
            // Target luma is held within 8 to 205, so a neutral white object pixel ends at 205,
            // below the 255 canvas white.
            if (ny > 205f) {
                ny = 205f;
            }
            if (ny < 8f) {
                ny = 8f;
            }
            // Colour differences are scaled by the same ratio as luma, plus 8% extra saturation;
            // pixels with luma 1 or less keep a ratio of 1.
            float chroma = (yy > 1f ? ny / yy : 1f) * 1.08f;
            int gn = clamp(Math.round(ny + (g - yy) * chroma));
            int bn = clamp(Math.round(ny + (b - yy) * chroma));
            int rr = clamp(Math.round(ny + (r - yy) * chroma));
            argb[i] = 0xFF000000 | (rr << 16) | (gn << 8) | bn;
        }
    }

    /**
     * Returns the smallest luma whose cumulative count reaches pct percent of count, with a target
     * of at least 1; for example, 1000 pixels at pct 90 stop at the 900th pixel.
     */
    private static int percentile(int[] hist, int count, int pct) {
        int target = Math.max(1, (int) (count * (pct / 100.0)));
        int acc = 0;
        for (int v = 0; v < 256; v++) {
            acc += hist[v];
            if (acc >= target) {
                return v;
            }
        }
        return 255;
    }

    // --- Background colour sampling -------------------------------------------

    /** YCbCr background seeds: medians of the four corner patches. */
    private static int[][] sampleBgSeeds(int[] ycc, int[] gradient, int w, int h) {
        // Corner patches are one eighth of each side, at least 6 pixels, so 90x67 on a 720x540
        // frame; the x and y end bounds passed below are exclusive.
        int[][] seeds = new int[4][];
        int bw = Math.max(6, w / 8);
        int bh = Math.max(6, h / 8);
        // Top-left, top-right, bottom-left, bottom-right medians
        seeds[0] = patchMedian(ycc, gradient, w, h, 0, 0, bw, bh);
        seeds[1] = patchMedian(ycc, gradient, w, h, w - bw, 0, w, bh);
        seeds[2] = patchMedian(ycc, gradient, w, h, 0, h - bh, bw, h);
        seeds[3] = patchMedian(ycc, gradient, w, h, w - bw, h - bh, w, h);
        return seeds;
    }

    /**
     * Collects Y, Cb and Cr of low-gradient pixels in the patch and takes the median of each
     * channel separately, so the result need not be the colour of any actual pixel.
     */
    private static int[] patchMedian(int[] ycc, int[] gradient, int w, int h, int x0, int y0, int x1, int y1) {
        int n = Math.max(8, (x1 - x0) * (y1 - y0));
        int[] ys = new int[n];
        int[] cbs = new int[n];
        int[] crs = new int[n];
        int k = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int idx = y * w + x;
                // The gradients are squared, so 45*45=2025 compares against a gradient of 45.
                if (gradient[idx] > 45 * 45) {
                    continue; // skip edges and text in the patch
                }
                int o = idx * 3;
                ys[k] = ycc[o];
                cbs[k] = ycc[o + 1];
                crs[k] = ycc[o + 2];
                k++;
            }
        }
        // When fewer than 4 flat pixels remain, as in a busy corner, every pixel of the patch is
        // used instead, up to the array size n.
        if (k < 4) {
            k = 0;
            for (int y = y0; y < y1 && k < n; y++) {
                for (int x = x0; x < x1 && k < n; x++) {
                    int o = (y * w + x) * 3;
                    ys[k] = ycc[o];
                    cbs[k] = ycc[o + 1];
                    crs[k] = ycc[o + 2];
                    k++;
                }
            }
        }
        // copyOf trims the arrays to the k filled entries, so unused zeros do not pull the medians
        // down.
        return new int[]{median(Arrays.copyOf(ys, k)), median(Arrays.copyOf(cbs, k)), median(Arrays.copyOf(crs, k))};
    }

    /**
     * Squared central-difference luma gradient: left 100 and right 150 with equal values above and
     * below gives 2500, above the 2025 edge limit in patchMedian. The outermost rows and columns
     * stay 0, so border pixels never count as edges.
     */
    private static int[] lumaGradient(int[] ycc, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int y0 = ycc[(i - 1) * 3];
                int y1 = ycc[(i + 1) * 3];
                int y2 = ycc[(i - w) * 3];
                int y3 = ycc[(i + w) * 3];
                int gx = Math.abs(y1 - y0);
                int gy = Math.abs(y3 - y2);
                out[i] = gx * gx + gy * gy;
            }
        }
        return out;
    }

    // --- Background mask (seeded flood fill) ---------------------------------

    private static boolean matchesBg(int[] ycc, int i, int[][] seeds, float factor) {
        // Tolerances scale with factor: the Cb/Cr distance squared must be within 34*34*factor and
        // the luma difference squared within 52*52*factor, which is 1156 and 2704 at factor 1.
        int o = i * 3;
        int y = ycc[o];
        int cb = ycc[o + 1];
        int cr = ycc[o + 2];
        int cbC = cb - 128;
        int crC = cr - 128;
        // Near-white, low-chroma pixels always count as background
        if (y >= 238 && cbC * cbC + crC * crC < 18 * 18) {
            return true;
        }
        int chromaSq = (int) (34 * 34 * factor);
        int lumaSq = (int) (52 * 52 * factor);
        for (int[] bg : seeds) {
            int dCb = cb - bg[1];
            int dCr = cr - bg[2];
            int dY = y - bg[0];
            int d2 = dCb * dCb + dCr * dCr;
            if (d2 <= chromaSq && dY * dY <= lumaSq) {
                return true;
            }
            // A pixel brighter than 220 also matches on half the chroma radius alone, so it may
            // differ from the seed in luma by any amount.
            if (d2 <= chromaSq / 2 && y > 220) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first flood from each border pixel that matches a seed. It spreads through
     * 4-connected neighbours and stops at pixels that fail the seed match or sit on a strong,
     * coloured edge.
     */
    private static boolean[] floodBackground(int[] ycc, int[] gradient, int w, int h,
                                             int[][] bgSeeds, float factor) {
        boolean[] bg = new boolean[w * h];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // The gradient limit shrinks as factor grows: about 1940 at factor 1, 1411 at 1.4 (factor
        // is capped at 1.3 here) and 2504 at 0.68. wallChroma is 484*factor, so 484 at factor 1.
        int edgeLimit = (int) (42 * 42 * (2.1f - Math.min(1.3f, factor)));
        int wallChroma = (int) (22f * 22f * factor);

        // Border seeding passes force=true, so border pixels skip the edge test and only need the
        // colour match; corners are offered twice, but the bg check drops the repeat.
        for (int x = 0; x < w; x++) {
            tryPush(q, bg, ycc, gradient, w, x, bgSeeds, factor, edgeLimit, wallChroma, true);
            tryPush(q, bg, ycc, gradient, w, (h - 1) * w + x, bgSeeds, factor, edgeLimit, wallChroma, true);
        }
        for (int y = 0; y < h; y++) {
            tryPush(q, bg, ycc, gradient, w, y * w, bgSeeds, factor, edgeLimit, wallChroma, true);
            tryPush(q, bg, ycc, gradient, w, y * w + (w - 1), bgSeeds, factor, edgeLimit, wallChroma, true);
        }
        while (!q.isEmpty()) {
            int i = q.removeFirst();
            int x = i % w;
            int y = i / w;
            if (x > 0) {
                tryPush(q, bg, ycc, gradient, w, i - 1, bgSeeds, factor, edgeLimit, wallChroma, false);
            }
            if (x + 1 < w) {
                tryPush(q, bg, ycc, gradient, w, i + 1, bgSeeds, factor, edgeLimit, wallChroma, false);
            }
            if (y > 0) {
                tryPush(q, bg, ycc, gradient, w, i - w, bgSeeds, factor, edgeLimit, wallChroma, false);
            }
            if (y + 1 < h) {
                tryPush(q, bg, ycc, gradient, w, i + w, bgSeeds, factor, edgeLimit, wallChroma, false);
            }
        }
        return bg;
    }

    /**
     * The pixel is marked on push, so no index enters the queue twice. A high-gradient pixel is
     * refused only when its chroma also exceeds wallChroma, so near-grey edges can still be
     * crossed.
     */
    private static void tryPush(ArrayDeque<Integer> q, boolean[] bg, int[] ycc, int[] gradient,
                                int w, int i, int[][] bgSeeds, float factor,
                                int edgeLimit, int wallChroma, boolean force) {
        if (bg[i] || !matchesBg(ycc, i, bgSeeds, factor)) {
            return;
        }
        if (!force && gradient[i] > edgeLimit) {
            int o = i * 3;
            int cbC = ycc[o + 1] - 128;
            int crC = ycc[o + 2] - 128;
            if (cbC * cbC + crC * crC > wallChroma) {
                return;
            }
        }
        bg[i] = true;
        q.addLast(i);
    }

    /** Colour-region grow: extends the background into neighbouring pixels
     *  that match the seeds with a looser tolerance. */
    private static void growBackgroundByColor(boolean[] bg, int[] ycc, int w, int h,
                                              int[][] seeds, int passes) {
        // Each pass starts next as a copy of bg and reads only bg, so one pass grows the region by
        // at most one pixel; passes therefore caps the growth distance.
        boolean[] next = new boolean[bg.length];
        for (int pass = 0; pass < passes; pass++) {
            System.arraycopy(bg, 0, next, 0, bg.length);
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    int i = y * w + x;
                    if (bg[i]) {
                        continue;
                    }
                    // Growth uses factor 1.15, looser than the first flood's 1.0, and applies no
                    // gradient test.
                    if (!matchesBg(ycc, i, seeds, 1.15f)) {
                        continue;
                    }
                    boolean nearBg = bg[i - 1] || bg[i + 1] || bg[i - w] || bg[i + w];
                    if (nearBg) {
                        next[i] = true;
                    }
                }
            }
            System.arraycopy(next, 0, bg, 0, bg.length);
        }
        // Pixels in the outer border band (about 5%) that match the seeds
        // loosely become background even when not connected.
        int rim = Math.max(2, w / 20);
        // The band is about w/20 by h/20, at least 2, so 36 by 27 pixels on a 720x540 frame; it
        // also covers the outermost row and column that the grow loop skips.
        int rimH = Math.max(2, h / 20);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x > rim && x < w - rim && y > rimH && y < h - rimH) {
                    continue;
                }
                int i = y * w + x;
                if (!bg[i] && matchesBg(ycc, i, seeds, 1.25f)) {
                    bg[i] = true;
                }
            }
        }
    }

    // --- Components: main object = large + central ----------------------------

    private static void keepMainObject(boolean[] bg, int w, int h) {
        // Labels 4-connected foreground components by breadth-first search and records each one's
        // size and integer centroid. Every foreground pixel outside the best-scoring component
        // then becomes background.
        int n = w * h;
        int[] label = new int[n];
        int[] size = new int[256];
        int[] centroidX = new int[256];
        int[] centroidY = new int[256];
        int next = 0;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        int cx0 = w / 2;
        int cy0 = h / 2;

        for (int i = 0; i < n; i++) {
            if (bg[i] || label[i] != 0) {
                continue;
            }
            // Only labels 1 to 254 are issued. Once they run out, the remaining unlabelled
            // foreground keeps label 0 and is cleared at the end as not belonging to the winner.
            if (next >= 254) {
                break;
            }
            next++;
            label[i] = next;
            q.addLast(i);
            int c = 0;
            int sx = 0;
            int sy = 0;
            while (!q.isEmpty()) {
                int p = q.removeFirst();
                c++;
                int px = p % w;
                int py = p / w;
                sx += px;
                sy += py;
                int nb;
                if (px > 0 && !bg[nb = p - 1] && label[nb] == 0) {
                    label[nb] = next;
                    q.addLast(nb);
                }
                if (px + 1 < w && !bg[nb = p + 1] && label[nb] == 0) {
                    label[nb] = next;
                    q.addLast(nb);
                }
                if (py > 0 && !bg[nb = p - w] && label[nb] == 0) {
                    label[nb] = next;
                    q.addLast(nb);
                }
                if (py + 1 < h && !bg[nb = p + w] && label[nb] == 0) {
                    label[nb] = next;
                    q.addLast(nb);
                }
            }
            size[next] = c;
            // Each component's centroid is the integer mean of its coordinates.
            centroidX[next] = c > 0 ? sx / c : 0;
            centroidY[next] = c > 0 ? sy / c : 0;
        }
        if (next == 0) {
            return;
        }
        // Components under 0.6% of the frame are ignored, about 2333 pixels on 720x540.
        float minSize = n * 0.006f;
        float bestScore = -1f;
        int best = 1;
        float diag = (float) Math.hypot(w, h);
        for (int c = 1; c <= next; c++) {
            if (size[c] < minSize) {
                continue;
            }
            // Centre distance is normalised by the full diagonal, so d is at most about 0.5 and
            // the weight 1.15 - d stays positive. A 10000-pixel blob at the centre scores 11500
            // and beats a 15000-pixel blob at d 0.4, which scores 11250.
            float d = (float) Math.hypot(centroidX[c] - cx0, centroidY[c] - cy0) / diag;
            float score = size[c] * (1.15f - d);
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }
        // If every component was too small, the mask is left as is.
        if (bestScore < 0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            if (!bg[i] && label[i] != best) {
                // Everything outside the chosen component -> background
                bg[i] = true;
            }
        }
    }

    /**
     * Erodes the foreground: a foreground pixel with at least two background 4-neighbours becomes
     * background. Each pass removes one-pixel spurs and corner pixels, while straight edges with a
     * single background neighbour survive; double buffering limits each pass to one ring.
     */
    private static void growBackground(boolean[] bg, int w, int h, int passes) {
        boolean[] n = new boolean[bg.length];
        for (int p = 0; p < passes; p++) {
            System.arraycopy(bg, 0, n, 0, bg.length);
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    int i = y * w + x;
                    if (bg[i]) {
                        continue;
                    }
                    int hits = 0;
                    if (bg[i - 1]) {
                        hits++;
                    }
                    if (bg[i + 1]) {
                        hits++;
                    }
                    if (bg[i - w]) {
                        hits++;
                    }
                    if (bg[i + w]) {
                        hits++;
                    }
                    if (hits >= 2) {
                        n[i] = true;
                    }
                }
            }
            System.arraycopy(n, 0, bg, 0, bg.length);
        }
    }

    // --- Alpha & bounds -------------------------------------------------------

    private static float objectAlpha(boolean[] bg, int w, int h, int x, int y) {
        // For a background pixel, alpha is the foreground fraction of the 3x3 block clipped to the
        // frame; at the frame edge the block shrinks, so a corner pixel counts only 4 cells.
        if (!bg[y * w + x]) {
            return 1f;
        }
        int objHits = 0;
        int total = 0;
        for (int dy = -1; dy <= 1; dy++) {
            int ny = y + dy;
            if (ny < 0 || ny >= h) {
                continue;
            }
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx;
                if (nx < 0 || nx >= w) {
                    continue;
                }
                total++;
                if (!bg[ny * w + nx]) {
                    objHits++;
                }
            }
        }
        if (objHits == 0) {
            return 0f;
        }
        return objHits / (float) total;
    }

    /**
     * Scans for the tight box around all foreground pixels; the mask must hold w*h entries.
     */
    private static Rect objectBounds(boolean[] bg, int w, int h) {
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!bg[y * w + x]) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        if (maxX < minX) {
            return new Rect(0, 0, 0, 0);
        }
        return new Rect(minX, minY, maxX + 1, maxY + 1);
    }

    /**
     * Fits the bitmap inside a 22-pixel margin, scaling up or down, and centres it: a 200x100 crop
     * scales by 1.78 to 356x178 at left 22, top 111.
     */
    private static Bitmap padOnWhite(Bitmap object, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(0xFFFFFFFF);
        int inset = 22;
        float scale = Math.min(
                (size - inset * 2f) / object.getWidth(),
                (size - inset * 2f) / object.getHeight());
        int nw = Math.max(1, Math.round(object.getWidth() * scale));
        int nh = Math.max(1, Math.round(object.getHeight() * scale));
        int left = (size - nw) / 2;
        int top = (size - nh) / 2;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(object, null, new Rect(left, top, left + nw, top + nh), p);
        return out;
    }

    /**
     * Fraction of mask entries that are background.
     */
    private static float bgRatio(boolean[] bg) {
        int n = 0;
        for (boolean b : bg) {
            if (b) {
                n++;
            }
        }
        return n / (float) bg.length;
    }

    // --- Helpers --------------------------------------------------------------

    private static void toYcc(int[] argb, int[] out) {
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            // Integer BT.601-style weights summing to 256, so white maps to Y 255. Any grey gives
            // Cb = Cr = 128 because each chroma row of weights sums to 0; the right shift floors
            // negative values.
            int y = (77 * r + 150 * g + 29 * b) >> 8;
            int cb = ((-43 * r - 85 * g + 128 * b) >> 8) + 128;
            int cr = ((128 * r - 107 * g - 21 * b) >> 8) + 128;
            out[i * 3] = y;
            out[i * 3 + 1] = cb;
            out[i * 3 + 2] = cr;
        }
    }

    /**
     * Returns the upper middle element for even lengths; values must be non-empty.
     */
    private static int median(int[] values) {
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    private static int clamp(int v) {
        if (v < 0) {
            return 0;
        }
        if (v > 255) {
            return 255;
        }
        return v;
    }

    /**
     * Above 155, luma is compressed to a slope of 0.43, so 255 maps to 198 while darker tones pass
     * unchanged.
     */
    private static float knee(float y) {
        if (y <= 155f) {
            return y;
        }
        return 155f + (y - 155f) / 100f * 43f;
    }

    /**
     * Same integer luma as the Y channel of toYcc, so histogram bins line up with the Y values
     * used elsewhere.
     */
    private static int luma(int c) {
        return (77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF)) >> 8;
    }
}
