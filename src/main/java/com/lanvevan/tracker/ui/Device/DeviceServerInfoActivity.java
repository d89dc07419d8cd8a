package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D11
public class DeviceServerInfoActivity extends BaseActivity {
}
