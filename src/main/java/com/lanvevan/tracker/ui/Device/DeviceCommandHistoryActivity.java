/*
 * Shows one device's command history in a list. iniData reads the device id and name from the
 * intent, and iniView binds the list to an adapter backed by mList and starts the first load. The
 * refresh text starts the same load again. Each load posts the device id to the command-history
 * URL through mOkgoUtil. onResponse receives the same HttpPackageParams back and replaces the
 * whole list with the record array of the reply.
 */
package com.lanvevan.tracker.ui.Device;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CmdHistoryAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CmdHistoryEntry;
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
 * The commands sent to one device, newest first, with their status and the device's answers.
 * Extras: "deviceid" (int), "devicename", "imei". The title's right text loads the list again.
 */
public class DeviceCommandHistoryActivity extends BaseActivity {
    /**
     * 0 when the extra is missing; the request is still sent, with deviceid "0".
     */
    private int deviceId;
    private String deviceName;
    /**
     * Shared with the adapter and only changed in place, so the adapter's reference stays valid
     * across reloads.
     */
    private final List<CmdHistoryEntry.RecordBean> mList = new ArrayList<>();
    private CmdHistoryAdapter mAdapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_cmd_history);
        deviceId = getIntent().getIntExtra("deviceid", 0);
        deviceName = getIntent().getStringExtra("devicename");
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.cmdHistory));
        ((TextView) findViewById(R.id.tv_devicename)).setText(ItStringUtil.safeToString(deviceName));
        TextView refresh = findViewById(R.id.tabs_right_tv);
        refresh.setText(getStrByResId(R.string.refresh));
        refresh.setVisibility(View.VISIBLE);
        ListView listView = findViewById(R.id.listview);
        mAdapter = new CmdHistoryAdapter(mList, this);
        listView.setAdapter(mAdapter);
        // The empty text shows whenever mList holds no rows, including after a reply without
        // records.
        listView.setEmptyView(findViewById(R.id.tv_empty));
        // Loads right away, so the list fills without pressing refresh.
        loadHistory();
    }

    /** The title's right text. */
    public void onTitleRightTextListener(View view) {
        loadHistory();
    }

    private void loadHistory() {
        // Shown before each request and hidden at the top of onResponse, whatever the result code.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlCmdhistory, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // A non-zero result code is an error. Its text comes from ErrorUtil, and the list keeps
        // its previous rows because the method returns before clearing.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        // The reply carries the params of its request, so the URL tells which request answered.
        if (params.getUrl().equals(Constants.Urls.urlCmdhistory)) {
            CmdHistoryEntry entry = mGson.fromJson(body, CmdHistoryEntry.class);
            // Cleared before the null check, so a reply with no record array empties the list
            // rather than keeping old rows.
            mList.clear();
            if (entry != null && entry.getRecord() != null) {
                mList.addAll(entry.getRecord());
            }
            // The adapter reads mList directly, so it only needs to be told the data changed.
            mAdapter.notifyDataSetChanged();
        }
    }
}
