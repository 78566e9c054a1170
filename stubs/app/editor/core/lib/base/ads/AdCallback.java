/*
 * Stand-in for the ad library's callback: hears that an interstitial is over.
 */
package app.editor.core.lib.base.ads;

public interface AdCallback {
    void onComplete();
}
