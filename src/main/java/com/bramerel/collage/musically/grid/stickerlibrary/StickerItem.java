/*
 * Each constructor fills only one source, so resourceId stays 0 for asset items and path stays
 * null for drawable items.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * One sticker of the gallery or the cut-out list: a drawable, or an image under the assets.
 */
public class StickerItem {
    public int resourceId;
    /** Set once its thumbnail has been loaded. */
    public boolean loaded;
    /** How often it is picked; the gallery keeps it at 0 or 1. */
    public int selectedCount;
    private String path;

    public StickerItem(int resourceId) {
        this.resourceId = resourceId;
    }

    public StickerItem(String path) {
        this.path = path;
    }

    /** The asset path, or null for a drawable. */
    public String getPath() {
        return path;
    }
}
