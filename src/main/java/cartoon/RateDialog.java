/*
 * Shows a rating prompt that either just closes or sends the user to the app's store listing. The
 * cancel button only dismisses. The ok button and the stars view both open the listing and then
 * dismiss. The dialog is cancelable, and its cancel listener does nothing.
 */
package cartoon;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import fenlario.com.stickers.R;

public class RateDialog extends AlertDialog {
    public org.ocpsoft.prettytime.StickerActivity activity;

    public RateDialog(org.ocpsoft.prettytime.StickerActivity activity) {
        super(activity);
        this.activity = activity;
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

    /**
     * Tries the market: scheme first. If no activity can handle it, startActivity throws and the
     * web listing page for the same package name is opened instead.
     */
    private void openPlayStore() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));

        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stretches the dialog to the full window width while its height wraps the rate_dialog
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.rate_dialog);

        findViewById(R.id.rate_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.rate_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
                dismiss();
            }
        });

        findViewById(R.id.stars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
                dismiss();
            }
        });

    }
}
