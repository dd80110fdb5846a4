/*
 * Supplies a base activity with the helpers its subclasses share: decoding images from URIs and
 * files with EXIF rotation and a height cap, encoding stickers as WebP within a size budget,
 * building local packs from device folders, and sharing or exporting packs. It also handles Play
 * review and update flows, premium screen launches, permission requests, dialogs and toasts. Slow
 * work runs on BillingManager's background runner. Results come back to the UI thread through
 * runUI, which drops them once the activity is finishing or destroyed. readBitmap(Uri) chains
 * bitmapFromUri, getFilePath, resizing and rotateIfNeeded. copySticker and createLocalPack feed
 * bitmapToStickerOffline, which retries the WebP encoding until the file is small enough.
 */
package org.ocpsoft.prettytime;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.image.BitmapUtils;
import cartoon.RateDialog;
import util.FileUtils;

import fenlario.com.stickers.App;
import fenlario.com.stickers.BaseBillingActivity;
import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.DailyCounter;
import fenlario.com.stickers.EditActivity;
import fenlario.com.stickers.HelpActivity;
import fenlario.com.stickers.MainActivity;
import fenlario.com.stickers.MarkerInterface;
import fenlario.com.stickers.PremiumActivity;
import fenlario.com.stickers.R;
import fenlario.com.stickers.SimpleCallback;
import fenlario.com.stickers.StickerPack;
import fenlario.com.stickers.TextStyle;
import fenlario.com.stickers.UriPathUtils;
import fenlario.com.stickers.recent.RecentActivity;

import tenor.gif.TenorGifActivity;

public class StickerActivity extends BaseBillingActivity {
    /**
     * Intent extra keys; senders and readers must use these same strings for the pack identifier,
     * authority and name.
     */
    public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";
    public static final int ADD_PACK = 200;
    /**
     * Pixel bound used by readBitmap(Uri): images taller than this are passed to resizeKeepAspect
     * with 1400 by 1400 bounds.
     */
    public static final int MAX_IMAGE_SIZE = 1400;
    /**
     * Budget for bitmapToStickerOffline, compared against the file length in bytes divided by 1000
     * with integer division, so a 90999-byte file counts as 90 and passes while 91000 bytes does
     * not.
     */
    public static final int MAX_STICKER_FILE_LEN = 90;// KB
    /**
     * Legacy read/write pair that permissions() returns on SDK levels below 33.
     */
    public static String[] storage_permissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Set that permissions() returns on SDK 33 only; alongside image access it also asks to post
     * notifications.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static String[] storage_permissions_33 = {
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.POST_NOTIFICATIONS

    };
    /**
     * Set that permissions() returns on SDK 34 and above; it adds partial user-selected media
     * access ahead of full image access.
     */
    @RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    public static String[] storage_permissions_34 = {
            android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.POST_NOTIFICATIONS


    };
    /**
     * Created lazily by getReviewManager; onCreate forces creation so that later review calls
     * reuse one instance.
     */
    private ReviewManager reviewManager;
    /**
     * Cached once a review-flow request succeeds, so later calls to reviewInitAndShow launch the
     * flow without requesting it again.
     */
    private ReviewInfo reviewInfo;
    /**
     * Accepts regular files whose lower-cased name ends in webp; the suffix is matched without a
     * dot, and any exception during the check rejects the file instead of aborting the directory
     * walk.
     */
    public FileFilter webpFilter = pathname -> {
        try {
            String name = pathname.getName().toLowerCase();
            return pathname.isFile() && (name.endsWith("webp"));
        } catch (Exception e) {
            return false;
        }
    };
    /**
     * Uses the same suffix test as webpFilter, then also requires FileUtils.isAnimatedWebp; the
     * name checks run first, so only matching names are inspected further.
     */
    public FileFilter webpAnimatedFilter = pathname -> {
        try {
            String name = pathname.getName().toLowerCase();
            return pathname.isFile() &&
                    (name.endsWith("webp"))
                    && FileUtils.isAnimatedWebp(pathname);
        } catch (Exception e) {
            return false;
        }
    };
    /**
     * Used by createLocalPacks for the Pictures and Downloads folders; accepts the jpg, jpeg, png
     * and webp suffixes.
     */
    public FileFilter pngJpegWebpFilter = pathname -> {
        try {
            String name = pathname.getName().toLowerCase();
            return pathname.isFile() && (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png") || name.endsWith("webp"));
        } catch (Exception e) {
            return false;
        }
    };
    public FileFilter pngJpegFilter = pathname -> {
        try {
            String name = pathname.getName().toLowerCase();
            return pathname.isFile() && (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png"));
        } catch (Exception e) {
            return false;
        }
    };
    /**
     * Used by listGif to gather up to 20 recent files per folder.
     */
    public FileFilter gifFilter = pathname -> {
        try {
            String name = pathname.getName().toLowerCase();
            return pathname.isFile() && (name.endsWith("gif"));
        } catch (Exception e) {
            return false;
        }
    };
    /**
     * premiumActivityStartedDelayed resets this to false and sets it to true about 600 ms later
     * from a background thread.
     */
    protected boolean premiumActivityStarted;
    /**
     * initAddButton looks this up either in a supplied root view or in the activity layout.
     */
    protected ImageView select;
    private MarkerInterface addButtonListener;

    /**
     * Deletes the whole cache subfolder, including crop outputs that openCropImage wrote there;
     * getTmpDir recreates the folder on its next call.
     */
    public static void clearTmpDir(Context c) {
        FileUtils.deleteRecursively(getTmpDir(c));
        System.out.println("clearTmpDir");
    }

    /**
     * Close failures are only printed, so this can run in finally blocks without masking an
     * exception already in flight.
     */
    private void closeInputStream(InputStream in) {
        if (in != null)
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Writes nothing when readBitmap(File) yields null. A bitmap that is not exactly 512 by 512
     * goes through resizeKeepAspect with 512 bounds and then centerInSquare at 512 before
     * encoding; both intermediates are recycled after the write.
     */
    private void copySticker(File src, File dest) throws IOException {
        Bitmap bitmap = readBitmap(src);
        if (bitmap != null) {
            if (bitmap.getHeight() != 512 || bitmap.getWidth() != 512) {
                Bitmap resized = BitmapUtils.resizeKeepAspect(bitmap, 512, 512);
                Bitmap square = BitmapUtils.centerInSquare(resized, 512);
                bitmapToStickerOffline(square, dest);
                resized.recycle();
                square.recycle();
            } else {
                bitmapToStickerOffline(bitmap, dest);
            }
            // The source is recycled only after encoding; in the exact-512 branch this same bitmap
            // was the one written.
            bitmap.recycle();
        }
    }

    /**
     * Copies the newest files under dir (at most max of them) into stickers named 0.webp, 1.webp,
     * and so on. copied only advances on a successful copy, so a failed file's index is reused and the
     * names stay contiguous.
     */
    private void createLocalPack(File dir, FileFilter filter, String pack, int max) {
        try {
            int copied = 0;
            for (File file : listFilesRecent(dir, filter, max)) {
                // The pack is looked up on every iteration through the application context, so the
                // destination directory is resolved again for each file.
                StickerPack stickerPack = StickerPack.getOrCreateAvailable(getApplicationContext(), pack);
                // The file name comes from the running count: after three successful copies, the
                // next file goes to 3.webp.
                File dest = new File(stickerPack.getDirectory(getApplicationContext()), copied + ".webp");
                try {
                    copySticker(file, dest);
                    copied++;
                } catch (Exception e) {
                    // Removes any partial output, so the reused index starts from nothing on the
                    // next file.
                    dest.delete();
                }
            }
            // The event name records the pack and the count, e.g. created_local_packs_Pictures_12;
            // if listing the folder throws, the outer catch skips this log.
            logEvent("created_local_packs_" + pack + "_" + copied);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Store listing link, attached as text when a pack file is shared.
     */
    private String getAppUrl() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    private ReviewManager getReviewManager() {
        if (reviewManager == null)
            reviewManager = ReviewManagerFactory.create(this);
        return reviewManager;
    }

    /**
     * Returns the tmpDir folder under the cache directory. The result of mkdir is ignored, so an
     * existing folder is reused and the path is returned even if creation failed.
     */
    @NonNull
    public static File getTmpDir(Context c) {
        File tmpDir = new File(c.getCacheDir(), "tmpDir");
        tmpDir.mkdir();
        return tmpDir;
    }

    /**
     * Chooses by SDK level: 34 and up gets storage_permissions_34, 33 gets storage_permissions_33,
     * and anything older gets the legacy pair.
     */
    public static String[] permissions() {
        int sdk = Build.VERSION.SDK_INT;
        return sdk >= 34 ? storage_permissions_34 : sdk >= 33 ? storage_permissions_33 : storage_permissions;
    }

    /**
     * Clears the flag at once and raises it after a 600 ms sleep on the BillingManager runner.
     * Code checking premiumActivityStarted therefore sees true only after that delay has passed
     * since the premium screen was requested.
     */
    private void premiumActivityStartedDelayed() {
        premiumActivityStarted = false;
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(600);
                    premiumActivityStarted = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns a new filtered bitmap and leaves the source for the caller to recycle. A 90 or 270
     * degree turn swaps the dimensions, e.g. 400×300 becomes 300×400.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Shares the raw file through a plain file URI, with the store link as text; if no receiver
     * can be started, an Export error toast is shown.
     */
    private void shareStickerpack(File tmpFile) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
            share.putExtra(Intent.EXTRA_TEXT, getAppUrl());
            share.setType("application/octet-stream");
            startActivity(share);
        } catch (Exception e) {
            e.printStackTrace();
            toast("Export error");
        }
    }

    /**
     * Bottom sheet offering static or animated creation. The given pack is passed along only when
     * its kind matches the choice; otherwise the target screen receives no pack.
     */
    private void showCreateStickerDialog(StickerPack stickerPack) {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.create_sticker_dialog);
        dialog.findViewById(R.id.static_sticker).setOnClickListener(v -> {
            logEvent("select_sticker_static");
            // Static editing gets the pack only if it holds no animated sticker; otherwise
            // EditActivity receives null.
            StickerPack packToEdit = stickerPack == null ? null : stickerPack.hasAnimatedSticker() ? null : stickerPack;
            EditActivity.launch(StickerActivity.this, packToEdit);
            dialog.dismiss();
        });
        dialog.findViewById(R.id.animated_sticker).setOnClickListener(v -> {
            logEvent("select_sticker_animated");
            // Mirrors the static case: the id extra is added only when the pack already holds an
            // animated sticker, so this dialog never routes a static pack to the animated flow.
            StickerPack packToEdit = stickerPack == null ? null : stickerPack.hasAnimatedSticker() ? stickerPack : null;
            Intent intent = new Intent(StickerActivity.this, TenorGifActivity.class);
            if (packToEdit != null) {
                intent.putExtra("id", packToEdit.identifier);
            }
            startActivity(intent);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Below Android O, the legacy launcher broadcast is sent with the app name and launcher icon.
     * From O on, a pin request goes through ShortcutManager, and nothing happens if the launcher
     * cannot pin.
     */
    public void addShortcut() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent shortcutIntent = new Intent(getApplicationContext(), StickerActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                            R.mipmap.ic_launcher));
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);
        } else {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {

                // Uses the runtime class, so a subclass pins a shortcut to itself; the legacy
                // branch always targets StickerActivity.
                Intent shortcutIntent = new Intent(getApplicationContext(), getClass());
                shortcutIntent.setAction(Intent.ACTION_MAIN);

                // The fixed id makes repeated requests refer to the same pinned shortcut.
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, "pinned-shortcut")
                        .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                        .setIntent(shortcutIntent)
                        .setShortLabel(getString(R.string.app_name))
                        .build();

                Intent pinnedShortcutCallbackIntent =
                        shortcutManager.createShortcutResultIntent(shortcutInfo);

                // The system fires this broadcast once the user confirms the pin; recent SDK
                // levels require an explicit mutability flag such as FLAG_IMMUTABLE.
                PendingIntent successCallback = PendingIntent.getBroadcast(this, /* request code */ 0,
                        pinnedShortcutCallbackIntent, /* flags */ PendingIntent.FLAG_IMMUTABLE);

                shortcutManager.requestPinShortcut(shortcutInfo,
                        successCallback.getIntentSender());
            }
        }
    }

    /**
     * Can be called from any thread: the dialog is built on the UI thread, and nothing is shown if
     * the activity is finishing. OK only closes the dialog.
     */
    public void alert(String message) {
        if (!isFinishing())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(StickerActivity.this);
                    alertDialog.setMessage(message);
                    alertDialog.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            });
    }

    /**
     * The permission result callback receives request code 846 together with the SDK-specific set
     * from permissions().
     */
    public void askPermissions() {
        ActivityCompat.requestPermissions(this,
                permissions(), 846);
    }

    /**
     * Does nothing below SDK 33, where notifications need no runtime permission.
     */
    public void askPostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33)
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 847);
    }

    /**
     * Decodes at full size as ARGB_8888 through the content resolver. Any failure gives null,
     * which readBitmap(Uri) takes as the cue to try a file path instead.
     */
    public Bitmap bitmapFromUri(Uri uri) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap src = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return src;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(in);
        }
        return null;
    }

    /**
     * Writes WebP at quality 0 to 100; the stream is closed even if compress throws, and the
     * exception still reaches the caller.
     */
    public void bitmapToFile(Bitmap bitmap, File file, int quality) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.WEBP, quality, fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * JPEG counterpart of bitmapToFile; JPEG output carries no alpha channel.
     */
    public void bitmapToFileJPEG(Bitmap bitmap, File file, int quality) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * PNG is lossless, so the quality argument does not change the output. Errors are printed and
     * rethrown, and the stream is flushed and closed either way.
     */
    public void bitmapToPng(Bitmap bitmap, File file, int quality) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        }
    }

    /**
     * Re-encodes at falling WebP quality until the file fits the budget. Quality drops after each
     * write, so attempts run at 90, 80 and so on down to 20, eight at most. If the quality-20 file
     * is still over 90 the loop stops and keeps that file.
     */
    public void bitmapToStickerOffline(Bitmap bitmap, File dest) throws IOException {
        int quality = 90;
        while (true) {
            // Deleting and recreating the file clears the previous, larger attempt before each
            // write.
            dest.delete();
            dest.createNewFile();
            bitmapToFile(bitmap, dest, quality);

            HashMap<String, Object> logs = new HashMap<>();
            quality -= 10;
            logs.put("q", quality);
            // For example, 91500 bytes gives 91 and forces another pass, while 88000 gives 88 and
            // returns.
            if (dest.length() / 1000 <= MAX_STICKER_FILE_LEN) {
                return;
            }
            if (quality <= 10)
                return;
        }
    }

    /**
     * Builds a label from the first subscription offer. One pricing phase gives price/period, e.g.
     * $2.99 with P1M becomes $2.99/1 <month>. Two phases use the second as the paid price and the
     * first as the trial length. Any other count gives an empty string, a null argument gives the
     * text empty, and any exception finishes the activity and returns null.
     */
    public String buildPrice(ProductDetails purchaseDetails) {
        if (purchaseDetails == null)
            return "empty";
        try {

        StringBuilder text = new StringBuilder();
        int len = purchaseDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size();
        if (len == 1) {
            ProductDetails.PricingPhase firstPricePhase = purchaseDetails
                    .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
            text.append(firstPricePhase.getFormattedPrice().toLowerCase(Locale.ROOT)).append("/").append(formatPeriod(firstPricePhase.getBillingPeriod()));
        } else if (len == 2) {
            ProductDetails.PricingPhase freePricePhase = purchaseDetails
                    .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
            ProductDetails.PricingPhase pricePhase = purchaseDetails
                    .getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(1);
            text.append(pricePhase.getFormattedPrice().toLowerCase(Locale.ROOT)).append("/")
                    .append(formatPeriod(pricePhase.getBillingPeriod()))
                    .append(" after FREE ").append(formatPeriod(freePricePhase.getBillingPeriod())).append(" trial");
        }
        return text.toString();
    } catch (Exception e) {
        e.printStackTrace();
        finish();
        return null;
    }
}

    /**
     * Fetches update info asynchronously. Only UPDATE_AVAILABLE logs update_flex and starts a
     * flexible update flow under request code 9782; errors starting that flow are printed and
     * dropped.
     */
    public void checkGooglePlayUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("update_flex", null);
                try {
                    // Request a flexible update.
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 9782);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void createLocalPacks() {
        // Continues only when today's counter for this key returns exactly 1; every other call
        // that day returns at once.
        int count = new DailyCounter(getApplicationContext()).incrementToday("create_local_packs");
        if (count != 1)
            return;

        // Same threshold as isOfflineCompressSupported; on SDK 25 and below the method returns,
        // but today's counter has already been used up.
        if (Build.VERSION.SDK_INT <= 25)
            return;

        // The three folders are processed one after another on a single background task, each
        // limited to its 30 most recently modified matching files.
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                createLocalPack(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pngJpegWebpFilter, "Pictures", 30);
                createLocalPack(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pngJpegWebpFilter, "Downloads", 30);
                createLocalPack(new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Stickers"), webpFilter, "Favorite", 30);
            }

        });
    }

    public void createSticker(StickerPack stickerPack) {
        showCreateStickerDialog(stickerPack);
    }

    /**
     * An empty pack only shows the add_more alert. Otherwise the pack is written to
     * files/shared/<identifier>.stickerpack, exposed through FileProvider and sent directly to the
     * com.whatsapp package. Any failure, including that app being absent, falls back to shareApp.
     */
    public void exportStickerPack(StickerPack stickerPack) {
        logEvent("export_pack_pressed");
        if (stickerPack.getStickerCount() < 1) {
            alert(getString(R.string.add_more));
            return;
        }
        try {
            File tmpDir = new File(getFilesDir(), "shared");
            tmpDir.mkdir();
            File tmpFile = new File(tmpDir, stickerPack.getIdentifier() + ".stickerpack");
            tmpFile.createNewFile();
            stickerPack.exportTo(StickerActivity.this, tmpFile);
            // FileProvider needs a provider declared with this same authority, here the package
            // name; otherwise getUriForFile throws and the catch falls back to shareApp.
            Uri uri = FileProvider.getUriForFile(this, getPackageName(), tmpFile);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_TEXT, getAppUrl());
            share.setPackage("com.whatsapp");
            share.setType("application/octet-stream");
            startActivity(share);
        } catch (Exception e) {
            shareApp();
        }
    }

    /**
     * Linear scan of installed applications that returns null when the package is absent or the
     * query throws; on newer SDKs, package visibility rules can limit what this list contains.
     */
    public ApplicationInfo findPackage(String name) {
        try {
            for (ApplicationInfo packageInfo : getPackageManager().getInstalledApplications(0)) {
                if (packageInfo.packageName.equals(name))
                    return packageInfo;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Collects package names of activities that resolve the fixed sticker-pack enabling action; a
     * resolver error yields an empty list.
     */
    protected List<String> findPackages(String action) {
        try {
            List<String> result = new ArrayList<>();
            Intent mainIntent = new Intent();
            mainIntent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            final PackageManager packageManager = getPackageManager();
            List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
            if (pkgAppsList != null)
                for (ResolveInfo appInfo : pkgAppsList) {
                    result.add(appInfo.activityInfo.packageName);
                }
            return result;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Turns an ISO 8601 period into words by dropping P and replacing unit letters with localized
     * names, e.g. P3D becomes 3 <days> and P1Y becomes 1 <year>, each name padded with spaces.
     */
    public String formatPeriod(String period) {
        return period.replace("P", "")
                .replace("D", " " + getString(R.string.days) + " ")
                .replace("M", " " + getString(R.string.month) + " ")
                .replace("Y", " " + getString(R.string.year) + " ")
                .replace("W", " " + getString(R.string.week) + " ");
    }

    /**
     * Remote config lookups that return null while the config field is not yet set.
     */
    public String getAdmobBannerId() {
        return mFirebaseRemoteConfig == null ? null : mFirebaseRemoteConfig.getString("banner1");
    }

    public String getAdmobUnitInter() {
        return mFirebaseRemoteConfig == null ? null : mFirebaseRemoteConfig.getString("inter1");
    }

    public App getApp() {
        return (App) getApplication();
    }

    /**
     * Falls back to the package name itself when the app is not found or its label cannot be read.
     */
    public String getAppName(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            return packageName;
        }
    }

    /**
     * Decodes an asset by path, returning null for a missing asset or a failed decode; the stream
     * is closed in every case.
     */
    public Bitmap getBitmapFromAssets(String name) {
        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open(name);
            return BitmapFactory.decodeStream(istr);
        } catch (Exception e) {
        } finally {
            if (istr != null)
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    /**
     * Returns a new counter bound to this activity on each call.
     */
    public DailyCounter getCounter() {
        return new DailyCounter(this);
    }

    /**
     * Maps the URI to a filesystem path with UriPathUtils and returns the file only if it exists;
     * any failure gives null.
     */
    public File getFilePath(Uri uri) {
        try {
            String path = UriPathUtils.getPathFromUri(getApplicationContext(), uri);
            File file = new File(path);
            if (file.exists())
                return file;
        } catch (Exception e) {

        }
        return null;
    }

    @NonNull
    public File getMyStickersDirectory() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
    }

    /**
     * Reads the rmbg_host key from mFirebaseRemoteConfig, which must already be set when this is
     * called.
     */
    public String getRmbgHost() {
        return mFirebaseRemoteConfig.getString("rmbg_host");
    }

    /**
     * The search_tips array must not be empty, because nextInt(0) throws.
     */
    public String getRandomSearchTip() {
        String[] list = getResources().getStringArray(R.array.search_tips);
        int position = new Random().nextInt(list.length);
        return list[position];
    }

    /**
     * Fixed path, so each saveTmpBitmap call overwrites the previous temporary image.
     */
    public File getTmpBitmapFile() {
        return new File(getFilesDir(), "tmp.webp");
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Empty hook paired with showOpening. onActivityResult calls it on the background runner, so
     * an override that touches views must post to the UI thread.
     */
    public void hideOpening() {
    }

    /**
     * Keeps the listener and finds the select view inside root, or in the activity's own layout
     * when root is null.
     */
    protected void initAddButton(View root, MarkerInterface addButtonListener) {
        this.addButtonListener = addButtonListener;
        select = (root == null ? findViewById(R.id.select) : root.findViewById(R.id.select));
    }

    public boolean isFreshAndroid(int version) {
        return Build.VERSION.SDK_INT >= version;
    }


    /**
     * True above SDK 25, the same threshold createLocalPacks uses.
     */
    public boolean isOfflineCompressSupported() {
        return Build.VERSION.SDK_INT > 25;
    }

    /**
     * Scans for an exact package name, and returns true if the installed list cannot be read, so
     * an error counts as installed.
     */
    public boolean isPackageInstalled(String packagename) {
        try {
            List<ApplicationInfo> installedApplications = getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo applicationInfo : installedApplications) {
                if (applicationInfo.packageName.equals(packagename))
                    return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    // files filter
    public List<File> listFiles(File root, FileFilter filter) {
        // Depth-first walk: files are kept when the filter accepts them, and every subdirectory is
        // descended whatever the filter says. A null root or an unreadable directory gives an
        // empty list.
        List<File> res = new ArrayList<>();
        if (root == null || root.listFiles() == null)
            return res;
        for (File file : root.listFiles()) {
            if (file.isFile()) {
                if (filter.accept(file))
                    res.add(file);
            } else {
                res.addAll(listFiles(file, filter));
            }
        }
        return res;
    }

    /**
     * Sorts newest first by lastModified and keeps at most max entries, e.g. 45 matches with max
     * 30 keep the 30 newest. The returned subList is a view over the full sorted list.
     */
    public List<File> listFilesRecent(File root, FileFilter filter, int max) {
        List<File> files = listFiles(root, filter);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.valueOf(o2.lastModified())
                        .compareTo(o1.lastModified());
            }
        });
        return files.subList(0, Math.min(max, files.size()));
    }

    /**
     * Up to 20 newest GIFs from Pictures followed by up to 20 from Downloads, so at most 40; the
     * two groups are not merged by date.
     */
    public List<File> listGif() {
        List<File> list = new ArrayList<>();
        list.addAll(listFilesRecent(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), gifFilter, 20));
        list.addAll(listFilesRecent(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), gifFilter, 20));
        return list;
    }

    public void logEvent(String name) {
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(name, null);
    }

    /**
     * Empty hooks; readBitmap(Uri) reports its failures through the Exception variant, so an
     * override receives them.
     */
    public void logException(Exception e) {
    }

    public void logException(String message) {
    }

    public boolean nextRandomBoolean() {
        return new Random().nextBoolean();
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

    }

    /**
     * For request code 342 with RESULT_OK and non-null data, showOpening runs on the calling
     * thread and hideOpening on the background runner. Any other result only reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 342 && resultCode == RESULT_OK) {
            if (data == null)
                return;
            showOpening();
            runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    hideOpening();
                }
            });
            return;
        }
    }

    @Override
    public void onBillingSetupFinished() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getReviewManager();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> list) {

    }

    /**
     * Non-cancelable dialog. OK logs and calls startPremiumActivity, which opens nothing until
     * billing has product details.
     */
    public void openAdsDialog() {
        logEvent("remove_ads_show");

        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(StickerActivity.this).create();
        alertDialog.setTitle("PRO");
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.remove_ads));
        alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logEvent("remove_ads_yes_pressed");
                startPremiumActivity();
            }
        });
        alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logEvent("remove_ads_no_pressed");
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Launches the installed app. Without a launch intent it tries the market scheme, and when no
     * store app handles that it opens the web listing instead.
     */
    public void openApp(String packageName) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            try {
                launchIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                startActivity(launchIntent);
                return;
            } catch (android.content.ActivityNotFoundException anfe) {
                launchIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            }
        }
        startActivity(launchIntent);
    }

    /**
     * Starts the cropper with PNG output at a requested 1000 by 1000 in the tmp folder. The file
     * name uses the URI hash, so cropping the same URI twice reuses one file. The result arrives
     * later through onActivityResult.
     */
    public void openCropImage(Uri uri) {
        try {
            Uri tmpCrop = Uri.fromFile(new File(getTmpDir(getApplicationContext()), "tmp_crop_" + uri.hashCode() + ".png"));
            CropImage.activity(uri).setOutputCompressFormat(Bitmap.CompressFormat.PNG).setAutoZoomEnabled(true).setAllowFlipping(true).setAllowRotation(true).setOutputUri(tmpCrop)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setRequestedSize(1000, 1000).setGuidelines(CropImageView.Guidelines.ON)
                    .start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-step store fallback as openApp, without first checking for an installed app.
     */
    public void openGooglePlay(String app) {
        try {
            Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app));
            startActivity(startIntent);
        } catch (ActivityNotFoundException anfe) {
            Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app));
            startActivity(startIntent);
        }
    }

    public void openShareDialog() {
        if (!isFinishing())
            new AlertDialog.Builder(this).setTitle(
                    getString(R.string.share_message)).setIcon(
                    R.drawable.whatsapp_green).setCancelable(false).setCancelable(false).setNegativeButton(
                    getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logEvent("share_dialog_cancel");
                        }
                    }).setPositiveButton(getString(R.string.share_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            logEvent("share_dialog_send");
                            shareApp();
                        }
                    }).show();
    }

    public void openWhatsApp() {
        PackageManager packageManager = getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.whatsapp");
        if (launchIntent != null)
            startActivity(launchIntent);
        else
            toast("WhatsApp is not installed");
    }

    public void openWhatsAppBusiness() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.whatsapp.w4b");
        if (launchIntent == null) {
            try {
                launchIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.whatsapp.w4b"));
                startActivity(launchIntent);
                return;
            } catch (android.content.ActivityNotFoundException anfe) {
                launchIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp.w4b"));
            }
        }
        startActivity(launchIntent);
    }

    /**
     * Posts to the UI thread, so any thread may call it; the icon is decoded from iconFile's path.
     */
    public void packIconChangedDialog(final File iconFile) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(StickerActivity.this).setIcon(Drawable.createFromPath(iconFile.getAbsolutePath()))
                            .setMessage(getString(R.string.pack_icon_changed));
                    alertDialog.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            });
        }
    }

    public void pickImage() {
        RecentActivity.startPicker(this);
    }

    public boolean randomBoolean() {
        return new Random().nextBoolean();
    }

    /**
     * max must be positive; the result lies between 0 and max minus 1.
     */
    public int randomInt(int max) {
        Random random = new Random();
        return random.nextInt(max);
    }

    public Bitmap readBitmap(Uri uri) {
        try {
            // Tries the content resolver first; if that decode yields null, the URI is mapped to a
            // file and decoded from disk.
            Bitmap bitmap = bitmapFromUri(uri);
            if (bitmap == null) {
                bitmap = readBitmap(getFilePath(uri));
                if (bitmap == null)
                    throw new Exception("bitmap is null " + uri.getPath());
            }
            // resize to MAX_IMAGE_SIZE
            if (bitmap.getHeight() > MAX_IMAGE_SIZE) {
                // Only the height is compared, so a 3000×1000 image is left as is while a
                // 1000×2000 one is scaled.
                Bitmap resized = BitmapUtils.resizeKeepAspect(bitmap, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
                // The identity check avoids recycling when resizeKeepAspect hands back the same
                // object.
                if (resized != bitmap) {
                    BitmapUtils.recycleBitmap(bitmap);
                    bitmap = resized;
                }
            }
            // Applies the EXIF orientation; a distinct result means the unrotated bitmap is no
            // longer needed.
            Bitmap rotated = rotateIfNeeded(bitmap, uri);
            if (rotated != bitmap) {
                BitmapUtils.recycleBitmap(bitmap);
            }

            // Keeps an already freed bitmap from ever being returned to the caller.
            if (rotated.isRecycled()) {
                throw new Exception("readBitmap bitmap is recycled");
            }
            return rotated;
        } catch (Exception e) {
            logException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null file, a failed decode or a zero-sized result; a decoded bitmap is
     * marked as having alpha before it is returned.
     */
    public Bitmap readBitmap(File file) {
        if (file == null)
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null)
                return null;
            bitmap.setHasAlpha(true);
            if(bitmap.getWidth() != 0 && bitmap.getHeight() != 0){
            return bitmap;
            }
            throw new Exception("bitmap size = 0");
        } catch (Exception e) {
            return null;
        } finally {
            closeInputStream(in);
        }
    }

    /**
     * Decodes on the background runner and delivers on the UI thread through runUI, so the
     * callback is silently dropped if the activity is finishing or destroyed by then; it may
     * receive null.
     */
    public void readBitmapAsynch(Uri uri, BitmapCallback callback) {
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = readBitmap(uri);
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapReady(bitmap);
                    }
                });
            }
        });
    }

    public Typeface readTypeface(String assetName) {
        return Typeface.createFromAsset(getAssets(), assetName);
    }

    /**
     * The first call requests review info, caches it and launches the flow when that request
     * succeeds. Later calls launch straight from the cached info. Outcomes are only printed.
     */
    public void reviewInitAndShow() {
        ReviewManager manager = getReviewManager();
        if (reviewInfo == null) {
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(completedRequest -> {
                if (completedRequest.isSuccessful()) {
                    ReviewInfo reviewInfo = completedRequest.getResult();
                    this.reviewInfo = reviewInfo;
                    Task<Void> flow = manager.launchReviewFlow(StickerActivity.this, reviewInfo);
                    flow.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            System.out.println(e);
                        }
                    });
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            System.out.println(task);
                        }
                    });
                }
            });
        } else {
            manager.launchReviewFlow(StickerActivity.this, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    System.out.println(task);
                }
            });
        }
    }

    /**
     * Reopens the URI to read the EXIF orientation. Only the 90, 180 and 270 rotations are
     * applied; flips, undefined values or unreadable data return the input object, which
     * readBitmap detects by identity.
     */
    public Bitmap rotateIfNeeded(Bitmap bitmap, Uri uri) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;
            }
        } catch (Exception e) {
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
        return bitmap;
    }

    public void runOnNewThread(Runnable runnable) {
        BillingManager.getInstance().runAsync(runnable);
    }

    /**
     * Drops the runnable when the activity is finishing or destroyed, so UI work posted after
     * teardown never runs.
     */
    public void runUI(Runnable runnable) {
        if (isFinishing() || isDestroyed())
            return;
        runOnUiThread(runnable);
    }

    /**
     * Copies the URI's bytes into files/keyboard_bitmap, replacing the previous copy; both streams
     * close through try-with-resources, and the absolute path is returned.
     */
    public String saveKeyboardBitmap(Uri uri) throws IOException {
        File file = new File(getFilesDir(), "keyboard_bitmap");
        file.delete();
        file.createNewFile();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             InputStream in = getContentResolver().openInputStream(uri)) {
            int len;
            byte[] buffer = new byte[1024];
            while ((len = in.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes PNG data to the fixed tmp file, where quality 90 has no effect because PNG is
     * lossless; a null bitmap throws instead of leaving an empty file.
     */
    public File saveTmpBitmap(Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("bitmap is null");
        }
        File tmp = getTmpBitmapFile();
        tmp.delete();
        tmp.createNewFile();
        FileOutputStream out = new FileOutputStream(tmp);
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        out.close();
        return tmp;
    }

    /**
     * Targets the com.whatsapp package first; if no activity there accepts the intent, an
     * unrestricted text share starts instead.
     */
    public void shareApp() {
        String shareText = getString(R.string.download_stickers) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName();
        logEvent("share_app_pressed");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
            startActivity(sendIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        }
    }

    /**
     * Unlike shareApp there is no generic fallback: any failure only shows a toast.
     */
    public void shareAppInWhatsApp() {
        logEvent("share_w_pressed");
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.main_name) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(sendIntent);
        } catch (Exception e) {
            toast("WhatsApp is not installed");
        }
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    public void showOpening() {
    }

    public void showRating() {
        try {
            new RateDialog(StickerActivity.this).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRedirectAnimatedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(StickerActivity.this);
        alertDialog.setMessage(getString(R.string.message_animated_version)).setCancelable(false).setPositiveButton(
                "Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logEvent("animated_image_redirect");
                        openGooglePlay("com.example.animatedstickers");
                    }
                }).show();
    }

    /**
     * On confirm the pack directory is deleted before the handler runs, so the handler sees the
     * pack already gone.
     */
    public void showRemoveStickerpackDialog(StickerPack stickerPack, SimpleCallback handler) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.remove));
            builder.setIcon(R.drawable.ic_delete_forever_red_24dp);
            builder.setMessage(getString(R.string.remove) + " stickerpack?");
            builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stickerPack.deleteDirectory(StickerActivity.this);
                    toast("Removed");
                    handler.onAction();
                }
            });
            builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Blocks the calling thread; an interruption is printed and swallowed.
     */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the default notification sound; any failure to get or play the ringtone is caught and
     * printed.
     */
    public void sound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startHelpActivity() {
        Intent intent = new Intent(StickerActivity.this, HelpActivity.class);
        startActivity(intent);
    }

    public void startMainActivityClearTop() {
        Intent intent = new Intent(StickerActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

    /**
     * Opens nothing until BillingManager has product details, so this overload never shows the
     * premium screen without prices loaded.
     */
    public void startPremiumActivity() {
        if (BillingManager.getInstance().hasProductDetails())
            startActivity(new Intent(this, PremiumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));

    }

    /**
     * Unlike the other overloads, this starts the screen whether or not product details exist, and
     * it arms the premiumActivityStarted delay.
     */
    public void startPremiumActivity(File file) {
        premiumActivityStartedDelayed();
        Intent intent = new Intent(this, PremiumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file", file);
        startActivity(intent);
    }

    public void startPremiumActivity(String assetFile) {
        if (BillingManager.getInstance().hasProductDetails()) {
            Intent intent = new Intent(this, PremiumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("assetFile", assetFile);
            startActivity(intent);
        }
    }

    public void startPremiumActivity(TextStyle text) {
        if (BillingManager.getInstance().hasProductDetails()) {
            Intent intent = new Intent(this, PremiumActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("text", text);
            startActivity(intent);
        }
    }

    /**
     * Posts to the UI thread, so background tasks can call it; nothing is shown once the activity
     * is finishing.
     */
    public void toast(final String text) {
        if (!isFinishing())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(StickerActivity.this, text, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    public void toastShort(final String text) {
        if (!isFinishing())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(StickerActivity.this, text, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    public void toastTryAgain() {
        toast(getString(R.string.try_again));
    }

    /**
     * From Android O, a 100 ms one-shot vibration at amplitude 160 on the 1 to 255 scale; older
     * versions use a plain 200 ms vibration.
     */
    public void vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(100, 160));
            } else {
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Path under the external storage root; its existence is not checked.
     */
    public File whatsappImages() {
        return new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images");
    }

    /**
     * readBitmapAsynch calls this on the UI thread; the bitmap is null when decoding failed.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }
}
