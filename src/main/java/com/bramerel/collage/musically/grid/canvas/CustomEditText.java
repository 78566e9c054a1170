/*
 * An EditText subclass with no behaviour of its own; its two constructors let it be built in code
 * or inflated from a layout with attributes.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text editor's edit field.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
