/*
 * Shows one sticker pack as a RecyclerView grid of 30 cells. Cells below the pack's sticker count
 * load that sticker's file from the pack's folder under the app's files directory, and the other
 * cells show an add button that asks the activity to create a sticker. Tapping a filled cell opens
 * a five-item dialog that can start the edit or move screen, remove the sticker and notify the
 * PackChangeListener, share a PNG copy through a FileProvider, or write a tray icon. Nothing is
 * bound until setStickerPack supplies the pack.
 */
package fenlario.com.stickers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

import app.image.BitmapUtils;
import org.ocpsoft.prettytime.StickerActivity;
import util.FileUtils;

/**
 * Grid of the stickers of one pack.
 * <p>
 * Tapping a sticker opens a dialog to edit, remove, move, share it or set it as tray icon.
 */
public class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.StickerViewHolder> {
    private LayoutInflater inflater;
    private StickerActivity activity;
    /**
     * Null until setStickerPack is called; binding and the click handlers read it at the time they
     * run.
     */
    private StickerPack stickerPack;
    /**
     * Called only after a removal, and the sticker dialog is shown only when this is non-null.
     */
    private PackChangeListener listener;

    public StickerGridAdapter(StickerActivity activity, PackChangeListener listener) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Builds the store page address for this app's package; it is appended to the share text.
     */
    private String getStoreUrl() {
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /**
     * Exported PNGs for sharing are written to this folder. It is recreated on each call, so it
     * can still be used after clearShared deletes it.
     */
    @NonNull
    private File getSharedDir() {
        File dir = new File(activity.getFilesDir(), "shared");
        dir.mkdir();
        return dir;
    }

    @Override
    public int getItemCount() {
        // The grid always has 30 cells, whatever the pack holds; the ones past the sticker count
        // become add buttons.
        return 30;
    }

    public StickerPack getStickerPack() {
        return stickerPack;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        // With no pack set, the cell keeps whatever visibility it had when inflated or last bound.
        if (stickerPack == null) {
            return;
        }

        if (position < stickerPack.getStickerCount()) {
            holder.addButton.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);

            Sticker sticker = stickerPack.getStickers().get(position);
            // The sticker file is resolved as filesDir/<pack identifier>/<sticker fileName>.
            final File packDir = new File(activity.getFilesDir(), stickerPack.identifier);
            File file = new File(packDir, sticker.fileName);

            try {
                // The disk and memory caches are off so a file rewritten at the same path is
                // reloaded from disk, not served from Glide's caches.
                Glide.with(activity)
                        .load(new File(file.getAbsolutePath()))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(holder.imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast below assumes the RecyclerView is laid out by a GridLayoutManager; otherwise it
        // throws ClassCastException.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_row, parent, false);
        final GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
        // Row height is one third of the parent's measured width, so a parent 900 px wide gives
        // 300 px rows.
        layoutParams.height = parent.getMeasuredWidth() / 3;
        itemView.setLayoutParams(layoutParams);
        return new StickerViewHolder(itemView);
    }

    /**
     * Deletes every exported PNG. Failures are only logged.
     */
    public void clearShared() {
        try {
            FileUtils.deleteRecursively(getSharedDir());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Does not refresh the grid itself; the caller must notify the adapter after setting a pack.
     */
    public void setStickerPack(StickerPack stickerPack) {
        this.stickerPack = stickerPack;
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        Button addButton;

        StickerViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            addButton = itemView.findViewById(R.id.add_sticker);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.createSticker(stickerPack);
                }
            });

            itemView.setOnClickListener(this);
        }

        @NotNull
        private void setAsTrayIcon(Sticker sticker) {
            try {
                File file = new File(sticker.getFile().getParentFile(), "tray.png");
                Bitmap bitmap = activity.readBitmap(sticker.getFile());
                Bitmap trayBitmap = BitmapUtils.resizeKeepAspect(bitmap, 96, 96);

                if (trayBitmap != null) {
                    file.delete();
                    file.createNewFile();
                    activity.bitmapToPng(trayBitmap, file, 80);
                    trayBitmap.recycle();
                    bitmap.recycle();
                    activity.alert(activity.getString(R.string.pack_icon_changed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NotNull
        private File exportAsPng(Sticker sticker) throws IOException {
            File dir = getSharedDir();
            String pngName = sticker.getFile().getName().replace(".webp", ".png").replace("webp", ".png");
            File outFile = new File(dir, pngName);
            outFile.delete();
            Bitmap bitmap = activity.readBitmap(sticker.getFile());
            BitmapUtils.saveBitmapAsPng(bitmap, outFile);
            bitmap.recycle();
            return outFile;
        }

        @Override
        public void onClick(View view) {
            // No dialog is built once the activity is finishing, since its window can no longer
            // host one.
            if (activity.isFinishing())
                return;

            // A tap on an add cell only shows a hint; the add button itself has its own listener.
            if (getLayoutPosition() >= stickerPack.getStickerCount()) {
                activity.alert(activity.getString(R.string.add_more));
            } else if (listener != null) {
                // The order of these options fixes the which values handled below, 0 to 4.
                final String[] options = new String[]{
                        activity.getString(R.string.edit),
                        activity.getString(R.string.remove),
                        activity.getString(R.string.move),
                        activity.getString(R.string.share),
                        activity.getString(R.string.set_as_tray_icon),
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        Parcelable extra;
                        String extraName;
                        if (which == 0) {
                            // The position is read when the option is chosen, not when the cell
                            // was tapped.
                            Sticker sticker = stickerPack.getSticker(getLayoutPosition());

                            if (sticker == null)
                                return;

                            // Edit passes the sticker file as a Uri under tmpFile, together with
                            // the whole pack.
                            extraName = "tmpFile";
                            extra = Uri.fromFile(sticker.getFile());
                            intent = new Intent(activity, EditActivity.class);
                            intent.putExtra("stickerPack", stickerPack);
                        } else if (which == 1) {
                            // Removal counts this menu use under MENU_REMOVE, deletes the sticker
                            // at this position, then redraws the whole grid. Because every later
                            // sticker shifts down by one, only a full refresh is used.
                            new DailyCounter(activity).increment("MENU_REMOVE");
                            stickerPack.removeSticker(activity, getLayoutPosition());
                            notifyDataSetChanged();

                            if (listener != null) {
                                listener.onPackChanged();
                            }

                            return;
                        } else if (which == 2) {
                            Sticker sticker = stickerPack.getSticker(getLayoutPosition());
                            if (sticker == null)
                                return;

                            // Move passes the Sticker itself as the Parcelable extra named
                            // sticker.
                            intent = new Intent(activity, MoveActivity.class);
                            extraName = "sticker";
                            extra = sticker;
                        } else if (which == 3) {
                            try {
                                // Every failure here, including a missing sticker or a
                                // FileProvider error, is shown as an error toast.
                                Sticker sticker = stickerPack.getSticker(getLayoutPosition());

                                File pngFile = exportAsPng(sticker);

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.download_stickers) + " " + getStoreUrl());
                                // The FileProvider authority is the package name, so the provider
                                // must be declared with that authority and must cover the shared
                                // folder.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName(), pngFile));
                                shareIntent.setType("image/png");
                                // The read grant lets the receiving app open the content Uri
                                // without file access of its own.
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivity(Intent.createChooser(shareIntent, "Share Image"));
                            } catch (Exception e) {
                                activity.toast("Error " + e.getMessage());
                            }

                            return;
                        } else if (which == 4) {
                            Sticker sticker = stickerPack.getSticker(getLayoutPosition());
                            setAsTrayIcon(sticker);
                            // The pack version is raised after setAsTrayIcon returns, whether or
                            // not the icon was written.
                            stickerPack.incrementVersion(activity);
                            return;
                        } else {
                            return;
                        }

                        // Only reached by edit and move; every other branch returns before this
                        // point.
                        intent.putExtra(extraName, extra);
                        activity.startActivity(intent);
                    }
                });
                builder.show();
            }
        }
    }
}
