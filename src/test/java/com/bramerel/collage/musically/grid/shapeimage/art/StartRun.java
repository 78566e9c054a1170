/*
 * Runs the app's start path under Robolectric and prints the result. The launcher is set up first
 * and asks for a photo for a result. The test answers that request with the file named by the
 * photo system property. It then builds the editor from the intent the launcher started next, lets
 * queued work run, and prints either the closing toast or the editor's image, crop and pane state.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host here: the launcher asks for a photo, the file given
 * as -Dphoto answers it, and what the editor then shows is printed. Run by the README's start
 * command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void start() {
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        // Without -Dphoto the path is empty, and the run goes on with whatever that file gives.
        File photo = new File(System.getProperty("photo", ""));
        // getNextStartedActivityForResult takes the launcher's pending photo request, and
        // receiveResult answers it with RESULT_OK and the file's URI. That answer is what makes
        // the launcher start the editor.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo.getAbsoluteFile())));
        // The intent the launcher started after the answer is handed to the editor, so it receives
        // the photo as the app would pass it.
        SquareArtActivity editor = Robolectric.buildActivity(SquareArtActivity.class, shadow.getNextStartedActivity())
                .setup().get();
        // Draining the main looper runs work the editor posted during setup before its state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // A finishing editor has refused the photo, and the latest toast carries the message it
        // showed.
        if (editor.isFinishing()) {
            System.out.println("The editor closed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        SquareArtActivity.SquareImageView view = editor.imageView;
        System.out.println("The editor shows " + photo.getName() + ": a " + (int) view.imageWidth + "x"
                + (int) view.imageHeight + " px photo fitted in a " + view.cropWidth + "x" + view.cropHeight
                + " square over its blurred copy; pane " + editor.viewFlipper.getDisplayedChild()
                + " (6 is the home pane); sticker gallery "
                + (editor.getSupportFragmentManager().findFragmentByTag("sticker_gallery_fragment") != null ? "open" : "closed") + ".");
    }
}
