/*
 * Stand-in for the support library's LinearLayoutManager: the orientation RecyclerView lays its
 * items out in.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    int orientation;

    public LinearLayoutManager(Context context) {
        this(context, RecyclerView.VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is ignored here, unlike the library's reversed layout.
        this.orientation = orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
