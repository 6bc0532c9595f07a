package com.ixvoza.callplus.utils;

import android.graphics.Bitmap;

/**
 * Blurs pictures (for the selected item of the gallery carousel).
 */
public class BlurTransform {

    /**
     * Returns a blurred copy of the bitmap, scaled by scale first, each pixel averaged with its
     * neighbours within radius (a horizontal then a vertical box pass). Null for a null bitmap;
     * a radius below 1 only scales.
     */
    public static Bitmap fastblur(Bitmap source, float scale, int radius) {
        if (source == null) {
            return null;
        }
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, false)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        boxPass(pixels, tmp, width, height, radius, 1, width);
        boxPass(tmp, pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages along lines of the image: `length` pixels a line, `step` apart, lines `lineStep`
     * apart (step 1 / lineStep width: rows; step width / lineStep 1: columns).
     */
    private static void boxPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[base + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
