/*
 * Stand-in for the support library's FragmentTransaction under its shrunk name.
 */
package android.support.v4.app;

public class p extends FragmentTransaction {

    p(android.app.FragmentTransaction platform) {
        super(platform);
    }
}
