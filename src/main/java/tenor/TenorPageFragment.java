/*
 * Shows one tab's GIF results in a three-column grid and asks TenorLoader for further pages once
 * the user scrolls past the last row. The fragment's Root comes from the app per query, so it
 * outlives the fragment's view; update fills the adapter from it and starts the first load only
 * while it is still empty. Load callbacks hand the whole result list to GifAdapter through runUI.
 * A tap runs select, which fetches the full GIF on a background runnable into a small cache folder
 * and then asks the hosting TenorGifActivity to show it, with the downloading flag letting only
 * one such download run at a time.
 */
package tenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.List;

import fenlario.com.stickers.BaseFragment;
import fenlario.com.stickers.BillingManager;
import androidx.recyclerview.widget.GridLayoutManager;
import fenlario.com.stickers.R;

import tenor.data.Root;
import tenor.gif.TenorGifActivity;

import util.FileUtils;
import util.HttpDownloader;

/**
 * The GIFs of one tab in a grid, more pages as the grid reaches its end. A tap downloads the GIF
 * and opens TenorGifActivity's GIF dialog with it.
 */
public class TenorPageFragment extends BaseFragment {

    /**
     * Tab name from the arguments; it is also the query, except for "trending".
     */
    private String tab;
    /**
     * Results of this query held by the app; null until onCreateView sets it.
     */
    private Root root;
    private GifAdapter adapter;
    /**
     * Makes select ignore taps while a download runs; the finally block resets it whether the
     * download worked or failed.
     */
    private boolean downloading;

    /**
     * The tab travels in the arguments Bundle, which is where onCreateView reads it back, also
     * after the fragment is recreated.
     */
    public static TenorPageFragment newInstance(String tab) {
        TenorPageFragment fragment = new TenorPageFragment();
        Bundle args = new Bundle();
        args.putString("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The "trending" tab shows the featured GIFs, which the loader reads for a null query.
     */
    private String getQuery() {
        return "trending".equals(tab) ? null : tab;
    }

    /**
     * Asks the loader to continue after what root already holds; onLoaded then replaces the
     * adapter's list with all of loaded's results, not just the new page, inside runUI so the
     * adapter is changed on the UI thread.
     */
    private void load() {
        showLoading();
        TenorLoader.getInstance(getActivity()).loadAsynch(root, getQuery(), new TenorLoader.Callback() {
            @Override
            public void onLoaded(final Root loaded) {
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        adapter.setResults(loaded.getResults());
                    }
                });
            }

            @Override
            public void onFailed() {
                hideLoading();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        toast(getString(R.string.try_again));
                    }
                });
            }
        });
    }

    /**
     * The full GIF is fetched here, not the preview shown in the grid.
     */
    private void select(final Root.Result result) {
        if (downloading) return;
        downloading = true;
        showLoading();
        // The application context is taken before going to the background, since getActivity can
        // become null once the fragment is detached during the download.
        final Context context = getActivity().getApplicationContext();
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                String url = result.getGifUrl();
                // Named after the address, so the same GIF is downloaded once and GifDialog finds
                // its earlier background removal.
                File gif = new File(FileUtils.trimCacheDir(context, "tenor_gif", 10), "tenor" + url.hashCode() + ".gif");
                try {
                    // A missing or zero-length file means no earlier download; trimCacheDir above
                    // has already cut the folder to its ten newest files, so a GIF picked long ago
                    // may be fetched again.
                    if (!gif.exists() || gif.length() == 0) {
                        HttpDownloader.downloadFileWithRetry(url, gif);
                    }
                    // The activity is looked up only after the download, because the fragment may
                    // have left it meanwhile; the cast requires the host to be TenorGifActivity.
                    TenorGifActivity activity = (TenorGifActivity) getActivity();
                    if (activity != null) {
                        activity.showGifDialog(gif);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly written file has a non-zero length, so it is deleted to keep the
                    // check above from treating it as finished next time.
                    gif.delete();
                    toast(context.getString(R.string.try_again));
                } finally {
                    downloading = false;
                    hideLoading();
                }
            }
        });
    }

    /**
     * Shows what the tab's results hold now, and loads the first page when they hold nothing. Does
     * nothing before the fragment has its view.
     */
    @Override
    public void update() {
        // root stays null until onCreateView, and isAdded is false after detach, so calls from
        // outside at those times are ignored.
        if (root == null || !isAdded()) return;
        adapter.setResults(root.getResults());
        // Only an empty root starts a request, so coming back to a tab that already has pages
        // shows them at once.
        if (root.isEmpty()) {
            load();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tenor_page, container, false);
        tab = getArguments().getString("tab");
        // Root is shared per query, so the trending tab (null query) and every search tab reuse
        // the results of any earlier view of the same query.
        root = getApp().getRootFor(getQuery());

        RecyclerView grid = view.findViewById(R.id.tenor_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new GifAdapter();
        grid.setAdapter(adapter);
        // Only downward scrolls count, and hasMore stops requests once a page came back without
        // results or without a next position.
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // At the end of the grid the next page is asked for.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && root.hasMore()) {
                    load();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // update runs after the view exists, so the adapter it fills and the loading indicator it
        // may show are already in place.
        update();
    }

    /**
     * setResults swaps in a whole list and redraws every cell, since each load hands over all
     * results gathered so far rather than the new page alone.
     */
    private class GifAdapter extends RecyclerView.Adapter<GifAdapter.Holder> {

        /**
         * Starts empty so getItemCount works before the first setResults.
         */
        private List<Root.Result> results = new ArrayList<>();

        class Holder extends RecyclerView.ViewHolder {
            ImageView image;

            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.tenor_image);
            }
        }

        void setResults(List<Root.Result> results) {
            this.results = results;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tenor_gif_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            final Root.Result result = results.get(position);
            // Cells play the small preview; DATA caching keeps the fetched bytes on disk, so
            // scrolling back to a cell does not fetch it again.
            Glide.with(TenorPageFragment.this)
                    .asGif()
                    .load(result.getPreviewUrl())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.image);
            // A recycled holder gets a new listener at every bind, so a tap always selects the GIF
            // now shown in that cell.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(result);
                }
            });
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }
}
