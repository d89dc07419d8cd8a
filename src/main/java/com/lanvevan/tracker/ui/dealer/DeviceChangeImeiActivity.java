/*
 * Submits an IMEI change for one device by posting the old and new IMEIs, a device type and an
 * optional remark in one request. The IMEIs are typed or scanned. Both scan buttons share one
 * scanner launcher, and scanImeiType, set just before scanning, tells the callback which field to
 * fill. The device type comes back from DeviceTypesActivity through a second launcher and
 * otherwise keeps its preset value. On a zero result code the screen shows a success toast naming
 * both IMEIs and stays open.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class DeviceChangeImeiActivity extends BaseActivity implements View.OnClickListener {
    public View mTabsBackView;

    private EditText etOldImei;
    private EditText etNewImei;

    private EditText etRemark;

    private TextView tvDeviceType;

    /**
     * Preset sent as devicetype when the user never picks another type; iniView also shows it in
     * the type label.
     */
    private String deviceType = "VT05S";

    private ActivityResultLauncher<ScanOptions> scanLauncher;
    private ActivityResultLauncher<Intent> activityLauncher;

    private static final int SCAN_IMEI_OLD = 1;
    private static final int SCAN_IMEI_NEW = 2;

    /**
     * Shared between onClick and the scan callback: the value set last before launching decides
     * which field the scanned code fills.
     */
    private int scanImeiType = SCAN_IMEI_OLD;

    private static final String TAG = "DeviceChangeImeiActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scanned code is trimmed and replaces, rather than appends to, the target field's
        // text.
        scanLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result.getContents() != null) {
                String scanText = result.getContents();
                if (!TextUtils.isEmpty(scanText)) {
                    if (scanImeiType == SCAN_IMEI_OLD) {
                        etOldImei.setText(scanText.trim());
                    } else if (scanImeiType == SCAN_IMEI_NEW) {
                        etNewImei.setText(scanText.trim());// 设置新IMEI
                    }
                }
            }
        });


        // Only result code 2 with a non-empty devicetype extra changes the type; any other result,
        // such as backing out, keeps the current one.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == 2) {
                        Intent data = result.getData();
                        if (data != null) {
                            String devicetype = data.getStringExtra("devicetype");
                            if (null != devicetype && !devicetype.isEmpty()) {
                                deviceType = devicetype;
                                tvDeviceType.setText(devicetype);
                            }
                        }
                    }
                });
    }

    @Override
    protected void iniData() {
        super.iniData();
    }

    @Override
    protected void iniView() {

        setContentView(R.layout.activity_device_changeimei);

        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.changeImei));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getString(R.string.done));
        ((TextView) findViewById(R.id.tabs_right_tv)).setVisibility(View.VISIBLE);

        tvDeviceType = (TextView) findViewById(R.id.tv_devicetype);
        etOldImei = (EditText) findViewById(R.id.et_oldimei);
        etNewImei = (EditText) findViewById(R.id.et_newimei);
        etRemark = (EditText) findViewById(R.id.et_remark);

        mTabsBackView = findViewById(R.id.tabs_back);

        setOnClickByView(mTabsBackView);
        setOnClickByView(findViewById(R.id.rly_devicetype));
        setOnClickByView(findViewById(R.id.iv_oldscan));
        setOnClickByView(findViewById(R.id.iv_newscan));

        tvDeviceType.setText(deviceType);
    }

    /**
     * No null check here, so every id passed from iniView must exist in the layout.
     */
    public void setOnClickByView(View v) {
        v.setOnClickListener(this);
    }

    /**
     * Activity标题栏右文本框的点击事件
     */

    public void onTitleRightTextListener(View v) {
        // The title-bar right text (labelled done) submits the change; onClick has no case for
        // that view.
        queryChangeImei();
    }


    /**
     * imei变更
     */
    private void queryChangeImei() {
        // Both IMEIs must be non-empty and pass DeviceUtil.isValidateImei. The old IMEI is checked
        // first, and the first failure stops with a toast. The remark may be empty.
        String oldImei = etOldImei.getText().toString().trim();

        if (TextUtils.isEmpty(oldImei)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return;
        }

        if (!DeviceUtil.isValidateImei(oldImei)) {
            showShortToast(getStrByResId(R.string.inputCompleteImeiError) + ":" + oldImei);
            return;
        }

        String newImei = etNewImei.getText().toString().trim();

        if (TextUtils.isEmpty(newImei)) {
            showShortToast(getStrByResId(R.string.inputImeiError));
            return;
        }

        if (!DeviceUtil.isValidateImei(newImei)) {
            showShortToast(getStrByResId(R.string.inputCompleteImeiError) + ":" + newImei);
            return;
        }

        // The progress dialog is hidden in onResponse, on success or error.
        mProssDialog.show();
        HashMap<String, String> paramsMap = new HashMap<>();

        paramsMap.put("oldimei", oldImei);
        paramsMap.put("devicetype", deviceType);
        paramsMap.put("newimei", newImei);
        paramsMap.put("remark", etRemark.getText().toString().trim());

        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlChangeLifelongImei, paramsMap));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.tabs_back) {
            finish();
        } else if (i == R.id.rly_devicetype) {
            // The current type is passed along with the request; the chosen type arrives in
            // activityLauncher's callback.
            Intent intent = new Intent(DeviceChangeImeiActivity.this, DeviceTypesActivity.class);
            intent.putExtra("devicetype", deviceType);
            activityLauncher.launch(intent);
        } else if (i == R.id.iv_oldscan) {
            scanImeiType = SCAN_IMEI_OLD;
            scan();
        } else if (i == R.id.iv_newscan) {
            scanImeiType = SCAN_IMEI_NEW;
            scan();
        }
    }


    @Override
    public void onResponse(String response, Call call, Response response1, HttpPackageParams httpPackageParams) {
        super.onResponse(response, call, response1, httpPackageParams);
        hideProssDialog();
        int code = HttpUtils.getResultByJson(response);
        // On a non-zero code, shows a toast mapped from that code; the fields are kept so the
        // values can be corrected and resent.
        if (code != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }

        if (httpPackageParams.getUrl().equals(Constants.Urls.urlChangeLifelongImei)) {
            // Reads the IMEIs from the fields when the reply arrives, so edits made while waiting
            // appear in the toast. The screen stays open after success.
            showLongToast(String.format("%s\n %s -> %s", getStrByResId(R.string.success),
                    etOldImei.getText().toString().trim(), etNewImei.getText().toString().trim()));
        }
    }


    @Override
    public void finish() {
        // Clears the shared chosen customer on exit, as the batch-sale screen does.
        GpsApplication.getInstance().setChoosedCustomer(0, "");//清除目标客户信息
        super.finish();
    }

    /**
     * 扫描IMEI条码
     */
    private void scan() {
        // Camera permission gates the scan; request code 4 ties the request to
        // onRequestPermissionsResult, which launches the same 1D scan once granted.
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
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ScanOptions scanOptions = CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES);
                scanLauncher.launch(scanOptions);
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    /**
     * Shown after a refusal; the positive button opens this app's settings page so the camera
     * permission can be granted there.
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
     * Opens the system app-details page for this package through a package: URI.
     */
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

}
