/*
 * Second step of password recovery: takes the account and email passed in the intent, collects a
 * verification code and a new password, and submits them. A 60-second RefreshCountDownTimer starts
 * as soon as the view is built. It hides the resend link (tvSender) and shows a seconds counter
 * until it finishes and brings the link back. Tapping the link posts account and email to
 * urlFindPwdSend, and the done action checks the fields and posts the code with an MD5 hash of the
 * new password to urlFindPwdSet. Both requests return to the same onResponse, which tells them
 * apart by URL: a successful send restarts the countdown, and a successful set opens LoginActivity
 * with isLogin cleared.
 */
package com.lanvevan.tracker.ui.Login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MD5Util;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 验证码以及新密码
 */
public class FindPasswordStep2Activity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "--FindPasswordStep2Activity--";

    /**
     * Filled from intent extras in iniData, sent with both requests and shown in the header
     * labels. They stay null if the intent has no extras.
     */
    private String account;
    private String email;

    private TextView tvSender, tvRefreshTimer;
    private EditText etVerifycode, etNewPasswd, etConfirmPasswd;
    private CountDownTimer timer;
    /**
     * Countdown length in seconds; startTimer multiplies it by 1000 to get 60 000 ms.
     */
    private final int countInterval = 60;
    private ImageView ivVerifycodeDel, ivNewPasswdDel, ivConfirmPasswdDel, ivPasswdLevel;


    @Override
    protected void iniData() {
        super.iniData();

        Bundle bundle = getIntent().getExtras();
        if (null != bundle){
            // A missing key yields "" rather than null.
            account = bundle.getString("account", "");
            email = bundle.getString("email", "");
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_find_password_step2);

        TextView titleTv = (TextView) findViewById(R.id.tabs_title);
        titleTv.setText(getString(R.string.findPwd));
        TextView rightTv = (TextView) findViewById(R.id.tabs_right_tv);
        rightTv.setText(getString(R.string.done));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);

        tvSender = (TextView) findViewById(R.id.tv_verficode_sender);
        tvRefreshTimer = (TextView) findViewById(R.id.tv_verficode_counter);
        etVerifycode = (EditText) findViewById(R.id.et_verficode);
        etNewPasswd = (EditText) findViewById(R.id.et_newpassword);
        etConfirmPasswd = (EditText) findViewById(R.id.et_confirmpassword);
        ivPasswdLevel = (ImageView) findViewById(R.id.iv_passwd_level);
        ivVerifycodeDel = (ImageView) findViewById(R.id.iv_verifycode_del);
        ivNewPasswdDel = (ImageView) findViewById(R.id.iv_newpasswd_del);
        ivConfirmPasswdDel = (ImageView) findViewById(R.id.iv_confirmpwd_del);

        ((TextView) findViewById(R.id.tv_account)).setText(account);
        ((TextView) findViewById(R.id.tv_email)).setText(email);

        etVerifycode.requestFocus();

        // The countdown begins on entry, so the resend link is hidden for the first 60 seconds.
        startTimer();
        setOnClickByView(tvSender);


        etVerifycode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0){
                    ivVerifycodeDel.setVisibility(View.GONE);
                }else {
                    ivVerifycodeDel.setVisibility(View.VISIBLE);
                }
            }
        });
        etNewPasswd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0){
                    ivPasswdLevel.setImageResource(R.drawable.password_security_level0);
                    ivNewPasswdDel.setVisibility(View.GONE);
                }else {
                    // Rates the untrimmed text, unlike the length check in submitNewPasswd, which
                    // trims first.
                    int level = ItStringUtil.checkPwdStrong(s.toString());
                    // This image stays only if checkPwdStrong returns something other than 0 to 3;
                    // each of those four levels replaces it in the switch.
                    ivPasswdLevel.setImageResource(R.drawable.selector_customers);
                    switch (level)
                    {
                        case 1:
                            ivPasswdLevel.setImageResource(R.drawable.password_security_level1);
                            break;
                        case 2:
                            ivPasswdLevel.setImageResource(R.drawable.password_security_level2);
                            break;
                        case 3:
                            ivPasswdLevel.setImageResource(R.drawable.password_security_level3);
                            break;
                        case 0:
                            ivPasswdLevel.setImageResource(R.drawable.password_security_level0);
                            break;
                    }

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
                if (s.length() == 0){
                    ivConfirmPasswdDel.setVisibility(View.GONE);
                }else {
                    ivConfirmPasswdDel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void onDel1Listener(View v){
        etVerifycode.setText("");
    }

    public void onDel2Listener(View v){
        etNewPasswd.setText("");
        // Resets the strength image directly; the watcher on this field does the same when the
        // text becomes empty.
        ivPasswdLevel.setImageResource(R.drawable.password_security_level0);
    }

    public void onDel3Listener(View v){
        etConfirmPasswd.setText("");
    }

    /**
     * Both title handlers lead to the same submit.
     */
    public void onTitleRightTextListener(View v){
        submitNewPasswd();
    }

    public void onTitleRightListener(View view){
        submitNewPasswd();
    }

    /**
     * Routes clicks to onClick; only tvSender is registered this way.
     */
    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_verficode_sender:
                sendCode();
                break;
            default:
                break;
        }
    }

    private void sendCode(){
        // The dialog is hidden in onResponse, and on success that response also restarts the
        // countdown.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("email", email);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlFindPwdSend, params));
    }

    //启动刷新计时器
    private void startTimer() {
        // Cancels any running countdown first, so at most one timer drives the counter and the
        // link visibility.
        if (timer != null) {
            timer.cancel();
        }
        // 60 s in total, ticking once a second. The constructor makes the counter text visible.
        timer = new RefreshCountDownTimer(this, tvRefreshTimer, countInterval * 1000L, 1000L);
        timer.start();
        tvSender.setVisibility(View.GONE);//设置按钮不可见
    }

    private void submitNewPasswd(){
        String verifycode = etVerifycode.getText().toString().trim();
        String newPasswd = etNewPasswd.getText().toString().trim();
        String confirmPasswd = etConfirmPasswd.getText().toString().trim();

        // Checks stop at the first failure and move focus to the field at fault, in this order:
        // code, new password, confirmation, length, match.
        if (TextUtils.isEmpty(verifycode)){
            showShortToast(getStrByResId(R.string.verificationCodeNull));
            etVerifycode.requestFocus();
            return;
        }

        if(TextUtils.isEmpty(newPasswd)){
            showShortToast(getStrByResId(R.string.inputNewPwd));
            etNewPasswd.requestFocus();
            return;
        }

        if(TextUtils.isEmpty(confirmPasswd)){
            showShortToast(getStrByResId(R.string.inputConfirmPwd));
            etConfirmPasswd.requestFocus();
            return;
        }

        // The trimmed password must be 6 to 20 characters inclusive: 5 is rejected, 6 and 20 pass,
        // and 21 is rejected.
        if (newPasswd.length() < 6 || newPasswd.length() > 20){
            showShortToast(getStrByResId(R.string.pwdLengthError));
            etNewPasswd.requestFocus();
            return;
        }

        if(!newPasswd.equals(confirmPasswd)){
            showShortToast(getStrByResId(R.string.matchPwdError));
            etConfirmPasswd.requestFocus();
            return;
        }
        // From here on newPasswd holds the hash. That hash is both compared against
        // Constants.MD5_123456 and sent as the password param.
        newPasswd = MD5Util.getMD5(newPasswd);
        // A hash equal to that constant is refused with the notSimplePwd message.
        if(Constants.MD5_123456.equals(newPasswd)){
            showShortToast(getStrByResId(R.string.notSimplePwd));
            etNewPasswd.requestFocus();
            return;
        }

        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("email", email);
        params.put("verifycode", verifycode);
        params.put("password", newPasswd);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlFindPwdSet, params));
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();

        // For either request, any non-zero result shows the ErrorUtil message and leaves the
        // screen as it is.
        if (HttpUtils.getResultByJson(response) != 0){
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), FindPasswordStep2Activity.this));
            return;
        }

        // One callback serves both requests, so the URL stored in packageParams decides the
        // branch.
        if (packageParams.getUrl().equals(Constants.Urls.urlFindPwdSend)){
            // Restarting hides the resend link again and resets the counter to 60 s.
            startTimer();
            showShortToast(getStrByResId(R.string.sent));
        }else if(packageParams.getUrl().equals(Constants.Urls.urlFindPwdSet)){
            showShortToast(getStrByResId(R.string.updatePassSuccess));
            toLoginPage();

            finish();
        }
    }

    private void toLoginPage(){
        // Marks the user as logged out before opening the login screen.
        mShareData.setBoolean("isLogin", false);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick and onFinish callbacks, which would otherwise touch the
        // views of a destroyed activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    //验证码倒计时(结束)
    class RefreshCountDownTimer extends CountDownTimer {
        private TextView tv;
        private long refreshInterval;
        private Context context;

        /**
         * @param millisInFuture    总倒计时时长
         * @param countDownInterval 倒计时步长时间
         */
        public RefreshCountDownTimer(Context context, TextView tv, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.tv = tv;
            this.context = context;
            tv.setVisibility(View.VISIBLE);
            // Kept only for the guard in onTick; with 60 000 ms that guard never trips.
            refreshInterval = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Skips the update when there is no context or the total length is under one second.
            if (context == null || refreshInterval < 1000) {
                return;
            }
            // Integer division rounds down: 59 400 ms left shows "59 s".
            int count = (int) (millisUntilFinished / 1000);
            tv.setText("" + count + " s");
        }

        @Override
        public void onFinish() {
            // Ends the cycle begun in startTimer: the counter is hidden and the resend link is
            // shown again.
            tv.setVisibility(View.GONE);
            tvSender.setVisibility(View.VISIBLE);
        }
    }
}
