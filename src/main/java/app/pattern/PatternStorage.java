package app.pattern;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Where the stored pattern packs live: one subfolder a pack, holding its icon (a name with
 * "pattern_icon") and its pattern images.
 */
public class PatternStorage {

    /**
     * The folder of stored packs for an empty name, else the named entry inside it. The folder is
     * not made here; a missing one lists nothing.
     */
    public static File getDirectory(Context context, String name) {
        return new File(new File(context.getFilesDir(), "patterns"), name);
    }

    /** Sorts the files in place by name. */
    public static void sortFiles(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return first.getName().compareTo(second.getName());
            }
        });
    }
}
