/*
 * Tags each view added to the editor as text, image or emoji.
 */
package ja.burhanrashid52.photoeditor;

/**
 * Kind of a view added to the editor, reported to OnPhotoEditorListener.
 */
public enum ViewType {
    TEXT,
    IMAGE,
    EMOJI
}
