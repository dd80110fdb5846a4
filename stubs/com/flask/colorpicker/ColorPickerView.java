// Stand-in for QuadFlask colorpicker's ColorPickerView (not served): a grid of colour swatches
// (one column per hue, rows from light to dark, and a row of greys) instead of a wheel; a tap
// selects a swatch and tells the OnColorSelectedListener.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE {
        CIRCLE
    }

    private static final float[] LIGHTNESS_ROWS = {0.35f, 0.6f, 1f, 1.4f};

    private final float density;
    private int selectedColor;
    private View selectedSwatch;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Fills the grid: `density` hues per row. The swatch nearest `initialColor` starts selected.
     */
    public void setColors(int density, int initialColor) {
        removeAllViews();
        selectedColor = initialColor;
        selectedSwatch = null;
        int columns = Math.max(2, density);
        for (float lightness : LIGHTNESS_ROWS) {
            LinearLayout row = addRow();
            for (int i = 0; i < columns; i++) {
                float[] hsv = {360f * i / columns, lightness <= 1 ? 1f : 2f - lightness, lightness <= 1 ? lightness : 1f};
                addSwatch(row, Color.HSVToColor(hsv));
            }
        }
        LinearLayout greys = addRow();
        for (int i = 0; i < columns; i++) {
            int v = Math.round(255f * i / (columns - 1));
            addSwatch(greys, Color.rgb(v, v, v));
        }
        markNearest(initialColor);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(32 * density)));
        return row;
    }

    private void addSwatch(LinearLayout row, final int color) {
        final View swatch = new View(getContext());
        swatch.setTag(color);
        swatch.setBackground(swatchDrawable(color, false));
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(swatch);
                if (listener != null) {
                    listener.onColorSelected(color);
                }
            }
        });
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        int margin = Math.round(2 * density);
        params.setMargins(margin, margin, margin, margin);
        row.addView(swatch, params);
    }

    private void select(View swatch) {
        if (selectedSwatch != null) {
            selectedSwatch.setBackground(swatchDrawable((Integer) selectedSwatch.getTag(), false));
        }
        selectedSwatch = swatch;
        selectedColor = (Integer) swatch.getTag();
        swatch.setBackground(swatchDrawable(selectedColor, true));
    }

    private void markNearest(int color) {
        View nearest = null;
        int best = Integer.MAX_VALUE;
        for (int r = 0; r < getChildCount(); r++) {
            LinearLayout row = (LinearLayout) getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                int c = (Integer) row.getChildAt(i).getTag();
                int dr = Color.red(c) - Color.red(color);
                int dg = Color.green(c) - Color.green(color);
                int db = Color.blue(c) - Color.blue(color);
                int distance = dr * dr + dg * dg + db * db;
                if (distance < best) {
                    best = distance;
                    nearest = row.getChildAt(i);
                }
            }
        }
        if (nearest != null) {
            selectedSwatch = nearest;
            nearest.setBackground(swatchDrawable((Integer) nearest.getTag(), true));
        }
    }

    private GradientDrawable swatchDrawable(int color, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(4 * density);
        if (selected) {
            drawable.setStroke(Math.round(3 * density), Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        }
        return drawable;
    }
}
