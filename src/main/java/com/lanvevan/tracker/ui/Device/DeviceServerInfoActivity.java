/*
 * Loads a supplier's contact card and fills six text views from it. iniView sends the request
 * right away, with a customer id only when one was given. onResponse shows either the card or the
 * no-data text, depending on whether the reply has a record. Each field is written through
 * setTxtById, which passes the text through ItStringUtil.safeToString.
 */
package com.lanvevan.tracker.ui.Device;

import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.ServerInfoEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The supplier (service provider) of a customer: name, contact, phones, e-mail and address.
 * Extra: "customerId" (long); without it, the logged-in account's supplier.
 */
public class DeviceServerInfoActivity extends BaseActivity {
    /**
     * 0 means the extra is missing.
     */
    private long customerId;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_server_info);
        customerId = getIntent().getLongExtra("customerId", 0);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.serverInfo));
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Left out rather than sent as 0, so the request then carries no customerid at all.
        if (customerId != 0) {
            params.put("customerid", customerId + "");
        }
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMyProviderInfo, params));
    }

    private void setTxtById(int id, String text) {
        ((TextView) findViewById(id)).setText(ItStringUtil.safeToString(text));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // On an error code neither the card nor the no-data text changes, so both keep their
        // layout state.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        // Replies to any other URL are ignored.
        if (!params.getUrl().equals(Constants.Urls.urlMyProviderInfo)) {
            return;
        }
        ServerInfoEntry entry = mGson.fromJson(body, ServerInfoEntry.class);
        // After a successful reply exactly one of the card and the no-data text is visible.
        boolean has = entry != null && entry.getRecord() != null;
        findViewById(R.id.info_content).setVisibility(has ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_service_nodata).setVisibility(has ? View.GONE : View.VISIBLE);
        if (!has) {
            return;
        }
        ServerInfoEntry.RecordBean record = entry.getRecord();
        // Each field is written even when null, through safeToString.
        setTxtById(R.id.tv_name, record.getName());
        setTxtById(R.id.tv_contact, record.getContact());
        setTxtById(R.id.tv_phone, record.getPhone());
        setTxtById(R.id.tv_telephone, record.getTelephone());
        setTxtById(R.id.tv_email, record.getEmail());
        setTxtById(R.id.tv_address, record.getAddress());
    }
}
