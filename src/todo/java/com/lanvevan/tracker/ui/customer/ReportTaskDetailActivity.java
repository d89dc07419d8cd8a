package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO S5
public class ReportTaskDetailActivity extends BaseActivity {
}
