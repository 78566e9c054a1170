/*
 * Stand-in for the support library's Fragment under its shrunk name; see Fragment.
 */
package android.support.v4.app;

public class f extends Fragment {
}
