/*
 * Supplies three fragment pages to a pager, giving each the same argument bundle and recording the
 * live pages by position. getItem builds and stores the page for positions 0 to 2, destroyItem
 * drops the entry, and getFragment reads it back, returning null for any position not currently
 * held.
 */
package com.landetor.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.landetor.android.fragments.MainFragment;
import com.landetor.android.fragments.PhoneBookFragment;
import com.landetor.android.fragments.RegIdFragment;

import java.util.HashMap;
import java.util.Map;

public class TabsPagerAdapter extends FragmentPagerAdapter
{
    // Pages currently created by the adapter, keyed by position
    private Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
    /**
     * The same Bundle instance is set as arguments on every page.
     */
    Bundle args;
    public TabsPagerAdapter(FragmentManager fm,Bundle arguments)
    {
        super(fm);
        args=arguments;
    }

    @Override
    public Fragment getItem(int index)
    {
        switch (index) {
            case 0:
                final Fragment mainFragment =MainFragment.newInstance();
                mainFragment.setArguments(args);
                // Map entries are added only when getItem runs to create a page.
                mPageReferenceMap.put(index, mainFragment);
                return mainFragment;
            case 1:
                final Fragment phoneBookFragment=PhoneBookFragment.newInstance();
                phoneBookFragment.setArguments(args);
                mPageReferenceMap.put(index, phoneBookFragment);
                return phoneBookFragment;

            case 2:
                final Fragment regIdFragment=RegIdFragment.newInstance();
                regIdFragment.setArguments(args);
                mPageReferenceMap.put(index, regIdFragment);
                return regIdFragment;
        }
        // Any index other than 0, 1 or 2 gets null; getCount keeps pager positions within 0 to 2.
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removing the entry makes getFragment return null for this position until it is created
        // again.
        mPageReferenceMap.remove(position);
    }
    public Fragment getFragment(int key) {
        return mPageReferenceMap.get(key);
    }
    @Override
    public int getCount()
    {
        return 3;
    }

}
