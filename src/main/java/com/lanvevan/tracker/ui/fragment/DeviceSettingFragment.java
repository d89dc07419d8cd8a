/*
 * Runs the device settings screen: it shows the current device's name, overspeed limit and alarm
 * switch states, and opens other screens when menu rows are tapped. The device comes from the base
 * class through setDeviceEntry, and updateUI copies its record into the views. Each switch change
 * is posted to the server with this fragment as the callback. onResponse finds which switch a
 * reply belongs to from the request URL and the parameters that were sent, then either writes the
 * sent values into the record or turns the switch back.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Device.DeviceCmdActivity;
import com.lanvevan.tracker.ui.Device.DeviceCommandHistoryActivity;
import com.lanvevan.tracker.ui.Device.DeviceServerInfoActivity;
import com.lanvevan.tracker.ui.Device.EfenceListActivity;
import com.lanvevan.tracker.ui.Device.ShareLocationListActivity;
import com.lanvevan.tracker.ui.Login.ChangePwActivity;
import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.customer.DeviceEfenceBindActivity;
import com.lanvevan.tracker.ui.customer.SettingsActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomArmDialog;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

//设置
public class DeviceSettingFragment extends BaseFragment {

    /**
     * Log tag, used only by onHiddenChanged.
     */
    private static final String TAG = "DeviceSettingFragment";
    /**
     * 超速切换按钮
     */
    private SwitchView mSwitchOverspeed;
    /**
     * Switch for the alarm raised when ACC turns on. The switch below is for ACC turning off.
     */
    private SwitchView mSwitchAccon;
    private SwitchView mSwitchAccoff;
    /**
     * Sent as the acctype parameter. Both ACC switches post to the same URL, so onResponse uses
     * this value to tell which switch a reply belongs to.
     */
    private static final String ACCTYPE_ACCON = "1";
    private static final String ACCTYPE_ACCOFF = "0";

    @Override
    public View onCreateView(LayoutInflater inflater,
                                ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_device_setting, container,
                false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // iniView looks up child views, so it runs only once the view has been created.
        iniView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, this.getClass().getName() + "返回值" + hidden);
    }

    /**
     * Sets the version label, hides sections by customer type, registers row clicks and installs
     * the three switch listeners. It must run before updateUI, because updateUI uses the switch
     * fields this method assigns.
     */
    private void iniView() {
        TextView versionTv = (TextView) findView(R.id.version_content);
        // Appends ":" and the full version name to the label's existing text, for example
        // "Version" becomes "Version:x.y".
        versionTv.setText(versionTv.getText() + ":" + CommonUtils.getWholeAppVersionName(getActivity()));
        // Reads customertype with a default of -1, so a missing value leaves the version text
        // visible here.
        if (mShareDataUser.getInt("customertype", -1) == 2) {
            versionTv.setVisibility(View.GONE);
        }

        mSwitchOverspeed = (SwitchView) findView(R.id.switch_view);
        mSwitchAccon = (SwitchView) findView(R.id.accon_switch_view);
        mSwitchAccoff = (SwitchView) findView(R.id.accoff_switch_view);


        // Here the default is 2, so a missing customertype counts as type 2: the device section
        // and version row are hidden. Every other type hides the share-location row and shows the
        // device section.
        if (mShareDataUser.getInt("customertype", 2) == 2) {
            findView(R.id.device_lly).setVisibility(View.GONE);
            findView(R.id.ll_version).setVisibility(View.GONE);//版本 隐藏
        } else {
            findView(R.id.rly_sharelocation).setVisibility(View.GONE);//隐藏分享位置
            findView(R.id.device_lly).setVisibility(View.VISIBLE);
        }
        // Taps on these rows are routed to onClick.
        setOnClickById(R.id.my_sever);
        setOnClickById(R.id.settings);
        setOnClickById(R.id.change_pw);
        setOnClickById(R.id.cmd_rly);
        setOnClickById(R.id.rly_cmdhistory);
        setOnClickById(R.id.rly_sharelocation);
        setOnClickById(R.id.dzwl);
        setOnClickById(R.id.exit);


        // Turning the switch on asks for a limit before sending anything. Turning it off sends the
        // request at once.
        mSwitchOverspeed.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(SwitchView view) {
                // The switch is shown as on first and set back to off if no device has loaded yet.
                mSwitchOverspeed.toggleSwitch(true);
                if (mDeviceEntry == null) {
                    mSwitchOverspeed.toggleSwitch(false);
                    return;
                }
                final CustomArmDialog dialog = new CustomArmDialog(getActivity());
                dialog.setTitle(getStrByResId(R.string.overspeedSet))
                        .setEditTxt(ItStringUtil.safeToString(mDeviceEntry.getRecord().getOverspeed())).showDialog();
                dialog.setmDialogLisTener(new CustomArmDialog.CustomDialogLisTener() {

                    @Override
                    public void onClick(int btn, String content) {
                        // Only button 1 sends a request. Any other button, or an empty limit,
                        // turns the switch back off. The dialog is dismissed here only after a
                        // request is sent.
                        if (btn == 1) {
                            if (ItStringUtil.isEmpty(content)) {
                                showShortToast(getStrByResId(R.string.overspeedNull));
                                mSwitchOverspeed.toggleSwitch(false);
                            } else {
                                updateOverspeedSettings("1", content);
                                dialog.dismiss();
                            }
                        } else {
                            mSwitchOverspeed.toggleSwitch(false);
                        }
                    }
                });
            }

            @Override
            public void toggleToOff(SwitchView view) {
                // Switching off sends "0" with an empty limit and shows no dialog.
                mSwitchOverspeed.toggleSwitch(false);
                updateOverspeedSettings("0", "");
            }
        });


        // The ACC switches send their request at once, without a dialog.
        mSwitchAccon.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchAccon.toggleSwitch(true);
                if (mDeviceEntry == null) {
                    mSwitchAccon.toggleSwitch(false);
                    return;
                }
                updateAccOnAlarm("1");
            }

            @Override
            public void toggleToOff(SwitchView view) {
                // There is no device check here. updateAccOnAlarm returns early when no device is
                // loaded, so the switch just stays off.
                mSwitchAccon.toggleSwitch(false);
                updateAccOnAlarm("0");
            }
        });
        mSwitchAccoff.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchAccoff.toggleSwitch(true);
                if (mDeviceEntry == null) {
                    mSwitchAccoff.toggleSwitch(false);
                    return;
                }
                updateAccOffAlarm("1");
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchAccoff.toggleSwitch(false);
                updateAccOffAlarm("0");
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // Only the device's own pages wait until the device has loaded.
        if (mDeviceEntry == null && (id == R.id.cmd_rly || id == R.id.rly_cmdhistory || id == R.id.rly_sharelocation || id == R.id.dzwl)) {
            return;
        }

        // Server info, settings, change password and exit do not need a loaded device.
        if (id == R.id.my_sever) {
            Intent intent = new Intent(getActivity(), DeviceServerInfoActivity.class);
            startActivitySafely(intent);
        } else if (id == R.id.settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivitySafely(intent);
        } else if (id == R.id.change_pw) {
            Intent intent = new Intent(getActivity(), ChangePwActivity.class);
            startActivitySafely(intent);
        } else if (id == R.id.cmd_rly) {
            Intent intent = new Intent(getActivity(), DeviceCmdActivity.class);
            // The command screen gets the whole record as "bean", plus the id and name as separate
            // extras.
            intent.putExtra("bean", mDeviceEntry.getRecord());
            intent.putExtra("deviceid", mDeviceEntry.getRecord().getDeviceid());
            intent.putExtra("devicename", mDeviceEntry.getRecord().getDevicename());
            startActivitySafely(intent);
        } else if (id == R.id.rly_cmdhistory) {
            Intent intent = new Intent(getActivity(), DeviceCommandHistoryActivity.class);
            intent.putExtra("deviceid", mDeviceEntry.getRecord().getDeviceid());
            intent.putExtra("devicename", mDeviceEntry.getRecord().getDevicename());
            intent.putExtra("imei", mDeviceEntry.getRecord().getImei());
            startActivitySafely(intent);
        } else if (id == R.id.rly_sharelocation) {
            Intent intent = new Intent(getActivity(), ShareLocationListActivity.class);
            intent.putExtra("deviceid", mDeviceEntry.getRecord().getDeviceid());
            intent.putExtra("devicename", mDeviceEntry.getRecord().getDevicename());
            intent.putExtra("imei", mDeviceEntry.getRecord().getImei());
            startActivitySafely(intent);
        } else if (id == R.id.dzwl) {
            Intent intent ;
            // Customer type 9 opens the fence list with the whole record. All other types open the
            // bind screen with the id and name.
            if(mShareDataUser.getInt("customertype",-1)== 9){
                intent = new Intent(getActivity(), EfenceListActivity.class);
                intent.putExtra("bean",mDeviceEntry.getRecord());
            }else{
                intent = new Intent(getActivity(), DeviceEfenceBindActivity.class);
                // putExtra picks its overload by the static type, so the cast stores the id as a
                // long extra.
                intent.putExtra("deviceid",(long)mDeviceEntry.getRecord().getDeviceid());
                intent.putExtra("devicename",mDeviceEntry.getRecord().getDevicename());
            }
            startActivitySafely(intent);
        } else if (id == R.id.exit) {
            logout();
        }

    }

    // 退出登陆
    private void logout() {
        // Clears the login flag and uid, clears the app-wide account objects, and opens login with
        // isCanBack false. The host activity is then finished, so back does not return to this
        // screen.
        apiNetwork.logout();
        mShareData.setBoolean("isLogin", false);
        mShareData.setString("uid", "");
        GpsApplication.getInstance().setmCustomAccountInfoNull();
        GpsApplication.getInstance().setmAccountInfoNull();
        Intent intent = new Intent(mActivity, LoginActivity.class);
        intent.putExtra("isCanBack", false);
        startActivitySafely(intent);
        mActivity.finish();
    }


    /**
     * 设置超速异动
     *
     * @param overspeedswitch 1开启 0关闭
     * @param overSpeed       超速限制(如果开启的情况下传该值)
     */
    private void updateOverspeedSettings(String overspeedswitch, String overSpeed) {
        // With no device loaded it returns before showing the progress dialog. Otherwise
        // onResponse hides the dialog again. The map travels inside HttpPackageParams and is read
        // back in onResponse. Example: enabling with limit 80 sends deviceid, overspeedswitch "1"
        // and overspeed "80".
        if (mDeviceEntry == null) {
            return;
        }

        mProssDialog.show();
        // The device id is sent as a string.
        String deviceid = ItStringUtil.safeToString(mDeviceEntry.getRecord().getDeviceid());
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("deviceid", deviceid);
        data.put("overspeedswitch", overspeedswitch);
        data.put("overspeed", overSpeed);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSaveOverspeedAlarmInfo, data));

    }

    /**
     * 保存ACC开报警参数
     *
     * @param accswitch 1开启 0关闭
     */
    private void updateAccOnAlarm(String accswitch) {
        if (mDeviceEntry == null) {
            return;
        }

        // The progress dialog is hidden in onResponse whatever the result.
        mProssDialog.show();
        String deviceid = ItStringUtil.safeToString(mDeviceEntry.getRecord().getDeviceid());
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("deviceid", deviceid);
        // Uses the same URL as ACC off. Only acctype "1" tells the two apart.
        data.put("acctype", ACCTYPE_ACCON);
        data.put("accswitch", accswitch);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSaveAccAlarmInfo, data));

    }

    /**
     * 保存ACC关报警参数
     *
     * @param accswitch 1开启 0关闭
     */
    private void updateAccOffAlarm(String accswitch) {
        if (mDeviceEntry == null) {
            return;
        }
        mProssDialog.show();
        String deviceid = ItStringUtil.safeToString(mDeviceEntry.getRecord().getDeviceid());
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("deviceid", deviceid);
        // acctype "0" marks this as the ACC off alarm. onResponse treats any acctype other than
        // "1" this way.
        data.put("acctype", ACCTYPE_ACCOFF);
        data.put("accswitch", accswitch);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSaveAccAlarmInfo, data));
    }

    @Override
    public void setDeviceEntry(DeviceAndGpsoneEntry bean) {
        super.setDeviceEntry(bean);
        // The UI is refreshed only for a non-null device. A null argument leaves the views as they
        // were.
        if (mDeviceEntry != null) {
            updateUI();
        }

    }

    /**
     * A switch shows on only when its record field is exactly "1". Null or any other value shows
     * it off. It returns without changes when either the entry or its record is missing.
     */
    public void updateUI() {

        if (mDeviceEntry == null) {
            return;
        }
        if (mDeviceEntry.getRecord() == null) {
            return;
        }

        setTxtById(R.id.message_device_name_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getDevicename()));
        //设置超速
        mSwitchOverspeed.setOpened("1".equals(mDeviceEntry.getRecord().getOverspeedswitch()));
        // The limit is shown with a "KM/h" suffix, for example 80 becomes "80KM/h".
        setTxtById(R.id.over_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getOverspeed()) + "KM/h");
        // 设置ACC开关
        mSwitchAccon.setOpened("1".equals(mDeviceEntry.getRecord().getAcconswitch()));
        // 设置ACC关开关
        mSwitchAccoff.setOpened("1".equals(mDeviceEntry.getRecord().getAccoffswitch()));

    }

    @Override
    public void onResponse(String data, Call call, Response response, HttpPackageParams params) {
        super.onResponse(data, call, response, params);
        // The progress dialog is hidden before the detach check, so it is closed even when the
        // fragment has no activity.
        hideProssDialog();
        if (getActivity() == null) {
            return;
        }
        // A nonzero result code is an error. The switch of the failed request is set back to the
        // opposite of the state that was sent.
        if (HttpUtils.getResultByJson(data) != 0) {
            // The nonzero code is mapped to a message string through ErrorUtil.
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(data), getActivity()));
            if (params.getUrl().equals(Constants.Urls.urlSaveOverspeedAlarmInfo)) {
                // The state is taken from the request, not from the switch's current state.
                mSwitchOverspeed.setOpened(!"1".equals(params.getParams().get("overspeedswitch")));
            } else if (params.getUrl().equals(Constants.Urls.urlSaveAccAlarmInfo)) {
                // Example: an ACC off request with accswitch "1" fails, so sentOn is true and the
                // ACC off switch is set back to off.
                boolean sentOn = "1".equals(params.getParams().get("accswitch"));
                if (ACCTYPE_ACCON.equals(params.getParams().get("acctype"))) {
                    mSwitchAccon.setOpened(!sentOn);
                } else {
                    mSwitchAccoff.setOpened(!sentOn);
                }
            }
        } else {
            // On success, the values that were sent are written into the record, so a later
            // updateUI shows the same state.
            if (params.getUrl().equals(Constants.Urls.urlSaveOverspeedAlarmInfo)) {
                //设置超速推送开关
                mDeviceEntry.getRecord().setOverspeedswitch(params.getParams().get("overspeedswitch"));
                if ("1".equals(params.getParams().get("overspeedswitch"))) {
                    // The limit text is converted with safeToInt, so "80" is stored as 80 and
                    // shown as "80KM/h". When overspeed is switched off, the stored limit is kept.
                    mDeviceEntry.getRecord().setOverspeed(ItStringUtil.safeToInt(params.getParams().get("overspeed")));
                    setTxtById(R.id.over_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getOverspeed()) + "KM/h");
                    mSwitchOverspeed.setOpened(true);
                } else {
                    mSwitchOverspeed.setOpened(false);
                }
            } else if (params.getUrl().equals(Constants.Urls.urlSaveAccAlarmInfo)) {
                // Any acctype other than "1" updates the ACC off switch and field.
                String accSwitch = params.getParams().get("accswitch");
                if (ACCTYPE_ACCON.equals(params.getParams().get("acctype"))) {
                    mSwitchAccon.setOpened("1".equals(accSwitch));
                    mDeviceEntry.getRecord().setAcconswitch(accSwitch);
                } else {
                    mSwitchAccoff.setOpened("1".equals(accSwitch));
                    mDeviceEntry.getRecord().setAccoffswitch(accSwitch);
                }

            }
        }
    }

    /**
     * Does nothing when no view has the given id. The text goes through safeToString before it is
     * set.
     */
    void setTxtById(int id, String txt) {
        TextView mTextView = (TextView) findView(id);
        if (mTextView != null) {
            mTextView.setText(ItStringUtil.safeToString(txt));
        }

    }
}
