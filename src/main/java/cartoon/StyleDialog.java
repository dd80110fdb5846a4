/*
 * Dialog shown over RecentActivity that lets the user pick how a chosen image is returned: as the
 * original, as its mask, as two styles fetched from a server, or as the two style images carried
 * by MaskResult. onCreate binds the option views, so the dialog must be shown before showStyles,
 * which also returns early unless the dialog is showing. Every choice logs an event and passes a
 * UriWrapper to activity.finishWithResult. The server styles come from CartoonImageCache using a
 * host and sticker code read from remote config. Their callbacks reach the UI through runUI, which
 * drops updates once the dialog or activity is gone.
 */
package cartoon;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import fenlario.com.stickers.DailyCounter;
import fenlario.com.stickers.R;
import fenlario.com.stickers.recent.RecentActivity;
import util.StringUtils;

public class StyleDialog extends AlertDialog {

    /**
     * Null until onCreate binds them from face_dialog.
     */
    private ImageView originalView, maskView, style1View, style2View, lipsView, noseView;
    public RecentActivity activity;

    public StyleDialog(final RecentActivity activity) {
        super(activity);

        this.activity = activity;

        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    @NonNull
    private String getStickerCode() {
        // A blank value here, like a blank host, hides the cartoonized section in onCreate.
        return activity.getFirebaseRemoteConfig().getString("cartoon_sticker_code");
    }

    @NonNull
    private String getHost() {
        return activity.getFirebaseRemoteConfig().getString("cartoon_host2");
    }

    /**
     * Guards callbacks that may arrive after the dialog is dismissed or the activity is finishing
     * or destroyed.
     */
    private boolean canShow() {
        return !activity.isFinishing() && !activity.isDestroyed() && isShowing();
    }


    /**
     * Used by the fetch error callbacks to remove the option whose style failed to load.
     */
    private void hideView(final ImageView view) {
        if (canShow()) {
            runUI(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Checks the same conditions as canShow, plus a null activity, and posts nothing once they
     * fail; runOnUiThread runs the task at once when already on the UI thread.
     */
    private void runUI(Runnable runnable) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && isShowing()) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void showStyles(final UriWrapper original, final MaskResult result) {
        if (!canShow()) return;

        // The original and the mask are shown straight away, limited to 600 px and with no Glide
        // caching, while the styled options load later.
        Glide.with(activity).load(original.getUri())
                .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .format(DecodeFormat.PREFER_ARGB_8888))
                .override(600)
                .into(originalView);

        Glide.with(activity).load(result.getMaskUri())
                .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .format(DecodeFormat.PREFER_ARGB_8888))
                .override(600)
                .into(maskView);


        originalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.logEvent("style_original");
                activity.finishWithResult(original);
            }
        });

        style1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.logEvent("style1");
                // The tag is set only when the fetched file is shown, so a tap before that logs
                // the event but returns nothing.
                if (view.getTag() != null) {
                    // Type 2 marks a generated result, unlike type 1 used for recent crops.
                    UriWrapper uriWrapper = new UriWrapper(2, Uri.fromFile((File) view.getTag()));
                    activity.finishWithResult(uriWrapper);
                }
            }
        });

        style2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.logEvent("style2");
                if (view.getTag() != null) {
                    UriWrapper uriWrapper = new UriWrapper(2, Uri.fromFile((File) view.getTag()));
                    activity.finishWithResult(uriWrapper);
                }
            }
        });

        // Only when the result has its styles are the lips and nose options shown and the two
        // server styles requested.
        if (result.isStylesReady()) {
            lipsView.setVisibility(View.VISIBLE);
            noseView.setVisibility(View.VISIBLE);

            Glide.with(activity).load(result.getStyle1Uri())
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fitCenter()
                            .format(DecodeFormat.PREFER_ARGB_8888))
                    .override(600)
                    .into(lipsView);

            Glide.with(activity).load(result.getStyle2Uri())
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .fitCenter()
                            .format(DecodeFormat.PREFER_ARGB_8888))
                    .override(600)
                    .into(noseView);


            lipsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.logEvent("style_lips");
                    activity.finishWithResult(new UriWrapper(2, result.getStyle1Uri()));
                }
            });
            noseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.logEvent("style_nose");
                    activity.finishWithResult(new UriWrapper(2, result.getStyle2Uri()));
                }
            });

            // Both requests upload the same mask uri but with different types, so they use
            // separate cache files and separate locks and can run side by side. The "repainting"
            // type also gets small-region cleanup before it is saved.
            CartoonImageCache.getInstance(activity.getApplicationContext()).loadAsync(getHost(), activity, result.getMaskUri(), getStickerCode(), "repainting", new CartoonImageCache.Callback() {
                @Override
                public void onSuccess(final File file) {
                    // Checked here and again inside runUI, because the dialog can close between
                    // the callback and the post.
                    if (!canShow()) return;

                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is hidden only on success; on error the whole style view
                            // is hidden instead.
                            findViewById(R.id.loading_option_3).setVisibility(View.GONE);
                            Glide.with(activity).load(file)
                                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .fitCenter()
                                            .format(DecodeFormat.PREFER_ARGB_8888))
                                    .override(600)
                                    .into(style1View);
                            // Read by style1View's click listener to build the result uri.
                            style1View.setTag(file);
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    hideView(style1View);
                }
            });

            CartoonImageCache.getInstance(activity.getApplicationContext()).loadAsync(getHost(), activity, result.getMaskUri(), getStickerCode(), "3d", new CartoonImageCache.Callback() {
                @Override
                public void onSuccess(final File file) {
                    if (!canShow()) return;

                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.loading_option_4).setVisibility(View.GONE);
                            Glide.with(activity).load(file)
                                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .fitCenter()
                                            .format(DecodeFormat.PREFER_ARGB_8888))
                                    .override(600)
                                    .into(style2View);
                            style2View.setTag(file);

                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    hideView(style2View);
                }
            });
        } else {

            // Without styles, the server-style section, its spinners and both style views are
            // hidden, so no fetch is started.
            findViewById(R.id.option3_root).setVisibility(View.GONE);
            findViewById(R.id.cartoonized_images).setVisibility(View.GONE);
            findViewById(R.id.loading_option_3).setVisibility(View.GONE);
            findViewById(R.id.loading_option_4).setVisibility(View.GONE);
            style1View.setVisibility(View.GONE);
            style2View.setVisibility(View.GONE);

        }

        new DailyCounter(activity);
        findViewById(R.id.lock).setVisibility(View.GONE);
        // The lock indicator is always hidden here, so the mask is always selectable, and both
        // mask events are logged on every tap.
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.logEvent("style_mask");
                activity.logEvent("style_mask_lock_none");
                activity.finishWithResult(new UriWrapper(2, result.getMaskUri()));
            }
        });

        // The loading view is swapped for the buttons only after every listener is attached.
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The width is stretched to the screen, while the height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.face_dialog);
        originalView = findViewById(R.id.option1);
        maskView = findViewById(R.id.option2);
        style1View = findViewById(R.id.option3);
        style2View = findViewById(R.id.option4);
        lipsView = findViewById(R.id.option5);
        noseView = findViewById(R.id.option6);

        // The cartoonized section is visible only with network access and non-blank host and
        // sticker code; showStyles hides it again when the result has no styles.
        findViewById(R.id.cartoonized_images).setVisibility(activity.isNetworkAvailable() && !StringUtils.isBlank(getHost()) && !StringUtils.isBlank(getStickerCode()) ? View.VISIBLE : View.GONE);
    }
}
