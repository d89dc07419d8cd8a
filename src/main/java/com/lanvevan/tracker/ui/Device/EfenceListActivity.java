package com.lanvevan.tracker.ui.Device;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO D9
public class EfenceListActivity extends BaseActivity {
}
