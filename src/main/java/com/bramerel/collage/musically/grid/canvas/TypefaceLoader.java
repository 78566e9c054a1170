/*
 * Loads a Typeface from an asset path and turns a missing context or name, or a failed load, into
 * null.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the text fonts from the assets.
 */
public class TypefaceLoader {

    /** The font at that asset path, or null when it can't be loaded. */
    public static Typeface load(Context context, String fontName) {
        if (context == null || fontName == null)
            return null;
        try {
            // createFromAsset throws a RuntimeException for a missing or unreadable font file,
            // which the catch turns into null.
            return Typeface.createFromAsset(context.getAssets(), fontName);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
