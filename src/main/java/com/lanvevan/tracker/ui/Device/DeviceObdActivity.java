/*
 * Shows a device's latest OBD reading across three fragments that are already in the layout, one
 * per tab. iniView adds the tabs, shows the first page through showPage and starts the load. Each
 * tab selection hides every page but the chosen one. onResponse parses the reply by hand to check
 * that record is an object. It then hands one parsed ObdDataEntry to all three fragments, so they
 * show the same reading.
 */
package com.lanvevan.tracker.ui.Device;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.ObdDataEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The last OBD data of one device in three tabs: working data, trouble codes and PID values.
 * Extras: "deviceid" (int) and "devicename"; without them, the device opened last. The title's
 * right text loads the data again.
 */
public class DeviceObdActivity extends BaseActivity {
    /**
     * Fragment container ids in tab order: tab position i shows PAGES[i].
     */
    private static final int[] PAGES = {R.id.fragmentworkingdata, R.id.fragmentdtc, R.id.fragmentpid};
    /**
     * Read from an int extra but kept as a long; 0 means the extra is missing.
     */
    private long deviceId;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_device_obd);
        deviceId = getIntent().getIntExtra("deviceid", 0);
        // Falls back to the logged-in account's device only when the extra is missing and account
        // info exists; otherwise "0" is sent.
        if (deviceId == 0 && GpsApplication.getInstance().getAccInfo() != null) {
            deviceId = GpsApplication.getInstance().getAccInfo().getDeviceid();
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.obdData));
        ((TextView) findViewById(R.id.tv_devicename)).setText(ItStringUtil.safeToString(getIntent().getStringExtra("devicename")));
        TextView refresh = findViewById(R.id.tabs_right_tv);
        refresh.setText(getStrByResId(R.string.refresh));
        refresh.setVisibility(View.VISIBLE);
        TabLayout tabs = findViewById(R.id.obd_tablayout);
        tabs.addTab(tabs.newTab().setText(R.string.workingData));
        tabs.addTab(tabs.newTab().setText(R.string.dtc));
        tabs.addTab(tabs.newTab().setText(R.string.pid));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position matches the index into PAGES because the tabs are added in the
                // same order.
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Called directly because adding the first tab selects it before the listener is attached,
        // so onTabSelected never fires for it.
        showPage(0);
        loadObdData();
    }

    private void showPage(int index) {
        // All pages are shown or hidden in one transaction, so only the chosen page is visible
        // afterwards.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < PAGES.length; i++) {
            Fragment page = getSupportFragmentManager().findFragmentById(PAGES[i]);
            if (i == index) {
                transaction.show(page);
            } else {
                transaction.hide(page);
            }
        }
        // commitNow applies the change before returning, so the visible page is settled at once.
        transaction.commitNow();
    }

    /** The title's right text. */
    public void onTitleRightTextListener(View view) {
        loadObdData();
    }

    private void loadObdData() {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlGetObdData, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // On an error code the fragments keep their previous entry.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlGetObdData)) {
            JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
            // A missing or non-object record, such as a JSON null, shows the empty text and leaves
            // the fragments unchanged.
            if (!reply.has("record") || !reply.get("record").isJsonObject()) {
                findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                return;
            }
            // Hidden again so an earlier empty reply doesn't leave the text over new data.
            findViewById(R.id.tv_empty).setVisibility(View.GONE);
            // Parsed from the record element itself, so ObdDataEntry maps the record's fields
            // rather than the whole reply.
            ObdDataEntry entry = mGson.fromJson(reply.get("record"), ObdDataEntry.class);
            // Every fragment in PAGES must be a BaseFragment, or this cast throws.
            for (int page : PAGES) {
                ((BaseFragment) getSupportFragmentManager().findFragmentById(page)).setObdEntry(entry);
            }
        }
    }
}
