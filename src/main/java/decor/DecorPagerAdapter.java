/*
 * Builds the decoration pager's pages from the subfolders of assets/decor. The folder names found
 * once in the constructor drive getCount, the page titles and the path handed to each
 * DecorFragment.
 */
package decor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per folder of assets/decor, titled with the folder name. Each page is a DecorFragment
 * showing that folder's images.
 */
public class DecorPagerAdapter extends FragmentPagerAdapter {

    private List<String> folders = new ArrayList<>();

    /**
     * The folders are listed here, on the caller's thread, so getCount is right at once. Entries
     * without children (plain files) get no page.
     */
    public DecorPagerAdapter(Context context, FragmentManager fm) {
        // With this behaviour only the visible page reaches the resumed state. The other pages
        // stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        try {
            for (String name : context.getAssets().list("decor")) {
                // Listing a plain file returns an empty array, so the length check keeps only real
                // folders.
                String[] images = context.getAssets().list("decor/" + name);
                if (images != null && images.length > 0) {
                    folders.add(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
        return DecorFragment.newInstance("decor/" + folders.get(position));
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return folders.get(position);
    }
}
