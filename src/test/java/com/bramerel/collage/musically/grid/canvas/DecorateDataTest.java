/*
 * Checks that a decoration item's saved matrix, followed by the photo's later matrix, keeps the
 * item fixed on the photo.
 */
package com.bramerel.collage.musically.grid.canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecorateDataTest {

    @Test
    public void savedMatrixFollowedByPhotosNewMatrixKeepsItemOnPhoto() {
        DecorateData data = new DecorateData();
        assertNull(data.getSavedMatrix());
        data.getMatrix().setTranslate(10, 20);
        Matrix photo = new Matrix();
        photo.setScale(2, 2);
        // The saved matrix reflects the photo as it was when set, under scale 2 only. It maps the
        // origin to (5, 10), and the moved photo takes that to 2*5+5 = 15 and 2*10 = 20.
        data.setImageMatrix(photo);

        // The photo moves on by 5 px; the item's point (10, 20) follows it.
        photo.postTranslate(5, 0);
        TransformMatrix placed = new TransformMatrix(data.getSavedMatrix());
        placed.postConcat(photo);
        float[] point = {0, 0};
        placed.mapPoints(point);
        assertArrayEquals(new float[] {15, 20}, point, 0.001f);
    }
}
