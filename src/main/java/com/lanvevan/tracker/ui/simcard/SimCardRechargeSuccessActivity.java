/*
 * Lists the items of one recharge order after a recharge succeeds. iniData takes the order serial
 * number from the intent and requests the first page of details. onResponse replaces the list
 * contents and tells the adapter to redraw. The two buttons either close the screen or move on to
 * SimCardRechargeDetailsActivity.
 */
package com.lanvevan.tracker.ui.simcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.SimCardRechargeSuccessAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardRechargeDetailEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class SimCardRechargeSuccessActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = SimCardRechargeSuccessActivity.class.getSimpleName();

    /**
     * start and count never change here, so only the first 100 entries are requested.
     */
    private int start = 0;
    private int count = 100;
    private List<SimCardRechargeDetailEntry.ListBean> mData = null;
    private String orderserialnumber;
    private SimCardRechargeSuccessAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_recharge_success);

        TextView title = (TextView) findViewById(R.id.tabs_title);
        title.setText(getString(R.string.success));

        mData = new ArrayList<>();
        adapter = new SimCardRechargeSuccessAdapter(mData, this);
        ListView listView = (ListView)findViewById(R.id.listview_sim_recharge_success);
        listView.setAdapter(adapter);

        setOnClickByView(findViewById(R.id.btn_continue));
        setOnClickByView(findViewById(R.id.btn_check_progress));

    }

    @Override
    protected void iniData() {
        super.iniData();
        // May be "" when the previous screen found no serial number; it is sent as received.
        orderserialnumber = getIntent().getStringExtra("orderserialnumber");
        queryRechargeDetails();
    }

    private void queryRechargeDetails() {
        mProssDialog.show();
        HashMap<String, String> map = new HashMap();
        map.put("start", "" + start);
        map.put("count", "" + count);
        map.put("orderserialnumber", orderserialnumber);

        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardRechargeDetails, map));
    }

    @Override
    public void onResponse(String tag, Call call, Response response, HttpPackageParams params) {
        super.onResponse(tag, call, response, params);

        hideProssDialog();

        // A non-zero result code shows the mapped error and leaves the current list as it is.
        if (HttpUtils.getResultByJson(tag) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(tag), this));
            return;
        }

        if (params.getUrl().equals(Constants.Urls.urlSimCardRechargeDetails)) {
            SimCardRechargeDetailEntry d = mGson.fromJson(tag, SimCardRechargeDetailEntry.class);
            if (d != null && d.getRecord() != null) {
                // The list is cleared and refilled rather than replaced, so the list object given
                // to the adapter in iniView is the one that changes.
                mData.clear();
                mData.addAll(d.getRecord().getList());
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void setOnClickByView(View view) {
        // There is no null check here, so both buttons must exist in the layout.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tabs_back || id == R.id.btn_continue) {
            finish();
        } else if (id == R.id.btn_check_progress) {
            Intent intent = new Intent(this, SimCardRechargeDetailsActivity.class);
            startActivity(intent);
            // Finishing after starting the detail screen means Back from that screen does not
            // return here.
            finish();
        }
    }
}
