/*
 * Keeps three full-size pixel arrays (the base, the optional blurred copy and the result) plus a
 * one-byte-per-pixel mask, and the shown bitmap is a copy of the result. In paint mode, a touch is
 * mapped through the inverse of the view's matrix into bitmap pixels. stamp then lowers or raises
 * mask bytes along the finger's path, and compose rebuilds only the touched rectangle of the
 * result and pushes it into the shown bitmap. Each ACTION_DOWN saves a copy of the mask, and the
 * undo click restores it and recomposes everything. In zoom state the same touches change the
 * matrix instead, which onDraw applies to both bitmaps.
 */
package app.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.collage.musically.grid.squareartlibrary.BlurProcessor;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Shows the base bitmap through the view's matrix and lets the finger draw an alpha mask over it.
 * In blur mode the mask says where the blurred copy covers the photo: strokes erase it, so the
 * sharp photo shows there, and restore strokes paint the blur back. In the other mode the mask is
 * the base's own alpha: strokes erase the base to transparency and restore brings it back. Strokes
 * are stamped into the mask and the result composed on pixel arrays.
 */
public class EraserView extends View {

    /** Hears whether a stroke can be undone. */
    public interface OnUndoStateListener {
        void onUndoStateChanged(boolean canUndo);
    }

    /**
     * Undo keeps at most this many mask copies, each one byte per bitmap pixel.
     */
    private static final int MAX_UNDO = 10;

    private final Bitmap base;
    private final Bitmap overlay;
    private final int width;
    private final int height;
    private final int[] basePixels;
    /** The blurred copy in blur mode, else null. */
    private int[] blurPixels;
    /** 255 where the blur (or the base) stays, 0 where it is erased. */
    private byte[] mask;
    /**
     * Always holds the composed image for the whole bitmap; shown and getOriginalBitmap are both
     * made from it.
     */
    private final int[] resultPixels;
    private final Bitmap shown;
    private final BlurProcessor processor = new BlurProcessor();

    /**
     * Maps bitmap pixels to view pixels; touches go through its inverse, and stamp reads its
     * scale.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    /**
     * The newest copy is at the front: push adds there, pop takes from there, and removeLast drops
     * the oldest.
     */
    private final ArrayDeque<byte[]> undoStack = new ArrayDeque<>();
    private OnUndoStateListener undoStateListener;

    private int strokeWidth = 50;
    private int hardness = 50;
    private boolean restore;
    private boolean stateZoom;
    private int mode = 1;

    /**
     * Shared by painting and zooming: in paint mode they hold the last stamped point in bitmap
     * pixels, in zoom mode the last midpoint in view pixels. gestureRestarted keeps one from being
     * read as the other.
     */
    private float lastX, lastY;
    private float lastSpread;
    private boolean gestureRestarted;

    private final OnClickListener undoClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            undo();
        }
    };

    /** With blur true, strokes erase a blurred copy of the base (blur strength 10 at start). */
    public EraserView(Context context, Bitmap base, boolean blur) {
        this(context, base, null, blur);
    }

    /** Strokes erase the base itself; the overlay, when given, is shown beneath it. */
    public EraserView(Context context, Bitmap base, Bitmap overlay) {
        this(context, base, overlay, false);
    }

    private EraserView(Context context, Bitmap base, Bitmap overlay, boolean blur) {
        super(context);
        this.base = base;
        this.overlay = overlay;
        width = base.getWidth();
        height = base.getHeight();
        basePixels = new int[width * height];
        base.getPixels(basePixels, 0, width, 0, 0, width, height);
        mask = new byte[width * height];
        // All 255 at start, so the blurred copy, or the base, shows everywhere until a stroke
        // erases it.
        Arrays.fill(mask, (byte) 255);
        resultPixels = new int[width * height];
        shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (blur) {
            // Allocated before setBlurBitmap, which returns early while the array is null and
            // would then skip the first compose.
            blurPixels = new int[width * height];
            setBlurBitmap(10);
        } else {
            compose(0, 0, width, height);
        }
    }

    /** Remakes the blurred copy at the given strength (0..25); only in blur mode. */
    public void setBlurBitmap(int strength) {
        if (blurPixels == null) {
            return;
        }
        Bitmap blurred = processor.blur(getContext(), base, strength);
        // The pixels are copied into blurPixels and the bitmap is recycled at once, so only the
        // array is kept.
        blurred.getPixels(blurPixels, 0, width, 0, 0, width, height);
        blurred.recycle();
        compose(0, 0, width, height);
    }

    /** The brush's width in view pixels. */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /** The brush's hardness, 0..100: the share of its radius that is fully covered. */
    public void setBlurRadius(int hardness) {
        this.hardness = hardness;
    }

    public void setRestore(boolean restore) {
        this.restore = restore;
    }

    /** While true, touches pan and pinch-zoom the view's matrix instead of painting. */
    public void setStateZoom(boolean stateZoom) {
        this.stateZoom = stateZoom;
        // Makes the next zoom move only record its start, instead of panning from the last painted
        // point, which is in bitmap pixels.
        gestureRestarted = true;
    }

    public int getMode() {
        return mode;
    }

    /** Mode 1 shows the result and takes strokes; mode 2 shows the untouched base and takes none. */
    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setScale(float scale) {
        // setScale replaces the whole matrix and drops any translation; setTranslate adds to it,
        // so it has to be called after.
        matrix.setScale(scale, scale);
        invalidate();
    }

    public void setTranslate(float translateX) {
        matrix.postTranslate(translateX, 0);
        invalidate();
    }

    /** Places the bitmap offsetY below the view's top, unscaled. */
    public void setCanvasMatrix(float offsetY) {
        // Replaces the whole matrix too, dropping any scale and earlier translation.
        matrix.setTranslate(0, offsetY);
        invalidate();
    }

    public OnClickListener getOnUndoClick() {
        return undoClick;
    }

    public void setOnUndoStateListener(OnUndoStateListener listener) {
        this.undoStateListener = listener;
    }

    /** The result at the base's size. */
    public Bitmap getOriginalBitmap() {
        return Bitmap.createBitmap(resultPixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The mask at the base's size: white, opaque where kept and transparent where erased. */
    public Bitmap getMaskBitmap() {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Example: a mask byte of 128 gives 0x80FFFFFF, white at half alpha.
            pixels[i] = ((mask[i] & 0xff) << 24) | 0xffffff;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Frees the shown bitmap and the blur's work arrays; the base stays its owner's. */
    public void release() {
        shown.recycle();
        processor.release();
        undoStack.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        if (overlay != null) {
            // The overlay is drawn first, so it shows only where the shown bitmap is transparent,
            // as after erasing in base mode.
            canvas.drawBitmap(overlay, 0, 0, null);
        }
        canvas.drawBitmap(mode == 2 ? base : shown, 0, 0, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == 2) {
            // Returning false leaves the touch unhandled, so the rest of this gesture is not
            // delivered here.
            return false;
        }
        if (stateZoom) {
            zoom(event);
            return true;
        }
        float[] point = {event.getX(), event.getY()};
        // Recomputed on every event, because zooming or the setters may have changed the matrix
        // since the last one.
        matrix.invert(inverse);
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The copy is taken before the first stamp, so one undo takes back the whole
                // stroke from down to up.
                undoStack.push(mask.clone());
                if (undoStack.size() > MAX_UNDO) {
                    undoStack.removeLast();
                }
                notifyUndoState();
                // A zero-length segment stamps one round dab at the touch point.
                stamp(point[0], point[1], point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                stamp(lastX, lastY, point[0], point[1]);
                break;
            // Up, cancel and extra fingers neither stamp nor move the last point; the next
            // ACTION_DOWN starts fresh.
            default:
                return true;
        }
        lastX = point[0];
        lastY = point[1];
        return true;
    }

    /**
     * One finger pans; two pinch-zoom about their midpoint. A finger going down or up restarts the
     * gesture, so the midpoint doesn't jump.
     */
    private void zoom(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_MOVE) {
            gestureRestarted = true;
            return;
        }
        int count = event.getPointerCount();
        float midX = 0, midY = 0;
        for (int i = 0; i < count; i++) {
            midX += event.getX(i) / count;
            midY += event.getY(i) / count;
        }
        // One finger gives a spread of 0, which skips the scaling below, so a lone finger only
        // pans.
        float spread = count > 1 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
        if (!gestureRestarted) {
            // Example: the midpoint moving from (100, 100) to (110, 95) pans by (10, -5); a spread
            // growing from 100 to 150 then zooms by 1.5 about the new midpoint.
            matrix.postTranslate(midX - lastX, midY - lastY);
            if (spread > 0 && lastSpread > 0) {
                matrix.postScale(spread / lastSpread, spread / lastSpread, midX, midY);
            }
            invalidate();
        }
        gestureRestarted = false;
        lastX = midX;
        lastY = midY;
        lastSpread = spread;
    }

    /**
     * Stamps the brush along the segment, in bitmap pixels: full cover within the hard part of the
     * radius, fading to none at its edge. Erasing keeps the lower mask value, restoring the higher.
     */
    private void stamp(float x0, float y0, float x1, float y1) {
        // The brush width is in view pixels; dividing by the matrix's scale turns it into bitmap
        // pixels. Example: width 50 at scale 2 gives a radius of 12.5 bitmap pixels.
        float radius = strokeWidth / 2f / matrix.mapRadius(1f);
        // With hardness 50, that radius of 12.5 has a hard part of 6.25; hardness is clamped to
        // 0..100 here.
        float hard = radius * Math.max(0, Math.min(100, hardness)) / 100f;
        int left = Math.max(0, (int) Math.floor(Math.min(x0, x1) - radius));
        int top = Math.max(0, (int) Math.floor(Math.min(y0, y1) - radius));
        // The +1 and the clamping keep the box over every pixel whose centre may fall inside the
        // radius, without leaving the bitmap; a stroke wholly off the bitmap leaves an empty box.
        int right = Math.min(width, (int) Math.ceil(Math.max(x0, x1) + radius) + 1);
        int bottom = Math.min(height, (int) Math.ceil(Math.max(y0, y1) + radius) + 1);
        if (left >= right || top >= bottom) {
            return;
        }
        float dx = x1 - x0, dy = y1 - y0;
        float length2 = dx * dx + dy * dy;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                float px = x + 0.5f - x0, py = y + 0.5f - y0;
                // t is the pixel centre's projection onto the segment, clamped to its ends, so
                // distance is measured to the segment's nearest point. A tap has length2 0 and
                // measures from the point itself.
                float t = length2 == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / length2));
                float distance = (float) Math.hypot(px - t * dx, py - t * dy);
                if (distance >= radius) {
                    continue;
                }
                // Example with radius 12.5 and hard 6.25: distance 9.375 gives cover 0.5 and
                // stroke 128, so erasing caps the byte at 127 and restoring raises it to at least
                // 128. When hard equals radius, every pixel reached takes the first branch, so the
                // division never sees zero.
                float cover = distance <= hard ? 1f : (radius - distance) / (radius - hard);
                int i = y * width + x;
                int alpha = mask[i] & 0xff;
                int stroke = Math.round(255 * cover);
                // Taking the min or the max means that passing over the same pixels again, within
                // or across strokes, never loses coverage already reached.
                mask[i] = (byte) (restore ? Math.max(alpha, stroke) : Math.min(alpha, 255 - stroke));
            }
        }
        compose(left, top, right, bottom);
    }

    /** Brings back the mask from before the last stroke. */
    private void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        // The stored copy replaces the mask array outright, and nothing newer is kept, so an undo
        // cannot be redone.
        mask = undoStack.pop();
        compose(0, 0, width, height);
        notifyUndoState();
    }

    private void notifyUndoState() {
        if (undoStateListener != null) {
            undoStateListener.onUndoStateChanged(!undoStack.isEmpty());
        }
    }

    /**
     * Composes the region from the pixel arrays: in blur mode the blurred copy mixed over the
     * photo by the mask, else the base with the mask as its alpha.
     */
    private void compose(int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int i = y * width + x;
                int m = mask[i] & 0xff;
                int c = basePixels[i];
                if (blurPixels != null) {
                    int b = blurPixels[i];
                    int mixed = 0;
                    for (int shift = 0; shift < 32; shift += 8) {
                        int from = (c >>> shift) & 0xff;
                        // Each of the four bytes, alpha included, moves from the base's value
                        // towards the blur's by m/255. Example: base 100, blur 200 and m 128 give
                        // 100 + 100 * 128 / 255 = 150.
                        mixed |= (from + (((b >>> shift) & 0xff) - from) * m / 255) << shift;
                    }
                    resultPixels[i] = mixed;
                } else {
                    // Only the alpha byte is scaled and the colour is kept: alpha 255 with m 128
                    // gives 128.
                    resultPixels[i] = (((c >>> 24) * m / 255) << 24) | (c & 0xffffff);
                }
            }
        }
        // An offset of top * width + left with a stride of width copies just the rectangle, from
        // the same place in the array as in the bitmap.
        shown.setPixels(resultPixels, top * width + left, width, left, top, right - left, bottom - top);
        invalidate();
    }
}
