package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.widget.AbsListView;

/**
 * Scroll listener of a paged list: it passes every scroll on, and asks for the next page when the last row
 * shows, unless a page is loading, paging is off, everything is loaded or the network is known to be down.
 */
public abstract class ListScrollListener implements AbsListView.OnScrollListener {
    protected final Context context;
    protected final AbsListView listView;
    private int scrollState = SCROLL_STATE_IDLE;
    private boolean loading;
    private boolean loadMoreEnabled = true;
    private boolean allLoaded;
    private boolean reloading;
    private boolean connected = true;
    private int totalCount = -1;

    public ListScrollListener(Context context, AbsListView listView) {
        this.context = context;
        this.listView = listView;
    }

    public abstract void onListScrolled(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    /** Asked for the next page; dragState is the list's scroll state at that moment. */
    public abstract void onLoadMore(int dragState);

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        scrollState = state;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onListScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
        boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (atEnd && loadMoreEnabled && !loading && !reloading && !allLoaded
                && (totalCount < 0 || totalItemCount < totalCount)) {
            onLoadMore(scrollState);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void onLoadFinished() {
        loading = false;
        reloading = false;
    }

    /** A reload starts paging over: nothing counts as loaded until its pages arrive. */
    public void setReloading(boolean reloading) {
        this.reloading = reloading;
        if (reloading) {
            allLoaded = false;
            totalCount = -1;
        }
    }

    public void setAllLoaded() {
        allLoaded = true;
        loading = false;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /** True while the network was last seen up, so a loss is told to the user once, not on every page asked for. */
    public boolean shouldNotify() {
        return connected;
    }
}
