/*
 * Exactly one of the two methods is called per save, on the thread that called it.
 */
package ja.burhanrashid52.photoeditor;

import java.io.File;

/**
 * Result of PhotoEditor.saveAsBitmapToFile: the file holding the flattened canvas, or the failure.
 */
public interface OnSaveBitmapToFile {

    void onFileReady(File file);

    void onFailure(Exception exception);
}
