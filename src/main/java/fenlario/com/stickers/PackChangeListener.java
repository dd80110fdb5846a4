/*
 * Declares a callback, fired after a sticker is removed from a pack.
 */
package fenlario.com.stickers;

public interface PackChangeListener {
    void onPackChanged();
}
