/*
 * Drives the login screen, where an account is picked from up to three saved accounts, typed in,
 * scanned from a code, or taken from a demo account. Each path ends in queryLogin, handleDemoLogin
 * or the scan callback, which post the same login request. Replies come back through onResponse,
 * which routes them by URL to the login, version-check or configuration handlers. mIndex is shared
 * state that tells queryLogin whether to send a stored password hash or hash the typed text. A
 * successful login copies the account record into the shared preference stores, opens the map
 * screen or the password-change screen, and finishes this activity.
 */
package com.lanvevan.tracker.ui.Login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.LocaleChangeReceiver;
import com.lanvevan.tracker.common.ServiceTermConditionInfo;
import com.lanvevan.tracker.common.ShareDataUser;
import com.lanvevan.tracker.fcm.FcmUtil;
import com.lanvevan.tracker.model.AppUpdataEntry;
import com.lanvevan.tracker.model.ConfigurationEntry;
import com.lanvevan.tracker.model.UserEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MD5Util;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.utils.VersionUtils;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "--LoginActivity--";

    /**
     * Registered in iniData and unregistered in onDestroy, so the two calls must stay paired or
     * the receiver leaks or unregister throws.
     */
    private LocaleChangeReceiver receiver;
    private EditText mUserNameEt;
    private EditText mPwEt;
    private View mHistorylly;
    private ImageView mShowHistory;
    private ImageView mLoginDel;
    private ImageView mPwDel;
    private ImageView ivAgreeCheck;
    //第一次登陆为0；通过历史记录登录则是历史记录的position
    private int mIndex = 0;//默认为0

    private final IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
    private TextView tvDash;
    private TextView tvDemo;
    private RelativeLayout rlyFindPwd;
    /**
     * True only when ServiceTermConditionInfo returns a non-empty term link; when false, the
     * agreement row is hidden and changeInput never blocks the login button.
     */
    private boolean needCheckTerms = false;
    /**
     * Mirrors the agreement checkbox and is persisted through SettingsUtil, so a tick survives
     * restarts and is restored in iniView.
     */
    private boolean checkedServiceTerms = false;
    /**
     * Read from the launching intent's extras and forwarded unchanged to the map screen for
     * non-type-9 accounts only.
     */
    private int scene = 0;

    /**
     * Registered in onCreate because the Activity Result API only accepts registrations before the
     * activity is started; scan() and the permission callback both launch through it.
     */
    private ActivityResultLauncher<ScanOptions> scanLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 2 is used for these; onRequestPermissionsResult reacts only to code 4, so
        // the result of this request is not acted on here.
        String[] items = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS
        };
        boolean result = PermissionUtil.checkPermission(this, items);
        if (!result) {
            PermissionUtil.askPermissions(this, 2, items);
        }

        FcmUtil.fetchToken(mShareData);

        scanLauncher = registerForActivityResult(
                new ScanContract(),
                (result2) -> {
                    // A scanned code doubles as the username, and its last six characters are
                    // hashed and sent as the password. For "AB12345678" the username is the full
                    // string and the password is "345678". Codes shorter than six characters are
                    // ignored.
                    if (result2 != null && !TextUtils.isEmpty(result2.getContents())) {
                        String rawInfo = result2.getContents();
                        if (!TextUtils.isEmpty(rawInfo) && rawInfo.length() >= 6) {
                            mProssDialog.show();
                            String username = rawInfo;
                            mUserNameEt.setText(username);
                            // The asterisks only fill the field visually; the request below is
                            // built from the scanned text, not from the field.
                            mPwEt.setText("******");
                            String realPwd = rawInfo.substring(rawInfo.length() - 6);
                            HashMap<String, String> params = new HashMap<>();
                            params.put("username", username);
                            params.put("passwd", MD5Util.getMD5(realPwd));
                            mOkgoUtil.loadData(this,
                                    new HttpPackageParams(Constants.Urls.urlUserLogin,
                                            params));
                        }
                    }
                });
    }

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_login);
        // Defaults to true when the extra is missing; onBackPressed uses it to choose between
        // finishing and terminating the application.
        isCanBack = getIntent().getBooleanExtra("isCanBack", true);
        GpsApplication.getInstance().FinishActivityWithout(LoginActivity.class);
        receiver = new LocaleChangeReceiver();
        registerReceiver(receiver, filter);

        // Terms must be accepted only when a term link exists, and the link text in iniView uses
        // the same source.
        needCheckTerms = !TextUtils.isEmpty(ServiceTermConditionInfo.getAppTermLink());

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            scene = bundle.getInt("scene");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private boolean isCanBack = true;

    @Override
    protected void iniView() {
        super.iniView();
        //用户名
        mUserNameEt = findViewById(R.id.login_et_username);
        mPwEt = findViewById(R.id.login_et_pw);
        mHistorylly = findViewById(R.id.history_rly);
        mShowHistory = findViewById(R.id.show_history);
        mLoginDel = findViewById(R.id.iv_del1);
        mPwDel = findViewById(R.id.iv_del2);
        LinearLayout lly_scan_btn = findViewById(R.id.lly_scan_login);

        TextView tv_hwGoogle = findViewById(R.id.tv_version);
        tv_hwGoogle.setText(tv_hwGoogle.getText() + ":" + CommonUtils.getWholeAppVersionName(this));

        tvDash = findViewById(R.id.tv_dash);
        tvDemo = findViewById(R.id.tv_demo);
        rlyFindPwd = findViewById(R.id.rly_findpassword);
        tvDash.setVisibility(View.GONE);
        tvDemo.setVisibility(View.GONE);
        // Underlines the demo link's text; the link stays hidden until the stored flag or a
        // configuration reply shows it.
        tvDemo.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        setOnClickByView(tvDemo);
        rlyFindPwd.setVisibility(View.GONE);
        //保存密码为默认
        findViewById(R.id.save_pw_lly).setSelected(true);
        findViewById(R.id.auto_lly).setSelected(true);
        TextView serviceText = findViewById(R.id.tv_loginterms1);
        setOnClickByView(serviceText);
        // Builds one HTML string with plain lead-in text plus an anchor to the term link, and
        // LinkMovementMethod below makes the anchor open when tapped.
        serviceText.setText(Html.fromHtml(String.format("%s <font color=\"#2D8CF0\"><a href=\"%s\">%s</a></font>",
                getStrByResId(R.string.loginTerms1),
                ServiceTermConditionInfo.getAppTermLink(), getStrByResId(R.string.loginTerms2)), 0));
        serviceText.setMovementMethod(LinkMovementMethod.getInstance());

        ivAgreeCheck = findViewById(R.id.iv_checker_agree);
        setOnClickByView(ivAgreeCheck);
        checkedServiceTerms = SettingsUtil.getCheckServiceTerms(mShareData);
        ivAgreeCheck.setSelected(checkedServiceTerms);
        RelativeLayout serviceLayout = findViewById(R.id.rly_loginterms1);
        setOnClickByView(serviceLayout);
        setOnClickByView(findViewById(R.id.tv_findpassword));
        // Hides the whole agreement row when no term link exists, which matches changeInput
        // skipping the check.
        if (needCheckTerms) {
            serviceLayout.setVisibility(View.VISIBLE);
        } else {
            serviceLayout.setVisibility(View.GONE);
        }

        if (SettingsUtil.getShowScanLogin(mShareData)) {
            lly_scan_btn.setVisibility(View.VISIBLE);
        } else {
            lly_scan_btn.setVisibility(View.GONE);
        }
        ImageView ivScanBtn = findViewById(R.id.iv_scan_btn);
        TextView tvScanBtn = findViewById(R.id.tv_scan_btn);
        setOnClickByView(ivScanBtn);
        setOnClickByView(tvScanBtn);
        mUserNameEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                changeInput();
                if (s.length() == 0) {
                    mLoginDel.setVisibility(View.GONE);
                } else {
                    mLoginDel.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // The password watcher also drops history mode as soon as the user edits a placeholder
        // filled in from a saved account.
        mPwEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                changeInput();
                if (s.length() == 0) {
                    mPwDel.setVisibility(View.GONE);
                } else {
                    mPwDel.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Once a history account has filled the field with asterisks, the first edit
                // switches back to typed-password mode. The field is then reduced to just the
                // inserted characters: typing "a" after "******" gives start 6 and count 1, so the
                // field becomes "a". A deletion (count 0) clears it. Because mIndex is already 0,
                // the nested setText does not re-enter this branch.
                if (mIndex != 0) {
                    mIndex = 0;
                    if (count == 0) {
                        mPwEt.setText("");
                    } else {
                        mPwEt.setText(s.subSequence(start, count + start));
                    }
                }
            }
        });
        // Sets the button state once at start, since the watchers only run on later edits.
        changeInput();

        // Version check and configuration fetch each have their own time throttle, so calling them
        // on every view setup is cheap.
        iniHistory();
        checkVersion();
        // 拉取配置參數
        queryConfiguration();
    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    /**
     * Slots 1 to 3 are filled in order, and the first empty slot hides its own row and every row
     * after it, then returns. With slots 1 and 2 saved and slot 3 empty, rows 1 and 2 and the
     * first divider show, and the second divider and row 3 are hidden. The divider before a row is
     * shown only together with that row.
     */
    private void iniHistory() {
        int count = 3;
        for (int i = 0; i < count; i++) {
            ShareDataUser shareDataUser = new ShareDataUser(this, i + 1);
            String historyName = shareDataUser.getString("uid", "");
            if (!ItStringUtil.isEmpty(historyName)) {
                if (i == 0) {
                    findViewById(R.id.history_rly1).setVisibility(View.VISIBLE);
                    ((TextView) ((RelativeLayout) findViewById(R.id.history_rly1))
                            .getChildAt(0)).setText(historyName);
                }
                if (i == 1) {
                    findViewById(R.id.history_rly2).setVisibility(View.VISIBLE);
                    findViewById(R.id.history_line1).setVisibility(View.VISIBLE);
                    ((TextView) ((RelativeLayout) findViewById(R.id.history_rly2))
                            .getChildAt(0)).setText(historyName);
                }
                if (i == 2) {
                    findViewById(R.id.history_rly3).setVisibility(View.VISIBLE);
                    findViewById(R.id.history_line2).setVisibility(View.VISIBLE);
                    ((TextView) ((RelativeLayout) findViewById(R.id.history_rly3))
                            .getChildAt(0)).setText(historyName);
                }
            } else {
                if (i == 0) {
                    findViewById(R.id.history_rly1).setVisibility(View.GONE);
                    findViewById(R.id.history_line1).setVisibility(View.GONE);
                    findViewById(R.id.history_rly2).setVisibility(View.GONE);
                    findViewById(R.id.history_line2).setVisibility(View.GONE);
                    findViewById(R.id.history_rly3).setVisibility(View.GONE);
                }
                if (i == 1) {
                    findViewById(R.id.history_line1).setVisibility(View.GONE);
                    findViewById(R.id.history_rly2).setVisibility(View.GONE);
                    findViewById(R.id.history_line2).setVisibility(View.GONE);
                    findViewById(R.id.history_rly3).setVisibility(View.GONE);
                }
                if (i == 2) {
                    findViewById(R.id.history_line2).setVisibility(View.GONE);
                    findViewById(R.id.history_rly3).setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    /**
     * Tapping the terms text falls through into the checkbox case, so it toggles agreement just as
     * the tick box does. The terms row itself is registered but lands in default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scan_btn:
            case R.id.iv_scan_btn:
                scan();
                break;
            case R.id.tv_loginterms1:

            case R.id.iv_checker_agree:
            {
                // The view's selected state is the source of truth, and the field and stored
                // setting are copied from it before the login button is re-evaluated.
                ivAgreeCheck.setSelected(!ivAgreeCheck.isSelected());
                checkedServiceTerms = ivAgreeCheck.isSelected();
                SettingsUtil.setCheckServiceTerms(mShareData, checkedServiceTerms);
                changeInput();
                break;
            }
            case R.id.tv_findpassword: {
                handleFindPassword();
                break;
            }
            case R.id.tv_demo: {
                handleDemoLogin();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Skips the request if the last recorded check is less than one hour old (3,600,000 ms). The
     * timestamp is written only in handleCheckAppVersion when the reply has no record.
     */
    private void checkVersion() {
        long elapsedTime = SettingsUtil.getCheckAppVersionTime(mShareData);
        if (System.currentTimeMillis() - elapsedTime < 60 * 60 * 1000) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        mOkgoUtil.loadData(this,
                new HttpPackageParams(Constants.Urls.urlCheckAppVersion,
                        params));
    }


    /**
     * Throttled to once every four hours (14,400,000 ms). The timestamp is written by
     * handleConfiguration only when the reply carries a record, so failed or empty replies allow a
     * retry on the next screen setup.
     */
    private void queryConfiguration() {
        long elapsedTime = SettingsUtil.getGeocodingConfigTime(mShareData);
        if (System.currentTimeMillis() - elapsedTime < 4 * 60 * 60 * 1000) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        mOkgoUtil.loadData(this,
                new HttpPackageParams(Constants.Config.urlConfiguration,
                        params));
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open history list; only with the list closed does it leave the
        // screen.
        if (mHistorylly.getVisibility() == View.VISIBLE) {
            mShowHistory.setImageResource(R.drawable.arrow_down);
            mHistorylly.setVisibility(View.GONE);
        } else {
            if (isCanBack) {
                finish();
            } else {
                // Used when the launcher passed isCanBack=false, so back exits the application
                // instead of returning to a previous screen.
                GpsApplication.getInstance().onTerminate();
            }
        }
    }

    /**
     * 監聽變化
     */
    private void changeInput() {
        //需要判斷用戶是否勾選了「我已閱讀並同意」
        boolean isUserSelected = true;
        // Without a term link the button is always enabled; with one it follows the checkbox. Text
        // content plays no part, and empty fields are caught in onLoginListener instead.
        if (needCheckTerms) {
            isUserSelected = checkedServiceTerms;
        }
        findViewById(R.id.tv_done).setEnabled(isUserSelected);
    }

    /**
     * 切換歷史記錄列表顯示狀態
     */
    public void onChangeHistoryListener(View v) {
        if (mHistorylly.getVisibility() == View.VISIBLE) {
            mShowHistory.setImageResource(R.drawable.arrow_down);
            mHistorylly.setVisibility(View.GONE);
        } else {
            mShowHistory.setImageResource(R.drawable.arrow_up);
            mHistorylly.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刪除帳號
     */
    public void onDel1Listener(View v) {
        mUserNameEt.setText("");
    }

    /**
     * 刪除密碼
     */
    public void onDel2Listener(View v) {
        mPwEt.setText("");
    }

    /**
     * 清除歷史記錄1
     */
    public void onDelHistoryListener1(View v) {
        // Removes the saved account at that slot and then rebuilds the rows, so the visible list
        // matches storage after the slot is deleted.
        mShareDataUser.delUserByIndex(1);
        iniHistory();
    }

    /**
     * 清除歷史記錄2
     */
    public void onDelHistoryListener2(View v) {
        mShareDataUser.delUserByIndex(2);
        iniHistory();
    }

    /**
     * 清除歷史記錄3
     */
    public void onDelHistoryListener3(View v) {
        mShareDataUser.delUserByIndex(3);
        iniHistory();
    }

    /**
     * 歷史記錄點擊1
     */
    public void onHistoryAccountListener1(View v) {
        updateUI(1);
    }

    /**
     * 歷史記錄點擊2
     */
    public void onHistoryAccountListener2(View v) {
        updateUI(2);
    }

    /**
     * 歷史記錄點擊3
     */
    public void onHistoryAccountListener3(View v) {
        updateUI(3);
    }

    /**
     * Fills the form from saved slot index and logs in at once, unless terms are required and not
     * yet accepted. In that case the fields stay filled and mIndex stays set, so a later tap on
     * the login button still sends the stored hash.
     */
    void updateUI(int index) {
        //將軟鍵盤隱藏
        if (getCurrentFocus() != null) {
            // Hides the keyboard from whichever view has focus; without a focused view there is no
            // window token to use, so the call is skipped.
            InputMethodManager manager = ((InputMethodManager) this.getSystemService(
                    Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        ShareDataUser shareDataUser = new ShareDataUser(this, index);
        String userId = shareDataUser.getString("uid", "");
        String password = shareDataUser.getString("password", "");
        mUserNameEt.setText(userId);
        // The password field shows only a placeholder; the real credential for a history login is
        // the hash stored in the slot and read in queryLogin.
        mPwEt.setText("******");
        // Assigned after the placeholder is set. If it were set before, the password watcher would
        // see a non-zero index during setText, reset it to 0, and the stored hash would not be
        // used.
        mIndex = index; // 0.第一次登入 或者 0< 歷史登入
        mShowHistory.setImageResource(R.drawable.arrow_down);
        mHistorylly.setVisibility(View.GONE);
        String uid = mUserNameEt.getText().toString().trim();
        // This reads the placeholder back from the field; queryLogin ignores it because mIndex is
        // non-zero.
        password = mPwEt.getText().toString().trim();
        if (needCheckTerms) {
            if (!checkedServiceTerms) {
                return;
            }
        }
        queryLogin(uid, password);
    }

    /**
     * 登錄
     */
    public void onLoginListener(View v) {
        String uid = mUserNameEt.getText().toString().trim();
        String password = mPwEt.getText().toString().trim();

        //檢查用戶名
        if (TextUtils.isEmpty(uid)) {
            showShortToast(getStrByResId(R.string.accountNull));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showShortToast(getStrByResId(R.string.inputPwd));
            return;
        }
        // Empty username is checked first, then empty password, so only one toast shows per tap;
        // whitespace-only input counts as empty because of trim.
        queryLogin(uid, password);
    }

    /**
     * 保存密碼
     */
    public void onCheckListener(View v) {
        v.setSelected(!v.isSelected());
    }

    public void onAutoLoginListener(View v) {
        v.setSelected(!v.isSelected());
    }

    /**
     * A stored force-update record blocks every login whose installed version name compares lower.
     * The download is started and no request is sent. Otherwise the progress dialog shows and one
     * login request is posted, with its reply handled in onResponse.
     */
    private void queryLogin(String uid, String password) {
        final AppUpdataEntry appUpdataEntry = SettingsUtil.getForceUpdateVersionInfo(mShareData);
        if (appUpdataEntry != null && compareVersionNames(CommonUtils.getAppVersionName(this), appUpdataEntry.getRecord().getVersion()) < 0) {
            new VersionUtils(this,
                    appUpdataEntry.getRecord().getDownloadurl(),
                    appUpdataEntry.getRecord().getUpdateshow()).
                    downloadNewVersion(appUpdataEntry);
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("username", uid);
        //登錄歷史記錄裏的
        if (mIndex != 0) {
            ShareDataUser shareDataUser = new ShareDataUser(this, mIndex);
            String pwd = shareDataUser.getString("password", "");
            params.put("passwd", pwd);
        } else {
            //直接登錄
            params.put("passwd", MD5Util.getMD5(password));
        }
        mOkgoUtil.loadData(this,
                new HttpPackageParams(Constants.Urls.urlUserLogin,
                        params));
    }

    /**
     * Compares dot-separated version names numerically segment by segment, dropping non-digit
     * characters and treating missing or digit-free segments as 0. For example, "1.10.2" against
     * "1.9" gives 1 because 10 > 9, "1.0" equals "1", and "2.3-beta" compares as "2.3". Returns
     * -1, 0 or 1.
     */
    private static int compareVersionNames(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String da = i < pa.length ? pa[i].replaceAll("\\D", "") : "";
            String db = i < pb.length ? pb[i].replaceAll("\\D", "") : "";
            long na = da.isEmpty() ? 0 : Long.parseLong(da);
            long nb = db.isEmpty() ? 0 : Long.parseLong(db);
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public void onResponse(String response, Call call, Response resp, HttpPackageParams hpp) {
        super.onResponse(response, call, resp, hpp);
        // Replies can arrive after the activity is destroyed; this guard keeps them from touching
        // the dialog or views.
        if (!isDestroyed()) {
            hideProssDialog();
            int resultCode = HttpUtils.getResultCodeByJson(response);
            // Any non-zero result code shows a mapped error toast, whichever request it belongs
            // to, and skips that request's handler. A failed version check or configuration fetch
            // therefore also shows a toast.
            if (resultCode != 0) {
                showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultCodeByJson(response), this));
            } else {
                if (hpp.getUrl().equals(Constants.Urls.urlUserLogin)) {
                    handleLoginSuccess(response, hpp);
                } else if (hpp.getUrl().equals(Constants.Urls.urlCheckAppVersion)) {
                    Log.i(TAG, "urlCheckAppVersion######:" + response);
                    handleCheckAppVersion(response);
                } else if (hpp.getUrl().equals(Constants.Config.urlConfiguration)) {
                    Log.i(TAG, "#####CONFIG=" + response);
                    handleConfiguration(response);
                }
            }
        }
    }

    /**
     * Uses the demo username and password hash from the last configuration reply. It bypasses the
     * terms check, the force-update gate and mIndex, and the reply goes through the same login
     * handler.
     */
    private void handleDemoLogin() {
        mProssDialog.show();
        mUserNameEt.setText(SettingsUtil.getDemoAccount(mShareData));
        mPwEt.setText("******");
        HashMap<String, String> params = new HashMap<>();
        params.put("username", SettingsUtil.getDemoAccount(mShareData));
        params.put("passwd", SettingsUtil.getDemoPasswdMd5(mShareData));

        mOkgoUtil.loadData(this,
                new HttpPackageParams(Constants.Urls.urlUserLogin,
                        params));
    }


    private void handleFindPassword() {
        Intent intent = new Intent(this, FindPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Runs only for a zero result code on the login URL. Username and hash are taken from the
     * request params, not the form, so scan, demo and history logins are recorded with what was
     * actually sent.
     */
    private void handleLoginSuccess(final String response, HttpPackageParams hpp) {
        Log.i(TAG, "#####loginresult=" + response);

        // 清除历史记录登录的标识
        mIndex = 0;
        UserEntry userInfo = mGson.fromJson(response, UserEntry.class);
        SettingsUtil.saveUserUnitSettings(userInfo, mShareData);
        String username = hpp.getParams().get("username");
        String password = hpp.getParams().get("passwd");
        // Every non-demo login is saved to the account history and its password hash is updated.
        // Demo logins never enter history, though "uid" is still set for them below.
        if (username != null && !username.equals(SettingsUtil.getDemoAccount(mShareData))) {
            mShareDataUser.saveLoginAccount(username, password, true, true);
            mShareDataUser.changePw(password);
        }
        mShareData.setString("uid", username);
        mShareDataUser.setInt("customertype",
                userInfo.getRecord().getCustomertype());
        // Customer type 9 stores only device identity fields, while every other type stores the
        // account profile and permission flags. Screens that read these keys depend on which
        // branch ran.
        if (userInfo.getRecord().getCustomertype() == 9) {
            mShareDataUser.setString("imei",
                    userInfo.getRecord().getImei());
            mShareDataUser.setString("devicename",
                    userInfo.getRecord().getDevicename());
            mShareDataUser.setLong("deviceid",
                    userInfo.getRecord().getDeviceid());
        } else {
            mShareDataUser.setLong("customerid",
                    userInfo.getRecord().getCustomerid());
            mShareDataUser.setString("name",
                    userInfo.getRecord().getName());
            mShareDataUser.setString("phone",
                    userInfo.getRecord().getPhone());
            mShareDataUser.setString("address",
                    userInfo.getRecord().getAccount());
            mShareDataUser.setString("telephone",
                    userInfo.getRecord().getTelephone());
            mShareDataUser.setString("email",
                    userInfo.getRecord().getEmail());
            mShareDataUser.setString("contact",
                    userInfo.getRecord().getContact());
            mShareDataUser.setBoolean("hasChild",
                    userInfo.getRecord().getHaschild());
            mShareDataUser.setBoolean("CanImportDevice",
                    userInfo.getRecord().isImportdevice());//导入设备功能
            mShareDataUser.setBoolean("CanMoveImportPoint",
                    userInfo.getRecord().isMoveimportpoint());//迁移设备功能
            mShareDataUser.setBoolean("CanModifyPlatformtime",
                    userInfo.getRecord().isModifyplatformtime());//修改平台到期时间
            mShareDataUser.setBoolean("HasSimCardFunction",
                    userInfo.getRecord().isSimCardFunction());//流量卡功能
            mShareDataUser.setBoolean("HasChangeImeis",
                    userInfo.getRecord().isHaschangeimei());
            mShareDataUser.setBoolean("HasTrip",
                    userInfo.getRecord().isHastrips());
            mShareDataUser.setBoolean("LoadAllInPlayback",
                    userInfo.getRecord().isLoadallinplayback());
            mShareDataUser.setBoolean("CanFeedback",
                    userInfo.getRecord().isFeedback());

            mShareDataUser.setInt("type", userInfo.getRecord().getType());
            //是否是演示账号
            mShareDataUser.setInt("IsDemo", userInfo.getRecord().getIsdemo());

        }

        // Runs after all account keys are written, so it sees the new login's values.
        GpsApplication.getInstance().iniAccountInfo();

        //判斷是否需要強制用戶修改密碼 : MD5(123456)為：e10adc3949ba59abbe56e057f20f883e
        if (Constants.MD5_123456.equals(hpp.getParams().get("passwd"))) {
            startActivity(new Intent(this, ChangeSimplePasswordActivity.class));
        } else {
            mShareData.setBoolean("isLogin", true);
            // Type 9 opens the map screen built with mode 2; other types use mode 1 and also carry
            // scene. If MapUtil returns null, no screen opens, but this activity still finishes.
            if (userInfo.getRecord().getCustomertype() == 9) {
                Intent intent = MapUtil.buildIntentByMap(this, 2);
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                Intent intent = MapUtil.buildIntentByMap(this, 1);
                if (intent != null) {
                    intent.putExtra("scene", scene);
                    startActivity(intent);
                }
            }
        }
        // Finishes on every branch, including the password-change one, so back from the next
        // screen does not return here.
        finish();
    }

    /**
     * Logs the raw reply to Crashlytics before parsing, so the payload is recorded even if parsing
     * fails.
     */
    private void handleCheckAppVersion(String response) {
        // save the response on crashlytics
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("key_handleMonitorResponse", response);
        crashlytics.log(response);

        AppUpdataEntry appUpdataEntry = null;
        // Only SecurityException is caught here; other parse exceptions propagate from this
        // handler.
        try {
            appUpdataEntry = mGson.fromJson(response, AppUpdataEntry.class);
        } catch (SecurityException e) {
            showShortToast(getStrByResId(R.string.code10000));
            return;
        }

        // An empty reply clears any stored force-update record and starts the one-hour throttle.
        if (appUpdataEntry == null || appUpdataEntry.getRecord() == null) {
            SettingsUtil.setForceUpdateVersionInfo(mShareData, null);
            SettingsUtil.setCheckAppVersionTime(mShareData, System.currentTimeMillis());
        } else {
            // Compares integer version codes, while queryLogin compares version names. When the
            // reply is newer, this branch writes neither the timestamp nor the stored record
            // itself.
            if (appUpdataEntry.getRecord().getVersioncode() > CommonUtils.getAppVersionCode(this)) {
                new VersionUtils(this,
                        appUpdataEntry.getRecord().getDownloadurl(),
                        appUpdataEntry.getRecord().getUpdateshow()).
                        downloadNewVersion(appUpdataEntry);
            } else {
                SettingsUtil.setForceUpdateVersionInfo(mShareData, null);
            }
        }
    }

    private void handleConfiguration(String response) {
        ConfigurationEntry configurationEntry = mGson.fromJson(response,
                ConfigurationEntry.class);
        // A reply without a record changes nothing, leaving the timestamp old so the next screen
        // setup asks again.
        if (configurationEntry != null && configurationEntry.getRecord() != null) {
            SettingsUtil.setGeocodingArea(mShareData,
                    configurationEntry.getRecord().getArea());
            SettingsUtil.setGeocodingGoogleKeys(mShareData,
                    configurationEntry.getRecord().getGooglegeocodingkey());
            SettingsUtil.setGeocodingConfigTime(mShareData,
                    System.currentTimeMillis());
            SettingsUtil.setShowFindpwd(mShareData, configurationEntry.getRecord().isShowFindpwd());
            SettingsUtil.setShowDemo(mShareData, configurationEntry.getRecord().isShowdemo());
            SettingsUtil.setDemoAccount(mShareData, configurationEntry.getRecord().getDemoaccount());
            SettingsUtil.setDemoPasswdMd5(mShareData, configurationEntry.getRecord().getDemopwdmd5());
            SettingsUtil.setApplink(mShareData, configurationEntry.getRecord().getApplink());
            // Views are only turned on here, not off; onResume applies the stored flags both ways
            // the next time the screen resumes.
            if (configurationEntry.getRecord().isShowdemo()) {
                tvDash.setVisibility(View.VISIBLE);
                tvDemo.setVisibility(View.VISIBLE);
            }
            if (configurationEntry.getRecord().isShowFindpwd()) {
                rlyFindPwd.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 4 is the camera request from scan(); granting it launches the scanner straight away
        // so the user does not need to tap again.
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ScanOptions options = CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES);
                scanLauncher.launch(options);
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    /**
     * Explains that scanning needs the camera and offers a button that opens this app's system
     * settings page through startAppSettings.
     */
    private void showMissingPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        final AlertDialog alertDialog = builder.create();

        builder.setMessage(getString(R.string.scanpermissiontips));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });

        builder.show();
    }

    /**
     * Scanning starts only with camera permission; without it the request goes out with code 4 and
     * resumes in onRequestPermissionsResult.
     */
    private void scan() {
        String[] items = new String[]{
                Manifest.permission.CAMERA,
        };
        boolean result = PermissionUtil.checkPermission(this, items);
        if (result) {
            // Restricts the scanner to the ONE_D_CODE_TYPES set, in the same way as the permission
            // callback.
            ScanOptions options = CommonUtils.getScanOption(this, ScanOptions.ONE_D_CODE_TYPES);
            scanLauncher.launch(options);
        } else {
            PermissionUtil.askPermissions(this, 4, items);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies stored visibility on each resume, so flags saved by an earlier configuration
        // reply take effect even when this visit skipped the fetch because of the four-hour
        // throttle.
        tvDash.setVisibility(SettingsUtil.isShowDemo(mShareData) ? View.VISIBLE : View.GONE);
        tvDemo.setVisibility(SettingsUtil.isShowDemo(mShareData) ? View.VISIBLE : View.GONE);
        rlyFindPwd.setVisibility(SettingsUtil.isShowFindpwd(mShareData)
                ? View.VISIBLE : View.GONE);
    }

    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI scheme makes the settings screen open on this app's own details page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
