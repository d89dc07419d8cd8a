/*
 * Takes the device list stored in ShareDataHolder as the full set and keeps a second list,
 * mResult, that backs SearchDeviceAdapter. Each text change runs filter, which rebuilds mResult
 * from the full set and updates the clear icon and the empty view. A tap on a result records that
 * device in GpsApplication before opening its functions screen. No request is made, so the results
 * reflect the data as it was when the screen opened.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.SearchDeviceAdapter;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ShareDataHolder;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the devices the Devices tab has loaded, handed on through ShareDataHolder
 * ("mGroupDeviceMap") with the list's "servertime": as the user types, the list keeps the devices
 * whose name or IMEI holds the text (case ignored). Tapping one opens its functions.
 */
public class CustomerSearchActivity extends BaseActivity {
    /**
     * The full set as handed on; filter only reads it.
     */
    private List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> mDevices;
    /**
     * The filtered rows; list view positions index this list, not mDevices.
     */
    private final ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> mResult = new ArrayList<>();
    private SearchDeviceAdapter mAdapter;
    private View mEmptyView;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_customer_search);
        mDevices = ShareDataHolder.getData("mGroupDeviceMap");
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.search));
        mEmptyView = findViewById(R.id.lly_empty);
        final View clear = findViewById(R.id.iv_del);
        final EditText search = (EditText) findViewById(R.id.et_search);
        ListView listView = (ListView) findViewById(R.id.listview_device);
        mAdapter = new SearchDeviceAdapter(mResult, this);
        // Defaults to 0 when the extra is missing.
        mAdapter.setServertime(getIntent().getLongExtra("servertime", 0));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean device = mResult.get(position);
                // Stored before the functions screen opens, alongside the id, name and IMEI passed
                // as extras.
                GpsApplication.getInstance().setAccDeviceId(device.getDeviceid());
                Intent intent = new Intent(CustomerSearchActivity.this, DeviceFunctionsActivity.class);
                intent.putExtra("deviceid", device.getDeviceid());
                intent.putExtra("devicename", device.getDevicename());
                intent.putExtra("imei", device.getImei());
                startActivity(intent);
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while there is text; tapping it sets empty text, which
                // comes back here and restores the full list.
                clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                filter(s.toString());
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setText("");
            }
        });
        // An empty key is contained in every string, so this first pass lists all devices and sets
        // the empty view.
        filter("");
    }

    private void filter(String text) {
        // For example, typing " Cab " gives the key "cab", which keeps a device named "CAB-12"
        // because names are lowercased too; the IMEI is compared as stored, without lowercasing.
        String key = text.trim().toLowerCase(Locale.ROOT);
        mResult.clear();
        for (CustomerDeviceAdnGpsEntry.RecordBean.DataBean device : mDevices) {
            // A null name or IMEI counts as empty text, so it matches only an empty key.
            String name = device.getDevicename() == null ? "" : device.getDevicename().toLowerCase(Locale.ROOT);
            String imei = device.getImei() == null ? "" : device.getImei();
            if (name.contains(key) || imei.contains(key)) {
                mResult.add(device);
            }
        }
        mAdapter.notifyDataSetChanged();
        // The empty view appears whenever nothing matches, including when the full set is empty.
        mEmptyView.setVisibility(mResult.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
