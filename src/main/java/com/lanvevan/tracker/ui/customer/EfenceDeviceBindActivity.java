/*
 * Shows every device of the customer with four per-fence alarm flags, and saves the flags back for
 * one geofence. iniData reads the fence from the extras and requests its devices. onResponse
 * replaces mDataList with the reply, and the adapter edits those same beans in place. The save
 * button turns the beans into four comma-joined id lists with joinIds. It asks for confirmation
 * first when any engine-stop id is present.
 */
package com.lanvevan.tracker.ui.customer;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.EfenceBindDeviceAdapter;
import com.lanvevan.tracker.model.EfenceBindDeviceEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The devices bound to a customer geofence (extras geofenceid, geofencename): every device of the
 * customer with the fence's alarms it has (geofenceDeviceAll); save sends them as one id list per
 * alarm (geofenceBindDevice), after a warning when any device would get the engine-stop command.
 */
public class EfenceDeviceBindActivity extends BaseActivity {
    private long geofenceId;
    private String geofenceName;
    /**
     * Shared with EfenceBindDeviceAdapter, which draws and changes these beans. It is cleared and
     * refilled, never replaced, so the adapter keeps seeing the current data.
     */
    private final List<EfenceBindDeviceEntry.RecordBean> mDataList = new ArrayList<>();
    private EfenceBindDeviceAdapter adapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_efence_device_bind);
        // Defaults to 0 when the extra is missing; that id is then used for both the query and the
        // save.
        geofenceId = getIntent().getLongExtra("geofenceid", 0);
        geofenceName = getIntent().getStringExtra("geofencename");
        if (geofenceName == null) {
            geofenceName = "";
        }
        apiNetwork.queryGeofenceBindDevices(geofenceId);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.bindDevices));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.save));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_lblname)).setText(getStrByResId(R.string.fenceName));
        ((TextView) findViewById(R.id.tv_geofencename)).setText(geofenceName);
        ((TextView) findViewById(R.id.tv_devicename)).setText(getStrByResId(R.string.deviceName));
        ListView listView = findViewById(R.id.listview);
        // The header is not selectable and is added before setAdapter, which older Android
        // versions require.
        listView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.layout_item_efence_bind_devices_header, listView, false),
                null, false);
        listView.setAdapter(adapter = new EfenceBindDeviceAdapter(mDataList, this));
    }

    public void onTitleRightTextListener(View view) {
        // With no devices loaded nothing is sent. With devices loaded but none checked, four empty
        // lists are sent.
        if (mDataList.isEmpty()) {
            showShortToast(getStrByResId(R.string.noDevice));
            return;
        }
        // The lists are final so the confirm dialog's listener can send exactly what was read when
        // save was pressed.
        final String in = joinIds(0), out = joinIds(1), speed = joinIds(2), relay = joinIds(3);
        if (relay.isEmpty()) {
            apiNetwork.updateGeofenceBindDevices(geofenceId, in, out, speed, relay);
            return;
        }
        new CustomDialog(this).setContent(getStrByResId(R.string.fenceRelayCommandTips))
                .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int position) {
                        // Only position 1 sends the save; any other answer drops it.
                        if (position == 1) {
                            apiNetwork.updateGeofenceBindDevices(geofenceId, in, out, speed, relay);
                        }
                    }
                }).showDialog();
    }

    /**
     * The ids of the devices with the alarm on (0 entering, 1 leaving, 2 speeding, 3 engine
     * stop), comma-joined; "" for none.
     */
    private String joinIds(int flag) {
        StringBuilder ids = new StringBuilder();
        for (EfenceBindDeviceEntry.RecordBean bean : mDataList) {
            // A flag of 3, or any other value, reads the engine-stop field.
            int value = flag == 0 ? bean.getGeofencein() : flag == 1 ? bean.getGeofenceout()
                    : flag == 2 ? bean.getGeofencespeed() : bean.getGeofencerelaycommand();
            if (value == 1) {
                // For example, device 11 with entering 1 and device 12 with entering 1 and leaving
                // 1 give "11,12" for flag 0 and "12" for flag 1. Only the value 1 counts.
                ids.append(ids.length() > 0 ? "," : "").append(bean.getDeviceid());
            }
        }
        return ids.toString();
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(ApiNetwork.urlEfenceBindDevices)) {
            EfenceBindDeviceEntry entry = mGson.fromJson(body, EfenceBindDeviceEntry.class);
            mDataList.clear();
            // A reply without records leaves the list empty, and the adapter is still refreshed.
            if (entry != null && entry.getRecord() != null) {
                mDataList.addAll(entry.getRecord());
            }
            adapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(ApiNetwork.urlEfenceBindDevicesUpdate)) {
            showShortToast(getStrByResId(R.string.saveSuccess));
            finish();
        }
    }
}
