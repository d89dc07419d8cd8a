package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D8
public class DeviceCommandHistoryActivity extends BaseActivity {
}
