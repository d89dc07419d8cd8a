package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO A2
public class ArmDetailActivity extends BaseActivity {
}
