/*
 * Supplies the built-in sticker sets: getStickerSets builds two StickerCategory entries with
 * localized names and list icons, and getStickerImages returns the drawable resources as one row
 * per category. The category array and the image rows are read by the same index, angel wings
 * first and decor second. Each call creates new arrays, and the methods share no state.
 */
package app.sticker;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import angle.wings.photo.effects.R;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerCategory;

public class StickerCatalog {

    public static Class getFragmentClass() {
        return null;
    }

    public static View getHeaderView(Activity activity) {
        return null;
    }

    /**
     * Returns a two-element array built on each call; the names come from string resources, so
     * they follow the device locale, and the third constructor argument is passed through as
     * written. Both entries are marked built in.
     */
    public static StickerCategory[] getStickerSets(Context context) {
        StickerCategory[] sets = new StickerCategory[2];
        StickerCategory set = new StickerCategory(
                context.getString(R.string.sticker_navigation_name_list_angel_wings), R.drawable.list_sticker_angel_wings, 112);
        set.setBuiltIn(true);
        sets[0] = set;
        // Reassigning set for the second category leaves sets[0] pointing at the first object,
        // since only the local reference changes.
        set = new StickerCategory(
                context.getString(R.string.sticker_navigation_name_list_decor), R.drawable.list_sticker_decor, 113);
        set.setBuiltIn(true);
        sets[1] = set;
        return sets;
    }

    /**
     * Row 0 holds 25 angel wing drawables and row 1 holds 38 decor drawables, matching the order
     * of getStickerSets. A new array is built on every call, so a caller that changes it does not
     * affect later calls.
     */
    public static int[][] getStickerImages() {
        // The trailing comma after the last decor entry is allowed in a Java array initializer and
        // adds no element, so row 1 has exactly 38 entries.
        int[][] stickerImages = new int[][]{

                {
                        R.drawable.sticker_angel_wings_001,
                        R.drawable.sticker_angel_wings_002,
                        R.drawable.sticker_angel_wings_003,
                        R.drawable.sticker_angel_wings_004,
                        R.drawable.sticker_angel_wings_005,
                        R.drawable.sticker_angel_wings_006,
                        R.drawable.sticker_angel_wings_007,
                        R.drawable.sticker_angel_wings_008,
                        R.drawable.sticker_angel_wings_009,
                        R.drawable.sticker_angel_wings_010,

                        R.drawable.sticker_angel_wings_011,
                        R.drawable.sticker_angel_wings_012,
                        R.drawable.sticker_angel_wings_013,
                        R.drawable.sticker_angel_wings_014,
                        R.drawable.sticker_angel_wings_015,
                        R.drawable.sticker_angel_wings_016,
                        R.drawable.sticker_angel_wings_017,
                        R.drawable.sticker_angel_wings_018,
                        R.drawable.sticker_angel_wings_019,
                        R.drawable.sticker_angel_wings_020,

                        R.drawable.sticker_angel_wings_021,
                        R.drawable.sticker_angel_wings_022,
                        R.drawable.sticker_angel_wings_023,
                        R.drawable.sticker_angel_wings_024,
                        R.drawable.sticker_angel_wings_025
                },
                {

                        R.drawable.sticker_decor_001,
                        R.drawable.sticker_decor_002,
                        R.drawable.sticker_decor_003,
                        R.drawable.sticker_decor_004,
                        R.drawable.sticker_decor_005,
                        R.drawable.sticker_decor_006,
                        R.drawable.sticker_decor_007,
                        R.drawable.sticker_decor_008,
                        R.drawable.sticker_decor_009,
                        R.drawable.sticker_decor_010,

                        R.drawable.sticker_decor_011,
                        R.drawable.sticker_decor_012,
                        R.drawable.sticker_decor_013,
                        R.drawable.sticker_decor_014,
                        R.drawable.sticker_decor_015,
                        R.drawable.sticker_decor_016,
                        R.drawable.sticker_decor_017,
                        R.drawable.sticker_decor_018,
                        R.drawable.sticker_decor_019,
                        R.drawable.sticker_decor_020,

                        R.drawable.sticker_decor_021,
                        R.drawable.sticker_decor_022,
                        R.drawable.sticker_decor_023,
                        R.drawable.sticker_decor_024,
                        R.drawable.sticker_decor_025,
                        R.drawable.sticker_decor_026,
                        R.drawable.sticker_decor_027,
                        R.drawable.sticker_decor_028,
                        R.drawable.sticker_decor_029,
                        R.drawable.sticker_decor_030,

                        R.drawable.sticker_decor_031,
                        R.drawable.sticker_decor_032,
                        R.drawable.sticker_decor_033,
                        R.drawable.sticker_decor_034,
                        R.drawable.sticker_decor_035,
                        R.drawable.sticker_decor_036,
                        R.drawable.sticker_decor_037,
                        R.drawable.sticker_decor_038,
                }
        };
        return stickerImages;
    }
}
