/*
 * Copies the sticker's effect bitmap into pixel arrays, erases from them on touch, and draws the
 * working bitmap through the sticker's matrix with the sticker's alpha in paint. A touch-down
 * inverts the matrix and converts the stroke's width and blur into bitmap pixels. Each move maps
 * the point and erases the segment from the last point, working from before and coverage. Touch-up
 * commits the stroke, clears redo and copies pixels into before, so the next stroke erases on top.
 * Undo and redo rebuild everything from original by replay.
 */
package com.bramerel.collage.musically.grid.stickerlibrary.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.collage.musically.grid.stickerlibrary.StickerData;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Erases a sticker by finger strokes. It fills the frame the editor lays over the sticker canvas
 * and draws the sticker where it stands, through its matrix and with the alpha it had, while the
 * editor hides the sticker. A stroke clears the alpha of the bitmap's pixels under it: fully within
 * the stroke width, fading over the blur radius at its edge. Undo and redo replay the strokes from
 * the bitmap the eraser started with.
 */
public class EraserView extends View {

    /** Told whether undo and redo can be used, after each stroke, undo and redo. */
    public interface UndoRedoListener {
        void onUndoEnabled();

        void onUndoDisabled();

        void onRedoEnabled();

        void onRedoDisabled();
    }

    /** A stroke in bitmap pixels: its points as x, y pairs, its width and blur radius. */
    private static class Stroke {
        /**
         * The points are in bitmap pixels, already offset by data.left and data.top.
         */
        final List<float[]> points = new ArrayList<>();
        float width;
        float blur;
    }

    private final StickerData data;
    /**
     * Applied only through paint, so pixels and getSourceBitmap never hold it.
     */
    private final int bitmapAlpha;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int width;
    private final int height;
    private final Bitmap bitmap;
    /** The pixels as the eraser got them, as they stood before the current stroke, and shown. */
    private final int[] original;
    /**
     * The pixels as they stood when the current stroke began; erase always computes from these,
     * never from pixels.
     */
    private final int[] before;
    private final int[] pixels;
    /** How much the current stroke erases of each pixel, 0 to 1. */
    private final float[] coverage;
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * The redo stack; any new stroke clears it.
     */
    private final List<Stroke> undone = new ArrayList<>();
    /**
     * Null between gestures; events that arrive without a started stroke are refused.
     */
    private Stroke stroke;
    /** Maps the current stroke's touch points into the sticker's bitmap. */
    private final Matrix inverse = new Matrix();
    /**
     * Defaults in view pixels, converted into bitmap pixels at each touch-down.
     */
    private float strokeWidth = 40;
    private float blurRadius = 10;
    private UndoRedoListener listener;

    /** Takes the sticker's bitmap with its effects, and its alpha before the editor hides it. */
    public EraserView(Context context, StickerView sticker) {
        super(context);
        data = sticker.getStickerData();
        bitmapAlpha = sticker.getBitmapAlpha();
        paint.setAlpha(bitmapAlpha);
        Bitmap source = sticker.getEffectBitmap();
        width = source.getWidth();
        height = source.getHeight();
        original = new int[width * height];
        source.getPixels(original, 0, width, 0, 0, width, height);
        // Separate copies, so original stays untouched for replay.
        before = original.clone();
        pixels = original.clone();
        coverage = new float[width * height];
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void setUndoRedoStageChangeListener(UndoRedoListener listener) {
        this.listener = listener;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /** The stroke's width in view pixels. */
    public void setStrokeWidth(float strokeWidth) {
        // Takes effect from the next touch-down, where it is converted.
        this.strokeWidth = strokeWidth;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    /** The width, in view pixels, over which a stroke's edge fades. */
    public void setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
    }

    /** The sticker's alpha when the eraser opened. */
    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    /** A new bitmap of the sticker's size with the strokes erased. */
    public Bitmap getSourceBitmap() {
        // A new bitmap on each call, so later strokes don't change one already handed out.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public void undo() {
        // With nothing to undo, there is no replay and the listener is not told.
        if (strokes.isEmpty()) return;
        undone.add(strokes.remove(strokes.size() - 1));
        replay();
    }

    public void redo() {
        if (undone.isEmpty()) return;
        strokes.add(undone.remove(undone.size() - 1));
        replay();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(data.getMatrix());
        canvas.drawBitmap(bitmap, data.left, data.top, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A matrix that can't be inverted ends the gesture here, before any stroke is made.
            if (!data.getMatrix().invert(inverse)) return false;
            stroke = new Stroke();
            // For example, a sticker shown at twice its size turns a 40-pixel view width into 20
            // bitmap pixels.
            stroke.width = inverse.mapRadius(strokeWidth);
            stroke.blur = inverse.mapRadius(blurRadius);
            // Cleared for each stroke, so only the segments of this stroke take the maximum.
            Arrays.fill(coverage, 0f);
        }
        if (stroke == null) return false;
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            // Matches onDraw, which draws the bitmap at (left, top) inside the matrix space.
            point[0] -= data.left;
            point[1] -= data.top;
            // The first point pairs with itself, so a tap erases a round dot.
            float[] last = stroke.points.isEmpty() ? point : stroke.points.get(stroke.points.size() - 1);
            stroke.points.add(point);
            erase(stroke, last, point);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            strokes.add(stroke);
            undone.clear();
            stroke = null;
            // Commits the stroke: the next stroke starts from these pixels.
            System.arraycopy(pixels, 0, before, 0, pixels.length);
            notifyUndoRedo();
        }
        return true;
    }

    /**
     * Erases the segment from a to b of the stroke: each pixel's alpha is that of before, less the
     * most any segment of the stroke covers it, so a stroke crossing itself erases no deeper.
     */
    private void erase(Stroke s, float[] a, float[] b) {
        float half = s.width / 2f;
        // The bounding box grows by half the width plus the blur, clamped to the bitmap.
        float reach = half + s.blur;
        int left = Math.max(0, (int) Math.floor(Math.min(a[0], b[0]) - reach));
        int right = Math.min(width - 1, (int) Math.ceil(Math.max(a[0], b[0]) + reach));
        int top = Math.max(0, (int) Math.floor(Math.min(a[1], b[1]) - reach));
        int bottom = Math.min(height - 1, (int) Math.ceil(Math.max(a[1], b[1]) + reach));
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float length2 = dx * dx + dy * dy;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                float cx = x + 0.5f - a[0];
                float cy = y + 0.5f - a[1];
                // The pixel centre is projected onto the segment, with t clamped to 0..1; a
                // zero-length segment measures from a.
                float t = length2 == 0 ? 0 : Math.max(0, Math.min(1, (cx * dx + cy * dy) / length2));
                float d = (float) Math.hypot(cx - t * dx, cy - t * dy);
                // With blur, the coverage ramps linearly: 1 at d = half - blur, 0.5 at d = half,
                // and 0 at half + blur. For example, half 20 and blur 10 give 0.75 at d 15 and
                // 0.25 at d 25.
                float c = s.blur <= 0 ? (d <= half ? 1f : 0f)
                        : Math.max(0f, Math.min(1f, 0.5f + (half - d) / (2f * s.blur)));
                int i = y * width + x;
                // Coverage only ever rises, so the deepest cut of the stroke wins.
                if (c > coverage[i]) {
                    coverage[i] = c;
                    // For example, alpha 255 at coverage 0.75 gives round(63.75) = 64; the colour
                    // bytes are kept.
                    int alpha = Math.round((before[i] >>> 24) * (1f - c));
                    pixels[i] = (alpha << 24) | (before[i] & 0xFFFFFF);
                }
            }
        }
    }

    /** Erases the kept strokes again from the original pixels and shows the result. */
    private void replay() {
        System.arraycopy(original, 0, pixels, 0, pixels.length);
        for (Stroke s : strokes) {
            // Each stroke starts from the result of the ones before it, as it did when drawn live.
            System.arraycopy(pixels, 0, before, 0, pixels.length);
            Arrays.fill(coverage, 0f);
            for (int i = 0; i < s.points.size(); i++) {
                // Index 0 pairs the first point with itself, just like the live dot.
                erase(s, s.points.get(Math.max(0, i - 1)), s.points.get(i));
            }
        }
        // Leaves before equal to the replayed pixels, so the next live stroke builds on them.
        System.arraycopy(pixels, 0, before, 0, pixels.length);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        invalidate();
        notifyUndoRedo();
    }

    private void notifyUndoRedo() {
        if (listener == null) return;
        if (strokes.isEmpty()) listener.onUndoDisabled();
        else listener.onUndoEnabled();
        if (undone.isEmpty()) listener.onRedoDisabled();
        else listener.onRedoEnabled();
    }
}
