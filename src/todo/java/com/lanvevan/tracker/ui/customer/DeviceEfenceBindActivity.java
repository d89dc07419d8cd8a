package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D9
public class DeviceEfenceBindActivity extends BaseActivity {
}
