package com.lanvevan.tracker.ui.dealer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO R1
public class DealerDeviceListActivity extends BaseActivity {
}
