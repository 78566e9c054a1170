/*
 * Runs the cut screen end to end under Robolectric and checks both of its exits. start writes a
 * display-wide, 200-pixel-tall PNG into the cache folder, launches CutActivity on it with the
 * "path" and "from" extras, and drains the main looper. Saving must set RESULT_OK and leave
 * temp.png in the files folder at the photo's exact size. Pressing back on a second, fresh
 * instance must set RESULT_CANCELED and finish it.
 */
package com.bramerel.collage.musically.grid.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import angle.wings.photo.effects.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CutActivityTest {

    // A photo as wide as the display, the eraser's width.
    private CutActivity start(Context context) throws Exception {
        File photo = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(context.getResources().getDisplayMetrics().widthPixels, 200,
                    Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, CutActivity.class).putExtra("path", photo.getPath())
                .putExtra("from", -2);
        CutActivity activity = Robolectric.buildActivity(CutActivity.class, intent).setup().get();
        // Idling runs the work that setup posted, so the screen is ready before the test clicks on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void saveWritesTempPngAndBackCancels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CutActivity activity = start(context);
        activity.findViewById(R.id.btnSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved file is read from the files folder, not the cache folder that the input photo
        // was written to.
        Bitmap saved = BitmapFactory.decodeFile(new File(context.getFilesDir(), "temp.png").getPath());
        assertEquals(context.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
        assertEquals(200, saved.getHeight());

        // Back is checked on a new instance, so the result code read there cannot be the one the
        // save already set.
        activity = start(context);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
