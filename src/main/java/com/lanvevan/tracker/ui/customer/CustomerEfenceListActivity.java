/*
 * Keeps the geofence records in mData, shown by CustomerEfenceListAdapter, and refills it from the
 * server on every onResume, so changes made on the detail screen appear on return. Three requests
 * share onResponse and are told apart by URL: the fence list replaces the rows, a delete reloads
 * the list, and the monitor answer opens the detail screen for a new fence. The list query and
 * deletes go through apiNetwork, while the monitor query is built here with mOkgoUtil. Both the
 * list and monitor queries use the customer id from mShareDataUser.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CustomerEfenceListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.CustomerGeofenceListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The customer's geofences (listGeofence), loaded again each time the screen shows. A tap opens
 * the fence on the map to edit it, its devices button the devices bound to it, a long press asks
 * to delete it (deleteefence). Add first asks for the customer's devices (monitor), so that a new
 * fence starts at the device that reported last.
 */
public class CustomerEfenceListActivity extends BaseActivity {
    /**
     * Backs the adapter; being final, it is cleared and refilled in place, so the adapter keeps
     * holding the same list.
     */
    private final List<CustomerGeofenceListEntry.RecordBean> mData = new ArrayList<>();
    private CustomerEfenceListAdapter adapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_customer_fence_list);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.fenceList));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.toAdd));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter = new CustomerEfenceListAdapter(mData, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CustomerEfenceListActivity.this, CutomerEfenceDetailActivity.class);
                // Unlike the add path, which passes deviceLocation or nothing, a tap passes the
                // row's own record.
                intent.putExtra("recordBean", mData.get(position));
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured before the dialog opens, so the delete uses this row even if mData is
                // refilled while the dialog is shown.
                final CustomerGeofenceListEntry.RecordBean recordBean = mData.get(position);
                new CustomDialog(CustomerEfenceListActivity.this)
                        .setContent(getStrByResId(R.string.deleteFenceTip))
                        .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                            @Override
                            public void onClick(int position) {
                                // Only button index 1 starts the delete; any other index does
                                // nothing here.
                                if (position == 1) {
                                    apiNetwork.deleteEfence(recordBean.getGeofenceid());
                                }
                            }
                        }).showDialog();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying here rather than once in iniView refreshes the list each time the screen
        // returns to the front.
        queryFences();
    }

    private void queryFences() {
        // A missing customerid falls back to 0L, and the map type is always Google.
        apiNetwork.queryCustomerFences(mShareDataUser.getLong("customerid", 0L), Constants.Config.MAP_TYPE_GOOGLE);
    }

    /**
     * Add: the customer's devices come first (see handleMonitorResponse).
     */
    public void onTitleRightTextListener(View view) {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The id is turned into a string because the request parameters are string pairs.
        params.put("customerid", "" + mShareDataUser.getLong("customerid", 0L));
        params.put("maptype", Constants.Config.MAP_TYPE_GOOGLE);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMonitor, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(ApiNetwork.urlCutomerFences)) {
            CustomerGeofenceListEntry entry = mGson.fromJson(body, CustomerGeofenceListEntry.class);
            // The list is cleared before the null checks, so an answer without records leaves it
            // empty rather than stale.
            mData.clear();
            if (entry != null && entry.getRecord() != null) {
                mData.addAll(entry.getRecord());
            }
            // The hint shows only when no fence remains.
            findViewById(R.id.tv_title).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(ApiNetwork.urlCutomerDeleteFence)) {
            showShortToast(getStrByResId(R.string.fenceDelSuccess));
            // Reloading rather than removing the row locally keeps the list equal to the server's.
            queryFences();
        } else if (params.getUrl().equals(Constants.Urls.urlMonitor)) {
            handleMonitorResponse(body);
        }
    }

    /**
     * Opens a new fence at the device that reported last; without one that ever reported, the map
     * starts at the phone's position.
     */
    private void handleMonitorResponse(String body) {
        CustomerDeviceAdnGpsEntry entry = mGson.fromJson(body, CustomerDeviceAdnGpsEntry.class);
        CustomerDeviceAdnGpsEntry.RecordBean.DataBean latest = null;
        if (entry != null && entry.getRecord() != null && entry.getRecord().getData() != null) {
            for (CustomerDeviceAdnGpsEntry.RecordBean.DataBean dataBean : entry.getRecord().getData()) {
                // -9 is the speed of a device that never reported.
                if (dataBean.getSpeed() == -9) {
                    continue;
                }
                // The comparison is strict, so on equal hearttimes the earlier device is kept. For
                // example, speeds -9, 30 and 0 with hearttimes 500, 100 and 200 pick the third
                // device: the first is skipped, then 200 beats 100.
                if (latest == null || dataBean.getHearttime() > latest.getHearttime()) {
                    latest = dataBean;
                }
            }
        }
        Intent intent = new Intent(this, CutomerEfenceDetailActivity.class);
        if (latest != null) {
            intent.putExtra("deviceLocation", latest);
        }
        startActivity(intent);
    }
}
