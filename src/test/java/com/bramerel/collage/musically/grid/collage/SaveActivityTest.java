/*
 * Launches the save screen with an intent that names a freshly written 60x40 JPEG and a share
 * message, then checks that the image view shows that bitmap. Pressing share must start a chooser
 * that wraps an ACTION_SEND intent. That intent's text is the message and its stream is a content
 * Uri. Querying the Uri through the content resolver must report the file's own display name.
 */
package com.bramerel.collage.musically.grid.collage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import angle.wings.photo.effects.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    /**
     * FileProvider keeps the folders it first read for the life of the JVM, while Robolectric
     * gives each test new ones: each test that shares forgets them first.
     */
    public static void forgetFileProviderFolders() throws Exception {
        // sCache is a private static map in FileProvider, reached by reflection. Clearing it makes
        // the next lookup read the folders of the current test's application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void showsImageAndSharesItWithMessage() throws Exception {
        // Cleared before any Uri is made, because the image below is written under this test's own
        // external files folder.
        forgetFileProviderFolders();
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(context.getExternalFilesDir("Pictures"), "saved.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(context, SaveActivity.class)
                .putExtra("imagePath", image.getPath())
                .putExtra("folder", "PhotoEffects")
                .putExtra("twitter_message", "#PhotoEffects ")
                .putExtra("should_show_ads", true);
        // The intent extras carry the image path, folder name, share message and ad flag that the
        // activity reads at start.
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();

        ImageView shown = activity.findViewById(R.id.save_image);
        assertEquals(60, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.save_share).performClick();

        // The started activity is the chooser, and the ACTION_SEND intent is the one carried in
        // its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("#PhotoEffects ", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The display name must be saved.jpg, showing that the shared Uri leads back to the file
        // written above; try-with-resources closes the cursor.
        try (Cursor shared = context.getContentResolver().query(uri, null, null, null, null)) {
            shared.moveToFirst();
            assertEquals("saved.jpg", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }
}
