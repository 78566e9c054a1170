/*
 * Builds the list of pattern choices shown to the user and scans folders for pattern image files.
 * getPatterns puts two fixed entries first, then icons of downloaded packs found by addPatterns
 * under the PatternStorage directory, then the built-in group icons. PATTERN_IMAGES holds the
 * built-in images for each group. scanFolder works on its own on a path the caller gives. All
 * methods are static, keep no state between calls, and each list-returning call builds a new list.
 */
package app.pattern;

import android.content.Context;

import angle.wings.photo.effects.R;

import java.io.File;
import java.util.ArrayList;

public class PatternLoader {

    /**
     * Eight icon resources: indices 0 and 1 are the entries getPatterns always adds first, and
     * indices 2 to 7 are six built-in groups, the same count as the rows of PATTERN_IMAGES.
     */
    public static final int[] PATTERN_ICONS = new int[] {
            R.drawable.no_pattern,
            R.drawable.color_picker,
            R.drawable.pattern_icon_g1,
            R.drawable.pattern_icon_g2,
            R.drawable.pattern_icon_g3,
            R.drawable.pattern_icon_g4,
            R.drawable.pattern_icon_g5,
            R.drawable.pattern_icon_g6,

    };

    /**
     * One row per built-in group; the first row has 16 images and the other five have 12 each, so
     * code reading a row must use that row's own length.
     */
    public static final int[][] PATTERN_IMAGES = new int[][] {
            new int[] {
                    R.drawable.pattern_g1_01,
                    R.drawable.pattern_g1_02,
                    R.drawable.pattern_g1_03,
                    R.drawable.pattern_g1_04,
                    R.drawable.pattern_g1_05,
                    R.drawable.pattern_g1_06,
                    R.drawable.pattern_g1_07,
                    R.drawable.pattern_g1_08,
                    R.drawable.pattern_g1_09,
                    R.drawable.pattern_g1_10,
                    R.drawable.pattern_g1_11,
                    R.drawable.pattern_g1_12,
                    R.drawable.pattern_g1_13,
                    R.drawable.pattern_g1_14,
                    R.drawable.pattern_g1_15,
                    R.drawable.pattern_g1_16
            },
            new int[] {
                    R.drawable.pattern_g2_01,
                    R.drawable.pattern_g2_02,
                    R.drawable.pattern_g2_03,
                    R.drawable.pattern_g2_04,
                    R.drawable.pattern_g2_05,
                    R.drawable.pattern_g2_06,
                    R.drawable.pattern_g2_07,
                    R.drawable.pattern_g2_08,
                    R.drawable.pattern_g2_09,
                    R.drawable.pattern_g2_10,
                    R.drawable.pattern_g2_11,
                    R.drawable.pattern_g2_12
            },
            new int[] {
                    R.drawable.pattern_g3_01,
                    R.drawable.pattern_g3_02,
                    R.drawable.pattern_g3_03,
                    R.drawable.pattern_g3_04,
                    R.drawable.pattern_g3_05,
                    R.drawable.pattern_g3_06,
                    R.drawable.pattern_g3_07,
                    R.drawable.pattern_g3_08,
                    R.drawable.pattern_g3_09,
                    R.drawable.pattern_g3_10,
                    R.drawable.pattern_g3_11,
                    R.drawable.pattern_g3_12
            },
            new int[] {
                    R.drawable.pattern_g4_01,
                    R.drawable.pattern_g4_02,
                    R.drawable.pattern_g4_03,
                    R.drawable.pattern_g4_04,
                    R.drawable.pattern_g4_05,
                    R.drawable.pattern_g4_06,
                    R.drawable.pattern_g4_07,
                    R.drawable.pattern_g4_08,
                    R.drawable.pattern_g4_09,
                    R.drawable.pattern_g4_10,
                    R.drawable.pattern_g4_11,
                    R.drawable.pattern_g4_12
            },
            new int[] {
                    R.drawable.pattern_g5_01,
                    R.drawable.pattern_g5_02,
                    R.drawable.pattern_g5_03,
                    R.drawable.pattern_g5_04,
                    R.drawable.pattern_g5_05,
                    R.drawable.pattern_g5_06,
                    R.drawable.pattern_g5_07,
                    R.drawable.pattern_g5_08,
                    R.drawable.pattern_g5_09,
                    R.drawable.pattern_g5_10,
                    R.drawable.pattern_g5_11,
                    R.drawable.pattern_g5_12
            },
            new int[] {
                    R.drawable.pattern_g6_01,
                    R.drawable.pattern_g6_02,
                    R.drawable.pattern_g6_03,
                    R.drawable.pattern_g6_04,
                    R.drawable.pattern_g6_05,
                    R.drawable.pattern_g6_06,
                    R.drawable.pattern_g6_07,
                    R.drawable.pattern_g6_08,
                    R.drawable.pattern_g6_09,
                    R.drawable.pattern_g6_10,
                    R.drawable.pattern_g6_11,
                    R.drawable.pattern_g6_12
            }
    };

    /**
     * Returns a list in a fixed order: the two special entries, then downloaded pack icons, then
     * built-in group icons. For example, with one downloaded pack folder holding a pattern_icon
     * file and its images, the list has 2 + 1 + 6 = 9 items and the built-in groups start at index
     * 3.
     */
    public static ArrayList<PatternItem> getPatterns(Context context) {
        ArrayList<PatternItem> items = new ArrayList<PatternItem>();

        items.add(new PatternItem(PATTERN_ICONS[0]));  /* no pattern */
        items.add(new PatternItem(PATTERN_ICONS[1]));  /* color picker */
        // Passing true keeps only names containing pattern_icon, so pack images are not added
        // here; this call must stay between the fixed entries and the loop to keep that order.
        addPatterns(context, items, true);
        /* adding standard pack */
        for (int i = 2; i < PATTERN_ICONS.length; i++) {
            items.add(new PatternItem(PATTERN_ICONS[i]));
        }
        return items;
    }

    /* adding pattern files from a folder */
    public static ArrayList<PatternItem> scanFolder(String scanFolder) {
        ArrayList<PatternItem> items = new ArrayList<PatternItem>();
        // For "dir/sub/a.png" the last separator is at 7, so index is 8 and patternPath is
        // "dir/sub/"; the folder scanned is the parent of the given path, not the path itself.
        int index = scanFolder.lastIndexOf(File.separator) + 1; /* trailing separator included */
        String patternPath = scanFolder.substring(0, index);
        File externalStorageFolder = new File(patternPath);
        /* a directory of patterns exists */
        if (externalStorageFolder.exists()) {
            /* create a list of files in patterns folder */
            String[] patternFiles = externalStorageFolder.list();
            // A folder with fewer than two entries is ignored, so a single image on its own gives
            // an empty list.
            if (patternFiles != null && patternFiles.length > 1) {
                for (String filePath : patternFiles) {
                    // Names are matched by substring, not by extension: a name containing icon is
                    // skipped even if it is a png or jpg, and any other name containing jpg or png
                    // anywhere is kept.
                    if (filePath.contains("icon")) {
                        // skip icons
                    } else
                    if (filePath.contains("jpg") || filePath.contains("png")) {
                        items.add(new PatternItem(patternPath + "/" + filePath));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Appends one PatternItem per matching file found one level down in the pattern storage
     * directory, folder by folder in the order left by PatternStorage.sortFiles. With isIcon true
     * only names containing pattern_icon are taken, and with false every other name is, so the two
     * modes split each folder listing without overlap.
     */
    static void addPatterns(Context context, ArrayList<PatternItem> items, boolean isIcon) {
        /* load patterns from directory */
        File[] files = PatternStorage.getDirectory(context, "").listFiles();
        // A missing or empty storage directory adds nothing and leaves items unchanged.
        if (files != null && files.length > 0) {
            PatternStorage.sortFiles(files);
            for (int i = 0; i < files.length; i++) {
                // File.list returns null for an entry that is not a directory, so plain files at
                // the top level are dropped by the null check below.
                String[] patternFiles = files[i].list();
                // As in scanFolder, a folder must hold at least two entries to be read.
                if (patternFiles != null && patternFiles.length > 1) {
                    for (String filePath : patternFiles) {
                        if (isIcon) {
                            if (filePath.contains("pattern_icon")) {
                                items.add(new PatternItem(files[i].getAbsolutePath() + "/" + filePath));
                            }
                        }
                        else {
                            if (!filePath.contains("pattern_icon")) {
                                items.add(new PatternItem(files[i].getAbsolutePath() + "/" + filePath));
                            }
                        }
                    }
                }
            }
        }
    }
}
