package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D2
public class DeviceTrackActivity extends BaseActivity {
}
