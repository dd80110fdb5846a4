/*
 * Feeds a pager with one page fragment per search term held in tabs.
 */
package tenor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One TenorPageFragment per tab; a tab is a search term.
 */
public class TenorAdapter extends FragmentStatePagerAdapter {

    private List<String> tabs = new ArrayList<>();

    public TenorAdapter(FragmentManager fm) {
        // Only the visible page reaches the resumed state; the other pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the pager.
     */
    public void setTabs(List<String> tabs) {
        // No notifyDataSetChanged is called here, so the caller must tell the pager about the new
        // count.
        this.tabs = new ArrayList<>(tabs);
    }

    @Override
    public Fragment getItem(int position) {
        return TenorPageFragment.newInstance(tabs.get(position));
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
