/*
 * Stand-in for the support library's FragmentTransaction (shrunk name p) over the platform's.
 */
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    /** Adds the fragment to the container under the tag. */
    public FragmentTransaction a(int containerId, Fragment fragment, String tag) {
        platform.add(containerId, fragment.platform(), tag);
        return this;
    }

    /** Replaces what the container holds with the fragment. */
    public FragmentTransaction b(int containerId, Fragment fragment, String tag) {
        platform.replace(containerId, fragment.platform(), tag);
        return this;
    }

    /** Removes the fragment. */
    public FragmentTransaction a(Fragment fragment) {
        platform.remove(fragment.host);
        return this;
    }

    /** Removes the fragment. */
    public FragmentTransaction b(Fragment fragment) {
        return a(fragment);
    }

    /** Commits. */
    public int a() {
        return platform.commit();
    }

    /** Commits, allowing state loss. */
    public int b() {
        return platform.commitAllowingStateLoss();
    }
}
