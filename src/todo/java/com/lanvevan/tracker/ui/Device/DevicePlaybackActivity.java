package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D3
public class DevicePlaybackActivity extends BaseActivity {
}
