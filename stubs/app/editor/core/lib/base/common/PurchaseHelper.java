/*
 * Stand-in for the billing library's purchase check. There is no store here: ads are never
 * bought away unless a test sets it.
 */
package app.editor.core.lib.base.common;

import android.content.Context;

public class PurchaseHelper {

    private static boolean adsRemoved;

    public static boolean isAdsRemoved(Context context) {
        return adsRemoved;
    }

    /** For tests only; the app never calls it. */
    public static void setAdsRemoved(boolean removed) {
        adsRemoved = removed;
    }
}
