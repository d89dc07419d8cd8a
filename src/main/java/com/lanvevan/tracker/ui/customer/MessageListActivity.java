package com.lanvevan.tracker.ui.customer;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO H14
public class MessageListActivity extends BaseActivity {
}
