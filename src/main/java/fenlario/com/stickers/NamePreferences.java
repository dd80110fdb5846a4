/*
 * Stores per-pack display overrides in two private SharedPreferences files keyed by pack
 * identifier: "vnp" holds publisher names and "po" holds pack names. Reads fall back to the app's
 * main name string for publishers and to the identifier itself for pack names, so a pack never
 * renamed still shows something.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;

public class NamePreferences {

    private Context context;

    public NamePreferences(Context context) {
        this.context = context;
    }

    public String getPublisherName(String packId) {
        SharedPreferences sp = context.getSharedPreferences("vnp", Context.MODE_PRIVATE);
        return sp.getString(packId, context.getString(R.string.main_name));
    }

    public String getPackName(String packId) {
        SharedPreferences sp = context.getSharedPreferences("po", Context.MODE_PRIVATE);
        return sp.getString(packId, packId);
    }

    public void setPublisherName(String packId, String newName) {
        SharedPreferences sp = context.getSharedPreferences("vnp", Context.MODE_PRIVATE);
        // commit() writes to disk synchronously on the calling thread, so the value is persisted
        // before the method returns.
        sp.edit().putString(packId, newName).commit();
    }

    public void setPackName(String packId, String newName) {
        SharedPreferences sp = context.getSharedPreferences("po", Context.MODE_PRIVATE);
        sp.edit().putString(packId, newName).commit();
    }

}
