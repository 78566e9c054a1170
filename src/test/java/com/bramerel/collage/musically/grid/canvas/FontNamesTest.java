/*
 * Drives the FontNames text handler end to end on a Robolectric activity. The path runs from
 * opening the text editor fragment, through typing and confirming, to the text views it places on
 * a canvas layout. setUp builds a root holding the canvas and a separate container with a
 * generated id, where showTextEditor adds the editor under FontNames.EDITOR_TAG. The helpers idle
 * the main looper after each step so that fragment transactions finish before any assertion. The
 * tests cover refusals, alignment, colour and font choices, editing, state sent through a parcel,
 * and touch gestures.
 */
package com.bramerel.collage.musically.grid.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import angle.wings.photo.effects.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FontNamesTest {

    FragmentActivity activity;
    FrameLayout canvas;
    int containerId;
    /**
     * JUnit makes a new test instance for each test, so each test gets its own handler and none
     * carries state into another.
     */
    FontNames handler = new FontNames();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        canvas = new FrameLayout(activity);
        FrameLayout container = new FrameLayout(activity);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(canvas);
        root.addView(container);
        activity.setContentView(root);
    }

    TextEditFragment openEditor() {
        handler.showTextEditor(activity, canvas, containerId);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is looked up by tag; null here means it was never added or has since been
        // removed.
        return (TextEditFragment) activity.getSupportFragmentManager().findFragmentByTag(FontNames.EDITOR_TAG);
    }

    void type(String text) {
        ((CustomEditText) activity.findViewById(R.id.text_lib_edittext)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the editor, types, and presses OK. It returns the data of the canvas's last child,
     * taken as the newest text view.
     */
    TextData addText(String text) {
        openEditor();
        type(text);
        click(R.id.text_lib_ok);
        return ((DecorateTextView) canvas.getChildAt(canvas.getChildCount() - 1)).getTextData();
    }

    @Test
    public void emptyOrPlaceholderTextIsRefusedWithToast() {
        // Two refusals: OK with an empty field, then OK with "preview text". Each one shows the
        // enter-text toast, adds nothing to the canvas, and leaves the editor open.
        openEditor();
        click(R.id.text_lib_ok);
        type("preview text");
        click(R.id.text_lib_ok);

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.canvas_text_enter_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, canvas.getChildCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FontNames.EDITOR_TAG));
    }

    @Test
    public void okPutsTypedTextOnCanvasAndClosesEditor() {
        // The text lands on the canvas as one view and the editor fragment is removed. closeEditor
        // then returns false, since there is no editor left to close.
        assertEquals("Hello", addText("Hello").text);
        assertEquals(1, canvas.getChildCount());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FontNames.EDITOR_TAG));
        assertEquals(false, handler.closeEditor(activity));
    }

    @Test
    public void alignButtonCyclesLeftCentreRight() {
        // The editor's own Paint is watched, so each align click is seen at once. Starting from
        // LEFT, three clicks step through CENTER, RIGHT and back to LEFT.
        Paint paint = openEditor().textData.paint;
        assertEquals(Paint.Align.LEFT, paint.getTextAlign());
        click(R.id.text_lib_align);
        assertEquals(Paint.Align.CENTER, paint.getTextAlign());
        click(R.id.text_lib_align);
        assertEquals(Paint.Align.RIGHT, paint.getTextAlign());
        click(R.id.text_lib_align);
        assertEquals(Paint.Align.LEFT, paint.getTextAlign());
    }

    @Test
    public void colourFontAndOpacitiesReachTextData() {
        openEditor();
        GridView colors = activity.findViewById(R.id.gridViewColor);
        // The choices are made before typing and OK, so they are checked on the TextData that
        // reaches the canvas.
        colors.performItemClick(null, 5, 0);
        ((SeekBar) activity.findViewById(R.id.seekbar_text_color_opacity)).setProgress(100);
        GridView backgrounds = activity.findViewById(R.id.gridViewBackgroundColor);
        backgrounds.performItemClick(null, 40, 0);
        ((SeekBar) activity.findViewById(R.id.seekbar_text_background_color_opacity)).setProgress(128);
        ((GridView) activity.findViewById(R.id.gridview_font)).performItemClick(null, 2, 0);
        type("Hello");
        click(R.id.text_lib_ok);

        TextData data = ((DecorateTextView) canvas.getChildAt(0)).getTextData();
        int color = (Integer) colors.getItemAtPosition(5);
        // Only the RGB bits are compared, because the opacity bar set the alpha separately to 100.
        assertEquals(color & 0xFFFFFF, data.paint.getColor() & 0xFFFFFF);
        assertEquals(100, data.paint.getAlpha());
        int background = (Integer) backgrounds.getItemAtPosition(40);
        // The background opacity sits in the top byte: progress 128 shifted left by 24, OR'ed with
        // the chosen colour's low 24 bits.
        assertEquals((128 << 24) | (background & 0xFFFFFF), data.getBackgroundColor());
        // Font position 2 in the grid maps to FontNames.fonts[2].
        assertEquals(FontNames.fonts[2], data.getFontName());
    }

    @Test
    public void editingExistingTextUpdatesIt() {
        TextData data = addText("Hello");
        // Clicking the placed view reopens the editor filled with its text. OK then updates that
        // same TextData object instead of adding a second view.
        canvas.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ((CustomEditText) activity.findViewById(R.id.text_lib_edittext)).getText().toString());
        type("World");
        click(R.id.text_lib_ok);

        assertEquals(1, canvas.getChildCount());
        assertEquals("World", data.text);
    }

    @Test
    public void savedTextsComeBackWithColourFontAndMatrix() {
        TextData data = addText("Hello");
        // Colour, font and a rotate-then-translate matrix are set directly, so the test can see
        // each one survive the round trip.
        data.toTextColor(Color.RED);
        data.setFontName(FontNames.fonts[1], activity);
        TransformMatrix moved = new TransformMatrix();
        moved.setRotate(30);
        moved.postTranslate(40, 50);
        ((DecorateView) canvas.getChildAt(0)).setMatrix(moved);

        Bundle state = new Bundle();
        // The Bundle is written to a Parcel and read back, so the state must survive real
        // parcelling and not just live object references.
        handler.saveState(state, canvas, null);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());

        // Running setUp again gives a new activity and an empty canvas, and a fresh handler
        // rebuilds the view from the parcelled bundle alone.
        setUp();
        FontNames newHandler = new FontNames();
        newHandler.restoreState(activity, restored, canvas, containerId, null);

        TextData back = ((DecorateTextView) canvas.getChildAt(0)).getTextData();
        assertEquals(1, canvas.getChildCount());
        assertEquals("Hello", back.text);
        assertEquals(Color.RED, back.paint.getColor());
        assertEquals(FontNames.fonts[1], back.getFontName());
        // The font name must come back together with a loaded typeface.
        assertNotNull(back.paint.getTypeface());
        assertEquals(moved, back.getMatrix());
    }

    /**
     * Sends one event to the canvas with its down time and event time both set to now. It then
     * idles the looper so that any posted work runs.
     */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapSelectsThenEditsDragMovesAndDeleteAsksFirst() {
        TextData data = addText("Hello on the canvas");
        DecorateTextView view = (DecorateTextView) canvas.getChildAt(0);
        final DecorateData[] reported = new DecorateData[1];
        view.setOnDecorateViewTouchUp(new DecorateView.TouchUpListener() {
            @Override
            public void onTouchUp(DecorateData touched) {
                reported[0] = touched;
            }
        });
        // Away from the delete handle at the box's top left.
        RectF box = view.getBounds();
        // Two pixels inside the bottom-right corner of the view's bounds.
        float x = box.right - 2, y = box.bottom - 2;
        // The first tap only selects: the touch-up listener receives this TextData and no editor
        // opens. A second tap on the now selected view opens the editor.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        assertTrue(view.isSelected());
        assertSame(data, reported[0]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(FontNames.EDITOR_TAG));
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FontNames.EDITOR_TAG));
        // Closing the editor here means the drag below starts with no editor on screen.
        handler.closeEditor(activity);

        // A drag of (60, 40) moves the text matrix by exactly that amount, checked by mapping the
        // origin before the up event arrives.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 60, y + 40);
        float[] moved = {0, 0};
        data.getMatrix().mapPoints(moved);
        assertEquals(60, moved[0], 0.001f);
        assertEquals(40, moved[1], 0.001f);
        touch(MotionEvent.ACTION_UP, x + 60, y + 40);

        // Touching the handle asks before deleting. The view stays until the dialog's positive
        // button is clicked, and only then is the canvas empty.
        float[] handle = view.getHandlePoint();
        touch(MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        assertEquals(1, canvas.getChildCount());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, canvas.getChildCount());
    }
}
