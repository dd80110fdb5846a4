/*
 * Records each finger stroke as a Path with its own Paint and redraws them all, in order, on every
 * invalidate. A stroke opens at ACTION_DOWN with a snapshot of the current colour, size and
 * opacity. It grows through ACTION_MOVE and ends at ACTION_UP or ACTION_CANCEL. The setters
 * therefore affect only strokes started afterwards.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer that keeps the finger strokes. It takes touches only in drawing mode; otherwise they pass
 * to the views below it.
 */
class BrushDrawingView extends View {

    /**
     * Parallel lists: paints.get(i) draws paths.get(i), so both must always grow and clear
     * together.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();

    private boolean drawingMode;
    private int color = Color.BLACK;
    private float size = 25;
    // 0..255
    private int opacity = 255;

    /**
     * The stroke being drawn, or null between strokes; moves that arrive with no open stroke are
     * ignored.
     */
    private Path currentPath;
    private float lastX;
    private float lastY;

    BrushDrawingView(Context context) {
        super(context);
    }

    void setDrawingMode(boolean drawingMode) {
        this.drawingMode = drawingMode;
    }

    boolean isDrawingMode() {
        return drawingMode;
    }

    void setBrushColor(int color) {
        this.color = color;
    }

    void setBrushSize(float size) {
        this.size = size;
    }

    void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    void clearAll() {
        paths.clear();
        paints.clear();
        currentPath = null;
        invalidate();
    }

    private Paint newPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        // Alpha is set after the colour because setColor also replaces the alpha with the colour's
        // own.
        paint.setAlpha(opacity);
        paint.setStrokeWidth(size);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingMode) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // A tap alone leaves a dot.
                currentPath.lineTo(x + 0.1f, y);
                paths.add(currentPath);
                paints.add(newPaint());
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    // Curves through the previous touch to the midpoint between it and the new
                    // one, which smooths the line: last (10,10) and new (20,30) give a curve
                    // ending at (15,20).
                    currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    // Closes the gap between the last midpoint and the point where the finger
                    // lifted.
                    currentPath.lineTo(x, y);
                    currentPath = null;
                }
                break;
            default:
                break;
        }
        invalidate();
        // Consuming the event keeps the following move and up events coming to this view.
        return true;
    }
}
