/*
 * Lets the user pick pictures from a gallery grid, or from a system picker, and either returns one
 * image to the calling activity or builds a sticker pack from several. The grid fills from
 * MediaStore, or from Downloads when that query finds nothing, and loading runs through
 * BillingManager.runAsync. Selections are stored as positions into images. A single image goes
 * through handleImage, which may run face detection via FaceCallback and the shared progressDialog
 * before finishWithResult answers request 342. Several images become square webp stickers in a new
 * pack, which ViewPackActivity then opens.
 */
package fenlario.com.stickers.recent;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;

import base.BaseActivity;

import app.image.BitmapUtils;

import util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import cartoon.StyleDialog;
import cartoon.ImageProcessor;
import cartoon.UriWrapper;
import cartoon.RecentAdapter;

import androidx.recyclerview.widget.GridLayoutManager;
import fenlario.com.stickers.R;
import fenlario.com.stickers.ViewPackActivity;
import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.StickerPack;

public class RecentActivity extends BaseActivity {

    /**
     * Gallery items in display order. Null until the first load finishes, then replaced as a whole
     * by each background load.
     */
    private List<UriWrapper> images;
    private GalleryAdapter galleryAdapter;
    private RecentAdapter croppedAdapter;
    /**
     * Ticked positions into images. The LinkedHashSet ignores duplicates and keeps tap order,
     * which is the order the multi-image loop writes stickers. The row click handler caps it at
     * 30.
     */
    private Set<Integer> selectedPositions = new LinkedHashSet<>();

    /**
     * Starts this screen with request code 342, so the caller's onActivityResult gets the image
     * URI as data plus a "type" extra. runOnUiThread lets it be called from any thread. pickImage
     * reuses 342 for the system picker, and this activity's own onActivityResult handles that
     * result.
     */
    public static void startPicker(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, RecentActivity.class);
                activity.startActivityForResult(intent, 342);
            }
        });
    }

    /**
     * Wires the gallery button, starts the background gallery load into a three-column grid and
     * refreshes the horizontal cropped strip. Here it runs only after request 846 is granted.
     */
    private void setupViews() {
        findViewById(R.id.select_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("select_gallery", null);
                pickImage();
            }
        });

        RecyclerView galleryList = findViewById(R.id.galleryList);
        galleryList.setLayoutManager(new GridLayoutManager(this, 3));
        galleryList.setAdapter(galleryAdapter = new GalleryAdapter());
        galleryAdapter.loadImages();

        RecyclerView croppedList = findViewById(R.id.cropped_list);
        croppedList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        croppedList.setAdapter(croppedAdapter = new RecentAdapter(this));
        croppedAdapter.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results for request 342 are handled. A cancelled pick leaves the screen open.
        if (requestCode == 342 && resultCode == Activity.RESULT_OK) {
            logEvent("recent_image_picked");

            BillingManager manager = BillingManager.getInstance();
            manager.runAsync(new Runnable() {
                // A field rather than a local so both the try and the catch can assign it while
                // the inner UI runnable still reads it, because captured locals must be
                // effectively final.
                private Uri pickedUri;

                @Override
                public void run() {
                    try {
                        // The temp file name comes from the URI's hashCode, so picking the same
                        // URI again writes to the same pick_image file.
                        File exportPath = new File(org.ocpsoft.prettytime.StickerActivity.getTmpDir(getApplicationContext()),
                                "pick_image" + data.getData().hashCode());

                        InputStream stream = getContentResolver().openInputStream(data.getData());
                        FileUtils.copyStream(stream, exportPath);
                        pickedUri = Uri.fromFile(exportPath);
                    } catch (Exception e) {
                        // Any failure to open or copy falls back to the picker's own URI, so
                        // handleImage still receives an image.
                        pickedUri = data.getData();
                    }

                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            // Wrapped as type 0, so detectFace runs detection on it rather than
                            // returning it at once as it would for type 1.
                            UriWrapper wrapper = new UriWrapper(0, pickedUri);
                            handleImage(wrapper);
                        }
                    });

                }
            });

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_recent);
        setTitle(getString(R.string.select_image));
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("recent_activity_opened", null);

        askPermissions();
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no selection a hint is shown. With exactly one, that image goes to
                // handleImage. With two or more, a sticker pack is built in the background.
                if (selectedPositions.isEmpty()) {
                    toast(getString(R.string.select_image));
                } else if (selectedPositions.size() == 1) {

                    for (Integer position : selectedPositions) {
                        UriWrapper image = images.get(position);
                        // A GIF goes to the animated redirect only when the network is available.
                        // Offline it goes through handleImage like any other image.
                        if (isNetworkAvailable() && image.isGif()) {
                            showRedirectAnimatedDialog();
                        } else {
                            handleImage(image);
                        }

                    }
                } else {
                    // Disabling Next and the grid before the background loop starts keeps
                    // selectedPositions fixed while that loop reads it.
                    findViewById(R.id.next).setEnabled(false);
                    findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    findViewById(R.id.galleryList).setEnabled(false);

                    BillingManager manager = BillingManager.getInstance();
                    manager.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            Random random = new Random();
                            // The pack name gets a random suffix from 0 to 999. For example,
                            // nextInt returning 42 gives "multiple42".
                            final StickerPack pack = StickerPack.create(getApplicationContext(), "multiple" + random.nextInt(1000));
                            try {
                                // For each image, extractThumbnail center-crops to a min by min
                                // square, resizeKeepAspect scales it against a 512 by 512 bound,
                                // and the result is written as a webp sticker.
                                for (Integer position : selectedPositions) {
                                    UriWrapper image = images.get(position);
                                    Bitmap bitmap = bitmapFromUri(image.getUri());
                                    int min = BitmapUtils.getMinSide(bitmap);
                                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, min, min);
                                    // Names use the clock modulo 10000, so a millisecond count
                                    // ending in 12345 gives "s2345".
                                    String name = "s" + System.currentTimeMillis() % 10000;
                                    File directory = pack.getDirectory(getApplicationContext());
                                    File stickerFile = new File(directory, name + ".webp");
                                    Bitmap resized = BitmapUtils.resizeKeepAspect(thumbnail, 512, 512);
                                    bitmapToStickerOffline(resized, stickerFile);


                                    BitmapUtils.recycleBitmap(bitmap);
                                    BitmapUtils.recycleBitmap(thumbnail);
                                    BitmapUtils.recycleBitmap(resized);
                                }

                                logEvent("multiple_" + selectedPositions.size());

                            } catch (Exception e) {
                                logException(e);
                                e.printStackTrace();
                            } finally {

                                // The finally block opens the pack whether or not every sticker
                                // was written, then finishes without setResult, so this path
                                // returns no image to the caller.
                                runUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.next).setEnabled(false);
                                        findViewById(R.id.progress).setVisibility(View.VISIBLE);

                                        ViewPackActivity.start(RecentActivity.this, pack.identifier);
                                        RecentActivity.this.finish();
                                    }
                                });
                            }

                        }
                    });


                }

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_premium, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closing from the menu finishes without setResult, so a caller that used startPicker
        // receives RESULT_CANCELED.
        if (id == R.id.action_close) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 846) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setupViews();

            } else {
                Toast.makeText(RecentActivity.this, "No Permission!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void pickImage() {
        try {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            startActivityForResult(intent, 342);

        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 342);
            } catch (Exception ignored) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);

                startActivityForResult(Intent.createChooser(intent,
                        getString(R.string.select_image)), 342);
            }

        }
    }


    /**
     * Returns the image to the caller with its "type" (the editor adds a recent cut-out, type 1,
     * directly, sends a face style, type 2, to the cut-out screen and crops others first). Any open progress dialog is closed
     * first so it does not outlive the activity.
     */
    public void finishWithResult(UriWrapper image) {
        // The caller reads the URI from getData and the image type from the numeric "type" extra.
        Intent data = new Intent();
        data.setData(image.getUri());
        data.putExtra("type", image.getType());
        setResult(RESULT_OK, data);

        // A failure while dismissing is only printed, so setResult above and finish below still
        // take effect.
        try {
            if (null != progressDialog && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Does nothing once the activity is finishing, and swallows any exception.
     * FaceNotFoundRunnable calls it before returning the image.
     */
    protected void dismissProgress() {
        try {
            if (!isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 images skip detection and are returned at once. Other images open a StyleDialog and
     * start loadMaskAsync. FaceCallback then either shows styles in that dialog or closes it and
     * returns the unchanged image.
     */
    public void detectFace(UriWrapper wrapper) {


        if (wrapper.getType() == 1) {
            finishWithResult(wrapper);
        } else {
            // showProgress assigns progressDialog inside a runUI runnable, and FaceResultRunnable
            // later calls showStyles on that same field.
            showProgress(null);
            ImageProcessor imageProcessor = new ImageProcessor();
            imageProcessor.loadMaskAsync(this, wrapper.getUri(), new FaceCallback(this, wrapper));
        }

    }

    /**
     * Detection runs only when the remote config is present and enable_cartoon_filter is true.
     * Otherwise, including a null config, the image is returned directly.
     */
    public void handleImage(UriWrapper wrapper) {
        if (null != mFirebaseRemoteConfig && mFirebaseRemoteConfig.getBoolean("enable_cartoon_filter")) {
            detectFace(wrapper);
        } else {
            finishWithResult(wrapper);
        }
    }

    /**
     * Returns an empty list when listFiles gives null, which happens when the directory is missing
     * or unreadable. Otherwise the list is fixed-size and in no guaranteed order.
     */
    public List<File> listCroppedFiles() {
        File dir = new File(getFilesDir(), "cropped");
        File[] files = dir.listFiles();
        if (files == null) return Collections.emptyList();
        return Arrays.asList(files);
    }


    /**
     * Each call replaces progressDialog with a new StyleDialog.
     */
    public void showProgress(File directory) {
        runUI(new Runnable() {
            @Override
            public void run() {
                progressDialog = new StyleDialog(RecentActivity.this);
                progressDialog.show();
            }
        });
    }

    /**
     * Rows read images and selectedPositions straight from the enclosing activity. The adapter
     * keeps no list of its own.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.RowHolder> {


        /**
         * The MIME type comes from the file name alone. Names ending in jpg or jpeg, in any case,
         * become image/jpeg and every other returned file becomes image/png, so photo.JPEG is jpeg
         * and a.webp is png. Dates are lastModified milliseconds.
         */
        private List<UriWrapper> loadDownloadedImages() {
            List<UriWrapper> wrappers = new ArrayList<>();

            List<File> files = listFilesRecent(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pngJpegFilter, 100);
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith("jpg")
                        || file.getName().toLowerCase().endsWith("jpeg")) {
                    UriWrapper wrapper = new UriWrapper(0, Uri.fromFile(file), "image/jpeg", file.lastModified());
                    wrappers.add(wrapper);
                } else {
                    UriWrapper wrapper = new UriWrapper(0, Uri.fromFile(file), "image/png", file.lastModified());
                    wrappers.add(wrapper);
                }
            }
            return wrappers;
        }

        /**
         * Queries MediaStore images newest first by DATE_ADDED, which is in seconds, unlike the
         * millisecond dates from Downloads. The two lists are never merged, because loadImages
         * adds Downloads only when this list is empty. Any exception is printed and the rows
         * gathered so far are returned.
         */
        private List<UriWrapper> loadGalleryImages() {
            List<UriWrapper> wrappers = new ArrayList<>();

            try {

                final Uri collection;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                } else {
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                String[] projection = new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.TITLE,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.MIME_TYPE};
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

                Cursor cursor = getContentResolver().query(collection, projection, selection, selectionArgs, sortOrder);
                // A null cursor yields an empty list, which makes loadImages fall back to
                // Downloads.
                if (cursor == null) return wrappers;


                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
                int mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);


                if (cursor.moveToFirst()) {
                    do {


                        String title = cursor.getString(titleColumn);
                        // In a do-while, continue jumps to the moveToNext condition, so a skipped
                        // row still advances the cursor.
                        if (isTemporaryFile(title)) continue;
                        long id = cursor.getLong(idColumn);
                        long dateAdded = cursor.getLong(dateAddedColumn);
                        String mime = cursor.getString(mimeTypeColumn);

                        // Rows with no MIME type, and every GIF, are left out of the grid.
                        if (mime == null || mime.contains("gif")) continue;

                        // Item URIs are built from EXTERNAL_CONTENT_URI plus the row id, whichever
                        // collection was queried.
                        Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        UriWrapper wrapper = new UriWrapper(0, contentUri, mime, dateAdded);
                        wrappers.add(wrapper);
                    } while (cursor.moveToNext());
                }
                cursor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return wrappers;
        }


        private boolean isTemporaryFile(String filename) {
            if (filename == null) return false;
            return filename.startsWith("asp_");
        }

        /**
         * Scans Downloads only when the gallery gives no items. The list is sorted by UriWrapper's
         * natural order and assigned to images off the main thread. The main-looper Handler then
         * hides the spinner and refreshes the grid.
         */
        private void loadImages() {
            final Handler handler = new Handler(Looper.getMainLooper());
            BillingManager manager = BillingManager.getInstance();
            manager.runAsync(new Runnable() {
                @Override
                public void run() {
                    List<UriWrapper> wrappers = loadGalleryImages();
                    if (wrappers.isEmpty()) {
                        wrappers.addAll(loadDownloadedImages());
                    }

                    Collections.sort(wrappers);
                    images = wrappers;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                            GalleryAdapter.this.notifyDataSetChanged();
                        }
                    });

                }
            });
        }

        @Override
        public int getItemCount() {
            if (images == null) return 0;
            return images.size();
        }

        /**
         * Every bind creates a fresh spinning placeholder and sets the check mark from
         * selectedPositions, so a rebind after a tap redraws every mark.
         */
        @Override
        public void onBindViewHolder(final RowHolder holder, final int position) {
            try {
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(RecentActivity.this);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.start();

                if (selectedPositions.contains(position)) {
                    holder.checkMark.setVisibility(View.VISIBLE);
                } else {
                    holder.checkMark.setVisibility(View.GONE);
                }

                // Type 1 images bypass both Glide caches, so each bind reloads them from the URI.
                // Other images use the memory cache and automatic disk caching.
                if (images.get(position).getType() == 1) {
                    Glide.with(RecentActivity.this)
                            .load(images.get(position).getUri())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(circularProgressDrawable).into(holder.thumbnail);

                } else {
                    Glide.with(RecentActivity.this)
                            .load(images.get(position).getUri())
                            .skipMemoryCache(false)
                            .placeholder(circularProgressDrawable).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(holder.thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_recent, parent, false);
            return new RowHolder(view);
        }

        class RowHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            View checkMark;


            RowHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.image);
                checkMark = v.findViewById(R.id.check);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Positions are layout positions into `images`, so a reload that changes
                        // `images` makes stored selections point at different items. While a
                        // pack is being built the grid is disabled and taps are ignored.
                        if (!findViewById(R.id.galleryList).isEnabled()) return;
                        // Tapping a ticked row unticks it. An unticked row is added unless 30 are
                        // already chosen, in which case a toast is shown and nothing changes.
                        if (selectedPositions.contains(getLayoutPosition())) {
                            selectedPositions.remove(getLayoutPosition());
                        } else {
                            if (selectedPositions.size() >= 30) {
                                toast("30 MAX");
                            } else {
                                selectedPositions.add(getLayoutPosition());
                            }

                        }
                        notifyDataSetChanged();

                        // With three ticks the label reads the next string followed by " (3)".
                        Button next = findViewById(R.id.next);
                        next.setText(
                                getString(R.string.next) +
                                        " (" + selectedPositions.size() +
                                        ")");

                        vibrate();
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return consumeLongClick();
                    }
                });
            }


            private boolean consumeLongClick() {
                return false;
            }
        }
    }

    /**
     * Shared dialog that showProgress creates, FaceResultRunnable fills with styles, and
     * dismissProgress or finishWithResult closes. It is null until showProgress first runs.
     */
    StyleDialog progressDialog;
}
