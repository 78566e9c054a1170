/*
 * Stand-in for the photo-filter library's native entry points, in stubs/native's
 * libNativeImageProcessor, which its user loads with System.loadLibrary("NativeImageProcessor").
 */
package com.zomato.photofilters.imageprocessors;

public final class NativeImageProcessor {

    private NativeImageProcessor() {
    }

    /** Adds the value to each pixel's red, green and blue, clamped; returns the same array. */
    public static native int[] doBrightness(int[] pixels, int value, int width, int height);
}
