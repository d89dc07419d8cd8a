/*
 * Shows the account's latest alarms in a list and the unread count in the title. Whenever the tab
 * becomes visible, either by resuming while not hidden or by being unhidden, loadData sends two
 * requests for the customer id stored in the user preferences: the alarm list, capped at
 * ALARM_COUNT, and the unread number. onResponse tells the two replies apart by URL, refills mList
 * for the adapter, and rewrites the title from the number. A tapped row opens that alarm's detail
 * by its alarm id.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.ArmListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.ArmListEntry;
import com.lanvevan.tracker.model.ArmUnreadEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.customer.ArmDetailBaiduActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The Alarms tab: the account's alarms, newest first, with the number of unread ones in the
 * title. Both are asked for each time the tab shows; a tap opens the alarm on the map.
 */
public class ArmListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /** The newest alarms listed. */
    private static final int ALARM_COUNT = 100;
    private ListView mListView;
    private View mEmptyView;
    private ArmListAdapter mAdapter;
    /**
     * Shared with the adapter and refilled in place, never replaced. onItemClick indexes it by the
     * tapped position.
     */
    private List<ArmListEntry.RecordBean> mList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_arm, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniView();
    }

    private void iniView() {
        hideBackView();
        setTitle(getStrByResId(R.string.alarm));
        mListView = findView(R.id.listview);
        mEmptyView = findView(R.id.lly_empty);
        mAdapter = new ArmListAdapter(mList, mActivity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from an alarm's detail, which the server then counts as read.
        if (!isHidden()) {
            loadData();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not call onResume, so switching back to this tab reloads
        // here.
        if (!hidden) {
            loadData();
        }
    }

    private void loadData() {
        queryAlarmList();
        queryUnreadAlarmNumber();
    }

    private void queryAlarmList() {
        // Only the list request shows the dialog, and a reply of either kind hides it.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The customer id comes from the user preferences; it is 0 if none is stored.
        params.put("customerid", mShareDataUser.getLong("customerid", 0) + "");
        params.put("count", ALARM_COUNT + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlAlarmList, params));
    }

    private void queryUnreadAlarmNumber() {
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", mShareDataUser.getLong("customerid", 0) + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlUnreadAlarmNumber, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        // A reply can arrive after the fragment is detached, when mActivity and the views should
        // not be touched, so it is dropped.
        if (!isAdded()) {
            return;
        }
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), mActivity));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlAlarmList)) {
            ArmListEntry entry = mGson.fromJson(body, ArmListEntry.class);
            // A reply without a record empties the list and brings up the empty view.
            mList.clear();
            if (entry != null && entry.getRecord() != null) {
                mList.addAll(entry.getRecord());
            }
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (params.getUrl().equals(Constants.Urls.urlUnreadAlarmNumber)) {
            ArmUnreadEntry entry = mGson.fromJson(body, ArmUnreadEntry.class);
            // A missing record counts as zero unread, which restores the plain title. For example,
            // 7 unread shows 7 in the title.
            int number = entry != null && entry.getRecord() != null ? entry.getRecord().getNumber() : 0;
            if (number > 0) {
                // Beyond the cap the title shows "99+".
                String count = number > Constants.DeviceConfig.ArmUnreadCount
                        ? Constants.DeviceConfig.ArmUnreadCount + "+" : number + "";
                setTitle(mActivity.getString(R.string.alarmTitleUnread, count));
            } else {
                setTitle(getStrByResId(R.string.alarm));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mActivity, ArmDetailBaiduActivity.class);
        // The alarm id, not the row position, tells the detail screen which alarm to show.
        intent.putExtra("id", mList.get(position).getAlarmid());
        startActivitySafely(intent);
    }
}
