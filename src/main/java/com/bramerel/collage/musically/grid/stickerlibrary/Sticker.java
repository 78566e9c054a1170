/*
 * Declares a single accessor and no behaviour.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.graphics.Bitmap;

/**
 * A sticker whose bitmap, as it is shown, the blur eraser can take.
 */
public interface Sticker {
    Bitmap getSavedStickerBitmap();
}
