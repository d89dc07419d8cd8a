/*
 * Recharges one device found by IMEI. It looks the device up, previews the new platform and user
 * expiry dates, lets the user change the card type and the user expiry, and then submits the
 * recharge. The IMEI comes from the launching intent, and iniView shows it and sends the detail
 * request when it is present. Both server replies come back through onResponse, which tells them
 * apart by URL. The detail reply fills entry, deviceId, isLifelongDevice and distributorDate,
 * which the card-type dialog, the date picker and queryDoRecharge then read or overwrite.
 */
package com.lanvevan.tracker.ui.dealer;

import android.app.DatePickerDialog;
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
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.dialog.CardRechargeDialog;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 设备充值的界面
 */
public class DeviceRechargeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceRechargeActivity";
    public View mTabsBackView;

    private TextView tvTargetName, tvPlatformDue, tvUserDue, tvCardType, tvImei;
    /**
     * Zero means no device is loaded. It is set from the detail reply and checked before
     * submitting, so a recharge can only be sent after a successful lookup.
     */
    private long deviceId = 0;

    private EditText etRemark;
    /**
     * User (distributor) expiry sent as distributortime. It starts as the computed after-recharge
     * date and may then be replaced by the card-type choice or the date picker.
     */
    private Date distributorDate;

    private String imei;
    /**
     * Last device detail reply. The success message and the annual-card recalculation dereference
     * its record, so both depend on a lookup having succeeded first.
     */
    private DeviceEntry entry;
    private LinearLayout llyDeviceInfo;
    /**
     * Card type passed in the intent, defaulting to 2, which showCardName labels as the annual
     * card. clearUI resets cardType back to this value.
     */
    private int initCardType = 2;
    private TextView tvPlatformDueAfter;
    /**
     * True when the loaded record's lifelong flag is 1. It makes calcAfterRechargePlatformTime
     * return LIFELONG_TIME whatever card type is chosen.
     */
    private boolean isLifelongDevice;
    /**
     * 需要提交的卡片类型
     */
    private int cardType = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so imei and cardType already hold their values
        // when the base class's creation runs.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imei = extras.getString("imei", "");
            initCardType = extras.getInt("cardtype", 2);

        }
        cardType = initCardType;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniData() {
        super.iniData();
    }

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_recharge);
        ((TextView) this.findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.recharge));
        mTabsBackView = this.findViewById(R.id.tabs_back);
        setOnClickByView(mTabsBackView);
        ((TextView) this.findViewById(R.id.tabs_right_tv)).setText(getString(R.string.done));
        this.findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        setOnClickByView(this.findViewById(R.id.tabs_right));
        setOnClickByView(this.findViewById(R.id.rly_userdue));
        setOnClickByView(this.findViewById(R.id.rly_cardtype));
        tvImei = findViewById(R.id.tv_imei);
        ((TextView) findViewById(R.id.tv_label_platformtimeafter)).setText(String.format("%s(%s)", getStrByResId(R.string.platformEnd), getStrByResId(R.string.rechargeAfter)));
        tvPlatformDueAfter = findViewById(R.id.tv_platformdue_after);
        etRemark = findViewById(R.id.et_remark);
        tvTargetName = findViewById(R.id.tv_targetname);
        tvCardType = findViewById(R.id.tv_cardtype);
        tvUserDue = findViewById(R.id.tv_userdue);
        tvPlatformDue = findViewById(R.id.tv_duto);
        llyDeviceInfo = findViewById(R.id.lly_deviceinfo);
        llyDeviceInfo.setVisibility(View.GONE);
        // With an IMEI from the intent the lookup starts at once. Without one no request is made
        // and the device panel stays hidden.
        if (!TextUtils.isEmpty(imei)) {
            tvImei.setText(imei);
        }
        if (!TextUtils.isEmpty(imei)) {
            queryDetailByImei();
        }

        // Labels the card type from the intent value before any reply arrives.
        showCardName();
    }

    public void setOnClickByView(View t) {
        t.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResponse(String response, Call call, Response urllibResponse, HttpPackageParams params) {
        super.onResponse(response, call, urllibResponse, params);
        hideProssDialog();
        // For both requests, a non-zero result code ends handling here with a localized error
        // toast. The progress dialog has already been hidden above.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlDeviceDetailByImei)) {//通过imei查询设备信息
            entry = mGson.fromJson(response, DeviceEntry.class);
            if (entry != null && entry.getRecord() != null) {
                llyDeviceInfo.setVisibility(View.VISIBLE);//显示数据

                tvTargetName.setText(ItStringUtil.safeToString(entry.getRecord().getName()));
                // plattime is epoch milliseconds of the device's current platform expiry.
                Date due = new Date(entry.getRecord().getPlattime());
                tvPlatformDue.setText(ItStringUtil.safeToString(DateUtil.getYMDByDateTime(due, this)));

                isLifelongDevice = entry.getRecord().getLifelong() == 1;
                // The preview, the user-expiry field and distributorDate all start from this one
                // computed date. So submitting without edits sends the platform's new expiry as
                // the user expiry.
                Date afterDate = calcAfterRechargePlatformTime(due, isLifelongDevice);
                tvPlatformDueAfter.setText(DateUtil.getYMDByDateTime(afterDate, this));
                deviceId = entry.getRecord().getId();
                this.distributorDate = afterDate;
                tvUserDue.setText(DateUtil.getYMDByDateTime(afterDate, this));
                showCardName();
            }

        } else if (params.getUrl().equals(Constants.Urls.urlRecharge)) {
            //充值返回成功
            GpsApplication.getInstance().needRefreshHome = true;
            String msg = String.format("%s:%s", getStrByResId(R.string.imei), imei);
            msg += String.format("\n%s:%s", getStrByResId(R.string.targetName), entry.getRecord().getName());
            msg += String.format("\n%s:%s", getStrByResId(R.string.cardType), ItStringUtil.getCardDescription(this, cardType));
            msg += String.format("\n%s:%s", getStrByResId(R.string.userEnd), DateUtil.getYMDByDateTime(distributorDate, this));

            new CustomDialog(this).setTitle(getString(R.string.success)).setLeftBtnGone().setContent(msg).showDialog();
        }
    }

    /**
     * @param oldPlatformTime 充值之前的日期
     * @param isLifeLong      是否终身设备
     * @return 充值之后的平台到期时间
     */
    private Date calcAfterRechargePlatformTime(Date oldPlatformTime, boolean isLifeLong) {
        // Lifelong devices always map to the shared LIFELONG_TIME constant, whatever their old
        // date.
        if (isLifeLong) {
            return Constants.LIFELONG_TIME;
        } else {
            Date now = new Date();
            Calendar calendar = Calendar.getInstance();
            // Extends by one year from whichever is later, now or the old expiry, so unused days
            // on an unexpired period are kept. Example: expired three months ago gives one year
            // from today, while expiring in two months gives fourteen months from today.
            if (now.after(oldPlatformTime)) {
                calendar.setTime(new Date());
            } else {
                calendar.setTime(oldPlatformTime);
            }
            calendar.add(Calendar.YEAR, 1);
            return calendar.getTime();
        }
    }

    /**
     * Returns the form to its pre-lookup state. The panel becomes INVISIBLE rather than GONE, so
     * it keeps its layout space. Zeroing deviceId blocks submission until another lookup succeeds.
     */
    private void clearUI() {
        llyDeviceInfo.setVisibility(View.INVISIBLE);
        tvTargetName.setText("");
        showCardName();
        tvUserDue.setText("");
        tvPlatformDue.setText("");
        deviceId = 0;
        distributorDate = null;
        cardType = initCardType;
        showCardName();
    }

    /**
     * 通过输入的imei查询设备信息
     */
    private void queryDetailByImei() {
        // Reads the IMEI back from the displayed view rather than the field, and requires it to be
        // non-empty and digits only before sending.
        String imei = tvImei.getText().toString().trim();
        if (TextUtils.isEmpty(imei)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return;
        }
        if (!TextUtils.isDigitsOnly(imei)) {
            showShortToast(getStrByResId(R.string.inputCompleteImeiError));
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("imei", imei);
        // The reply is handled in onResponse under urlDeviceDetailByImei.
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceDetailByImei, params));
    }


    /**
     * 执行充值操作
     */
    private void queryDoRecharge() {
        // deviceId is non-zero only after a detail reply, which sets distributorDate at the same
        // time, so the date check below has a value.
        if (deviceId == 0) {
            showShortToast(getStrByResId(R.string.code20005));//设备信息错误
            return;
        }
        // Rejects a user expiry already in the past. Picked dates end at 23:59:59, so choosing
        // today still passes this check.
        if (distributorDate.getTime() < System.currentTimeMillis()) {
            showShortToast(getStrByResId(R.string.erroruserdue));
            return;
        }

        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Every value is sent as a string, and distributortime is epoch milliseconds.
        params.put("deviceid", "" + deviceId);
        params.put("type", "" + cardType);
        params.put("distributortime", "" + distributorDate.getTime());
        params.put("remark", etRemark.getText().toString().trim());

        HttpPackageParams http = new HttpPackageParams(Constants.Urls.urlRecharge, params);
        // Flagged not to retry, unlike the detail lookup.
        http.setNotRetry(true);
        mOkgoUtil.loadData(this, http);
    }

    /**
     * Triggers the same submission as the tabs_right_tv case in onClick.
     */
    public void onTitleRightTextListener(View view) {
        queryDoRecharge();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabs_back:
                finish();
                break;
            case R.id.tabs_right_tv://确定提交
                queryDoRecharge();
                break;
            case R.id.rly_cardtype:
                chooseRechargeCardType();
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
                // The picked day is pinned to 23:59:59 so the expiry covers the whole day, while
                // milliseconds keep the current instant's value. DatePicker months are zero-based
                // like Calendar.MONTH, so they pass straight through.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);

                tvUserDue.setText(DateUtil.getYMDByLongTime(calendar.getTimeInMillis(), DeviceRechargeActivity.this));
                distributorDate = calendar.getTime();
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        mDatePicker.setTitle(getStrByResId(R.string.userEnd));
        mDatePicker.show();
    }

    private void showCardName() {
        // Only 2 is labelled annual. Every other value, including 3, is labelled lifelong.
        if (cardType == 2) {
            tvCardType.setText(getStrByResId(R.string.annualCard));
        } else {
            tvCardType.setText(getStrByResId(R.string.lifeLongCard));
        }
    }

    /**
     * 选择设备终身卡还是年卡
     */
    private void chooseRechargeCardType() {
        CardRechargeDialog dialog = new CardRechargeDialog(this);
        dialog.setmDialogLisTener(new CardRechargeDialog.CustomerTypeDialogListener() {
            @Override
            public void onClick(int type) {
                cardType = type;
                showCardName();
                //type 3:终身
                if (cardType == 3) {
                    distributorDate = Constants.LIFELONG_TIME;
                    String showDate = DateUtil.getYMDByLongTime(distributorDate.getTime(), DeviceRechargeActivity.this);
                    tvUserDue.setText(showDate);
                    tvPlatformDueAfter.setText(showDate);
                } else {
                    // Needs a completed lookup because it reads entry's record. A lifelong device
                    // still gets LIFELONG_TIME here.
                    distributorDate = calcAfterRechargePlatformTime(new Date(entry.getRecord().getPlattime()), isLifelongDevice);
                    String showDate = DateUtil.getYMDByLongTime(distributorDate.getTime(), DeviceRechargeActivity.this);
                    tvUserDue.setText(showDate);
                    tvPlatformDueAfter.setText(showDate);
                }
            }
        });
        // Preselects the current card type in the dialog.
        dialog.setCardType(cardType);
        dialog.showDialog();
    }
}
