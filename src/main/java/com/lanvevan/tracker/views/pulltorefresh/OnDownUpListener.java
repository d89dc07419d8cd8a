package com.lanvevan.tracker.views.pulltorefresh;

/**
 * What a list does when it is pulled down (reload from the first page) and when it reaches its
 * end or its "load more" row is tapped (load the next page).
 */
public interface OnDownUpListener {
    void onDown();

    void onUp();
}
