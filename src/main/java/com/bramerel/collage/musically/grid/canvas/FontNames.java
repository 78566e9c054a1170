/*
 * Connects the canvas text items to the text editor fragment. The editor is opened for a new text
 * or for a tapped item, and its confirm listener either copies the result into that item's data or
 * adds a new DecorateTextView. The activity, canvas and container id are shared state set by
 * showTextEditor, restoreState or restoreFragments, and one of them must run before an editor
 * opens or a text is added. Static helpers break text into lines, measure its box and draw it, and
 * DecorateTextView draws and hit-tests with the same helpers.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's text handler: opens TextEditFragment, puts each confirmed text on the canvas as a
 * DecorateTextView (or updates the one being edited), and keeps the texts across recreation.
 */
public class FontNames {

    /** The font files in the assets; the font grid lists them in this order. */
    public static String[] fonts = {
            "fonts/DejaVuSans.ttf",
            "fonts/DejaVuSans-Bold.ttf",
            "fonts/DejaVuSerif.ttf",
            "fonts/DejaVuSerif-Italic.ttf",
            "fonts/DejaVuSansMono.ttf"
    };

    /**
     * The editor fragment's tag, used to find it again for closing, panel changes and reattaching
     * the listener.
     */
    static final String EDITOR_TAG = "canvas_text_editor";
    static final String TEXTS_KEY = "canvas_texts";
    /**
     * The saved index of the edited text among the saved texts, or -1.
     */
    static final String EDITING_KEY = "canvas_text_editing";

    /**
     * Set by showTextEditor, restoreState and restoreFragments; openEditor and addText need them
     * to be set.
     */
    FragmentActivity activity;
    FrameLayout canvas;
    int containerId;
    /** The text the open editor changes; null when it makes a new one. */
    DecorateTextView editingView;

    final TextEditFragment.OnTextConfirmedListener confirmListener = new TextEditFragment.OnTextConfirmedListener() {
        @Override
        public void onTextConfirmed(TextData textData) {
            // The view may have been deleted while the editor was open; then it is no longer on
            // the canvas, and the result goes on as a new text.
            if (editingView != null && editingView.getParent() == canvas) {
                editingView.getTextData().copyFrom(textData);
                editingView.invalidate();
            } else {
                addText(textData);
            }
            // Cleared whichever branch ran, so the next confirm without an edited view adds a new
            // text.
            editingView = null;
            closeEditor(activity);
        }
    };

    final View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only DecorateTextView items get this listener, from addText, so the cast holds.
            openEditor((DecorateTextView) v);
        }
    };

    /** Opens the editor for a new text in the container. */
    public void showTextEditor(FragmentActivity activity, FrameLayout canvas, int containerId) {
        this.activity = activity;
        this.canvas = canvas;
        this.containerId = containerId;
        openEditor(null);
    }

    /**
     * With a view, its TextData goes to the editor under "text_data"; the confirmed result comes
     * back through the listener, which copies it into that view's data.
     */
    void openEditor(DecorateTextView view) {
        editingView = view;
        TextEditFragment fragment = new TextEditFragment();
        Bundle args = new Bundle();
        if (view != null)
            args.putSerializable("text_data", view.getTextData());
        fragment.setArguments(args);
        fragment.setListener(confirmListener);
        // The transaction is committed asynchronously, so the fragment is not yet findable by its
        // tag when this returns.
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, EDITOR_TAG).commit();
    }

    /**
     * The view fills the canvas, so its width is the canvas width for line breaking, and
     * containsPoint keeps touches outside the text from being taken.
     */
    DecorateTextView addText(TextData textData) {
        DecorateTextView view = new DecorateTextView(activity, textData);
        view.setOnClickListener(editClickListener);
        canvas.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** Closes the text editor; false when none is open. */
    public boolean closeEditor(FragmentActivity activity) {
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        if (editor == null)
            return false;
        // Asynchronous like the opening, so an immediate second call still finds the editor and
        // returns true again.
        activity.getSupportFragmentManager().beginTransaction().remove(editor).commit();
        return true;
    }

    /** Closes the font or colour list of an open editor, back to the keyboard; false when none shows. */
    public boolean closeFontFragment(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        // fontGrid is null until the editor has built its views, and then there is no panel to
        // close.
        if (!(fragment instanceof TextEditFragment) || ((TextEditFragment) fragment).fontGrid == null)
            return false;
        TextEditFragment editor = (TextEditFragment) fragment;
        if (editor.fontGrid.getVisibility() != View.VISIBLE && editor.colorContainer.getVisibility() != View.VISIBLE
                && editor.bgColorContainer.getVisibility() != View.VISIBLE)
            return false;
        editor.showPanel(editor.keyboardTab);
        return true;
    }

    /** Deselects every selected canvas item; false when none was selected. */
    public static boolean deselectViews(FrameLayout canvas) {
        // Goes through every child and does not stop at the first selected one, so several
        // selected items all end deselected.
        boolean found = false;
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            if (child instanceof DecorateView && child.isSelected()) {
                ((DecorateView) child).setDecorateViewSelected(false);
                found = true;
            }
        }
        return found;
    }

    /** Keeps the canvas's texts, and which one an open editor changes, under key (null: the default). */
    public void saveState(Bundle outState, FrameLayout canvas, String key) {
        // Only text items are kept, in the canvas's child order, and restoreState adds them back
        // in that order.
        ArrayList<TextData> texts = new ArrayList<TextData>();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            if (canvas.getChildAt(i) instanceof DecorateTextView)
                texts.add(((DecorateTextView) canvas.getChildAt(i)).getTextData());
        }
        outState.putSerializable(key == null ? TEXTS_KEY : key, texts);
        // The editing index always goes under EDITING_KEY, whatever key is; it is -1 when no text
        // is being edited or its data is not in the list.
        outState.putInt(EDITING_KEY, editingView == null ? -1 : texts.indexOf(editingView.getTextData()));
    }

    /** Puts the texts that saveState kept back on the canvas, each with its font. */
    @SuppressWarnings("unchecked")
    public void restoreState(FragmentActivity activity, Bundle savedInstanceState, FrameLayout canvas, int containerId, String key) {
        this.activity = activity;
        this.canvas = canvas;
        this.containerId = containerId;
        ArrayList<TextData> texts = (ArrayList<TextData>) savedInstanceState.getSerializable(key == null ? TEXTS_KEY : key);
        // Nothing was saved under that key, so the canvas is left as it is.
        if (texts == null)
            return;
        int editing = savedInstanceState.getInt(EDITING_KEY, -1);
        for (int i = 0; i < texts.size(); i++) {
            TextData textData = texts.get(i);
            // The typeface does not survive serialization, because the paint comes back with none,
            // so the font is loaded again from its saved name.
            if (textData.getFontName() != null)
                textData.setFontName(textData.getFontName(), activity);
            DecorateTextView view = addText(textData);
            // Indices match because texts come back in the order saveState kept them.
            if (i == editing)
                editingView = view;
        }
    }

    /** Gives an editor that the fragment manager restored its listener back. */
    public void restoreFragments(FragmentActivity activity, FrameLayout canvas, int containerId) {
        this.activity = activity;
        this.canvas = canvas;
        this.containerId = containerId;
        Fragment editor = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
        // The confirm listener is not saved with the fragment, so a restored editor gets this
        // instance's listener here; without it a confirm would not reach the canvas.
        if (editor instanceof TextEditFragment)
            ((TextEditFragment) editor).setListener(confirmListener);
    }

    /**
     * The text's lines as drawn: split at line breaks, and broken where a line is wider than
     * maxWidth.
     */
    static List<String> lines(TextData textData, int maxWidth) {
        List<String> lines = new ArrayList<String>();
        // The limit -1 keeps trailing empty parts, so "a\n" gives two lines, the second empty, and
        // the box grows by a line.
        for (String line : textData.text.split("\n", -1)) {
            // A maxWidth of 0, as before layout, turns off wrapping; a single character is never
            // split even when it is wider than the limit.
            while (maxWidth > 0 && line.length() > 1 && textData.paint.measureText(line) > maxWidth) {
                // breakText counts the characters that fit; at least one is taken so the loop
                // always makes progress. Example: if four characters fit, "abcdef" gives "abcd",
                // then "ef".
                int count = Math.max(1, textData.paint.breakText(line, true, maxWidth, null));
                lines.add(line.substring(0, count));
                line = line.substring(count);
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * The box of the text and its background before the item's matrix: x is its left edge and y
     * the first line's baseline; lines align inside it as the paint says.
     */
    static RectF textBounds(TextData textData, List<String> lines) {
        // ascent is negative, so y plus ascent is the top of the first line.
        Paint.FontMetrics metrics = textData.paint.getFontMetrics();
        float width = 0;
        for (String line : lines)
            width = Math.max(width, textData.paint.measureText(line));
        // A quarter of the text size on every side; a text size of 40 gives 10.
        float padding = textData.paint.getTextSize() / 4;
        // Example: three lines at y 100, font spacing 47 and descent 10 end at 204 before padding.
        float bottom = textData.y + (lines.size() - 1) * textData.paint.getFontSpacing() + metrics.descent;
        return new RectF(textData.x - padding, textData.y + metrics.ascent - padding, textData.x + width + padding, bottom + padding);
    }

    /** Draws the text as its view shows it, before the item's matrix, which the caller sets. */
    public static void drawText(Canvas canvas, TextData textData, int viewWidth) {
        List<String> lines = lines(textData, viewWidth);
        RectF bounds = textBounds(textData, lines);
        int background = textData.getBackgroundColor();
        // A fully transparent background draws nothing.
        if (Color.alpha(background) != 0) {
            Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(background);
            canvas.drawRect(bounds, backgroundPaint);
        }
        float padding = textData.paint.getTextSize() / 4;
        // The width of the widest line, the box without its padding.
        float width = bounds.width() - 2 * padding;
        // The alignment index over 2 gives 0, 0.5 or 1 of the width: the left edge, the middle or
        // the right edge, where the paint anchors each line. Example: a width of 200 centred draws
        // at x plus 100.
        float x = textData.x + width * AlignmentHelper.getAlignment(textData.paint) / 2f;
        float y = textData.y;
        for (String line : lines) {
            canvas.drawText(line, x, y, textData.paint);
            y += textData.paint.getFontSpacing();
        }
    }
}
