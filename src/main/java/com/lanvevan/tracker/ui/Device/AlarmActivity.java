/*
 * Shows one device's alarm list and reloads it on demand. iniData settles the device id, and
 * iniView sets up the title, the list and its empty view, then loads once. onResponse replaces the
 * list when the alarm answer arrives, and the title's right text runs the same load. The adapter
 * is built over mList, so the screen updates by changing mList and notifying the adapter.
 */
package com.lanvevan.tracker.ui.Device;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.DeviceAlarmListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DeviceAlarmListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The alarms of one device, newest first. Extras: "deviceid" (int) and "devicename"; without
 * them, the device opened last. The title's right text loads them again.
 */
public class AlarmActivity extends BaseActivity {
    private long deviceId;
    private final List<DeviceAlarmListEntry.RecordBean> mList = new ArrayList<>();
    private DeviceAlarmListAdapter mAdapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_device_alarm);
        // The extra is read as an int and widened to a long; 0 means no id was given.
        deviceId = getIntent().getIntExtra("deviceid", 0);
        // The fallback is used only when account info exists; otherwise deviceId stays 0 and 0 is
        // what the request sends.
        if (deviceId == 0 && GpsApplication.getInstance().getAccInfo() != null) {
            deviceId = GpsApplication.getInstance().getAccInfo().getDeviceid();
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.deviceAlarms));
        ((TextView) findViewById(R.id.tv_devicename)).setText(ItStringUtil.safeToString(getIntent().getStringExtra("devicename")));
        TextView refresh = findViewById(R.id.tabs_right_tv);
        refresh.setText(getStrByResId(R.string.refresh));
        refresh.setVisibility(View.VISIBLE);
        ListView listView = findViewById(R.id.listview);
        mAdapter = new DeviceAlarmListAdapter(mList, this);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.tv_empty));
        loadAlarms();
    }

    /** The title's right text. */
    public void onTitleRightTextListener(View view) {
        loadAlarms();
    }

    private void loadAlarms() {
        // The progress dialog shown here is hidden in onResponse.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // deviceId + "" gives the id as decimal text, so 1234 becomes "1234".
        params.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlAlarmList, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // A non-zero code shows its message and leaves the list as it was.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlAlarmList)) {
            DeviceAlarmListEntry entry = mGson.fromJson(body, DeviceAlarmListEntry.class);
            // The list is cleared first so that a reload replaces it instead of adding to it; an
            // answer without records leaves it empty, and the empty view shows.
            mList.clear();
            if (entry != null && entry.getRecord() != null) {
                mList.addAll(entry.getRecord());
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
