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

/**
 * A sticker on the canvas. It fills its container and draws its bitmap through the matrix of its
 * StickerData; a finger on the bitmap drags it, two fingers scale and rotate it, and so does the
 * scale handle at its bottom-right corner once it is selected. The delete handle at its top-left
 * corner asks before removing it. Touches that miss it go on to the views below.
 */
public class StickerView extends DecorateView implements Sticker {

    /** Called when the sticker is selected for editing and when that ends. */
    public interface EditModeListener {
        void onEditModeStarted(StickerView view);

        void onEditModeEnded(StickerView newCurrentEditor);
    }

    /** Told when an item of the canvas is selected, so that the others can be deselected. */
    public interface TextAndStickerSelectedListener {
        void onSelected(DecorateView view);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_SCALE_HANDLE = 2;
    private static final int TOUCH_PINCH = 3;

    /** Draws the bitmap, on the view and in the saved image. */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** The sticker's own bitmap. */
    protected Bitmap sourceBitmap;
    private Bitmap deleteHandle;
    private Bitmap scaleHandle;
    private StickerData data;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean viewSelected;
    /** Whether the matrix has been set, by the first layout or by setMatrix. */
    private boolean placed;
    private EditModeListener editModeListener;
    private TextAndStickerSelectedListener selectedListener;

    private int touchMode = TOUCH_NONE;
    private Matrix startMatrix = new Matrix();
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
        this.deleteHandle = deleteHandle;
        this.scaleHandle = scaleHandle;
        this.data = data != null ? data : new StickerData();
        placed = data != null;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2f);
    }

    public void setTextAndStickerSelectedListner(TextAndStickerSelectedListener listener) {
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
        data.getMatrix().set(m);
        placed = true;
        invalidate();
    }

    /** The bitmap as it is shown, drawn at (data.left, data.top) through the matrix with paint. */
    @Override
    public Bitmap getSavedStickerBitmap() {
        return sourceBitmap;
    }

    /**
     * Selecting tells the selected listener first, so that a sticker selected before ends its
     * edit mode before this one starts its own.
     */
    public void setViewSelected(boolean selected) {
        if (viewSelected == selected) return;
        viewSelected = selected;
        if (selected) {
            if (selectedListener != null) selectedListener.onSelected(this);
            if (editModeListener != null) editModeListener.onEditModeStarted(this);
        } else if (editModeListener != null) {
            editModeListener.onEditModeEnded(this);
        }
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
        if (bitmap == null || !data.getMatrix().invert(inverse)) return false;
        float[] point = {x, y};
        inverse.mapPoints(point);
        float bx = point[0] - data.left;
        float by = point[1] - data.top;
        return bx >= 0 && by >= 0 && bx < bitmap.getWidth() && by < bitmap.getHeight();
    }

    /** The bitmap's corners on the view: top-left, top-right, bottom-right, bottom-left. */
    float[] getCorners() {
        Bitmap bitmap = getSavedStickerBitmap();
        float right = data.left + bitmap.getWidth();
        float bottom = data.top + bitmap.getHeight();
        float[] corners = {data.left, data.top, right, data.top, right, bottom, data.left, bottom};
        data.getMatrix().mapPoints(corners);
        return corners;
    }

    /** Whether the point falls on a handle drawn centred at (cx, cy). */
    private static boolean hitsHandle(Bitmap handle, float cx, float cy, float x, float y) {
        float radius = Math.max(handle.getWidth(), handle.getHeight()) / 2f;
        return Math.hypot(x - cx, y - cy) <= radius;
    }

    /** Centres the bitmap on the first layout, scaled down to half the view's shorter side. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap bitmap = getSavedStickerBitmap();
        if (placed || bitmap == null || w == 0 || h == 0) return;
        float scale = Math.min(1f, Math.min(w, h) / 2f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = data.getMatrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
        placed = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getSavedStickerBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.save();
        canvas.concat(data.getMatrix());
        canvas.drawBitmap(bitmap, data.left, data.top, paint);
        canvas.restore();
        if (!viewSelected) return;
        float[] c = getCorners();
        for (int i = 0; i < 8; i += 2) {
            canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
        }
        canvas.drawBitmap(deleteHandle, c[0] - deleteHandle.getWidth() / 2f, c[1] - deleteHandle.getHeight() / 2f, null);
        canvas.drawBitmap(scaleHandle, c[4] - scaleHandle.getWidth() / 2f, c[5] - scaleHandle.getHeight() / 2f, null);
    }

    /** Starts a scale and rotation about (px, py) from the point (x, y). */
    private void startTransform(int mode, float px, float py, float x, float y) {
        touchMode = mode;
        pivotX = px;
        pivotY = py;
        startDistance = (float) Math.hypot(x - px, y - py);
        startAngle = (float) Math.toDegrees(Math.atan2(y - py, x - px));
        startMatrix.set(data.getMatrix());
    }

    /** Scales and rotates the starting matrix as the point (x, y) moved, then moves it by (dx, dy). */
    private void transform(float x, float y, float dx, float dy) {
        if (startDistance <= 0) return;
        float scale = (float) Math.hypot(x - pivotX, y - pivotY) / startDistance;
        float angle = (float) Math.toDegrees(Math.atan2(y - pivotY, x - pivotX)) - startAngle;
        Matrix matrix = data.getMatrix();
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
                if (getSavedStickerBitmap() == null) return false;
                float[] c = getCorners();
                if (viewSelected && hitsHandle(deleteHandle, c[0], c[1], x, y)) {
                    touchMode = TOUCH_NONE;
                    confirmDelete(getContext(), this);
                } else if (viewSelected && hitsHandle(scaleHandle, c[4], c[5], x, y)) {
                    startTransform(TOUCH_SCALE_HANDLE, (c[0] + c[4]) / 2f, (c[1] + c[5]) / 2f, x, y);
                } else if (containsPoint(x, y)) {
                    touchMode = TOUCH_DRAG;
                    setViewSelected(true);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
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
                    float midX = (x + event.getX(1)) / 2f;
                    float midY = (y + event.getY(1)) / 2f;
                    transform(pivotX + event.getX(1) - midX, pivotY + event.getY(1) - midY,
                            midX - pivotX, midY - pivotY);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays drags on from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                touchMode = TOUCH_DRAG;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                if (touchUpListener != null) touchUpListener.onTouchUp(getData());
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
