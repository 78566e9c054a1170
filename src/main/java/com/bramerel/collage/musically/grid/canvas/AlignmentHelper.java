/*
 * Maps a paint's text alignment to the small index that TextData stores and later turns back into
 * a Paint.Align through Paint.Align.values(), whose order is LEFT, CENTER, RIGHT.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Paint;

/**
 * Reads a paint's alignment as the text editor counts it.
 */
public class AlignmentHelper {

    /** 0 left, 1 centre, 2 right. */
    public static int getAlignment(Paint paint) {
        Paint.Align align = paint.getTextAlign();
        if (align == Paint.Align.CENTER)
            return 1;
        if (align == Paint.Align.RIGHT)
            return 2;
        // Any alignment other than centre or right, LEFT included, counts as 0.
        return 0;
    }
}
