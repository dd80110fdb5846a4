package fenlario.com.stickers;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grid used by the app's lists: a vertical GridLayoutManager with the given column count.
 */
public class NGridLayoutManager extends GridLayoutManager {

    public NGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
