/*
 * Hands an image address to Glide, which loads it asynchronously into the view.
 */
package app.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads an image into a view with Glide. The path is either a file path or a
 * "file:///android_asset/..." address of an asset.
 */
public class ImageLoader {

    public static void loadImage(Context context, ImageView imageView, String path) {
        Glide.with(context).load(path).into(imageView);
    }
}
