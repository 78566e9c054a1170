package app.editor.core.lib.base.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import angle.wings.photo.effects.R;

/**
 * Where the editor writes its images.
 */
public class StoragePaths {

    /**
     * R.string.directory in the app's own pictures folder (no permission needed), ending in a
     * separator; it may not exist yet.
     */
    public static String getSaveFolder(Context context) {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(pictures, context.getString(R.string.directory)).getPath() + File.separator;
    }
}
