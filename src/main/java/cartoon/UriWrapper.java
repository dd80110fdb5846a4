/*
 * Wraps a media Uri with a caller-defined type, an optional mime type and a modification time, and
 * sorts newest first. With the two-argument constructor the mime type is null and the date is 0,
 * so such items sort last and isGif returns false.
 */
package cartoon;

import android.net.Uri;

public class UriWrapper implements Comparable<UriWrapper> {
    private int type;
    private Uri uri;
    private String mimeType;
    private long date;

    public UriWrapper(int type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    public UriWrapper(int type, Uri uri, String mimeType, long modified) {
        this.type = type;
        this.uri = uri;
        this.mimeType = mimeType;
        this.date = modified;
    }

    // Newest first
    @Override
    public int compareTo(UriWrapper o) {
      // Compares the other item's date against this one, reversing natural order, so a date of 200
      // sorts before 100.
      return  Long.valueOf(o.date).compareTo(date);
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }
    public boolean isGif() {
        // A case-insensitive substring test, so both "image/GIF" and "image/gif" match.
        return mimeType != null && mimeType.toLowerCase().contains("gif");
    }

    @Override
    public String toString() {
        return "UriWrapper{" +
                "type=" + type +
                ", uri=" + uri +
                ", mimeType='" + mimeType + '\'' +
                ", date=" + date +
                '}';
    }
}
