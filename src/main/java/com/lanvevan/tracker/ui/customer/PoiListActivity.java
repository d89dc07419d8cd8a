/*
 * Lists the user's points of interest and opens the map detail screen to view, add or delete them.
 * The list is queried again on every resume and after each delete. All server replies arrive in
 * onResponse, which dispatches on the request URL. Tapping a row opens the detail screen with that
 * POI. The add button first fetches monitor data so that the new POI can start centred on the
 * device that reported most recently.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.PoiListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.PoiListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * POI列表界面
 */
public class PoiListActivity extends BaseActivity {

    private final String TAG = "--PoiListActivity--";
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place and then
     * followed by notifyDataSetChanged.
     */
    private List<PoiListEntry.RecordBean> mData = null;
    private PoiListAdapter adapter = null;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_customer_poi_list);
    }

    @Override
    protected void iniView() {
        super.iniView();

        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.poi));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.add));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        // tv_title becomes visible only when the server returns an empty list.
        findViewById(R.id.tv_title).setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.listview);
        mData = new ArrayList<>();
        listView.setAdapter(adapter = new PoiListAdapter(mData, this));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoiListEntry.RecordBean recordBean = mData.get(position);
                // MapUtil builds the intent for variant 6; the "poibean" extra puts the detail
                // screen into edit mode.
                Intent intent = MapUtil.buildIntentByMap(PoiListActivity.this, 6);
                intent.putExtra("poibean", recordBean);
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final PoiListEntry.RecordBean recordBean = mData.get(position);
                CustomDialog dialog = new CustomDialog(PoiListActivity.this);
                // Only choice 1 deletes the POI. Returning true consumes the long press, so
                // onItemClick does not also fire.
                dialog.setContent(getStrByResId(R.string.deletePoiTip)).setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int param) {
                        if (param == 1) {
                            deleteEfence(recordBean.getPoiid() + "");
                        }
                    }
                });
                dialog.showDialog();
                return true;
            }
        });
    }

    public void onTitleRightTextListener(View view) {
        // The add button does not open the detail screen directly; handleMonitorResponse opens it
        // once the monitor reply arrives.
        loadDataMonitor();
    }

    private void loadDataMonitor() {
        mProssDialog.show();
        // The customer id defaults to 0 when none is stored, and the map type is fixed to "GOOGLE"
        // here, unlike in the POI requests.
        long customerId = mShareDataUser.getLong("customerid", 0l);
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", "" + customerId);
        params.put("maptype", "GOOGLE");
        mOkgoUtil.loadData(PoiListActivity.this, new HttpPackageParams(Constants.Urls.urlMonitor, params));
    }

    private void queryPoiList() {
        mProssDialog.show();
        long customerId = mShareDataUser.getLong("customerid", 0l);
        HashMap<String, String> params = new HashMap<>();
        // The map type comes from the "AppMap" preference, defaulting to "GOOGLE", the same value
        // PoiDetialActivity sends when saving.
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));
        mOkgoUtil.loadData(PoiListActivity.this, new HttpPackageParams(Constants.Urls.urlPoiList, params));
    }

    private void deleteEfence(String poiid) {
        HashMap<String, String> params = new HashMap<>();
        params.put("poiid", poiid);
        // No progress dialog is shown; a successful reply triggers queryPoiList, which reloads the
        // rows.
        mOkgoUtil.loadData(PoiListActivity.this, new HttpPackageParams(Constants.Urls.urlPoiDelete, params));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again after the detail screen finishes a save, so the list
        // reflects the change.
        queryPoiList();
    }

    @Override
    public void onResponse(String data, Call call, Response response, HttpPackageParams params) {
        super.onResponse(data, call, response, params);
        hideProssDialog();
        // A nonzero result code shows the error and drops the reply, leaving the list unchanged.
        if (HttpUtils.getResultByJson(data) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(data), PoiListActivity.this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlPoiList)) {
            PoiListEntry entry = mGson.fromJson(data, PoiListEntry.class);
            // A missing body or record leaves the existing rows and the tv_title visibility as
            // they were.
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            if (entry.getRecord().isEmpty()) {
                findViewById(R.id.tv_title).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tv_title).setVisibility(View.GONE);
            }
            mData.clear();
            mData.addAll(entry.getRecord());
            adapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(Constants.Urls.urlPoiDelete)) {
            queryPoiList();
        } else if (params.getUrl().equals(Constants.Urls.urlMonitor)) {
            handleMonitorResponse(data);
        }
    }

    private void handleMonitorResponse(String data) {
        CustomerDeviceAdnGpsEntry resultEntry = mGson.fromJson(data, CustomerDeviceAdnGpsEntry.class);
        if (resultEntry == null || resultEntry.getRecord() == null || resultEntry.getRecord().getData() == null) {
            return;
        }
        CustomerDeviceAdnGpsEntry.RecordBean.DataBean latestDataBean = null;
        for (int i = 0; i < resultEntry.getRecord().getData().size(); i++) {
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean dataBean = resultEntry.getRecord().getData().get(i);
            // Every item is marked valid, including the ones skipped just below.
            dataBean.setValidate(true);
            // 不展示无效设备信息
            if (dataBean.getSpeed() == -9) {
                continue;
            }
            // Keeps the item with the largest hearttime, and on a tie the earlier item stays. For
            // example, hearttimes 100 (speed -9), 80 and 90 select the device with 90.
            if (latestDataBean == null || dataBean.getHearttime() > latestDataBean.getHearttime())
                latestDataBean = dataBean;
        }
        Intent intent = MapUtil.buildIntentByMap(PoiListActivity.this, 6);
        // With no usable device the screen still opens, and PoiDetialActivity falls back to its
        // other positions, ending at 0,0.
        if (latestDataBean != null)
            intent.putExtra("deviceLocation", latestDataBean);
        startActivity(intent);
    }
}
