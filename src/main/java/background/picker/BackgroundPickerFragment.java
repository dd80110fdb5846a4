/*
 * Shows the app's bundled background images in a three-column grid and returns the picked one to
 * the hosting activity. onCreate lists the asset folder "background" on a worker started through
 * BillingManager's runAsync, then posts the sorted paths to the main thread. The view may already
 * exist at that point, or it may not. backgroundPaths and adapter are shared between that posted
 * runnable, onCreateView and the row click handler. A tap sets the activity result and finishes
 * the activity, except for rows that open a store listing instead. The separate select button
 * hands control to BackgroundActivity.selectBackground.
 */
package background.picker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

import app.image.ImageLoader;

import fenlario.com.stickers.BillingManager;
import androidx.recyclerview.widget.GridLayoutManager;
import fenlario.com.stickers.R;
import fenlario.com.stickers.backgrounds.BackgroundActivity;

public class BackgroundPickerFragment extends Fragment {

    /**
     * Filled from the "title" argument in onCreate and stays null when no arguments were supplied.
     */
    private String title;

    /**
     * Asset-relative paths such as "background/a.png", sorted. Null until the background listing
     * posts back, and the adapter shows zero cells while it is null.
     */
    private String[] backgroundPaths;

    /**
     * Null until onCreateView runs, which is why the posted runnable and update() check it before
     * notifying.
     */
    private BackgroundAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            title = getArguments().getString("title");
        }

        // Created here on the main looper so the worker runnable can hand its result back to the
        // UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // List the bundled backgrounds off the main thread, then refresh the adapter
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                String[] paths = null;
                try
                {
                    // list() returns bare names, so each is prefixed to make it asset-relative. If
                    // anything throws, the trace is printed and whatever paths holds is still
                    // posted, which is null when the listing itself failed.
                    paths = getContext().getAssets().list("background");
                    for(int i=0;i<paths.length; i++)
                        paths[i] = "background/" + paths[i];

                    // Plain string order, so "10.png" sorts before "2.png". Position 0 is the
                    // first name in that order, and the click handler treats it specially.
                    Arrays.sort(paths);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // The finished list and notifyDataSetChanged have to reach the adapter on the main
                // thread. If the view doesn't exist yet, adapter is null and onCreateView shows the
                // list instead.
                final String[] listed = paths;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        backgroundPaths = listed;
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bottom_sticker_decor_dialog, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.galleryList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter is assigned in the same expression that installs it, so the update() call
        // below can already reach it.
        recyclerView.setAdapter(adapter = new BackgroundAdapter());
        update();

        view.findViewById(R.id.select_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((BackgroundActivity)getActivity()).selectBackground();
            }
        });

        return view;
    }

    /**
     * Tries the market: URI first. Only if no app handles it does it fall back to the https web
     * listing, and that second start is not itself caught.
     */
    public void openPackage(String packageName)
    {
        Uri uri = null;
        try {
            uri = Uri.parse("market://details?id=" + packageName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {

        @Override
        public void onBindViewHolder(BackgroundViewHolder holder, int position) {
            String imagePath = "file:///android_asset/" + backgroundPaths[position];
            ImageLoader.loadImage(getContext(), holder.image, imagePath);
        }

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_background, parent, false);
            return new BackgroundViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return backgroundPaths == null ? 0 : backgroundPaths.length;
        }

        class BackgroundViewHolder extends RecyclerView.ViewHolder {

            ImageView image;


            BackgroundViewHolder(final View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.image);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // getLayoutPosition gives the row's current index into the sorted
                        // backgroundPaths.
                        String path = backgroundPaths[getLayoutPosition()];

                        // The first sorted entry returns RESULT_OK with no "filename" extra.
                        if(getLayoutPosition() == 0)
                        {
                            Intent returnIntent = new Intent();
                            getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        }
                        else
                        {
                            // This is a substring match anywhere in the path, so
                            // "background/138.png" also matches. These rows log an analytics
                            // event, open a fixed store listing and return without setting a
                            // result or finishing.
                            if(path.contains("38") || path.contains("39"))
                            {
                                FirebaseAnalytics mFirebaseAnalytics =
                                        FirebaseAnalytics.getInstance(getActivity());

                                mFirebaseAnalytics.logEvent("background_change_ad_pressed", null);

                                String packageName = "backgroundchanger.removebackground.background.change";

                                openPackage(packageName);

                                return ;
                            }

                            String filename = backgroundPaths[getLayoutPosition()];

                            Intent returnIntent = new Intent();
                            // The caller receives the asset-relative path, not a full asset URI.
                            returnIntent.putExtra("filename",filename);
                            getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        }



                        // Reached by both result branches, so the activity closes right after its
                        // result is set.
                        getActivity().finish();
                    }
                });
            }

         }
    }

    /**
     * Does nothing while detached or before onCreateView has created the adapter.
     */
    public void update() {
        if (getActivity() == null || !isAdded())
            return;

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
