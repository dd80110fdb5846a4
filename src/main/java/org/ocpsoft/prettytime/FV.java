/*
 * A zoomable image view that lets one finger trace a freehand outline over the image while zoom is
 * turned off. Touch points are converted to image source coordinates and collected in points.
 * onDraw converts them back to view coordinates and strokes a smoothed red dotted path. Each down
 * or move also sends a magnified crop of the view's drawing cache to the FreeHandListener as a
 * preview. When the finger lifts after moving, the whole list goes to the listener if it is an
 * OutlineListener, and undo drops the last six points.
 */
package org.ocpsoft.prettytime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Magnifier;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

public class FV extends SubsamplingScaleImageView implements View.OnTouchListener {

    private Magnifier magnifier;
    private int strokeWidth;

    private Bitmap drawingCache;
    private int bufferSize;
    /**
     * Last preview crop. It is recycled before each new one is made, so a listener must not use a
     * bitmap after the next preview arrives.
     */
    private Bitmap previewBitmap;
    private PointF touchPoint;
    /**
     * View position of the last accepted point. A new point is taken only once the finger is 2
     * pixels or more from it in x or y.
     */
    private PointF anchorPoint;
    private Matrix matrix;
    /**
     * Outline in source coordinates. It is null until the first accepted move; after that it is
     * never set back to null here, and undo only empties it.
     */
    private List<PointF> points;
    private boolean active;
    private PointF startPoint;
    /**
     * Set when the first point is accepted, and never cleared in this class.
     */
    private boolean moved;
    private PointF previousPoint;
    private final Paint paint;
    private final Path path;
    private final PointF scratchPoint;
    private FreeHandListener freeHandListener;

    public FV(Context context, AttributeSet attr) {
        super(context, attr);
        paint = new Paint();
        path = new Path();
        scratchPoint = new PointF();
        previousPoint = new PointF();
        moved = false;
        touchPoint = new PointF();
        active = false;
        matrix = new Matrix();
        bufferSize = 400;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init();
        setMaxScale(10f);
        // Magnifier exists only from API 28, so on older devices the field stays null.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            magnifier = new Magnifier(this);
        }
    }

    /**
     * Handles a single-finger down or move. Returns true when one pointer is down, otherwise the
     * handled value passed in.
     */
    private boolean handleTouch(@NonNull MotionEvent e, boolean handled, int pointerCount) {
        if(e.getActionIndex() == 0) {
            startPoint = new PointF(e.getX(), e.getY() - 2f);
            // The anchor stays at the last added point until the finger goes down again.
            if (anchorPoint == null || e.getActionMasked() == MotionEvent.ACTION_DOWN)
                anchorPoint = new PointF(e.getX(), e.getY() - 2f);
        } else {
            startPoint = null;
            anchorPoint = null;
        }
        // The y offset is applied twice: 2 view pixels before the conversion and 2 source pixels
        // after it.
        PointF point = viewToSourceCoord(e.getX(), e.getY() - 2f);
        point = new PointF(point.x, point.y - 2f);

        PointF sourceStart = null;
        if(startPoint != null) {
            sourceStart = new PointF(viewToSourceCoord(startPoint).x, viewToSourceCoord(startPoint).y - 2f);
        }
        if ((pointerCount == 1) && (startPoint != null)) {
            float difX = Math.abs(e.getX() - anchorPoint.x);
            float difY = Math.abs(e.getY() - anchorPoint.y);
            if (difX >= 2 || difY >= 2) {
                // The list is created on the first accepted move and seeded with sourceStart
                // before point is added.
                if (points == null) {
                    points = new ArrayList<>();
                    points.add(sourceStart);
                }
                points.add(point);
                anchorPoint.x = e.getX();
                anchorPoint.y = e.getY();
                moved = true;
            }
            // The preview follows the finger on every down and move, even when no point was added.
            updatePreview((int) e.getX(), (int) e.getY());
            invalidate();
        } else if (pointerCount != 1) {
            return handled;
        }
        return true;
    }

    /**
     * Cuts a window of 1/zoom of the bitmap size, centred at cx, cy given as percentages.
     * Out-of-range values fall back to zoom 2 and a centre of 50. For example, a 700x1400 bitmap
     * with zoom 7 and cx = cy = 50 gives a 100x200 window at x 300, y 600.
     */
    private Bitmap cropBitmap(float zoom, Bitmap bitmap, float cx, float cy){
        if(bitmap != null) {

            bitmap.setDensity(0);
            if(zoom < 0 || zoom > 10) {
                zoom = 2;
            }

            if(cx < 0 || cx > 100) {
                cx = 50;
            }

            if(cy < 0 || cy > 100) {
                cy = 50;
            }

            float origW = bitmap.getWidth();
            float origH = bitmap.getHeight();
            float w = origW / zoom;
            float h = origH / zoom;
            float x = (cx * origW) / 100 - w / 2;
            float y = (cy * origH) / 100 - h / 2;
            if(x < 0){ x = 0;}
            if(y < 0){ y = 0;}
            // A window that runs past the right or bottom edge is moved back in steps of 2 until
            // it fits.
            while (x + w > origW) {
                x -= 2;
            }
            while (y + h > origH) {
                y -= 2;
            }
            return Bitmap.createBitmap(bitmap, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
        }
        return null;
    }

    private void init() {
        setOnTouchListener(this);
        // Stroke width scales with screen density: 480 dpi gives 16 pixels.
        strokeWidth = (int) (getResources().getDisplayMetrics().densityDpi / 30f);
    }

    /**
     * Rebuilds the drawing cache so the preview includes the newest path. It then turns the view
     * position into percentages of the view size, for example x 540 in a 1080-wide view gives 50,
     * and sends a 7x crop around that point. freeHandListener must be set before touches arrive.
     */
    private void updatePreview(int x, int y) {
        destroyDrawingCache();
        buildDrawingCache();
        drawingCache = getDrawingCache();
        if(drawingCache != null) {
            int px = x * 100 / getWidth();
            int py = (y - 2) * 100 / getHeight();
            if(previewBitmap != null) {
                previewBitmap.recycle();
            }
            previewBitmap = cropBitmap(7f, drawingCache, px, py);
            freeHandListener.onPreview(previewBitmap);
        }
    }

    /**
     * Removes the last six points, or all of them when six or fewer remain, then moves the preview
     * to the new last point. Returns false only while no point has ever been recorded.
     */
    public boolean undo() {
        if(points != null) {
            if(points.size() > 6) {
                points = points.subList(0, points.size() - 6);
            } else {
                points = new ArrayList<>();
            }
            if(!points.isEmpty()) {
                PointF last = points.get(points.size() - 1);
                PointF viewPoint = sourceToViewCoord(last);
                updatePreview((int) viewPoint.x, (int) viewPoint.y);
            }
            invalidate();
            return true;
        }
        return false;
    }

    public List<PointF> getPoints() {
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReady()) {
            return;
        }
        paint.setAntiAlias(true);
        // A path needs at least two points. Each segment is a quadratic curve that uses the
        // previous point as its control and ends at the midpoint to the next point, which rounds
        // the corners.
        if (points != null && points.size() >= 2) {
            path.reset();
            sourceToViewCoord(points.get(0).x, points.get(0).y, previousPoint);
            path.moveTo(previousPoint.x, previousPoint.y);
            for (int i = 1; i < points.size(); i++) {
                sourceToViewCoord(points.get(i).x, points.get(i).y, scratchPoint);
                path.quadTo(
                        previousPoint.x,
                        previousPoint.y,
                        (scratchPoint.x + previousPoint.x) / 2,
                        (scratchPoint.y + previousPoint.y) / 2);
                previousPoint.set(scratchPoint);
            }

            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // Each dash is 1 pixel long with a gap of twice the stroke width. With round caps,
            // each dash shows as a dot.
            paint.setPathEffect(new DashPathEffect(new float[]{1, strokeWidth * 2}, 0));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Returning false leaves every event to onTouchEvent.
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent e) {
        try {
            // With zoom enabled or several fingers down, the base view handles pan and zoom and no
            // outline is drawn.
            if (isZoomEnabled()) {
                return super.onTouchEvent(e);
            }
            if (e.getPointerCount() > 1) {
                return super.onTouchEvent(e);
            }
            touchPoint.x = e.getX();
            touchPoint.y = e.getY();
            if (points != null && !moved) {
                return super.onTouchEvent(e);
            }
            int pointerCount = e.getPointerCount();
            boolean handled = false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    handled = handleTouch(e, handled, pointerCount);
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // The outline is delivered on lift only after a move was recorded, and only to
                    // an OutlineListener. The points stay in place, so the next stroke adds to the
                    // same list.
                    if (moved && points != null && freeHandListener instanceof OutlineListener) {
                        ((OutlineListener) freeHandListener).onOutline(points);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    active = false;
                }
            }
            // When handleTouch claims the event, the base view never sees it, so the image does
            // not pan while drawing.
            return handled || super.onTouchEvent(e);
        } catch (Exception ex) {
            return super.onTouchEvent(e);
        }
    }

    public void setFreeHandListener(FreeHandListener freeHandListener) {
        this.freeHandListener = freeHandListener;
    }
}
