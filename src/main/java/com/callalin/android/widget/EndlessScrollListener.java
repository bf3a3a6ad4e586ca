package com.callalin.android.widget;

import android.widget.AbsListView;

/**
 * Usage:
 * <pre>
 * listview.setOnScrollListener(new EndlessScrollListener() {
 *     {@literal @}Override
 *     public void onLoadMore(boolean scrollEnded, int page, int firstVisibleItem) {
 *         if (scrollEnded) {
 *             customLoadMoreDataFromApi(page);
 *         }
 *     }
 * });
 * </pre>
 */

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;

    /**
     * Pages are counted from startingPageIndex and advance once per completed load, so this is the
     * next page to load.
     */
    private int currentPage = 0;

    /**
     * Item count seen after the last load; a higher count marks that load as finished.
     */
    private int previousTotalItemCount = 0;

    // True while waiting for the previous load to finish
    private boolean loading = true;

    // Sets the starting page index
    private int startingPageIndex = 0;

    /**
     * While searching, no page tracking happens and only the plain scroll callback fires.
     */
    private boolean isSearching = false;

    private int lastFirstVisibleItem = 0;

    public EndlessScrollListener() {
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentPage = startPage;
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires on every scroll with scrollEnded false, before any checks, so subclasses must
        // ignore those calls unless they need scroll position.
        onLoadMore(false,currentPage + 1, firstVisibleItem);
        if(!isSearching) {
            if (loading) {
                // A load counts as finished only when the list grew; if a load adds no items,
                // loading stays true and no more loads are asked for until reset().
                if (totalItemCount > previousTotalItemCount) {
                    loading = false;
                    previousTotalItemCount = totalItemCount;
                    currentPage++;
                }
            }
            // Asks for the next page once no more than visibleThreshold items remain below the
            // visible ones; e.g. 50 items, 10 visible, first visible 35: 40 <= 40 triggers.
            if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                onLoadMore(true,currentPage, firstVisibleItem);
                loading = true;
            }
        }
    }

    public void setSearching(boolean isSearching) {
        this.isSearching = isSearching;
    }

    // Called on every scroll; scrollEnded is true when more data needs to be loaded for the given page
    public abstract void onLoadMore(boolean scrollEnded, int page, int firstVisibleItem);

    // Call this method whenever performing new searches
    public void reset() {
        // Resetting to loading true means the first growth of the list moves to the page after
        // startingPageIndex.
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
