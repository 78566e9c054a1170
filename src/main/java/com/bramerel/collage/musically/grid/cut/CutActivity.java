/*
 * Reads the photo path and rotation from the launching intent, turns the photo upright and gives
 * it, with a save and dismiss callback, to the eraser fragment placed over the whole content area.
 * From then on the fragment runs the screen and calls back once. The caller learns the outcome
 * only from the result code, and should read temp.png only after RESULT_OK.
 */
package com.bramerel.collage.musically.grid.cut;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import angle.wings.photo.effects.R;
import app.blur.BlurEraserFragment;
import com.bramerel.collage.musically.grid.collage.CollageUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The cut-out screen: the photo at the extra path, rotated by orientationImage degrees, in a
 * BlurEraserFragment in its erase mode. Save writes the cut result as PNG to this app's private
 * temp.png and finishes with RESULT_OK; back finishes without a result.
 */
public class CutActivity extends FragmentActivity {

    /**
     * Tag the fragment is added under, so it can be found again when the activity is recreated.
     */
    private static final String TAG = "cut_fragment";

    /**
     * Held in a field so the same callback goes to a new or a restored fragment on every onCreate.
     */
    private final BlurEraserFragment.EraserCallback callback = new BlurEraserFragment.EraserCallback() {
        @Override
        public void onSave(Bitmap bitmap) {
            // MODE_PRIVATE replaces any earlier temp.png, and try-with-resources closes the stream
            // on both paths.
            try (FileOutputStream out = openFileOutput("temp.png", MODE_PRIVATE)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // Set only once compress has returned without throwing; after an IOException the
                // activity finishes with the default cancelled result.
                setResult(RESULT_OK);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finish();
        }

        @Override
        public void onDismiss() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or undecodable file gives null, so the error shows and the activity closes
        // before any fragment exists.
        Bitmap photo = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
        if (photo == null) {
            Toast.makeText(this, R.string.square_lib_load_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Without the extra the rotation is 0.
        photo = CollageUtils.rotate(photo, getIntent().getIntExtra("orientationImage", 0));

        // After recreation the platform brings the fragment back; it gets its photo and callback
        // again before its view is made.
        BlurEraserFragment fragment = (BlurEraserFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        // Only on first creation; a restored fragment is reused so a second eraser is not stacked
        // on it.
        if (fragment == null) {
            fragment = BlurEraserFragment.newInstance("cut");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TAG).commit();
        }
        // Runs for new and restored fragments alike, because the photo is decoded afresh on each
        // onCreate.
        fragment.setBaseBitmap(photo);
        fragment.setCallback(callback);
    }
}
