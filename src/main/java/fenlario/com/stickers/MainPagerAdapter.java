/*
 * Pager adapter with two fixed pages: the sticker pack list at position 0 and the swipe screen at
 * position 1. Each getItem call creates a new fragment, and the state adapter restores saved
 * fragment state across recreation.
 */
package fenlario.com.stickers;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.swipe.SwipeFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter
{
    private FragmentManager fragmentManager;

    public MainPagerAdapter(FragmentManager fm)
    {
        super(fm);
        this.fragmentManager = fm;
    }

    @Override
    public int getCount()
    {
        return 2;
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                return new StickerPacksFragment();
            case 1:
                return new SwipeFragment();
        }
        // Not reached for positions 0 and 1, the only ones getCount allows.
        return null;
    }

    @Override
    public int getItemPosition(Object object)
    {
        BaseFragment baseFragment = (BaseFragment) object;

        // The default FragmentStatePagerAdapter answer is POSITION_UNCHANGED, so
        // notifyDataSetChanged does not recreate pages.
        return super.getItemPosition(object);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position)
    {
        // Both pages have an empty title.
        return "";
    }
}
