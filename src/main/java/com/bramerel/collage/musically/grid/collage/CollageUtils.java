/*
 * Static helpers for preparing photos and placing stickers. Bitmap helpers return a new bitmap and
 * recycle the input when they make one, so callers must use only the returned bitmap afterwards.
 * getOrientation reads the EXIF turn that rotate then applies, and getMaxSize caps decode size by
 * the heap.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.canvas.TransformMatrix;
import com.bramerel.collage.musically.grid.stickerlibrary.Sticker;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Bitmap and memory helpers shared by the editor and the start screen.
 */
public class CollageUtils {

    /**
     * Asks the runtime to collect the bitmaps the editor has just dropped.
     */
    public static void releaseMemory(Context context) {
        // System.gc only suggests a collection; the runtime may not run one.
        System.gc();
    }

    /**
     * Returns the bitmap scaled to 1500 px wide with its aspect ratio kept, and recycles the
     * source. Example: 3000x2000 gives 1500x1000.
     */
    public static Bitmap scaleDown(Bitmap bitmap) {
        // Smaller bitmaps are scaled up to 1500 as well. Math.max keeps the height at least 1:
        // 10000x2 would round to 0.
        int height = Math.max(1, Math.round(bitmap.getHeight() * 1500f / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 1500, height, true);
        // createScaledBitmap can return the input itself when the size already matches, and
        // recycling it then would destroy the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Returns the bitmap turned clockwise by degrees; a new bitmap replaces the recycled source.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Multiples of 360 return the input bitmap untouched and not recycled; negative degrees
        // turn it anticlockwise.
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Scales a new sticker down to fit the container, never up, and centres it there. The
     * sticker's bitmap is taken as drawn from its matrix's origin.
     */
    public static <T extends DecorateView & Sticker> void placeSticker(T sticker, ViewGroup container) {
        Bitmap bitmap = sticker.getSavedStickerBitmap();
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // The smaller ratio fits both sides, capped at 1. Example: a 2000x1000 sticker in a
        // 1000x800 container gets 0.5, shows as 1000x500 and is offset by (0, 150).
        float scale = Math.min(1f, Math.min(container.getWidth() / width, container.getHeight() / height));
        TransformMatrix matrix = new TransformMatrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((container.getWidth() - width * scale) / 2f,
                (container.getHeight() - height * scale) / 2f);
        sticker.setMatrix(matrix);
        sticker.invalidate();
    }

    /**
     * The clockwise turn (0, 90, 180 or 270) the photo's EXIF orientation asks for; a mirrored
     * one gives its turn alone.
     */
    public static int getOrientation(String path) throws IOException {
        if (path == null) {
            // A missing path comes out as an IOException, the same way as an unreadable file.
            throw new FileNotFoundException("no photo path");
        }
        ExifInterface exif = new ExifInterface(path);
        // A missing tag counts as normal and gives 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The longest side, at most requested, of a square ARGB bitmap that takes no more than an
     * eighth of the heap. Example: a 256 MB heap allows 2896, a 64 MB heap 1448.
     */
    public static int getMaxSize(Context context, int requested) {
        // Four bytes per ARGB pixel within an eighth of the heap gives side squared times 32 at
        // most maxMemory, so the side is the square root of maxMemory over 32.
        return (int) Math.min(requested, Math.sqrt(Runtime.getRuntime().maxMemory() / 32d));
    }
}
