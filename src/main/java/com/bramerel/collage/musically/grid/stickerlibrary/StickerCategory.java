/*
 * Extends StickerNavItem with only a built-in flag; the constructor passes everything else on.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * A sticker set of the catalog, listed in the drawer before the gallery's own categories.
 */
public class StickerCategory extends StickerNavItem {
    /** Whether the set's stickers come with the app. */
    boolean builtIn;

    public StickerCategory(String title, int iconResId, int id) {
        super(title, iconResId, id);
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }
}
