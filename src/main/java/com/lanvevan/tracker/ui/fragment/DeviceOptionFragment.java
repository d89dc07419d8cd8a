/*
 * Drives a device option panel: setDeviceInfo fills the title as "name(type)" and the IMEI, and
 * taps copy the IMEI, open the detail, track, playback, command or functions screens with device
 * extras, or show a share-location popup. After most navigation, and on close, it calls the host's
 * OnPopupAction.onPopupWindowCancel so the host can dismiss the panel. Callers must set the
 * callback and the parent view before the user taps. setDeviceInfo must run after onViewCreated,
 * since updateUI writes straight to the title and IMEI views.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.ui.Device.DeviceCmdActivity;
import com.lanvevan.tracker.ui.Device.DeviceDetailActivity;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.Device.DevicePlaybackActivity;
import com.lanvevan.tracker.ui.Device.DeviceTrackActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.OnPopupAction;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.SettingsUtil;

public class DeviceOptionFragment extends BaseFragment {

    private static final String TAG = "DeviceOptionFragment";

    private TextView tvTitle;
    private TextView tvImei;
    private View parentView;
    private CustomerDeviceAdnGpsEntry.RecordBean.DataBean mDeviceInfo;
    private OnPopupAction mCallback;
    /**
     * Stays 0 unless setCustomerInfoForBusiness is called. It is passed only to the track screen.
     */
    private long customerIdforBusiness = 0;

    /**
     * Built lazily on the first share tap and then reused for every later one.
     */
    private PopupWindow sharePopupWindow;

    public DeviceOptionFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_device_option, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void iniView() {
        tvTitle = findView(R.id.tv_option_title);
        tvImei = findView(R.id.tv_device_imei);
        LinearLayout llyShortCutShare=findView(R.id.lly_device_option_share);
        // The share shortcut is shown or hidden from a stored setting read through the base
        // class's shared data.
        if(SettingsUtil.getShowShareLocationShortcut(mShareData)){
            llyShortCutShare.setVisibility(View.VISIBLE);
        }else {
            llyShortCutShare.setVisibility(View.GONE);
        }
        setOnClickById(R.id.lly_device_imei);
        setOnClickById(R.id.lly_device_option_detail);
        setOnClickById(R.id.lly_device_option_track);
        setOnClickById(R.id.lly_device_option_playback);
        setOnClickById(R.id.lly_device_option_command);
        setOnClickById(R.id.lly_device_option_share);
        setOnClickById(R.id.lly_device_option_more);
        setOnClickById(R.id.lly_close);
    }

    public void setPopupwindowClickCallback(OnPopupAction callback) {
        mCallback = callback;
    }


    /**
     * Redraws at once, so both the info and the text views must already be non-null here.
     */
    public void setDeviceInfo(CustomerDeviceAdnGpsEntry.RecordBean.DataBean mDeviceInfo) {
        this.mDeviceInfo = mDeviceInfo;
        updateUI();
    }

    public void setCustomerInfoForBusiness(long customerIdforBusiness) {
        this.customerIdforBusiness = customerIdforBusiness;
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    private void updateUI() {
        // Example: a device named "Car1" of type "GT06" shows "Car1(GT06)".
        tvTitle.setText(mDeviceInfo.getDevicename() + "(" + mDeviceInfo.getDevicetype() + ")");
        tvImei.setText(mDeviceInfo.getImei());
    }

    /**
     * Detail, track, playback, command and more launch and then close the panel. The IMEI copy
     * leaves it open. Share doesn't close it directly; the share popup's dismiss listener does.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.lly_device_imei) {
            CommonUtils.setClipboard(mActivity, mDeviceInfo.getImei());
            showShortToast(getStrByResId(R.string.clipboard));
        } else if (viewId == R.id.lly_device_option_detail) {
            toDeviceDetailPage();
            hideView();
        } else if (viewId == R.id.lly_device_option_track) {
            toTrackPage();
            hideView();
        } else if (viewId == R.id.lly_device_option_playback) {
            toPlaybackPage();
            hideView();
        } else if (viewId == R.id.lly_device_option_command) {
            toCommandPage();
            hideView();
        } else if (viewId == R.id.lly_device_option_share) {
            showShareLocation();
        } else if (viewId == R.id.lly_device_option_more) {
            toDeviceFunctionsPage();
            hideView();
        } else if (viewId == R.id.lly_close) {
            hideView();
        }
    }

    /**
     * Relies on setPopupwindowClickCallback having been called; with no callback this throws.
     */
    private void hideView() {
        mCallback.onPopupWindowCancel();
    }

    /**
     * The target screens receive device id, name and IMEI under the extra keys "deviceid",
     * "devicename" and "imei".
     */
    private void toDeviceDetailPage() {
        if (mDeviceInfo == null) return;
        Intent intent = new Intent(mActivity, DeviceDetailActivity.class);
        intent.putExtra("deviceid", mDeviceInfo.getDeviceid());
        intent.putExtra("devicename", mDeviceInfo.getDevicename());
        intent.putExtra("imei", mDeviceInfo.getImei());
        startActivitySafely(intent);
    }

    private void toTrackPage() {
        if (mDeviceInfo == null) return;
        Intent intent = new Intent(mActivity, DeviceTrackActivity.class);
        intent.putExtra("lat", mDeviceInfo.getLat());
        intent.putExtra("lng", mDeviceInfo.getLng());
        intent.putExtra("deviceid", mDeviceInfo.getDeviceid());
        intent.putExtra("devicename", mDeviceInfo.getDevicename());
        intent.putExtra("customerIdforBusiness", customerIdforBusiness);
        startActivitySafely(intent);
    }

    private void toPlaybackPage() {
        if (mDeviceInfo == null) return;
        Intent intent = new Intent(mActivity, DevicePlaybackActivity.class);
        intent.putExtra("lat", mDeviceInfo.getLat());
        intent.putExtra("lng", mDeviceInfo.getLng());
        intent.putExtra("deviceid", mDeviceInfo.getDeviceid());
        intent.putExtra("devicename", mDeviceInfo.getDevicename());
        startActivitySafely(intent);
    }

    /**
     * The long device id is narrowed to int through the RecordBean setter, so the command screen
     * receives an int "deviceid".
     */
    private void toCommandPage() {
        if (mDeviceInfo == null) return;
        long accDeviceId = mDeviceInfo.getDeviceid();
        String accDeviceName = mDeviceInfo.getDevicename();
        DeviceAndGpsoneEntry.RecordBean itemDevice = new DeviceAndGpsoneEntry.RecordBean();
        itemDevice.setDeviceid((int) accDeviceId);
        itemDevice.setDevicename(accDeviceName);
        Intent i = new Intent(mActivity, DeviceCmdActivity.class);
        i.putExtra("deviceid", itemDevice.getDeviceid());
        i.putExtra("devicename", accDeviceName);
        startActivitySafely(i);
    }


    private void toDeviceFunctionsPage() {
        if (mDeviceInfo == null) return;
        long accDeviceId = mDeviceInfo.getDeviceid();
        // Ids 0 and -1 are treated as no device, so nothing opens. Otherwise the id is also stored
        // in the application object before the functions screen starts.
        if (accDeviceId == 0 || accDeviceId == -1) return;
        GpsApplication.getInstance().setAccDeviceId(accDeviceId);
        Intent intent = new Intent(mActivity, DeviceFunctionsActivity.class);
        intent.putExtra("deviceid", (int) accDeviceId);
        startActivitySafely(intent);
    }


    private void showShareLocation() {
        if (sharePopupWindow == null) {
            // The popup view is cached and created from ShareLocationFragment only when not
            // already present.
            if (shareLocationPopupView == null)
                shareLocationPopupView = ShareLocationFragment.getPopupView(requireActivity());
            // Focusable plus outside-touchable, with a background set, lets a tap outside the
            // popup or the back key dismiss it.
            sharePopupWindow = new PopupWindow(shareLocationPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            sharePopupWindow.setFocusable(true);
            sharePopupWindow.setOutsideTouchable(true);
            // Integer.MIN_VALUE is 0x80000000, which as ARGB is black at alpha 0x80, about half
            // transparency.
            ColorDrawable cd = new ColorDrawable(Integer.MIN_VALUE);
            sharePopupWindow.setBackgroundDrawable(cd);
            sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissing the share popup also closes the option panel through the host
                    // callback.
                    hideView();
                }
            });
        }

        // The share fragment is looked up in the activity each time, so its cancel callback and
        // device id and name are refreshed on every open. If it isn't found, the popup still shows
        // without device data.
        ShareLocationFragment instance = (ShareLocationFragment) requireActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_share_location);
        if (instance != null) {
            instance.setPopupwindowClickCallback(new OnPopupAction() {
                @Override
                public void onPopupWindowCancel() {
                    sharePopupWindow.dismiss();
                }
            });
            instance.setDeviceInfo(mDeviceInfo.getDeviceid(), mDeviceInfo.getDevicename());
        }
        // Anchored to the bottom of parentView, so setParentView must have been called first.
        sharePopupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
    }
}
