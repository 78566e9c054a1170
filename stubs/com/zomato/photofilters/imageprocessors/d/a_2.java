/*
 * Stand-in for the photo-filter library's brightness sub-filter (shrunk name d.a_2): adds its
 * value to every pixel's colour, through the native library.
 */
package com.zomato.photofilters.imageprocessors.d;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.NativeImageProcessor;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class a_2 implements SubFilter {

    private final int brightness;

    public a_2(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public Bitmap a(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        NativeImageProcessor.doBrightness(pixels, brightness, width, height);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
