/*
 * Lets a dealer renew many devices in one request: IMEIs are typed or scanned as 1D barcodes, a
 * card type (annual or lifelong) and a user due date are chosen, and all are sent together. The
 * card type comes from the launching intent, the due date defaults to one year ahead at 23:59:59,
 * and the card balances are fetched as the screen is built. Every server reply comes back through
 * onResponse, which hides the progress dialog, shows an error toast on a non-zero result code, and
 * otherwise branches on the request URL. The imeis field is assigned only by checkImei, so
 * submitting always re-validates the typed text before sending it.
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
import com.lanvevan.tracker.model.CardBalanceEntry;
import com.lanvevan.tracker.model.DeviceEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.views.dialog.CardRechargeDialog;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

//批量续费
public class DeviceBatchRechargeActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceBatchRechargeActivity.class.getSimpleName();
    public View mTabsBackView;
    private EditText etImeis;
    private EditText etRemark;
    private ArrayList<View> viewArray = new ArrayList<>();//所有的输入框数组
    /**
     * Paired by index with viewArray: entry i is the delete icon for the i-th field added to
     * viewArray, so the add order in iniView must match this order.
     */
    private final int[] delArray = {R.id.iv_imeis_del, R.id.iv_remark_del};
    private TextView tvUserDue;
    private String imeis;
    private Date distributorDate;


    /**
     * Sent as the cardtype request parameter; showCardName shows the annual name only for 2 and
     * the lifelong name for any other value.
     */
    private int cardType = 2;// 2 年卡, 3 终身卡
    private TextView tvCardType;
    /**
     * The search key on the IMEI field only validates the list and shows a toast on error;
     * returning false leaves the default editor-action handling in place.
     */
    private final EditText.OnEditorActionListener actionListener = new EditText.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (textView.getId() == R.id.et_imeis) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    checkImei();
                }
            }
            return false;
        }
    };
    private ActivityResultLauncher<ScanOptions> scanLauncher;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing extra or key keeps the annual default of 2.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.cardType = extras.getInt("cardtype", 2);
        }
        // registerForActivityResult must be called before the activity is started, so the scanner
        // launcher is registered here in onCreate.
        scanLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    // A scan is appended to what is already in the field with one comma between:
                    // "111" plus scan "222" gives "111,222", "111," gives the same, and an empty
                    // field gives just "222"; the cursor then moves to the end.
                    if (result.getContents() != null) {
                        String contents = result.getContents();
                        if (!TextUtils.isEmpty(contents)) {
                            String s = etImeis.getText().toString().trim();
                            if (!s.isEmpty()) {
                                if (s.endsWith(",")) {
                                    contents = s + contents;
                                } else {
                                    contents = s + "," + contents;
                                }
                            }
                            etImeis.setText(contents);
                            etImeis.setSelection(contents.length());
                        }
                    }
                });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniData() {
        super.iniData();

    }

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_recharge_batch);
        ((TextView) findViewById(R.id.tabs_title)).setText(this.getStrByResId(R.string.batchRecharge));
        setOnClickByView(this.mTabsBackView = findViewById(R.id.tabs_back));

        ((TextView) findViewById(R.id.tabs_right_tv)).setText(this.getString(R.string.done));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        setOnClickByView(findViewById(R.id.tabs_right_tv));

        setOnClickByView(findViewById(R.id.rly_userdue));
        setOnClickByView(findViewById(R.id.iv_scan));
        setOnClickByView(findViewById(R.id.rly_cardtype));


        etImeis = findViewById(R.id.et_imeis);
        etRemark = findViewById(R.id.et_remark);
        viewArray.add(etImeis);
        viewArray.add(etRemark);

        tvUserDue = findViewById(R.id.tv_userdue);
        tvCardType = findViewById(R.id.tv_cardtype);


        etImeis.setOnEditorActionListener(actionListener);

        initDelButton();

        // Default due date is the same day next year at 23:59:59, so the date shown is the last
        // second of that day; the milliseconds of the current instant are kept.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        distributorDate = c.getTime();
        tvUserDue.setText(DateUtil.getYMDByDateTime(distributorDate, this));
        // Opens the progress dialog, which onResponse closes when the balance reply arrives.
        queryCardBalance();
        showCardName();
    }
    //删除键控制
    private void initDelButton() {
        // Each delete icon is visible only while its field has focus and holds text; both the
        // focus listener and the text watcher are needed because either change alone can flip that
        // state.
        for (int i = 0; i < viewArray.size(); i++) {
            EditText editText = (EditText) viewArray.get(i);
            ImageView delButton = findViewById(delArray[i]);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b && ((EditText) view).getText().length() > 0) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0 && editText.hasFocus()) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the text fires afterTextChanged, which then hides this icon.
                    editText.setText("");
                }
            });

        }
    }



    /**
     * Null views are skipped, so an id absent from the layout does not crash the screen.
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
    }

    /**
     * @param strResponse 服务器返回消息
     * @param call        okhttp 请求
     * @param response    okhttp 返回
     */
    @Override
    public void onResponse(String strResponse, Call call, Response response, HttpPackageParams httpPackageParams) {
        super.onResponse(strResponse, call, response, httpPackageParams);
        hideProssDialog();
        // Any non-zero result code ends handling here with a toast mapped from that code; the
        // progress dialog is already hidden.
        if (HttpUtils.getResultByJson(strResponse) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(strResponse), this));
            return;
        }

        if (httpPackageParams.getUrl().equals(Constants.Urls.urlDeviceDetailByImei)) {
            DeviceEntry bean = mGson.fromJson(strResponse, DeviceEntry.class);
            // The device detail reply replaces the due date with the record's distributortime,
            // taken as epoch milliseconds.
            if (bean == null || bean.getRecord() == null) {
                return;
            }
            tvUserDue.setText(ItStringUtil.safeToString(DateUtil.getYMDByLongTime(bean.getRecord().getDistributortime(), this)));
            distributorDate = new Date(bean.getRecord().getDistributortime());
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlBatchRechargeDevices)) {
            // Flags the home screen for a refresh and closes this screen; the finish override
            // below also clears the chosen customer.
            GpsApplication.getInstance().needRefreshHome = true;
            showShortToast(getStrByResId(R.string.success));
            finish();
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlCardBalance)) {
            // Fills the remaining annual and lifelong recharge counts shown on screen.
            CardBalanceEntry bean = mGson.fromJson(strResponse, CardBalanceEntry.class);
            if (bean == null) {
                return;
            }
            ((TextView) findViewById(R.id.tv_count_recharge)).setText(ItStringUtil.cardNumberToString(bean.getRecord().getYearrechargepoint()));
            ((TextView) findViewById(R.id.tv_count_lifelong)).setText(ItStringUtil.cardNumberToString(bean.getRecord().getZsrechargepoint()));
        }
    }
    /**
     * Checks run in order: IMEI format, then a non-empty list, then a due date not in the past;
     * the first failure shows a toast and nothing is sent.
     */
    private void queryBatchRechargeDevice() {
        if (!checkImei()) {
            return;
        }
        if (TextUtils.isEmpty(imeis)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return;
        }
        // Because chosen dates are set to 23:59:59, picking today still passes this check until
        // the end of the day.
        if (distributorDate.getTime() < System.currentTimeMillis()) {
            showShortToast(getStrByResId(R.string.erroruserdue));
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("imeis", imeis);
        params.put("cardtype", ""+cardType);
        // The due date is sent as epoch milliseconds in decimal text.
        params.put("distributortime", "" + distributorDate.getTime());
        params.put("remark", etRemark.getText().toString().trim());
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlBatchRechargeDevices, params));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tabs_back) {
            myFinish(etImeis, this);
        } else if (id == R.id.tabs_right_tv) {
            queryBatchRechargeDevice();
        } else if (id == R.id.rly_userdue) {
            inputDate();
        } else if (id == R.id.iv_scan) {
            scan();
        } else if (id == R.id.rly_cardtype) {
            chooseRechargeCardType();
        }
    }


    private void inputDate() {
        Calendar c = Calendar.getInstance();
        // The picker opens on the current due date, or on today if none is set.
        if (distributorDate != null) {
            c.setTime(distributorDate);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Starts from now and replaces the date fields and the time, so the result is
                // 23:59:59 of the picked day; month is zero-based in both DatePicker and Calendar,
                // so it passes straight through.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                tvUserDue.setText(DateUtil.getYMDByLongTime(calendar.getTimeInMillis(), DeviceBatchRechargeActivity.this));
                distributorDate = calendar.getTime();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.setTitle(this.getStrByResId(R.string.userEnd));
        datePickerDialog.show();
    }

    private boolean checkImei() {
        String s = etImeis.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return false;
        }
        // Normalizes separators: "111\n\n222 ,,333" loses its spaces, newlines become commas
        // giving "111,,222,,,333", repeated commas collapse to "111,222,333", and a leading comma
        // is dropped. A trailing comma stays in the stored text, but split drops the trailing
        // empty entry.
        s = s.replaceAll(" ", "").replaceAll("\n", ",").replaceAll(",+", ",").replaceAll("^,", "");
        String[] split = s.split(",");
        for (String tmpImei : split) {
            // The first entry that fails validation is named in the toast and stops the check,
            // leaving imeis as it was after the last successful call.
            if (!DeviceUtil.isValidateImei(tmpImei)) {
                showShortToast(getStrByResId(R.string.inputCompleteImeiError) + ":" + tmpImei);
                return false;
            }
        }
        this.imeis = s;
        return true;
    }

    @Override
    public void finish() {
        // Runs on every way out of this screen, including a successful recharge, and resets the
        // chosen customer to id 0 with an empty name.
        GpsApplication.getInstance().setChoosedCustomer(0L, "");//忘记更换客户
        super.finish();
    }

    private void scan() {
        String[] permiss = {Manifest.permission.CAMERA};
        // Without camera permission, it is requested with code 4; onRequestPermissionsResult then
        // starts the scan if the user grants it.
        if (PermissionUtil.checkPermission(this, permiss)) {
            ScanOptions options = CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES);
            scanLauncher.launch(options);
        } else {
            PermissionUtil.askPermissions(this, 4, permiss);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            // Only the first result is read because only the camera permission is requested under
            // code 4.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ScanOptions options = CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES);
                scanLauncher.launch(options);
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    private void showMissingPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        builder.setMessage(getString(R.string.scanpermissiontips));
        //取消，禁止，返回
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        // The settings button sends the user to the system page where the camera permission can be
        // granted by hand.
        builder.setPositiveButton(getString(R.string.setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                });
        builder.show();
    }

    public void startAppSettings() {
        // Opens the system app-details page for this package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void chooseRechargeCardType() {
        CardRechargeDialog customerTypeDialog = new CardRechargeDialog(this);
        customerTypeDialog.setmDialogLisTener(new CardRechargeDialog.CustomerTypeDialogListener() {
            @Override
            public void onClick(int type) {
                cardType = type;
                showCardName();
                // Choosing lifelong sets the due date to a fixed far-future date and shows it;
                // choosing annual keeps whatever due date is already set.
                if (cardType == 3) {
                    distributorDate = DateUtil.getDateByStringTime("2099-12-31 18:00:00");
                    tvUserDue.setText(DateUtil.getYMDByLongTime(distributorDate.getTime(), DeviceBatchRechargeActivity.this));
                }
            }
        });
        // The dialog opens with the current card type preselected.
        customerTypeDialog.setCardType(cardType);
        customerTypeDialog.showDialog();
    }

    private void showCardName() {
        if (cardType == 2) {
            tvCardType.setText(getStrByResId(R.string.annualCard));
        } else {
            tvCardType.setText(getStrByResId(R.string.lifeLongCard));
        }
    }

    private void queryCardBalance() {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The balance is looked up for the customer id of the logged-in account.
        params.put("customerid", "" + GpsApplication.getInstance().getLoginAccountInfo().getCustomerid());
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlCardBalance, params));
    }

}
