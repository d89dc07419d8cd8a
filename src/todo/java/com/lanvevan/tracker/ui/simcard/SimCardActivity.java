package com.lanvevan.tracker.ui.simcard;

import com.lanvevan.tracker.ui.base.BaseActivity;

// TODO C1
public class SimCardActivity extends BaseActivity {
}
