/*
 * A menu of actions for one device. Every row in ROWS gets this screen as its click listener, and
 * onClick maps the row's id to the screen it opens. After iniData reads the extras, loadDevice
 * fetches the device. onResponse then stores it in mDevice, overwrites deviceName and imei with
 * the server's values, updates the title and shows or hides the OBD and tire rows. Most targets
 * get deviceid and devicename through deviceIntent. Rows that need the position or the bean ignore
 * taps until mDevice arrives.
 */
package com.lanvevan.tracker.ui.Device;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.customer.DeviceEfenceBindActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The functions of one device: its pages (detail, track, playback, commands), its settings
 * (alarms, installation, geofences, share links) and its data (alarms, OBD, tire pressure, the
 * supplier). Extras: "deviceid" (int), and when the opener has them "devicename", "imei" and
 * "customerId" (long, the dealer's customer). The device is loaded first: track, playback and the
 * geofences need its position, and the OBD and tire rows show only for a device that reports them.
 */
public class DeviceFunctionsActivity extends BaseActivity implements View.OnClickListener {
    private int deviceId;
    private String deviceName;
    private String imei;
    /**
     * 0 when the opener gives none; the supplier row then falls back to the loaded device's own
     * customer.
     */
    private long customerId;
    /**
     * Null until a successful device reply. It stays null if deviceId is 0 or the load fails.
     */
    private DeviceAndGpsoneEntry.RecordBean mDevice;

    /**
     * Every id here must exist in the layout, since iniView sets a listener on each without a null
     * check. Each id also needs a branch in onClick, or its tap does nothing.
     */
    private static final int[] ROWS = {R.id.lly_devicedetail, R.id.lly_devicetrack, R.id.lly_deviceplayback,
            R.id.lly_devicecommand, R.id.rly_cmdhistory, R.id.rly_devicesettings, R.id.rly_device_install,
            R.id.rly_geofence, R.id.rly_geofence_bind, R.id.rly_sharelocation, R.id.rly_devicealarms,
            R.id.rly_obd, R.id.rly_tirepressure, R.id.rly_serverinfo};

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_device_functions);
        deviceId = getIntent().getIntExtra("deviceid", 0);
        deviceName = getIntent().getStringExtra("devicename");
        imei = getIntent().getStringExtra("imei");
        customerId = getIntent().getLongExtra("customerId", 0);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(deviceName));
        for (int id : ROWS) {
            findViewById(id).setOnClickListener(this);
        }
        loadDevice();
    }

    private void loadDevice() {
        // With no device id nothing is fetched. mDevice stays null, so track, playback and
        // geofences ignore taps, and the OBD and tire rows keep their layout visibility.
        if (deviceId == 0) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId + "");
        // Sent as the fixed string GOOGLE, the same value the fence list sends.
        params.put("maptype", "GOOGLE");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceAndGpsone, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // On an error code, mDevice, the title and the rows keep their current state.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlDeviceAndGpsone)) {
            DeviceAndGpsoneEntry entry = mGson.fromJson(body, DeviceAndGpsoneEntry.class);
            // A reply without a record is ignored without a message.
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            mDevice = entry.getRecord();
            // The server's name and IMEI replace the extras, so intents built after this carry the
            // loaded values.
            deviceName = mDevice.getDevicename();
            imei = mDevice.getImei();
            ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(deviceName));
            // OBD support arrives as a number and shows only when it equals 1, while tire pressure
            // is a boolean.
            showRow(R.id.rly_obd, R.id.view_line_obd, mDevice.getHasobddata() == 1);
            showRow(R.id.rly_tirepressure, R.id.view_line_tirepressure, mDevice.isHastirepressure());
        }
    }

    /**
     * Each row has a separator line that is hidden along with it, so no stray divider is left.
     */
    private void showRow(int row, int line, boolean shown) {
        findViewById(row).setVisibility(shown ? View.VISIBLE : View.GONE);
        findViewById(line).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        if (id == R.id.lly_devicedetail) {
            intent = deviceIntent(DeviceDetailActivity.class);
            // This is the extra's value until the device loads and the server's value after; it
            // may be null.
            intent.putExtra("imei", imei);
        } else if (id == R.id.lly_devicetrack || id == R.id.lly_deviceplayback) {
            // both start on the device's last position
            if (mDevice == null) {
                // Taps before the device loads do nothing and show no message.
                return;
            }
            intent = deviceIntent(id == R.id.lly_devicetrack ? DeviceTrackActivity.class : DevicePlaybackActivity.class);
            intent.putExtra("lat", mDevice.getLat());
            intent.putExtra("lng", mDevice.getLng());
            if (id == R.id.lly_devicetrack) {
                // Only the track screen gets the customer id, under the key customerIdforBusiness.
                intent.putExtra("customerIdforBusiness", customerId);
            }
        } else if (id == R.id.lly_devicecommand) {
            intent = deviceIntent(DeviceCmdActivity.class);
        } else if (id == R.id.rly_cmdhistory) {
            intent = deviceIntent(DeviceCommandHistoryActivity.class);
            intent.putExtra("imei", imei);
        } else if (id == R.id.rly_devicesettings) {
            intent = deviceIntent(DeviceSettingsActivity.class);
        } else if (id == R.id.rly_device_install) {
            intent = deviceIntent(DeviceInstallActivity.class);
        } else if (id == R.id.rly_geofence) {
            if (mDevice == null) {
                return;
            }
            // The fence list receives the whole device bean rather than just the id.
            intent = new Intent(this, EfenceListActivity.class);
            intent.putExtra("bean", mDevice);
        } else if (id == R.id.rly_geofence_bind) {
            intent = new Intent(this, DeviceEfenceBindActivity.class);
            // Put as a long here, while deviceIntent puts an int, so the two kinds of target read
            // the id with different getters.
            intent.putExtra("deviceid", (long) deviceId);
            intent.putExtra("devicename", deviceName);
        } else if (id == R.id.rly_sharelocation) {
            intent = deviceIntent(ShareLocationListActivity.class);
            intent.putExtra("imei", imei);
        } else if (id == R.id.rly_devicealarms) {
            intent = deviceIntent(AlarmActivity.class);
        } else if (id == R.id.rly_obd) {
            intent = deviceIntent(DeviceObdActivity.class);
        } else if (id == R.id.rly_tirepressure) {
            intent = deviceIntent(TirePressureActivity.class);
        } else if (id == R.id.rly_serverinfo) {
            // the supplier of the device's customer
            long owner = customerId != 0 ? customerId : mDevice != null ? mDevice.getCustomerid() : 0;
            intent = new Intent(this, DeviceServerInfoActivity.class);
            // With no owner the extra is left out, and the supplier screen then loads the
            // account's own supplier.
            if (owner != 0) {
                intent.putExtra("customerId", owner);
            }
        } else {
            // Ids not handled above return without starting anything.
            return;
        }
        startActivity(intent);
    }

    /**
     * deviceName is read at click time, so intents built after the load carry the server's name.
     */
    private Intent deviceIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("deviceid", deviceId);
        intent.putExtra("devicename", deviceName);
        return intent;
    }
}
