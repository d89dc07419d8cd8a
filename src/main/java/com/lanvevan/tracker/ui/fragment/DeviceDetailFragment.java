/*
 * Shows one tracked device's record as a detail page: its name, IMEI, SIM, ICCID, plate, type,
 * dates, speed, coordinates, computed status, ACC state and status icon, plus tire-pressure and
 * OBD rows that appear only when the record has that data. The entry arrives through
 * setDeviceEntry, which stores it through the base class and redraws the views through upDateUI.
 * Taps copy identifiers to the clipboard, open the edit, alarm, tire or OBD screens, or dial the
 * SIM number. Dialing goes through call, then the permission launcher, then either realCall or a
 * dialog that leads to the app's system settings page.
 */
package com.lanvevan.tracker.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.ui.Device.AlarmActivity;
import com.lanvevan.tracker.ui.Device.DeviceEditActivity;
import com.lanvevan.tracker.ui.Device.DeviceObdActivity;
import com.lanvevan.tracker.ui.Device.TirePressureActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.PermissionUtil;

import java.util.Date;

public class DeviceDetailFragment extends BaseFragment {
    private static final String TAG = "DeviceDetailFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_message, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniView();
    }

    private void iniView() {
        // The title bar is set up, with an edit action on its right, only when the base class has
        // supplied a title view.
        if (mTabsTitleTv!=null){
            iniTitleViews();
            mTabsRightTextView.setVisibility(View.VISIBLE);
            ((TextView) mTabsRightTextView).setText(getString(R.string.edit));
            setOnClickById(mTabsRightTextView.getId());
        }
        setOnClickById(R.id.message_arm);
        setOnClickById(R.id.rly_message_tire);
        setOnClickById(R.id.rly_message_obd);
        setOnClickById(R.id.message_imei);
        setOnClickById(R.id.message_sim);
        setOnClickById(R.id.rly_iccid);
        setOnClickById(R.id.message_car_code);
    }

    /**
     * Any positive count shows the alarm badge. Zero or a negative count hides it with GONE, so it
     * takes no space.
     */
    public void setUnreadAlarmsCount(int num) {
        if (num > 0) {
            findView(R.id.arm_staus).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.arm_staus).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Until an entry is set, every tap is ignored, including the alarm, tire and OBD rows that
        // don't read the record.
        if (mDeviceEntry==null)return;
        if (v.getId() == R.id.tabs_right_tv) {
            Intent intent = new Intent(getActivity(), DeviceEditActivity.class);
            intent.putExtra("bean", mDeviceEntry.getRecord());
            startActivitySafely(intent);
        } else if (v.getId() == R.id.message_imei && mDeviceEntry.getRecord() != null) {
            CommonUtils.setClipboard(requireActivity(), ItStringUtil.safeToString(mDeviceEntry.getRecord().getImei()));
            showShortToast(getStrByResId(R.string.clipboard));
        } else if (v.getId() == R.id.message_sim && mDeviceEntry.getRecord() != null) {
            call();
        } else if (v.getId() == R.id.rly_iccid && mDeviceEntry.getRecord() != null) {
            CommonUtils.setClipboard(requireActivity(), ItStringUtil.safeToString(mDeviceEntry.getRecord().getIccid()));
            showShortToast(getStrByResId(R.string.clipboard));
        } else if (v.getId() == R.id.message_car_code && mDeviceEntry.getRecord() != null) {
            CommonUtils.setClipboard(requireActivity(), ItStringUtil.safeToString(mDeviceEntry.getRecord().getCarnumber()));
            showShortToast(getStrByResId(R.string.clipboard));
        }else if (v.getId() == R.id.message_arm) {
            skipActivity(AlarmActivity.class);
        } else if (v.getId() == R.id.rly_message_tire) {
            skipActivity(TirePressureActivity.class);
        } else if (v.getId() == R.id.rly_message_obd) {
            skipActivity(DeviceObdActivity.class);
        }
    }

    /**
     * With CALL_PHONE already granted, this dials at once. Otherwise it asks through the launcher,
     * whose callback dials or explains the denial.
     */
    private void call() {
        if (PermissionUtil.checkPermission(getActivity(), Manifest.permission.CALL_PHONE)) {
            realCall();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CALL_PHONE);
        }
    }

    /**
     * Reached by a tap only after onClick has checked that the record is non-null, and again from
     * the permission callback. An empty SIM number returns without dialing. ACTION_CALL places the
     * call directly rather than opening the dialer, which is why CALL_PHONE is needed.
     */
    public void realCall() {
        String phoneNo = mDeviceEntry.getRecord().getSimcard();
        if (ItStringUtil.isEmpty(phoneNo)) return;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ItStringUtil.safeToString(phoneNo)));
        try {
            // Any exception from starting the call is swallowed, so a failed dial leaves the page
            // unchanged.
            startActivitySafely(intent);
        } catch (Exception ignored) {

        }

    }


    /**
     * Shown after CALL_PHONE is denied. The positive button sends the user to settings to grant
     * the permission by hand.
     */
    private void showMissingPermissionDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog alertDialog = builder.create();
        builder.setMessage(getString(R.string.permissionhint));
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
        builder.setPositiveButton(getString(R.string.setting),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                });
        builder.show();
    }

    /**
     * Opens the system details page for this app's own package, where the user can grant
     * permissions manually.
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        startActivitySafely(intent);
    }

    /**
     * Registered in a field initializer so the launcher exists before the fragment starts.
     * Registering later in the lifecycle is rejected by the Activity Result API.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    realCall();
                } else {
                    showMissingPermissionDialog();
                }
            });

    /**
     * The base class stores the entry first, so upDateUI reads the new value; a null entry leaves
     * the current views untouched.
     */
    @Override
    public void setDeviceEntry(DeviceAndGpsoneEntry mDeviceEntry) {
        super.setDeviceEntry(mDeviceEntry);
        if (this.mDeviceEntry != null) {
            upDateUI();
        }
    }

    /**
     * Returns early while the fragment is detached or has no record. Every text goes through
     * setTxtById, so ids missing from the layout are skipped instead of failing.
     */
    public void upDateUI() {
        if (getActivity() == null || mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
            return;
        }
        setTxtById(R.id.message_device_name_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getDevicename()));
        setTxtById(R.id.message_device_imei_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getImei()));
        setTxtById(R.id.message_device_sim_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getSimcard()));
        setTxtById(R.id.device_iccid_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getIccid()));
        setTxtById(R.id.message_device_car_code_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getCarnumber()));
        setTxtById(R.id.message_device_type_tv, ItStringUtil.safeToString(mDeviceEntry.getRecord().getDevicetype()));
        // The online time is treated as epoch milliseconds and wrapped in a Date before
        // formatting.
        setTxtById(R.id.message_device_starttime_tv, ItStringUtil.safeToString(CalculateUtil.getDateDisplayByDate(new Date(mDeviceEntry.getRecord().getOnlinetime()), mActivity, "")));
        setTxtById(R.id.message_device_endtime_tv, ItStringUtil.safeToString(DateUtil.getYMDByLongTime(mDeviceEntry.getRecord().getDistributortime(), mActivity)));
        setTxtById(R.id.message_device_gpstime_tv, ItStringUtil.safeToString(DateUtil.getStringTimeByLong(mDeviceEntry.getRecord().getGpstime(), mActivity)));
        setTxtById(R.id.message_device_lasttime_tv, ItStringUtil.safeToString(DateUtil.getStringTimeByLong(mDeviceEntry.getRecord().getHearttime(), mActivity)));
        setTxtById(R.id.message_device_speed_tv, CalculateUtil.getSpeedDisplayWithUnit(getActivity(), mDeviceEntry.getRecord().getSpeed()));
        setTxtById(R.id.message_device_lat_tv, CalculateUtil.buildCoordinate(mDeviceEntry.getRecord().getLat(), mDeviceEntry.getRecord().getLng()));
        // The status code is derived from system, heartbeat and server times, speed, overspeed,
        // validity, idle state and icon type, then turned into display text.
        int status = DeviceUtil.getStatus(mDeviceEntry.getRecord().getSystime(), mDeviceEntry.getRecord().getHearttime(), mDeviceEntry.getRecord().getServertime(), mDeviceEntry.getRecord().getSpeed(), mDeviceEntry.getRecord().getOverspeed(), mDeviceEntry.getRecord().isValidate(), mDeviceEntry.getRecord().getEngineidlestatus(), mDeviceEntry.getRecord().getIcontype());
        setTxtById(R.id.message_device_status_tv, ItStringUtil.safeToString(DeviceUtil.getStatusTxt(getActivity(), status)));
        // Only 1 and 0 map to on and off. Any other value, for example -1, blanks the field rather
        // than keeping the previous device's text.
        if (mDeviceEntry.getRecord().getAccstatus() == 1) {//1on 0off
            setTxtById(R.id.message_device_acc_tv, getStrByResId(R.string.on));
        } else if (mDeviceEntry.getRecord().getAccstatus() == 0) {
            setTxtById(R.id.message_device_acc_tv, getStrByResId(R.string.off));
        } else {
            setTxtById(R.id.message_device_acc_tv, "");
        }
        ((ImageView) findView(R.id.message_device_icon_iv)).setImageResource(MarkerIconUtil.getStatusImgId(mDeviceEntry.getRecord().getIcontype()));
        // The tire alarm dot is updated only while the tire row is visible. When the row is
        // hidden, the dot hides with it.
        if(mDeviceEntry.getRecord().isHastirepressure()){
            findView(R.id.rly_message_tire).setVisibility(View.VISIBLE);
            if(mDeviceEntry.getRecord().isHastirealarm()){
                findView(R.id.v_tire_status).setVisibility(View.VISIBLE);
            }else {
                findView(R.id.v_tire_status).setVisibility(View.GONE);
            }
        }else {
            findView(R.id.rly_message_tire).setVisibility(View.GONE);
        }

        // The OBD row is shown only for the exact value 1; 0 or any other value hides it.
        if(mDeviceEntry.getRecord().getHasobddata() == 1){
            findView(R.id.rly_message_obd).setVisibility(View.VISIBLE);
        }else {
            findView(R.id.rly_message_obd).setVisibility(View.GONE);
        }
    }

    /**
     * Null-safe for both the view and the value, so it can run before the layout has every field.
     */
    void setTxtById(int resId, String value) {
        TextView mTv = findView(resId);
        if (mTv != null) {
            mTv.setText(ItStringUtil.safeToString(value));
        }
    }


}
