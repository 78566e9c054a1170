package app.editor.core.lib.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the editor's launches in the app's preferences.
 */
public class LaunchCounter {

    private static final String PREFS = "launch_counter";
    private static final String KEY = "count";

    /**
     * The launches recorded so far; 0 before the first.
     */
    public static int getCount(Context context) {
        return prefs(context).getInt(KEY, 0);
    }

    /**
     * Stores count + 1: one launch more than getCount gave.
     */
    public static void saveCount(Context context, int count) {
        prefs(context).edit().putInt(KEY, count + 1).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
