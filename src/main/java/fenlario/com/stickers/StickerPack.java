/*
 * Each pack lives in a folder named by its identifier under the app's files directory. The
 * in-memory sticker list is rebuilt from that folder by loadStickers. create builds a pack and
 * loads it, making the folder when it is empty, and getOrCreateAvailable walks suffixed
 * identifiers until a pack has room. Parcel writing and reading follow one fixed field order.
 * Per-pack version counters live in a separate preferences file rather than in the object.
 */
package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.image.BitmapUtils;
import util.FileUtils;
import util.StringUtils;

/**
 * One pack of stickers, stored in its own folder.
 * Adds and removes stickers, keeps the tray icon and zips the pack for export.
 */
public class StickerPack implements Parcelable {
    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };
    public String identifier;
    /**
     * Name of the icon file inside the pack folder; it keeps this value even when read from a
     * parcel.
     */
    String trayIconName = "tray.png";
    String publisherName;
    /**
     * The publisher fields are set only by the constructors; create fills them with a fixed
     * contact and the app's store page address.
     */
    final String publisherEmail;
    final String publisherWebsite;
    final String privacyPolicy;
    final String licenseAgreement;
    String appUrl;
    /**
     * Carried through parcels only; getVersion and incrementVersion use a counter kept in
     * preferences instead.
     */
    private long version;
    private boolean published;
    /**
     * loadStickers replaces this list as a whole rather than editing it in place. A parcel can set
     * it to null, which the getters tolerate.
     */
    private List<Sticker> stickers = new ArrayList<>();

    /**
     * Reads in the same order that writeToParcel writes. The written tray icon name is read and
     * discarded, so the fixed name always wins. A change to either method's order must be mirrored
     * in the other.
     */
    protected StickerPack(Parcel in) {
        identifier = in.readString();
        in.readString();
        trayIconName = "tray.png";
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicy = in.readString();
        licenseAgreement = in.readString();
        publisherName = in.readString();
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        version = in.readLong();
        appUrl = in.readString();
        published = in.readByte() != 0;
    }

    /**
     * The identifier argument is not stored; callers set the field afterwards, as create does.
     */
    private StickerPack(String identifier, String publisherEmail, String publisherWebsite, String privacyPolicy, String licenseAgreement) {

        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicy = privacyPolicy;
        this.licenseAgreement = licenseAgreement;
    }

    private void closeQuietly(InputStream inputStream) {
        if (inputStream != null)
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Loading first shows whether the folder holds any stickers, and the folder is made when the
     * list is empty; mkdir does nothing if the folder already exists.
     */
    public static StickerPack create(Context context, String identifier) {
        StickerPack stickerPack = new StickerPack(null, "contact@example.com", getStoreUrl(context), getStoreUrl(context), getStoreUrl(context));
        stickerPack.identifier = identifier;
        stickerPack.appUrl = getStoreUrl(context);
        stickerPack.loadStickers(context);

        if (stickerPack.getStickers() == null || stickerPack.getStickers().isEmpty()) {
            try {
                new File(context.getFilesDir(), identifier).mkdir();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return stickerPack;
    }

    /**
     * Depth-first: children are deleted before their parent, since File.delete only removes empty
     * directories.
     */
    private void deleteRecursive(File directory) {
        if (directory.isDirectory())
            for (File child : directory.listFiles())
                deleteRecursive(child);

        directory.delete();
    }

    /**
     * Tries identifier, then identifier2, identifier3 and so on until a pack holds fewer than 30
     * stickers. For example, for "pack" with 30 stickers and "pack2" with 12, it returns pack2.
     * Each try goes through create, so an empty candidate also gets its folder.
     */
    public static StickerPack getOrCreateAvailable(Context context, final String identifier) {
        StickerPack stickerPack = create(context, identifier);
        int i = 1;
        while (stickerPack.getStickerCount() >= 30) {
            i++;
            stickerPack = create(context, identifier + i);
        }

        return stickerPack;
    }

    /**
     * Store page address for this app's package; it fills the publisher, privacy, license and app
     * URL fields.
     */
    private static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Returns null instead of throwing for a null file, a missing or undecodable file, or a
     * zero-sized image, and closes the stream in every case. Decodes as ARGB_8888 and marks the
     * bitmap as having alpha.
     */
    public Bitmap loadBitmap(File file) {
        FileInputStream inputStream = null;
        try {
            if (file == null) {
                return null;
            }

            inputStream = new FileInputStream(file);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            if (bitmap == null) {
                return null;
            }
            bitmap.setHasAlpha(true);
            if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                throw new Exception("bitmap size = 0");
            }
            return bitmap;
        } catch (Exception exception) {
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Writes PNG, which is lossless, so the encoder ignores the quality value 90. Compression
     * errors, including a null bitmap, are only printed, but flush and close errors are thrown as
     * IOException.
     */
    public void saveBitmap(Bitmap bitmap, File output) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(output);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Loads the source, scales it to fit 96x96 while keeping its aspect, and replaces the tray
     * icon only when scaling gives a non-null result. Any error is printed and leaves the old icon
     * as it was.
     */
    public void setTrayIcon(Context context, File iconPath) {
        try {
            File iconDir = new File(context.getFilesDir(), identifier);
            File iconFile = new File(iconDir, trayIconName);
            Bitmap bitmap = loadBitmap(iconPath);
            Bitmap icon = BitmapUtils.resizeKeepAspect(bitmap, 96, 96);

            if (icon != null) {
                iconFile.delete();
                iconFile.createNewFile();
                saveBitmap(icon, iconFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the sticker's file if the index is in range, then rebuilds the list from the folder.
     * It shares this pack's lock with loadStickers.
     */
    public synchronized void removeSticker(Context context, int index) {
        Sticker sticker = getSticker(index);
        if (sticker != null)
            sticker.delete();

        loadStickers(context);
    }

    /**
     * Zips the entries directly inside the pack folder into file, including the tray icon when
     * present.
     */
    public void exportTo(Context context, File file) throws IOException {
        File packDir = new File(context.getFilesDir(), identifier);
        File[] children = packDir.listFiles();
        FileUtils.zip(children, file);
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Null for a missing list or an out-of-range index, e.g. index 5 in a pack of 5 stickers.
     */
    public Sticker getSticker(int index) {
        if (getStickers() == null)
            return null;

        if (index < 0 || index >= getStickers().size())
            return null;

        return getStickers().get(index);
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    /**
     * Defaults to 1 for a pack never incremented. The counter is keyed by identifier, so a pack
     * recreated with the same identifier keeps its count.
     */
    public int getVersion(Context context) {
        return context.getSharedPreferences("imageDataVersion", Context.MODE_PRIVATE).getInt(identifier, 1);
    }

    public void incrementVersion(Context context) {
        // The first call stores 2, because an unset version reads as 1.
        int newVersion = getVersion(context) + 1;
        SharedPreferences.Editor editor = context.getSharedPreferences("imageDataVersion", Context.MODE_PRIVATE).edit();
        editor.putInt(identifier, newVersion);
        editor.apply();
    }

    public boolean hasAnimatedSticker() {
        if (stickers == null || stickers.isEmpty())
            return false;
        for (Sticker sticker : stickers) {
            if (sticker.isAnimated())
                return true;
        }

        return false;
    }

    /**
     * 100000 bytes for most files and 500000 for an animated webp; a failing animation check keeps
     * the smaller limit.
     */
    public long maxFileSize(File file) {
        long maxBytes = 100000;

        try {
            if (FileUtils.isAnimatedWebp(file))
                maxBytes = 500000;
        } catch (Exception e) {
        }

        return maxBytes;
    }

    /**
     * Gives the pack a random 5-character identifier when it has none, then makes sure the folder
     * exists; mkdir returns false if it is already there.
     */
    public File getDirectory(Context context) {
        if (identifier == null) {
            identifier = StringUtils.randomString(5);
        }

        File packDir = new File(context.getFilesDir(), identifier);
        try {
            packDir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packDir;
    }

    /**
     * Moves the sticker's file into this folder under its file name, and the folder must already
     * exist. The in-memory list is not updated, so callers reload to see the sticker.
     */
    public void addSticker(Context context, Sticker sticker) throws Exception {
        File packDir = new File(context.getFilesDir(), identifier);
        if (!packDir.exists()) {
            throw new Exception("no root");
        }

        File newFile = new File(packDir, sticker.fileName);
        FileUtils.moveFile(sticker.getFile(), newFile);
    }

    /**
     * Reads the pack's folder, sorted by file name, and fills the stickers list
     * with up to 30 webp files of a fitting size.
     * Then makes a tray icon from the files while none is valid.
     */
    public synchronized void loadStickers(Context context) {
        // With no identifier, the current list is left unchanged.
        if (identifier != null) {
            List<Sticker> stickers = new ArrayList<>();

            File packDir = new File(context.getFilesDir(), identifier);
            File[] files = packDir.listFiles();
            if (files != null) {
                // Sorting by path fixes both the pick order and the order of icon sources, e.g.
                // 01.webp before 02.webp.
                Arrays.sort(files);

                for (File file : files) {
                    // Files after the 30th accepted one are skipped but stay on disk.
                    if (stickers.size() < 30) {
                        long maxBytes = maxFileSize(file);
                        long fileSize = file.length();

                        // A file is accepted only if it is over 100 bytes, under its size limit
                        // and its name ends in webp. For example, a static webp of 120000 bytes is
                        // skipped, since its limit is 100000.
                        if (fileSize > 100 && fileSize < maxBytes && file.getName().endsWith("webp")) {
                            try {
                                FileUtils.isAnimatedWebp(file);
                                stickers.add(new Sticker(file));
                            } catch (Exception e) {
                                stickers.add(new Sticker(file));
                            }
                        }
                    }
                }

                File iconFile = new File(packDir, trayIconName);
                int fileNumber = 0;
                // Tries folder files in sorted order, of any type and not only accepted stickers,
                // until the icon is valid, and stops after the last one. A source that fails
                // deletes the icon and the loop moves on. The array was listed before any icon was
                // written, so it can include the old tray icon itself.
                while (!isTrayIconValid(iconFile, 96)) {
                    if (fileNumber >= files.length)
                        break;

                    try {
                        Bitmap bitmap = loadBitmap(files[fileNumber++]);
                        Bitmap icon = BitmapUtils.resizeKeepAspect(bitmap, 96, 96);
                        saveBitmap(icon, iconFile);
                    } catch (Exception exception) {
                        iconFile.delete();
                        exception.printStackTrace();
                    }
                }
            }

            // The new list replaces the old one in a single assignment at the end.
            this.stickers = stickers;
        }
    }

    public void deleteDirectory(Context context) {
        File filesDir = context.getFilesDir();
        // Removes the folder and everything in it; the in-memory list and the version counter in
        // preferences stay as they were.
        deleteRecursive(new File(filesDir, identifier));
    }

    public int getStickerCount() {
        if (stickers == null)
            return 0;

        return stickers.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor above.
        dest.writeString(identifier);
        dest.writeString(trayIconName);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicy);
        dest.writeString(licenseAgreement);
        dest.writeString(publisherName);
        dest.writeTypedList(stickers);
        dest.writeLong(version);
        dest.writeString(appUrl);
        dest.writeByte((byte) (published ? 1 : 0));
    }

    /**
     * Valid means the decoded width equals size and the file is under 50000 bytes. Height is not
     * checked, so a 96x40 icon passes. The bitmap is recycled at once because only its width is
     * needed.
     */
    public boolean isTrayIconValid(File iconFile, int size) {
        Bitmap bitmap = loadBitmap(iconFile);
        boolean widthMatches = bitmap != null && bitmap.getWidth() == size;
        if (bitmap != null)
            bitmap.recycle();

        if (!widthMatches)
            return false;
        return iconFile.length() < 50000;
    }
}
