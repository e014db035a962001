/*
 * Supplies the two pager pages as PageFragments and keeps a map of the fragments currently
 * instantiated, so other code can reach a live page by position. Page titles come from Data's
 * pages.
 */
package com.raltarex.mobileaccessforandroid;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Page;

public class PageViewAdapter extends FragmentPagerAdapter {
    private SparseArray<Fragment> regFragments = new SparseArray<>();
    private FragmentManager fm;
    private Uri launch;

    public PageViewAdapter(FragmentManager fm, Uri launch) {
        super(fm);
        this.fm = fm;
        this.launch = launch;
    }

    @Override
    public Fragment getItem(int position) {

        Bundle args = new Bundle();
        args.putInt("page", position);
        // An empty launch string means there is no launch URI, which PageFragment treats as no
        // URI.
        args.putString("title", getPageTitle(position).toString());
        args.putString("launch", launch != null ? launch.toString() : "");

        PageFragment pageFragment = new PageFragment();
        pageFragment.setArguments(args);

        return pageFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        Page page = Data.getData().getPages().getPage(position);
        if (page != null)
            return page.getDisplayName();
        // Used when Data has no page at this position.
        return "All";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment already held by the FragmentManager without calling
        // getItem, so the map is filled here rather than in getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container,
                position);
        regFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        regFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return regFragments.get(position);
    }

    public void removeAllFragments() {
        // Each removal is its own committed transaction; afterwards the map is emptied and the
        // pager is told to refresh.
        for (int i = 0; i < regFragments.size(); i++) {
            fm.beginTransaction().remove(regFragments.get(i)).commit();
        }
        regFragments.clear();
        notifyDataSetChanged();
    }
}
