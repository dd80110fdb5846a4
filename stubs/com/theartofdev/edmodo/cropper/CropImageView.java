// Stand-in for Android-Image-Cropper's CropImageView (not served): shows the whole image with a
// crop rectangle that the finger moves (inside) or resizes (edges and corners).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    public enum CropShape {
        RECTANGLE
    }

    public enum Guidelines {
        ON
    }

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMatrix = new Matrix();
    private final float density;
    private Bitmap bitmap;
    // the crop window in bitmap pixels
    private final RectF cropRect = new RectF();
    private float scale;

    private final RectF startRect = new RectF();
    private float startX;
    private float startY;
    private boolean dragLeft;
    private boolean dragTop;
    private boolean dragRight;
    private boolean dragBottom;
    private boolean dragMove;

    public CropImageView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        shadePaint.setColor(0xAA000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setColor(0x88FFFFFF);
        guidePaint.setStrokeWidth(density);
    }

    /**
     * Shows the image with the crop window 10% inside each of its edges.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float padX = bitmap.getWidth() * 0.1f;
        float padY = bitmap.getHeight() * 0.1f;
        cropRect.set(padX, padY, bitmap.getWidth() - padX, bitmap.getHeight() - padY);
        updateMatrix();
        invalidate();
    }

    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public void flipImageHorizontally() {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * The part of the image inside the crop window.
     */
    public Bitmap getCroppedImage() {
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int right = Math.min(bitmap.getWidth(), Math.round(cropRect.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(cropRect.bottom));
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        imageMatrix.reset();
        scale = 0;
        float pad = 16 * density;
        float width = getWidth() - 2 * pad;
        float height = getHeight() - 2 * pad;
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }
        scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || scale == 0) {
            return;
        }
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);

        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        RectF crop = new RectF(cropRect);
        imageMatrix.mapRect(crop);

        // shade the image outside the crop window
        canvas.drawRect(image.left, image.top, image.right, crop.top, shadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, shadePaint);

        // rule-of-thirds guidelines
        for (int i = 1; i < 3; i++) {
            float x = crop.left + crop.width() * i / 3;
            float y = crop.top + crop.height() * i / 3;
            canvas.drawLine(x, crop.top, x, crop.bottom, guidePaint);
            canvas.drawLine(crop.left, y, crop.right, y, guidePaint);
        }
        canvas.drawRect(crop, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || scale == 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                RectF crop = new RectF(cropRect);
                imageMatrix.mapRect(crop);
                float radius = 24 * density;
                boolean inY = y > crop.top - radius && y < crop.bottom + radius;
                boolean inX = x > crop.left - radius && x < crop.right + radius;
                boolean nearLeft = inY && Math.abs(x - crop.left) < radius;
                boolean nearRight = inY && Math.abs(x - crop.right) < radius;
                boolean nearTop = inX && Math.abs(y - crop.top) < radius;
                boolean nearBottom = inX && Math.abs(y - crop.bottom) < radius;
                dragLeft = nearLeft && (!nearRight || Math.abs(x - crop.left) <= Math.abs(x - crop.right));
                dragRight = nearRight && !dragLeft;
                dragTop = nearTop && (!nearBottom || Math.abs(y - crop.top) <= Math.abs(y - crop.bottom));
                dragBottom = nearBottom && !dragTop;
                dragMove = !dragLeft && !dragRight && !dragTop && !dragBottom && crop.contains(x, y);
                if (!dragLeft && !dragRight && !dragTop && !dragBottom && !dragMove) {
                    return false;
                }
                startRect.set(cropRect);
                startX = x;
                startY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = (x - startX) / scale;
                float dy = (y - startY) / scale;
                float w = bitmap.getWidth();
                float h = bitmap.getHeight();
                float min = Math.min(40 * density / scale, Math.min(w, h));
                cropRect.set(startRect);
                if (dragMove) {
                    dx = Math.max(-startRect.left, Math.min(dx, w - startRect.right));
                    dy = Math.max(-startRect.top, Math.min(dy, h - startRect.bottom));
                    cropRect.offset(dx, dy);
                } else {
                    if (dragLeft) {
                        cropRect.left = Math.max(0, Math.min(startRect.left + dx, startRect.right - min));
                    }
                    if (dragRight) {
                        cropRect.right = Math.min(w, Math.max(startRect.right + dx, startRect.left + min));
                    }
                    if (dragTop) {
                        cropRect.top = Math.max(0, Math.min(startRect.top + dy, startRect.bottom - min));
                    }
                    if (dragBottom) {
                        cropRect.bottom = Math.min(h, Math.max(startRect.bottom + dy, startRect.top + min));
                    }
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragLeft = dragTop = dragRight = dragBottom = dragMove = false;
                return true;
        }
        return true;
    }
}
