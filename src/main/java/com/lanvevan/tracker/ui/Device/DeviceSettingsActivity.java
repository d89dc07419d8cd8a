/*
 * Shows and edits one device's alert settings. The device id and name come from the intent extras.
 * iniView binds eleven switches and two clickable rows, then fetches the settings; the response is
 * parsed into settingsEntry and copied to the screen by updateUI. Each switch or dialog action
 * posts one request through mOkgoUtil with this activity as the callback, and onResponse matches
 * the request URL and its sent parameters to decide which switch and record field to update.
 * settingsEntry is the shared state: while it is null, almost every action does nothing or flips
 * its switch back off, so nothing changes until the first fetch succeeds.
 */
package com.lanvevan.tracker.ui.Device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceAlertSettingsEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.customer.SetRestrictedDrivingAlarmActivity;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomArmDialog;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * @describe 设备告警设置
 */
public class DeviceSettingsActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "DeviceSettingsActivity";
    public View mTabsBackView;
    /**
     * Stays 0 when the intent has no extras. queryAlertSettings then sends no request,
     * settingsEntry stays null, and every switch refuses to turn on.
     */
    private long deviceId = 0;
    /**
     * Shown as the screen title in iniView; it is null when no extras were passed.
     */
    private String deviceName;
    /**
     * Each switch mirrors one on/off flag of the loaded record. Its listener sends the change, and
     * onResponse sets the final state from the value that was sent.
     */
    private SwitchView mSwitchOverspeed;
    private SwitchView mSwitchAccon;
    private SwitchView mSwitchAccoff;
    private SwitchView mSwitchDooropen;
    private SwitchView mSwitchDoorclose;
    private SwitchView mSwitchLostFuel;
    private SwitchView mSwitchReFuel;
    private SwitchView mSwitchLowOil;
    private SwitchView mSwitchEngineIdle;
    private SwitchView mSwitchParking;
    private SwitchView mSwitchOffline;
    /**
     * Inclusive overspeed range, checked against the value returned by CalculateUtil.getKmValue
     * rather than against the typed text.
     */
    private static final int OVERSPEED_MIN_VALUE = 10;
    private static final int OVERSPEED_MAX_VALUE = 400;
    /**
     * Sent as acctype. Both ACC switches share one URL, so onResponse and rollbackSwitchStatus
     * compare acctype with ACCTYPE_ACCON to tell their responses apart.
     */
    private static final String ACCTYPE_ACCON = "1";
    private static final String ACCTYPE_ACCOFF = "0";
    /**
     * Sent as doortype to pick the door-open or door-close alert. The door-open switch also sends
     * these same strings as its doorswitch on/off value.
     */
    private static final String DOORSTATUS_OPEN = "1";
    private static final String DOORSTATUS_CLOSE = "0";
    /**
     * Sent as fueltype. onResponse and rollbackSwitchStatus treat "1" as refuel and any other
     * value as fuel loss.
     */
    private static final int FUEL_ALERT_TYPE_LOST = 0;
    private static final int FUEL_ALERT_TYPE_REFUEL = 1;
    /**
     * Inclusive minute limits for the engine-idle threshold typed into its dialog.
     */
    private static final int ACCIDLE_MIN_VALUE = 2;
    private static final int ACCIDLE_MAX_VALUE = 120;
    /**
     * Inclusive minute limits for the parking threshold; the lower bound is 1, not 2 as for engine
     * idle.
     */
    private static final int PARKING_MIN_VALUE = 1;
    private static final int PARKING_MAX_VALUE = 120;

    /**
     * Parsed result of the settings fetch, and null until that fetch succeeds. After each
     * successful change the record inside it is updated in place, so later dialogs and the
     * restricted-driving screen start from current values.
     */
    private DeviceAlertSettingsEntry settingsEntry = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getInt returns 0 when the key is missing, and the int is widened into the long field.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getInt("deviceid");
            deviceName = bundle.getString("devicename");
        }

        // The launcher is registered here in onCreate because AndroidX requires registration
        // before the activity is started. onClick uses it for the restricted-driving row.
        super.onCreate(savedInstanceState);

        // 注册 ActivityResultLauncher
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a RESULT_OK return that carries data is applied. alarmswitch must be an
                    // integer string for Integer.parseInt.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // Without a loaded record there is nothing to write into, so the returned
                        // values are dropped.
                        if (data != null && settingsEntry != null && settingsEntry.getRecord() != null) {
                            String alarmSwitch = data.getStringExtra("alarmswitch");
                            String restrictedDrivingTime = data.getStringExtra("restricteddrivingtime");
                            
                            if (alarmSwitch != null) {
                                settingsEntry.getRecord().setRestricteddriving(Integer.parseInt(alarmSwitch));
                            }
                            // Only the local record changes and no request is sent from here. The
                            // stored time is the value passed out again the next time the row is
                            // opened, and a null time is stored as is.
                            settingsEntry.getRecord().setRestricteddrivingtime(restrictedDrivingTime);
                        }
                    }
                });
    }

    @Override
    protected void iniData() {
        super.iniData();
    }

    @Override
    protected void iniView() {
        // Listeners are attached before the fetch starts, so a tap that arrives before the
        // response finds settingsEntry null and its switch goes back off.
        setContentView(R.layout.activity_device_setting);

        TextView tvTitle = findViewById(R.id.tabs_title);
        tvTitle.setText(deviceName);

        mTabsBackView = findViewById(R.id.tabs_back);
        // All clicks go through setOnClickByView to onClick, which dispatches on the view id.
        setOnClickByView(mTabsBackView);

        // 设置点击事件
        setOnClickByView(findViewById(R.id.rly_speeding_value));
        // This row opens the restricted-driving editor, but only once a record is loaded.
        setOnClickByView(findViewById(R.id.rly_restricteddriving));

        mSwitchOverspeed = findViewById(R.id.switch_view);
        mSwitchAccon = findViewById(R.id.accon_switch_view);
        mSwitchAccoff = findViewById(R.id.accoff_switch_view);
        mSwitchDooropen = findViewById(R.id.switchview_dooropen);
        mSwitchDoorclose = findViewById(R.id.switchview_doorclose);
        mSwitchLostFuel = findViewById(R.id.switchview_oilLeakAlarm);
        mSwitchReFuel = findViewById(R.id.switchview_refuelAlarm);
        mSwitchLowOil = findViewById(R.id.switchview_lowOilAlarm);
        mSwitchEngineIdle = findViewById(R.id.switchview_engineIdleAlarm);
        mSwitchParking = findViewById(R.id.switchview_parkingAlarm);
        mSwitchOffline = findViewById(R.id.switchview_offlineAlarm);

        // Each handle* call only installs a listener; no request is sent until the user toggles a
        // switch.
        handleOverspeedSwitch();
        handleAcconSwitch();
        handleAccoffSwitch();
        handleDooropenSwitch();
        handleDoorcloseSwitch();
        handleLostFuelSwitch();
        handleRefuelSwitch();
        handleLowOilSwitch();
        handleEngineIdleSwitch();
        handleParkingSwitch();
        handleOfflineSwitch();

        // Must run after the switches are bound, because onResponse for this fetch calls updateUI,
        // which sets every switch.
        queryAlertSettings();
    }

    /**
     * The switch turns on at once and turns back off if no settings are loaded. Otherwise its
     * final state comes from onResponse, which sets it to the sent value on success. Turning it
     * off needs no check here, because queryUpdateOverspeedSwitch itself returns early when
     * settingsEntry is null and leaves the switch off locally.
     */
    private void handleOverspeedSwitch() {
        mSwitchOverspeed.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                // The switch is set on first and flipped back when settings are missing, so a tap
                // before loading ends with the switch off.
                mSwitchOverspeed.toggleSwitch(true);
                if (settingsEntry == null) {
                    mSwitchOverspeed.toggleSwitch(false);
                    return;
                }
                queryUpdateOverspeedSwitch("1");
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchOverspeed.toggleSwitch(false);
                queryUpdateOverspeedSwitch("0");
            }
        });
    }

    /**
     * Opens an input dialog prefilled with the stored km/h value, shown in the user's speed unit.
     * On confirm (state 1) the text is converted back with getKmValue, range-checked and sent.
     * Example: if getKmValue returns "120", it lies within 10..400, is sent as overspeed and the
     * dialog closes; "5" or "450" shows overspeedBetweenError and the dialog stays open for
     * another try.
     */
    private void handleSetSpeedingValue() {
        // Default shown when no record or no speed value is loaded; it parses as 0.0 for the
        // display conversion.
        String speedStr = "0.0";
        final CustomArmDialog customArmDialog = new CustomArmDialog(this);
        if (settingsEntry != null && settingsEntry.getRecord() != null && settingsEntry.getRecord().getSpeedingvalue() != null) {
            speedStr = settingsEntry.getRecord().getSpeedingvalue();  // km/h
        }
        customArmDialog.setTitle(getStrByResId(R.string.overspeedSet))
                .setEditTxt(CalculateUtil.getSpeedValueDisplay(DeviceSettingsActivity.this, Double.parseDouble(speedStr)))
                .showDialog();
        customArmDialog.setUnitTextView(SettingsUtil.getSpeedUnitShow(DeviceSettingsActivity.this, mShareData));
        customArmDialog.setmDialogLisTener(new CustomArmDialog.CustomDialogLisTener() {
            @Override
            public void onClick(int state, String msg) {
                // Only state 1 is acted on, so any other state sends nothing and leaves the stored
                // value as it was.
                if (state == 1) {
                    if (ItStringUtil.isEmpty(msg)) {
                        showShortToast(getStrByResId(R.string.overspeedBetweenError));
                    } else {
                        String kmSpeed = CalculateUtil.getKmValue(DeviceSettingsActivity.this, Double.parseDouble(msg));
                        double kmSpeedd = Double.parseDouble(kmSpeed);
                        if (kmSpeedd < OVERSPEED_MIN_VALUE || kmSpeedd > OVERSPEED_MAX_VALUE) {
                            showShortToast(getStrByResId(R.string.overspeedBetweenError));
                        } else {
                            // The converted km string is sent, not the typed text. onResponse
                            // stores that same string in the record and redraws the label.
                            queryUpdateOverspeedValue(kmSpeed);
                            customArmDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same flow as the overspeed switch. The request carries acctype ACCTYPE_ACCON, so the
     * response updates this switch and the accon field rather than ACC off.
     */
    private void handleAcconSwitch() {
        mSwitchAccon.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchAccon.toggleSwitch(true);
                if (settingsEntry == null) {
                    mSwitchAccon.toggleSwitch(false);
                    return;
                }
                queryUpdateAccOnAlarm("1");
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchAccon.toggleSwitch(false);
                queryUpdateAccOnAlarm("0");
            }
        });
    }

    /**
     * Same flow as ACC on but with acctype ACCTYPE_ACCOFF, which routes the response to
     * mSwitchAccoff and the accoff field.
     */
    private void handleAccoffSwitch() {
        mSwitchAccoff.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchAccoff.toggleSwitch(true);
                if (settingsEntry == null) {
                    mSwitchAccoff.toggleSwitch(false);
                    return;
                }
                queryUpdateAccOffAlarm("1");
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchAccoff.toggleSwitch(false);
                queryUpdateAccOffAlarm("0");
            }
        });
    }

    /**
     * Sends DOORSTATUS_OPEN or DOORSTATUS_CLOSE as the on/off value. These equal "1" and "0", the
     * literals the door-close switch sends, and queryUpdateDoorOpenAlarm fixes doortype to open
     * either way.
     */
    private void handleDooropenSwitch() {
        mSwitchDooropen.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchDooropen.toggleSwitch(true);
                if (settingsEntry == null) {
                    mSwitchDooropen.toggleSwitch(false);
                    return;
                }
                queryUpdateDoorOpenAlarm(DOORSTATUS_OPEN);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchDooropen.toggleSwitch(false);
                queryUpdateDoorOpenAlarm(DOORSTATUS_CLOSE);
            }
        });
    }

    /**
     * Same flow as door open. queryUpdateDoorCloseAlarm sends doortype DOORSTATUS_CLOSE, so
     * onResponse updates mSwitchDoorclose and the doorclose field.
     */
    private void handleDoorcloseSwitch() {
        mSwitchDoorclose.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchDoorclose.toggleSwitch(true);
                if (settingsEntry == null) {
                    mSwitchDoorclose.toggleSwitch(false);
                    return;
                }
                queryUpdateDoorCloseAlarm("1");
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchDoorclose.toggleSwitch(false);
                queryUpdateDoorCloseAlarm("0");
            }
        });
    }

    /**
     * Turning on needs a threshold. The switch turns on, then a dialog prefilled with the stored
     * fuel-loss value in the user's volume unit asks for it. Confirming converts it with
     * getLiterValue and sends fuelswitch "1"; an empty entry or any other dialog state turns the
     * switch back off. Turning off sends an empty threshold, which onResponse takes as "keep the
     * stored value".
     */
    private void handleLostFuelSwitch() {
        mSwitchLostFuel.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchLostFuel.toggleSwitch(true);
                // Unlike the plain switches, the record itself must exist, because the dialog
                // reads its stored threshold.
                if (settingsEntry == null || settingsEntry.getRecord() == null) {
                    mSwitchLostFuel.toggleSwitch(false);
                    return;
                }
                final CustomArmDialog customArmDialog = new CustomArmDialog(DeviceSettingsActivity.this);
                customArmDialog.setTitle(getStrByResId(R.string.fuel))
                        .setEditTxt(CalculateUtil.formatterFuel(DeviceSettingsActivity.this, settingsEntry.getRecord().getOilstealvalue()))
                        .setUnitTextView(CalculateUtil.getVolumeUnitDisplay(DeviceSettingsActivity.this, SettingsUtil.getVolumeUnit(mShareData)))
                        .showDialog();
                customArmDialog.setmDialogLisTener(new CustomArmDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int state, String msg) {
                        if (state == 1) {
                            if (ItStringUtil.isEmpty(msg)) {
                                showShortToast(getStrByResId(R.string.dataFormatError));
                                mSwitchLostFuel.toggleSwitch(false);
                                return;
                            }
                            // The litre string is sent, not the typed text, so the server and the
                            // record always hold litres whatever unit the dialog showed.
                            String str = CalculateUtil.getLiterValue(DeviceSettingsActivity.this, Double.parseDouble(msg));
                            queryUpdateFuelAlertSwitch(FUEL_ALERT_TYPE_LOST, str, "1");
                            customArmDialog.dismiss();
                        } else {
                            mSwitchLostFuel.toggleSwitch(false);
                        }
                    }
                });
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchLostFuel.toggleSwitch(false);
                // An empty thresholdvalue makes onResponse skip the threshold update and only
                // store the off flag.
                queryUpdateFuelAlertSwitch(FUEL_ALERT_TYPE_LOST, "", "0");
            }
        });
    }

    /**
     * Same dialog flow as the fuel-loss switch but with FUEL_ALERT_TYPE_REFUEL. That routes the
     * response to mSwitchReFuel and the refuel threshold, and a failure with code 10007 to this
     * switch.
     */
    private void handleRefuelSwitch() {
        mSwitchReFuel.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchReFuel.toggleSwitch(true);
                if (settingsEntry == null || settingsEntry.getRecord() == null) {
                    mSwitchReFuel.toggleSwitch(false);
                    return;
                }
                final CustomArmDialog customArmDialog = new CustomArmDialog(DeviceSettingsActivity.this);
                customArmDialog.setTitle(getStrByResId(R.string.fuel))
                        .setEditTxt(CalculateUtil.formatterFuel(DeviceSettingsActivity.this, settingsEntry.getRecord().getRefuelvalue()))
                        .setUnitTextView(CalculateUtil.getVolumeUnitDisplay(DeviceSettingsActivity.this, SettingsUtil.getVolumeUnit(mShareData)))
                        .showDialog();
                customArmDialog.setmDialogLisTener(new CustomArmDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int state, String msg) {
                        if (state == 1) {
                            if (ItStringUtil.isEmpty(msg)) {
                                showShortToast(getStrByResId(R.string.dataFormatError));
                                mSwitchReFuel.toggleSwitch(false);
                                return;
                            }
                            String str = CalculateUtil.getLiterValue(DeviceSettingsActivity.this, Double.parseDouble(msg));
                            queryUpdateFuelAlertSwitch(FUEL_ALERT_TYPE_REFUEL, str, "1");
                            customArmDialog.dismiss();
                        } else {
                            mSwitchReFuel.toggleSwitch(false);
                        }
                    }
                });
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchReFuel.toggleSwitch(false);
                queryUpdateFuelAlertSwitch(FUEL_ALERT_TYPE_REFUEL, "", "0");
            }
        });
    }

    /**
     * Same dialog flow as the fuel switches, but it uses its own low-oil URL. The litre value goes
     * as lowoilvalue and the on/off flag as alarmswitch.
     */
    private void handleLowOilSwitch() {
        mSwitchLowOil.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchLowOil.toggleSwitch(true);
                if (settingsEntry == null || settingsEntry.getRecord() == null) {
                    mSwitchLowOil.toggleSwitch(false);
                    return;
                }
                final CustomArmDialog customArmDialog = new CustomArmDialog(DeviceSettingsActivity.this);
                customArmDialog.setTitle(getStrByResId(R.string.fuel))
                        .setEditTxt(CalculateUtil.formatterFuel(DeviceSettingsActivity.this, settingsEntry.getRecord().getLowoilvalue()))
                        .setUnitTextView(CalculateUtil.getVolumeUnitDisplay(DeviceSettingsActivity.this, SettingsUtil.getVolumeUnit(mShareData)))
                        .showDialog();
                customArmDialog.setmDialogLisTener(new CustomArmDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int state, String msg) {
                        if (state == 1) {
                            if (ItStringUtil.isEmpty(msg)) {
                                showShortToast(getStrByResId(R.string.dataFormatError));
                                mSwitchLowOil.toggleSwitch(false);
                                return;
                            }
                            String str = CalculateUtil.getLiterValue(DeviceSettingsActivity.this, Double.parseDouble(msg));
                            // Unlike the fuel switches, no type is sent; the low-oil URL alone
                            // tells onResponse which switch this is.
                            queryUpdateLowOilAlertSwitch(str, "1");
                            customArmDialog.dismiss();
                        } else {
                            mSwitchLowOil.toggleSwitch(false);
                        }
                    }
                });
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchLowOil.toggleSwitch(false);
                // An empty lowoilvalue keeps the stored low-oil threshold when the alert is turned
                // off.
                queryUpdateLowOilAlertSwitch("", "0");
            }
        });
    }

    /**
     * Turning on asks for an idle time in minutes, prefilled with the stored threshold. It must be
     * non-empty, digits only and within 2..120, or a toast is shown and the switch turns back off.
     * Turning off sends the stored threshold again with alarmswitch "0".
     */
    private void handleEngineIdleSwitch() {
        mSwitchEngineIdle.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchEngineIdle.toggleSwitch(true);
                if (settingsEntry == null || settingsEntry.getRecord() == null) {
                    mSwitchEngineIdle.toggleSwitch(false);
                    return;
                }
                final CustomArmDialog customArmDialog = new CustomArmDialog(DeviceSettingsActivity.this);
                if (settingsEntry == null) {
                    return;
                }
                customArmDialog.setTitle(getStrByResId(R.string.time))
                        .setEditTxt(ItStringUtil.safeToString(settingsEntry.getRecord().getAccidlevalue()))
                        .setUnitTextView(getStrByResId(R.string.m))
                        .showDialog();
                customArmDialog.setmDialogLisTener(new CustomArmDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int state, String msg) {
                        if (state == 1) {
                            if (ItStringUtil.isEmpty(msg)) {
                                showShortToast(getStrByResId(R.string.overtimeMinError));
                                mSwitchEngineIdle.toggleSwitch(false);
                                return;
                            }

                            // isDigitsOnly rejects signs, spaces and decimal points before
                            // parsing. For example, "1.5" and "-3" stop here, while "0" passes and
                            // is caught by the minimum check.
                            if (!TextUtils.isDigitsOnly(msg)) {
                                showShortToast(getStrByResId(R.string.overtimeMinError));
                                mSwitchEngineIdle.toggleSwitch(false);
                                return;
                            }

                            long alertTime = Long.parseLong(msg);
                            // Example: 1 is rejected with overtimeMinError, 2 and 120 are
                            // accepted, and 121 is rejected with overtimeMaxError.
                            if (alertTime < ACCIDLE_MIN_VALUE) {
                                showShortToast(getStrByResId(R.string.overtimeMinError));
                                mSwitchEngineIdle.toggleSwitch(false);
                                return;
                            }

                            if (alertTime > ACCIDLE_MAX_VALUE) {
                                showShortToast(getStrByResId(R.string.overtimeMaxError));
                                mSwitchEngineIdle.toggleSwitch(false);
                                return;
                            }

                            // The cast to int keeps the value, because it is already within
                            // 2..120.
                            queryUpdateAccIdleAlertSwitch((int) alertTime, "1");
                            customArmDialog.dismiss();
                        } else {
                            mSwitchEngineIdle.toggleSwitch(false);
                        }
                    }
                });
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchEngineIdle.toggleSwitch(false);
                // The stored threshold is sent with the off flag, so the server keeps the current
                // minute value.
                queryUpdateAccIdleAlertSwitch(settingsEntry.getRecord().getAccidlevalue(), "0");
            }
        });
    }

    /**
     * Same flow as engine idle, with 1..120 minutes allowed. Empty, non-digit and too-small
     * entries share overtimeOneMinError; too-large ones show overtimeMaxError.
     */
    private void handleParkingSwitch() {
        mSwitchParking.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchParking.toggleSwitch(true);
                if (settingsEntry == null || settingsEntry.getRecord() == null) {
                    mSwitchParking.toggleSwitch(false);
                    return;
                }
                final CustomArmDialog customArmDialog = new CustomArmDialog(DeviceSettingsActivity.this);
                customArmDialog.setTitle(getStrByResId(R.string.time))
                        .setEditTxt(ItStringUtil.safeToString(settingsEntry.getRecord().getParkingvalue()))
                        .setUnitTextView(getStrByResId(R.string.m))
                        .showDialog();
                customArmDialog.setmDialogLisTener(new CustomArmDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int state, String msg) {
                        if (state == 1) {
                            if (ItStringUtil.isEmpty(msg)) {
                                showShortToast(getStrByResId(R.string.overtimeOneMinError));
                                mSwitchParking.toggleSwitch(false);
                                return;
                            }

                            if (!TextUtils.isDigitsOnly(msg)) {
                                showShortToast(getStrByResId(R.string.overtimeOneMinError));
                                mSwitchParking.toggleSwitch(false);
                                return;
                            }

                            long alertTime = Long.parseLong(msg);
                            // Example: 0 is rejected, 1 and 120 are accepted, and 121 falls to the
                            // maximum check.
                            if (alertTime < PARKING_MIN_VALUE) {
                                showShortToast(getStrByResId(R.string.overtimeOneMinError));
                                mSwitchParking.toggleSwitch(false);
                                return;
                            }

                            if (alertTime > PARKING_MAX_VALUE) {
                                showShortToast(getStrByResId(R.string.overtimeMaxError));
                                mSwitchParking.toggleSwitch(false);
                                return;
                            }

                            queryUpdateParkingAlertSwitch((int) alertTime, "1");
                            customArmDialog.dismiss();
                        } else {
                            mSwitchParking.toggleSwitch(false);
                        }
                    }
                });
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchParking.toggleSwitch(false);
                // Turning off sends the stored parking threshold with alarmswitch "0".
                queryUpdateParkingAlertSwitch(settingsEntry.getRecord().getParkingvalue(), "0");
            }
        });
    }

    /**
     * Plain switch like overspeed; the request sends only the on/off flag, with no threshold.
     */
    private void handleOfflineSwitch() {
        mSwitchOffline.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchOffline.toggleSwitch(true);
                if (settingsEntry == null) {
                    mSwitchOffline.toggleSwitch(false);
                    return;
                }
                queryUpdateOfflineAlertSwitch("1");
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchOffline.toggleSwitch(false);
                queryUpdateOfflineAlertSwitch("0");
            }
        });
    }

    /**
     * Routes the view's clicks to this activity's onClick.
     */
    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    /**
     * Copies each flag of the loaded record onto its switch (1 means on, any other value off) and
     * writes the threshold labels. Speed and volumes are formatted through CalculateUtil in the
     * user's units, and minute values get the minute suffix. Nothing happens until a record
     * exists.
     */
    public void updateUI() {
        if (settingsEntry != null && settingsEntry.getRecord() != null) {

            mSwitchOverspeed.setOpened((settingsEntry.getRecord().getSpeeding() == 1) ? true : false);
            // speedingvalue is a string and is parsed only when present; otherwise the label keeps
            // its previous text.
            if (settingsEntry.getRecord().getSpeedingvalue() != null) {
                setTxtById(R.id.tv_speeding_value, CalculateUtil.getSpeedDisplayWithUnit(this, Double.parseDouble(settingsEntry.getRecord().getSpeedingvalue())));
            }
            setTxtById(R.id.tv_refuelvalue, CalculateUtil.getVolumeDisplay(this, settingsEntry.getRecord().getRefuelvalue()));
            setTxtById(R.id.tv_oilleakvalue, CalculateUtil.getVolumeDisplay(this, settingsEntry.getRecord().getOilstealvalue()));
            setTxtById(R.id.tv_lowoilvalue, CalculateUtil.getVolumeDisplay(this, settingsEntry.getRecord().getLowoilvalue()));
            setTxtById(R.id.tv_accidlevalue, ItStringUtil.safeToString(settingsEntry.getRecord().getAccidlevalue()) + getStrByResId(R.string.m));
            setTxtById(R.id.tv_parkingvalue, ItStringUtil.safeToString(settingsEntry.getRecord().getParkingvalue()) + getStrByResId(R.string.m));

            mSwitchAccon.setOpened(1 == settingsEntry.getRecord().getAccon() ? true : false);
            mSwitchAccoff.setOpened(1 == settingsEntry.getRecord().getAccoff() ? true : false);
            mSwitchDooropen.setOpened(1 == settingsEntry.getRecord().getDooropen() ? true : false);
            mSwitchDoorclose.setOpened(1 == settingsEntry.getRecord().getDoorclose() ? true : false);
            mSwitchLostFuel.setOpened(1 == settingsEntry.getRecord().getOilsteal() ? true : false);
            mSwitchReFuel.setOpened(1 == settingsEntry.getRecord().getRefuel() ? true : false);
            mSwitchLowOil.setOpened(1 == settingsEntry.getRecord().getLowoil() ? true : false);
            mSwitchParking.setOpened(1 == settingsEntry.getRecord().getParking() ? true : false);
            mSwitchEngineIdle.setOpened(1 == settingsEntry.getRecord().getAccidle() ? true : false);
            mSwitchOffline.setOpened(1 == settingsEntry.getRecord().getOffline() ? true : false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the switch that a failed request targeted to the opposite of the value that was sent,
     * read back from the request's own parameters. For example, a failed request with acctype "1"
     * and accswitch "1" turns mSwitchAccon off. A URL without a branch here leaves the switches as
     * they are.
     */
    private void rollbackSwitchStatus(HttpPackageParams param) {
        String url = param.getUrl();
        if (url.equals(Constants.Urls.urlEditOverspeedSwitch)) {
            mSwitchOverspeed.setOpened(!"1".equals(param.getParams().get("alarmswitch")));
        } else if (url.equals(Constants.Urls.urlSaveAccAlarmInfo)) {
            String alertSwitchValue = param.getParams().get("accswitch");
            if (ACCTYPE_ACCON.equals(param.getParams().get("acctype"))) {
                mSwitchAccon.setOpened(!"1".equals(alertSwitchValue));
            } else {
                mSwitchAccoff.setOpened(!"1".equals(alertSwitchValue));
            }
        } else if (url.equals(Constants.Urls.urlSaveDoorAlertSettings)) {
            String alertSwitchValue = param.getParams().get("doorswitch");
            if (DOORSTATUS_OPEN.equals(param.getParams().get("doortype"))) {
                mSwitchDooropen.setOpened(!"1".equals(alertSwitchValue));
            } else {
                mSwitchDoorclose.setOpened(!"1".equals(alertSwitchValue));
            }
        } else if (url.equals(Constants.Urls.urlEditAccIdleSwitch)) {
            mSwitchEngineIdle.setOpened(!"1".equals(param.getParams().get("alarmswitch")));
        } else if (url.equals(Constants.Urls.urlEditParkingSwitch)) {
            mSwitchParking.setOpened(!"1".equals(param.getParams().get("alarmswitch")));
        } else if (url.equals(Constants.Urls.urlEditOfflineSwitch)) {
            mSwitchOffline.setOpened(!"1".equals(param.getParams().get("alarmswitch")));
        } else if (url.equals(Constants.Urls.urlEditFuelSwitch)) {
            String alertSwitchValue = param.getParams().get("fuelswitch");
            // fueltype "1" is FUEL_ALERT_TYPE_REFUEL; any other type, including "0", maps to the
            // fuel-loss switch.
            if ("1".equals(param.getParams().get("fueltype"))) {
                mSwitchReFuel.setOpened(!"1".equals(alertSwitchValue));
            } else {
                mSwitchLostFuel.setOpened(!"1".equals(alertSwitchValue));
            }
        }
    }

    /**
     * Single callback for every request this activity sends. It hides the progress dialog, then
     * uses the request URL and its sent parameters, not the response body, to decide what changed.
     * A nonzero result shows a localized error, and only code 10007 also reverts the switch. On
     * success the switch is set to the sent value and the matching record field is updated, so
     * later dialogs prefill with it; only the settings fetch parses the body.
     */
    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams param) {
        super.onResponse(result, call, response, param);
        hideProssDialog();
        // The result code is read from the JSON body again at each check; 0 means success.
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), this));
            if (HttpUtils.getResultByJson(result) == 10007) {
                rollbackSwitchStatus(param);
            }
        } else {
            if (param.getUrl().equals(Constants.Urls.urlEditOverspeedSwitch)) {
                // The switch follows the sent alarmswitch, so "1" opens it and "0" closes it.
                mSwitchOverspeed.setOpened("1".equals(param.getParams().get("alarmswitch")));
            } else if (param.getUrl().equals(Constants.Urls.urlEditOverspeedValue)) {
                if (settingsEntry != null && settingsEntry.getRecord() != null) {
                    // The sent km string is stored and redrawn through getSpeedDisplayWithUnit, so
                    // the label shows the new value in the user's unit.
                    settingsEntry.getRecord().setSpeedingvalue(param.getParams().get("overspeed"));
                    setTxtById(R.id.tv_speeding_value, CalculateUtil.getSpeedDisplayWithUnit(DeviceSettingsActivity.this, Double.parseDouble(settingsEntry.getRecord().getSpeedingvalue())));
                }
            } else if (param.getUrl().equals(Constants.Urls.urlSaveAccAlarmInfo)) {
                String alertSwitchValue = param.getParams().get("accswitch");
                if (ACCTYPE_ACCON.equals(param.getParams().get("acctype"))) {
                    mSwitchAccon.setOpened("1".equals(alertSwitchValue));
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        // The sent "1" or "0" is stored as an int, which keeps the record in line
                        // with the switch for the next updateUI.
                        settingsEntry.getRecord().setAccon(ItStringUtil.safeToInt(alertSwitchValue));
                    }
                } else {
                    mSwitchAccoff.setOpened("1".equals(alertSwitchValue));
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        settingsEntry.getRecord().setAccoff(ItStringUtil.safeToInt(alertSwitchValue));
                    }
                }
            } else if (param.getUrl().equals(Constants.Urls.urlGetDeviceAlertSettings)) {
                // Replaces the whole entry. This is what enables the switches and dialogs, since
                // their handlers need settingsEntry.
                settingsEntry = mGson.fromJson(result, DeviceAlertSettingsEntry.class);
                updateUI();
            } else if (param.getUrl().equals(Constants.Urls.urlSaveDoorAlertSettings)) {
                String alertSwitchValue = param.getParams().get("doorswitch");
                if (DOORSTATUS_OPEN.equals(param.getParams().get("doortype"))) {
                    mSwitchDooropen.setOpened("1".equals(alertSwitchValue));
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        settingsEntry.getRecord().setDooropen(ItStringUtil.safeToInt(alertSwitchValue));
                    }
                } else {
                    mSwitchDoorclose.setOpened("1".equals(alertSwitchValue));
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        settingsEntry.getRecord().setDoorclose(ItStringUtil.safeToInt(alertSwitchValue));
                    }
                }
            } else if (param.getUrl().equals(Constants.Urls.urlEditAccIdleSwitch)) {
                // A successful off request only closes the switch and keeps the stored threshold.
                // An on request stores the sent threshold, redraws its label and opens the switch,
                // all only when a record exists.
                if (!"1".equals(param.getParams().get("alarmswitch"))) {
                    mSwitchEngineIdle.setOpened(false);
                } else {
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        settingsEntry.getRecord().setAccidlevalue(ItStringUtil.safeToInt(param.getParams().get("accidlethreshold")));
                        setTxtById(R.id.tv_accidlevalue, ItStringUtil.safeToString(settingsEntry.getRecord().getAccidlevalue()) + getStrByResId(R.string.m));
                        mSwitchEngineIdle.setOpened(true);
                    }
                }
            } else if (param.getUrl().equals(Constants.Urls.urlEditParkingSwitch)) {
                // Unlike engine idle, the parking switch opens on success even when no record
                // exists; only the threshold update needs one.
                if ("1".equals(param.getParams().get("alarmswitch"))) {
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        settingsEntry.getRecord().setParkingvalue(ItStringUtil.safeToInt(param.getParams().get("parkingthreshold")));
                        setTxtById(R.id.tv_parkingvalue, ItStringUtil.safeToString(settingsEntry.getRecord().getParkingvalue()) + getStrByResId(R.string.m));
                    }
                    mSwitchParking.setOpened(true);
                } else {
                    mSwitchParking.setOpened(false);
                }
            } else if (param.getUrl().equals(Constants.Urls.urlEditFuelSwitch)) {
                String alertSwitchValue = param.getParams().get("fuelswitch");
                if ("1".equals(param.getParams().get("fueltype"))) {
                    mSwitchReFuel.setOpened("1".equals(alertSwitchValue));
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        settingsEntry.getRecord().setRefuel(ItStringUtil.safeToInt(alertSwitchValue));
                        // The empty thresholdvalue sent by the off action keeps the stored
                        // threshold. Otherwise the litre string is parsed as a float and the label
                        // redrawn in the user's unit.
                        if (!"".equals(param.getParams().get("thresholdvalue"))) {
                            settingsEntry.getRecord().setRefuelvalue(ItStringUtil.safeToFloat(param.getParams().get("thresholdvalue")));  //L
                            setTxtById(R.id.tv_refuelvalue, CalculateUtil.getVolumeDisplay(DeviceSettingsActivity.this, settingsEntry.getRecord().getRefuelvalue()));
                        }
                    }
                } else {
                    mSwitchLostFuel.setOpened("1".equals(alertSwitchValue));
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        settingsEntry.getRecord().setOilsteal(ItStringUtil.safeToInt(alertSwitchValue));
                        // Same empty-threshold rule as the refuel branch, applied to the fuel-loss
                        // value and its label.
                        if (!"".equals(param.getParams().get("thresholdvalue"))) {
                            settingsEntry.getRecord().setOilstealvalue(ItStringUtil.safeToFloat(param.getParams().get("thresholdvalue")));    //L
                            setTxtById(R.id.tv_oilleakvalue, CalculateUtil.getVolumeDisplay(DeviceSettingsActivity.this, settingsEntry.getRecord().getOilstealvalue()));
                        }
                    }
                }
            } else if (param.getUrl().equals(Constants.Urls.urlEditLowOilSwitch)) {
                if ("1".equals(param.getParams().get("alarmswitch"))) {
                    if (settingsEntry != null && settingsEntry.getRecord() != null) {
                        // The flag is stored only on the on path; the off path closes the switch
                        // but leaves the record's lowoil flag unchanged.
                        settingsEntry.getRecord().setLowoil(ItStringUtil.safeToInt(param.getParams().get("alarmswitch")));
                        if (!"".equals(param.getParams().get("lowoilvalue"))) {
                            settingsEntry.getRecord().setLowoilvalue(ItStringUtil.safeToFloat(param.getParams().get("lowoilvalue")));
                            setTxtById(R.id.tv_lowoilvalue, CalculateUtil.getVolumeDisplay(DeviceSettingsActivity.this, settingsEntry.getRecord().getLowoilvalue()));
                        }
                    }
                    mSwitchLowOil.setOpened(true);
                } else {
                    mSwitchLowOil.setOpened(false);
                }
            } else if (param.getUrl().equals(Constants.Urls.urlEditOfflineSwitch)) {
                // The switch follows the sent flag even without a record; the record's offline
                // field is updated only when a record exists.
                mSwitchOffline.setOpened("1".equals(param.getParams().get("alarmswitch")));
                if (settingsEntry != null && settingsEntry.getRecord() != null) {
                    settingsEntry.getRecord().setOffline(ItStringUtil.safeToInt(param.getParams().get("alarmswitch")));
                }
            }
        }
    }

    /**
     * Skips the request when deviceId is 0, the value left when no id was passed. The progress
     * dialog shown here is hidden again in onResponse.
     */
    private void queryAlertSettings() {
        if (deviceId == 0) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        // All request parameters are strings, so the long id is turned into its decimal text.
        mParam.put("deviceid", deviceId + "");
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlGetDeviceAlertSettings, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * Writes text into the TextView with the given id after passing it through
     * ItStringUtil.safeToString; ids not found in the layout are skipped.
     */
    void setTxtById(int id, String txt) {
        TextView mTv = findViewById(id);
        if (mTv != null) {
            mTv.setText(ItStringUtil.safeToString(txt));
        }
    }

    /**
     * Back finishes the activity, and the speed row opens the speed dialog. The restricted-driving
     * row launches the editor with the current switch value and time, only once a record is
     * loaded; its result comes back in the callback registered in onCreate.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.tabs_back) {
            finish();
        } else if (id == R.id.rly_speeding_value) {
            handleSetSpeedingValue();
        } else if (id == R.id.rly_restricteddriving) {
            if (settingsEntry != null && settingsEntry.getRecord() != null) {
                Intent mIntent = new Intent(this, SetRestrictedDrivingAlarmActivity.class);
                // deviceid is passed on as a string, while this activity read its own id with
                // getInt.
                mIntent.putExtra("deviceid", deviceId + "");
                mIntent.putExtra("alarmswitch", settingsEntry.getRecord().getRestricteddriving() + "");
                mIntent.putExtra("restricteddrivingtime", settingsEntry.getRecord().getRestricteddrivingtime());
                activityLauncher.launch(mIntent);
            }
        }
    }

    /**
     * Each query method has the same shape. It returns early when no settings are loaded, shows
     * the progress dialog, builds a string map with deviceid plus its own keys, and hands it to
     * mOkgoUtil with this activity as the callback. The URL chosen here is what onResponse and
     * rollbackSwitchStatus match on.
     */
    private void queryUpdateOverspeedSwitch(String status) {
        if (settingsEntry == null) {
            return;
        }

        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("alarmswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlEditOverspeedSwitch, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * value is the km string from handleSetSpeedingValue; onResponse reads it back from the
     * overspeed key.
     */
    private void queryUpdateOverspeedValue(String value) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("overspeed", value);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlEditOverspeedValue, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * ACC on and off share one URL; the acctype sent here is all that tells their responses apart.
     */
    private void queryUpdateAccOnAlarm(String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("acctype", ACCTYPE_ACCON);
        mParam.put("accswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlSaveAccAlarmInfo, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * Same as ACC on but with acctype ACCTYPE_ACCOFF, so the response and any rollback go to
     * mSwitchAccoff.
     */
    private void queryUpdateAccOffAlarm(String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("acctype", ACCTYPE_ACCOFF);
        mParam.put("accswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlSaveAccAlarmInfo, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * doortype is always DOORSTATUS_OPEN here; status carries the on/off choice as doorswitch.
     */
    private void queryUpdateDoorOpenAlarm(String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("doortype", DOORSTATUS_OPEN);
        mParam.put("doorswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlSaveDoorAlertSettings, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * doortype is always DOORSTATUS_CLOSE here, which sends onResponse to the door-close branch.
     */
    private void queryUpdateDoorCloseAlarm(String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("doortype", DOORSTATUS_CLOSE);
        mParam.put("doorswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlSaveDoorAlertSettings, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * type is sent as "0" for fuel loss or "1" for refuel. value is a litre string, or empty when
     * switching off.
     */
    private void queryUpdateFuelAlertSwitch(int type, String value, String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("fueltype", type + "");
        mParam.put("thresholdvalue", value);
        mParam.put("fuelswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlEditFuelSwitch, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * value is a litre string or empty. Both keys are read back by onResponse from the sent map.
     */
    private void queryUpdateLowOilAlertSwitch(String value, String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("lowoilvalue", value);
        mParam.put("alarmswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlEditLowOilSwitch, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * value here is the on/off flag, not a threshold.
     */
    private void queryUpdateOfflineAlertSwitch(String value) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("alarmswitch", value);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlEditOfflineSwitch, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * minute is sent as accidlethreshold on both on and off requests; onResponse stores it only
     * when alarmswitch is "1".
     */
    private void queryUpdateAccIdleAlertSwitch(int minute, String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("accidlethreshold", minute + "");
        mParam.put("alarmswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlEditAccIdleSwitch, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    /**
     * minute is sent as parkingthreshold and stored by onResponse only when alarmswitch is "1".
     */
    private void queryUpdateParkingAlertSwitch(int minute, String status) {
        if (settingsEntry == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> mParam = new HashMap<String, String>();
        mParam.put("deviceid", deviceId + "");
        mParam.put("parkingthreshold", minute + "");
        mParam.put("alarmswitch", status);
        HttpPackageParams param = new HttpPackageParams(Constants.Urls.urlEditParkingSwitch, mParam);
        mOkgoUtil.loadData(DeviceSettingsActivity.this, param);
    }

    // 用于打开 SetRestrictedDrivingAlarmActivity 的 ActivityResultLauncher
    private ActivityResultLauncher<Intent> activityLauncher;
}
