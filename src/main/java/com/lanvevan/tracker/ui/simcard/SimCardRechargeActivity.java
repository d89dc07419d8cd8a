/*
 * Collects SIM card numbers, one per line, plus a remark, and submits them as a single recharge
 * request when the title bar's done button is tapped. checkSim turns the text into a
 * comma-separated list and validates each entry; rechargeSimCard posts the request only when
 * checkSim returns something. onResponse reads the order serial number from the reply and opens
 * the success screen with it.
 */
package com.lanvevan.tracker.ui.simcard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * sim卡充值
 */
public class SimCardRechargeActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "SimCardRechargeActivity";

    //提示中的最多sim卡数量
    private final int MAX_SIM = 100;

    private EditText etSims, etRemark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_recharge);
        ((TextView) findViewById(R.id.tabs_title)).setText(R.string.recharge);
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getString(R.string.done));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        setOnClickByView(findViewById(R.id.tabs_right_tv));
        etSims = findViewById(R.id.et_simcards);
        etRemark = findViewById(R.id.et_remark);
        // The hint and tip strings are templates: {NumberName} is replaced by the SIM card number
        // label and {num} by MAX_SIM.
        etSims.setHint(getStrByResId(R.string.oneNOOneLine).replace("{NumberName}", getStrByResId(R.string.simCardno)));
        ((TextView) findViewById(R.id.tv_sim_card_tips)).setText(getStrByResId(R.string.maxNONum).replace("{num}", MAX_SIM + "").replace("{NumberName}", getStrByResId(R.string.simCardno)));
    }

    public void setOnClickByView(View view) {
        // A null view is ignored, so a layout without the button does not crash here.
        if (view == null) {
            return;
        }
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tabs_right_tv:
                rechargeSimCard();
                break;
        }
    }

    /**
     * 充值sim卡
     */
    private void rechargeSimCard() {
        // checkSim returns an empty string after showing its own toast, and in that case nothing
        // is sent.
        String cardNo = checkSim();
        if (TextUtils.isEmpty(cardNo)) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        // cardnos is the comma-separated list built by checkSim; rechargetype is fixed at 1.
        map.put("cardnos", cardNo);
        map.put("rechargetype", "1");
        map.put("remark", etRemark.getText().toString().trim());
        mOkgoUtil.postData(SimCardRechargeActivity.this, new HttpPackageParams(Constants.Urls.urlSimCardRecharge, map));
    }

    @Override
    public void onResponse(String response, Call call, Response response1, HttpPackageParams httpPackageParams) {
        super.onResponse(response, call, response1, httpPackageParams);
        hideProssDialog();
        if (HttpUtils.getResultByJson(response)!=0 ){
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardRecharge)) {
            String orderserialnumber="";
            try {
                // A missing record object or field leaves the serial number empty. Only unparsable
                // JSON throws, and even then the success screen still opens with an empty serial
                // number.
                JSONObject jsonRecord =new JSONObject(response).optJSONObject("record");
                if(jsonRecord!=null){
                    orderserialnumber =jsonRecord.optString("orderserialnumber");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This screen is not finished here, so it stays under the success screen.
            startActivity(new Intent(SimCardRechargeActivity.this, SimCardRechargeSuccessActivity.class).putExtra("orderserialnumber",orderserialnumber));
        }
    }

    /**
     * 检查sim卡号是否合法
     */
    private String checkSim() {
        String sim = etSims.getText().toString().trim();
        if (TextUtils.isEmpty(sim)) {
            showShortToast(getStrByResId(R.string.simcardFormatError));
            return "";
        }
        // Spaces are removed everywhere, including inside a number, so "1234 5678" becomes the
        // single entry "12345678".
        sim = sim.replaceAll(" ", "");
        // Example: "111\n\n222" becomes "111,,222" and then "111,222"; a leading comma is dropped.
        sim = sim.replaceAll("\n", ",").replaceAll(",+", ",").replaceAll("^,", "");
        // Blank lines and doubled commas leave no empty entry.
        String[] sims = sim.split(",");
        // The first entry that fails DeviceUtil.isValidateImei is named in the toast, and the
        // whole submission is refused.
        for (String s : sims) {
            if (!DeviceUtil.isValidateImei(s)) {
                showShortToast(getStrByResId(R.string.simcardFormatError) + ":" + s);
                return "";
            }
        }
        // Returns the normalized string, not the raw field text.
        return sim;
    }
}
