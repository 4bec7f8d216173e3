/*
 * Abstract Fragment contract for tabs: report emptiness, react to being hidden, filter by a
 * pattern, and refresh.
 */
package com.pelnerio.norlevan.screen.fragment;

import androidx.fragment.app.Fragment;

public abstract class SearchableFragment extends Fragment {
    public abstract boolean isEmpty();

    public abstract void onTabHidden();

    public abstract void filter(String filterPtn);

    public abstract void refresh();

}
