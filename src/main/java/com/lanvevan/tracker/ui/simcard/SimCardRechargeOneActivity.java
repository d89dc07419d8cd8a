/*
 * Shows one SIM card's details and submits a recharge for it. iniData reads the card id from the
 * intent and requests the detail. onResponse stores the returned record in mSimInfo and fills the
 * views through updateUI. The title-bar handler only submits once mSimInfo is set, because the
 * request takes the card number from it. A successful recharge reply opens
 * SimCardRechargeSuccessActivity with the order serial number read from that reply.
 */
package com.lanvevan.tracker.ui.simcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

import org.json.JSONException;
import org.json.JSONObject;

public class SimCardRechargeOneActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = SimCardRechargeOneActivity.class.getSimpleName();

    /**
     * Null until the detail request succeeds; updateUI and onTitleRightTextListener both test it
     * before use.
     */
    private SimCardEntry.RecordBean mSimInfo;
    private long mId;

    private TextView tvSimCard;
    private TextView tvIccid;
    private TextView tvPackageName;
    private TextView tvExpireTime;
    private TextView tvStatus;

    private EditText etRemark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_recharge_one);

        TextView title = (TextView) findViewById(R.id.tabs_title);
        title.setText(R.string.recharge);

        TextView done = (TextView) findViewById(R.id.tabs_right_tv);
        done.setText(getString(R.string.done));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);


        tvSimCard = findViewById(R.id.tv_sim_card);
        tvIccid = findViewById(R.id.tv_sim_iccid);
        tvPackageName = findViewById(R.id.tv_sim_package);
        tvExpireTime = findViewById(R.id.tv_sim_expire_time);
        tvStatus = findViewById(R.id.tv_sim_status);

        etRemark = findViewById(R.id.et_remark);
    }

    @Override
    protected void iniData() {
        super.iniData();
        // A missing extra gives 0, and that 0 is still sent as the id.
        mId = getIntent().getLongExtra("simcardId", 0);
        querySimInfo();
    }

    private void updateUI() {
        if (mSimInfo != null) {
            //设置蜂窝卡号
            tvSimCard.setText(mSimInfo.getMsisdn());
            //设置ICCID
            tvIccid.setText(mSimInfo.getIccid());
            //设置套餐
            tvPackageName.setText(mSimInfo.getPackagename());
            //设置到期时间
            String ex = "";
            // If either timestamp is 0 the label shows "-" instead of a date, so a card with an
            // expiry but no activation time also shows "-".
            if (mSimInfo.getActivetime() == 0 || mSimInfo.getExpiretime() == 0) {
                ex = "-";
            } else {
                ex = ItStringUtil.safeToString(DateUtil.getYMDByLongTime(mSimInfo.getExpiretime(), this));
            }
            tvExpireTime.setText(ex);
            //设置状态
            int index = mSimInfo.getCardstatus();
            tvStatus.setText(getString(Constants.SIM_STATUS_TXT[index]));
            if (index == 0) {
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.success_bg));
            } else if (index == 2) {
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.fail));
            } else if (index == 1) {
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.gray666));
            } else {
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.waiting));
            }
        }
    }

    private void querySimInfo() {
        mProssDialog.show();
        HashMap<String, String> map = new HashMap();
        // The long is sent as decimal text, e.g. 1057 becomes "1057".
        map.put("id", "" + mId);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardDetailById, map));
    }

    private void submitRecharge() {
        mProssDialog.show();
        HashMap<String, String> map = new HashMap();
        // Only this one card number goes in cardnos; rechargetype is a fixed "1" and the remark
        // has its outer whitespace trimmed.
        map.put("cardnos", mSimInfo.getMsisdn());
        map.put("rechargetype", "1");
        map.put("remark", etRemark.getText().toString().trim());
        mOkgoUtil.postData(this, new HttpPackageParams(Constants.Urls.urlSimCardRecharge, map));
    }

    @Override
    public void onResponse(String tag, Call call, Response response, HttpPackageParams params) {
        super.onResponse(tag, call, response, params);

        // The dialog is hidden before the result check, so it also closes on error replies.
        hideProssDialog();

        // getResultByJson reads the result code from the body text. Any non-zero code is turned
        // into a message by ErrorUtil and stops handling for both requests.
        if (HttpUtils.getResultByJson(tag) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(tag), this));
            return;
        }

        // The request URL tells which of the two calls this reply belongs to.
        if (params.getUrl().equals(Constants.Urls.urlSimCardDetailById)) {
            SimCardEntry d = mGson.fromJson(tag, SimCardEntry.class);
            if (d != null && d.getRecord() != null) {
                mSimInfo = d.getRecord();
                updateUI();
            }
        } else if(params.getUrl().equals(Constants.Urls.urlSimCardRecharge)){
            // Stays "" when the reply has no record object or fails to parse; the success screen
            // opens either way.
            String orderserialnumber = "";
            try {
                JSONObject js = new JSONObject(tag);
                JSONObject obj = js.optJSONObject("record");
                if (obj != null) {
                    orderserialnumber = obj.optString("orderserialnumber");
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, SimCardRechargeSuccessActivity.class);
            intent.putExtra("orderserialnumber", orderserialnumber);
            // This screen is not finished, so it stays beneath the success screen.
            startActivity(intent);
        }
    }

    public void setOnClickByView(View view) {
        // A null view is skipped rather than registered.
        if (view == null)
            return;
        else
            view.setOnClickListener(this);
    }

    public void onTitleRightTextListener(View view) {
        // Ignored until the detail has loaded.
        if (mSimInfo == null) {
            return;
        }
        submitRecharge();
    }

    @Override
    public void onClick(View view) {
        // Only the back control is handled here; other views registered with this listener do
        // nothing.
        int id = view.getId();
        if (id == R.id.tabs_back) {
            finish();
        }
    }
}
