/*
 * Shows one pager page as a grid of AuthCards for the page number in its arguments, optionally
 * filtered by a launch URI. The grid uses modal multi-choice, and its checks are mirrored into the
 * adapter's selection. The menu action moves each checked card between page 0 and page 1, updates
 * Data's page 1 card list and saves the current account's pages. getGridView and setCurrentPage
 * write this page's number into Data as the current page.
 */
package com.raltarex.mobileaccessforandroid;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkAdapter;
import com.raltarex.mobileaccessforandroid.appmark.AppmarkGridView;
import com.raltarex.mobileaccessforandroid.auth.ComRaltaRexAuth;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.Data;

import java.util.ArrayList;
import java.util.List;

public class PageFragment extends Fragment {
    private int page;
    private String title;
    private AppmarkAdapter appmarkAdapter;
    private AppmarkGridView gridView;
    private LinearLayout empty;
    /**
     * Null unless the arguments carry a non-empty "launch" string; it is passed to
     * ComRaltaRexAuth.getCardFilter either way.
     */
    private Uri launch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Without arguments, page stays 0 and title stays null.
        if (bundle != null) {
            page = bundle.getInt("page");
            title = bundle.getString("title");
            String launchString = bundle.getString("launch");
            if((launchString != null)&&(!launchString.isEmpty()))
                launch = Uri.parse(launchString);
        }
        appmarkAdapter = new AppmarkAdapter(page, this.getActivity(), ComRaltaRexAuth.getCardFilter(launch));
        View rootView = inflater.inflate(R.layout.page_fragment, container, false);
        empty = (LinearLayout) rootView.findViewById(R.id.appmarks_empty_layout);
        gridView = (AppmarkGridView) rootView.findViewById(R.id.pagegridView);
        gridView.setAdapter(appmarkAdapter);
        gridView.setPage(page);
        gridView.setSelector(R.drawable.list_selector);
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                final int checkedCount = gridView.getCheckedItemCount();
                if (checked) {
                    // Keeps the adapter's selection in step with the grid's checked positions.
                    appmarkAdapter.setNewSelection(position, checked);
                } else {
                    appmarkAdapter.removeSelection(position);
                }
                mode.setTitle(checkedCount + " selected");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.action_mode_main, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.actionmode_fav:
                        // The adapter's selection is cleared first, but saveFavState reads the
                        // grid's own checked positions, which are still intact; mode.finish must
                        // come after saving because ending the action mode clears the grid's
                        // checks.
                        appmarkAdapter.clearSelection();
                        saveFavState();
                        mode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                appmarkAdapter.clearSelection();
            }

        });

        return rootView;
    }

    /**
     * Besides returning the grid, records this page as Data's current page, so merely asking for
     * the view changes shared state.
     */
    public AppmarkGridView getGridView() {
        Data.getData().setCurrentPage(page);
        return gridView;
    }

    public void setCurrentPage() {
        Data.getData().setCurrentPage(page);
    }

    public AppmarkAdapter getAdapter() {
        return appmarkAdapter;
    }

    /**
     * The empty-state layout shows only on page 0 with no items; INVISIBLE keeps its space in the
     * layout.
     */
    public void notifyDataSetChanged() {
        appmarkAdapter.notifyDataSetInvalidated();
        appmarkAdapter.notifyDataSetChanged();
        if (appmarkAdapter.getCount() == 0 && page == 0)
            empty.setVisibility(View.VISIBLE);
        else
            empty.setVisibility(View.INVISIBLE);
    }

    private void saveFavState() {
        List<AuthCard> selectedCardList = new ArrayList<AuthCard>();
        // The array can also hold positions that were unchecked again with value false, so only
        // true entries count; keyAt gives the grid position.
        SparseBooleanArray checked = gridView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            Log.d("Pagefragment","saveFavState count: "+i);

            if (checked.valueAt(i)) {
                Log.d("Pagefragment","saveFavState value is true: "+i);
                AuthCard selItem = (AuthCard) gridView.getItemAtPosition(checked.keyAt(i));
                selectedCardList.add(selItem);
            }
        }
        for (AuthCard card : selectedCardList) {
            saveFavState(card);
        }

        // After all toggles, notifies Account listeners, persists the current account's pages,
        // then refreshes this grid.
        Account.notifyChange();
        MainActivity.controller.savePages(Data.getData().getCurrentAccount());

        appmarkAdapter.notifyDataSetChanged();
    }

    private void saveFavState(AuthCard card) {
        if(card == null){
            Log.d("Pagefragment","Authcard is null");
            return ;
        }
        // A card on page 1 goes to page 0 and its id is passed to remove on page 1's cards; a card
        // on any other page moves to 1 and its id is added, so a card with page 0 and id 7 ends
        // with page 1 and 7 added.
        if (card.getPage() == 1) {
            card.setPage(0);
            Data.getData().getPages().getPage(1).getCards().remove(card.getId());
        } else {
            card.setPage(1);
            Data.getData().getPages().getPage(1).getCards().add(card.getId());
        }

    }

}
