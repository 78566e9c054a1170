/*
 * Erases a scaled sticker with EraserView strokes and checks the source bitmap's alpha through
 * undo, redo and a soft edge. The undo and redo listener writes into state, so each step can be
 * compared with one string. A second test checks that the eraser setting dialog reports a moved
 * seek bar through its callback.
 */
package com.bramerel.collage.musically.grid.stickerlibrary.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.bramerel.collage.musically.grid.canvas.TransformMatrix;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerViewEffectsTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EraserViewTest {

    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    /** Whether undo and redo are enabled, as the listener last told. */
    private String state = "";

    private static void stroke(EraserView eraser, float x0, float y0, float x1, float y1) {
        // Each stroke is one press, one move and one release, with all event times at 0.
        eraser.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        eraser.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, y1, 0));
        eraser.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private static int alphaAt(EraserView eraser, int x, int y) {
        Bitmap bitmap = eraser.getSourceBitmap();
        assertEquals(40, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        // The top byte of the ARGB pixel is its alpha; 0 means erased.
        return bitmap.getPixel(x, y) >>> 24;
    }

    @Test
    public void strokesEraseThroughTheStickerMatrixAndUndoRedoFollowEachOther() {
        StickerView sticker = StickerViewEffectsTest.sticker(activity);
        TransformMatrix matrix = new TransformMatrix();
        // With a scale of 2, view coordinates are twice the sticker bitmap's, so the stroke at
        // view y 30 erases bitmap row 15.
        matrix.setScale(2, 2);
        sticker.setMatrix(matrix);
        // As the editor opens it: the sticker's alpha is kept by the eraser, then hidden.
        sticker.setBitmapAlpha(128);
        EraserView eraser = new EraserView(activity, sticker);
        sticker.setBitmapAlpha(0);
        eraser.setUndoRedoStageChangeListener(new EraserView.UndoRedoListener() {
            public void onUndoEnabled() { state = "undo"; }
            public void onUndoDisabled() { state = "-"; }
            public void onRedoEnabled() { state += " redo"; }
            public void onRedoDisabled() { state += " -"; }
        });
        // Radius 0 gives a hard edge, so a pixel is either fully erased or untouched.
        eraser.setBlurRadius(0);
        eraser.setStrokeWidth(8);

        stroke(eraser, 24, 30, 56, 30);
        assertEquals("undo -", state);
        assertEquals(0, alphaAt(eraser, 20, 15));
        // Row 20 is five bitmap rows from the stroke and keeps full alpha.
        assertEquals(255, alphaAt(eraser, 20, 20));
        eraser.undo();
        assertEquals("- redo", state);
        assertEquals(255, alphaAt(eraser, 20, 15));
        eraser.redo();
        assertEquals("undo -", state);
        assertEquals(0, alphaAt(eraser, 20, 15));

        // A new stroke after an undo drops what could be redone; a soft edge erases in part.
        eraser.undo();
        eraser.setBlurRadius(8);
        stroke(eraser, 24, 50, 56, 50);
        assertEquals("undo -", state);
        assertEquals(255, alphaAt(eraser, 20, 15));
        // The second stroke runs along bitmap row 25. With blur radius 8, row 27 is only partly
        // erased.
        int edge = alphaAt(eraser, 20, 27);
        assertTrue(edge > 0 && edge < 255);
    }

    @Test
    public void settingDialogReportsAMovedBar() {
        List<Integer> values = new ArrayList<>();
        AlertDialog dialog = EraserSettingDialog.show(activity, EraserSettingDialog.Setting.HARDNESS,
                10, values::add);
        // The dialog's custom view is the seek bar itself, starting at the value passed in.
        SeekBar bar = (SeekBar) shadowOf(dialog).getView();
        assertEquals(10, bar.getProgress());
        bar.setProgress(30);
        // A single move of the bar reports its new value to the callback once.
        assertEquals(Arrays.asList(30), values);
    }
}
