/*
 * Lists the selectable editing tool kinds. EditingToolsAdapter offers only ADD, STICKER,
 * BACKGROUND, TEXT, EMOJI and BRUSH.
 */
package sticker.tools;

public enum ToolType {
    ADD,
    BRUSH,
    TEXT,
    ERASER,
    FILTER,
    EMOJI,
    STICKER, RECENT, BACKGROUND
}
