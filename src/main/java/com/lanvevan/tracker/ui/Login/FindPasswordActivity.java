/*
 * First step of password recovery: checks that account and e-mail are filled, asks the server to
 * mail a code, and on success opens FindPasswordStep2Activity with both values and closes. Each
 * field's clear icon follows its text, and onResponse acts only on the send request's URL.
 */
package com.lanvevan.tracker.ui.Login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 找回密码 第一步: the account and its e-mail address; the server mails a verification code,
 * then FindPasswordStep2Activity takes the code and the new password.
 */
public class FindPasswordActivity extends BaseActivity {
    private final String TAG = "--FindPasswordActivity--";

    private EditText etAccount, etEmail;
    private ImageView ivAccountDel, ivEmailDel;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_find_password);
    }

    @Override
    protected void iniView() {
        super.iniView();
        TextView titleTv = (TextView) findViewById(R.id.tabs_title);
        titleTv.setText(getString(R.string.findPwd));

        etAccount = (EditText) findViewById(R.id.et_account);
        etEmail = (EditText) findViewById(R.id.et_email);
        ivAccountDel = (ImageView) findViewById(R.id.iv_account_del);
        ivEmailDel = (ImageView) findViewById(R.id.iv_email_del);

        etAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the account has text.
                if (s.length() == 0) {
                    ivAccountDel.setVisibility(View.GONE);
                } else {
                    ivAccountDel.setVisibility(View.VISIBLE);
                }
            }
        });
        etEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The e-mail's clear icon follows the same rule as the account's.
                if (s.length() == 0) {
                    ivEmailDel.setVisibility(View.GONE);
                } else {
                    ivEmailDel.setVisibility(View.VISIBLE);
                }
            }
        });
        etAccount.requestFocus();
    }

    /**
     * Emptying the field fires the watcher, which hides the clear icon again.
     */
    public void onDel1Listener(View v) {
        etAccount.setText("");
    }

    public void onDel2Listener(View v) {
        etEmail.setText("");
    }

    /**
     * 下一步: asks the server to mail the verification code.
     */
    public void onNextListener(View v) {
        String account = etAccount.getText().toString().trim();
        String email = etEmail.getText().toString().trim();

        // Only emptiness is checked here, account first; the e-mail format is left to the server.
        if (TextUtils.isEmpty(account)) {
            showShortToast(getStrByResId(R.string.accountNull));
            etAccount.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(email)) {
            showShortToast(getStrByResId(R.string.emailNull));
            etEmail.requestFocus();
            return;
        }

        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The trimmed values are sent and later passed on to step 2.
        params.put("account", account);
        params.put("email", email);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlFindPwdSend, params));
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();

        // A nonzero code shows the server's error and keeps the user here to correct the fields.
        int code = HttpUtils.getResultByJson(response);
        if (code != 0) {
            showShortToast(ErrorUtil.getStrByCode(code, FindPasswordActivity.this));
            return;
        }

        if (packageParams.getUrl().equals(Constants.Urls.urlFindPwdSend)) {
            showShortToast(getStrByResId(R.string.sent));
            Intent intent = new Intent(this, FindPasswordStep2Activity.class);
            // Values come from the request params, so step 2 gets what was sent even if the fields
            // changed while waiting.
            intent.putExtra("account", packageParams.getParams().get("account"));
            intent.putExtra("email", packageParams.getParams().get("email"));
            startActivity(intent);
            // This screen closes, so going back from step 2 doesn't return here.
            finish();
        }
    }
}
