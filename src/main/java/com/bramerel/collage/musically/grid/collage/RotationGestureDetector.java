/*
 * Tracks a two-finger rotation by pointer ids, so the pair is kept while fingers are added or
 * lifted and indices shift. The second finger's arrival fixes the starting line angle, each move
 * computes the turn from it and calls the listener, and lifting either tracked finger ends the
 * turn. Callers read the result through getAngle inside onRotation.
 */
package com.bramerel.collage.musically.grid.collage;

import android.view.MotionEvent;

/**
 * Follows two fingers and reports how far the line between them has turned since the second
 * went down, in degrees within -180..180; a clockwise turn on screen is negative.
 */
public class RotationGestureDetector {

    private static final int NONE = -1;

    private final OnRotationListener listener;
    /**
     * Pointer ids, not indices; NONE means no finger is tracked in that slot.
     */
    private int firstId = NONE;
    private int secondId = NONE;
    private float startAngle;
    private float angle;

    public RotationGestureDetector(OnRotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Always consumes the event; each move while two fingers are down calls onRotation.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstId = event.getPointerId(0);
                secondId = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored while two are tracked.
                if (secondId == NONE && firstId != NONE) {
                    secondId = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    angle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (secondId != NONE) {
                    // IEEEremainder keeps the turn within -180..180 across the atan2 wrap.
                    // Example: from 170 to -170 the raw difference is 340, which becomes -20.
                    angle = (float) Math.IEEEremainder(startAngle - lineAngle(event), 360);
                    listener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Either tracked finger lifting ends the turn.
                int liftedId = event.getPointerId(event.getActionIndex());
                if (liftedId == firstId || liftedId == secondId) {
                    // The tracked finger that stays becomes the first, so a new second finger
                    // starts a fresh turn from angle 0.
                    firstId = liftedId == firstId ? secondId : firstId;
                    secondId = NONE;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstId = NONE;
                secondId = NONE;
                break;
        }
        return true;
    }

    /**
     * The screen angle in degrees of the line from the first finger to the second.
     */
    private float lineAngle(MotionEvent event) {
        // Looks up the current indices for both ids, because indices can change between events.
        int first = event.findPointerIndex(firstId);
        int second = event.findPointerIndex(secondId);
        return (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
                event.getX(second) - event.getX(first)));
    }

    public interface OnRotationListener {
        void onRotation(RotationGestureDetector detector);
    }
}
