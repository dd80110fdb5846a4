/*
 * Holds an animated sticker's path, size and position, plus a static check for whether a path
 * names a GIF.
 */
package ja.burhanrashid52.photoeditor;

import android.graphics.Point;

import java.util.Locale;

public class Anim {

    public static final String TAG_STRING = "anim";


    private int size;
    private Point position;
    private String path;

    public static boolean isGif(String path) {
        if(path == null) {
            return false;
        }

        // Case-insensitive extension check in any locale: "a.GIF" matches, "agif" does not. Null
        // never matches.
        return path.toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    /**
     * The given Point is stored as is, so later changes to that object show through getPosition.
     */
    public Anim(String path, int size, Point position) {
        this.path = path;
        this.size = size;
        this.position = position;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Point getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }
}
