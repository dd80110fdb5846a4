/*
 * Serves sticker packs to other apps through a content provider. onCreate checks the authority
 * against the package name and registers five URI patterns. query turns the metadata and stickers
 * patterns into in-memory cursors built from PackFolders.listPacks, getType maps each pattern to a
 * MIME type, and openFile streams files from the app's files directory. Along the way it posts a
 * "NEW STICKERS" notification: every stickers query does so, and every call to loadStickerPacks
 * does so with one chance in three. Insert, update and delete always throw.
 */
package fenlario.com.stickers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Sp extends ContentProvider {
    /**
     * Points at the metadata path of this provider's authority, which onCreate maps to code 1, so
     * querying it lists every pack.
     */
    public static Uri METADATA_URI = new Uri.Builder().scheme("content").authority("fenlario.com.stickers.stickercontentprovider").appendPath("metadata").build();

    /**
     * Static and filled in by onCreate; before that every match returns NO_MATCH, so query and
     * getType throw.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private boolean ready = false;

    /**
     * Skips null streams and prints close failures instead of throwing, so calling it again on an
     * already closed stream is harmless.
     */
    private void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a comma-separated emoji string from two fixed entries plus one picked at random from
     * four, so the third entry can differ from call to call.
     */
    private String randomEmojis() {
        String[] arr = new String[]{"\uD83D\uDE02", "\uD83D\uDE06", "\uD83D\uDE00", "\uD83D\uDE03"};
        return "\uD83D\uDE00" + "," + "\uD83D\uDE06" + "," + arr[new Random().nextInt(4)];
    }


    /**
     * Takes the first pack whose identifier equals the last path segment. With no match the list
     * is empty, and the cursor has its columns but no rows.
     */
    private Cursor queryPackByName(@NonNull Uri uri) {
        List<StickerPack> stickerPackList;

        String lastPathSegment = uri.getLastPathSegment();
        Iterator<StickerPack> packs = loadStickerPacks().iterator();
        while (true) {
            if (!packs.hasNext()) {
                stickerPackList = new ArrayList<>();
                break;
            }
            StickerPack next = packs.next();
            if (!lastPathSegment.equals(next.identifier)) {
                continue;
            } else {
                stickerPackList = Collections.singletonList(next);
                break;
            }
        }


        return buildPackCursor(uri, stickerPackList);
    }

    private Cursor queryAllPacks(@NonNull Uri uri) {

        return buildPackCursor(uri, loadStickerPacks());
    }

    @NonNull
    private Cursor buildPackCursor(@NonNull Uri uri, @NonNull List<StickerPack> stickerPackList) {
        NamePreferences namePreferences = new NamePreferences(getContext());

        // Values are added by position, so the 13 add calls in the loop have to follow this column
        // order exactly.
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"});
        DailyCounter dc = new DailyCounter(getContext());
        // Bumps the "idv" counter once per metadata query, however many packs are listed.
        long counts = dc.increment("idv") + 0;

        String l = String.valueOf(counts);


        for (StickerPack stickerPack : stickerPackList) {

            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(stickerPack.identifier);
            // Display name and publisher come from NamePreferences, keyed by the pack identifier,
            // not from the StickerPack fields.
            builder.add(namePreferences.getPackName(stickerPack.identifier));
            builder.add(namePreferences.getPublisherName(stickerPack.identifier));
            builder.add(stickerPack.trayIconName);
            builder.add("https://play.google.com/store/apps/details?id=fenlario.com.stickers");
            builder.add(stickerPack.publisherName);
            builder.add("contact@publisher.example");
            builder.add(stickerPack.publisherWebsite);
            builder.add(stickerPack.privacyPolicy);
            builder.add(stickerPack.licenseAgreement);
            builder.add(stickerPack.getVersion(getContext()));
            // This column is always 0. The animated column after it is 1 when the pack holds an
            // animated sticker, else 0.
            builder.add(0);
            builder.add(stickerPack.hasAnimatedSticker() ? 1 : 0);

        }
        // Lets observers registered on this URI receive change callbacks for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @NonNull
    private Cursor queryStickers(@NonNull Uri uri) {
        // Every stickers query posts the notification, in addition to the random one inside
        // loadStickerPacks.
        showNotification(null);

        String identifier = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        for (StickerPack stickerPack : loadStickerPacks()) {
            // If several packs share the identifier, each adds its rows. For example, a pack with
            // one sticker gets max(0, 3 - 1) = 2 "test" rows, for three in all, and a pack with
            // five stickers gets none.
            if (identifier.equals(stickerPack.identifier)) {
                for (Sticker sticker : stickerPack.getStickers()) {
                    String fileName = sticker.fileName;
                    // Each row gets a fresh random emoji string.
                    cursor.addRow(new Object[]{fileName, randomEmojis()});
                }
                // pad packs to at least three entries
                for (int i = 0; i < Math.max(0, 3 - stickerPack.getStickers().size()); i++) {
                    cursor.addRow(new Object[]{"test", randomEmojis()});
                }

            }
        }

        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }


    /**
     * Returns the fixed channel id that showNotification uses. The channel is built with high
     * importance but set to default before it is registered, and it vibrates for 50 ms after no
     * delay.
     */
    @RequiresApi(api = 26)
    public String createNotificationChannel(NotificationManager notificationManager) {
        String channelId = "wwer";
        String channelName = getContext().getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setVibrationPattern(new long[]{0, 50});
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    public List<StickerPack> loadStickerPacks() {

        // nextInt(3) gives 0, 1 or 2, so about one call in three posts the notification before the
        // packs are listed.
        int r = new Random().nextInt(3);
        if (r == 0) {
            showNotification(null);
        }


        return org.ocpsoft.prettytime.PackFolders.listPacks(getContext());

    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The codes follow onCreate's registrations: the metadata list, one pack's metadata, a
        // pack's sticker list, sticker images as WebP and tray icons as PNG.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.fenlario.com.stickers.stickercontentprovider.metadata";
            case 2:
                return "vnd.android.cursor.item/vnd.fenlario.com.stickers.stickercontentprovider.metadata";
            case 3:
                return "vnd.android.cursor.dir/vnd.fenlario.com.stickers.stickercontentprovider.stickers";
            case 4:
                return "image/webp";
            case 5:
                return "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Opened read-only whatever mode was passed to openFile.
     */
    public ParcelFileDescriptor openPackFile(File file) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }


    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not supported");
    }

    //for notifications


    public Bitmap decodeBitmap(File file) {


        // Returns null for a null file, an unreadable or undecodable file, or any exception. The
        // stream is closed on every path, and the extra close in finally is tolerated by
        // closeQuietly.
        InputStream inputStream = null;
        try {
            if (file == null) {
                closeQuietly(inputStream);
                return null;
            }

            try {
                inputStream = new FileInputStream(file);
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                // Decodes into ARGB_8888 and marks the bitmap as having alpha, so transparent
                // areas of the sticker stay transparent in the notification picture.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(inputStream, null, options);
                if (bitmap == null) {
                    closeQuietly(inputStream);
                    return null;
                }
                bitmap.setHasAlpha(true);
                closeQuietly(inputStream);
                return bitmap;


            } catch (Exception e) {
                closeQuietly(inputStream);
                return null;
            }
        } finally {
            closeQuietly(inputStream);
        }
    }

    public void showNotification(File stickerFirst) {
        try {

            Intent resultIntent;
            // With a file, a tap opens that file's pack, identified by its parent folder name;
            // without one, a tap opens MainActivity.
            if (stickerFirst != null) {
                resultIntent = new Intent(getContext(), ViewPackActivity.class);
                resultIntent.putExtra("id", stickerFirst.getParentFile().getName());

            } else

                resultIntent = new Intent(getContext(), MainActivity.class);
            resultIntent.putExtra("notification_interactive", true);


            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
            // MainActivity's parent stack is placed under the target, so pressing back from the
            // opened screen leads into the app instead of out of it.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);


            PendingIntent pintent;

            // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
            // there. Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
            // replaces its extras on each call.
            if (Build.VERSION.SDK_INT >= 31) {
                pintent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pintent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Below API 26 there are no channels, and the empty id is not used.
            String id = "";
            if (Build.VERSION.SDK_INT >= 26) {
                id = createNotificationChannel(mNotificationManager);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), id);


            long[] pattern = {0, 50};
            // setOngoing is called twice and the later false takes effect, so the user can swipe
            // the notification away. setOnlyAlertOnce stops updates from vibrating again while it
            // is showing.
            mBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_stat_wsend).
                    setChannelId(id).setAutoCancel(false).setOngoing(false)
                    .setOnlyAlertOnce(true).setVibrate(pattern)
                    .setContentTitle("NEW STICKERS " + randomEmojis()).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pintent).setCategory(NotificationCompat.CATEGORY_MESSAGE);


            if (stickerFirst != null) {
                Bitmap bitmapStickerFirst = decodeBitmap(stickerFirst);

                if (bitmapStickerFirst != null) {

                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmapStickerFirst)
                            .bigLargeIcon(bitmapStickerFirst).setBigContentTitle(getContext().getString(R.string.add_to_whatsapp)));
                }
            }


            // The fixed id 3029 means each new notification replaces the previous one instead of
            // stacking.
            mNotificationManager.notify(3029, mBuilder.build());


        } catch (Exception e) {
            // Any failure is printed and dropped, so a notification problem never breaks the query
            // that triggered it.
            e.printStackTrace();
        }


    }

    @Override
    public boolean onCreate() {
        String authority = "fenlario.com.stickers.stickercontentprovider";
        // The authority must begin with the app's package name; otherwise onCreate throws and the
        // provider does not start.
        if (authority.startsWith(getContext().getPackageName())) {
            uriMatcher.addURI(authority, "metadata", 1);
            uriMatcher.addURI(authority, "metadata/*", 2);
            uriMatcher.addURI(authority, "stickers/*", 3);
            // Registered before the catch-all pattern because UriMatcher takes the first matching
            // entry. A tray.png path therefore gets code 5 (image/png), and any other file gets 4
            // (image/webp).
            uriMatcher.addURI(authority, "stickers_asset/*/tray.png", 5);
            uriMatcher.addURI(authority, "stickers_asset/*/*", 4);

            return true;
        }
        throw new IllegalStateException("your authority (fenlario.com.stickers.stickercontentprovider) for the content provider should start with your package name: " + getContext().getPackageName());
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.toString();
        // 14 is the length of "stickers_asset", so everything after it, leading slash included,
        // becomes the path under the files directory. For example,
        // .../stickers_asset/import42/a.webp gives the files directory plus "/import42/a.webp".
        String filePath = path.substring(path.indexOf("stickers_asset") + 14);
        String fullFile = getContext().getFilesDir().getAbsolutePath() + filePath;
        File file = new File(fullFile);
        // only files inside the app's files directory may be served
        boolean inside;
        try {
            String root = getContext().getFilesDir().getCanonicalPath();
            // Canonical paths resolve ".." segments and symbolic links before the prefix test.
            // Appending the separator stops a sibling folder whose name merely starts with the
            // same text from passing.
            String canonical = file.getCanonicalPath();
            inside = canonical.equals(root) || canonical.startsWith(root + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is refused.
            inside = false;
        }
        if (!inside) {
            throw new FileNotFoundException(path);
        }
        return openPackFile(file);
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Codes 1 to 3 are queries; anything else throws.
        int uriType = uriMatcher.match(uri);
        if (uriType == 1) {
            return queryAllPacks(uri);
        } else if (uriType == 2) {

            return queryPackByName(uri);

        } else if (uriType == 3) {
            return queryStickers(uri);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
