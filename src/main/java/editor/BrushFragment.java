/*
 * A bottom sheet that reports brush settings to a BrushListener. onViewCreated builds one square
 * swatch per entry of COLORS and wires both sliders to this fragment. The owner must call
 * setListener, because until then every change is dropped. The sliders report raw progress and the
 * swatches report the colour int.
 */
package editor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import fenlario.com.stickers.R;

/**
 * Bottom sheet for the brush: a row of colours and sliders for opacity (0-100) and size. Every
 * change is reported through the listener at once.
 */
public class BrushFragment extends BottomSheetDialogFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Swatches appear in this order, left to right.
     */
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW,
            Color.GREEN, Color.BLUE, 0xFF9C27B0};

    /**
     * May be null. Swatch taps and slider moves are then ignored.
     */
    private BrushListener listener;
    private SeekBar opacitySeekBar;
    private SeekBar sizeSeekBar;

    public void setListener(BrushListener brushListener) {
        listener = brushListener;
    }

    public interface BrushListener {
        void onColorChanged(int colorCode);

        void onOpacityChanged(int opacity);

        void onBrushSizeChanged(int brushSize);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_brush_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout colors = view.findViewById(R.id.brushColors);
        // 40 dp in pixels. At density 2 that is 80 px, with a margin of 16 px.
        int side = (int) (40 * getResources().getDisplayMetrics().density);
        int margin = side / 5;
        // Each click listener captures its own final colour value.
        for (final int color : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorChanged(color);
                    }
                }
            });
            colors.addView(swatch, params);
        }
        opacitySeekBar = view.findViewById(R.id.sbOpacity);
        sizeSeekBar = view.findViewById(R.id.sbSize);
        // Both sliders share this listener. onProgressChanged tells them apart by instance.
        opacitySeekBar.setOnSeekBarChangeListener(this);
        sizeSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so progress set from code is reported as well.
        if (listener == null) {
            return;
        }
        if (seekBar == opacitySeekBar) {
            listener.onOpacityChanged(progress);
        } else if (seekBar == sizeSeekBar) {
            listener.onBrushSizeChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
