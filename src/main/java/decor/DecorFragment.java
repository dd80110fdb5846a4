/*
 * Shows one asset folder as a four-column grid and returns the tapped image to the hosting
 * activity as its result. The folder comes from the fragment arguments set by newInstance.
 * onCreate lists the folder into imagePaths once, and the inner adapter both draws from that array
 * and reads the chosen path from it.
 */
package decor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import androidx.recyclerview.widget.GridLayoutManager;
import fenlario.com.stickers.R;

/**
 * A grid of the images of one assets/decor folder. A tap answers the hosting activity with
 * RESULT_OK and the image's asset path as "decorationFile", and finishes it.
 */
public class DecorFragment extends Fragment {

    private String folder;

    /**
     * Starts empty, so when listing fails the grid simply shows nothing instead of failing on a
     * null array.
     */
    private String[] imagePaths = new String[0];

    public static DecorFragment newInstance(String folder) {
        DecorFragment fragment = new DecorFragment();
        Bundle args = new Bundle();
        args.putString("folder", folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The folder is a path relative to the assets root, as built by DecorPagerAdapter, such as
        // "decor/cats".
        folder = getArguments().getString("folder");
        try {
            // AssetManager.list throws IOException. Any failure is printed and leaves the empty
            // array.
            String[] names = getContext().getAssets().list(folder);
            imagePaths = new String[names.length];
            // Turns bare names into asset paths, e.g. "a.png" becomes "decor/cats/a.png".
            for (int i = 0; i < names.length; i++)
                imagePaths[i] = folder + "/" + names[i];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.decor_page, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.decor_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerView.setAdapter(new DecorAdapter());
        return view;
    }

    class DecorAdapter extends RecyclerView.Adapter<DecorAdapter.DecorViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull DecorViewHolder holder, int position) {
            // The prefix turns the asset-relative path into the android_asset address that
            // ImageLoader accepts.
            ImageLoader.loadImage(getContext(), holder.image, "file:///android_asset/" + imagePaths[position]);
        }

        @NonNull
        @Override
        public DecorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_decor, parent, false);
            return new DecorViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return imagePaths.length;
        }

        class DecorViewHolder extends RecyclerView.ViewHolder {

            ImageView image;

            DecorViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.decor_image);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // During a layout pass the position can be -1 (no position), hence the
                        // bounds check before indexing.
                        int position = getLayoutPosition();
                        if (position < 0 || position >= imagePaths.length)
                            return;
                        Intent returnIntent = new Intent();
                        // The extra carries the asset-relative path without the android_asset
                        // prefix.
                        returnIntent.putExtra("decorationFile", imagePaths[position]);
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    }
                });
            }
        }
    }
}
