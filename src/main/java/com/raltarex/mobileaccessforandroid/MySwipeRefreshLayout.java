/*
 * Swipe-to-refresh container that allows the refresh gesture only while the app's grid of cards is
 * scrolled to the top.
 */
package com.raltarex.mobileaccessforandroid;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.GridView;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkGridView;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {


    private GridView gridView;

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setGridView(GridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public boolean canChildScrollUp() {
        // Takes the grid lazily from page 0's fragment, which requires the context to be
        // MainActivity; PageFragment.getGridView also sets Data's current page to 0 as a side
        // effect.
        if(gridView ==null){
            gridView = ((PageFragment)((MainActivity) getContext()).pageViewAdapter.getRegisteredFragment(0)).getGridView();
        }
        if (gridView != null) {
                return !((AppmarkGridView)gridView).isScrollTop();
        } else {
           return super.canChildScrollUp();
        }
    }
}
