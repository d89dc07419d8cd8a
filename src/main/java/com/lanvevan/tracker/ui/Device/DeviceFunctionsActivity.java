package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D5
public class DeviceFunctionsActivity extends BaseActivity {
}
