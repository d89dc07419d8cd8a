package com.lanvevan.tracker.views.pulltorefresh;

/**
 * What PullToRefreshHelper asks of its list: onDown on a pull down (reload from the start), onUp
 * at the bottom or on a tap of the "load more" footer (the next page).
 */
public interface OnDownUpListener {
    void onDown();

    void onUp();
}
