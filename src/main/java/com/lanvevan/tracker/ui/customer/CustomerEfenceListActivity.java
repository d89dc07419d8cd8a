package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO S4
public class CustomerEfenceListActivity extends BaseActivity {
}
