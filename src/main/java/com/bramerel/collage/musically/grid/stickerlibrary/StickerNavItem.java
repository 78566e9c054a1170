/*
 * Holds one drawer entry of the sticker gallery as plain public fields; the constructor sets the
 * title, icon and id, and the badge starts off false.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * One category of the sticker gallery's drawer: its title, its icon and its id.
 */
public class StickerNavItem {
    public String title;
    public int iconResId;
    public int id;
    /** Shows the "new" badge beside the title. */
    public boolean hasBadge;

    public StickerNavItem(String title, int iconResId, int id) {
        this.title = title;
        this.iconResId = iconResId;
        this.id = id;
    }
}
