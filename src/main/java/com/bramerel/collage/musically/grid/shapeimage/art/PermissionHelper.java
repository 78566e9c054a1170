/*
 * Checks the image-read permission first, then either opens the system picker straight away or
 * waits for the permission answer. The caller's activity has to forward its permission result here
 * with the same request code. The picker then returns through the activity's onActivityResult
 * under that code. The permission name depends on the running SDK level, so one helper serves old
 * and new devices.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Asks for permission to read images before the image chooser opens. The permission request and
 * the chooser share one request code, so a grant opens the chooser for the code that was asked.
 */
public class PermissionHelper {

    /** READ_MEDIA_IMAGES from Android 13, READ_EXTERNAL_STORAGE before. */
    static String imagePermission() {
        // Called on each check and request, so both always use the same name.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Opens the chooser at once when the permission is held, else asks for it; the answer comes
     * back through onRequestPermissionsResult.
     */
    public static void requestImage(Activity activity, int code) {
        // Granted means the picker opens without a prompt, and onRequestPermissionsResult is not
        // called.
        if (ContextCompat.checkSelfPermission(activity, imagePermission())
                == PackageManager.PERMISSION_GRANTED) {
            pickImage(activity, code);
        } else {
            // Only one permission is asked for, so grantResults[0] later holds its answer.
            activity.requestPermissions(new String[]{imagePermission()}, code);
        }
    }

    /** A grant opens the chooser for requestCode; a denial or a cancelled request does nothing. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // An interrupted request comes back with empty arrays, which the length check treats as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage(activity, requestCode);
        }
    }

    /**
     * Wraps an ACTION_GET_CONTENT intent for any image type in a chooser, so the user picks the
     * app that supplies the photo.
     */
    private static void pickImage(Activity activity, int code) {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), code);
    }
}
