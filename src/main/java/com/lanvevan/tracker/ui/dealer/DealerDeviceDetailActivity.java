/*
 * Android screen where a dealer views and edits one tracked device. onCreate takes the device id,
 * title name and a serialized DeviceEntry from the intent extras. It fills the form from that
 * entry at once, then asks the server for fresh details. onResponse routes by request URL: a
 * detail reply refills the form, and an edit reply shows a toast and closes the screen. The date
 * pickers and the icon picker store their picks in distributorTime, platformTime and iconType,
 * which queryEditDevice sends as the save. Platform due editing needs both the stored
 * CanModifyPlatformtime flag and a lifelong record.
 */
package com.lanvevan.tracker.ui.dealer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Implements OnClickListener so setOnClickByView can register the activity itself on each
 * clickable row; onClick then dispatches on view id.
 */
public class DealerDeviceDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceDetailActivity";

    /**
     * Passed to inputDate to choose which due-date field the picker callback updates; any value
     * other than DATE_TYPE_USERDUE is handled as the platform branch.
     */
    private static final int DATE_TYPE_USERDUE = 1;
    private static final int DATE_TYPE_PLATFORMDUE = 2;

    private ActivityResultLauncher<Intent> launcher;

    /**
     * Zero means no id was passed, and queryDetailById then skips the network request.
     */
    private int deviceId = 0;
    private String deviceName;

    private ImageView ivIcon;
    private EditText etDeviceName, etSimcard, etIccid, etCarnumber, etRemark;
    private TextView tvImei, tvDeviceType, tvOnlineTime, tvUserDue, tvPlatformDue, tvRedstarplatformdue;
    /**
     * Replaced by the server's detail reply. Its record's optimistic value is echoed back in the
     * edit request.
     */
    private DeviceEntry entry;

    /**
     * Both stay null until fillDeviceDetail runs. checkParameter rejects a null distributorTime
     * before queryEditDevice dereferences it.
     */
    private Date distributorTime, platformTime;
    private int iconType;


    /**
     * Parallel to delArray by index: the i-th edit text is paired with the i-th clear button, so
     * both must keep the same order and length. The remark field has no clear button and is not
     * listed.
     */
    private ArrayList<View> viewArray = new ArrayList<>();//用于添加右侧按钮的组件
    private final int[] delArray = new int[]{R.id.iv_name_del, R.id.iv_simcard_del, R.id.iv_iccid_del, R.id.iv_carnumber_del};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // deviceName is read before super.onCreate because iniView uses it for the title text.
            deviceId = extras.getInt("deviceid");
            deviceName = extras.getString("devicename");
            entry = (DeviceEntry) extras.getSerializable("entry");
        }
        super.onCreate(savedInstanceState);

        // Shows the passed entry straight away and replaces it when queryDetailById's reply
        // arrives. This depends on the view fields already being bound by iniView.
        fillDeviceDetail(entry);
        queryDetailById();

        //进入界面时隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A result is applied only when it carries RESULT_CODE (4). A missing icontype extra falls
        // back to 11, and the icon changes on screen only; it is sent later with the save.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_CODE) {
                Intent intent = result.getData();
                if (intent != null) {
                    iconType = intent.getIntExtra("icontype", 11);
                    ivIcon.setImageResource(MarkerIconUtil.getStatusImgId(iconType));
                }
            }
        });

    }

    @Override
    protected void iniData() {
        super.iniData();
    }

    public View mTabsBackView;

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_dealer_device_detail);// xml界面
        ((TextView) findViewById(R.id.tabs_title)).setText(deviceName);
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getString(R.string.save));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        mTabsBackView = findViewById(R.id.tabs_back);
        // Besides the back view, the four rows registered below are the cases onClick handles.
        setOnClickByView(mTabsBackView);

        etDeviceName = findViewById(R.id.et_devicename);//目标名
        etSimcard = findViewById(R.id.et_simcard);//卡号
        etIccid = findViewById(R.id.et_iccid);//ICCID
        etCarnumber = findViewById(R.id.et_carnumber);//车牌号

        etRemark = findViewById(R.id.et_remark);//备注

        tvImei = findViewById(R.id.tv_deviceimei);
        tvDeviceType = findViewById(R.id.tv_devicetype);
        tvOnlineTime = findViewById(R.id.tv_onlinetime);//上次在线时间
        tvUserDue = findViewById(R.id.tv_userdue);//用户服务到期时间
        tvPlatformDue = findViewById(R.id.tv_platformdue);//平台服务到期时间
        tvRedstarplatformdue = findViewById(R.id.tv_redstarplatformdue);//红色*号
        ivIcon = findViewById(R.id.iv_deviceicon);

        setOnClickByView(findViewById(R.id.rly_deviceicon));
        setOnClickByView(findViewById(R.id.rly_deviceimei));
        setOnClickByView(findViewById(R.id.rly_userdue));
        setOnClickByView(findViewById(R.id.rly_platformdue));

        //初始化清除按钮
        viewArray.add(etDeviceName);
        viewArray.add(etSimcard);
        viewArray.add(etIccid);
        viewArray.add(etCarnumber);
        // Must run after viewArray is filled, because it walks that list and indexes delArray in
        // parallel.
        initDelButton();

        //初始化键盘switch键盘时的监听
        etDeviceName.setOnEditorActionListener(actionListener);
        etSimcard.setOnEditorActionListener(actionListener);
        etIccid.setOnEditorActionListener(actionListener);
        etCarnumber.setOnEditorActionListener(actionListener);
        etRemark.setOnEditorActionListener(actionListener);

        etDeviceName.requestFocus();
    }


    /**
     * Chains the keyboard's Next action through name, SIM card, ICCID, plate number and remark,
     * and treats Done on the remark field as save. Returning true consumes the action; any other
     * action or field returns false so the default handling applies.
     */
    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


            if (v.getId() == R.id.et_devicename) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    //切换到下一个输入框
                    etSimcard.requestFocus();
                    return true;
                }
            } else if (v.getId() == R.id.et_simcard) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    //切换到下一个输入框
                    etIccid.requestFocus();
                    return true;
                }
            } else if (v.getId() == R.id.et_iccid) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    //切换到下一个输入框
                    etCarnumber.requestFocus();
                    return true;
                }
            } else if (v.getId() == R.id.et_carnumber) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    //切换到下一个输入框
                    etRemark.requestFocus();
                    return true;
                }
            } else if (v.getId() == R.id.et_remark) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doUpdate();
                    return true;
                }
            }

            return false;
        }
    };

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    //初始化右侧按钮
    private void initDelButton() {
        // Each field gets two listeners because focus and text change independently. The clear
        // button is visible only while its field both has focus and is non-empty.
        for (int i = 0; i < viewArray.size(); i++) {
            final EditText editText = (EditText) viewArray.get(i);

            final ImageView delButton = (ImageView) findViewById(delArray[i]);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // On gaining focus, the button shows only if the field already holds text,
                        // for example the name filled from the device record.
                        if ((((EditText) v).getText().length() > 0)) {
                            delButton.setVisibility(View.VISIBLE);
                        } else {
                            delButton.setVisibility(View.GONE);
                        }
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Tapping the clear button sets empty text, which lands here with length 0 and
                    // hides the button again.
                    if (s.length() > 0 && editText.hasFocus()) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");// 清除文本内容
                }
            });

        }

    }

    /**
     * Validation for a save. The name must be non-empty, and the user due time must be set and not
     * already past. A date picked for today becomes 23:59:59 today, so it passes until that
     * moment.
     */
    private boolean checkParameter() {

        if (TextUtils.isEmpty(ItStringUtil.safeToString(etDeviceName.getText()))) {//目标名称为空  错误提示
            showShortToast(getStrByResId(R.string.inputTargetName));
            return false;
        }
        if (distributorTime == null || distributorTime.getTime() < System.currentTimeMillis()) {//用户到期时间过早
            showShortToast(getStrByResId(R.string.erroruserdue));
            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * http请求返回
     */
    @Override
    public void onResponse(String response, Call call, Response respons, HttpPackageParams param) {
        super.onResponse(response, call, respons, param);
        // The dialog is hidden before checking the result, so it closes on errors too.
        hideProssDialog();
        // A non-zero result code in the JSON ends both request types here with a localized error
        // toast; the form keeps its current values.
        if (HttpUtils.getResultByJson(response) != 0) {//请求出现错误状态码
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }

        // The URL of the original request tells the two replies apart.
        if (param.getUrl().equals(Constants.Urls.urlDeviceDetailById)) {//获取设备详情
            entry = mGson.fromJson(response, DeviceEntry.class);
            // The record is checked here because fillDeviceDetail reads getRecord() without its
            // own null check.
            if (entry != null && entry.getRecord() != null) {
                fillDeviceDetail(entry);
            }
            return;
        } else if (param.getUrl().equals(Constants.Urls.urlDealerEditDevice)) {//修改设备
            showShortToast(getStrByResId(R.string.success));
            finish();
            return;
        }
    }

    /**
     * 获取设备详情
     */
    private void queryDetailById() {
        if (deviceId == 0) {
            return;
        }
        // The matching hideProssDialog call happens in onResponse.
        mProssDialog.show();// 显示加载动画

        HashMap<String, String> map = new HashMap<>();
        map.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceDetailById, map));
    }

    /**
     * 添充详细信息
     */
    private void fillDeviceDetail(DeviceEntry deviceentry) {
        // Only the entry itself is null-checked; every line below calls getRecord() on it.
        if (deviceentry == null) {
            return;
        }
        //目标名称
        etDeviceName.setText(deviceentry.getRecord().getName());

        //simcard
        etSimcard.setText(deviceentry.getRecord().getSimcard());

        //ICCID
        etIccid.setText(deviceentry.getRecord().getIccid());

        //车牌号
        etCarnumber.setText(deviceentry.getRecord().getCarnum());

        //备注
        etRemark.setText(deviceentry.getRecord().getDistributorremark());

        //IMEI号
        tvImei.setText(deviceentry.getRecord().getImei());

        //设备类型
        tvDeviceType.setText(deviceentry.getRecord().getDevicetype());

        //上次在线时间
        tvOnlineTime.setText(DeviceUtil.buildOnlineTimeDisplay(this, deviceentry.getRecord().getOnlinetime()));

        //用户到期时间
        tvUserDue.setText(DateUtil.getYMDByLongTime(deviceentry.getRecord().getDistributortime(), this));

        //平台到期
        tvPlatformDue.setText(DateUtil.getYMDByLongTime(deviceentry.getRecord().getPlattime(), this));

        //设备图标
        ivIcon.setImageResource(MarkerIconUtil.getStatusImgId(deviceentry.getRecord().getIcontype()));

        // Server values are millisecond timestamps. They are kept as Dates so the pickers can
        // start from them and queryEditDevice can send them back as millis.
        distributorTime = new Date(deviceentry.getRecord().getDistributortime());
        platformTime = new Date(deviceentry.getRecord().getPlattime());
        iconType = deviceentry.getRecord().getIcontype();

        //是否终身
        boolean iflifelong = deviceentry.getRecord().getLifelong() == 1;//1终身到期  0正常到期
        // Uses the same two conditions as canModifyPlatformTime: lifelong equals 1 plus the stored
        // flag. So the lifelong row and the red star show exactly when the platform due date can
        // be edited.
        boolean caneditPlatformtime = mShareDataUser.getBoolean("CanModifyPlatformtime", false);

        if (iflifelong && caneditPlatformtime) {
            findViewById(R.id.rly_iflifelong).setVisibility(View.VISIBLE);
            tvRedstarplatformdue.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rly_iflifelong).setVisibility(View.GONE);
            tvRedstarplatformdue.setVisibility(View.GONE);
        }

    }

    /**
     * 修改设备（保存）
     */
    public void onTitleRightTextListener(View v) {
        doUpdate();
    }

    private void doUpdate() {
        //隐藏软键盘
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this
                .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        queryEditDevice();//修改设备
    }

    /**
     * 修改设备
     */
    private void queryEditDevice() {
        // Validation comes first, so a rejected save shows only a toast and no progress dialog.
        if (!checkParameter()) {
            return;
        }

        mProssDialog.show();// 显示加载动画

        HashMap<String, String> map = new HashMap<>();

        map.put("deviceid", deviceId + "");
        map.put("devicename", ItStringUtil.safeToString(etDeviceName.getText().toString()));
        map.put("carnumber", ItStringUtil.safeToString(etCarnumber.getText().toString()));
        map.put("simcard", ItStringUtil.safeToString(etSimcard.getText().toString()));
        map.put("iccid", ItStringUtil.safeToString(etIccid.getText().toString()));

        // Dates are sent as epoch milliseconds in decimal text, matching how they are read in
        // fillDeviceDetail.
        map.put("distributortime", distributorTime.getTime() + "");
        map.put("icontype", iconType + "");


        // platformtime is included only when the platform date may be edited. Otherwise the key is
        // left out of the request entirely.
        if (canModifyPlatformTime()) {//可以修改平台服务到期时间的权限
            map.put("platformtime", platformTime.getTime() + "");
        }
        map.put("distributorremark", ItStringUtil.safeToString(etRemark.getText().toString()));
        if (entry != null && entry.getRecord() != null) {
            // Sent back unchanged from the last loaded record. This is skipped when no entry was
            // ever loaded.
            map.put("optimistic", entry.getRecord().getOptimistic() + "");
        }


        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDealerEditDevice, map));
    }

    /**
     * Requires the permission flag, a loaded record and a lifelong value of 1. The row click and
     * the save both consult it.
     */
    private boolean canModifyPlatformTime() {
        return mShareDataUser.getBoolean("CanModifyPlatformtime", false) && entry != null
                && entry.getRecord() != null && entry.getRecord().getLifelong() == 1;
    }

    /**
     * Result code that the launcher callback accepts from the icon picker.
     */
    private static final int RESULT_CODE = 4;     //返回码

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tabs_back) {
            myFinish(etDeviceName, this);
        } else if (i == R.id.rly_deviceimei) {
            // Copies the displayed IMEI text to the clipboard and confirms with a toast.
            CommonUtils.setClipboard(this, ItStringUtil.safeToString(tvImei.getText().toString()));
            showShortToast(getStrByResId(R.string.clipboard));
        } else if (i == R.id.rly_deviceicon) {
            //选择图标
            Intent intent = new Intent(this, DeviceIconsActivity.class);
            // The current icon is passed so the picker can start from it; the reply arrives in the
            // launcher callback.
            intent.putExtra("icontype", iconType);
            launcher.launch(intent);
        } else if (i == R.id.rly_userdue) {
            //用户服务到期时间
            inputDate(DATE_TYPE_USERDUE, distributorTime);
        } else if (i == R.id.rly_platformdue) {
            //平台服务到期时间
            if (canModifyPlatformTime()) {
                inputDate(DATE_TYPE_PLATFORMDUE, platformTime);
            }
        }
    }


    /**
     * The picker opens on changeTime, or on today when it is null, for example before any record
     * has loaded.
     */
    private void inputDate(final int datetype, Date changeTime) {
        Calendar calendar = Calendar.getInstance();

        if (changeTime != null) {
            calendar.setTime(changeTime);//默认选中当前的日期
        }

        // OnDateSetListener  当点击确定按钮时触发这个监听器
        DatePickerDialog datepickerdialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    //DatePicker view  对应的控件
                    //int year          选中的年份
                    // int monthOfYear 选中的月份
                    // int dayOfMonth  选中的日期
                    // 用户点击了 按钮
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        // Starts from now and overwrites date, hour, minute and second, so a pick
                        // means 23:59:59 on the chosen day. The milliseconds of the current time
                        // remain. Month is zero-based, as DatePicker reports it.
                        Calendar tempcalendar = Calendar.getInstance();
                        tempcalendar.set(tempcalendar.YEAR, year);
                        tempcalendar.set(tempcalendar.MONTH, monthOfYear);
                        tempcalendar.set(tempcalendar.DAY_OF_MONTH, dayOfMonth);
                        tempcalendar.set(tempcalendar.HOUR_OF_DAY, 23);
                        tempcalendar.set(tempcalendar.MINUTE, 59);
                        tempcalendar.set(tempcalendar.SECOND, 59);
                        //不能超过的最大日期
                        if (tempcalendar.getTime().after(Constants.LIFELONG_TIME)) {
                            tempcalendar.setTime(Constants.LIFELONG_TIME);
                        }

                        String datestr = DateUtil.getYMDByDateTime(tempcalendar.getTime(), DealerDeviceDetailActivity.this);
                        // A user-due pick updates only the user date and label.
                        if (DATE_TYPE_USERDUE == datetype) {
                            //用户
                            distributorTime = tempcalendar.getTime();
                            tvUserDue.setText(datestr);
                        } else {
                            //平台
                            platformTime = tempcalendar.getTime();
                            distributorTime = tempcalendar.getTime();

                            tvUserDue.setText(datestr);
                            tvPlatformDue.setText(datestr);
                        }
                    }
                },
                //弹出选择器控件时，默认显示的日期
                calendar.get(Calendar.YEAR),  //年
                calendar.get(Calendar.MONTH), //月份 从0开始
                calendar.get(Calendar.DAY_OF_MONTH));  //天

        // Title is chosen by datetype to match the field being edited.
        String title = getStrByResId(R.string.userEnd);
        if (DATE_TYPE_PLATFORMDUE == datetype) {
            title = getStrByResId(R.string.platformEnd);
        }
        datepickerdialog.setTitle(title + "");
        datepickerdialog.show();
    }
}
