/*
 * Shows a dialog that lets the user choose between a picked GIF as it is and a copy with its
 * background removed, then hands the chosen file to CreateGifStickerActivity and closes. On
 * creation a background thread builds a preview with both versions through FrClient and fills the
 * two option images. If that preview's background-removed frame is nearly blank, the original GIF
 * is used straight away. UI updates from worker threads go through runUI. The dismissed flag and
 * the preview field are shared with that thread, so a preview that finishes after the dialog
 * closes is still freed.
 */
package tenor.gif;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.image.BitmapUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import org.ocpsoft.prettytime.StickerActivity;

import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.DailyCounter;
import fenlario.com.stickers.R;

import tenor.CreateGifStickerActivity;
import tenor.FrClient;

import util.FileUtils;

public class GifDialog extends AlertDialog {
    public StickerActivity activity;
    private volatile GifPreview preview;
    private File gif, rmbgGif;
    private String id;
    private ImageView option1, option2;
    private boolean loading;
    private volatile boolean dismissed;

    public GifDialog(StickerActivity activity, String id, File gif) {
        super(activity);
        this.activity = activity;
        this.gif = gif;
        this.id = id;
        // The background-removed result is kept in this cache directory under the source file's
        // name plus a suffix, so choosing the second option again for the same GIF finds the file
        // and skips the removal.
        File cacheRmbgGif  = FileUtils.trimCacheDir(getContext(), "rmbg_gif", 15);
        rmbgGif = new File(cacheRmbgGif, gif.getName() + "rmbg.gif");
    }


    /**
     * Does nothing when the file is missing or empty, so the dialog stays open. Otherwise it opens
     * the sticker editor and dismisses, but only if the dialog is still showing once the UI thread
     * runs it.
     */
    private void finishGif(File resultGif) {
        if (resultGif.exists() && resultGif.length() > 0) {
            runUI(new Runnable() {
                @Override
                public void run() {
                    CreateGifStickerActivity.go(activity, id, resultGif);
                    dismiss();
                }
            });
        }
    }

    /**
     * Restores the option buttons and lets the user cancel again; pairs with showLoading.
     */
    private void hideLoading() {
        loading = false;
        runUI(new Runnable() {
            @Override
            public void run() {
                setCancelable(true);
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Work is dropped once the activity is finishing or destroyed or this dialog is no longer
     * showing, so late background results never touch a closed window. Showing is checked on the
     * UI thread, after show() has finished, since the preview can be ready before that.
     */
    private void runUI(Runnable runnable) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
            activity.runOnUiThread(() -> {
                if (isShowing()) runnable.run();
            });
    }

    private void showLoading() {
        loading = true;
        runUI(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be cancelled while a background step is running.
                setCancelable(false);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.buttons).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void dismiss() {
        // Set before closing so the preview thread, which reads this flag right after its preview
        // is assigned, frees a preview that arrives late.
        dismissed = true;
        super.dismiss();

        // Only a preview that is already assigned is freed here; one still being built is freed by
        // the preview thread.
        if (preview != null)
            preview.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_dialog);
        FirebaseAnalytics.getInstance(activity).logEvent("show_gif_dialog", null);

        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);

        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first option uses the GIF unchanged.
                finishGif(gif);
            }
        });

        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    new DailyCounter(getContext());
                    showLoading();
                    // Background removal runs off the UI thread, because FrClient may take a
                    // while.
                    BillingManager.getInstance().runAsync(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A cached result from an earlier run is reused as is.
                                if (!rmbgGif.exists())
                                    FrClient.getInstance(getContext()).rmbgGif(gif, rmbgGif);

                                runUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                    }
                                });

                                // If removal left no file or an empty file, finishGif does nothing
                                // and the dialog stays on its restored buttons.
                                finishGif(rmbgGif);
                            } catch (Exception ex) {
                                // On any failure the original GIF is used instead, so the user
                                // still gets a sticker.
                                finishGif(gif);
                            }
                        }
                    });
                }
            }
        });

        // Marked as loading before the preview thread starts, and cleared by hideLoading once both
        // images are set.
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    preview = FrClient.getInstance(getContext()).makeGifPreview(gif);
                    // A dialog closed while the preview was built has nothing left to free it.
                    if (dismissed) {
                        preview.destroy();
                        return;
                    }

                    // A background-removed frame that is nearly blank has nothing left to show, so
                    // the choice is skipped and the original GIF goes straight on.
                    if (BitmapUtils.isNearlyBlank(preview.getGifRmbgBitmap())) {
                        finishGif(gif);
                        return;
                    }

                    // Views are touched on the UI thread only.
                    runUI(() -> {
                        option1.setImageBitmap(preview.getGifBitmap());
                        option2.setImageBitmap(preview.getGifRmbgBitmap());
                    });
                    // The activity keeps the background-removed frame through its own
                    // saveTmpBitmap method.
                    activity.saveTmpBitmap(preview.getGifRmbgBitmap());
                    hideLoading();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any error while building the preview closes the dialog.
                    dismiss();
                }
            }
        }).start();
    }
}
