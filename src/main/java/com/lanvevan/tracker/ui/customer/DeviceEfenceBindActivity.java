/*
 * Shows the geofences tied to one device and saves which geofences raise enter, exit, speed and
 * relay-command alerts for it. iniData reads the device id and name from the launching intent,
 * creates mDataList and starts the query; iniView builds the adapter over that same list.
 * onResponse picks its branch by request URL: a query reply refills mDataList and refreshes the
 * adapter, while a save reply shows a toast and closes the screen. The Save button calls
 * saveBindSettings, which turns each row's flags into comma-separated geofence id lists and sends
 * them to the server.
 */
package com.lanvevan.tracker.ui.customer;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.DeviceBindGeofenceAdapter;
import com.lanvevan.tracker.model.DeviceBindEfenceEntry;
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

public class DeviceEfenceBindActivity extends BaseActivity {
    private final String TAG = "DeviceEfenceBind";
    private long deviceId;
    private String deviceName;
    private TextView tvDeviceName;
    private TextView tvListTitle;
    private ListView listView;
    private List<DeviceBindEfenceEntry.RecordBean> mDataList;
    private DeviceBindGeofenceAdapter adapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_efence_device_bind);
        // The id may arrive as a long or an int extra, so a long of 0 (missing) falls back to
        // reading an int; an id that is truly 0 just reads 0 again.
        deviceId = getIntent().getLongExtra("deviceid", 0);
        if (deviceId == 0) {
            deviceId = getIntent().getIntExtra("deviceid", 0);
        }
        deviceName = getIntent().getStringExtra("devicename");
        // A missing name becomes an empty string, so the name label shows blank text instead of
        // receiving null.
        if (deviceName == null) {
            deviceName = "";
        }
        mDataList = new ArrayList<>();
        // The reply arrives in onResponse under ApiNetwork.urlDeviceBindFences and fills
        // mDataList.
        apiNetwork.queryDeviceBindGeofences(deviceId);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getString(R.string.fence));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getString(R.string.save));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.tv_lblname)).setText(getStrByResId(R.string.deviceName));
        tvDeviceName = (TextView) findViewById(R.id.tv_geofencename);
        tvListTitle = (TextView) findViewById(R.id.tv_devicename);
        listView = (ListView) findViewById(R.id.listview);
        // The adapter holds mDataList itself, so onResponse refills that list in place and calls
        // notifyDataSetChanged.
        adapter = new DeviceBindGeofenceAdapter(mDataList, this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        findViewById(R.id.tabs_right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBindSettings();
            }
        });
        tvDeviceName.setText(deviceName);
        tvListTitle.setText(getStrByResId(R.string.fenceName));
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams params) {
        super.onResponse(result, call, response, params);
        hideProssDialog();
        // A non-zero result code becomes an error toast and stops here, so neither the list nor
        // the save branch runs.
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), this));
            return;
        }
        if (params.getUrl().equals(ApiNetwork.urlDeviceBindFences)) {
            Log.i(TAG, "devices:" + result);
            DeviceBindEfenceEntry entry = mGson.fromJson(result, DeviceBindEfenceEntry.class);
            // A reply without records leaves the current rows untouched; otherwise the rows are
            // replaced wholesale.
            if (entry != null && entry.getRecord() != null) {
                mDataList.clear();
                mDataList.addAll(entry.getRecord());
                adapter.notifyDataSetChanged();
            }
        } else if (params.getUrl().equals(ApiNetwork.urlDeviceBindFencesUpdate)) {
            showShortToast(getStrByResId(R.string.saveSuccess));
            // finish is posted 500 ms later, so the success toast is raised before the screen
            // closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        }
    }

    /**
     * Each flag counts only when it equals 1. Example: row id 5 with in=1 and out=1, and row id 7
     * with in=1, gives in "5,7", out "5", speed "" and relay "". An empty list sends nothing.
     */
    private void saveBindSettings() {
        if (mDataList == null || mDataList.isEmpty()) return;

        //点亮图标的进行绑定
        StringBuilder bindEnterBuilder = new StringBuilder();
        StringBuilder bindOutBuilder = new StringBuilder();
        StringBuilder bindSpeedBuilder = new StringBuilder();
        StringBuilder bindStopEngineBuilder = new StringBuilder();
        for (DeviceBindEfenceEntry.RecordBean recordBean : mDataList) {
            Log.i(TAG, String.format("%s : %s - %s - %s", recordBean.getGeofencename(), recordBean.getGeofencein(), recordBean.getGeofenceout(), recordBean.getGeofencespeed()));
            if (recordBean.getGeofencein() == 1) {
                bindEnterBuilder.append(recordBean.getGeofenceid()).append(",");
            }
            if (recordBean.getGeofenceout() == 1) {
                bindOutBuilder.append(recordBean.getGeofenceid()).append(",");
            }
            if (recordBean.getGeofencespeed() == 1) {
                bindSpeedBuilder.append(recordBean.getGeofenceid()).append(",");
            }
            if (recordBean.getGeofencerelaycommand() == 1) {
                bindStopEngineBuilder.append(recordBean.getGeofenceid()).append(",");
            }
        }

        // The last character is the trailing comma: "5,7," becomes "5,7"; a builder that stays
        // empty gives "".
        String inDeviceIds = "";
        if (bindEnterBuilder.length() > 0) {
            inDeviceIds = bindEnterBuilder.substring(0, bindEnterBuilder.length() - 1);
        }
        String outDeviceIds = "";
        if (bindOutBuilder.length() > 0) {
            outDeviceIds = bindOutBuilder.substring(0, bindOutBuilder.length() - 1);
        }
        String speedDeviceIds = "";
        if (bindSpeedBuilder.length() > 0) {
            speedDeviceIds = bindSpeedBuilder.substring(0, bindSpeedBuilder.length() - 1);
        }
        String stopEngineDeviceIds = "";
        if (bindStopEngineBuilder.length() > 0) {
            stopEngineDeviceIds = bindStopEngineBuilder.substring(0, bindStopEngineBuilder.length() - 1);

            //需要提示
            String finalSpeedDeviceIds1 = speedDeviceIds;
            String finalOutDeviceIds = outDeviceIds;
            String finalInDeviceIds = inDeviceIds;
            String finalStopEnginDeviceIds = stopEngineDeviceIds;
            CustomDialog mNoticeDialog = new CustomDialog(this);
            mNoticeDialog.setContent(getStrByResId(R.string.fenceRelayCommandTips))
                    .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                        @Override
                        public void onClick(int position) {
                            // Only position 1 sends the update; any other position leaves the
                            // bindings unsaved.
                            if (position == 1) {
                                apiNetwork.updateDeviceBindGeofences(deviceId, finalInDeviceIds, finalOutDeviceIds, finalSpeedDeviceIds1, finalStopEnginDeviceIds);
                            }
                        }
                    });
            mNoticeDialog.showDialog();

            // Without this return, the relay case would also fall through to the direct update
            // below and send a second request.
            return;
        }

        // This line runs only when no row has the relay flag set, so the relay list is always
        // empty here.
        apiNetwork.updateDeviceBindGeofences(deviceId, inDeviceIds, outDeviceIds, speedDeviceIds, "");
    }
}
