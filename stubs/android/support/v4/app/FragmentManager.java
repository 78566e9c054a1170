/*
 * Stand-in for the support library's fragment manager: begins transactions and finds fragments
 * by tag through the platform's android.app.FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment found = platform.findFragmentByTag(tag);
        return found instanceof Fragment.Host ? ((Fragment.Host) found).owner() : null;
    }
}
