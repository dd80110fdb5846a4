/*
 * Callback through which the filter row reports the PhotoFilter the user tapped.
 */
package filters;

import ja.burhanrashid52.photoeditor.PhotoFilter;

/**
 * Told which filter was tapped in FilterViewAdapter.
 */
public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
