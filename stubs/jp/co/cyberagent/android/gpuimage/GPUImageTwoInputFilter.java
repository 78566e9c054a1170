/*
 * Stand-in for the GPU image library's two-input filter: setBitmap sets the second image, read
 * when the filter is applied, at the first image's size.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public abstract class GPUImageTwoInputFilter {

    private Bitmap second;

    public void setBitmap(Bitmap bitmap) {
        second = bitmap;
    }

    /** The second image's pixels at that size. */
    int[] secondPixels(int width, int height) {
        Bitmap layer = second;
        if (layer.getWidth() != width || layer.getHeight() != height) {
            layer = Bitmap.createScaledBitmap(layer, width, height, true);
        }
        int[] pixels = new int[width * height];
        layer.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /** Filters the pixels in place. */
    abstract void apply(int[] pixels, int width, int height);
}
