package app.chat;

import android.widget.AbsListView;

/**
 * Loads older pages when the list is scrolled near its top, within threshold items of position 0.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int scrollAccum = 0;
    private int threshold;
    private int pageIndex;
    /**
     * Starts true so the first nonempty onScroll only records the initial size without requesting
     * a page.
     */
    private boolean loading = true;
    private int lastEnd;
    public boolean atBottom = true;

    public EndlessScrollListener() {
        this(7, 0);
    }

    public EndlessScrollListener(int threshold, int firstPage) {
        this.threshold = threshold;
        this.pageIndex = firstPage;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    /**
     * Shifts the stored size so a later total matches again, e.g. after items are added by other
     * means.
     */
    public void addScrollOffset(int offset) {
        scrollAccum += offset;
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        if (totalItemCount == 0 || visibleItemCount == 0) {
            return;
        }
        int last = firstVisibleItem + visibleItemCount;

        if (last == totalItemCount) {
            if (lastEnd != last) {
                lastEnd = last;
            }
            atBottom = true;
        } else {
            atBottom = false;
        }

        onBottomChanged(atBottom);

        // A grown total means the last request arrived: e.g. scrollAccum 20, total 40 gives
        // scrollAccum 40 and the next page.
        if (loading && (totalItemCount > scrollAccum)) {
            loading = false;
            scrollAccum = totalItemCount;
            pageIndex++;
        }

        // If it isn't currently loading, we check to see if we have breached
        // the threshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (firstVisibleItem <= threshold) && (totalItemCount > visibleItemCount) && (scrollAccum == totalItemCount)) {
            loading = true;
            onLoadMore(pageIndex + 1, totalItemCount);

        }
    }

    public abstract void onBottomChanged(boolean atBottom);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
