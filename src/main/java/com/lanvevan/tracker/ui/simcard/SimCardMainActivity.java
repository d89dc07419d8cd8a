/*
 * Shows one SIM card and opens its detail, recharge and sale screens. iniData reads the number,
 * ICCID and id from the extras. iniView sets the layout and shows the number and ICCID. Each
 * onResume asks the server for the card by mSimId, and the reply fills in the package, status and
 * expiry. The detail and recharge screens receive the id, and the sale screen receives the card
 * number.
 */
package com.lanvevan.tracker.ui.simcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * One SIM card, opened from the SIM home's search and from the SIM list: its number and ICCID
 * (from the extras), its package, status and expiry (from the server, again on each return, so a
 * recharge shows at once), and the way to its details, a recharge and a sale.
 */
public class SimCardMainActivity extends BaseActivity implements View.OnClickListener {
    private String mSimCard;
    private String mIccid;
    private long mSimId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniData() {
        super.iniData();
        mSimCard = getIntent().getStringExtra("simcard");
        mIccid = getIntent().getStringExtra("iccid");
        // A missing extra gives 0, which is sent as the id of the detail request.
        mSimId = getIntent().getLongExtra("simid", 0);
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_main);
        ((TextView) findViewById(R.id.tabs_title)).setText(R.string.simCard);
        ((TextView) findViewById(R.id.tv_simcard)).setText(ItStringUtil.safeToString(mSimCard));
        ((TextView) findViewById(R.id.tv_sim_iccid)).setText(ItStringUtil.safeToString(mIccid));
        findViewById(R.id.rly_sim_detail).setOnClickListener(this);
        findViewById(R.id.rly_sim_recharge).setOnClickListener(this);
        findViewById(R.id.rly_sim_sale).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return, so the package, status and expiry are fetched again after any
        // screen opened from here closes.
        querySimInfo();
    }

    private void querySimInfo() {
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("id", "" + mSimId);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardDetailById, map));
    }

    @Override
    public void onResponse(String response, Call call, Response okHttpResponse, HttpPackageParams params) {
        super.onResponse(response, call, okHttpResponse, params);
        hideProssDialog();
        int errcode = HttpUtils.getResultByJson(response);
        // A nonzero code shows its message and leaves the previously shown values on screen.
        if (errcode != 0) {
            showShortToast(ErrorUtil.getStrByCode(errcode, this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlSimCardDetailById)) {
            SimCardEntry entry = mGson.fromJson(response, SimCardEntry.class);
            if (entry != null && entry.getRecord() != null) {
                SimCardEntry.RecordBean sim = entry.getRecord();
                ((TextView) findViewById(R.id.tv_sim_package)).setText(ItStringUtil.safeToString(sim.getPackagename()));
                // cardstatus indexes SIM_STATUS_TXT. A value below 0 or past the array's end, such
                // as -1, shows a dash instead of failing. The expiry also shows a dash when
                // activetime or expiretime is 0, so a card with an expiry but an activetime of 0
                // shows a dash.
                int status = sim.getCardstatus();
                ((TextView) findViewById(R.id.tv_sim_status)).setText(status >= 0 && status < Constants.SIM_STATUS_TXT.length
                        ? getString(Constants.SIM_STATUS_TXT[status]) : "-");
                ((TextView) findViewById(R.id.tv_sim_expire_time)).setText(sim.getActivetime() == 0 || sim.getExpiretime() == 0
                        ? "-" : DateUtil.getYMDByLongTime(sim.getExpiretime(), this));
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rly_sim_detail) {
            // Detail and recharge take the numeric id as simcardId; the sale screen below takes
            // the number as cardno.
            startActivity(new Intent(this, SimCardDetailActivity.class).putExtra("simcardId", mSimId));
        } else if (id == R.id.rly_sim_recharge) {
            startActivity(new Intent(this, SimCardRechargeOneActivity.class).putExtra("simcardId", mSimId));
        } else if (id == R.id.rly_sim_sale) {
            startActivity(new Intent(this, SimCardSaleActivity.class).putExtra("cardno", mSimCard));
        }
    }
}
