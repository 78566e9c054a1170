/*
 * Exercises the square-art editor and its launcher through Robolectric. Helpers write half-red,
 * half-blue PNGs, build the editor intent, open the activity with the main looper drained, and
 * simulate clicks, list taps, seek-bar releases and multi-pointer touches. Each test opens a fresh
 * SquareArtActivity and keeps it in the shared controller and activity fields, so that recreate
 * can rebuild it as a configuration change does. The tests then read the public state of its
 * SquareImageView, fragments, view flipper and sticker container. Work that runs off the main
 * thread, such as saving and sticker loading, is awaited by polling the looper or by flushing
 * BackgroundTask.EXECUTOR.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import angle.wings.photo.effects.R;
import app.blur.BlurEraserFragment;
import app.editor.core.lib.base.data.ColorPalette;
import app.editor.core.lib.base.data.StoragePaths;
import app.editor.core.lib.base.util.LaunchCounter;
import base.core.common.shared.util.task.BackgroundTask;
import com.bramerel.collage.musically.grid.canvas.CustomEditText;
import com.bramerel.collage.musically.grid.canvas.DecorateTextView;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.collage.SaveActivityTest;
import com.bramerel.collage.musically.grid.cut.CutActivity;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerGalleryFragment;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerItem;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SquareArtActivityTest {

    /**
     * open sets these fields and recreate replaces them, so tests always read the live instance
     * rather than a destroyed one.
     */
    ActivityController<SquareArtActivity> controller;
    SquareArtActivity activity;

    /** A photo file: left half red, right half blue. */
    static File photo(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // i % width is the column of pixel i in row-major order. For width 200, columns 0 to
            // 99 are red and columns 100 to 199 are blue, so checks at x 100 sit on the first blue
            // column, right at the colour edge.
            pixels[i] = i % width < width / 2 ? 0xffff0000 : 0xff0000ff;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the two colours come back exact, which the blur edge checks
            // depend on.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Intent editorIntent(String path) {
        // Every editor launch in these tests starts from this intent; some tests add an OpenTab
        // extra to it to open a particular pane.
        return new Intent(RuntimeEnvironment.getApplication(), SquareArtActivity.class)
                .putExtra("selectedImagePath", path).putExtra("MAX_SIZE", 1024).putExtra("orientationImage", 0);
    }

    /** Opens the editor on a 200x100 photo, past the launches that open the sticker gallery. */
    SquareArtActivity open(Intent intent) {
        // The count is stored before the activity is built, so its setup already sees it; the
        // launcher test skips this step, finds the gallery open, and ends with a count of 1.
        LaunchCounter.saveCount(RuntimeEnvironment.getApplication(), 5);
        controller = Robolectric.buildActivity(SquareArtActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    SquareArtActivity open() throws Exception {
        return open(editorIntent(photo("photo.png", 200, 100).getPath()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Recreates the editor, as a turn of the phone does. */
    void recreate() {
        // The controller destroys the instance and builds a new one from saved state, so the old
        // activity reference goes stale and must be replaced.
        controller.recreate();
        activity = controller.get();
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the item at that position of a list. */
    void clickItem(int listId, int position) {
        ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Lets go of a bar moved to that value, as a finger does. */
    void release(int barId, int progress) {
        SeekBar bar = activity.findViewById(barId);
        bar.setProgress(progress);
        // setProgress alone does not end a drag; calling the registered listener's
        // onStopTrackingTouch runs what the editor does when the finger lifts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** Picks stickers in the open gallery and confirms them. */
    void pickStickers(int... positions) throws Exception {
        click(R.id.button_mirror_sticker);
        GridView grid = activity.findViewById(R.id.gridView);
        for (int position : positions) {
            // Each item view is a fresh one from the adapter, and the position is passed as both
            // the position and the row id.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }
        click(R.id.sticker_gallery_ok);
        // Waits on an empty task in BackgroundTask.EXECUTOR, so that work queued there ahead of it
        // gets its turn; the idle after it then runs whatever that work posted back.
        BackgroundTask.EXECUTOR.submit(() -> { }).get();
        idle();
    }

    /** Waits for the started activity that the save task's end brings. */
    Intent awaitStarted() throws Exception {
        // Polls up to 200 times at 20 ms each, about four seconds, draining the looper on every
        // pass; a null return means nothing was started in time.
        for (int i = 0; i < 200; i++) {
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Sends a touch event with one pointer per x, y pair; the acting pointer is the last. */
    static void touch(View view, int action, float... xy) {
        // Coordinates come in x, y pairs, so six floats make three pointers, with ids 0, 1 and 2.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // The acting pointer's index is placed in the action's index bits; with two pointers,
            // (2 - 1) shifted by ACTION_POINTER_INDEX_SHIFT is ORed onto ACTION_POINTER_DOWN.
            action |= (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the trailing arguments set meta state 0, button
        // state 0, x and y precision 1, device 0, edge flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void opensPhotoFromLauncherOverBlurAndGalleryOnFirstLaunches() throws Exception {
        File file = photo("start.png", 200, 100);
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadowStart = shadowOf(start);
        // StartActivity opens the content picker for result at once; the test answers it with the
        // file's URI, as if a user had chosen that file.
        Intent pick = shadowStart.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowStart.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent toEditor = shadowStart.getNextStartedActivity();
        // The launcher hands the editor a plain file path, not the URI it received.
        assertEquals(file.getPath(), toEditor.getStringExtra("selectedImagePath"));

        // Built directly, without open's stored launch count, so this counts as a first launch and
        // the sticker gallery opens.
        controller = Robolectric.buildActivity(SquareArtActivity.class, toEditor).setup();
        activity = controller.get();
        idle();
        SquareArtActivity.SquareImageView view = activity.imageView;
        assertEquals(200, (int) view.imageWidth);
        // Mode 1 is the state in which blurBitmap holds a backdrop image; here the backdrop is
        // made from the photo itself, at its 200-pixel width.
        assertEquals(1, view.mode);
        assertEquals(200, view.blurBitmap.getWidth());
        float[] corner = {0, 0, 200, 100};
        // Mapping the photo's corners through the image matrix gives its on-screen extent; a width
        // equal to cropWidth, within half a pixel, means the photo fills the crop width when it
        // opens.
        view.imageMatrix.mapPoints(corner);
        assertEquals(view.cropWidth, corner[2] - corner[0], 0.5f);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("sticker_gallery_fragment"));
        assertEquals(1, LaunchCounter.getCount(activity));
    }

    @Test
    public void unreadablePhotoToastsAndCloses() {
        open(editorIntent(new File("/nonexistent/photo.png").getPath()));
        assertEquals(activity.getString(R.string.square_lib_load_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void layoutButtonsDragRotateAndScreenMode() throws Exception {
        open();
        SquareArtActivity.SquareImageView view = activity.imageView;
        click(R.id.button_square_layout);
        assertEquals(0, activity.viewFlipper.getDisplayedChild());
        click(R.id.button_straighten_rotate_left);
        assertEquals(90, view.getRotationAngle(view.imageMatrix), 0);
        click(R.id.nocrop_fit);
        // values[0] is the matrix's MSCALE_X entry; after the flip it must be negative.
        click(R.id.button_straighten_flip_horizontal);
        float[] values = new float[9];
        view.imageMatrix.getValues(values);
        assertTrue(values[0] < 0);
        click(R.id.nocrop_center);
        android.graphics.RectF bounds = new android.graphics.RectF(0, 0, 200, 100);
        view.imageMatrix.mapRect(bounds);
        // After centring, the photo's mapped bounds are exactly as tall as the crop area, within
        // half a pixel.
        assertEquals(view.cropHeight, bounds.height(), 0.5f);

        click(R.id.nocrop_fit);
        android.graphics.PointF c = new android.graphics.PointF(view.getCenterPoint().x, view.getCenterPoint().y);
        // A one-finger drag of (10, 5) pixels moves the centre point by the same amount, so the
        // drag translates the image without scaling it.
        touch(view, MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(view, MotionEvent.ACTION_MOVE, c.x + 10, c.y + 5);
        touch(view, MotionEvent.ACTION_UP, c.x + 10, c.y + 5);
        assertEquals(c.x + 10, view.getCenterPoint().x, 0.01f);
        assertEquals(c.y + 5, view.getCenterPoint().y, 0.01f);

        // A two-finger turn that ends 2 degrees short of a right angle lands on it.
        c.set(view.getCenterPoint());
        // The second finger starts 60 pixels right of the first and moves to (60 cos 88°, 60 sin
        // 88°), about (2.1, 60.0), with screen y pointing down.
        double turn = Math.toRadians(88);
        touch(view, MotionEvent.ACTION_DOWN, c.x, c.y);
        touch(view, MotionEvent.ACTION_POINTER_DOWN, c.x, c.y, c.x + 60, c.y);
        touch(view, MotionEvent.ACTION_MOVE, c.x, c.y, c.x + 60 * (float) Math.cos(turn), c.y + 60 * (float) Math.sin(turn));
        assertEquals(-90, view.getRotationAngle(view.imageMatrix), 0);

        click(R.id.button_square_screen_mode);
        // Screen mode sets fitMode to 1 and halves cropHeight relative to cropWidth; a second
        // click restores a square crop.
        assertEquals(1, view.fitMode);
        assertEquals(view.cropWidth / 2, view.cropHeight);
        click(R.id.button_square_screen_mode);
        assertEquals(view.cropWidth, view.cropHeight);
    }

    @Test
    public void backgroundColourPatternPickedImageAndClear() throws Exception {
        open();
        SquareArtActivity.SquareImageView view = activity.imageView;
        click(R.id.button_square_background);
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        // Pattern 1 reveals the colour list. Colour 3 then gives mode 0 with that palette entry,
        // pattern 2 with colour 0 installs a shader, and pattern 0 clears the shader back to plain
        // white.
        clickItem(R.id.recyclerView_pattern, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.color_container).getVisibility());
        clickItem(R.id.recyclerView_color, 3);
        assertEquals(0, view.mode);
        assertEquals(ColorPalette.colors[3], view.overlayPaint.getColor());
        clickItem(R.id.recyclerView_pattern, 2);
        clickItem(R.id.recyclerView_color, 0);
        assertNotNull(view.overlayPaint.getShader());
        clickItem(R.id.recyclerView_pattern, 0);
        assertEquals(0, view.mode);
        assertNull(view.overlayPaint.getShader());
        assertEquals(Color.WHITE, view.overlayPaint.getColor());

        click(R.id.button_collage_pattern_image);
        // The pattern-image button starts a pick under request code 244; the 60x40 file it returns
        // becomes the mode 1 backdrop at its own width, and the flipper moves to pane 2.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(244, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo("background.png", 60, 40))));
        idle();
        assertEquals(1, view.mode);
        assertEquals(60, view.blurBitmap.getWidth());
        assertEquals(2, activity.viewFlipper.getDisplayedChild());
    }

    @Test
    public void blurFollowsBarAndCascadeDrawsFrames() throws Exception {
        open();
        SquareArtActivity.SquareImageView view = activity.imageView;
        release(R.id.nocrop_blur_seek_bar, 40);
        // A blur bar released at 40 makes the label read 10, and the cascade blur bar is set to 40
        // as well.
        assertEquals("10", ((TextView) activity.findViewById(R.id.square_blur_text_view)).getText().toString());
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.seekbar_square_cascade_blur)).getProgress());
        // Pixel (100, 50) is the first blue column at mid-height, so any blur mixes red into it;
        // with the bar at 0 it stays pure blue.
        int edge = view.blurBitmap.getPixel(100, 50);
        assertTrue(Color.red(edge) > 0 && Color.blue(edge) > 0);
        release(R.id.nocrop_blur_seek_bar, 0);
        assertEquals(0xff0000ff, view.blurBitmap.getPixel(100, 50));

        click(R.id.button_square_cascade);
        assertEquals(2, view.mode);
        assertEquals(4, activity.viewFlipper.getDisplayedChild());
        ((SeekBar) activity.findViewById(R.id.seekbar_square_cascade_number)).setProgress(0);
        // A cascade bar value of 0 gives one frame, and a value of 3 gives the four frames checked
        // below.
        assertEquals(1, view.cascadeCount);
        ((SeekBar) activity.findViewById(R.id.seekbar_square_cascade_number)).setProgress(3);
        // The draw call is what fills cellRects, so it has to run after the count changes and
        // before the rects are read.
        view.draw(new Canvas(Bitmap.createBitmap(view.viewWidth, view.viewHeight + 200, Bitmap.Config.ARGB_8888)));
        // Frame i starts (i + 1) steps past offsetX, where a step is a fifth of a quarter of
        // cropWidth; for example, cropWidth 400 gives a step of 20, so the frames start at offsetX
        // + 20, 40, 60 and 80.
        float step = (view.cropWidth / 4) / 5f;
        for (int i = 0; i < 4; i++) {
            assertEquals(view.offsetX + (i + 1) * step, view.cellRects[i].left, 0.01f);
        }
    }

    @Test
    public void cropAppliesRatioAndCancelOrBackLeavesPhoto() throws Exception {
        open();
        click(R.id.button_crop);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        // button2 picks a ratio in the crop fragment; applying it trims the 200x100 photo to
        // 100x100 and removes the fragment.
        click(R.id.button2);
        click(R.id.button_apply_action);
        assertEquals(100, (int) activity.imageView.imageWidth);
        assertEquals(100, (int) activity.imageView.imageHeight);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));

        click(R.id.button_crop);
        // Cancel and back both close the crop screen and leave the already cropped 100-pixel width
        // unchanged.
        click(R.id.button_cancel_action);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        click(R.id.button_crop);
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        assertEquals(100, (int) activity.imageView.imageWidth);

        // Recreation reloads the 200x100 photo; the crop screen open across it still crops.
        click(R.id.button_crop);
        recreate();
        // The crop fragment is restored with the recreated activity, so its buttons are found on
        // the new instance.
        click(R.id.button2);
        click(R.id.button_apply_action);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        assertEquals(100, (int) activity.imageView.imageWidth);
    }

    @Test
    public void blurEraserSavesIntoEditorOrDismisses() throws Exception {
        open();
        click(R.id.button_square_blur);
        BlurEraserFragment eraser = (BlurEraserFragment) activity.getSupportFragmentManager().findFragmentByTag("blur_fragment");
        // The eraser receives a "mode" argument of "blur".
        assertEquals("blur", eraser.getArguments().getString("mode"));
        click(R.id.btnSave);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
        // Saving replaces the 200-pixel photo with the eraser's output, which is as wide as the
        // default display; back then closes the eraser without changing that width.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width, (int) activity.imageView.imageWidth);

        click(R.id.button_square_blur);
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
        assertEquals(width, (int) activity.imageView.imageWidth);

        // After an effect the eraser works on what is shown, and its result is shown alone.
        click(R.id.button_square_frame);
        ((ViewGroup) activity.findViewById(R.id.lib_choice_row)).getChildAt(1).performClick();
        // Applying frame choice 1 leaves an overlay bitmap, which the eraser's save must then
        // clear.
        click(R.id.button_apply_filter);
        click(R.id.button_square_blur);
        click(R.id.btnSave);
        assertNull(activity.imageView.overlayBitmap);

        // Open across recreation, which reloads the 200x100 photo, the eraser still saves, on
        // either tab.
        click(R.id.button_square_blur);
        recreate();
        click(R.id.btnSave);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
        assertEquals(width, (int) activity.imageView.imageWidth);
        click(R.id.button_square_blur);
        ((TabLayout) activity.findViewById(R.id.tablayout_cut)).getTabAt(1).select();
        idle();
        ((SeekBar) activity.findViewById(R.id.seekbar_blur_cut)).setProgress(40);
        // The second pass switches to tab 1 and moves its bar before recreating, so the restored
        // eraser has to save from that tab's state.
        recreate();
        click(R.id.btnSave);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));

        // OpenTab 1 makes the editor open the blur eraser as it launches.
        open(editorIntent(photo("tab.png", 200, 100).getPath()).putExtra("OpenTab", 1));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("blur_fragment"));
    }

    @Test
    public void effectsApplyKeepsOverlayCancelDropsIt() throws Exception {
        open();
        click(R.id.button_square_frame);
        // The frame button shows pane 3. Choice 1 sets an overlay as wide as the 200-pixel photo,
        // and applying it keeps that same bitmap object while moving the flipper to pane 6.
        assertEquals(3, activity.viewFlipper.getDisplayedChild());
        ViewGroup choices = activity.findViewById(R.id.lib_choice_row);
        choices.getChildAt(1).performClick();
        Bitmap frame = activity.imageView.overlayBitmap;
        assertEquals(200, frame.getWidth());
        click(R.id.button_apply_filter);
        assertEquals(6, activity.viewFlipper.getDisplayedChild());
        assertEquals(frame, activity.imageView.overlayBitmap);

        click(R.id.button_square_adj);
        ((SeekBar) activity.findViewById(R.id.seekbar_lib_brightness)).setProgress(150);
        idle();
        // A brightness change swaps in a new overlay bitmap; cancel brings back one whose middle
        // pixel matches the applied frame.
        assertFalse(frame == activity.imageView.overlayBitmap);
        click(R.id.button_lib_cancel);
        assertEquals(frame.getPixel(100, 50), activity.imageView.overlayBitmap.getPixel(100, 50));

        click(R.id.button_lib_tilt);
        click(R.id.tilt_button_radial);
        click(R.id.tilt_ok);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tilt_fragment"));
        // Confirming the radial tilt closes its fragment and leaves overlay pixels that differ
        // from the frame.
        assertFalse(frame.sameAs(activity.imageView.overlayBitmap));
    }

    /** Each control is shown whole and at least 24dp tall, in the layout that idling has run. */
    void assertShownWhole(int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            Rect shown = new Rect();
            // getGlobalVisibleRect gives the visible part of the view; a width and height equal to
            // the view's own mean that no parent or screen edge clips it.
            assertTrue(view.isShown() && view.getGlobalVisibleRect(shown));
            assertEquals(view.getWidth(), shown.width());
            assertEquals(view.getHeight(), shown.height());
            // 24dp is converted to pixels with the display density; at density 2, for example, the
            // view must be at least 48 pixels tall.
            assertTrue(view.getHeight() >= 24 * activity.getResources().getDisplayMetrics().density);
        }
    }

    @Test
    public void effectsPaneShowsEveryControlWhole() throws Exception {
        int[] footer = {R.id.button_lib_cancel, R.id.button_lib_tab_filter, R.id.button_lib_tab_frame,
                R.id.button_lib_tilt, R.id.button_apply_filter};
        for (String screen : new String[]{"w320dp-h470dp", "w360dp-h640dp"}) {
            // The qualifiers are set before open builds the editor, so each pass lays out a fresh
            // editor on a 320x470dp screen and then on a 360x640dp one.
            RuntimeEnvironment.setQualifiers(screen);
            open();
            click(R.id.button_square_frame);
            assertShownWhole(footer);
            click(R.id.button_square_adj);
            assertShownWhole(footer);
            assertShownWhole(R.id.seekbar_lib_brightness, R.id.seekbar_lib_contrast, R.id.seekbar_lib_saturation);
        }
    }

    @Test
    public void textIsRefusedEmptyPlacedOnCanvasAndKeptAcrossRecreation() throws Exception {
        open();
        click(R.id.button_mirror_text);
        click(R.id.text_lib_ok);
        // Empty text only raises a toast and adds nothing; once "Hello" is typed, confirming adds
        // a DecorateTextView holding it as the container's first child.
        assertEquals(activity.getString(R.string.canvas_text_enter_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.stickerContainer.getChildCount());
        ((CustomEditText) activity.findViewById(R.id.text_lib_edittext)).setText("Hello");
        click(R.id.text_lib_ok);
        assertEquals("Hello", ((DecorateTextView) activity.stickerContainer.getChildAt(0)).getTextData().text);

        // The blur eraser, used and closed before, leaves nothing that recreation trips on.
        click(R.id.button_square_blur);
        click(R.id.btnSave);
        recreate();
        // The text view is read from the new activity's container, so it must have been restored
        // by recreation.
        assertEquals("Hello", ((DecorateTextView) activity.stickerContainer.getChildAt(0)).getTextData().text);
    }

    @Test
    public void pickedStickersArePlacedOnCanvas() throws Exception {
        open();
        pickStickers(0, 2);
        // Picking positions 0 and 2 adds two sticker views and closes the gallery.
        assertEquals(2, activity.stickerContainer.getChildCount());
        assertTrue(activity.stickerContainer.getChildAt(1) instanceof StickerView);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sticker_gallery_fragment"));

        // A gallery opened on another category shows the first one tapped in its drawer.
        StickerGalleryFragment.selectedCategory = 1;
        try {
            click(R.id.button_mirror_sticker);
            GridView grid = activity.findViewById(R.id.gridView);
            int shown = ((StickerItem) grid.getAdapter().getItem(0)).resourceId;
            ListView drawer = activity.findViewById(R.id.sticker_nav_drawer);
            drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 0);
            idle();
            // After drawer row 1 is tapped, the grid's first item must change, showing that the
            // grid has moved off the category it opened on.
            assertNotEquals(shown, ((StickerItem) grid.getAdapter().getItem(0)).resourceId);
        } finally {
            StickerGalleryFragment.selectedCategory = 0;
        }
    }

    @Test
    public void stickerEditingOpacityEraserTintAndBack() throws Exception {
        open();
        pickStickers(0);
        StickerView sticker = (StickerView) activity.stickerContainer.getChildAt(0);
        sticker.setViewSelected(true);
        idle();
        // Selecting the sticker shows its edit bar; setting the opacity bar to 100 sets
        // getBitmapAlpha to 100.
        assertTrue(activity.findViewById(R.id.fl_sticker_edit).isShown());
        click(R.id.btn_sticker_transparent);
        ((SeekBar) activity.findViewById(R.id.seekbar_sticker_opacity)).setProgress(100);
        assertEquals(100, sticker.getBitmapAlpha());
        click(R.id.btn_transparent_sticker_done);

        click(R.id.btn_sticker_eraser);
        // Opening the eraser adds one view to its frame with undo disabled, since nothing has been
        // erased yet; done removes that view and keeps the opacity.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fl_eraser_sticker)).getChildCount());
        assertFalse(activity.findViewById(R.id.btn_eraser_undo).isEnabled());
        click(R.id.btn_eraser_sticker_done);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fl_eraser_sticker)).getChildCount());
        assertEquals(100, sticker.getBitmapAlpha());

        Bitmap plain = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xff804020);
        // Index 0 returns the very same bitmap object, while index 3 returns a bitmap whose pixel
        // no longer matches the fill colour.
        assertTrue(activity.applyColorFilter(plain, 0) == plain);
        assertFalse(activity.applyColorFilter(plain, 3).getPixel(0, 0) == 0xff804020);
        click(R.id.btn_frame_hair_color);
        clickItem(R.id.rcv_frame_hair_color, 3);
        // Tapping item 3 of the hair-colour list stores index 3 on the selected sticker.
        assertEquals(3, sticker.getColorStickerIndex());

        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertFalse(activity.findViewById(R.id.fl_sticker_edit).isShown());
    }

    @Test
    public void cutOutLandsAsStickerAndCutListReplacesPhoto() throws Exception {
        open();
        // With the permission already granted, the cut button goes straight to a pick under
        // request code 2407, with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        click(R.id.button_pip_cut);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2407, pick.requestCode);
        File cutFrom = photo("cut.png", 80, 60);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cutFrom)));
        idle();
        ShadowActivity.IntentForResult cut = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CutActivity.class.getName(), cut.intent.getComponent().getClassName());
        // The picked file's path is passed to CutActivity, which is started for result.
        assertEquals(cutFrom.getPath(), cut.intent.getStringExtra("path"));
        // The test writes temp.png into the files folder itself, where CutActivity's save puts it,
        // so that the RESULT_OK return has a file to place as a sticker.
        try (FileOutputStream out = activity.openFileOutput("temp.png", 0)) {
            BitmapFactory.decodeFile(cutFrom.getPath()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, so the sticker can only come from temp.png.
        shadowOf(activity).receiveResult(cut.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.stickerContainer.getChildAt(0) instanceof StickerView);

        // Robolectric lists the asset folders' files instead of the folders, so only the gallery
        // entry, first in the list, is taken here: its pick becomes the photo.
        open(editorIntent(photo("tab.png", 200, 100).getPath()).putExtra("OpenTab", 2));
        // OpenTab 2 opens pane 5 with the cut button visible; list item 0 starts a pick under
        // 2607, and its result becomes the 80-pixel photo that later effects are sized to.
        assertEquals(5, activity.viewFlipper.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_pip_cut).getVisibility());
        clickItem(R.id.recyclerView_pattern_cut, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2607, gallery.requestCode);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cutFrom)));
        idle();
        assertEquals(80, (int) activity.imageView.imageWidth);
        click(R.id.button_square_frame);
        ((ViewGroup) activity.findViewById(R.id.lib_choice_row)).getChildAt(1).performClick();
        assertEquals(80, activity.imageView.overlayBitmap.getWidth());
    }

    @Test
    public void savesJpegAndOpensSaveScreenInstagramFallbackAndExitDialog() throws Exception {
        SaveActivityTest.forgetFileProviderFolders();
        open();
        click(R.id.button_save_square_image);
        Intent saved = awaitStarted();
        assertEquals(SaveActivity.class.getName(), saved.getComponent().getClassName());
        File file = new File(saved.getStringExtra("imagePath"));
        // getSaveFolder ends with a separator, so one is appended to the file's parent before the
        // two are compared.
        assertEquals(StoragePaths.getSaveFolder(activity), file.getParent() + File.separator);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        byte[] head = new byte[2];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            in.read(head);
        }
        // Masking each byte with 0xff stops sign extension, so the first byte moves into the high
        // eight bits and the second fills the low eight, rather than producing a negative int.
        assertEquals(0xffd8, ((head[0] & 0xff) << 8) | (head[1] & 0xff));
        // Decoding only the bounds gives the size without loading pixels; a longer side of 2048
        // means the 200x100 photo is scaled up when saved.
        assertEquals(2048, Math.max(options.outWidth, options.outHeight));

        // With checkActivities on, starting an activity that nothing resolves fails, so the
        // Instagram button falls back to the save screen and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.button_save_square_instagram);
        assertEquals(SaveActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(activity.getString(R.string.no_instagram_app), ShadowToast.getTextOfLatestToast());

        click(R.id.button_cancel_square_image);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the dialog and keeps the editor open, the neutral button
        // finishes at once, and the positive button saves first.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        click(R.id.button_cancel_square_image);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());

        open();
        click(R.id.button_cancel_square_image);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's save runs in the background, so the loop polls for about four
        // seconds until finishing and the saved toast appear.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved"));
    }

    @Test
    public void instagramGetsContentUriUnderFileUriRule() throws Exception {
        SaveActivityTest.forgetFileProviderFolders();
        open();
        // The StrictMode switches are reached by reflection, and the finally block turns the rule
        // off again, so that later tests run without it.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        try {
            click(R.id.button_save_square_instagram);
            Intent share = awaitStarted();
            // Without checkActivities the share starts, addressed to Instagram's package, carrying
            // a content URI with read permission and with no fallback toast.
            assertEquals("com.instagram.android", share.getPackage());
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
            assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertNull(ShadowToast.getLatestToast());
        } finally {
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        }
    }

    @Test
    public void startFinishesOnCancelledPick() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadowStart = shadowOf(start);
        // The cancelled result is delivered for the picker intent; the launcher then starts
        // nothing and finishes.
        shadowStart.receiveResult(shadowStart.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowStart.getNextStartedActivity());
        assertTrue(start.isFinishing());
    }
}
