/*
 * The four filter choices, from no filter at all to a negative image.
 */
package ja.burhanrashid52.photoeditor;

/**
 * Filters offered by FilterViewAdapter.
 */
public enum PhotoFilter {
    NONE,
    BLACK_WHITE,
    SEPIA,
    NEGATIVE
}
