/*
 * Shows the renewal records of one customer. iniData reads the customer id from the intent and
 * requests the records. onResponse puts the returned list into mData and refreshes the adapter
 * that iniView built on it.
 */
package com.lanvevan.tracker.ui.simcard;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.SimCardRenewalAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardRenewalEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class SimCardRenewalActivity extends BaseActivity {
    private final String TAG = SimCardRenewalActivity.class.getSimpleName();

    /**
     * Created in iniView and shared with the adapter; after that only its contents change.
     */
    private List<SimCardRenewalEntry.RecordBean> mData = null;
    private SimCardRenewalAdapter adapter = null;
    private long mCustomerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniData() {
        super.iniData();
        // A missing extra gives 0, and that 0 is still sent as "customerid".
        mCustomerId = getIntent().getLongExtra("customerId", 0);
        querySimCardRenewal();
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_renewal);

        TextView title = (TextView) findViewById(R.id.tabs_title);
        title.setText(getString(R.string.simCardRenewal));

        mData = new ArrayList<>();
        adapter = new SimCardRenewalAdapter(mData, this);
        ListView listView = (ListView) findViewById(R.id.listview_sim_card_renewal);
        listView.setAdapter(adapter);
    }

    void querySimCardRenewal() {
        mProssDialog.show();
        HashMap<String, String> map = new HashMap();
        map.put("customerid", "" + mCustomerId);

        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardRenewal, map));
    }

    @Override
    public void onResponse(String tag, Call call, Response response, HttpPackageParams params) {
        super.onResponse(tag, call, response, params);

        // Hidden before the result check, so an error reply also closes it.
        hideProssDialog();

        // A non-zero result code shows the mapped message and leaves the list unchanged.
        if (HttpUtils.getResultByJson(tag) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(tag), this));
            return;
        }

        if (params.getUrl().equals(Constants.Urls.urlSimCardRenewal)) {
            SimCardRenewalEntry d = mGson.fromJson(tag, SimCardRenewalEntry.class);
            // Here the record is itself the list. It replaces the earlier contents in place, so
            // the adapter keeps the same list object.
            if (d != null && d.getRecord() != null) {
                mData.clear();
                mData.addAll(d.getRecord());
                adapter.notifyDataSetChanged();
            }
        }
    }

}
