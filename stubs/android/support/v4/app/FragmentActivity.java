/*
 * Stand-in for the support library's FragmentActivity; its members are g's.
 */
package android.support.v4.app;

public class FragmentActivity extends g {
}
