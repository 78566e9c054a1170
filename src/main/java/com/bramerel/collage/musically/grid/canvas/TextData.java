/*
 * Keeps a text item's content, position, paint and background colour, and extends DecorateData
 * with its matrix. The paint holds the live colour, size, alignment and typeface; keepPaint copies
 * them into plain fields before serialization and before a copy, and rebuildPaint makes a new
 * paint from those fields. The background is kept as a colour and a separate opacity that are
 * combined when read. The font name is stored, and the typeface is loaded from it when setFontName
 * gets a Context.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The data of a text item on the canvas: the text, where its first baseline starts (x, y, before
 * the item's matrix), its paint and its background. Paint is not serializable, so its colour,
 * opacity, text size and alignment travel in fields and the paint is rebuilt from them when read
 * back or copied; after reading, the typeface comes back through setFontName, which needs a Context.
 */
public class TextData extends DecorateData {

    /** The background before one is picked: none. */
    public static int defaultBackgroundColor = Color.TRANSPARENT;

    public String text = "Preview Text";
    /**
     * Transient, so readObject must rebuild it, and it comes back without a typeface.
     */
    public transient Paint paint;
    public float x, y;

    /**
     * The fields below mirror the paint only right after keepPaint; between calls they may be out
     * of date.
     */
    private int backgroundColor = defaultBackgroundColor;
    private int backgroundOpacity = 255;
    private String fontName;
    private int textColor;
    private int textAlpha;
    private float textSize;
    private int textAlign;

    public TextData() {
        // A white anti-aliased paint; the no-argument constructor leaves the paint's default text
        // size.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
    }

    public TextData(float textSize) {
        this();
        paint.setTextSize(textSize);
    }

    /** Takes every value of other, the matrix included; the paint is made anew, not shared. */
    public void copyFrom(TextData other) {
        text = other.text;
        x = other.x;
        y = other.y;
        backgroundColor = other.backgroundColor;
        backgroundOpacity = other.backgroundOpacity;
        fontName = other.fontName;
        // Refreshes other's fields from its live paint first, so the copy gets its current colour,
        // size and alignment and not older values.
        other.keepPaint();
        textColor = other.textColor;
        textAlpha = other.textAlpha;
        textSize = other.textSize;
        textAlign = other.textAlign;
        // The typeface is not among the fields, so it is taken from other's paint.
        rebuildPaint(other.paint.getTypeface());
        getMatrix().set(other.getMatrix());
    }

    /** The paint takes color's RGB and keeps its own opacity; returns the paint's new colour. */
    public int toTextColor(int color) {
        // Example: with the paint at alpha 0x80, picking 0xFFFF0000 gives 0x80FF0000.
        paint.setColor((Color.alpha(paint.getColor()) << 24) | (color & 0xFFFFFF));
        return paint.getColor();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** The picked colour with the background opacity applied to its own alpha. */
    public int getBackgroundColor() {
        // The alpha is scaled by opacity out of 255 before it is shifted back. Example: alpha 255
        // at opacity 128 gives alpha 128 with the same RGB.
        return (Color.alpha(backgroundColor) * backgroundOpacity / 255 << 24) | (backgroundColor & 0xFFFFFF);
    }

    public void setBackgroundOpacity(int opacity) {
        backgroundOpacity = opacity;
    }

    public int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    /** Keeps the name; the paint takes the font when it loads from the assets. */
    public void setFontName(String name, Context context) {
        fontName = name;
        Typeface typeface = TypefaceLoader.load(context, name);
        // A font that fails to load leaves the paint's current typeface, while the name is kept
        // anyway.
        if (typeface != null)
            paint.setTypeface(typeface);
    }

    public String getFontName() {
        return fontName;
    }

    /** True while the item has not been moved, scaled or rotated. */
    public boolean hasDefaultMatrix() {
        return getMatrix().isIdentity();
    }

    /** Keeps the paint's state in the fields. */
    private void keepPaint() {
        textColor = paint.getColor();
        textAlpha = paint.getAlpha();
        textSize = paint.getTextSize();
        textAlign = AlignmentHelper.getAlignment(paint);
    }

    /** Makes the paint from the fields, with the given typeface. */
    private void rebuildPaint(Typeface typeface) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setAlpha(textAlpha);
        paint.setTextSize(textSize);
        // The stored index goes back through the enum's order, which AlignmentHelper's numbering
        // follows.
        paint.setTextAlign(Paint.Align.values()[textAlign]);
        paint.setTypeface(typeface);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Refreshes the fields from the paint so the default write carries the paint's current
        // state.
        keepPaint();
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // No typeface here; setFontName brings it back once a Context is at hand.
        rebuildPaint(null);
    }
}
