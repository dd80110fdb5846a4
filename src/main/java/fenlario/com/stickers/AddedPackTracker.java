/*
 * Keeps the identifiers of packs that have been sent to WhatsApp as a string set under the key
 * "added" in the "alradd" preferences. markAdded reads the current set, adds the id, and then
 * writes it back. scanFilesDir walks the entries of the app's files directory, stopping early if
 * the context, the directory or its listing is null.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class AddedPackTracker {

    private Context context;

    public AddedPackTracker(Context context) {
        this.context = context;
    }


    private Set<String> getAddedPackIds() {
        SharedPreferences sp = context.getSharedPreferences("alradd", 0);
        return sp.getStringSet("added", new HashSet<String>());
    }

    public void markAdded(String id) {
        Set<String> ids = getAddedPackIds();
        ids.add(id);

        SharedPreferences sp = context.getSharedPreferences("alradd", 0);
        SharedPreferences.Editor editor = sp.edit();

        // Two synchronous commits are made in order: the first clears the key, the second stores
        // the updated set under it.
        editor.remove("added");
        editor.commit();

        editor.putStringSet("added", ids);
        editor.commit();
    }

    public void scanFilesDir() {
        if (context != null
                && context.getFilesDir() != null
                && context.getFilesDir().listFiles() != null)
            for (File file : context.getFilesDir().listFiles()) {
                String id = file.getName();
            }
    }
}
