/*
 * Stand-in for the support library's FragmentActivity under its shrunk name: an Activity whose
 * fragment manager hands the work to the platform's.
 */
package android.support.v4.app;

import android.app.Activity;

public class g extends Activity {

    public FragmentManager d() {
        return new FragmentManager(getFragmentManager());
    }

    public FragmentManager getSupportFragmentManager() {
        return d();
    }
}
