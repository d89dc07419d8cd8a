/*
 * Screen for moving a batch of devices, listed by IMEI, to one target customer. onCreate takes the
 * target from Intent extras or from the application-wide chosen customer, and registers the
 * barcode scan launcher before calling super.onCreate. The done tab runs queryBatchMoveDevice,
 * which has checkImei normalize and validate the text into the imeis field and then posts imeis
 * and customerid; onResponse closes the screen on success. The target customer row opens
 * CustomerTreeChooseActivity, and onResume reads the shared chosen customer on each resume after
 * the first. iniView and finish both reset that shared selection to 0.
 */
package com.lanvevan.tracker.ui.dealer;

import android.Manifest;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 批量转移设备
 */
public class DeviceBatchMoveActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle bundle) {
        // Extras take priority; a missing or zero customerid counts as no target passed.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            targetCustomerId = extras.getInt("customerid", 0);
            targetCustomerName = extras.getString("customername", "");
        }

        if (targetCustomerId == 0) {//未从 Intent 获取到目标客户时，取当前选择的客户
            // The int cast narrows the id returned by getCustomerId.
            targetCustomerId = (int)GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
            targetCustomerName = GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
        }

        // An activity result launcher must be registered before the activity is started, and
        // registering here, ahead of super.onCreate, meets that.
        scanLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    if (result.getContents() != null) {
                        String val = result.getContents();
                        if (!TextUtils.isEmpty(val)) {
                            String text = etImeis.getText().toString().trim();
                            // A scanned code is appended to the existing text with one comma
                            // between them: text "123," plus scan "456" gives "123,456", and text
                            // "123" gives the same result. An empty field just receives the scan.
                            if (!text.isEmpty()) {
                                if (text.endsWith(",")) {
                                    val = text + val;
                                } else {
                                    val = text + "," + val;
                                }
                            }
                            etImeis.setText(val);
                            // Moves the cursor to the end so further typing continues after the
                            // appended code.
                            etImeis.setSelection(val.length());
                        }
                    }
                });

        super.onCreate(bundle);
    }

    @Override
    protected void iniData() {
        super.iniData();
    }

    public View mTabsBackView;
    private EditText etImeis;
    private TextView tvTargetCustomer;
    /**
     * imeis holds the normalized comma list, and only checkImei sets it, after every entry has
     * passed validation.
     */
    private String imeis, targetCustomerName;
    private int targetCustomerId = 0;
    /**
     * viewArray and delArray are parallel: the EditText at index i pairs with the clear button id
     * at delArray[i], so adding a field needs a matching id or initDelButton reads past delArray.
     */
    private ArrayList<View> viewArray= new ArrayList<>();
    private final int[] delArray = {
            R.id.iv_imeis_del,
    };
    private final static String TAG = "DeviceBatchMoveActivity";
    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_move_batch);

        TextView tvTitle = (TextView) findViewById(R.id.tabs_title);
        tvTitle.setText(getStrByResId(R.string.moveTarget));
        mTabsBackView = findViewById(R.id.tabs_back);
        setOnClickByView(mTabsBackView);
        ((TextView)findViewById(R.id.tabs_right_tv)).setText(getString(R.string.done));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        setOnClickByView(findViewById(R.id.tabs_right_tv));
        setOnClickByView(findViewById(R.id.rly_targetcustomer));
        setOnClickByView(findViewById(R.id.iv_scan));

        etImeis = (EditText) findViewById(R.id.et_imeis);
        viewArray.add(etImeis);

        tvTargetCustomer = (TextView) findViewById(R.id.tv_target_customername);

        etImeis.setOnEditorActionListener(actionListener);
        initDelButton();

        tvTargetCustomer.setText(targetCustomerName);
        // Resets the shared chosen customer to 0, so onResume only picks up a customer selected
        // after this screen opened.
        GpsApplication.getInstance().setChoosedCustomer(0, "");
    }

    /**
     * The first onResume is skipped so the target set in onCreate is not overwritten.
     */
    private boolean firstLoad = true;
    private void initDelButton() {
        for(int i = 0; i < viewArray.size(); i++){
            final EditText editText = (EditText) viewArray.get(i);
            final ImageView delButton = (ImageView) findViewById(delArray[i]);

            // 焦点变化时显示或隐藏删除按钮
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The clear button shows only while the field has focus and is non-empty; the
                    // text watcher below applies the same rule when the text changes.
                    if (hasFocus && ((EditText)v).getText().length() > 0) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });

            // 内容变化时显示或隐藏删除按钮
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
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

            // 清除输入内容
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                }
            });
        }
    }

    private final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (v.getId() == R.id.et_imeis) {
                // The search key only validates the input, and returning false leaves the default
                // IME handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {//点击搜索键
                    checkImei();
                    return false;
                }
            }

            return false;
        }
    };

    public void setOnClickByView(View view) {
        if (view == null) {
            return;
        }

        view.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On later resumes, a positive chosen id replaces the target and its label, and an id of 0
        // keeps the current target.
        if (!firstLoad) {
            int customerid = (int)GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
            if (customerid > 0) {
                this.targetCustomerId = customerid;
                targetCustomerName = GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
                tvTargetCustomer.setText(targetCustomerName);
            }
            return;
        }
        firstLoad = false;
    }

    @Override
    public void onResponse(String s, Call call, Response response, HttpPackageParams httpPackageParams) {
        super.onResponse(s, call, response, httpPackageParams);
        hideProssDialog();
        // A nonzero result code is mapped to a message by ErrorUtil and stops processing, with the
        // progress dialog already hidden.
        if (HttpUtils.getResultByJson(s) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(s), this));
            return;
        }

        // Only the batch move URL is handled: it flags the home screen for refresh and closes this
        // screen, which also clears the shared selection in finish.
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlBatchMoveDevices)) {
            GpsApplication.getInstance().needRefreshHome = true;
            showShortToast(getStrByResId(R.string.success));
            finish();
        }
    }

    private void queryBatchMoveDevice() {
        // The customer check runs before the IMEI check, so a missing target is reported first;
        // checkImei shows its own toast when it fails.
        if (targetCustomerId == 0) {
            showShortToast(getStrByResId(R.string.selectCustomer));
            return;
        }

        if (!checkImei()) {
            return;
        }
        // A second guard that stops the request if the stored list is empty.
        if (TextUtils.isEmpty(imeis)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return;
        }

        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("imeis", imeis);
        // The target id is sent as a decimal string.
        params.put("customerid", "" + targetCustomerId);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlBatchMoveDevices, params));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tabs_back) {
            myFinish(etImeis, this);
        } else if (v.getId() == R.id.tabs_right_tv) {
            queryBatchMoveDevice();
        } else if (v.getId() == R.id.rly_targetcustomer) {
            // The root of the customer tree is built from the logged-in account, using its id, its
            // haschild flag and its devicename as the displayed name.
            SubCustomerEntry.RecordBean targetCustomer = new SubCustomerEntry.RecordBean();
            targetCustomer.setHaschild(GpsApplication.getInstance().getLoginAccountInfo().getHaschild());
            targetCustomer.setCustomerid((int) GpsApplication.getInstance().getLoginAccountInfo().getCustomerid());
            targetCustomer.setName(GpsApplication.getInstance().getLoginAccountInfo().getDevicename());

            Intent intent = new Intent(this, CustomerTreeChooseActivity.class);
            intent.putExtra("bean", targetCustomer);
            startActivity(intent);
        } else if(v.getId() == R.id.iv_scan) {
            scan();
        }
    }

    private boolean checkImei() {
        String imeis = etImeis.getText().toString().trim();
        if (TextUtils.isEmpty(imeis)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return false;
        }

        // Example: "111 \n\n222,,333" loses its spaces, turns newlines into commas to give
        // "111,,222,,333", and collapses repeated commas to "111,222,333". A leading comma is
        // removed here, and a trailing one is dropped by split, which discards trailing empty
        // strings.
        imeis = imeis.replaceAll(" ", "").replaceAll("\n",",").replaceAll(",+", ",").replaceAll("^,", "");

        String[] imeisTmp = imeis.split(",");
        for (String s : imeisTmp) {
            // The first invalid entry aborts validation and is named in the toast, and the field
            // imeis keeps its previous value.
            if (!DeviceUtil.isValidateImei(s)) {
                showShortToast(getStrByResId(R.string.inputCompleteImeiError) + ":" + s);
                return false;
            }
        }

        // The local variable shadows the field; only this line writes the validated list back.
        this.imeis = imeis;
        return true;
    }

    @Override
    public void finish() {
        // Clears the shared selection on every exit so other screens do not inherit this screen's
        // choice.
        GpsApplication.getInstance().setChoosedCustomer(0, "");
        super.finish();
    }

    private ActivityResultLauncher<ScanOptions> scanLauncher;

    private void scan() {
        String[] permission = {Manifest.permission.CAMERA};
        // Request code 4 links this request to the check in onRequestPermissionsResult.
        if (PermissionUtil.checkPermission(DeviceBatchMoveActivity.this, permission)) {
            // ONE_D_CODE_TYPES limits the scanner to one-dimensional barcodes.
            ScanOptions options = CommonUtils.getScanOption(DeviceBatchMoveActivity.this, ScanOptions.ONE_D_CODE_TYPES);
            scanLauncher.launch(options);
        } else {
            PermissionUtil.askPermissions(DeviceBatchMoveActivity.this, 4, permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            // Only the first result is checked because the request asks for a single permission; a
            // denial leads to the settings prompt.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ScanOptions options = CommonUtils.getScanOption(DeviceBatchMoveActivity.this, ScanOptions.ONE_D_CODE_TYPES);
                scanLauncher.launch(options);
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    private void showMissingPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        builder.setMessage(getString(R.string.scanpermissiontips));
        builder.setNegativeButton(getString(R.string.cancel), (dialog1, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.setting), (dialog12, which) -> startAppSettings());
        builder.show();
    }

    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI opens this app's details page in system settings, where the camera
        // permission can be granted.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
