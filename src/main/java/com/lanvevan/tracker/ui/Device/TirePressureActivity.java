/*
 * Fetches the latest tire report of one device and fills a fixed grid of four tires. iniView sends
 * the request once and the title's right text repeats it; onResponse maps each tire number 1 to 4
 * onto the view ids at the same index of the parallel arrays, then writes the update time and
 * colours the status bar red when any tire alarms. The device id comes from the intent, or from
 * the account info when the extra is missing.
 */
package com.lanvevan.tracker.ui.Device;

import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.TirePressureEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The last tire report of one device: for each of the four tires its pressure and temperature in
 * the user's units, its sensor battery, whether it leaks air and its alarm. Extras: "deviceid"
 * (int) and "devicename"; without them, the device opened last.
 */
public class TirePressureActivity extends BaseActivity {
    /**
     * The five view arrays are parallel: index i holds the views of tire i + 1.
     */
    private static final int[] PRESSURE = {R.id.tv_tirepressure1, R.id.tv_tirepressure2, R.id.tv_tirepressure3, R.id.tv_tirepressure4};
    private static final int[] TEMPERATURE = {R.id.tv_tiretemperature1, R.id.tv_tiretemperature2, R.id.tv_tiretemperature3, R.id.tv_tiretemperature4};
    private static final int[] BATTERY = {R.id.tv_tirebattery1, R.id.tv_tirebattery2, R.id.tv_tirebattery3, R.id.tv_tirebattery4};
    private static final int[] LEAK = {R.id.tv_tireleakair1, R.id.tv_tireleakair2, R.id.tv_tireleakair3, R.id.tv_tireleakair4};
    private static final int[] STATUS = {R.id.tv_tirepressure_status1, R.id.tv_tirepressure_status2, R.id.tv_tirepressure_status3, R.id.tv_tirepressure_status4};
    /**
     * Indexed by the tire's status code, so code 0 shows normal and codes 1 to 4 show the alarm
     * strings in this order.
     */
    private static final int[] ALARMS = {R.string.normal, R.string.tireHighPressureAlarm, R.string.tireLowPressureAlarm,
            R.string.tireTemperatureAlarm, R.string.tireLeakPressureAlarm};
    private long deviceId;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_tirepressure);
        // A missing extra gives 0, which here means no device was passed.
        deviceId = getIntent().getIntExtra("deviceid", 0);
        // Without account info the id stays 0 and is sent as is.
        if (deviceId == 0 && GpsApplication.getInstance().getAccInfo() != null) {
            deviceId = GpsApplication.getInstance().getAccInfo().getDeviceid();
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.tirePressure));
        ((TextView) findViewById(R.id.tv_devicename)).setText(ItStringUtil.safeToString(getIntent().getStringExtra("devicename")));
        TextView refresh = findViewById(R.id.tabs_right_tv);
        refresh.setText(getStrByResId(R.string.refresh));
        refresh.setVisibility(View.VISIBLE);
        loadTires();
    }

    /** The title's right text. */
    public void onTitleRightTextListener(View view) {
        loadTires();
    }

    private void loadTires() {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlTirePressure, params));
    }

    private void setTxtById(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (!params.getUrl().equals(Constants.Urls.urlTirePressure)) {
            return;
        }
        TirePressureEntry entry = mGson.fromJson(body, TirePressureEntry.class);
        // With no record or tires only the status text changes; the tire fields keep what they
        // showed before.
        if (entry == null || entry.getRecord() == null || entry.getRecord().getTires() == null) {
            setTxtById(R.id.tv_tire_status, getStrByResId(R.string.noTireData));
            return;
        }
        boolean alarm = false;
        for (TirePressureEntry.TireBean tire : entry.getRecord().getTires()) {
            // Tire numbers are 1-based: number 1 gives index 0, and a number outside 1 to 4, such
            // as 5, is skipped.
            int i = tire.getNo() - 1;
            if (i < 0 || i >= PRESSURE.length) {
                continue;
            }
            setTxtById(PRESSURE[i], CalculateUtil.getPressureDisplay(this, tire.getPressure()));
            setTxtById(TEMPERATURE[i], CalculateUtil.getTemperatureUnitDisplay(this, tire.getTemperature()));
            // Battery is shown as a plain percentage, so 80 becomes "80%".
            setTxtById(BATTERY[i], tire.getBattery() + "%");
            setTxtById(LEAK[i], getStrByResId(tire.getLeakair() == 1 ? R.string.yes : R.string.no));
            // A status outside the table, such as 7 or -1, is shown as normal and raises no alarm.
            int status = tire.getStatus() >= 0 && tire.getStatus() < ALARMS.length ? tire.getStatus() : 0;
            setTxtById(STATUS[i], getStrByResId(ALARMS[status]));
            alarm |= status != 0;
        }
        setTxtById(R.id.tv_tire_status, getStrByResId(R.string.updateTime) + ": "
                + DateUtil.getStringTimeByLong(entry.getRecord().getUpdatetime(), this));
        // Green also when no tire was in range, since alarm then stays false.
        findViewById(R.id.v_tire_status).setBackgroundResource(alarm ? R.color.red : R.color.green);
    }
}
