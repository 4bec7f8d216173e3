package com.pelnerio.norlevan.screen.fragment;

import androidx.fragment.app.Fragment;

/**
 * A list tab that may take a search query: the host asks isSearchEnabled, then reports the start
 * of a search, each query, and its end.
 */
public abstract class SearchableListFragment extends Fragment {

    public abstract boolean isSearchEnabled();

    public abstract void onSearchStarted();

    public abstract void onSearch(String query);

    public abstract void onSearchCancelled();
}
