/*
 * Keeps a per-pack "used" flag in a private SharedPreferences file, keyed by pack name, so callers
 * can mark a pack once and check it later.
 */
package app.swipe;

import android.content.Context;
import android.content.SharedPreferences;

public class SwipeStore {

    private Context context;

    private String getValue(String key) {
        SharedPreferences sp = context.getSharedPreferences("swipe_stickers", Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    private void putValue(String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("swipe_stickers", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply commits in memory at once and writes to disk in the background.
        editor.apply();
    }

    public boolean isUsed(String packName) {
        // Calling equals on the literal gives false, not an exception, for a pack never marked.
        return "used".equals(getValue(packName));
    }

    public void markUsed(String packName) {
        putValue(packName, "used");
    }

    public SwipeStore(Context context) {
        this.context = context;
    }
}
