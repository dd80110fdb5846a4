package ja.burhanrashid52.photoeditor;

import android.graphics.Point;

public class Anim {

    public static final String TAG_STRING = "anim";


    private int size;
    private Point position;
    private String path;

    public static boolean isGif(String path) {
        if(path == null) {
            return false;
        }

        // Case-insensitive suffix check with no dot required: "a.GIF" and "agif" both match. Null
        // never matches.
        return path.toLowerCase().endsWith("gif");
    }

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
