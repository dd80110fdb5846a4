/*
 * Shows one sticker pack in a three-column grid and lets the user send it to WhatsApp, share it,
 * export it or remove it. Every onResume calls loadPack, which builds the pack from the "id" extra
 * on a background thread and then, on the UI thread, hands it to the adapter, refreshes the title
 * and bumps a per-pack counter keyed "aadad" plus the id; the first load of a pack whose id lacks
 * "multiple" offers it to WhatsApp at once. The add button goes through addToWhatsApp and
 * sendToWhatsApp, and WhatsApp's answer arrives in onActivityResult, where a validation error runs
 * sendErrorReport, which may delete unreadable stickers and reload the pack. onCreate reads the
 * same per-pack counter to choose which prompt, if any, to show.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import base.BaseActivity;

import java.util.List;

public class ViewPackActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private StickerGridAdapter adapter;
    /**
     * Assigned on the background thread in loadPack and read later on the UI thread; it stays null
     * until the first load has finished.
     */
    private StickerPack pack;
    /**
     * Supplies the display name for a pack identifier, used both in the title and in the intent
     * sent to WhatsApp.
     */
    private NamePreferences packNames;

    /**
     * A missing AIRPLANE_MODE_ON setting reads as 0, so it counts as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Matches "multiple" anywhere in the identifier; a null pack or identifier counts as a single
     * pack.
     */
    private boolean isMultiplePack() {
        if (pack != null && pack.identifier != null) {
            return pack.identifier.contains("multiple");
        }
        return false;
    }



    private void loadPack() {

        // The extra is removed after logging because loadPack runs on every onResume, so the event
        // is logged once per arrival rather than once per resume.
        if (getIntent() != null && getIntent().hasExtra("newSticker")) {
            getIntent().removeExtra("newSticker");
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("view_pack_activity_new_sticker_added", null);
        }
        // Pack creation runs off the UI thread through BillingManager; only the adapter and view
        // updates are posted back with runOnUiThread.
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                String identifier = getIntent().getStringExtra("id");
                pack = StickerPack.create(getApplicationContext(), identifier);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setStickerPack(pack);
                        adapter.notifyDataSetChanged();
                        updateTitle();

                        // the pack is offered to WhatsApp automatically the first time it is opened
                        if (!isMultiplePack()) {
                            // increment returns the count after adding one, so the first load of a
                            // pack gives 1 and triggers the automatic offer, while later loads
                            // give 2, 3 and so on and skip it.
                            int counter = getCounter().increment("aadad" + pack.identifier);
                            if (counter <= 1) {
                                addPackDirectly(pack);
                            }
                        }
                    }
                });
            }
        });

    }

    // Collects diagnostics and deletes stickers whose bitmap cannot be read; returns true if any were deleted.
    private boolean sendErrorReport(String validationError) {
        boolean shouldReopen = false;
        try {
            boolean powerSaveMode = isPowerSaveMode();
            StringBuilder message = new StringBuilder();
            appendLine(message, "powerSaveMode: " + powerSaveMode);
            appendLine(message, "name: " + packNames.getPackName(adapter.getStickerPack().identifier));
            appendLine(message, "ws.installed=" + isPackageInstalled("com.whatsapp") + "_" + getWhatsAppVersion());
            appendLine(message, "ws.business.installed=" + isPackageInstalled("com.whatsapp.w4b"));
            appendLine(message, "isAirplaneModeOn=" + isAirplaneModeOn(getApplicationContext()));
            appendLine(message, "batLevel=" + getBatteryLevel());
            appendLine(message, "com.whatsapp=" + getDataDir("com.whatsapp"));
            appendLine(message, getPackageName() + "=" + getDataDir(getPackageName()));
            appendLine(message, "lastAddedStickerPack.count=" + adapter.getStickerPack().getStickers().size());

            // Each sticker file is decoded in turn; a null bitmap means the file could not be
            // read, so that sticker is deleted and the caller is told to reload the pack.
            for (Sticker sticker : adapter.getStickerPack().getStickers()) {
                Bitmap bitmap = readBitmap(sticker.getFile());
                String msg = sticker.getFile().getName() + " = " + sticker.getFile().length() + "; ";

                if (bitmap != null) {
                    msg += "size=" +
                            bitmap.getWidth() +
                            "x" + bitmap.getHeight() +
                            "; len=" + sticker.getFile().length();
                    // Only width and height are needed, so the pixel memory is freed right away
                    // before the next sticker is decoded.
                    bitmap.recycle();
                } else {
                    msg += "bitmap is null, file will be deleted";
                    sticker.delete();
                    shouldReopen = true;

                }
                appendLine(message, msg);
            }
            appendLine(message, validationError);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shouldReopen;
    }

    /**
     * Bottom sheet offering the paid backup option: the pay button and the shown price both read
     * the same option 2 details from BillingManager, and the close image dismisses the sheet.
     */
    private void showPayDialog() {
        BillingManager manager = BillingManager.getInstance();
        BottomSheetDialog dialog = new BottomSheetDialog(ViewPackActivity.this);
        dialog.setContentView(R.layout.pay_backup_dialog);

        dialog.findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("backup_button_pay_pressed");
                BillingManager manager = BillingManager.getInstance();
                pay(manager.getOption2Details());
            }
        });
        dialog.findViewById(R.id.close_on_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        {
            TextView price = (TextView) dialog.findViewById(R.id.price);
            price.setText(buildPrice(manager.getOption2Details()));
        }


        dialog.show();
    }

    private String getWhatsAppVersion() {
        try {
            // Yields the human-readable version name of com.whatsapp, or an empty string when it
            // is not installed or the lookup fails.
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.whatsapp", 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private void sendToWhatsApp(StickerPack pack, String packageName) {
        // The pack is recorded as added before the intent is launched, so it stays recorded even
        // if the launch fails.
        AddedPackTracker tracker = new AddedPackTracker(getApplicationContext());
        tracker.markAdded(pack.identifier);

        Intent intent = new Intent();
        // With a null package the intent stays implicit and any app handling the action can
        // receive it; otherwise it goes only to the chosen app.
        if (packageName != null) {
            intent.setPackage(packageName);
        }

        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", pack.identifier);
        // The authority names the content provider from which the receiving app reads the pack's
        // stickers.
        intent.putExtra("sticker_pack_authority", "fenlario.com.stickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", packNames.getPackName(pack.identifier));
        try {
            // The answer comes back to onActivityResult under ADD_PACK; if no activity can take
            // the intent, the error dialog offering WhatsApp on Google Play is shown unless the
            // screen is closing.
            startActivityForResult(intent, ADD_PACK);
        } catch (Exception e) {

            if (!isFinishing()) {
                showErrorDialog();
            }
        }
    }

    /**
     * Used for the automatic first-time offer: it sends the same action and extras as
     * sendToWhatsApp, but with no target package, does not mark the pack in AddedPackTracker, uses
     * request code 202 and ignores any launch failure.
     */
    private void addPackDirectly(StickerPack pack) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            intent.putExtra("sticker_pack_id", pack.identifier);
            intent.putExtra("sticker_pack_authority", "fenlario.com.stickers.stickercontentprovider");
            intent.putExtra("sticker_pack_name", packNames.getPackName(pack.identifier));
            startActivityForResult(intent, 202);
        } catch (Exception e) {

        }
    }

    private int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        // Reads the current charge as a percentage for the diagnostics report.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Posts to the caller's UI thread, so it can be called from a background thread; the NEW_TASK
     * and CLEAR_TASK flags clear the existing task, leaving this screen as the task root, which
     * onBackPressed checks.
     */
    public static void start(final Activity activity, final String packId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ViewPackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("id", packId);
                activity.startActivity(intent);
            }
        });
    }

    public boolean isPowerSaveMode() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isPowerSaveMode();
    }


    /**
     * The cancel button does nothing beyond closing the dialog; the positive button opens
     * WhatsApp's store page.
     */
    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.whatsapp_green).setMessage(getString(R.string.error_adding_sticker_pack)).setCancelable(true)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton("Download from Google Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openGooglePlay("com.whatsapp");
                    }
                }).show();
    }

    /**
     * Sets the title to the pack name followed by its sticker count, for example a pack named Cats
     * with 12 stickers shows "Cats (12)", and sets the type label to "animated" or "static".
     */
    public void updateTitle() {

        StickerPack stickerPack = adapter.getStickerPack();
        if (stickerPack == null) {
            return;
        }

        if (stickerPack.identifier != null) {
            String title = packNames.getPackName(stickerPack.identifier);
            title += " (" + stickerPack.getStickerCount() + ")";
            TextView titleTextView = findViewById(R.id.title);
            titleTextView.setText(title);
            TextView typeTextView = findViewById(R.id.type);
            typeTextView.setText(stickerPack.hasAnimatedSticker() ? "animated" : "static");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for ADD_PACK are handled; a cancel with no data or without a
        // "validation_error" extra does nothing.
        if (requestCode == ADD_PACK) {
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    String error = data.getStringExtra("validation_error");
                    if (error != null) {
                        // The report runs for every validation error before the branch below, so
                        // unreadable stickers may be deleted even when the animated-sticker dialog
                        // is the one shown.
                        boolean needToReopen = sendErrorReport(error);
                        // This exact message gets the dialog pointing to Google Play instead of a
                        // toast; any other text is toasted and then either reloads the pack, when
                        // stickers were deleted, or opens AddedActivity.
                        if ("animated stickers are not supported yet.".equals(error)) {
                            showErrorDialog();
                        } else {
                            toast(error);

                            if (needToReopen) {
                                toastTryAgain();
                                loadPack();
                            } else {
                                if (adapter != null && adapter.getStickerPack() != null) {
                                    Intent intent = new Intent(ViewPackActivity.this, AddedActivity.class);
                                    intent.putExtra("packId", adapter.getStickerPack().getIdentifier());
                                    startActivity(intent);
                                }
                            }
                        }
                    }

                }
            } else if (resultCode == RESULT_OK) {
                // A successful add opens AddedActivity with the identifier of the pack the adapter
                // currently shows.
                if (adapter != null && adapter.getStickerPack() != null) {
                    Intent intent = new Intent(ViewPackActivity.this, AddedActivity.class);
                    intent.putExtra("packId", adapter.getStickerPack().getIdentifier());
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // After start this screen is alone in its task, so MainActivity is started first to keep
        // the user in the app.
        if (isTaskRoot()) {
            Intent backToMainActivity = new Intent(this, MainActivity.class);
            startActivity(backToMainActivity);
        }
        super.onBackPressed();
    }

    /**
     * Counts the blink ticks of the backup button; odd and even values choose the two text
     * colours.
     */
    int tickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pack);

        findViewById(R.id.custom_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("view_pack_activity_opened", null);

        // Created before the adapter and before any load, since updateTitle and the WhatsApp
        // intents read it.
        packNames = new NamePreferences(this);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        recyclerView.setLayoutManager(layoutManager);

        // The adapter calls back when its pack changes, so the title and count stay in step with
        // the grid.
        adapter = new StickerGridAdapter(this, new PackChangeListener() {
            @Override
            public void onPackChanged() {
                updateTitle();
            }

        });

        recyclerView.setAdapter(adapter);
        askPermissions();

        initAddButton(null, new MarkerInterface() {
        });


        // Manual adds go through addToWhatsApp, which checks the size limit and the number of
        // target apps; nothing happens until the adapter has a pack.
        final View addToWhatsApp = findViewById(R.id.add_to_whatsapp);
        addToWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("view_pack_activity_add_to_whatsapp", null);

                if (adapter.getStickerPack() != null) {
                    addToWhatsApp(adapter.getStickerPack());
                }
            }
        });


        String id = getIntent().getStringExtra("id");

        // This reads the count left by earlier visits, because loadPack increments it only after
        // onResume. With a count of 3 and network, a valid http update URL shows the ad dialog;
        // without one, 5, 10 and 15 show the rating prompt, 8 and 14 add a shortcut, and counts
        // such as 3, 4, 6 or 7 start the review flow. Counts of 0 to 2 show nothing.
        int counter = getCounter().getCount("aadad" + id);
        if (counter > 2 && isNetworkAvailable()) {
            System.out.println("rrre");

            if (getApp().getUpdateUrl() != null && getApp().getUpdateUrl().startsWith("http")) {
                // onCreate already runs on the UI thread, so this runnable is executed immediately
                // rather than deferred.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final AlertDialog alertDialog = new AlertDialog.Builder(ViewPackActivity.this).create();
                        // The dialog cannot be closed by the back button or a tap outside it, and
                        // Download is its only button.
                        alertDialog.setCancelable(false);
                        alertDialog.setTitle("AD");
                        alertDialog.setMessage("Try new app");

                        alertDialog.setButton(
                                AlertDialog.BUTTON_POSITIVE, "Download",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        // open the update url
                                        logEvent("try_new_app");
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getApp().getUpdateUrl())));
                                    }
                                });
                        alertDialog.show();
                    }
                });

            } else if (counter % 5 == 0) {
                showRating();
            } else if (counter == 8 || counter == 14) {
                addShortcut();
            } else {
                reviewInitAndShow();
            }
        }

        findViewById(R.id.share_pack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("share_pack_pressed");
                // Export uses the pack field set by loadPack, not the adapter's pack, before the
                // share dialog asks the user to tell friends about the app.
                exportStickerPack(pack);
                new AlertDialog.Builder(ViewPackActivity.this)
                        .setTitle("Tell your friends")
                        .setMessage("Your friends need this app to use the stickerpack. Make sure they have this app first.")
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.share_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shareAppInWhatsApp();
                            }
                        })
                        .show();
            }
        });
        // Runs 300 ms after onCreate; the backup button shows only when the "enableBackups" remote
        // value is on, needToPay is true and the "stickerNumber" count is above 3, and is
        // otherwise removed from the layout.
        addToWhatsApp.postDelayed(new Runnable() {
            @Override
            public void run() {

                boolean showBackup = getRemoteConfigValue("enableBackups", false) && needToPay() && getCounter().getCount("stickerNumber") > 3;

                final Button backupButton = (Button) findViewById(R.id.backup);

                if (showBackup) {
                    backupButton.setVisibility(View.VISIBLE);
                    backupButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logEvent("backup_button_pressed");
                            showPayDialog();
                        }
                    });
                    // The handler reposts itself every 500 ms until the screen is destroyed, so the
                    // text alternates between two reds, with the lighter one on odd ticks.
                    // tickCount counts these ticks.
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tickCount++;
                            boolean even = tickCount % 2 == 0;
                            backupButton.setTextColor(Color.parseColor(even ? "#880808" : "#EE4B2B"));
                            if (!isDestroyed()) handler.postDelayed(this, 500);
                        }
                    });
                } else {
                    backupButton.setVisibility(View.GONE);
                }
            }
        }, 300);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_pack, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Lets the adapter release whatever it holds in shared state when the screen goes
            // away.
            adapter.clearShared();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            shareAppInWhatsApp();
            return true;
        }

        if (id == R.id.action_help) {
            startHelpActivity();
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_remove) {
            // After the pack is removed, the callback closes this screen since there is nothing
            // left to show.
            showRemoveStickerpackDialog(adapter.getStickerPack(), new SimpleCallback() {
                @Override
                public void onAction() {
                    finish();
                }
            });
            return true;
        }

        if (id == R.id.action_export_pack) {
            exportStickerPack(adapter.getStickerPack());
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Local packs are created only for request code 846 with the first permission granted; a
        // denial or an empty result array does nothing.
        if (requestCode == 846 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createLocalPacks();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, coming back from WhatsApp or another screen reloads
        // the pack and raises its counter again.
        loadPack();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    public void appendLine(StringBuilder message, String line) {
        message.append(line);
        message.append("\n");
    }

    protected void addToWhatsApp(final StickerPack pack) {


        // Packs outside 0 to 30 stickers get the limits dialog instead of being sent; for example
        // a 31-sticker pack stops here, while 30 goes on.
        if (pack.getStickerCount() < 0 || pack.getStickerCount() > 30) {
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.limits));
                builder.setCancelable(true);
                builder.setTitle(R.string.add_to_whatsapp);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        } else {

            final List<String> packages = findPackages("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            // With zero or one app handling the action, the intent is sent without a target
            // package; with two or more, the user picks one from a list of app names, and the
            // chosen index maps back to the same position in packages.
            if (packages.size() < 2) {
                sendToWhatsApp(pack, null);
            } else {
                String[] names = new String[packages.size()];
                for (int i = 0; i < packages.size(); i++) {
                    names[i] = getAppName(packages.get(i));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        sendToWhatsApp(pack, packages.get(index));
                        Bundle params = new Bundle();
                        params.putString("package", packages.get(index));
                        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("smart_add_pressed", params);
                    }
                });
                builder.show();
            }
        }
    }


    public String getDataDir(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            // Returns the data directory path of an installed package, or an empty string when the
            // package is missing or the lookup fails.
            return pm.getPackageInfo(packageName, 0).applicationInfo.dataDir;

        } catch (Exception e) {
            return "";
        }
    }


}
