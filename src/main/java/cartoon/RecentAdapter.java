/*
 * Lists the user's previously cropped images in a RecyclerView and returns the tapped one to the
 * hosting RecentActivity as its result. refresh builds and sorts the list inside
 * BillingManager.runAsync, then swaps it in on the main looper and notifies the adapter. Until the
 * first refresh finishes, items is null and the list shows no rows.
 */
package cartoon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.R;
import fenlario.com.stickers.recent.RecentActivity;

public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.StickerViewHolder> {
    private RecentActivity activity;
    /**
     * Replaced as a whole, only from the main-looper post in refresh, so binding never sees a list
     * that is still being built.
     */
    private List<UriWrapper> items;

    public RecentAdapter(RecentActivity activity) {
        this.activity = activity;
    }

    /**
     * Each cropped file becomes a UriWrapper of type 1 with a file uri, "image/png" and its
     * last-modified time.
     */
    private List<UriWrapper> buildItems() {
        List<UriWrapper> items = new ArrayList<>();

        for (File croppedFile : activity.listCroppedFiles()) {
            items.add(new UriWrapper(1, Uri.fromFile(croppedFile), "image/png", croppedFile.lastModified()));
        }
        return items;
    }

    public void refresh() {
        final Handler handler = new Handler(Looper.getMainLooper());
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                final List<UriWrapper> items = buildItems();
                // Ordered by UriWrapper's own comparison, and sorted before the hand-off so the
                // adapter only ever receives a finished list.
                Collections.sort(items);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Assignment and notification happen together on the main thread, keeping
                        // getItemCount consistent with the views RecyclerView binds.
                        RecentAdapter.this.items = items;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull StickerViewHolder holder, final int position) {
        // With both Glide caches skipped, every bind reads the file from disk again.
        Glide.with(activity)
                .load(items.get(position).getUri())
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        // Zero until refresh has delivered its first list.
        return items == null ? 0 : items.size();
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, final int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_recent_cropped, viewGroup, false);
        return new StickerViewHolder(view);
    }

    class StickerViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        StickerViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The position is read at click time, so a row that has moved since
                        // binding still returns the item it now shows.
                        int position = getLayoutPosition();
                        UriWrapper uriWrapper = items.get(position);
                        Intent data = new Intent();
                        data.setData(uriWrapper.getUri());
                        // Type 1 marks a recent cropped image, whereas StyleDialog builds its
                        // results with type 2.
                        data.putExtra("type", 1);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
