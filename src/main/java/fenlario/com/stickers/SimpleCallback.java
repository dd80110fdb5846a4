/*
 * Callback with one no-argument method that signals an action.
 */
package fenlario.com.stickers;

public interface SimpleCallback
{
    void onAction();
}
