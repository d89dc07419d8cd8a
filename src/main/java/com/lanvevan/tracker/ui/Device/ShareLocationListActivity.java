package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D10
public class ShareLocationListActivity extends BaseActivity {
}
