/*
 * A full-size overlay view that draws one text item through its data's matrix and handles its
 * touches. Drawing and hit tests both work in the text's own space: FontNames lays out the lines
 * and box for the view's width, and the matrix maps them onto the view. Touch handling keeps the
 * last finger position, spacing and angle between events and changes the matrix by the difference
 * each move. Selection lives in the view's selected state, and deselecting siblings goes through
 * FontNames.deselectViews on the parent FrameLayout.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A text item on the canvas, drawn from its TextData through the data's matrix. One finger moves
 * it, two scale and rotate it; touches outside its box go to the items below. A tap selects it,
 * showing its box and a delete handle; a tap on the selected item clicks it, which opens the
 * editor; the finger lifting reports the data to the TouchUpListener.
 */
public class DecorateTextView extends DecorateView {

    private final TextData textData;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Twelve density-independent pixels; at density 2 the handle is 24 px in radius and the frame
     * stroke 4 px.
     */
    private final float handleRadius;
    private final int touchSlop;
    /**
     * Values from the previous event; each move applies only the change since then.
     */
    private float lastX, lastY, lastDistance, lastAngle;
    /**
     * moved marks a drag, pinch or turn, which stops the lift from counting as a click;
     * wasSelected records whether the item was already selected when the finger went down.
     */
    private boolean moved, wasSelected;

    public DecorateTextView(Context context, TextData textData) {
        super(context);
        this.textData = textData;
        handleRadius = 12 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        framePaint.setStrokeWidth(handleRadius / 6);
    }

    public TextData getTextData() {
        return textData;
    }

    @Override
    public DecorateData getData() {
        return textData;
    }

    @Override
    public void setMatrix(TransformMatrix m) {
        textData.getMatrix().set(m);
        invalidate();
    }

    @Override
    public void setDecorateViewSelected(boolean isSelected) {
        setSelected(isSelected);
    }

    /** The text's box before the matrix. */
    RectF getBounds() {
        // Recomputed on every call, so a change of text, paint or view width shows at once.
        return FontNames.textBounds(textData, FontNames.lines(textData, getWidth()));
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // Maps the touch point back through the inverse matrix, so the test against the unrotated
        // box also works for a scaled or rotated item.
        Matrix inverse = new Matrix();
        textData.getMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return getBounds().contains(point[0], point[1]);
    }

    /** Where the delete handle stands: the box's top left corner on the view. */
    float[] getHandlePoint() {
        RectF bounds = getBounds();
        float[] point = {bounds.left, bounds.top};
        textData.getMatrix().mapPoints(point);
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The text and its frame are drawn in the item's own space, so the frame turns and scales
        // with the text, stroke width included.
        canvas.concat(textData.getMatrix());
        FontNames.drawText(canvas, textData, getWidth());
        if (isSelected()) {
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.WHITE);
            canvas.drawRect(getBounds(), framePaint);
        }
        canvas.restore();
        // The handle is drawn after restore, at the mapped corner, so it keeps its size and stays
        // upright however the item is scaled or turned.
        if (isSelected()) {
            float[] handle = getHandlePoint();
            framePaint.setStyle(Paint.Style.FILL);
            framePaint.setColor(Color.RED);
            canvas.drawCircle(handle[0], handle[1], handleRadius, framePaint);
            framePaint.setColor(Color.WHITE);
            float d = handleRadius / 2;
            canvas.drawLine(handle[0] - d, handle[1] - d, handle[0] + d, handle[1] + d, framePaint);
            canvas.drawLine(handle[0] - d, handle[1] + d, handle[0] + d, handle[1] - d, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] handle = getHandlePoint();
                // The handle is tested first and with 1.5 times its radius, 18 dp, because it sits
                // on the box's corner and is half outside the box.
                if (isSelected() && Math.hypot(x - handle[0], y - handle[1]) <= handleRadius * 1.5) {
                    wasSelected = false;
                    confirmDelete(getContext(), this);
                    return true;
                }
                // Returning false leaves the gesture to the views below this one in the parent.
                if (!containsPoint(x, y))
                    return false;
                wasSelected = isSelected();
                // Other items are deselected only when this one becomes newly selected.
                if (!wasSelected && getParent() instanceof FrameLayout)
                    FontNames.deselectViews((FrameLayout) getParent());
                setDecorateViewSelected(true);
                moved = false;
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger sets the starting spacing and angle; a third changes
                // nothing. Setting moved here keeps a pinch from ending as a click.
                if (event.getPointerCount() == 2) {
                    lastDistance = spacing(event);
                    lastAngle = angle(event);
                    moved = true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = spacing(event), angle = angle(event);
                    float midX = (event.getX(0) + event.getX(1)) / 2, midY = (event.getY(0) + event.getY(1)) / 2;
                    // A zero spacing, with both fingers on one point, would divide by zero, so the
                    // scale step is skipped until the fingers part.
                    if (lastDistance > 0)
                        textData.getMatrix().postScale(distance / lastDistance, distance / lastDistance, midX, midY);
                    textData.getMatrix().postRotate(angle - lastAngle, midX, midY);
                    lastDistance = distance;
                    lastAngle = angle;
                } else if (moved || Math.hypot(x - lastX, y - lastY) > touchSlop) {
                    textData.getMatrix().postTranslate(x - lastX, y - lastY);
                    moved = true;
                    lastX = x;
                    lastY = y;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on moving the item from where it is.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return true;
            case MotionEvent.ACTION_UP:
                // A click, which opens the editor, comes only from a still tap on an item that was
                // already selected; the first tap just selects it.
                if (!moved && wasSelected)
                    performClick();
                // The listener hears every lift, moved or not.
                if (touchUpListener != null)
                    touchUpListener.onTouchUp(getData());
                return true;
            default:
                return true;
        }
    }

    /**
     * Measured between pointer indices 0 and 1, whichever fingers those are.
     */
    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float angle(MotionEvent event) {
        // The view's y axis points down, so a growing angle is a clockwise turn on screen, the
        // same sense as Matrix.postRotate.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
