/*
 * An editor screen that turns the canvas into a sticker. onCreate picks the pack and may load a
 * starting sticker as the canvas. The cut-out result arriving in onActivityResult is added as a
 * layer. saveImage flattens the canvas to a file, then saveSticker converts it on a worker and
 * opens the pack. Decoding and saving run through runOnNewThread, and every view change returns to
 * the UI thread through runUI.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.github.gabrielbb.cutout.CutOut;

import java.io.File;

import app.image.BitmapUtils;
import editor.EditorActivity;
import ja.burhanrashid52.photoeditor.OnSaveBitmapToFile;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

/**
 * The static sticker editor. It edits into one pack (a new one when none is given), can start
 * from a sticker of that pack, and saves the canvas as a 512x512 sticker of the pack.
 */
public class EditActivity extends EditorActivity {

    /**
     * Set in onCreate and never null after it. Both the sticker path and the pack to open
     * afterwards come from it.
     */
    private StickerPack stickerPack;

    /**
     * A null pack makes the editor save into a new pack, whose id is chosen at the first save.
     */
    public static void launch(Activity activity, StickerPack pack) {
        Intent intent = new Intent(activity, EditActivity.class);
        if (pack != null) {
            intent.putExtra("stickerPack", pack);
        }
        activity.startActivity(intent);
    }

    /**
     * Decodes off the UI thread. The sticker to edit becomes the canvas, any other image is added
     * as a layer.
     */
    private void loadImage(final Uri uri, final boolean asCanvas) {
        runOnNewThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readBitmap(uri);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        // A null bitmap means the uri could not be decoded. Only a toast follows.
                        if (bitmap == null) {
                            toastTryAgain();
                            return;
                        }
                        if (asCanvas) {
                            PhotoEditorView photoEditorView = findViewById(R.id.photoEditorView);
                            // Replaces the base image of the editor view instead of adding an
                            // overlay.
                            photoEditorView.getSource().setImageBitmap(bitmap);
                        } else {
                            photoEditor.addImage(bitmap);
                            showBackgroundChangeAd(bitmap);
                            showImageInstruction();
                        }
                    }
                });
            }
        });
    }

    /**
     * Scales the flattened canvas to fit 512x512, centres it on a transparent square and writes it
     * as a new sticker of the pack. The pack opens afterwards, also when writing failed.
     */
    private void saveSticker(final File canvasFile) {
        runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = readBitmap(canvasFile);
                    if (bitmap == null)
                        throw new Exception("canvas not readable");
                    // A 1080x1920 canvas scales by min(0.474, 0.267) to 288x512, and
                    // centerInSquare then pads it with left 112 and top 0.
                    Bitmap resized = BitmapUtils.resizeKeepAspect(bitmap, 512, 512);
                    Bitmap square = BitmapUtils.centerInSquare(resized, 512);
                    // The millisecond name gives each save a new file instead of overwriting an
                    // earlier sticker.
                    File dest = new File(stickerPack.getDirectory(getApplicationContext()), "e" + System.currentTimeMillis() + ".webp");
                    bitmapToStickerOffline(square, dest);
                    getCounter().increment("stickerNumber");
                    logEvent("editor_sticker_saved");

                    // resized or square may be the same instance as bitmap, and recycleBitmap
                    // skips ones already recycled. After an exception these lines are not reached.
                    BitmapUtils.recycleBitmap(bitmap);
                    BitmapUtils.recycleBitmap(resized);
                    BitmapUtils.recycleBitmap(square);
                } catch (Exception e) {
                    logException(e);
                    e.printStackTrace();
                    toastTryAgain();
                } finally {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            hideOpening();
                            // The pack is passed on by its directory name.
                            ViewPackActivity.start(EditActivity.this, stickerPack.getDirectory(getApplicationContext()).getName());
                            finish();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void saveImage() {
        // Paired with hideOpening, which runs in onFailure here or in saveSticker's finally after
        // a file was ready.
        showOpening();
        photoEditor.saveAsBitmapToFile(new OnSaveBitmapToFile() {
            @Override
            public void onFileReady(File file) {
                saveSticker(file);
            }

            @Override
            public void onFailure(Exception exc) {
                hideOpening();
                logException(exc);
                toastTryAgain();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 369 is the cut-out screen's answer, which EditorActivity leaves to this screen.
        if (requestCode == 369 && resultCode == RESULT_OK && data != null) {
            Uri resultUri = CutOut.getUri(data);
            if (resultUri != null) {
                // false adds the cut-out as a new layer over the canvas.
                loadImage(resultUri, false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stickerPack = getIntent().getParcelableExtra("stickerPack");
        if (stickerPack == null) {
            stickerPack = StickerPack.create(getApplicationContext(), null);
        }

        // Set by the pack grid's Edit: the sticker file to start from.
        Uri tmpFile = getIntent().getParcelableExtra("tmpFile");
        // The check on savedInstanceState keeps a recreated screen from loading the sticker again
        // over the edited canvas.
        if (tmpFile != null && savedInstanceState == null) {
            loadImage(tmpFile, true);
        }
    }
}
