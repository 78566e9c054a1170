/*
 * Converts every touch into bitmap pixels by the view's scale, so the frame, the drag state and
 * all limits stay in bitmap units; they are scaled to view pixels only in onDraw. On ACTION_DOWN,
 * startDrag picks a drag kind and, for a resize, records the fixed corner. Each move then offsets
 * or rebuilds the frame, clamped to the bitmap, and invalidates. onMeasure sizes the view to the
 * bitmap's fitted size, so scale() can derive the scale from the width alone. The get...Pos
 * methods round the frame for the caller.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the given width and height with a crop frame over it. The frame is kept
 * in the bitmap's own pixels: dragging inside it moves it, dragging near a corner resizes it, and it
 * always stays inside the bitmap. Mode 0 is free; modes 1 to 10 hold the ratio RATIOS gives them.
 */
public class CropView extends View {
    /** Width and height of each mode's ratio, in the order of the fragment's buttons; 0 is free. */
    static final int[][] RATIOS = {{0, 0}, {1, 1}, {2, 1}, {1, 2}, {3, 2}, {2, 3}, {4, 3}, {3, 4},
            {4, 5}, {16, 9}, {9, 16}};
    /**
     * The drag kind is picked on ACTION_DOWN; NONE makes moves do nothing until the next down.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int RESIZE = 2;

    private final Bitmap bitmap;
    private final int maxWidth;
    private final int maxHeight;
    /** The frame in bitmap pixels. */
    private final RectF frame = new RectF();
    /** The whole view and the frame in view pixels, set by onDraw. */
    private final RectF viewBounds = new RectF();
    private final RectF viewFrame = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** How near a corner, in view pixels, a touch resizes instead of moving. */
    private final float touchRadius;
    private int mode;
    private int drag = NONE;
    private float lastX;
    private float lastY;
    /** While resizing: the fixed corner, and on which sides of it the moving corner lies. */
    private float anchorX;
    private float anchorY;
    private boolean towardRight;
    private boolean towardBottom;

    /**
     * modeName is not read: the frame starts free over the whole bitmap and setMode picks the
     * ratio. width and height bound the view, which takes the bitmap's fitted size within them.
     * borderWidth is the frame line's width in dp.
     */
    public CropView(Context context, String modeName, int width, int height, Bitmap bitmap, int borderWidth) {
        super(context);
        this.bitmap = bitmap;
        this.maxWidth = width;
        this.maxHeight = height;
        float density = context.getResources().getDisplayMetrics().density;
        // 24 dp; for example, density 2 gives 48 view pixels.
        touchRadius = 24 * density;
        shadePaint.setColor(0x80000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(borderWidth * density);
        handlePaint.setColor(Color.WHITE);
        setMode(0);
    }

    /**
     * Mode 0 sets the frame to the whole bitmap; modes 1 to 10 to the largest centred frame of
     * their ratio.
     */
    public void setMode(int mode) {
        this.mode = mode;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Mode 0 skips ratio(), whose 0/0 would be NaN.
        if (mode > 0) {
            if (width / height > ratio()) {
                // Example: a 1000x500 bitmap in mode 1 is wider than 1:1, so the width drops to
                // 500 and the frame is centred at 250,0 to 750,500.
                width = height * ratio();
            } else {
                height = width / ratio();
            }
        }
        float left = (bitmap.getWidth() - width) / 2;
        float top = (bitmap.getHeight() - height) / 2;
        frame.set(left, top, left + width, top + height);
        invalidate();
    }

    /** The frame's start corner and end corner in bitmap pixels. */
    public int getLeftPos() {
        return Math.round(frame.left);
    }

    public int getTopPos() {
        return Math.round(frame.top);
    }

    public int getRightPos() {
        return Math.round(frame.right);
    }

    public int getBottomPos() {
        return Math.round(frame.bottom);
    }

    /**
     * Meaningful only for modes 1 to 10; mode 0 divides 0 by 0.
     */
    private float ratio() {
        return (float) RATIOS[mode][0] / RATIOS[mode][1];
    }

    /** View pixels per bitmap pixel: from the laid-out width, or the fit in the bounds before. */
    private float scale() {
        if (getWidth() > 0) {
            // The measured size keeps the bitmap's proportions, so the width alone gives the
            // scale.
            return (float) getWidth() / bitmap.getWidth();
        }
        // Example: a 2000x1000 bitmap in bounds of 1000x1000 gives min(0.5, 1) = 0.5.
        return Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller of the two fits wins, so the whole bitmap fits both ways, and the measured
        // size keeps the bitmap's own ratio.
        float scale = Math.min((float) bound(maxWidth, widthMeasureSpec) / bitmap.getWidth(),
                (float) bound(maxHeight, heightMeasureSpec) / bitmap.getHeight());
        setMeasuredDimension(Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    private static int bound(int max, int measureSpec) {
        // With no limit from the parent, the constructor's bound alone applies; with AT_MOST or
        // EXACTLY, the tighter of the two does.
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return max;
        }
        return Math.min(max, MeasureSpec.getSize(measureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = scale();
        viewBounds.set(0, 0, getWidth(), getHeight());
        viewFrame.set(frame.left * scale, frame.top * scale, frame.right * scale, frame.bottom * scale);
        canvas.drawBitmap(bitmap, null, viewBounds, bitmapPaint);
        // Shades the four bands around the frame.
        canvas.drawRect(0, 0, getWidth(), viewFrame.top, shadePaint);
        // The left and right bands cover only the frame's height, so the corners are shaded once,
        // not twice.
        canvas.drawRect(0, viewFrame.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, viewFrame.top, viewFrame.left, viewFrame.bottom, shadePaint);
        canvas.drawRect(viewFrame.right, viewFrame.top, getWidth(), viewFrame.bottom, shadePaint);
        canvas.drawRect(viewFrame, framePaint);
        // Handles are drawn at a quarter of the touch radius, but the whole radius around each
        // still counts as its corner.
        float handle = touchRadius / 4;
        canvas.drawCircle(viewFrame.left, viewFrame.top, handle, handlePaint);
        canvas.drawCircle(viewFrame.right, viewFrame.top, handle, handlePaint);
        canvas.drawCircle(viewFrame.left, viewFrame.bottom, handle, handlePaint);
        canvas.drawCircle(viewFrame.right, viewFrame.bottom, handle, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = scale();
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The corner radius is converted to bitmap pixels too: 48 view pixels at scale 0.5
                // is 96.
                startDrag(x, y, touchRadius / scale);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drag == MOVE) {
                    // lastX and lastY were set by the previous event, so each move applies only
                    // the step since then, in bitmap pixels.
                    moveFrame(x - lastX, y - lastY);
                } else if (drag == RESIZE) {
                    resizeFrame(x, y);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag = NONE;
                break;
            default:
                break;
        }
        // Updated on every event, down included, so the first move measures from the touch-down
        // point.
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * A touch within radius (bitmap pixels) of a corner resizes from the nearest such corner, with
     * the opposite one fixed; elsewhere inside the frame it moves the frame.
     */
    private void startDrag(float x, float y, float radius) {
        // A touch outside the frame and away from every corner gives NONE, so the drag is ignored.
        drag = frame.contains(x, y) ? MOVE : NONE;
        for (int corner = 0; corner < 4; corner++) {
            // Corner 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
            boolean right = corner % 2 == 1;
            boolean bottom = corner > 1;
            float distance = (float) Math.hypot(x - (right ? frame.right : frame.left),
                    y - (bottom ? frame.bottom : frame.top));
            if (distance < radius) {
                // Shrinking the radius to this hit's distance lets a later corner win only if it
                // is nearer, which matters when a small frame puts two corners in reach. A corner
                // can also be hit from just outside the frame.
                radius = distance;
                drag = RESIZE;
                towardRight = right;
                towardBottom = bottom;
                anchorX = right ? frame.left : frame.right;
                anchorY = bottom ? frame.top : frame.bottom;
            }
        }
    }

    private void moveFrame(float dx, float dy) {
        // The delta is cut so that no edge passes the bitmap's: with left at 10, a dx of -30 moves
        // by -10 to 0. The size is unchanged.
        dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
        dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
        frame.offset(dx, dy);
    }

    /**
     * Brings the moving corner towards (x, y) on its own side of the anchor, with sides of at
     * least a tenth of the bitmap's shorter side, the mode's ratio in modes 1 to 10, and no more
     * room than the bitmap leaves from the anchor.
     */
    private void resizeFrame(float x, float y) {
        float roomX = towardRight ? bitmap.getWidth() - anchorX : anchorX;
        float roomY = towardBottom ? bitmap.getHeight() - anchorY : anchorY;
        float min = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
        // A finger that crosses the anchor gives a negative side, which the minimum replaces, so
        // the corner never flips sides.
        float width = Math.max(min, towardRight ? x - anchorX : anchorX - x);
        float height = Math.max(min, towardBottom ? y - anchorY : anchorY - y);
        if (mode > 0) {
            // Whichever side is larger in ratio terms leads, and the room limits follow. Example:
            // a 1000x500 bitmap in mode 1, anchor (250, 0) moving bottom-right, finger at (900,
            // 300): width 650 and height 300 give width 650 and height 650. That exceeds roomY
            // 500, so both become 500 and the frame is 250,0 to 750,500.
            width = Math.min(Math.max(width, height * ratio()), roomX);
            height = width / ratio();
            if (height > roomY) {
                height = roomY;
                width = height * ratio();
            }
        } else {
            // Free mode clamps each side on its own; the room limits come after the minimum and
            // win over it.
            width = Math.min(width, roomX);
            height = Math.min(height, roomY);
        }
        // The frame is rebuilt from the anchor, so the opposite corner stays exactly fixed.
        float left = towardRight ? anchorX : anchorX - width;
        float top = towardBottom ? anchorY : anchorY - height;
        frame.set(left, top, left + width, top + height);
    }
}
