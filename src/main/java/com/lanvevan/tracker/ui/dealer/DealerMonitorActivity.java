package com.lanvevan.tracker.ui.dealer;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.fragment.MonitorFragment;

/**
 * The dealer monitor: the Monitor tab's fragment in dealer mode (it knows its host by class),
 * showing the devices of the customer in the extras "customerId" (long) and "customerName". The
 * fragment's back button closes the screen.
 */
public class DealerMonitorActivity extends BaseActivity {

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_dealer_monitor);
    }

    @Override
    protected void iniView() {
        super.iniView();
        // The fragment loads the customer's devices when it resumes, which comes after this.
        MonitorFragment fragment = (MonitorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_dealer_monitor);
        fragment.setCustomerInfoForBusiness(getIntent().getLongExtra("customerId", 0),
                getIntent().getStringExtra("customerName"));
    }
}
