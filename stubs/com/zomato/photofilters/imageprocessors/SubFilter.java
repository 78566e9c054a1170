/*
 * Stand-in for the photo-filter library's sub-filter: one step of a Filter, done in place.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {
    Bitmap process(Bitmap bitmap);
}
