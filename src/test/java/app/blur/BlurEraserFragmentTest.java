/*
 * Robolectric tests that drive BlurEraserFragment through its views and check what its callback
 * receives. The setup adds the fragment in blur mode over a 100x60 photo whose left half is black
 * and whose right half is white. save clicks the save button and returns the last bitmap passed to
 * onSave, so each comparison reads a fresh result. The pixel checks sit one column left of the
 * middle, on the black side next to the edge, where the blurred and the sharp photo differ.
 */
package app.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import angle.wings.photo.effects.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurEraserFragmentTest {

    private FragmentActivity activity;
    private Bitmap photo;
    /**
     * Every bitmap passed to onSave, in order; save reads the last one.
     */
    private final List<Bitmap> saved = new ArrayList<>();
    private boolean dismissed;
    private final BlurEraserFragment.EraserCallback callback = new BlurEraserFragment.EraserCallback() {
        @Override
        public void onSave(Bitmap bitmap) {
            saved.add(bitmap);
        }

        @Override
        public void onDismiss() {
            dismissed = true;
        }
    };

    /** Opens the fragment in blur mode, as the editor does, over a photo with a sharp edge. */
    @Before
    public void openEraser() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        photo = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[100 * 60];
        for (int i = 0; i < pixels.length; i++) {
            // i % 100 is the column, so columns 0 to 49 are black and 50 to 99 are white.
            pixels[i] = i % 100 < 50 ? 0xff000000 : 0xffffffff;
        }
        photo.setPixels(pixels, 0, 100, 0, 0, 100, 60);
        BlurEraserFragment fragment = BlurEraserFragment.newInstance("blur");
        fragment.setBaseBitmap(photo);
        fragment.setCallback(callback);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "blur_fragment").commitAllowingStateLoss();
        // Runs the queued main-looper work, so the fragment's views exist before any test looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap save() {
        activity.findViewById(R.id.btnSave).performClick();
        return saved.get(saved.size() - 1);
    }

    @Test
    public void tabsSwapPanels() {
        TabLayout tabs = activity.findViewById(R.id.tablayout_cut);
        // The "fragmentBlur" tag holds the active panel: BrushPanel for tab 0 and BlurSeekFragment
        // for tab 1.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentBlur") instanceof BrushPanel);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentBlur") instanceof BlurSeekFragment);
        assertTrue(activity.findViewById(R.id.content).findViewById(R.id.seekbar_blur_cut) != null);
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentBlur") instanceof BrushPanel);
        SeekBar size = activity.findViewById(R.id.content).findViewById(R.id.seekbar_brush_size);
        // The rebuilt panel's own report is skipped; the next change is applied.
        size.setProgress(30);
        // The size is stored under "size" in the "setting" preferences.
        assertEquals(30, activity.getSharedPreferences("setting", 0).getInt("size", 0));
    }

    @Test
    public void sizeChangeIsStoredAndPreviewed() {
        ((SeekBar) activity.findViewById(R.id.seekbar_brush_size)).setProgress(30);
        assertEquals(30, activity.getSharedPreferences("setting", 0).getInt("size", 0));
        ImageView preview = activity.findViewById(R.id.copedImage);
        // The preview must sit in the same container as the canvas.
        assertSame(activity.findViewById(R.id.linear), preview.getParent());
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void saveHandsOnBlurredPhotoAndBackDismisses() {
        Bitmap result = save();
        // Scaled without filtering, so the edge stays sharp and serves as the unblurred reference.
        Bitmap scaled = Bitmap.createScaledBitmap(photo, result.getWidth(), result.getHeight(), false);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width, result.getWidth());
        // The result spans the display width and keeps the photo's 100:60 shape; a 480-wide
        // display gives 288.
        assertEquals(width * 60 / 100, result.getHeight());
        int edge = width / 2;
        int y = result.getHeight() / 2;
        // Blur has pulled white into the black column beside the edge.
        assertNotEquals(scaled.getPixel(edge - 1, y), result.getPixel(edge - 1, y));

        assertFalse(dismissed);
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(dismissed);
    }

    @Test
    public void stickerModeSavesAtTheStickersSize() {
        final Bitmap sticker = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        BlurEraserFragment fragment = BlurEraserFragment.newInstance("eraser_sticker");
        fragment.setBaseBitmap(sticker);
        // In sticker mode the fragment reads its sticker through this lambda.
        fragment.sticker = () -> sticker;
        fragment.setCallback(callback);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "blur_fragment").commitAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap result = save();
        // The result keeps the sticker's 50x30 size, not the display width that blur mode uses.
        assertEquals(50, result.getWidth());
        assertEquals(30, result.getHeight());
    }

    /** One stroke that zigzags over the whole view, its rows closer than the brush's hard core. */
    private void sweep(EraserView eraser) {
        long time = SystemClock.uptimeMillis();
        // Down at the top-left corner, then moves every 20 pixels down the view, alternating
        // between the right edge and x 0.
        eraser.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Goes 20 past the bottom, so the last row also covers the lower edge.
        for (int y = 0; y <= eraser.getHeight() + 20; y += 20) {
            eraser.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, y % 40 == 0 ? eraser.getWidth() : 0, y, 0));
        }
        eraser.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void strokesEraseAndRestoreBlurAndUndoStepsBack() {
        ViewGroup canvas = activity.findViewById(R.id.linear);
        EraserView eraser = null;
        for (int i = 0; i < canvas.getChildCount(); i++) {
            // Takes the last EraserView among the canvas's children.
            if (canvas.getChildAt(i) instanceof EraserView) {
                eraser = (EraserView) canvas.getChildAt(i);
            }
        }
        View undo = activity.findViewById(R.id.btn_brush_undo);
        // Before any stroke there is nothing to undo.
        assertFalse(undo.isEnabled());
        Bitmap blurred = save();
        Bitmap sharp = Bitmap.createScaledBitmap(photo, blurred.getWidth(), blurred.getHeight(), false);
        int x = blurred.getWidth() / 2 - 1;
        int y = blurred.getHeight() / 2;

        sweep(eraser);
        assertTrue(undo.isEnabled());
        // Erasing the blur brings back the sharp photo's pixel.
        assertEquals(sharp.getPixel(x, y), save().getPixel(x, y));

        // In restore mode, the same sweep puts the blur back.
        activity.findViewById(R.id.btn_brush_restore).performClick();
        sweep(eraser);
        assertEquals(blurred.getPixel(x, y), save().getPixel(x, y));

        // The first undo drops the restore sweep; one stroke is left, so undo stays enabled.
        undo.performClick();
        assertTrue(undo.isEnabled());
        assertEquals(sharp.getPixel(x, y), save().getPixel(x, y));
        // The second undo drops the erase sweep as well, leaving nothing to undo and the fully
        // blurred photo.
        undo.performClick();
        assertFalse(undo.isEnabled());
        assertEquals(blurred.getPixel(x, y), save().getPixel(x, y));
    }
}
