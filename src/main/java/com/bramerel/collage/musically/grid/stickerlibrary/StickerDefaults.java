/*
 * Holds only constant data: resource ids of the stickers for each of the gallery's own categories.
 * There is no loading logic here, so whoever reads the table decides how the ids become bitmaps.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import angle.wings.photo.effects.R;

/**
 * The stickers of the gallery's own categories, one row each in the drawer's order.
 */
public class StickerDefaults {

    /**
     * Indexed as defaultGroups[category][sticker]: the row index is the category's place among the
     * gallery's own categories, so reordering rows moves stickers to another category. The table
     * holds eleven rows of three ids each, and readers must stay within those bounds.
     */
    public static final int[][] defaultGroups = {
            {R.drawable.sticker_accessory_01, R.drawable.sticker_accessory_02, R.drawable.sticker_accessory_03},
            {R.drawable.sticker_cat_face_01, R.drawable.sticker_cat_face_02, R.drawable.sticker_cat_face_03},
            {R.drawable.sticker_dog_face_01, R.drawable.sticker_dog_face_02, R.drawable.sticker_dog_face_03},
            {R.drawable.sticker_emoji_01, R.drawable.sticker_emoji_02, R.drawable.sticker_emoji_03},
            {R.drawable.sticker_monster_01, R.drawable.sticker_monster_02, R.drawable.sticker_monster_03},
            {R.drawable.sticker_glasses_01, R.drawable.sticker_glasses_02, R.drawable.sticker_glasses_03},
            {R.drawable.sticker_hat_01, R.drawable.sticker_hat_02, R.drawable.sticker_hat_03},
            {R.drawable.sticker_flower_crown_01, R.drawable.sticker_flower_crown_02, R.drawable.sticker_flower_crown_03},
            {R.drawable.sticker_rainbow_01, R.drawable.sticker_rainbow_02, R.drawable.sticker_rainbow_03},
            {R.drawable.sticker_text_01, R.drawable.sticker_text_02, R.drawable.sticker_text_03},
            {R.drawable.sticker_others_01, R.drawable.sticker_others_02, R.drawable.sticker_others_03}
    };
}
