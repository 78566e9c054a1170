/*
 * Holds a canvas item's live transform and a snapshot of that transform taken relative to a
 * photo's matrix, so the item can later be put back on the photo after the photo's matrix changes.
 * Both matrices are TransformMatrix, so they survive Java serialization with the rest of the
 * item's data.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.graphics.Matrix;

import java.io.Serializable;

/**
 * The data of a canvas item: its matrix on the view, and that matrix taken relative to the photo
 * as it stood when the item was last let go.
 */
public class DecorateData implements Serializable {

    /**
     * Final and shared: views and TextData.copyFrom change this object in place and never replace
     * it.
     */
    private final TransformMatrix matrix = new TransformMatrix();
    private TransformMatrix savedMatrix;

    /** The item's matrix itself; a view that moves the item changes it in place. */
    public TransformMatrix getMatrix() {
        return matrix;
    }

    /** Null until setImageMatrix. */
    public TransformMatrix getSavedMatrix() {
        return savedMatrix;
    }

    /**
     * Keeps the item's matrix followed by the inverse of the photo's, so that the saved matrix
     * followed by the photo's new matrix puts the item back on the photo.
     */
    public void setImageMatrix(Matrix imageMatrix) {
        Matrix inverse = new Matrix();
        // If the photo's matrix cannot be inverted, invert leaves inverse as the identity, and the
        // snapshot then equals the item's own matrix.
        imageMatrix.invert(inverse);
        // A copy, so later moves of the live matrix leave the snapshot as it was.
        savedMatrix = new TransformMatrix(matrix);
        savedMatrix.postConcat(inverse);
    }
}
