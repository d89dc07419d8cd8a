/*
 * Shows the SIM-card dashboard for one customer: total and stock counts, up to four renewal
 * entries, and entry points to the card list, sale, recharge, recharge-details and renewal
 * screens. The customer starts as the logged-in one and can be replaced by intent extras. In
 * onResume it is replaced again by the app-wide chosen customer when that customer has a positive
 * id. Each onResume sends the count and renewal requests, and SIM-number searches are sent from
 * the keyboard's search action. All replies arrive in onResponse, which tells them apart by
 * request URL and then redraws or opens the matching SIM screen.
 */
package com.lanvevan.tracker.ui.simcard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SimCardEntry;
import com.lanvevan.tracker.model.SimCardRenewalEntry;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.customer.CustomerTreeActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SimCardActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "SimCardActivity";
    private RelativeLayout rlySimRechargeDetails;
    private TextView tvSimCount;
    private TextView tvSimStock;
    private TextView tvNoRenewal;
    /**
     * Counts drawn by updateUI; they start at 0 and keep their last value when a count reply omits
     * a field.
     */
    private int simCount = 0;
    private int simStock = 0;
    /**
     * Logged-in user's customer id; comparing mCustomerId with it decides whether the
     * recharge-details row is shown.
     */
    private long loginCustomerId;
    private String mCustomerName;
    private long mCustomerId;
    private EditText etSearchSim;
    /**
     * Renewal entries from the latest renewal reply; only the first four are drawn, and the rest
     * are reached through the more-renewal row.
     */
    private List<SimCardRenewalEntry.RecordBean> renewalData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card);
        ((ImageView) findViewById(R.id.tabs_right)).setImageResource(R.drawable.selector_customers);
        findViewById(R.id.tabs_right).setVisibility(View.VISIBLE);

        tvSimCount = findViewById(R.id.tv_count_total_sim_card);
        tvSimStock = findViewById(R.id.tv_count_stock);
        tvNoRenewal = findViewById(R.id.tv_sim_no_renewal);
        rlySimRechargeDetails = findViewById(R.id.rly_sim_card_recharge_details);

        // Each of these views sends its taps to onClick, which picks the target screen by view id.
        setOnClickByView(findViewById(R.id.lly_more_renewal));
        setOnClickByView(findViewById(R.id.rly_sim_card));
        setOnClickByView(findViewById(R.id.rly_sim_card_sale));
        setOnClickByView(findViewById(R.id.rly_sim_card_recharge));
        setOnClickByView(findViewById(R.id.rly_sim_card_recharge_details));
        etSearchSim = findViewById(R.id.et_search_sim);
        initSearchEvent();
    }

    @Override
    protected void iniData() {
        super.iniData();
        // Defaults are the logged-in customer and the generic SIM-card title; a bundle from the
        // launching intent overrides both, and extras missing these keys give 0 and null.
        loginCustomerId = mShareDataUser.getLong("customerid", 0);
        mCustomerId = loginCustomerId;
        mCustomerName = getStrByResId(R.string.simCard);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCustomerId = bundle.getInt("customerId");
            mCustomerName = bundle.getString("customerName");
        }
        // Created here so onResponse can clear and refill the same list that updateRenewalUI
        // reads.
        renewalData = new ArrayList<>();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // A chosen customer with an id above 0 in the app-wide holder wins over the intent and
        // login values on every resume, so a customer chosen while this screen was hidden is
        // picked up on return.
        if (GpsApplication.getInstance().getChoosedCustomer().getCustomerId() > 0) {
            mCustomerId = GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
            mCustomerName = GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
        }
        if (mCustomerId == loginCustomerId) {
            // Recharge details are only shown for the logged-in customer
            rlySimRechargeDetails.setVisibility(View.VISIBLE);
        } else {
            rlySimRechargeDetails.setVisibility(View.GONE);
        }
        TextView titleView = (TextView) findViewById(R.id.tabs_title);
        titleView.setText(mCustomerName);
        // Both requests go out on each resume so that counts and renewals follow the current
        // customer; each reply redraws through updateUI, in whatever order they arrive.
        querySimCardCount();
        querySimCardRenewal();

    }

    @Override
    public void finish() {
        // Resetting the chosen customer to id 0 keeps the next opening of this screen from reusing
        // it, since onResume only adopts ids above 0.
        GpsApplication.getInstance().setChoosedCustomer(0, "");
        super.finish();
    }

    private void initSearchEvent() {
        etSearchSim.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the IME search action starts a lookup; returning true consumes it, and any
                // other action falls through to default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {//点击搜索
                    querySearch();
                    return true;
                }
                return false;
            }
        });
    }

    private void updateUI() {
        // Prefixing an empty string turns the int into its decimal text, because TextView.setText
        // given an int would treat it as a string resource id.
        tvSimCount.setText("" + simCount);
        tvSimStock.setText("" + simStock);
        updateRenewalUI();
    }

    private void updateRenewalUI() {
        LinearLayout llyRenewal1 = (LinearLayout) findViewById(R.id.lly_renewal1);
        LinearLayout llyRenewal2 = (LinearLayout) findViewById(R.id.lly_renewal2);
        LinearLayout llyRenewal3 = (LinearLayout) findViewById(R.id.lly_renewal3);
        LinearLayout llyRenewal4 = (LinearLayout) findViewById(R.id.lly_renewal4);
        LinearLayout llyMoreRenewal = (LinearLayout) findViewById(R.id.lly_more_renewal);
        // Everything starts hidden so that rows from an earlier, longer list do not stay visible
        // after a shorter reply.
        llyRenewal1.setVisibility(View.GONE);
        llyRenewal2.setVisibility(View.GONE);
        llyRenewal3.setVisibility(View.GONE);
        llyRenewal4.setVisibility(View.GONE);
        llyMoreRenewal.setVisibility(View.GONE);
        tvNoRenewal.setVisibility(View.GONE);

        TextView tvRenewalName1 = (TextView) findViewById(R.id.tv_renewal_name1);
        TextView tvRenewalName2 = (TextView) findViewById(R.id.tv_renewal_name2);
        TextView tvRenewalName3 = (TextView) findViewById(R.id.tv_renewal_name3);
        TextView tvRenewalName4 = (TextView) findViewById(R.id.tv_renewal_name4);
        TextView tvRenewal1 = (TextView) findViewById(R.id.tv_renewal1);
        TextView tvRenewal2 = (TextView) findViewById(R.id.tv_renewal2);
        TextView tvRenewal3 = (TextView) findViewById(R.id.tv_renewal3);
        TextView tvRenewal4 = (TextView) findViewById(R.id.tv_renewal4);

        int dataLength = renewalData.size();
        // Index i from 0 to 3 maps to the matching fixed row, and later entries are not drawn. For
        // example, 6 entries show rows 1 to 4 plus the more-renewal row, 3 entries show rows 1 to
        // 3 only, and 0 entries show just the no-renewal text.
        for (int i = 0; i < dataLength; i++) {
            if (i == 0) {
                llyRenewal1.setVisibility(View.VISIBLE);
                tvRenewalName1.setText(renewalData.get(i).getShowname());
                tvRenewal1.setText("" + renewalData.get(i).getAmount());
            } else if (i == 1) {
                llyRenewal2.setVisibility(View.VISIBLE);
                tvRenewalName2.setText(renewalData.get(i).getShowname());
                tvRenewal2.setText("" + renewalData.get(i).getAmount());
            } else if (i == 2) {
                llyRenewal3.setVisibility(View.VISIBLE);
                tvRenewalName3.setText(renewalData.get(i).getShowname());
                tvRenewal3.setText("" + renewalData.get(i).getAmount());
            } else if (i == 3) {
                llyRenewal4.setVisibility(View.VISIBLE);
                tvRenewalName4.setText(renewalData.get(i).getShowname());
                tvRenewal4.setText("" + renewalData.get(i).getAmount());
            }
        }
        if (dataLength > 4)
            llyMoreRenewal.setVisibility(View.VISIBLE);
        if (dataLength == 0) {
            tvNoRenewal.setVisibility(View.VISIBLE);
        }
    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    /**
     * titlebar right listener
     */
    public void onTitleRightListener(View v) {
        gotoViewSubCustomer();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // The sale, recharge and recharge-details screens get no customer; the card list gets the
        // customer id cast to int, and the renewal screen gets it as a long.
        switch (v.getId()) {
            case R.id.tabs_back:
                finish();
                break;
            case R.id.rly_sim_card:
                intent = new Intent(this, SimCardListActivity.class);
                intent.putExtra("customerId", (int) mCustomerId);
                startActivity(intent);
                break;
            case R.id.rly_sim_card_sale:
                intent = new Intent(this, SimCardSaleActivity.class);
                startActivity(intent);

                break;
            case R.id.rly_sim_card_recharge:
                intent = new Intent(this, SimCardRechargeActivity.class);
                startActivity(intent);
                break;
            case R.id.rly_sim_card_recharge_details:
                intent = new Intent(this, SimCardRechargeDetailsActivity.class);
                startActivity(intent);
                break;
            case R.id.lly_more_renewal:
                intent = new Intent(this, SimCardRenewalActivity.class);
                intent.putExtra("customerId", mCustomerId);
                startActivity(intent);
                break;
        }
    }

    private void querySearch() {
        String sn = etSearchSim.getText().toString().trim();
        // An empty or whitespace-only entry is rejected before any request, and the toast fills
        // the {name} placeholder with the SIM-number label.
        if (TextUtils.isEmpty(sn)) {
            showShortToast(getStrByResId(R.string.inputNull).replace("{name}", getStrByResId(R.string.simCardno)));
            return;
        }
        // The dialog is closed in onResponse, which also handles the search reply.
        mProssDialog.show();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("key", sn);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardSearch, hashMap));

    }

    private void querySimCardCount() {
        HashMap<String, String> hashMap = new HashMap<>();
        // The count request names the customer "id", while the renewal request uses "customerid".
        hashMap.put("id", "" + mCustomerId);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardCount, hashMap));
    }

    private void querySimCardRenewal() {
        mProssDialog.show();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("customerid", "" + mCustomerId);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSimCardRenewal, hashMap));
    }

    @Override
    public void onResponse(String response,Call call, Response okHttpResponse,HttpPackageParams httpPackageParams) {
        super.onResponse(response,call, okHttpResponse,httpPackageParams);
        hideProssDialog();
        int errcode = HttpUtils.getResultByJson(response);
        // Any non-zero result code stops here with a toast, so the counts, the renewal list and
        // navigation stay as they were.
        if (errcode != 0) {
            showShortToast(ErrorUtil.getStrByCode(errcode, this));
            return;
        }
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardCount)) {
            try {
                JSONObject object = new JSONObject(response);
                JSONObject recountObj = object.optJSONObject("record");
                if (recountObj != null) {
                    // Each field is read only when present, so a missing key keeps the previous
                    // count; a JSONException is printed and the screen is still redrawn.
                    if (recountObj.has("simcount"))
                        simCount = recountObj.optInt("simcount");
                    if (recountObj.has("stockcount"))
                        simStock = recountObj.optInt("stockcount");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateUI();
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardRenewal)) {//查询续费列表
            SimCardRenewalEntry renewalEntry = mGson.fromJson(response, SimCardRenewalEntry.class);
            // Clearing before adding makes the list mirror only the latest reply.
            renewalData.clear();
            renewalData.addAll(renewalEntry.getRecord());
            updateUI();

        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardSearch)) {
            // A successful search opens the SIM main screen with the msisdn, iccid and id taken
            // from the reply's record.
            SimCardEntry simCardEntry = mGson.fromJson(response, SimCardEntry.class);
            SimCardEntry.RecordBean simInfo = simCardEntry.getRecord();
            Intent intent = new Intent(this, SimCardMainActivity.class);
            intent.putExtra("simcard", simInfo.getMsisdn());
            intent.putExtra("iccid", simInfo.getIccid());
            intent.putExtra("simid", simInfo.getId());
            startActivity(intent);

        }
    }


    /**
     * Builds a tree root from the logged-in account, using its children flag, its id and its
     * device name as the label. It then opens the customer tree in "chooseSubCustomer" mode with
     * tree type "20".
     */
    public void gotoViewSubCustomer() {
        SubCustomerEntry.RecordBean customerEntry = new SubCustomerEntry.RecordBean();
        customerEntry.setHaschild(GpsApplication.getInstance().getAccInfo().getHaschild());
        customerEntry.setCustomerid((int) GpsApplication.getInstance().getAccInfo().getCustomerid());
        customerEntry.setName(GpsApplication.getInstance().getAccInfo().getDevicename());
        Intent intent = new Intent(this, CustomerTreeActivity.class);
        intent.putExtra("bean", customerEntry);
        intent.putExtra("action", "chooseSubCustomer");
        intent.putExtra("treetype", "20");
        startActivity(intent);
    }
}
