/*
 * Makes a Matrix serializable by writing and reading its nine values as one float array, so item
 * data can be put into a Bundle.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The matrix of a canvas item. It travels with the item's data in saved state as its nine values.
 */
public class TransformMatrix extends Matrix implements Serializable {

    /**
     * Serialization calls Matrix's no-argument constructor, because Matrix is not Serializable;
     * the nine values are then set by readObject.
     */
    public TransformMatrix() {
    }

    public TransformMatrix(Matrix src) {
        super(src);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        float[] values = new float[9];
        getValues(values);
        // The values are written in getValues order, which readObject hands back to setValues.
        out.writeObject(values);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        setValues((float[]) in.readObject());
    }
}
