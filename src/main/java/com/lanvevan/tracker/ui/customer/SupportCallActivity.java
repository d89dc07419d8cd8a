package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO H15
public class SupportCallActivity extends BaseActivity {
}
