/*
 * Shows one sticker bitmap drawn through its StickerData matrix, and turns touches into changes of
 * that matrix: drags, two-finger pinches and the corner scale handle. Every effect setter clamps
 * its value and calls applyEffects, which rebuilds effectBitmap from the tinted or own bitmap and
 * then calls applyAlpha to make shownBitmap; setBitmapAlpha goes straight to applyAlpha. Drawing,
 * hit tests and the handle corners all read getSavedStickerBitmap, so they measure exactly the
 * bitmap that is shown. Selection changes go through setViewSelected, which tells the selected
 * listener before the edit-mode listener.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.bramerel.collage.musically.grid.canvas.DecorateData;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.canvas.TransformMatrix;
import com.bramerel.collage.musically.grid.squareartlibrary.BlurProcessor;

/**
 * A sticker on the canvas. It fills its container and draws its bitmap through the matrix of its
 * StickerData; a finger on the bitmap drags it, two fingers scale and rotate it, and so does the
 * scale handle at its bottom-right corner once it is selected. The delete handle at its top-left
 * corner asks before removing it. Touches that miss it go on to the views below.
 * <p>
 * Its effects (blur, motion blur, focal zoom, then the alpha) are computed on pixel arrays into the
 * bitmap it shows, rebuilt from its own bitmap, or from the tinted one once a tint is set. The
 * alpha is held in that bitmap, not in paint, so the view, the saved image and the blur eraser
 * all get it once.
 */
public class StickerView extends DecorateView implements Sticker {

    /** Called when the sticker is selected for editing and when that ends. */
    public interface EditModeListener {
        void onEditModeStarted(StickerView view);

        void onEditModeEnded(StickerView view);
    }

    /** Told when an item of the canvas is selected, so that the others can be deselected. */
    public interface TextAndStickerSelectedListener {
        void onSelected(DecorateView view);
    }

    /**
     * Decides what ACTION_MOVE does: NONE ignores moves, DRAG translates the matrix, and
     * SCALE_HANDLE and PINCH scale and rotate startMatrix about the pivot.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_SCALE_HANDLE = 2;
    private static final int TOUCH_PINCH = 3;
    /** How far, as a part of the way to the focal point, the focal zoom draws each pixel. */
    private static final float FOCAL_ZOOM_REACH = 0.2f;
    /** The most samples a motion blur or focal zoom averages for one pixel. */
    private static final int MAX_STREAK_SAMPLES = 48;

    /** Draws the bitmap, on the view and in the saved image. */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** The sticker's own bitmap. */
    protected Bitmap sourceBitmap;
    /** The bitmap a tint starts from: the sticker's own bitmap. */
    public Bitmap colorSourceBitmap;
    /** The tinted bitmap, or null without a tint. */
    private Bitmap colorBitmap;
    /**
     * Only stored and returned in this class; drawing and the effects never read it.
     */
    private int colorStickerIndex;
    /** The bitmap with its effects, before the alpha; null while there are none. */
    private Bitmap effectBitmap;
    /** The effect bitmap with the alpha: what is shown and saved; null while the same. */
    private Bitmap shownBitmap;
    /**
     * Makes the blurred copy when blurRadius is above 0; its MAX_RADIUS is the upper clamp for
     * every blur radius set here.
     */
    private BlurProcessor blurProcessor = new BlurProcessor();
    /**
     * Kept within 0 to 255 by setBitmapAlpha; at 255 applyAlpha makes no copy and shownBitmap
     * stays null.
     */
    private int bitmapAlpha = 255;
    /**
     * The effect values as the setters clamp them: blurRadius 0 to MAX_RADIUS, the motion distance
     * and angle 0 to 5, and each focal zoom value 0 to 100.
     */
    private int blurRadius;
    private float motionBlurDistance;
    private float motionBlurAngle;
    private int focalZoomHorizontal;
    private int focalZoomVertical;
    /**
     * Drawn centred on the top-left and bottom-right corners while selected; half of a handle's
     * larger side is its touch radius in hitsHandle.
     */
    private Bitmap deleteHandle;
    private Bitmap scaleHandle;
    /**
     * Holds the matrix and the left/top offset that drawing, hit tests and touches all use; never
     * null after construction.
     */
    private StickerData data;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Whether the matrix has been set, by the first layout or by setMatrix. */
    private boolean placed;
    private EditModeListener editModeListener;
    private TextAndStickerSelectedListener selectedListener;

    private int touchMode = TOUCH_NONE;
    /**
     * The matrix as it stood when a scale or pinch began; transform rebuilds from it on every
     * move, so rounding errors don't build up over a gesture.
     */
    private Matrix startMatrix = new Matrix();
    /**
     * The primary pointer of the previous event, used for drag deltas; reset to the remaining
     * finger on ACTION_POINTER_UP.
     */
    private float lastX;
    private float lastY;
    /** The point a scale or rotation turns about, and the finger's distance and angle from it. */
    private float pivotX;
    private float pivotY;
    private float startDistance;
    private float startAngle;

    /**
     * @param data the data of a sticker to show again, or null for a new one centred on the first
     * layout
     * @param resourceId the drawable the bitmap comes from, or -1; path the asset path, or null.
     * Neither is kept: the bitmap is what the sticker shows.
     */
    public StickerView(Context context, Bitmap bitmap, StickerData data, Bitmap deleteHandle,
                       Bitmap scaleHandle, int resourceId, String path) {
        super(context);
        this.sourceBitmap = bitmap;
        this.colorSourceBitmap = bitmap;
        this.deleteHandle = deleteHandle;
        this.scaleHandle = scaleHandle;
        // A null data gets a fresh StickerData with placed false, so the first layout centres it;
        // given data keeps its matrix as saved.
        this.data = data != null ? data : new StickerData();
        placed = data != null;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2f);
    }

    public void setTextAndStickerSelectedListener(TextAndStickerSelectedListener listener) {
        selectedListener = listener;
    }

    public void setStickerViewEditModeListener(EditModeListener listener) {
        editModeListener = listener;
    }

    public StickerData getStickerData() {
        return data;
    }

    @Override
    public DecorateData getData() {
        return data;
    }

    @Override
    public void setMatrix(TransformMatrix m) {
        // Copies m into the data's own matrix object; setting placed keeps the first layout from
        // recentring over it.
        data.getMatrix().set(m);
        placed = true;
        invalidate();
    }

    /** The bitmap as it is shown, drawn at (data.left, data.top) through the matrix with paint. */
    @Override
    public Bitmap getSavedStickerBitmap() {
        // Falls back through shownBitmap, effectBitmap, colorBitmap and sourceBitmap in that
        // order, so the result is null only when none is set.
        return shownBitmap != null ? shownBitmap : getEffectBitmap();
    }

    /** The bitmap with its effects but without the alpha: what the sticker eraser erases. */
    public Bitmap getEffectBitmap() {
        if (effectBitmap != null) return effectBitmap;
        return colorBitmap != null ? colorBitmap : sourceBitmap;
    }

    /** Replaces the sticker's own bitmap, which a tint then starts from; the tint is dropped. */
    public void setStickerSource(Bitmap bitmap) {
        sourceBitmap = bitmap;
        colorSourceBitmap = bitmap;
        // The old tint was made from the previous bitmap, so keeping it would show a stale image.
        colorBitmap = null;
        applyEffects();
    }

    /** Shows the tinted bitmap, of the sticker's size; the effects apply on top of it. */
    public void setColorBitmap(Bitmap bitmap) {
        colorBitmap = bitmap;
        applyEffects();
    }

    public void setColorStickerIndex(int index) {
        colorStickerIndex = index;
    }

    public int getColorStickerIndex() {
        return colorStickerIndex;
    }

    /** The opacity, 0 to 255, held in the shown bitmap; the effects are not computed again. */
    public void setBitmapAlpha(int alpha) {
        // Clamped first: 300 becomes 255 and -5 becomes 0.
        bitmapAlpha = Math.max(0, Math.min(255, alpha));
        applyAlpha();
    }

    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    /** A blur of radius 0 (none) to 25. */
    public void setBlurSticker(int radius) {
        blurRadius = Math.max(0, Math.min(BlurProcessor.MAX_RADIUS, radius));
        applyEffects();
    }

    public int getBlurSticker() {
        return blurRadius;
    }

    /**
     * A blur along one direction, each value 0.0 to 5.0 (the bars' tenths): the distance up to a
     * fifth of the bitmap's longer side, the angle up to 180 degrees from the horizontal. Distance
     * 0 is none.
     */
    public void setMotionBlur(float distance, float angle) {
        // Both values share the 0 to 5 range; applyEffects turns the distance into pixels and the
        // angle into degrees.
        motionBlurDistance = Math.max(0f, Math.min(5f, distance));
        motionBlurAngle = Math.max(0f, Math.min(5f, angle));
        applyEffects();
    }

    public float getMotionBlurDistance() {
        return motionBlurDistance;
    }

    public float getMotionBlurAngle() {
        return motionBlurAngle;
    }

    /**
     * A zoom blur toward the focal point at horizontal and vertical percent (the bars' 0 to 100)
     * of the bitmap's width and height. Both 0 is none.
     */
    public void setFocalZoom(int horizontal, int vertical) {
        focalZoomHorizontal = Math.max(0, Math.min(100, horizontal));
        focalZoomVertical = Math.max(0, Math.min(100, vertical));
        applyEffects();
    }

    public int getFocalZoomHorizontal() {
        return focalZoomHorizontal;
    }

    public int getFocalZoomVertical() {
        return focalZoomVertical;
    }

    /**
     * Sets the five effect values at once, as the bars hold them: the blur radius, the motion
     * blur's distance and angle in tenths, the focal zoom's horizontal and vertical. Zeros reset
     * them.
     */
    public void setEffects(int blur, int motionDistance, int motionAngle, int focalHorizontal,
                           int focalVertical) {
        blurRadius = Math.max(0, Math.min(BlurProcessor.MAX_RADIUS, blur));
        // The bars give tenths: 35 becomes 3.5, and anything above 50 clamps to 5.
        motionBlurDistance = Math.max(0f, Math.min(5f, motionDistance / 10f));
        motionBlurAngle = Math.max(0f, Math.min(5f, motionAngle / 10f));
        focalZoomHorizontal = Math.max(0, Math.min(100, focalHorizontal));
        focalZoomVertical = Math.max(0, Math.min(100, focalVertical));
        applyEffects();
    }

    /** Rebuilds the effect bitmap from the tinted or own bitmap, then the shown one. */
    private void applyEffects() {
        // Cleared first so that getEffectBitmap returns the tinted or own bitmap as the base;
        // earlier results are never blurred again, so effects don't stack.
        effectBitmap = null;
        Bitmap base = getEffectBitmap();
        boolean motion = motionBlurDistance > 0;
        boolean zoom = focalZoomHorizontal != 0 || focalZoomVertical != 0;
        // With no base or with every effect off, effectBitmap stays null and the base is shown as
        // it is.
        if (base != null && (blurRadius > 0 || motion || zoom)) {
            // The blur runs first, so motion blur and zoom streak the already blurred pixels.
            Bitmap result = blurRadius > 0 ? blurProcessor.blur(getContext(), base, blurRadius) : base;
            if (motion || zoom) {
                int w = result.getWidth();
                int h = result.getHeight();
                int[] pixels = new int[w * h];
                result.getPixels(pixels, 0, w, 0, 0, w, h);
                if (motion) {
                    // A fifth of the longer side at distance 5: distance 2.5 on a 200x100 bitmap
                    // gives 2.5 * 200 / 25 = 20 pixels.
                    float length = motionBlurDistance * Math.max(w, h) / 25f;
                    // Each unit is 36 degrees, so 0 to 5 spans 0 to 180; 2.5 gives 90 degrees, a
                    // vertical streak.
                    double angle = Math.toRadians(motionBlurAngle * 36f);
                    pixels = streak(pixels, w, h, (float) (length * Math.cos(angle)),
                            (float) (length * Math.sin(angle)), false);
                }
                // Runs after the motion blur, on its output, when both are set.
                if (zoom) {
                    // The percentages become pixel positions: 50 on a 200-wide bitmap gives 0.5 *
                    // 199 = 99.5.
                    pixels = streak(pixels, w, h, focalZoomHorizontal / 100f * (w - 1),
                            focalZoomVertical / 100f * (h - 1), true);
                }
                // The streaked pixels go into a new bitmap rather than back into result, so the
                // base bitmap is never written.
                result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                result.setPixels(pixels, 0, w, 0, 0, w, h);
            }
            effectBitmap = result;
        }
        // Runs on every path, so shownBitmap always follows the current effect bitmap.
        applyAlpha();
    }

    /** Makes the shown bitmap: the effect bitmap with each pixel's alpha scaled by the alpha. */
    private void applyAlpha() {
        // Cleared so that at alpha 255 getSavedStickerBitmap falls back to the effect bitmap.
        shownBitmap = null;
        Bitmap bitmap = getEffectBitmap();
        if (bitmap != null && bitmapAlpha < 255) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                // Only the alpha byte changes. For example, a pixel alpha of 200 at bitmapAlpha
                // 128 gives 200 * 128 / 255 = 100 with integer division.
                int a = (pixels[i] >>> 24) * bitmapAlpha / 255;
                pixels[i] = (a << 24) | (pixels[i] & 0xFFFFFF);
            }
            shownBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            shownBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        // Runs even when no copy was made, so a change back to 255 or a new effect bitmap is
        // redrawn.
        invalidate();
    }

    /**
     * Averages each pixel over samples on a line: for a motion blur the line (x, y) spans, centred
     * on the pixel; for a zoom the line from the pixel a part of the way toward the point (x, y).
     * Colours are weighted by their alpha; samples off the bitmap count as transparent.
     */
    private static int[] streak(int[] src, int w, int h, float x, float y, boolean zoom) {
        // Written to a separate array so every sample reads the unchanged source pixels.
        int[] out = new int[src.length];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // For a zoom, each pixel's reach is a fifth of its offset to the focal point. A
                // pixel at x 0 with the focal x at 100 streaks 20 pixels toward it, and a pixel on
                // the focal point samples only itself.
                float dx = zoom ? (x - px) * FOCAL_ZOOM_REACH : x;
                float dy = zoom ? (y - py) * FOCAL_ZOOM_REACH : y;
                // A motion streak is centred on the pixel, reaching dx/2 either way; a zoom streak
                // starts at the pixel.
                float startX = zoom ? px : px - dx / 2f;
                float startY = zoom ? py : py - dy / 2f;
                // The streak's length in whole pixels, capped at MAX_STREAK_SAMPLES, plus one, so
                // a zero-length streak still takes one sample.
                int n = Math.min(MAX_STREAK_SAMPLES, (int) Math.hypot(dx, dy)) + 1;
                long a = 0, r = 0, g = 0, b = 0;
                for (int i = 0; i < n; i++) {
                    // The samples sit at the middles of n equal parts of the line.
                    float t = (i + 0.5f) / n;
                    int sx = Math.round(startX + dx * t);
                    int sy = Math.round(startY + dy * t);
                    // Off-bitmap samples are skipped but still counted in n, so they thin the
                    // alpha at the edges.
                    if (sx < 0 || sy < 0 || sx >= w || sy >= h) continue;
                    int c = src[sy * w + sx];
                    int ca = c >>> 24;
                    a += ca;
                    r += ((c >> 16) & 0xFF) * ca;
                    g += ((c >> 8) & 0xFF) * ca;
                    b += (c & 0xFF) * ca;
                }
                // The alpha is averaged over all n samples, while the colours are averaged by
                // alpha weight, so transparent samples fade a pixel without darkening it. For
                // example, one opaque red sample and one off-bitmap sample give alpha 127 and red
                // 255.
                out[py * w + px] = a == 0 ? 0
                        : (int) ((a / n) << 24 | (r / a) << 16 | (g / a) << 8 | (b / a));
            }
        }
        return out;
    }

    /**
     * Selecting tells the selected listener first, so that a sticker selected before ends its
     * edit mode before this one starts its own.
     */
    public void setViewSelected(boolean selected) {
        // A call with the current state does nothing, so the listeners are never told twice.
        if (isSelected() == selected) return;
        setSelected(selected);
        if (selected) {
            if (selectedListener != null) selectedListener.onSelected(this);
            if (editModeListener != null) editModeListener.onEditModeStarted(this);
        } else if (editModeListener != null) {
            editModeListener.onEditModeEnded(this);
        }
        // Redraws to show or hide the border and handles.
        invalidate();
    }

    @Override
    public void setDecorateViewSelected(boolean isSelected) {
        setViewSelected(isSelected);
    }

    /** A removed sticker ends its edit mode. */
    @Override
    public void onRemoved() {
        setViewSelected(false);
    }

    /** Whether the point of the view falls on the bitmap. */
    @Override
    public boolean containsPoint(float x, float y) {
        Bitmap bitmap = getSavedStickerBitmap();
        Matrix inverse = new Matrix();
        // A matrix that can't be inverted, as at zero scale, counts as a miss.
        if (bitmap == null || !data.getMatrix().invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        // The bitmap is drawn at (left, top) inside the matrix space, so that offset comes off
        // after the inverse mapping.
        float bx = point[0] - data.left;
        float by = point[1] - data.top;
        // The test is half-open: x equal to the width is outside.
        return bx >= 0 && by >= 0 && bx < bitmap.getWidth() && by < bitmap.getHeight();
    }

    /** The bitmap's corners on the view: top-left, top-right, bottom-right, bottom-left. */
    float[] getCorners() {
        // Expects a bitmap to be present; onDraw and onTouchEvent return before calling here when
        // there is none.
        Bitmap bitmap = getSavedStickerBitmap();
        float right = data.left + bitmap.getWidth();
        float bottom = data.top + bitmap.getHeight();
        float[] corners = {data.left, data.top, right, data.top, right, bottom, data.left, bottom};
        // Maps through the same matrix as onDraw, giving view coordinates for the border and the
        // handle hit tests.
        data.getMatrix().mapPoints(corners);
        return corners;
    }

    /** Whether the point falls on a handle drawn centred at (cx, cy). */
    private static boolean hitsHandle(Bitmap handle, float cx, float cy, float x, float y) {
        // The handle is hit within a circle whose radius is half of its larger side.
        float radius = Math.max(handle.getWidth(), handle.getHeight()) / 2f;
        return Math.hypot(x - cx, y - cy) <= radius;
    }

    /** Centres the bitmap on the first layout, scaled down to half the view's shorter side. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap bitmap = getSavedStickerBitmap();
        // Runs once only: after that, placed keeps later size changes and given data from moving
        // the sticker.
        if (placed || bitmap == null || w == 0 || h == 0) return;
        // A bitmap is scaled down but never up. On a 1080x1920 view, an 800x400 bitmap gets min(1,
        // 540 / 800) = 0.675, and a 200x200 bitmap gets 1.
        float scale = Math.min(1f, Math.min(w, h) / 2f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = data.getMatrix();
        matrix.setScale(scale, scale);
        // Centres the scaled size in the view; the translation comes after the scale, so it is in
        // view pixels.
        matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
        placed = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getSavedStickerBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.save();
        // Concatenated inside save/restore, so the border and handles below are drawn in plain
        // view coordinates.
        canvas.concat(data.getMatrix());
        canvas.drawBitmap(bitmap, data.left, data.top, paint);
        canvas.restore();
        if (!isSelected()) return;
        float[] c = getCorners();
        // (i + 2) % 8 wraps the last edge from the bottom-left corner back to the top-left.
        for (int i = 0; i < 8; i += 2) {
            canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
        }
        // The handles are drawn upright, without paint, so a rotated or faded sticker doesn't turn
        // or fade them.
        canvas.drawBitmap(deleteHandle, c[0] - deleteHandle.getWidth() / 2f, c[1] - deleteHandle.getHeight() / 2f, null);
        canvas.drawBitmap(scaleHandle, c[4] - scaleHandle.getWidth() / 2f, c[5] - scaleHandle.getHeight() / 2f, null);
    }

    /** Starts a scale and rotation about (px, py) from the point (x, y). */
    private void startTransform(int mode, float px, float py, float x, float y) {
        touchMode = mode;
        pivotX = px;
        pivotY = py;
        // The finger's distance and angle from the pivot at the start; transform divides by this
        // distance and subtracts this angle.
        startDistance = (float) Math.hypot(x - px, y - py);
        startAngle = (float) Math.toDegrees(Math.atan2(y - py, x - px));
        startMatrix.set(data.getMatrix());
    }

    /** Scales and rotates the starting matrix as the point (x, y) moved, then moves it by (dx, dy). */
    private void transform(float x, float y, float dx, float dy) {
        // A start on the pivot itself gives a zero distance, which would divide by zero, so the
        // matrix is left as it is.
        if (startDistance <= 0) return;
        // For example, a finger that moves from 100 to 150 pixels from the pivot gives scale 1.5.
        float scale = (float) Math.hypot(x - pivotX, y - pivotY) / startDistance;
        float angle = (float) Math.toDegrees(Math.atan2(y - pivotY, x - pivotX)) - startAngle;
        Matrix matrix = data.getMatrix();
        // Rebuilt from startMatrix each time, so the scale and angle are totals since the start,
        // not steps.
        matrix.set(startMatrix);
        matrix.postScale(scale, scale, pivotX, pivotY);
        matrix.postRotate(angle, pivotX, pivotY);
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without a bitmap the touch isn't consumed and goes on to the views below.
                if (getSavedStickerBitmap() == null) return false;
                float[] c = getCorners();
                // The handles answer only while selected, and the delete handle is checked first,
                // so it wins where the two overlap.
                if (isSelected() && hitsHandle(deleteHandle, c[0], c[1], x, y)) {
                    // With mode NONE, the moves of this gesture change nothing after the delete
                    // prompt.
                    touchMode = TOUCH_NONE;
                    confirmDelete(getContext(), this);
                } else if (isSelected() && hitsHandle(scaleHandle, c[4], c[5], x, y)) {
                    // The pivot is the middle of the top-left and bottom-right corners, the
                    // bitmap's centre on the view, so the handle turns the sticker about its
                    // centre.
                    startTransform(TOUCH_SCALE_HANDLE, (c[0] + c[4]) / 2f, (c[1] + c[5]) / 2f, x, y);
                } else if (containsPoint(x, y)) {
                    touchMode = TOUCH_DRAG;
                    setViewSelected(true);
                } else {
                    // Returning false on the down event passes the whole gesture on to the views
                    // below.
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only from a drag and only at exactly two fingers; a second finger
                // during a handle scale is ignored.
                if (touchMode == TOUCH_DRAG && event.getPointerCount() == 2) {
                    float x1 = event.getX(1);
                    float y1 = event.getY(1);
                    // The second finger's distance and angle from the middle stand for the pinch's.
                    startTransform(TOUCH_PINCH, (x + x1) / 2f, (y + y1) / 2f, x1, y1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == TOUCH_DRAG) {
                    data.getMatrix().postTranslate(x - lastX, y - lastY);
                } else if (touchMode == TOUCH_SCALE_HANDLE) {
                    transform(x, y, 0, 0);
                } else if (touchMode == TOUCH_PINCH && event.getPointerCount() >= 2) {
                    // The pivot is kept where the pinch began. The second finger's offset from the
                    // current midpoint, added to that pivot, gives the scale and angle, and the
                    // midpoint's drift becomes the translation.
                    float midX = (x + event.getX(1)) / 2f;
                    float midY = (y + event.getY(1)) / 2f;
                    transform(pivotX + event.getX(1) - midX, pivotY + event.getY(1) - midY,
                            midX - pivotX, midY - pivotY);
                }
                // Redraws on every move, even in mode NONE.
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays drags on from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                touchMode = TOUCH_DRAG;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                // Returns here so that lastX and lastY keep the remaining finger rather than index
                // 0, which may be the finger that lifted.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                // A cancel also reports the data, so whatever moved so far is passed on.
                if (touchUpListener != null) touchUpListener.onTouchUp(getData());
                break;
        }
        // Stored after every other event, so the next move's drag delta is measured from here.
        lastX = x;
        lastY = y;
        return true;
    }
}
