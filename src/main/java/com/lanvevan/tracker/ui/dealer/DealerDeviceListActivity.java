package com.lanvevan.tracker.ui.dealer;

import android.view.View;
import android.widget.ImageView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.fragment.DeviceListFragment;

/**
 * The dealer device list: the Devices tab's fragment in dealer mode (it knows its host by class)
 * for the customer in the extras "customerId" (long) and "customerName". A tapped device opens
 * DealerDeviceFunctionsActivity; the title's customers button opens the customer tree, whose pick
 * opens the list of that customer. After a sale, move or recharge the list loads again.
 */
public class DealerDeviceListActivity extends BaseActivity {
    private DeviceListFragment fragment;
    private long mCustomerId;
    private String mCustomerName;

    @Override
    protected void iniData() {
        super.iniData();
        mCustomerId = getIntent().getLongExtra("customerId", 0);
        mCustomerName = getIntent().getStringExtra("customerName");
        setContentView(R.layout.activity_dealer_device_list);
    }

    @Override
    protected void iniView() {
        super.iniView();
        fragment = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_devicelist);
        // In dealer mode the fragment leaves its back button to the host.
        ImageView back = findViewById(R.id.tabs_back);
        back.setImageResource(R.drawable.icon_back);
        back.setContentDescription(getStrByResId(R.string.back));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(v -> finish());
        fragment.setCustomerInfoForBusiness(mCustomerId, mCustomerName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GpsApplication.getInstance().needRefreshHome) {
            GpsApplication.getInstance().needRefreshHome = false;
            GpsApplication.mHasRefreshMo = 0;
            fragment.setCustomerInfoForBusiness(mCustomerId, mCustomerName);
        }
    }
}
