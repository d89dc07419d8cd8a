/*
 * Loads one SIM card's details by the id in the "simcardId" extra, shows them in display fields,
 * lets the user copy the card number or ICCID, and saves an edited remark. onCreate reads the id
 * and builds the view, and building the view sends the detail request. onResponse tells the detail
 * reply from the edit reply by URL. The parsed record in mSimInfo feeds both upDateUI and the copy
 * actions, which do nothing until it is set. A successful save returns RESULT_OK with the
 * launching intent and closes the screen.
 */
package com.lanvevan.tracker.ui.simcard;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SimCardEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class SimCardDetailActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "SimCardDetailActivity";
    private EditText mRemark;
    /**
     * Record from the last successful detail reply; null until then.
     */
    private SimCardEntry.RecordBean mSimInfo;
    /**
     * 0 when the extra is absent, in which case no detail request is sent.
     */
    private long simId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        simId = getIntent().getLongExtra("simcardId", 0);
        iniView();
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_detail);
        TextView titleView = (TextView) findViewById(R.id.tabs_title);
        titleView.setText(R.string.detail);
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getString(R.string.save));
        ((TextView) findViewById(R.id.tabs_right_tv)).setVisibility(View.VISIBLE);
        mRemark = (EditText) findViewById(R.id.et_remark);

        setOnClickByView(findViewById(R.id.rly_cardno));
        setOnClickByView(findViewById(R.id.rly_iccid));
        querySimDetailInfo();

    }

    /**
     * 查询sim 详情
     */
    private void querySimDetailInfo() {
        // With no id there is nothing to fetch, so the fields keep their layout defaults and
        // copying stays disabled.
        if (simId == 0)
            return;
        mProssDialog.show();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", ItStringUtil.safeToString(Long.valueOf(simId)));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardDetail, hashMap));
    }

    private void queryEditSimInfo(String remark) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", "" + simId);
        hashMap.put("remark", remark);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardEdit, hashMap));
    }

    public void onTitleRightTextListener(View v) {
        // The trimmed remark is sent as it is, even when empty, together with the current simId.
        String remark = mRemark.getText().toString().trim();
        mProssDialog.show();
        queryEditSimInfo(remark);
    }

    @Override
    public void onResponse(String response, Call call, Response okHttpResponse, final HttpPackageParams httpPackageParams) {
        super.onResponse(response, call, okHttpResponse, httpPackageParams);
        hideProssDialog();
        int errcode = HttpUtils.getResultByJson(response);
        if (errcode != 0) {
            showShortToast(ErrorUtil.getStrByCode(errcode, this));
            return;
        }
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardDetail)) {
            Log.i(TAG, response);
            SimCardEntry recordEntry = mGson.fromJson(response, SimCardEntry.class);
            // A reply that parses to no record leaves mSimInfo and the fields unchanged.
            if (recordEntry != null && recordEntry.getRecord() != null) {
                mSimInfo = recordEntry.getRecord();

                upDateUI();
            }
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardEdit)) {
            GpsApplication.mHasRefreshMo = 0;
            showShortToast(getStrByResId(R.string.saveSuccess));
            // The caller receives RESULT_OK with its own launching intent back as data.
            setResult(RESULT_OK, getIntent());
            finish();

        }
    }

    private void upDateUI() {
        if (mSimInfo != null) {
            setTxtById(R.id.tv_simcard, ItStringUtil.safeToString(mSimInfo.getCardno()));
            setTxtById(R.id.tv_iccid, ItStringUtil.safeToString(mSimInfo.getIccid()));
            setTxtById(R.id.tv_package_name, ItStringUtil.safeToString(mSimInfo.getPkgname()));
            // The status text comes from using cardstatus as an index into
            // Constants.SIM_STATUS_TXT.
            setTxtById(R.id.tv_sim_status, getString(Constants.SIM_STATUS_TXT[mSimInfo.getCardstatus()]));
            setTxtById(R.id.tv_imei, ItStringUtil.safeToString(mSimInfo.getDeviceimei()));
            setTxtById(R.id.tv_flow_size, ItStringUtil.safeToString(Double.valueOf(mSimInfo.getPackageflow())));
            setTxtById(R.id.tv_flow_used, ItStringUtil.safeToString(Double.valueOf(mSimInfo.getUsedflow())));
            setTxtById(R.id.tv_flow_remain, ItStringUtil.safeToString(Double.valueOf(mSimInfo.getRemainderflow())));
            long factorytime = mSimInfo.getFactorytime();
            // Zero timestamps mean the value is unset. No factory time shows "-", no activation
            // time shows the inactive label, and the expiry date appears only when both activation
            // and expiry times are non-zero, otherwise "-".
            setTxtById(R.id.tv_factory, factorytime == 0 ? "-" : ItStringUtil.safeToString(DateUtil.getYMDByLongTime(mSimInfo.getFactorytime(), this)));
            setTxtById(R.id.tv_activation, mSimInfo.getActivetime() == 0 ? getStrByResId(R.string.inactive) : ItStringUtil.safeToString(DateUtil.getYMDByLongTime(mSimInfo.getActivetime(), this)));
            setTxtById(R.id.tv_expiration, mSimInfo.getActivetime() == 0 || mSimInfo.getExpiretime() == 0 ? "-" : ItStringUtil.safeToString(DateUtil.getYMDByLongTime(mSimInfo.getExpiretime(), this)));
            setTxtById(R.id.tv_apn, ItStringUtil.safeToString(mSimInfo.getApn()));
            mRemark.setText(ItStringUtil.safeToString(mSimInfo.getRemark()));
        }
    }

    void setTxtById(int resId, String content) {
        TextView view = (TextView) findViewById(resId);
        // A view id missing from the layout is skipped, so that value is simply not shown.
        if (view != null) {
            view.setText(ItStringUtil.safeToString(content));
        }

    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Details not loaded yet, nothing to copy
        if (mSimInfo == null)
            return;
        int id = v.getId();
        switch (id) {
            case R.id.rly_cardno:
                CommonUtils.setClipboard(this, ItStringUtil.safeToString(mSimInfo.getCardno()));
                showShortToast(getStrByResId(R.string.clipboard));
                break;
            case R.id.rly_iccid:
                CommonUtils.setClipboard(this, ItStringUtil.safeToString(mSimInfo.getIccid()));
                showShortToast(getStrByResId(R.string.clipboard));
                break;
        }
    }
}
