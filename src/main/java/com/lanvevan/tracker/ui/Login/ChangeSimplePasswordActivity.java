/*
 * Replaces the default password right after login. The two fields are checked in order (both
 * filled, length, match), then the new password is hashed with MD5 and compared with the default
 * hash and the stored hash; the request sends the stored hash as the old password. On success the
 * new hash is saved, the login flag set and the home screen built by MapUtil opened, then this
 * screen closes.
 */
package com.lanvevan.tracker.ui.Login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.MD5Util;
import com.lanvevan.tracker.utils.MapUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 修改默认密码: shown after a login with the default password. The account sets a new password
 * (the old one is the saved MD5 of the current account) and then goes on to its home screen.
 */
public class ChangeSimplePasswordActivity extends BaseActivity {
    private final String TAG = "--ChangeSimplePasswordActivity--";

    private EditText etNewPasswd, etConfirmPasswd;
    private ImageView ivNewPasswdDel, ivConfirmPasswdDel, ivPasswdLevel;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_change_default_password);
    }

    @Override
    protected void iniView() {
        super.iniView();
        etNewPasswd = (EditText) findViewById(R.id.et_newpassword);
        etConfirmPasswd = (EditText) findViewById(R.id.et_confirmpassword);
        ivNewPasswdDel = (ImageView) findViewById(R.id.iv_newpasswd_del);
        ivConfirmPasswdDel = (ImageView) findViewById(R.id.iv_confirmpwd_del);
        ivPasswdLevel = (ImageView) findViewById(R.id.iv_passwd_level);

        etNewPasswd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text resets the strength icon to level 0 and hides the clear icon;
                // otherwise strength is judged on the trimmed text.
                if (s.length() == 0) {
                    ivPasswdLevel.setImageResource(R.drawable.password_security_level0);
                    ivNewPasswdDel.setVisibility(View.GONE);
                } else {
                    CommonUtils.setPasswordLevel(s.toString().trim(), ivPasswdLevel);
                    ivNewPasswdDel.setVisibility(View.VISIBLE);
                }
            }
        });
        etConfirmPasswd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    ivConfirmPasswdDel.setVisibility(View.GONE);
                } else {
                    ivConfirmPasswdDel.setVisibility(View.VISIBLE);
                }
            }
        });
        etNewPasswd.requestFocus();
    }

    /**
     * Emptying the field also fires the watcher above, which hides the clear icon.
     */
    public void onDel1Listener(View v) {
        etNewPasswd.setText("");
        ivPasswdLevel.setImageResource(R.drawable.password_security_level0);
    }

    public void onDel2Listener(View v) {
        etConfirmPasswd.setText("");
    }

    public void onTitleRightListener(View v) {
        submitNewPasswd();
    }

    private void submitNewPasswd() {
        // Both values are trimmed, so surrounding spaces are neither checked nor sent.
        String newPasswd = etNewPasswd.getText().toString().trim();
        String confirmPasswd = etConfirmPasswd.getText().toString().trim();

        if (TextUtils.isEmpty(newPasswd)) {
            showShortToast(getStrByResId(R.string.inputNewPwd));
            etNewPasswd.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(confirmPasswd)) {
            showShortToast(getStrByResId(R.string.inputConfirmPwd));
            etConfirmPasswd.requestFocus();
            return;
        }
        // Length counts after trimming and must be 6 to 20 inclusive: 5 characters fail, 20 pass.
        if (newPasswd.length() < 6 || newPasswd.length() > 20) {
            showShortToast(getStrByResId(R.string.pwdLengthError));
            etNewPasswd.requestFocus();
            return;
        }
        // Checked last, so a short but matching pair reports the length error first.
        if (!newPasswd.equals(confirmPasswd)) {
            showShortToast(getStrByResId(R.string.matchPwdError));
            etConfirmPasswd.requestFocus();
            return;
        }
        // The stored password is an MD5 hash, as it is compared with newMd5 and sent unchanged as
        // oldpwd; with nothing stored it is empty.
        String oldPasswd = mShareDataUser.getString("password", "");
        String newMd5 = MD5Util.getMD5(newPasswd);
        // The new password may be neither the default one nor the one in use.
        if (Constants.MD5_123456.equals(newMd5) || newMd5.equals(oldPasswd)) {
            showShortToast(getStrByResId(R.string.notSimplePwd));
            etNewPasswd.requestFocus();
            return;
        }

        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Both values sent are hashes; the plain new password isn't part of the request.
        params.put("oldpwd", oldPasswd);
        params.put("newpwd", newMd5);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlModifypwd, params));
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();

        int code = HttpUtils.getResultByJson(response);
        if (code != 0) {
            showShortToast(ErrorUtil.getStrByCode(code, ChangeSimplePasswordActivity.this));
            return;
        }

        if (packageParams.getUrl().equals(Constants.Urls.urlModifypwd)) {
            // The hash saved is read from the request params, so it is exactly what the server
            // accepted; isLogin is set so the next start counts the user as logged in.
            mShareDataUser.changePw(packageParams.getParams().get("newpwd"));
            mShareData.setBoolean("isLogin", true);
            showShortToast(getStrByResId(R.string.modifySuccess));
            Intent intent = MapUtil.buildIntentByMap(this,
                    mShareDataUser.getInt("customertype", 0) == 9 ? 2 : 1);
            // With no intent the screen still closes.
            if (intent != null) {
                startActivity(intent);
            }
            finish();
        }
    }
}
