package app.editor.core.lib.base.picker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import com.bramerel.collage.musically.grid.collage.CollageUtils;

/**
 * Decodes photos from files at a size the editor can hold.
 */
public class BitmapLoader {

    /**
     * Decodes the file with neither side above maxSize, keeping its aspect ratio, then turns it
     * clockwise by orientation degrees. Returns null when the file can't be read as an image.
     * Example: maxSize 2048 decodes a 9000x6000 photo at a quarter, then scales it to 2048x1365.
     */
    public static Bitmap loadBitmap(String path, int maxSize, int orientation) {
        if (path == null || !new File(path).canRead()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        if (longest <= 0) {
            return null;
        }
        int sample = 1;
        while (maxSize > 0 && longest / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The sample is a power of two, so the decoded photo may still be up to twice too large.
        longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize > 0 && longest > maxSize) {
            float scale = (float) maxSize / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return CollageUtils.rotate(bitmap, orientation);
    }
}
