/*
 * Lets a signed-in user change their password using three fields: old, new and confirmation. Each
 * field shows a delete icon only while it has text, and the new-password field also updates a
 * strength image. The title-right handler checks the input, shows the progress dialog and sends
 * MD5 hashes of the old and new passwords to Constants.Urls.urlModifypwd through mOkgoUtil. The
 * reply arrives in onResponse, which hides the dialog; on result code 0 it passes the new hash to
 * mShareDataUser.changePw and closes the screen.
 */
package com.lanvevan.tracker.ui.Login;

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

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class ChangePwActivity extends BaseActivity {

    /**
     * Old, new and confirm password inputs. Each one is paired with one of the delete icons below
     * and is cleared by the matching onDelN handler.
     */
    private EditText mOldPwEt;
    private EditText mNewPwEt;
    private EditText mNewPwEt1;
    private ImageView mOldPwDel;
    private ImageView mNewPwDel;
    private ImageView mNewPwDel1;
    private ImageView mSecurityIv;

    private final String TAG = "--ChangePwActivity--";
    @Override
    protected void iniData() {
        super.iniData();
        // The layout is set here rather than in iniView, so the findViewById calls in iniView only
        // work if iniData runs before it.
        setContentView(R.layout.activity_change_pw);
    }

    @Override
    protected void iniView() {
        super.iniView();
        mOldPwEt = (EditText) findViewById(R.id.login_et_pw1);
        mNewPwEt = (EditText) findViewById(R.id.login_et_pw2);
        mNewPwEt1 = (EditText) findViewById(R.id.login_et_pw3);
        mOldPwDel = (ImageView) findViewById(R.id.iv_del1);
        mNewPwDel = (ImageView) findViewById(R.id.iv_del2);
        mNewPwDel1 = (ImageView) findViewById(R.id.iv_del3);
        mSecurityIv = (ImageView) findViewById(R.id.iv_password_security);

        mOldPwEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including setText("") from onDel1Listener, so clearing
                // the field also hides its delete icon.
                if (s.length() == 0)
                    mOldPwDel.setVisibility(View.GONE);
                else
                    mOldPwDel.setVisibility(View.VISIBLE);
            }
        });

        mNewPwEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field resets the strength image to level 0 instead of rating an empty
                // string. Otherwise the trimmed text is rated, so "ab " is rated as "ab".
                if (s.length() == 0){
                    mNewPwDel.setVisibility(View.GONE);
                    mSecurityIv.setImageResource(R.drawable.pass_security_level0);
                }
                else {
                    mNewPwDel.setVisibility(View.VISIBLE);
                    CommonUtils.setPasswordLevel(mNewPwEt.getText().toString().trim(), mSecurityIv);
                }
            }
        });

        mNewPwEt1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0)
                    mNewPwDel1.setVisibility(View.GONE);
                else
                    mNewPwDel1.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onDel1Listener(View view) {
        // Setting empty text fires the field's watcher, which hides the icon that was just
        // clicked.
        mOldPwEt.setText("");
    }

    public void onDel2Listener(View view) {
        mNewPwEt.setText("");
    }

    public void onDel3Listener(View view) {
        mNewPwEt1.setText("");
    }

    public void onTitleRightListener(View view) {
        String oldPw = mOldPwEt.getText().toString().trim();
        String newPw = mNewPwEt.getText().toString().trim();
        String newPw1 = mNewPwEt1.getText().toString().trim();

        // Checks run in order and stop at the first failure: empty old password, empty new
        // password, then mismatch. An empty confirmation with a non-empty new password fails the
        // equality check.
        if(TextUtils.isEmpty(oldPw)) {
            showShortToast(getStrByResId(R.string.inputOldPwd));
            return;
        }
        if(TextUtils.isEmpty(newPw)) {
            showShortToast(getStrByResId(R.string.inputNewPwd));
            return;
        }
        // Compared after trimming and case-sensitively, so "abc " and "abc" match but "Abc" and
        // "abc" do not.
        if(!newPw1.equals(newPw)){
            showShortToast(getStrByResId(R.string.matchPwdError));
            return;
        }

        // The dialog shown here is hidden again in onResponse.
        mProssDialog.show();
        loadData(oldPw, newPw);

    }

    private void loadData(String oldPw, String newPw){

        HashMap<String, String> params = new HashMap<>();
        // Both passwords are sent as MD5 hashes rather than plain text.
        params.put("oldpwd", MD5Util.getMD5(oldPw));
        params.put("newpwd", MD5Util.getMD5(newPw));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlModifypwd, params));
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        // Base handling runs first, then the dialog opened in onTitleRightListener is hidden
        // whatever the outcome.
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();

        // Result code 0 means success. Any other code is turned into a message by ErrorUtil, and
        // the screen stays open for another try.
        if (HttpUtils.getResultByJson(response) == 0){
            // The value read back from the request params is the MD5 hash put there in loadData,
            // so the hash, not the typed password, is what gets passed on.
            mShareDataUser.changePw(packageParams.getParams().get("newpwd"));
            showShortToast(getStrByResId(R.string.modifySuccess));
            finish();
        }else {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), ChangePwActivity.this));
        }
    }
}
