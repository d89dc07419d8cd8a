package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO S3
public class PoiListActivity extends BaseActivity {
}
