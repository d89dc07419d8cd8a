/*
 * Wraps a pull-to-refresh frame so that pull-down refresh and bottom-of-list load-more never run
 * at the same time, tracked by one shared status field. The constructor installs a PtrHandler, and
 * if the frame's first child is a ListView it also adds scroll and selection listeners plus a
 * clickable text footer. Reaching the list end, selecting at the end or tapping the footer all go
 * through autoLoadMore. The caller must call refreshComplete after each onDown or onUp so that the
 * status returns to normal and the next action can start.
 */
package com.lanvevan.tracker.views.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class PullToRefreshHelper {

    private PtrClassicFrameLayout mPtrFrame;
    private View mContentView;
    /**
     * Created only when the frame's first child is a ListView, and null otherwise. Call setMore
     * and showMore only in the ListView case, because they use this helper directly.
     */
    private LoadMoreHelper mLoadMoreHelper;

    public PullToRefreshHelper(PtrClassicFrameLayout ptrFrame, OnDownUpListener onDownUpListener) {
        this.mPtrFrame = ptrFrame;
        this.onDownUpListener = onDownUpListener;
        ini();
    }

    private void ini() {
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // A second refresh-begin during a refresh is ignored. During a load-more the
                // header is collapsed at once, so no refresh starts.
                if (mStatue == STATUE_DOWN) {
                    return;
                }
                if (mStatue == STATUE_UP) {
                    mPtrFrame.refreshComplete();
                    return;
                }
                mStatue = STATUE_DOWN;
                onDownUpListener.onDown();
            }
        });
        // Only child 0 is treated as the content view.
        if (mPtrFrame.getChildCount() > 0) {
            mContentView = mPtrFrame.getChildAt(0);

            if (mContentView instanceof ListView) {
                ListView listView = (ListView) mContentView;
                setOnScrollBottomListener(listView);
                mLoadMoreHelper = new LoadMoreHelper();
                mLoadMoreHelper.init(listView, new onClickLoadMoreListener());
            }
        }
    }

    public void setOnScrollBottomListener(ListView listView) {
        listView.setOnScrollListener(new ListViewOnScrollListener());
        listView.setOnItemSelectedListener(new ListViewOnItemSelectedListener());
    }

    public void autoRefresh() {
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        }, 100);
    }

    public void autoLoadMore() {
        // Starts only from the normal state while more data is expected. For example, a bottom
        // scroll during a refresh (status 1) or after setMore(false) does nothing.
        if (mStatue == STATUE_NORMAL && mHasMore) {
            mStatue = STATUE_UP;
            onDownUpListener.onUp();
            // The footer shows the loading text and loses its click listener, so repeated taps
            // cannot start a second load.
            mLoadMoreHelper.showLoading();
        }
    }


    public void refreshComplete() {
        // Only a finished pull-down sets mHasMore back to true. A finished load-more keeps the
        // value last given to setMore, so a "no more" footer stays that way.
        if (mStatue == STATUE_DOWN) {
            mHasMore = true;
        }
        mStatue = STATUE_NORMAL;
        mPtrFrame.refreshComplete();
        // The null check covers frames whose content is not a ListView.
        if (mHasMore && mLoadMoreHelper != null) {
            mLoadMoreHelper.showNormal();
        }
    }


    private OnDownUpListener onDownUpListener;
    // 指示当前是刷新中或者加载中。
    private int mStatue = 0;
    /**
     * Values for mStatue: idle, refreshing from a pull-down, or loading more from the bottom.
     */
    private static final int STATUE_NORMAL = 0;
    private static final int STATUE_DOWN = 1;
    private static final int STATUE_UP = 2;

    private boolean mHasMore = true;

    /**
     * Records whether another page exists and switches the footer between the load-more prompt and
     * the all-loaded text.
     */
    public void setMore(boolean hasMore) {
        mHasMore = hasMore;
        if (hasMore) {
            mLoadMoreHelper.showNormal();
        } else {
            mLoadMoreHelper.showNomore();
        }
    }

    public void showMore(boolean isShow) {
        mLoadMoreHelper.showOrHide(isShow);
    }


    private class ListViewOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // getCount includes the footer view. With 20 rows plus the footer the count is 21,
                // so the condition holds when position 20, the footer, is visible after scrolling
                // stops.
                if (view.getLastVisiblePosition() + 1 == view.getCount()) {
                    if (onDownUpListener != null) {
                        autoLoadMore();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    }


    private class ListViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Uses the same end-of-list test as the scroll listener, so key or trackball selection
            // near the bottom can also trigger load-more.
            if (parent.getLastVisiblePosition() + 1 == parent.getCount()) {
                if (onDownUpListener != null) {
                    autoLoadMore();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }


    private class onClickLoadMoreListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (onDownUpListener != null) {
                autoLoadMore();
            }
        }
    }

    /**
     * Owns the footer TextView, whose text and click listener reflect the load-more state. init
     * must run before any show method, since they all use mContext and footView.
     */
    private class LoadMoreHelper {
        private Context mContext;
        protected View.OnClickListener onClickRefreshListener;
        protected TextView footView;

        public void init(ListView listView, View.OnClickListener onClickRefreshListener) {
            mContext = listView.getContext();
            TextView footTextView = new TextView(mContext);
            footTextView.setTextColor(Color.GRAY);
            // The 16dp top and bottom padding is converted to pixels for the device density.
            footTextView.setPadding(0, DipUtil.dip2px(mContext, 16), 0, DipUtil.dip2px(mContext, 16));
            footTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The footer counts toward the list's item count, which the end-of-list tests above
            // depend on.
            listView.addFooterView(footTextView);
            footView = footTextView;
            this.onClickRefreshListener = onClickRefreshListener;
            // Starts in the load-more state, with the text clickable.
            showNormal();
        }

        public void showNormal() {
            footView.setText(mContext.getString(R.string.loadMore));
            footView.setOnClickListener(onClickRefreshListener);
        }

        public void showLoading() {
            footView.setText(mContext.getString(R.string.loading));
            footView.setOnClickListener(null);
        }

        public void showFail(Exception e) {
            footView.setText(mContext.getString(R.string.loadMore));
            footView.setOnClickListener(onClickRefreshListener);
        }

        /**
         * Removes the click listener, so tapping the all-loaded text does nothing.
         */
        public void showNomore() {
            footView.setText(mContext.getString(R.string.allDataLoad));
            footView.setOnClickListener(null);
        }

        public void showOrHide(boolean isShow) {
            if (isShow) {
                footView.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the footer's space as well as hiding it, unlike INVISIBLE.
                footView.setVisibility(View.GONE);
            }
        }
    }
}
