/*
 * Lists TimezoneUtil.TIMEZONES as display names in array order, so a row position is also the
 * array index. The stored offset, if it equals an entry, is ticked and scrolled to. A tap sends
 * that offset and keeps it in mChosenTimezone, so that onResponse writes it to local settings only
 * after the server accepts it.
 */
package com.lanvevan.tracker.ui.customer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CheckOptionAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.utils.TimezoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The account's time zone: the UTC offsets, the stored one ticked. A tap sends the offset
 * (edittimezone, minutes east of UTC); once the server has it, it is stored and the screen closes.
 */
public class TimezoneSettingActivity extends BaseActivity {

    private CheckOptionAdapter adapter;
    /**
     * Set on each tap before sending, so it holds the last tapped offset if several requests are
     * in flight.
     */
    private int mChosenTimezone;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_timezone_list);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.timeZone));
        List<String> names = new ArrayList<>();
        // Stays -1 when the stored offset equals no entry; then nothing is ticked and the list
        // stays at the top.
        int current = -1;
        int userTimezone = SettingsUtil.getUserTimezone(mShareData);
        for (int i = 0; i < TimezoneUtil.TIMEZONES.length; i++) {
            names.add(TimezoneUtil.getTimezoneDesplay(TimezoneUtil.TIMEZONES[i]));
            // Exact int match; for example a stored 480 (UTC+8, in minutes east) ticks the entry
            // whose value is 480.
            if (TimezoneUtil.TIMEZONES[i] == userTimezone) {
                current = i;
            }
        }
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter = new CheckOptionAdapter(names, this));
        if (current >= 0) {
            adapter.setSingleChecked(current);
            // Scrolls so the ticked row is on screen.
            listView.setSelection(current);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveTimezone(TimezoneUtil.TIMEZONES[position]);
            }
        });
    }

    private void saveTimezone(int minutes) {
        mChosenTimezone = minutes;
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Sent as a decimal string, for example -300 becomes "-300".
        params.put("timezone", String.valueOf(minutes));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlEditTimezone, params));
    }

    @Override
    public void onResponse(String data, Call call, Response response, HttpPackageParams params) {
        super.onResponse(data, call, response, params);
        hideProssDialog();
        // On an error the stored offset is unchanged and the screen stays open for another choice.
        if (HttpUtils.getResultByJson(data) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(data), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlEditTimezone)) {
            // The local setting changes only after the server accepted the offset.
            SettingsUtil.setUserTimezone(mShareData, mChosenTimezone);
            showShortToast(getStrByResId(R.string.saveSuccess));
            finish();
        }
    }
}
