package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D1
public class DeviceDetailActivity extends BaseActivity {
}
