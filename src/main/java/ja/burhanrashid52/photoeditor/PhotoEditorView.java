/*
 * Builds the three fixed bottom layers in init, which every constructor runs, and hands them to
 * PhotoEditor. Children that PhotoEditor adds later stack above them in the order they are added.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The editor's canvas. Bottom to top it holds the background image, the source image, the brush
 * drawing layer and then the views PhotoEditor adds.
 */
public class PhotoEditorView extends FrameLayout {

    private ImageView backgroundImage;
    private ImageView source;
    private BrushDrawingView brushDrawingView;

    public PhotoEditorView(Context context) {
        super(context);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundImage = new ImageView(getContext());
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Adding order sets the stacking: the background goes first, so it is drawn beneath
        // everything.
        addView(backgroundImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        source = new ImageView(getContext());
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        brushDrawingView = new BrushDrawingView(getContext());
        // Full-size, so strokes can start anywhere on the canvas.
        addView(brushDrawingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return source;
    }

    ImageView getBackgroundImage() {
        return backgroundImage;
    }

    BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }

    /**
     * Draws the layers only: the view's own background (a layout may give it a texture) is left out.
     */
    void drawLayers(Canvas canvas) {
        // dispatchDraw draws the children in their current order, with their translation and
        // scale, so the saved image matches the stacking shown on screen.
        dispatchDraw(canvas);
    }
}
