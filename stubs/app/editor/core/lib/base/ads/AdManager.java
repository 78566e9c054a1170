/*
 * Stand-in for the ad library's manager. There is no ad network here: banners and interstitials
 * load nothing and show nothing, and an interstitial is over at once.
 */
package app.editor.core.lib.base.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdManager {

    /** Would show a banner of the given size in container; the container stays as it is. */
    public void loadBanner(Context context, ViewGroup container, int type, AdSizes size) {
    }

    /** Would load the next interstitial. */
    public void loadAd(Context context, AdSizes size) {
    }

    /** Calls callback at once, as an interstitial just closed would; a null callback is skipped. */
    public void showInterstitial(Context context, AdCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
