/*
 * Loads the device models from the server once, when the view is set up, and returns the tapped
 * model's type name to the caller. mTypes is the one list the adapter reads: onResponse refills it
 * in place and notifies the adapter, and a tap reads the same list by position. The caller's
 * current model is handed to the adapter so it can be marked.
 */
package com.lanvevan.tracker.ui.dealer;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.DeviceTypesAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceTypesEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Picks a device model from the platform's list (devicetypesV2); the one in the extra
 * "devicetype" is marked. The pick goes back with result code 2 (Constants.PageCode.DeviceTypes)
 * and the extra "devicetype".
 */
public class DeviceTypesActivity extends BaseActivity {
    /**
     * Final and shared with the adapter, so it is cleared and refilled rather than replaced. A new
     * list would not be seen by the adapter.
     */
    private final List<DeviceTypesEntry.RecordBean> mTypes = new ArrayList<>();
    private DeviceTypesAdapter mAdapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_devicetypes);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.deviceModel));
        ListView listView = findViewById(R.id.listview);
        mAdapter = new DeviceTypesAdapter(mTypes, this);
        // A null extra, when the caller passes no current model, goes to the adapter as-is.
        mAdapter.setCurrentType(getIntent().getStringExtra("devicetype"));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The type name string is returned, the same field the caller's devicetype extra
                // is matched against.
                setResult(Constants.PageCode.DeviceTypes,
                        new Intent().putExtra("devicetype", mTypes.get(position).getTypename()));
                finish();
            }
        });
        mProssDialog.show();
        // This is the only request, sent with an empty parameter map; replies are told apart by
        // URL in onResponse.
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceTypes, new HashMap<String, String>()));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlDeviceTypes)) {
            DeviceTypesEntry entry = mGson.fromJson(body, DeviceTypesEntry.class);
            // The list is cleared before the null check, so a reply without a record shows an
            // empty list. An error code returns earlier and keeps the old list.
            mTypes.clear();
            if (entry != null && entry.getRecord() != null) {
                mTypes.addAll(entry.getRecord());
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
