/*
 * The list is requested from iniView, so it loads as the screen opens; the answer fills two
 * parallel lists, mData and mNames, and sets the adapter's ticks. The ticks are kept by the
 * adapter by row index and change only locally until Save. Save collects the alarm types of ticked
 * rows from mData in list order and sends them. One onResponse handles both requests and tells
 * them apart by URL.
 */
package com.lanvevan.tracker.ui.customer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CheckOptionAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.AlarmSettingsEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The alarm types the customer is told about: the list from alarmsettings, ticked where the
 * customer receives the type; a tap ticks or unticks, Save sends the ticked types
 * (saveAlarmSettings) and closes the screen.
 */
public class ArmSettingActivity extends BaseActivity {

    /**
     * mData holds the server records and mNames the shown names, index for index; the adapter's
     * tick at position i belongs to mData.get(i).
     */
    private final List<AlarmSettingsEntry.RecordBean> mData = new ArrayList<>();
    /**
     * The adapter displays this list, so refilling it and calling notifyDataSetChanged updates the
     * rows.
     */
    private final List<String> mNames = new ArrayList<>();
    private CheckOptionAdapter adapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_arm_setting);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.alarmTypes));
        TextView tvSave = (TextView) findViewById(R.id.tabs_right_tv);
        tvSave.setText(getStrByResId(R.string.save));
        // Save shows once the list has come, so an empty list is never sent.
        tvSave.setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter = new CheckOptionAdapter(mNames, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the local tick changes; nothing is sent until Save.
                adapter.setChecked(position, !adapter.isChecked(position));
            }
        });
        queryAlarmSettings();
    }

    private void queryAlarmSettings() {
        mProssDialog.show();
        // The list request sends no fields.
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlAlarmsettings, new HashMap<String, String>()));
    }

    /**
     * Sends the ticked types as "1,7,8" ("" when none is ticked).
     */
    public void onTitleRightTextListener(View view) {
        // For rows of types 1, 3 and 7 with the first and third ticked, this yields [1, 7].
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            if (adapter.isChecked(i)) {
                types.add(mData.get(i).getAlarmtype());
            }
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Sent even with nothing ticked, which lets the user turn every type off.
        params.put("alarmtypes", ItStringUtil.joinArray(types));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSaveAlarmSettings, params));
    }

    /**
     * The app's name of the type; the platform's for a type the app doesn't know.
     */
    private String getAlarmName(AlarmSettingsEntry.RecordBean bean) {
        // A type with no name of its own in the app gets the unknownAlarm string; the server's
        // name replaces it when one is given.
        int txtId = MarkerIconUtil.getArmTxtIdByType(bean.getAlarmtype());
        if (txtId == R.string.unknownAlarm && !ItStringUtil.isEmpty(bean.getAlarmname())) {
            return bean.getAlarmname();
        }
        return getStrByResId(txtId);
    }

    @Override
    public void onResponse(String data, Call call, Response response, HttpPackageParams params) {
        super.onResponse(data, call, response, params);
        hideProssDialog();
        // Any nonzero code stops here, so a failed save keeps the screen open with the ticks as
        // they were.
        if (HttpUtils.getResultByJson(data) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(data), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlAlarmsettings)) {
            AlarmSettingsEntry entry = mGson.fromJson(data, AlarmSettingsEntry.class);
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            // Both lists are cleared together so their indexes stay aligned if the list arrives a
            // second time.
            mData.clear();
            mNames.clear();
            mData.addAll(entry.getRecord());
            for (int i = 0; i < mData.size(); i++) {
                mNames.add(getAlarmName(mData.get(i)));
                // Only isopen 1 ticks a row; 0 or any other value leaves it unticked.
                adapter.setChecked(i, mData.get(i).getIsopen() == 1);
            }
            adapter.notifyDataSetChanged();
            // Save appears only after the list and its ticks are in place.
            findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        } else if (params.getUrl().equals(Constants.Urls.urlSaveAlarmSettings)) {
            showShortToast(getStrByResId(R.string.saveSuccess));
            // The screen closes only after the server accepts the save.
            finish();
        }
    }
}
