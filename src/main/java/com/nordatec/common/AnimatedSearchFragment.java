/*
 * Base fragment that adds a search action to the options menu, passes each submitted query to the
 * subclass through onDoSearch, and shows an empty-result label when results reported through
 * processResult are empty. When the search view expands, the host's floating action button is
 * hidden if the activity implements IFabController, and whether it was visible is remembered so
 * that collapsing can restore it. A query stored with setQuery before the menu is built is put
 * into the search view and submitted once, then cleared.
 */
package com.nordatec.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nordatec.IFabController;
import com.nordatec.R;

import java.util.Collection;

abstract public class AnimatedSearchFragment extends XFragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    private TextView mEmptySearch;
    private String mQueryText;
    private Boolean mIsFabShown;

    /**
     * Hides the empty-result label; this runs when the query text is cleared and when the search
     * view collapses.
     */
    protected void resetSearch() {
        mEmptySearch.setVisibility(View.GONE);
    }

    /**
     * The label, filled with the query text, is shown only when result is null or empty; any
     * non-empty collection hides it.
     */
    protected void processResult(Collection result, String queryParam) {
        mEmptySearch.setText(getString(R.string.search_result_empty, queryParam));
        mEmptySearch.setVisibility(result == null || result.size() <= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            // The label is looked up here because the fragment's view exists only by now;
            // resetSearch and processResult both use it.
            mEmptySearch = (TextView) view.findViewById(R.id.search_result_empty);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
        // Subclasses return true from autoExpandSearch to open the search view as soon as the menu
        // is created.
        if(autoExpandSearch()) {
            searchMenuItem.expandActionView();
        }

        // Passing true submits the query, which calls onQueryTextSubmit and so onDoSearch;
        // clearing mQueryText stops a later menu rebuild from running the same search again.
        if(!TextUtils.isEmpty(mQueryText)) {
            searchView.setQuery(mQueryText, true);
            mQueryText = null;
        }
    }

    abstract protected void onDoSearch(String query);

    @Override
    public boolean onQueryTextSubmit(String query) {
        onDoSearch(query);
        // Returning false lets the SearchView also carry out its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String queryText) {
        if (TextUtils.isEmpty(queryText)) {
            resetSearch();
        }
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        FragmentActivity activity = getActivity();
        if(activity instanceof IFabController) {
            // A Boolean rather than a boolean: null records that the activity has no FAB
            // controller.
            mIsFabShown = ((IFabController) activity).isShown();
            ((IFabController) activity).hide();
        } else {
            mIsFabShown = null;
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        resetSearch();
        FragmentActivity activity = getActivity();
        // The FAB is shown again only if it was visible before the view expanded; a null or false
        // record leaves it hidden.
        if(activity instanceof IFabController && mIsFabShown != null && mIsFabShown) {
            ((IFabController) activity).show();
        }
        return true;
    }

    protected boolean autoExpandSearch() {
        return false;
    }

    protected void setQuery(String text) {
        mQueryText = text;
    }
}
