/*
 * Adds only a drawing offset to what DecorateData already holds.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import com.bramerel.collage.musically.grid.canvas.DecorateData;

/**
 * The data of a sticker on the canvas: its bitmap is drawn at (left, top) through the matrix.
 */
public class StickerData extends DecorateData {
    public float left;
    public float top;
}
