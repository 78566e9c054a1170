package app.tilt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo fitted in the given size, its blurred copy (the mask) outside the focus and the
 * focus outline. One finger moves the focus; two fingers resize it and turn the line.
 */
public class TiltView extends View {

    /** The effect the view edits. */
    public static class State {
        public TiltEffect effect;

        State(TiltEffect effect) {
            this.effect = effect != null ? effect : new TiltEffect(TiltEffect.TiltMode.NONE);
        }

        public void setMode(TiltEffect.TiltMode mode) {
            effect.mode = mode;
        }
    }

    public final State state;
    private final Bitmap source;
    private final Bitmap mask;
    private final int maxWidth;
    private final int maxHeight;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect photoRect = new Rect();
    private final Path focus = new Path();

    private float lastX, lastY;
    private float startSpan, startRadius, startTurn, startAngle;

    public TiltView(Context context, Bitmap source, Bitmap mask, int width, int height, TiltEffect effect) {
        super(context);
        this.source = source;
        this.mask = mask;
        this.maxWidth = width;
        this.maxHeight = height;
        this.state = new State(effect);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        outline.setColor(Color.WHITE);
    }

    /** The photo's size scaled to fit the given size and the space the parent offers. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float room = Math.min(limit(maxWidth, widthMeasureSpec), limit(maxHeight, heightMeasureSpec) * (float) source.getWidth() / source.getHeight());
        float scale = room / source.getWidth();
        setMeasuredDimension(Math.max(1, Math.round(source.getWidth() * scale)), Math.max(1, Math.round(source.getHeight() * scale)));
    }

    private static int limit(int size, int measureSpec) {
        return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? size : Math.min(size, MeasureSpec.getSize(measureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        photoRect.set(0, 0, width, height);
        TiltEffect effect = state.effect;
        if (effect.mode == TiltEffect.TiltMode.NONE) {
            canvas.drawBitmap(source, null, photoRect, paint);
            return;
        }
        canvas.drawBitmap(mask, null, photoRect, paint);
        float cx = effect.centerX * width;
        float cy = effect.centerY * height;
        float r = effect.radiusPixels(width, height);
        focus.reset();
        if (effect.mode == TiltEffect.TiltMode.RADIAL) {
            focus.addCircle(cx, cy, r, Path.Direction.CW);
        } else {
            float reach = width + height;
            focus.addRect(new RectF(cx - reach, cy - r, cx + reach, cy + r), Path.Direction.CW);
            Matrix turn = new Matrix();
            turn.setRotate(effect.angle, cx, cy);
            focus.transform(turn);
        }
        canvas.save();
        canvas.clipPath(focus);
        canvas.drawBitmap(source, null, photoRect, paint);
        canvas.restore();
        canvas.drawPath(focus, outline);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TiltEffect effect = state.effect;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                startSpan = span(event);
                startRadius = effect.radius;
                startTurn = turn(event);
                startAngle = effect.angle;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1 && startSpan > 0) {
                    effect.radius = Math.max(0.02f, Math.min(1f, startRadius * span(event) / startSpan));
                    effect.angle = startAngle + turn(event) - startTurn;
                } else if (event.getPointerCount() == 1) {
                    effect.centerX = Math.max(0, Math.min(1, effect.centerX + (event.getX() - lastX) / getWidth()));
                    effect.centerY = Math.max(0, Math.min(1, effect.centerY + (event.getY() - lastY) / getHeight()));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the view carries on moving from where it is.
                startSpan = 0;
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private static float span(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private static float turn(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
