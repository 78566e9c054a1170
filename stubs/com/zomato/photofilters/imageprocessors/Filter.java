/*
 * Stand-in for the photo-filter library's Filter: a(SubFilter) adds a sub-filter, a(Bitmap)
 * applies them in turn to the bitmap, in place, and returns it.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {

    private final List<SubFilter> subFilters = new ArrayList<>();

    public void a(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    public Bitmap a(Bitmap bitmap) {
        for (SubFilter subFilter : subFilters) {
            bitmap = subFilter.a(bitmap);
        }
        return bitmap;
    }
}
