/*
 * Opens the settings screen or the password change screen from the Me tab's "General" page,
 * depending on which row is tapped.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.Login.ChangePwActivity;
import com.lanvevan.tracker.ui.base.BaseActivity;

/**
 * The Me tab's "General" screen: the rows of the app's settings and of the password change.
 */
public class GeneralActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_general);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.general));
        // Both rows share onClick, which tells them apart by view id.
        findViewById(R.id.settings_rly).setOnClickListener(this);
        findViewById(R.id.pw_rly).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.settings_rly) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (v.getId() == R.id.pw_rly) {
            startActivity(new Intent(this, ChangePwActivity.class));
        }
    }
}
