/*
 * Stand-in for the ad library's banner sizes, in dp: the medium rectangle and the banner.
 */
package app.editor.core.lib.base.ads;

import android.content.Context;

public final class AdSizes {

    public final int width;
    public final int height;

    private AdSizes(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSizes rectantanAdSize(Context context) {
        return new AdSizes(300, 250);
    }

    public static AdSizes bannerAdSize(Context context) {
        return new AdSizes(320, 50);
    }
}
