/*
 * Receives PhotoEditor's changes to the added views: a single removal fires both remove variants,
 * while clearing everything fires only the count-only one, with 0.
 */
package ja.burhanrashid52.photoeditor;

/**
 * Told when views are added to, removed from or moved on the editor. Counts are the number of
 * added views after the change.
 */
public interface OnPhotoEditorListener {

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
