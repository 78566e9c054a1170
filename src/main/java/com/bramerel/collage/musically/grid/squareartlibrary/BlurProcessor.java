/*
 * One instance keeps two growable work arrays between calls. A blur copies the source's pixels
 * into the first array, then box-blurs each row and each column in place, three times over. The
 * second array holds one row or column while it is being averaged. A new ARGB_8888 bitmap is built
 * from the result, so the source itself is never changed. Because the arrays are shared, one
 * instance must not run two blurs at the same time.
 */
package com.bramerel.collage.musically.grid.squareartlibrary;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps on their pixel arrays: three box passes each way come close to a gaussian whose
 * radius is the one asked for.
 */
public class BlurProcessor {

    /**
     * Upper bound for any requested radius; larger values are cut down to it.
     */
    public static final int MAX_RADIUS = 25;

    /**
     * Radius of the latest blur after clamping, or 0 before any call.
     */
    private int lastRadius;
    /**
     * Grows to width × height of the biggest source so far and is reused; the tail beyond the
     * current size is ignored.
     */
    private int[] pixels;
    /**
     * Scratch line sized to the longer side, holding averaged values until a whole row or column
     * has been read.
     */
    private int[] line;

    /**
     * Returns a new blurred bitmap of the source's size. The radius is clamped to 0..25;
     * getLastRadius() then reports the one used.
     */
    public Bitmap blur(Context context, Bitmap source, int radius) {
        lastRadius = Math.max(0, Math.min(MAX_RADIUS, radius));
        int width = source.getWidth();
        int height = source.getHeight();
        if (pixels == null || pixels.length < width * height) {
            pixels = new int[width * height];
        }
        if (line == null || line.length < Math.max(width, height)) {
            line = new int[Math.max(width, height)];
        }
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // A radius of 0 skips the passes, so the result is a plain ARGB_8888 copy.
        if (lastRadius > 0) {
            for (int pass = 0; pass < 3; pass++) {
                for (int y = 0; y < height; y++) {
                    // Row y begins at y × width, with neighbours 1 apart.
                    boxBlur(pixels, y * width, 1, width, lastRadius);
                }
                for (int x = 0; x < width; x++) {
                    // Column x begins at x, with neighbours one full row (width) apart.
                    boxBlur(pixels, x, width, height, lastRadius);
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each of count pixels, start and step apart, with its radius neighbours on the
     * line; the edge pixels stand in for those past the ends.
     */
    private void boxBlur(int[] data, int start, int step, int count, int radius) {
        int a = 0, r = 0, g = 0, b = 0;
        // Example: radius 2 averages 5 pixels.
        int window = 2 * radius + 1;
        for (int i = -radius; i <= radius; i++) {
            // Clamping indexes past both ends onto the edge pixel, which also covers a radius
            // longer than the line; e.g. count 3, radius 2 sums pixels 0, 0, 0, 1, 2.
            int c = data[start + step * Math.max(0, Math.min(count - 1, i))];
            // The unsigned shift keeps alpha as 0..255 instead of a negative number.
            a += c >>> 24;
            r += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
        }
        for (int i = 0; i < count; i++) {
            // Integer division truncates; e.g. reds 10, 11, 13 give 34 / 3 = 11.
            line[i] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
            // Slides the window one step right: it drops the pixel at i - radius and adds the one
            // at i + radius + 1, each clamped to the line.
            int out = data[start + step * Math.max(0, i - radius)];
            int in = data[start + step * Math.min(count - 1, i + radius + 1)];
            a += (in >>> 24) - (out >>> 24);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
        // Written back only after the whole line is averaged, because writing in place would feed
        // new values into later window sums.
        for (int i = 0; i < count; i++) {
            data[start + step * i] = line[i];
        }
    }

    public int getLastRadius() {
        return lastRadius;
    }

    /** Frees the working arrays. */
    public void release() {
        // The next blur allocates them again.
        pixels = null;
        line = null;
    }

    /**
     * Copies the region of the source into a new bitmap; with no transform, filtering changes
     * nothing.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, boolean filter) {
        // The region must lie inside the source, or getPixels throws.
        int[] region = new int[width * height];
        source.getPixels(region, 0, width, x, y, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(region, 0, width, 0, 0, width, height);
        return result;
    }
}
