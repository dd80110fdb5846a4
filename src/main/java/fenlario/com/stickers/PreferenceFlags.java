/*
 * Keeps one-shot flags in the preferences file named dv.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceFlags
{
    private Context context;

    public PreferenceFlags(Context context)
    {
        this.context = context;
    }

    /**
     * True only on the first call for a key; every later call returns false, e.g. true, then
     * false, false. apply writes in the background but updates the in-memory value at once.
     */
    public boolean consumeFirstRun(String preference)
    {
        SharedPreferences prefs = context.getSharedPreferences("dv", 0);
        boolean firstRun = prefs.getBoolean(preference, true);
        prefs.edit().putBoolean(preference, false).apply();
        return firstRun;
    }
}
