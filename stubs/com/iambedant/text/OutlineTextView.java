// Stand-in for OutlineTextView (com.iambedant:OutlineTextView, not served): a TextView that draws
// an outline of the stroke colour and width around its text, under the text itself.
package com.iambedant.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {

    private int strokeColor;
    private float strokeWidth;
    private boolean drawing;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    /**
     * Outline width in pixels; 0 draws no outline.
     */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    public void invalidate() {
        // the colour swaps in onDraw must not schedule another draw
        if (!drawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        drawing = true;
        ColorStateList textColors = getTextColors();
        TextPaint paint = getPaint();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        setTextColor(strokeColor);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);
        drawing = false;
    }
}
