/*
 * Lets a dealer sell many devices at once by posting comma-separated IMEIs, a target customer and
 * a due date in one batch-sell request. The customer comes from intent extras or the application's
 * chosen-customer slot. Later picks made in CustomerTreeChooseActivity arrive through that same
 * slot, which onResume reads and iniView and finish clear. checkImei normalises and validates the
 * IMEI field and stores the result in imeis, which queryBatchSellDevice sends. onResponse hides
 * the progress dialog and, on a zero result code, either updates the due date or finishes after a
 * successful sale.
 */
package com.lanvevan.tracker.ui.dealer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DeviceEntry;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Implements View.OnClickListener itself so setOnClickByView can route every tappable view to the
 * single onClick switch.
 */
public class DeviceBatchSellActivity extends BaseActivity implements View.OnClickListener {

    public View mTabsBackView;

    private EditText etImeis;
    private TextView tvTargetCustomer;
    private TextView tvUserDue;
    /**
     * Registered in onCreate; its callback appends each scanned code to the IMEI field.
     */
    private ActivityResultLauncher<ScanOptions> scanLauncher;

    /**
     * Due date sent as distributortime. It is set in iniView, by the date picker, or by a
     * device-detail reply, and it is checked against the current time before sending.
     */
    private Date distributorDate;

    /**
     * 0 means no customer is chosen; queryBatchSellDevice refuses to send while it stays 0.
     */
    private long targetCustomerId = 0;
    private String targetCustomerName;

    /**
     * Normalised IMEI list, written only by a successful checkImei and sent as the imeis
     * parameter.
     */
    private String imeis;

    private static final String TAG = "DeviceBatchSellActivity";

    private ArrayList<View> viewArray = new ArrayList<>(); // Array to hold EditText views
    /**
     * Matched to viewArray by index, so entry i is the delete icon for field i; both must keep the
     * same order and length.
     */
    private final int[] delArray = {R.id.iv_imeis_del}; // Array to hold EditText delete buttons

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent extras are read first; a missing or zero id falls back to the application's
        // chosen customer.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            targetCustomerId = bundle.getInt("customerid", 0);
            targetCustomerName = bundle.getString("customername", "");
        }

        if (targetCustomerId == 0) {
            targetCustomerId = (int) GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
            targetCustomerName = GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
        }

        // Keeps the name non-null so the target customer label shows blank rather than null.
        if (targetCustomerName == null) {
            targetCustomerName = "";
        }

        // Appends the scanned code to the existing text with a single comma: field "111" plus scan
        // "222" gives "111,222", field "111," also gives "111,222", and an empty field gives just
        // "222". The cursor then moves to the end.
        scanLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result.getContents() != null) {
                String scanText = result.getContents();
                if (!TextUtils.isEmpty(scanText)) {
                    String originalText = etImeis.getText().toString().trim();
                    if (!originalText.isEmpty()) {
                        if (originalText.endsWith(",")) {
                            scanText = originalText + scanText;
                        } else {
                            scanText = originalText + "," + scanText;
                        }
                    }
                    etImeis.setText(scanText);
                    etImeis.setSelection(scanText.length());
                }
            }
        });

        // Extras and launcher are set before super.onCreate; AndroidX requires result launchers to
        // be registered before the activity is started.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniData() {
        super.iniData();
    }

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_sell_batch);

        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.batchSale));
        mTabsBackView = findViewById(R.id.tabs_back);
        setOnClickByView(mTabsBackView);

        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getString(R.string.done));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        setOnClickByView(findViewById(R.id.tabs_right_tv));

        setOnClickByView(findViewById(R.id.rly_targetcustomer));
        setOnClickByView(findViewById(R.id.rly_userdue));
        setOnClickByView(findViewById(R.id.iv_scan));

        etImeis = findViewById(R.id.et_imeis);

        // Fields added here get a delete button in initDelButton, paired by index with delArray.
        viewArray.add(etImeis);

        tvTargetCustomer = (TextView) findViewById(R.id.tv_target_customername);
        tvUserDue = (TextView) findViewById(R.id.tv_userdue);

        tvTargetCustomer.setText(targetCustomerName);

        etImeis.setOnEditorActionListener(actionListener);

        initDelButton();

        // Default due date is the same calendar day one year ahead at 23:59:59 local time;
        // milliseconds keep their current value.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        distributorDate = calendar.getTime();
        tvUserDue.setText(DateUtil.getYMDByDateTime(distributorDate, this));

        // Clears the shared chosen customer so onResume only picks up a customer chosen after this
        // screen opened; onCreate has already read any fallback value.
        GpsApplication.getInstance().setChoosedCustomer(0, "");//清除目标客户信息
    }

    /**
     * The delete icon shows only while its field has focus and holds text. The focus and text
     * listeners both apply that rule, so either event can show or hide it.
     */
    private void initDelButton() {
        for (int i = 0; i < viewArray.size(); i++) {
            EditText editText = (EditText) viewArray.get(i);
            ImageView delButton = (ImageView) findViewById(delArray[i]);

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus && ((EditText) view).getText().length() > 0) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0 && editText.hasFocus()) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });

            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing fires afterTextChanged with empty text, which hides this button
                    // again.
                    editText.setText("");
                }
            });
        }
    }

    /**
     * 键盘搜索键触发IMEI校验
     */
    private final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs after checkImei shows any error toast.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (v.getId()) {
                case R.id.et_imeis:
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        checkImei();
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Null-safe: views missing from the layout are skipped rather than throwing.
     */
    public void setOnClickByView(View v) {
        if (v == null) {
            return;
        }
        v.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A positive id in the shared slot means a customer was chosen in
        // CustomerTreeChooseActivity; otherwise the current target is kept and only redrawn.
        if (GpsApplication.getInstance().getChoosedCustomer().getCustomerId() > 0) {
            targetCustomerId = GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
            targetCustomerName = GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
        }
        tvTargetCustomer.setText(targetCustomerName);
    }

    @Override
    public void onResponse(String response, Call call, Response response1, HttpPackageParams httpPackageParams) {
        super.onResponse(response, call, response1, httpPackageParams);
        hideProssDialog();
        // Any non-zero result code ends here with a toast mapped from that code, whichever request
        // it answers.
        int code = HttpUtils.getResultByJson(response);
        if (code != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }

        // A device-detail reply replaces the due date with the record's distributortime; a missing
        // record leaves the date unchanged.
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlDeviceDetailByImei)) {
            DeviceEntry deviceEntry = mGson.fromJson(response, DeviceEntry.class);
            if (null == deviceEntry || null == deviceEntry.getRecord()) {
                return;
            } else {
                tvUserDue.setText(ItStringUtil.safeToString(DateUtil.getYMDByLongTime(deviceEntry.getRecord().getDistributortime(), this)));
                distributorDate = new Date(deviceEntry.getRecord().getDistributortime());
                return;
            }
        }

        // After a successful sale, flags the home screen for refresh and closes; finish also
        // clears the chosen customer.
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlBatchSellDevices)) {
            GpsApplication.getInstance().needRefreshHome = true;
            showShortToast(getStrByResId(R.string.success));
            finish();
        }
    }

    /**
     * @brief 批量设备售卖
     */
    private void queryBatchSellDevice() {
        // Checks run in order and stop at the first failure: a customer is chosen, the IMEIs are
        // valid (checkImei shows its own toast and fills imeis), imeis is non-empty, and the due
        // date is not yet past.
        if (targetCustomerId == 0) {
            showShortToast(getStrByResId(R.string.selectCustomer));
            return;
        }

        if (!checkImei()) {
            return;
        }

        if (TextUtils.isEmpty(imeis)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return;
        }

        if (distributorDate.getTime() < System.currentTimeMillis()) {
            showShortToast(getStrByResId(R.string.erroruserdue));
            return;
        }

        // The progress dialog is hidden again in onResponse.
        mProssDialog.show();

        HashMap<String, String> paramsMap = new HashMap<>();

        paramsMap.put("imeis", imeis);
        paramsMap.put("customerid", targetCustomerId + "");
        // Sent as epoch milliseconds in string form, like the customer id.
        paramsMap.put("distributortime", distributorDate.getTime() + "");

        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlBatchSellDevices, paramsMap));
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.tabs_back) {
            myFinish(etImeis, this);
        } else if (i == R.id.tabs_right_tv) {
            queryBatchSellDevice();
        } else if (i == R.id.rly_targetcustomer) {
            // The root of the customer tree comes from the login account, with its device name as
            // the node name. The picked customer comes back through the chosen-customer slot read
            // in onResume, not as an activity result.
            SubCustomerEntry.RecordBean customerBean = new SubCustomerEntry.RecordBean();
            customerBean.setHaschild(GpsApplication.getInstance().getLoginAccountInfo().getHaschild());
            customerBean.setCustomerid((int) GpsApplication.getInstance().getLoginAccountInfo().getCustomerid());
            customerBean.setName(GpsApplication.getInstance().getLoginAccountInfo().getDevicename());

            Intent intent = new Intent(DeviceBatchSellActivity.this, CustomerTreeChooseActivity.class);
            intent.putExtra("bean", customerBean);
            startActivity(intent);
        } else if (i == R.id.rly_userdue) {
            inputDate();
        } else if (i == R.id.iv_scan) {
            scan();
        }
    }

    /**
     * Opens a date picker preset to the current due date, or to today if none is set.
     */
    private void inputDate() {
        Calendar calendar = Calendar.getInstance();
        if (distributorDate != null) {
            calendar.setTime(distributorDate);
        }

        DatePickerDialog dialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // A fresh calendar keeps today's milliseconds but takes the picked day at
                // 23:59:59, so picking today still passes the not-in-the-past check until the day
                // ends. The DatePicker month is zero-based, like Calendar.MONTH, so it is set
                // directly.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);

                tvUserDue.setText(DateUtil.getYMDByLongTime(calendar.getTimeInMillis(), DeviceBatchSellActivity.this));
                distributorDate = calendar.getTime();
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dialog.setTitle(getStrByResId(R.string.userEnd));
        dialog.show();
    }

    /**
     * 验证输入的imei是否正确
     */
    private boolean checkImei() {
        // Normalises the field before validating: spaces are removed, newlines become commas, runs
        // of commas collapse, and one leading comma is dropped. For example, "111,\n\n,222"
        // becomes "111,,,,222" and then "111,222".
        String imei = etImeis.getText().toString().trim();

        if (TextUtils.isEmpty(imei)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return false;
        }

        String newImei = imei.replaceAll(" ", "");
        newImei = newImei.replaceAll("\n", ",").replaceAll(",+", ",").replaceAll("^,", "");

        // split drops trailing empty strings, so "111,222," checks two codes but is sent with its
        // trailing comma. Blank lines and doubled commas leave no empty code.
        String[] imeiList = newImei.split(",");

        // The first invalid code stops the check and is named in the toast; imeis keeps its
        // previous value.
        for (String s : imeiList) {
            if (!DeviceUtil.isValidateImei(s)) {
                showShortToast(getStrByResId(R.string.inputCompleteImeiError) + ":" + s);
                return false;
            }
        }

        // Reached only when every code has passed.
        this.imeis = newImei;
        return true;
    }

    @Override
    public void finish() {
        // Clears the shared chosen customer on every exit, so the next screen does not inherit
        // this screen's pick.
        GpsApplication.getInstance().setChoosedCustomer(0, "");//清除目标客户信息
        super.finish();
    }

    /**
     * 扫描IMEI条码
     */
    private void scan() {
        // Launches a 1D barcode scan when camera permission is held. Otherwise it requests the
        // permission with code 4, which onRequestPermissionsResult matches to launch the scan once
        // granted.
        String[] neededPermissions = new String[]{Manifest.permission.CAMERA};
        if (PermissionUtil.checkPermission(this, neededPermissions)) {
            ScanOptions scanOptions = CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES);
            scanLauncher.launch(scanOptions);
        } else {
            PermissionUtil.askPermissions(this, 4, neededPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            // Only the first result is checked, since the camera is the only permission requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ScanOptions scanOptions = CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES);
                scanLauncher.launch(scanOptions);
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    /**
     * Shown after a refusal; explains that scanning needs the camera and offers the app settings
     * page to grant it.
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();

        builder.setMessage(getString(R.string.scanpermissiontips));

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startAppSettings();
            }
        });

        builder.show();
    }

    /**
     * Opens the system details page for this app, located by its package: URI.
     */
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
