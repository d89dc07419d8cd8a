package com.lanvevan.tracker.ui.dealer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.PermissionUtil;

/**
 * The dealer's menu (Me's dealer row, Monitor's dealer button). It keeps a customer, the
 * dealer's own account until another is picked in the customer tree, and opens the dealer
 * monitor and device list for it; batch sell and batch move take it (unless it is the dealer
 * itself) as their target, through GpsApplication's chosen customer. Selling or recharging one device starts with
 * scanning its IMEI; batch sell, batch move, batch recharge and the IMEI change (for accounts
 * allowed to) open their screens.
 */
public class DealerFunctionsActivity extends BaseActivity implements View.OnClickListener {
    private long mCustomerId;
    private String mCustomerName;
    private TextView tvCustomer;
    private ActivityResultLauncher<ScanOptions> scanLauncher;
    /** The screen the scanned IMEI opens: DeviceSellActivity or DeviceRechargeActivity. */
    private Class<?> scanTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            scanTarget = (Class<?>) savedInstanceState.getSerializable("scanTarget");
        }
        scanLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result.getContents() != null && !TextUtils.isEmpty(result.getContents().trim())) {
                Intent intent = new Intent(this, scanTarget);
                intent.putExtra("imei", result.getContents().trim());
                intent.putExtra("cardtype", Constants.CardType.rechargeOneYear);
                startActivity(intent);
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("scanTarget", scanTarget);
    }

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_dealer_functions);
        mCustomerId = GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
        mCustomerName = GpsApplication.getInstance().getLoginAccountInfo().getDevicename();
        GpsApplication.getInstance().setChoosedCustomer(0, "");
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.dealerManage));
        tvCustomer = findViewById(R.id.tv_target_customername);
        tvCustomer.setText(mCustomerName);
        int[] rows = {R.id.rly_targetcustomer, R.id.lly_monitor, R.id.lly_devicelist, R.id.lly_devicesell,
                R.id.lly_batchsell, R.id.lly_devicemove, R.id.lly_devicerecharge, R.id.lly_batchrecharge,
                R.id.lly_changeimei};
        for (int row : rows) {
            findViewById(row).setOnClickListener(this);
        }
        if (!mShareDataUser.getBoolean("HasChangeImeis", false)) {
            findViewById(R.id.lly_changeimei).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A customer picked in the tree becomes the menu's customer; the screens that cleared the
        // pick since leave the menu's customer as it was.
        GpsApplication.ChoosedCustomer choosed = GpsApplication.getInstance().getChoosedCustomer();
        if (choosed.getCustomerId() > 0) {
            mCustomerId = choosed.getCustomerId();
            mCustomerName = choosed.getCustomerName();
            tvCustomer.setText(mCustomerName);
        }
        // After a sale, move or recharge the home tabs load their devices again.
        if (GpsApplication.getInstance().needRefreshHome) {
            GpsApplication.getInstance().needRefreshHome = false;
            GpsApplication.mHasRefreshMo = 0;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rly_targetcustomer) {
            SubCustomerEntry.RecordBean root = new SubCustomerEntry.RecordBean();
            root.setHaschild(GpsApplication.getInstance().getLoginAccountInfo().getHaschild());
            root.setCustomerid((int) GpsApplication.getInstance().getLoginAccountInfo().getCustomerid());
            root.setName(GpsApplication.getInstance().getLoginAccountInfo().getDevicename());
            Intent intent = new Intent(this, CustomerTreeChooseActivity.class);
            intent.putExtra("bean", root);
            startActivity(intent);
        } else if (id == R.id.lly_monitor) {
            startActivity(customerIntent(DealerMonitorActivity.class));
        } else if (id == R.id.lly_devicelist) {
            startActivity(customerIntent(DealerDeviceListActivity.class));
        } else if (id == R.id.lly_devicesell) {
            scan(DeviceSellActivity.class);
        } else if (id == R.id.lly_batchsell) {
            startWithTarget(DeviceBatchSellActivity.class);
        } else if (id == R.id.lly_devicemove) {
            startWithTarget(DeviceBatchMoveActivity.class);
        } else if (id == R.id.lly_devicerecharge) {
            scan(DeviceRechargeActivity.class);
        } else if (id == R.id.lly_batchrecharge) {
            startActivity(new Intent(this, DeviceBatchRechargeActivity.class));
        } else if (id == R.id.lly_changeimei) {
            startActivity(new Intent(this, DeviceChangeImeiActivity.class));
        }
    }

    private Intent customerIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("customerId", mCustomerId);
        intent.putExtra("customerName", mCustomerName);
        return intent;
    }

    /**
     * Opens a batch screen whose target customer defaults to the chosen one: the menu's customer,
     * unless that is the dealer itself.
     */
    private void startWithTarget(Class<?> screen) {
        boolean own = mCustomerId == GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
        GpsApplication.getInstance().setChoosedCustomer(own ? 0 : mCustomerId, own ? "" : mCustomerName);
        startActivity(new Intent(this, screen));
    }

    /** Scans a device's IMEI barcode, then opens the screen with it. */
    private void scan(Class<?> target) {
        scanTarget = target;
        String[] permissions = {Manifest.permission.CAMERA};
        if (PermissionUtil.checkPermission(this, permissions)) {
            scanLauncher.launch(CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES));
        } else {
            PermissionUtil.askPermissions(this, 4, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanLauncher.launch(CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES));
            } else {
                showShortToast(getStrByResId(R.string.scanpermissiontips));
            }
        }
    }
}
