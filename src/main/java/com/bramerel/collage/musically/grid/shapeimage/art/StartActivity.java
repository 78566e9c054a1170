/*
 * Runs only the first step of the app. It launches a content picker, converts the returned Uri to
 * a file path and reads the photo's rotation. It then starts the editor with the path, a maximum
 * size and the rotation. It finishes itself whatever the pick's outcome, so it never stays in the
 * back stack.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bramerel.collage.musically.grid.collage.CollageUtils;

import java.io.IOException;

import app.editor.core.lib.base.util.UriUtils;

/**
 * The app's start: asks for a photo and opens the editor with it. A cancelled pick closes it.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, so a rotation while the picker is open does not launch a second
        // picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            // Request code 1 is the only request made here, and onActivityResult does not tell
            // codes apart.
            startActivityForResult(pick, 1);
        }
    }

    /**
     * An unreadable photo still goes to the editor, which reports it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = UriUtils.getPath(this, data.getData());
            // Stays 0 when the rotation cannot be read, and the photo then opens as stored.
            int orientation = 0;
            try {
                orientation = CollageUtils.getOrientation(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent editor = new Intent(this, SquareArtActivity.class);
            editor.putExtra("selectedImagePath", path);
            editor.putExtra("MAX_SIZE", CollageUtils.getMaxSize(this, 2048));
            editor.putExtra("orientationImage", orientation);
            startActivity(editor);
        }
        // Runs for every result, so a cancelled pick closes the app's start screen too.
        finish();
    }
}
