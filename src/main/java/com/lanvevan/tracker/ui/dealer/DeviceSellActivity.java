/*
 * Sells one device, looked up by IMEI, to a customer chosen from the customer tree. iniView shows
 * the IMEI, starts the lookup and resets the application-wide chosen customer. onResume reads that
 * customer back each time the screen returns, which is how the pick made in
 * CustomerTreeChooseActivity arrives here. The detail reply in onResponse supplies deviceId, the
 * shown fields and the device's existing user expiry, which the date picker may change.
 * querySellDevice checks device, customer and expiry before posting, and finish clears the chosen
 * customer again.
 */
package com.lanvevan.tracker.ui.dealer;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DeviceEntry;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 给用户填充数据信息,并且销售设备
 */
public class DeviceSellActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceSellActivity";
    public View mTabsBackView;
    private TextView tvDeviceName, tvDeviceType, tvUserDue, tvTargetCustomer;
    private EditText etSimcard, etRemark;
    /**
     * Zero means not loaded or not chosen, and querySellDevice refuses to submit while either is
     * zero.
     */
    private long deviceId = 0,targetCustomerId=0;

    private String imei;

    /**
     * Starts as the device's existing distributor time from the detail reply rather than a
     * computed date. The picker may replace it.
     */
    private Date distributorDate;

    private LinearLayout llyDeviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the IMEI is taken from the intent, and it is read before super.onCreate.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imei = extras.getString("imei", "");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniData() {
        super.iniData();
    }

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_sell);
        ((TextView) this.findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.sale));
        mTabsBackView = this.findViewById(R.id.tabs_back);
        setOnClickByView(mTabsBackView);
        ((TextView) this.findViewById(R.id.tabs_right_tv)).setText(getString(R.string.done));
        this.findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        setOnClickByView(this.findViewById(R.id.tabs_right_tv));
        setOnClickByView(this.findViewById(R.id.rly_targetcustomer));
        setOnClickByView(this.findViewById(R.id.rly_userdue));

        TextView tvImei = findViewById(R.id.tv_imei);
        etSimcard = findViewById(R.id.et_simcard);
        etRemark = findViewById(R.id.et_remark);
        tvTargetCustomer=findViewById(R.id.tv_target_customername);
        tvDeviceType = findViewById(R.id.tv_devicetype);
        tvDeviceName = findViewById(R.id.tv_devicename);
        tvUserDue = findViewById(R.id.tv_userdue);

        llyDeviceInfo = findViewById(R.id.lly_deviceinfo);
        llyDeviceInfo.setVisibility(View.GONE);
        // With an IMEI from the intent the lookup starts at once. Otherwise the device panel stays
        // hidden.
        if (!TextUtils.isEmpty(imei)) {
            tvImei.setText(imei);
        }
        if (!TextUtils.isEmpty(imei)) {
            queryDetailByImei(imei);
        }

        // Resets the shared choice so a customer picked on an earlier visit is not reused.
        // onResume then reads id 0 and an empty name until a new pick is made.
        GpsApplication.getInstance().setChoosedCustomer(0,"");
    }

    public void setOnClickByView(View t) {
        t.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The customer picked in CustomerTreeChooseActivity is read from GpsApplication rather
        // than from an activity result, so this runs every time the screen comes back into view.
        targetCustomerId=GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
        String targetName=GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
        tvTargetCustomer.setText(targetName);
    }

    @Override
    public void onResponse(String response, Call call, Response urllibResponse, HttpPackageParams params) {
        super.onResponse(response, call, urllibResponse, params);
        hideProssDialog();
        // Any non-zero result code ends handling with a localized error toast for both requests.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlDeviceDetailByImei)) {//通过imei查询设备信息
            DeviceEntry entry = mGson.fromJson(response, DeviceEntry.class);
            if (entry != null && entry.getRecord() != null) {
                llyDeviceInfo.setVisibility(View.VISIBLE);//显示数据

                tvDeviceName.setText(ItStringUtil.safeToString(entry.getRecord().getName()));
                tvDeviceType.setText(ItStringUtil.safeToString(entry.getRecord().getDevicetype()));
                // distributortime is epoch milliseconds. It is both shown here and kept below as
                // the default expiry to submit.
                tvUserDue.setText(ItStringUtil.safeToString(DateUtil.getYMDByLongTime(entry.getRecord().getDistributortime(), this)));
                // The SIM number is editable, and whatever the field holds at submit time is sent.
                etSimcard.setText(ItStringUtil.safeToString(entry.getRecord().getSimcard()));

                deviceId = entry.getRecord().getId();
                distributorDate = new Date(entry.getRecord().getDistributortime());
            }

        } else if (params.getUrl().equals(Constants.Urls.urlSellDevice)) {
            // A successful sale flags the home screen for reload and closes this screen. The
            // finish override also clears the chosen customer.
            GpsApplication.getInstance().needRefreshHome = true;
            showShortToast(getStrByResId(R.string.success));
            finish();
        }
    }

    /**
     * Hides the panel but keeps its space, and zeroes deviceId so nothing can be sold until
     * another lookup fills it. The chosen customer and the user-expiry text are left unchanged.
     */
    private void clearUI() {
        llyDeviceInfo.setVisibility(View.INVISIBLE);
        tvDeviceName.setText("");
        tvDeviceType.setText("");
        etSimcard.setText("");
        deviceId = 0;
        distributorDate = null;
    }

    /**
     * 通过imei查询设备
     */
    private void queryDetailByImei(String imei) {
        // An empty IMEI is ignored silently, and no digits-only check is made here.
        if(TextUtils.isEmpty(imei)){
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("imei", imei);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceDetailByImei, params));
    }

    /**
     * 执行销售操作
     */
    private void querySellDevice() {
        // deviceId becomes non-zero only in the detail reply, which also sets distributorDate, so
        // the expiry check below has a value.
        if (deviceId == 0) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return;
        }
        if (targetCustomerId == 0) {
            showShortToast(getStrByResId(R.string.selectCustomer));
            return;
        }
        // Rejects a user expiry in the past. Picked dates end at 23:59:59, so choosing today still
        // passes.
        if(distributorDate.getTime()<System.currentTimeMillis()){
            showShortToast(getStrByResId(R.string.erroruserdue));//经销商到期时间必须大于当前时间
            return;
        }

        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // A single id is sent under the plural key deviceids. Every value is sent as a string,
        // with distributortime in epoch milliseconds.
        params.put("deviceids", "" + deviceId);
        params.put("customerid", "" + targetCustomerId);
        params.put("distributortime", "" + distributorDate.getTime());
        params.put("remark", ItStringUtil.safeToString(etRemark.getText().toString().trim()));
        params.put("simcard", etSimcard.getText().toString().trim());

        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSellDevice, params));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabs_back:
                finish();
                break;
            case R.id.tabs_right_tv://确定提交
                querySellDevice();
                break;
            case R.id.rly_targetcustomer:
                // Builds the root node for the tree picker from the logged-in account: whether it
                // has children, its customer id narrowed to int, and its device name as the node
                // name.
                SubCustomerEntry.RecordBean treeNode = new SubCustomerEntry.RecordBean();
                treeNode.setHaschild(GpsApplication.getInstance().getLoginAccountInfo().getHaschild());
                treeNode.setCustomerid((int) GpsApplication.getInstance().getLoginAccountInfo().getCustomerid());
                treeNode.setName(GpsApplication.getInstance().getLoginAccountInfo().getDevicename());
                Intent intent = new Intent(this, CustomerTreeChooseActivity.class);
                intent.putExtra("bean", treeNode);
                // Started without a result callback, because the choice comes back through
                // onResume.
                startActivity(intent);
                break;
            case R.id.rly_userdue:
                inputDate();
                break;
            default:
                break;

        }
    }

    private void inputDate() {
        Calendar mCalendar = Calendar.getInstance();
        // The picker opens on the current user expiry, or on today if none is set yet.
        if (distributorDate != null) {
            mCalendar.setTime(distributorDate);
        }
        DatePickerDialog mDatePicker = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // The picked day is pinned to 23:59:59 so the whole day counts. DatePicker months
                // are zero-based like Calendar.MONTH, so they pass straight through.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);

                tvUserDue.setText(DateUtil.getYMDByLongTime(calendar.getTimeInMillis(), DeviceSellActivity.this));
                distributorDate = calendar.getTime();
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        mDatePicker.setTitle(getStrByResId(R.string.userEnd));
        mDatePicker.show();
    }

    @Override
    public void finish() {
        // Clearing here covers both ways of leaving this screen, the back button and a successful
        // sale, so the next visit starts with no customer.
        GpsApplication.getInstance().setChoosedCustomer(0,"");//清除已选客户
        super.finish();
    }
}
