package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO S1
public class SettingsActivity extends BaseActivity {
}
