/*
 * First page of the main pager: a one-column list of packs, and a button that starts sticker
 * creation. Each onResume reloads the packs through PackFolders.loadUnusedPacks, then through
 * runUI hands them to the adapter and shows the count in the activity title. loadPacks returns
 * early until onCreateView has made the adapter. The hosting activity is cast both to
 * StickerActivity and to MainActivity, so it must be both.
 */
package fenlario.com.stickers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.ocpsoft.prettytime.StickerActivity;
import org.ocpsoft.prettytime.PacksCallback;
import org.ocpsoft.prettytime.PackFolders;

public class StickerPacksFragment extends BaseFragment
{
    private RecyclerView recyclerView;
    private StickerPackAdapter adapter;
    private String title;

    /**
     * Size that tolerates null; a null list shows as 0 in the title.
     */
    private int countItems(List stickerPacks)
    {
        if (stickerPacks == null)
        {
            return 0;
        }
        return stickerPacks.size();
    }

    /*
    * Load the sticker packs and pass them to the adapter
    * */
    private void loadPacks()
    {
        if (adapter == null)
        {
            return;
        }
        PackFolders.loadUnusedPacks((StickerActivity) getActivity(), new PacksCallback()
        {
            @Override
            public void onPacksLoaded(final List<StickerPack> packs)
            {
                runUI(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.setList(packs);
                        adapter.notifyDataSetChanged();

                        // The fragment can be detached by the time the packs arrive, in which case
                        // only the adapter is updated.
                        if (getActivity() != null)
                        {
                            // For example, title T with 4 packs becomes "T (4)".
                            getActivity().setTitle(title + " (" + countItems(packs) + ")");
                        }
                    }
                });
            }
        });
    }

    public StickerActivity getMainActivity()
    {
        return (StickerActivity) getActivity();
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.create_fragment, container, false);

        title = getString(R.string.main_title);

        recyclerView = view.findViewById(R.id.recyclerView);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // data changes do not re-measure the list view itself.
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layout = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layout);
        adapter = new StickerPackAdapter((MainActivity) getActivity());
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.select).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logs the tap to Firebase Analytics before sticker creation starts.
                FirebaseAnalytics.getInstance(getContext()).logEvent("plus_pressed", null);
                getMainActivity().createSticker(null);
            }
        });

        return view;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, so packs changed on other screens show up when this page
        // returns.
        loadPacks();
    }
}
