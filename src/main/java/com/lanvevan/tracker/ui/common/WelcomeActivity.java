/*
 * Acts as the launch screen: it reads notification extras, refreshes server configuration when
 * stale, checks Google Play Services, and then routes the user. After a one-second delay, goToMain
 * opens an alarm or message detail screen, the login screen, or starts an automatic login with
 * stored credentials. Server replies come back through onResponse and onError, which tell the
 * configuration and login requests apart by URL. The login reply stores the account profile and
 * opens the password-change screen or a map screen. The configuration reply saves settings and the
 * fetch time.
 */
package com.lanvevan.tracker.ui.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.fcm.FcmUtil;
import com.lanvevan.tracker.model.ConfigurationEntry;
import com.lanvevan.tracker.model.UserEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Login.ChangeSimplePasswordActivity;
import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.customer.ArmDetailBaiduActivity;
import com.lanvevan.tracker.ui.customer.MessageDetialActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.SettingsUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class WelcomeActivity extends BaseActivity {

    private final static String TAG = "WelcomeActivity";
    /**
     * 1 selects the alarm detail screen and 2 the message detail screen; any other value falls
     * through to login handling.
     */
    private int messageType = 0;
    private long alarmId = 0;
    private long id = 0;
    private int scene = 0;
    private boolean hasCheckedVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Log.i(TAG, "###########type=" + b.getString("type"));
            Log.i(TAG, "###########alertid=" + b.getString("alarmid"));
            try {
                if (!TextUtils.isEmpty(b.getString("type"))) {
                    messageType = Integer.parseInt(b.getString("type"));
                }
                if (!TextUtils.isEmpty(b.getString("alarmid"))) {
                    alarmId = Long.parseLong(b.getString("alarmid"));
                }
                if (!TextUtils.isEmpty(b.getString("id"))) {
                    id = Long.parseLong(b.getString("id"));
                }
                // Bundle.getInt returns 0 for a missing key, so scene stays 0 unless a non-zero
                // value was supplied.
                if (b.getInt("scene") != 0) {
                    scene = b.getInt("scene");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception=" + ex.getMessage(), ex);
                messageType = 0;
                alarmId = 0;
            }
        }
        // Runs in onCreate, so the configuration request is sent before the Play Services check in
        // onResume.
        queryConfiguration();
    }

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_welcome);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView ivLauncher = (ImageView) findViewById(R.id.iv_launcher);
        if ("Protrack".equalsIgnoreCase("iTrack") && ivLauncher != null) {
            ivLauncher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Check whether Google Play Services are available.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Navigation happens only when Play Services report SUCCESS. Otherwise the user sees the
        // library's error dialog.
        if (status == ConnectionResult.SUCCESS) {
            goToMain();
        } else {
            // For a resolvable error, canceling the dialog finishes the screen, and finishDelayed
            // also closes it after 3 seconds whether or not the dialog was used. The
            // non-resolvable branch shows its dialog without finishing.
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability
                        .getErrorDialog(this, status, 2404, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
                finishDelayed();
            } else {
                googleApiAvailability.getErrorDialog(this, status, 2405).show();
            }
        }
    }

    private void goToMain() {
        // The 1000 ms delay keeps the launch screen visible for one second before routing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;
                if (messageType == 1 && alarmId > 0) {
                    intent = new Intent(WelcomeActivity.this, ArmDetailBaiduActivity.class);
                    intent.putExtra("id", alarmId);
                    // Resetting the notification fields means a later onResume does not reopen the
                    // same detail screen.
                    messageType = 0;
                    alarmId = 0;
                    id = 0;
                } else if (messageType == 2 && id > 0) {
                    intent = new Intent(WelcomeActivity.this, MessageDetialActivity.class);
                    intent.putExtra("messageId", id);
                    messageType = 0;
                    id = 0;
                } else {
                    // Without a stored login flag the user goes straight to the login screen.
                    if (!mShareData.getBoolean("isLogin",
                            false)) {
                        /**
                         * 跳转到登录界面
                         */
                        intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    } else {
                        String uid = mShareData.getString("uid", null);
                        String passwd = null;
                        if (!TextUtils.isEmpty(uid)) {
                            for (int i = 0; i < 3; i++) {
                                String uidTmp = mShareDataUser.getString("uid", "");
                                // The password is read only when the stored account's uid matches
                                // the logged-in uid; otherwise passwd stays null and the login
                                // screen opens.
                                if (!ItStringUtil.isEmpty(uidTmp) && uid.equals(uidTmp)) {
                                    passwd = mShareDataUser.getString("password", null);
                                    break;
                                }
                            }
                        }
                        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(passwd)) {
                            intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                        } else {
                            // intent stays null in this branch, so nothing starts here. The login
                            // reply in onResponse or onError decides where to go next.
                            queryLoginByMd5Passwd(uid, passwd);
                        }

                    }
                }
                // Only the first routing pass marks the version as checked, and it passes true as
                // "checkversion" to the next screen.
                if (!hasCheckedVersion) {
                    hasCheckedVersion = true;
                    if (intent != null) {
                        intent.putExtra("checkversion", hasCheckedVersion);
                    }

                }
                // When intent is null, the activity stays open and waits for the network reply.
                if (intent != null) {
                    intent.putExtra("scene", scene);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1000);
    }

    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    private void queryConfiguration() {
        long geocodingConfigTime = SettingsUtil.getGeocodingConfigTime(mShareData);
        String version = SettingsUtil.getAppVersion(mShareData);
        // 14400000 ms is 4 hours. For example, a fetch 5 hours ago gives 18000000 ≥ 14400000 and
        // triggers a request. A different installed version name also triggers it, even within the
        // 4 hours.
        if (System.currentTimeMillis() - geocodingConfigTime >= 14400000 || !CommonUtils.getAppVersionName(this).equals(version)) {
            HashMap<String, String> paramsTmp = new HashMap<>();
            mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Config.urlConfiguration, paramsTmp));
        }
    }

    /**
     * Calls FcmUtil.fetchToken before sending the stored uid and password, with "auto" set to "1".
     */
    private void queryLoginByMd5Passwd(String imeiTmp, String md5PasswdTmp) {
        FcmUtil.fetchToken(mShareData);
        HashMap<String, String> params = new HashMap<>();
        params.put("username", imeiTmp);
        params.put("passwd", md5PasswdTmp);
        params.put("auto", "1");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlUserLogin, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // A non-zero result code on the configuration request is ignored silently. On the login
        // request it shows the error text, clears the stored login flag, and falls back to the
        // login screen with the same scene.
        if (HttpUtils.getResultCodeByJson(body) != 0) {
            if (params.getUrl().equals(Constants.Config.urlConfiguration)) {
                return;
            }
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultCodeByJson(body), WelcomeActivity.this));
            //失败处理
            mShareData.setBoolean("isLogin", false);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("scene", scene);
            startActivity(intent);
            finish();
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlUserLogin)) {
            handleLoginSuccess(body, params);
        } else if (params.getUrl().equals(Constants.Config.urlConfiguration)) {
            Log.i(TAG, "#####CONFIG received");
            handleConfiguration(body);
        }
    }

    /**
     * Customer type 9 stores device fields (imei, device name, device id); any other type stores
     * customer profile fields. Both paths then call iniAccountInfo.
     */
    private void handleLoginSuccess(String body, HttpPackageParams params) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("key_handleConfiguration", body);
        crashlytics.log(body);
        UserEntry userEntry = mGson.fromJson(body, UserEntry.class);

        SettingsUtil.saveUserUnitSettings(userEntry, mShareData);

        // Saves the username and password exactly as sent in the request, so the next automatic
        // login reuses the same values.
        mShareDataUser.saveLoginAccount(params.getParams().get("username"), params.getParams().get("passwd"), true, true);
        mShareData.setString("uid", params.getParams().get("username"));
        mShareDataUser.setInt("customertype", userEntry.getRecord().getCustomertype());

        if (userEntry.getRecord().getCustomertype() == 9) {
            mShareDataUser.setString("imei", userEntry.getRecord().getImei());
            mShareDataUser.setString("devicename", userEntry.getRecord().getDevicename());
            mShareDataUser.setLong("deviceid", userEntry.getRecord().getDeviceid());
            GpsApplication.getInstance().iniAccountInfo();
        } else {
            mShareDataUser.setLong("customerid", userEntry.getRecord().getCustomerid());
            mShareDataUser.setString("name", userEntry.getRecord().getName());
            mShareDataUser.setString("phone", userEntry.getRecord().getPhone());
            mShareDataUser.setString("address", userEntry.getRecord().getAccount());
            mShareDataUser.setString("telephone", userEntry.getRecord().getTelephone());
            mShareDataUser.setString("email", userEntry.getRecord().getEmail());
            mShareDataUser.setString("contact", userEntry.getRecord().getContact());
            mShareDataUser.setBoolean("hasChild", userEntry.getRecord().getHaschild());
            mShareDataUser.setInt("type", userEntry.getRecord().getType());
            GpsApplication.getInstance().iniAccountInfo();
        }
        // Comparing the sent password with Constants.MD5_123456 forces the password-change screen.
        // In that branch "isLogin" is not set to true.
        if (Constants.MD5_123456.equals(params.getParams().get("passwd"))) {
            //默认密码必须先修改
            Intent intent = new Intent(this, ChangeSimplePasswordActivity.class);
            startActivity(intent);
            finish();
        } else {
            mShareData.setBoolean("isLogin", true);

            Intent intent = null;
            // Type 9 passes 2 to MapUtil.buildIntentByMap and sends no scene or checkversion
            // extras. Other types pass 1 and add both. A null intent shows the code10007 message
            // and leaves this screen open.
            if (userEntry.getRecord().getCustomertype() == 9) {//gps版本
                intent = MapUtil.buildIntentByMap(this, 2);
                if (intent != null) {
                    startActivity(intent);
                    finish();
                } else {
                    showShortToast(getStrByResId(R.string.code10007));
                }
            } else {
                intent = MapUtil.buildIntentByMap(this, 1);
                if (intent != null) {
                    intent.putExtra("scene", scene);
                    intent.putExtra("checkversion", hasCheckedVersion);
                    startActivity(intent);
                    finish();
                } else {
                    showShortToast(getStrByResId(R.string.code10007));
                }
            }
        }
    }

    private void handleConfiguration(String body) {
        String customerid = "" + GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("key_customerid", customerid);
        crashlytics.setCustomKey("key_handleConfiguration", body);
        crashlytics.log(body);
        try {
            ConfigurationEntry config = mGson.fromJson(body, ConfigurationEntry.class);
            // Settings are written only when the reply has a record.
            if (config != null && config.getRecord() != null) {
                SettingsUtil.setGeocodingArea(mShareData, config.getRecord().getArea());
                SettingsUtil.setGeocodingGoogleKeys(mShareData, config.getRecord().getGooglegeocodingkey());
                // Saving the current time here restarts the 4-hour window checked by
                // queryConfiguration.
                SettingsUtil.setGeocodingConfigTime(mShareData, System.currentTimeMillis());
                SettingsUtil.setShowFindpwd(mShareData, config.getRecord().isShowFindpwd());//登录界面
                SettingsUtil.setShowDemo(mShareData, config.getRecord().isShowdemo());//登录界面显示体验按键
                SettingsUtil.setDemoAccount(mShareData, config.getRecord().getDemoaccount());
                SettingsUtil.setDemoPasswdMd5(mShareData, config.getRecord().getDemopwdmd5());

                SettingsUtil.setShowScanLogin(mShareData, config.getRecord().getExtraappconfig().getLoginshowscanbarcode());
                SettingsUtil.setShowShareLocationShortcut(mShareData, config.getRecord().getExtraappconfig().getSharelocationshortcut());
                // Saving the current version name stops the version check in queryConfiguration
                // from re-triggering until the app version changes.
                SettingsUtil.setAppVersion(mShareData, CommonUtils.getAppVersionName(this));

                SettingsUtil.setApplink(mShareData, config.getRecord().getApplink());

            }
        } catch (SecurityException ex) {
            showShortToast(getStrByResId(R.string.netError));
        }
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        super.onError(call, response, e, params);
        // A failed configuration request changes nothing; any other failed request, in practice
        // the automatic login, sends the user to the login screen with the current scene.
        if (params.getUrl().equals(Constants.Config.urlConfiguration)) {
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("scene", scene);
        startActivity(intent);
        finish();
    }
}
