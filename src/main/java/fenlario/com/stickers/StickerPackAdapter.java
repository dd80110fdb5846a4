/*
 * Binds sticker packs to RecyclerView rows that show the stored pack name, the sticker count and a
 * preview image, and routes row taps to a pack viewer while long-presses and the share button open
 * a per-pack menu. The menu renames a pack through NamePreferences, exports it through the
 * activity, or removes it and then reloads the list from PackFolders. setList only swaps the list
 * reference, so the removal path calls notifyDataSetChanged itself afterwards.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ocpsoft.prettytime.StickerActivity;
import org.ocpsoft.prettytime.PacksCallback;
import org.ocpsoft.prettytime.PackFolders;

import util.StringUtils;

public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackAdapter.PackViewHolder> {

    /**
     * Starts as an empty list so getItemCount and binding work before setList is first called.
     */
    private List<StickerPack> packs = new ArrayList<>();
    private LayoutInflater inflater;
    StickerActivity activity;

    private NamePreferences prefs;

    public StickerPackAdapter(StickerActivity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        prefs = new NamePreferences(activity);
    }

    /**
     * Prefills both fields with the currently stored names; OK saves only when both trimmed fields
     * are non-blank.
     */
    private void showRenameDialog(final Activity activity, final StickerPack pack) {
        // A finishing activity can no longer display a dialog, so nothing is shown.
        if (activity.isFinishing()) return;

        View view = activity.getLayoutInflater().inflate(R.layout.rename_dialog, null);
        final EditText nameEdit = view.findViewById(R.id.stickerPackName);
        final EditText publisherEdit = view.findViewById(R.id.publisherName);

        final NamePreferences prefs = new NamePreferences(activity);
        nameEdit.setText(prefs.getPackName(pack.getIdentifier()));
        publisherEdit.setText(prefs.getPublisherName(pack.getIdentifier()));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(activity.getString(R.string.rename))
                .setCancelable(false)

                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)

                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog has been shown, which is why
                // the listener is set inside onShow.
                Button okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String newName = nameEdit.getText().toString().trim();
                        String pubName = publisherEdit.getText().toString().trim();
                        // Fields are checked in order: the name is trimmed first, so "   " becomes
                        // "" and gets the error, and the publisher is checked only once the name
                        // passes.
                        if (StringUtils.isBlank(newName)) {
                            nameEdit.setError(StickerPackAdapter.this.activity.getString(R.string.empty));
                        } else if (StringUtils.isBlank(pubName)) {
                            publisherEdit.setError(StickerPackAdapter.this.activity.getString(R.string.empty));
                        } else {
                            prefs.setPackName(pack.identifier, newName);
                            prefs.setPublisherName(pack.identifier, pubName);

                            // Rebinding every row makes onBindViewHolder read the new name back
                            // from preferences.
                            StickerPackAdapter.this.notifyDataSetChanged();
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    @Override

    public void onBindViewHolder(final PackViewHolder holder, int position) {
        StickerPack pack = packs.get(position);

        holder.nameView.setText(prefs.getPackName(pack.identifier));
        // With 12 stickers the info line reads "12 " followed by the localized stickers label.
        holder.infoView.setText(pack.getStickers().size() + " " + activity.getString(R.string.stickers));

        File dir = new File(activity.getFilesDir(), pack.identifier);
        File imgFile;
        RequestBuilder<Drawable> request;
        // Animated packs preview their first sticker's file, and the size check keeps get(0) off
        // an empty list; other packs use the tray icon inside the pack's folder under the app's
        // files directory.
        if (pack.hasAnimatedSticker() && pack.getStickers().size() > 0) {
            imgFile = pack.getStickers().get(0).getFile();
            request = Glide.with(activity).load(imgFile);
        } else {

            // Without a tray icon name, no image is requested for this row and what a recycled row
            // showed is cleared.
            if (pack.trayIconName == null) {
                Glide.with(activity).clear(holder.imageView);
                return;
            }
            imgFile = new File(dir, pack.trayIconName);
            request = Glide.with(activity).load(imgFile);
        }


        // Both Glide caches are bypassed, so the image is read from the file each time and a file
        // replaced at the same path is not shown from a stale cache.
        request.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);

    }


    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.stickerpack_row, parent, false);
        return new PackViewHolder(root);
    }


    @Override
    public int getItemCount() {
      // Also covers a null list passed to setList.
      return packs == null ? 0 : packs.size();
    }

    /**
     * Stores the given list as is without notifying observers; callers trigger the refresh.
     */
    public void setList(List<StickerPack> packs) {
        this.packs = packs;
    }

    public class PackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameView;
        ImageView imageView;
        TextView infoView;
        ImageView shareButton;

        PackViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            imageView = itemView.findViewById(R.id.image);
            infoView = itemView.findViewById(R.id.info);
            shareButton = itemView.findViewById(R.id.share_pack);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Routes share-button taps through the holder's onClick, which tells them apart from
            // row taps by view id.
            shareButton.setOnClickListener(this);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        /**
         * Returns true when the menu is shown, which onLongClick hands back to mark the long press
         * as consumed.
         */
        private boolean showPackMenu() {

            if (activity.isFinishing()) return false;

            // -1 is RecyclerView.NO_POSITION, returned when the holder currently has no adapter
            // position, so packs.get would be invalid.
            if ( getLayoutPosition()==-1 )
            {
                return false;
            }
            // The pack is captured now, so the chosen option acts on it even if the list changes
            // while the menu is open.
            final StickerPack pack = packs.get(getLayoutPosition());

            // The order of these options fixes the indexes tested below: 0 rename, 1 share, 2
            // remove.
            String[] options = new String[] {
                    activity.getString(R.string.rename),
                    activity.getString(R.string.share_pack),
                    activity.getString(R.string.remove)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        showRenameDialog(activity, pack);
                    } else if (which == 1) {

                        // The share is counted under the "share_pack" key before the export
                        // starts.
                        DailyCounter dailyCounter = new DailyCounter(activity);
                        dailyCounter.increment("share_pack");
                        activity.exportStickerPack(pack);
                    } else if (which == 2) {
                        activity.showRemoveStickerpackDialog(pack, new SimpleCallback() {
                            @Override
                            public void onAction() {
                                // After the removal is confirmed, the list is rebuilt from
                                // PackFolders rather than edited in place.
                                PackFolders.loadUnusedPacks(activity, new PacksCallback() {
                                    @Override
                                    public void onPacksLoaded(final List<StickerPack> packs) {

                                        // Adapter data and change notifications are updated on the
                                        // UI thread, whichever thread the callback arrives on.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setList(packs);
                                                // With 3 packs left the title becomes the main title
                                                // followed by " (3)".
                                                activity.setTitle(activity.getString(R.string.main_title) + " (" + packs.size() + ")");
                                                StickerPackAdapter.this.notifyDataSetChanged();

                                            }
                                        });

                                    }
                                });

                            }
                        });
                    }
                }
            });
            builder.show();
            return true;
        }

        @Override
        public void onClick(View view) {

            if ( getLayoutPosition()==-1 )
            {
                return;
            }

            StickerPack pack = packs.get(getLayoutPosition());

            // The share button opens the menu; any other view reaching here is the row itself and
            // opens the pack viewer.
            if (R.id.share_pack == view.getId()) {
                showPackMenu();
            } else {
                ViewPackActivity.start(activity, pack.identifier);

            }

        }

        @Override
        public boolean onLongClick(View view) {
            return showPackMenu();

        }
    }

}
