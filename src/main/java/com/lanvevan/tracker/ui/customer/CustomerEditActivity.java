package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO H13
public class CustomerEditActivity extends BaseActivity {
}
