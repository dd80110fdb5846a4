/*
 * Manages the layers placed on a PhotoEditorView. Each added image, text or emoji becomes a child
 * view with its own MultiTouchListener and is tracked in addedViews. The touch listener calls back
 * in to remove views and report gestures to the OnPhotoEditorListener. Brush calls go to the
 * view's BrushDrawingView, and adding any view turns brush mode off. saveAsBitmapToFile renders
 * every layer to a PNG, and destroyBitmaps frees what addImage(String, int) decoded, so it belongs
 * after those views stop being shown.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fenlario.com.stickers.TextStyle;

/**
 * Puts images, text and emojis on a PhotoEditorView, where they can be dragged, draws finger
 * strokes in brush mode, and flattens the whole canvas to a PNG file.
 */
public class PhotoEditor {

    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String SAVED_FILE = "photo_editor.png";
    private static final float EMOJI_TEXT_SIZE = 56;

    private final Context context;
    private final PhotoEditorView parentView;
    private final BrushDrawingView brushDrawingView;
    private final boolean isTextPinchZoomable;
    /**
     * Kept in stacking order, bottom first; reverseAddedViews reverses the list together with the
     * children.
     */
    private final List<View> addedViews = new ArrayList<>();
    // Bitmaps this editor decoded itself; destroyBitmaps frees them.
    private final List<Bitmap> decodedBitmaps = new ArrayList<>();
    private OnPhotoEditorListener mOnPhotoEditorListener;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        parentView = builder.parentView;
        brushDrawingView = parentView.getBrushDrawingView();
        isTextPinchZoomable = builder.isTextPinchZoomable;
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener onPhotoEditorListener) {
        mOnPhotoEditorListener = onPhotoEditorListener;
    }

    /**
     * Adds the bitmap as a layer, centred, shrunk to fit the canvas if it is larger.
     */
    public void addImage(Bitmap desiredImage) {
        int width = desiredImage.getWidth();
        int height = desiredImage.getHeight();
        int maxWidth = parentView.getWidth();
        int maxHeight = parentView.getHeight();
        // Shrinks only when the canvas is laid out and the image is too large: a 2000x1000 bitmap
        // in a 1000x800 canvas gets ratio min(0.5, 0.8) = 0.5 and a 1000x500 layer. Smaller images
        // keep their size.
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
            width = Math.max(1, Math.round(width * ratio));
            height = Math.max(1, Math.round(height * ratio));
        }
        ImageView imageView = newImageView();
        // This bitmap is not put in decodedBitmaps, so destroyBitmaps leaves it to the caller.
        imageView.setImageBitmap(desiredImage);
        addViewToParent(imageView, ViewType.IMAGE, width, height);
    }

    /**
     * Adds the image at path (an asset path, with or without the file:///android_asset/ prefix,
     * a file path, or a file/content URI) fitted in a size x size square. A GIF plays, and its
     * view carries an Anim with its path, size and position.
     */
    public void addImage(String path, int size) {
        Bitmap bitmap = decodeBitmap(path, size);
        if (bitmap == null) {
            return;
        }
        decodedBitmaps.add(bitmap);
        ImageView imageView = newImageView();
        imageView.setImageBitmap(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Anim.isGif(path)) {
            // The centred top-left in parent pixels, clamped at 0: a 512-wide image on a 1080-wide
            // canvas starts at x = 284.
            Point position = new Point(Math.max(0, (parentView.getWidth() - width) / 2),
                    Math.max(0, (parentView.getHeight() - height) / 2));
            imageView.setTag(new Anim(path, size, position));
            // Glide then animates the GIF in this view, showing the decoded first frame until the
            // animation is ready.
            Glide.with(context).asGif().load(glideModel(path))
                    .placeholder(new BitmapDrawable(context.getResources(), bitmap))
                    .into(imageView);
        }
        addViewToParent(imageView, ViewType.IMAGE, width, height);
    }

    public void addText(TextStyle textStyle) {
        TextView textView = new TextView(context);
        textView.setText(textStyle.getText());
        textView.setTextColor(textStyle.getTextColor());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.getTextSize());
        textView.setGravity(textStyle.getAlignment());
        // Uses the style's value as a line-height multiplier, with no extra spacing added.
        textView.setLineSpacing(0, textStyle.getLineSpacing());
        if (textStyle.getFontPath() != null) {
            try {
                // A font that fails to load leaves the default typeface in place.
                textView.setTypeface(Typeface.createFromAsset(context.getAssets(), textStyle.getFontPath()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        addViewToParent(textView, ViewType.TEXT, FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    public void addEmoji(String emojiName) {
        TextView textView = new TextView(context);
        textView.setText(emojiName);
        // an opaque text colour, so the colour emoji is not drawn see-through
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMOJI_TEXT_SIZE);
        textView.setGravity(Gravity.CENTER);
        addViewToParent(textView, ViewType.EMOJI, FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    private ImageView newImageView() {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    /**
     * Adding a view ends brush mode, so the new view can be dragged at once.
     */
    private void addViewToParent(View view, ViewType viewType, int width, int height) {
        brushDrawingView.setDrawingMode(false);
        // Images and emojis can always pinch; text can only when the builder allowed it.
        boolean scalable = viewType != ViewType.TEXT || isTextPinchZoomable;
        view.setOnTouchListener(new MultiTouchListener(this, view, viewType, scalable));
        // Centred in the canvas; the touch listener later moves the view through its translation,
        // not by changing these params.
        parentView.addView(view, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        addedViews.add(view);
        if (mOnPhotoEditorListener != null) {
            mOnPhotoEditorListener.onAddViewListener(viewType, addedViews.size());
        }
    }

    void removeView(View view, ViewType viewType) {
        // Only a view that is still tracked is removed and reported, so a second call for the same
        // view does nothing.
        if (addedViews.remove(view)) {
            parentView.removeView(view);
            if (mOnPhotoEditorListener != null) {
                mOnPhotoEditorListener.onRemoveViewListener(viewType, addedViews.size());
                mOnPhotoEditorListener.onRemoveViewListener(addedViews.size());
            }
        }
    }

    void viewChangeStarted(ViewType viewType) {
        if (mOnPhotoEditorListener != null) {
            mOnPhotoEditorListener.onStartViewChangeListener(viewType);
        }
    }

    void viewChangeStopped(View view, ViewType viewType) {
        // For a GIF, stores its current top-left, layout position plus translation, in its Anim;
        // scale is not included.
        if (view.getTag() instanceof Anim) {
            Point position = ((Anim) view.getTag()).getPosition();
            position.set(Math.round(view.getLeft() + view.getTranslationX()),
                    Math.round(view.getTop() + view.getTranslationY()));
        }
        if (mOnPhotoEditorListener != null) {
            mOnPhotoEditorListener.onStopViewChangeListener(viewType);
        }
    }

    /**
     * The most recently added view still on the canvas, or null when there is none.
     */
    public View getLastAddedView() {
        if (addedViews.isEmpty()) {
            return null;
        }
        return addedViews.get(addedViews.size() - 1);
    }

    /**
     * Turns the stacking of the added views upside down: the top one goes to the bottom.
     */
    public void reverseAddedViews() {
        Collections.reverse(addedViews);
        // Bringing each view to the front in the new order leaves the old bottom view on top: A,
        // B, C with C on top becomes C, B, A with A on top. This also lifts every added view above
        // the brush layer.
        for (View view : addedViews) {
            view.bringToFront();
        }
        parentView.invalidate();
    }

    /**
     * Removes every added view and every brush stroke. The source and background stay.
     */
    public void clearAllViews() {
        for (View view : addedViews) {
            parentView.removeView(view);
        }
        addedViews.clear();
        brushDrawingView.clearAll();
        if (mOnPhotoEditorListener != null) {
            // The count here is 0, and the per-type remove callback is not fired.
            mOnPhotoEditorListener.onRemoveViewListener(addedViews.size());
        }
    }

    /**
     * In drawing mode finger strokes paint on the canvas, over the views added so far.
     */
    public void setBrushDrawingMode(boolean brushDrawingMode) {
        brushDrawingView.setDrawingMode(brushDrawingMode);
        if (brushDrawingMode) {
            // The top child gets touches first, so raising the brush layer lets strokes start even
            // over added views and draws them above those views.
            brushDrawingView.bringToFront();
        }
    }

    public void setBrushColor(int color) {
        brushDrawingView.setBrushColor(color);
    }

    public void setBrushSize(float size) {
        brushDrawingView.setBrushSize(size);
    }

    /**
     * Opacity of the next strokes, 0 (clear) to 100 (solid).
     */
    public void setOpacity(int opacity) {
        // Maps 0..100 to 0..255, truncating: 50 gives 127, and 100 gives 255.
        brushDrawingView.setOpacity((int) ((opacity / 100.0) * 255.0));
    }

    /**
     * Shows the bitmap behind the source image; null clears it.
     */
    public void setBackground(Bitmap bitmap) {
        // This layer sits below the source image, so it shows only where the source is transparent
        // or does not reach.
        parentView.getBackgroundImage().setImageBitmap(bitmap);
    }

    /**
     * Draws the whole canvas (background image, source, strokes and added views) into a bitmap of
     * the view's size and writes it as a PNG into the cache folder.
     */
    public void saveAsBitmapToFile(OnSaveBitmapToFile onSaveBitmapToFile) {
        // Every save overwrites the same cache file.
        File file = new File(context.getCacheDir(), SAVED_FILE);
        try {
            // A view that is not yet laid out has width or height 0, and createBitmap then throws,
            // which is reported through onFailure.
            Bitmap bitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
            parentView.drawLayers(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
                // The bitmap is recycled even when compressing fails; only the file outlives this
                // call.
                bitmap.recycle();
            }
        } catch (Exception ex) {
            onSaveBitmapToFile.onFailure(ex);
            return;
        }
        onSaveBitmapToFile.onFileReady(file);
    }

    /**
     * Frees the bitmaps this editor decoded from paths; the views showing them are emptied first.
     */
    public void destroyBitmaps() {
        // Views are emptied first because drawing a recycled bitmap throws; bitmaps passed to
        // addImage(Bitmap) are not recycled here.
        for (View view : addedViews) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
        }
        for (Bitmap bitmap : decodedBitmaps) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        decodedBitmaps.clear();
    }

    /**
     * The emojis offered by the emoji sheet: the Unicode emoticons block, U+1F600 to U+1F64F.
     */
    public static ArrayList<String> getEmojis(Context context) {
        ArrayList<String> emojis = new ArrayList<>();
        // 80 code points, each above U+FFFF, so toChars returns a surrogate pair and every string
        // is two chars long.
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojis.add(new String(Character.toChars(codePoint)));
        }
        return emojis;
    }

    private InputStream open(String path) throws IOException {
        // Order matters. The asset prefix is checked before the general scheme test, which it
        // would also pass. Any other scheme goes to the content resolver, then an existing file is
        // opened, and whatever is left is read as a bare asset path.
        if (path.startsWith(ASSET_PREFIX)) {
            return context.getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        if (path.contains("://")) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        if (new File(path).exists()) {
            return new FileInputStream(path);
        }
        return context.getAssets().open(path);
    }

    private Object glideModel(String path) {
        if (path.contains("://")) {
            return Uri.parse(path);
        }
        if (new File(path).exists()) {
            return new File(path);
        }
        // A bare asset path gets the asset prefix so Glide loads it as an android_asset URI,
        // matching how open reads it.
        return Uri.parse(ASSET_PREFIX + path);
    }

    /**
     * Decodes the image at path so that its longer side is size, keeping its aspect; for a GIF,
     * its first frame. Null when it cannot be read.
     */
    private Bitmap decodeBitmap(String path, int size) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions; it consumes the stream, so the stream is
            // reopened for the real decode.
            bounds.inJustDecodeBounds = true;
            in = open(path);
            BitmapFactory.decodeStream(in, null, bounds);
            // in is then set to null, so the finally block does not close it a second time.
            in.close();
            in = null;
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample while the halved result still reaches size, so the decode stays
            // at least size on its longer side: 4000 px with size 512 goes 1, 2, 4 and stops at 4,
            // since 4000/8 = 500, decoding about 1000 px.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            in = open(path);
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            if (decoded == null) {
                return null;
            }
            // The decoded image is then scaled so its longer side is exactly size; an image
            // smaller than size is enlarged, for example from 300 px to 512.
            float ratio = (float) size / Math.max(decoded.getWidth(), decoded.getHeight());
            int width = Math.max(1, Math.round(decoded.getWidth() * ratio));
            int height = Math.max(1, Math.round(decoded.getHeight() * ratio));
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
            // createScaledBitmap can return its input when the size already matches, and that
            // bitmap must not be recycled.
            if (scaled != decoded) {
                decoded.recycle();
            }
            return scaled;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static class Builder {

        private final Context context;
        private final PhotoEditorView parentView;
        /**
         * Text is pinch-scalable unless the builder turns it off.
         */
        private boolean isTextPinchZoomable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.parentView = photoEditorView;
        }

        public Builder setPinchTextScalable(boolean textPinchZoomable) {
            isTextPinchZoomable = textPinchZoomable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
