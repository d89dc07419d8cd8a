/*
 * Shows one device from a dealer's list and opens the dealer's actions on it. The extras give the
 * id, name and IMEI that show first. Each onResume asks the server for the device by id, and
 * onResponse replaces the name and IMEI with the server's values and fills in the model, customer
 * and both due dates. Whatever deviceName, imei and entry hold when a row is tapped is what
 * onClick passes to the detail, sell and recharge screens.
 */
package com.lanvevan.tracker.ui.dealer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * One device of the dealer device list: its name, IMEI, model, customer and due dates (loaded
 * again on each return, so a sale or recharge shows), and the dealer's functions for it: the
 * dealer detail (edit), sell and recharge. Extras: "deviceid" (int), "devicename", "imei",
 * "customerId" (long, the list's customer).
 */
public class DealerDeviceFunctionsActivity extends BaseActivity implements View.OnClickListener {
    private int deviceId;
    private String deviceName;
    private String imei;
    /**
     * The last device detail that parsed with a record; it is passed whole to the detail screen.
     */
    private DeviceEntry entry;
    private TextView tvName, tvImei, tvType, tvCustomer, tvUserDue, tvPlatformDue;

    @Override
    protected void iniData() {
        super.iniData();
        // A missing extra gives 0, which is then sent as-is as the deviceid of every detail
        // request.
        deviceId = getIntent().getIntExtra("deviceid", 0);
        deviceName = getIntent().getStringExtra("devicename");
        imei = getIntent().getStringExtra("imei");
        setContentView(R.layout.activity_dealer_device_functions);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(deviceName));
        tvName = findViewById(R.id.tv_devicename);
        tvImei = findViewById(R.id.tv_imei);
        tvType = findViewById(R.id.tv_devicetype);
        tvCustomer = findViewById(R.id.tv_target_customername);
        tvUserDue = findViewById(R.id.tv_userdue);
        tvPlatformDue = findViewById(R.id.tv_platformdue);
        // These show the extras' values until the server's reply overwrites them.
        tvName.setText(ItStringUtil.safeToString(deviceName));
        tvImei.setText(ItStringUtil.safeToString(imei));
        findViewById(R.id.lly_devicedetail).setOnClickListener(this);
        findViewById(R.id.lly_devicesell).setOnClickListener(this);
        findViewById(R.id.lly_devicerecharge).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return, not only the first show, so changes made on the sell,
        // recharge or detail screens appear. The dialog is hidden again in onResponse.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceDetailById, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // Any nonzero result code stops here with its message and leaves the fields and the shown
        // values as they were.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlDeviceDetailById)) {
            DeviceEntry loaded = mGson.fromJson(body, DeviceEntry.class);
            // A body without a record leaves entry and the screen unchanged, so a failed parse
            // never wipes what was shown.
            if (loaded == null || loaded.getRecord() == null) {
                return;
            }
            entry = loaded;
            DeviceEntry.RecordBean record = entry.getRecord();
            // This overwrites the extras' values, so later taps pass on the server's name and IMEI
            // rather than the ones the list sent.
            deviceName = record.getName();
            imei = record.getImei();
            ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(deviceName));
            tvName.setText(ItStringUtil.safeToString(deviceName));
            tvImei.setText(ItStringUtil.safeToString(imei));
            tvType.setText(ItStringUtil.safeToString(record.getDevicetype()));
            tvCustomer.setText(ItStringUtil.safeToString(record.getCustomername()));
            tvUserDue.setText(DateUtil.getYMDByLongTime(record.getDistributortime(), this));
            // A lifelong of 1 shows the lifelong text instead of a date. Any other value shows
            // plattime as a year-month-day date.
            tvPlatformDue.setText(record.getLifelong() == 1 ? getStrByResId(R.string.lifelong)
                    : DateUtil.getYMDByLongTime(record.getPlattime(), this));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lly_devicedetail) {
            Intent intent = new Intent(this, DealerDeviceDetailActivity.class);
            intent.putExtra("deviceid", deviceId);
            intent.putExtra("devicename", deviceName);
            intent.putExtra("entry", entry);
            startActivity(intent);
        } else if (id == R.id.lly_devicesell) {
            startActivity(new Intent(this, DeviceSellActivity.class).putExtra("imei", imei));
        } else if (id == R.id.lly_devicerecharge) {
            Intent intent = new Intent(this, DeviceRechargeActivity.class);
            intent.putExtra("imei", imei);
            // Recharge always opens on the one-year card type; the user's choice of card happens
            // on that screen.
            intent.putExtra("cardtype", Constants.CardType.rechargeOneYear);
            startActivity(intent);
        }
    }
}
