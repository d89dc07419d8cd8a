package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO H11
public class CustomerSearchActivity extends BaseActivity {
}
