/*
 * Runs a keyword search against urlSearch in one of two modes, devices or customers, held in mType
 * and sent as the request's "type". setType switches mode, empties both result lists and swaps
 * which adapter the single ListView shows. search sends the trimmed key. onResponse fills the
 * current mode's list only when the type stored in the answered request still equals mType. A tap
 * tells the modes apart by the adapter the list holds.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.SearchDeviceAdapter;
import com.lanvevan.tracker.adapter.SubCustomerAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Searches the server, for accounts with customers below them: devices (by name or IMEI) or
 * customers (by name or account) anywhere under the logged-in customer. Tapping a device opens its
 * functions; tapping a customer shows its devices on the home tabs.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Sent as "type" and compared with the same value read back from the answered request's
     * params.
     */
    private static final String TYPE_DEVICE = "1";
    private static final String TYPE_CUSTOMER = "2";

    /**
     * iniView calls setType(TYPE_DEVICE) again, so the tabs, hint and adapter match this starting
     * value.
     */
    private String mType = TYPE_DEVICE;
    private EditText mSearchEt;
    private TextView mTypeDeviceTv;
    private TextView mTypeCustomerTv;
    private ListView mListView;
    private View mEmptyView;
    /**
     * The adapters hold these two lists, so they are cleared and refilled in place; only the list
     * of the current mode is filled.
     */
    private final ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> mDevices = new ArrayList<>();
    private final ArrayList<SubCustomerEntry.RecordBean> mCustomers = new ArrayList<>();
    private SearchDeviceAdapter mDeviceAdapter;
    private SubCustomerAdapter mCustomerAdapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_search);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.search));
        mSearchEt = (EditText) findViewById(R.id.et_search);
        mTypeDeviceTv = (TextView) findViewById(R.id.tv_typedevice);
        mTypeCustomerTv = (TextView) findViewById(R.id.tv_typecustomer);
        mListView = (ListView) findViewById(R.id.listview);
        mEmptyView = findViewById(R.id.lly_empty);
        mDeviceAdapter = new SearchDeviceAdapter(mDevices, this);
        mCustomerAdapter = new SubCustomerAdapter(mCustomers, this);
        mTypeDeviceTv.setOnClickListener(this);
        mTypeCustomerTv.setOnClickListener(this);
        findViewById(R.id.tv_search).setOnClickListener(this);
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action searches; other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setType swaps adapters, so the adapter the list holds at tap time shows which
                // list the position indexes.
                if (parent.getAdapter() == mDeviceAdapter) {
                    openDevice(mDevices.get(position));
                } else {
                    // A customer tap hands the customer to the home tabs and closes the search.
                    CustomerTreeActivity.showCustomerOnHome(mCustomers.get(position));
                    finish();
                }
            }
        });
        setType(TYPE_DEVICE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_typedevice) {
            setType(TYPE_DEVICE);
        } else if (id == R.id.tv_typecustomer) {
            setType(TYPE_CUSTOMER);
        } else if (id == R.id.tv_search) {
            search();
        }
    }

    /** Switches what is searched for; the results of the other kind are cleared. */
    private void setType(String type) {
        mType = type;
        mTypeDeviceTv.setSelected(TYPE_DEVICE.equals(type));
        mTypeCustomerTv.setSelected(TYPE_CUSTOMER.equals(type));
        mSearchEt.setHint(TYPE_DEVICE.equals(type) ? R.string.searchPlaceholder : R.string.searchCustomerHint);
        // Both lists are cleared, but neither adapter is notified; the setAdapter call below makes
        // the list read the new adapter's data.
        mDevices.clear();
        mCustomers.clear();
        mListView.setAdapter(TYPE_DEVICE.equals(type) ? mDeviceAdapter : mCustomerAdapter);
        // Hidden until a search answer shows there are no rows.
        mEmptyView.setVisibility(View.GONE);
    }

    private void search() {
        // Surrounding spaces are dropped; a blank or space-only key gives a toast and sends
        // nothing.
        String key = mSearchEt.getText().toString().trim();
        if (key.isEmpty()) {
            showShortToast(getStrByResId(R.string.inputKeyword));
            return;
        }
        // onResponse hides the dialog on both error and success.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        // mType at send time travels in the request params, which onResponse reads back to spot
        // answers for the other mode.
        params.put("type", mType);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSearch, params));
    }

    private void openDevice(CustomerDeviceAdnGpsEntry.RecordBean.DataBean device) {
        // The device id is set on the application singleton before the functions screen opens.
        GpsApplication.getInstance().setAccDeviceId(device.getDeviceid());
        Intent intent = new Intent(this, DeviceFunctionsActivity.class);
        intent.putExtra("deviceid", device.getDeviceid());
        intent.putExtra("devicename", device.getDevicename());
        intent.putExtra("imei", device.getImei());
        startActivity(intent);
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        // An answer for the kind no longer selected is dropped.
        if (!params.getUrl().equals(Constants.Urls.urlSearch) || !mType.equals(params.getParams().get("type"))) {
            // For example, a device search sent with type "1" that is answered after the user
            // switched to customers (mType "2") is dropped here.
            return;
        }
        boolean empty;
        if (TYPE_DEVICE.equals(mType)) {
            CustomerDeviceAdnGpsEntry entry = mGson.fromJson(body, CustomerDeviceAdnGpsEntry.class);
            mDevices.clear();
            // Device results sit under record.data; the server time is passed to the adapter only
            // when that data is present.
            if (entry != null && entry.getRecord() != null && entry.getRecord().getData() != null) {
                mDevices.addAll(entry.getRecord().getData());
                mDeviceAdapter.setServertime(entry.getRecord().getServertime());
            }
            mDeviceAdapter.notifyDataSetChanged();
            empty = mDevices.isEmpty();
        } else {
            SubCustomerEntry entry = mGson.fromJson(body, SubCustomerEntry.class);
            mCustomers.clear();
            // Customer results are the record list itself.
            if (entry != null && entry.getRecord() != null) {
                mCustomers.addAll(entry.getRecord());
            }
            mCustomerAdapter.notifyDataSetChanged();
            empty = mCustomers.isEmpty();
        }
        // The empty view shows when the current mode's list has no rows, including when the answer
        // gave no record.
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
