/*
 * Runs a share-location popup panel in which the user picks how long a shared location stays
 * valid: 6 hours, 12 hours or until the end of today. Confirming requests a new share link for one
 * device. The chosen period lives in curTime; updateUI turns it into one highlighted button, and
 * confirmShareLocation turns it into begin and end times in milliseconds. onResponse copies the
 * returned link to the clipboard and closes the popup through the OnPopupAction callback. The host
 * has to call setDeviceInfo and setPopupwindowClickCallback before the buttons are used.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Device.ShareLocationNewActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.OnPopupAction;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.SettingsUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareLocationFragment extends BaseFragment {

    private static final String TAG = "ShareLocationFragment";
    public static final String SIX_HOUR = "6";
    public static final String TWELVE_HOUR = "12";
    public static final String TODAY = "today";

    private Button sixHourBtn , twelveBtn ,  todayBtn ;

    /**
     * This field is public and starts at six hours. Any value other than TWELVE_HOUR or TODAY is
     * handled as SIX_HOUR by both updateUI and confirmShareLocation.
     */
    public String curTime = SIX_HOUR;

    /**
     * Set only by setDeviceInfo; until then the id is 0 and the name is null, and both are sent in
     * that state.
     */
    int mDeviceId;
    String mDeviceName;

    /**
     * The share popup's content (popup_share_location). The activity holds one share panel, so
     * the content a part of the screen already made is reused: inflating it again would throw
     * "Duplicate id".
     */
    public static View getPopupView(FragmentActivity activity) {
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_share_location);
        if (panel != null && panel.getView() != null) {
            // Returns the layout that contains the panel, not the fragment's own root view.
            return (View) panel.getView().getParent();
        }
        // A fresh copy with no parent is inflated only when no attached panel has a view.
        return LayoutInflater.from(activity).inflate(R.layout.popup_share_location, null);
    }

    private OnPopupAction mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_share_location , container, false);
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
        sixHourBtn = findView(R.id.btn_6h);
        twelveBtn = findView(R.id.btn_12h);
        todayBtn = findView(R.id.btn_today);
        setOnClickById(R.id.btn_6h);
        setOnClickById(R.id.btn_12h);
        setOnClickById(R.id.btn_today);
        setOnClickById(R.id.btn_more);
        setOnClickById(R.id.btn_confirm);
        setOnClickById(R.id.btn_cancel);
        // Runs once here so the default six-hour choice is highlighted before any tap.
        updateUI();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
           case R.id.btn_6h:
              changeTime(SIX_HOUR);
               break;
           case R.id.btn_12h:
               changeTime(TWELVE_HOUR);
               break;
           case R.id.btn_today:
               changeTime(TODAY);
               break;
           case R.id.btn_more:
               // More opens the full share screen first and then closes this popup.
               handleMore();
               hideView();
               break;
           case R.id.btn_confirm:
               confirmShareLocation();
               break;
           case R.id.btn_cancel:
               hideView();
               break;
       }
    }

    private void updateUI() {
        // Each button is first reset to the plain style, so exactly one ends up highlighted,
        // whatever curTime held before.
        sixHourBtn.setBackgroundResource(R.drawable.border_common);
        twelveBtn.setBackgroundResource(R.drawable.border_common);
        todayBtn.setBackgroundResource(R.drawable.border_common);

        sixHourBtn.setTextColor(ContextCompat.getColor(requireActivity(),R.color.gray333));
        twelveBtn.setTextColor(ContextCompat.getColor(requireActivity(),R.color.gray333));
        todayBtn.setTextColor(ContextCompat.getColor(requireActivity(),R.color.gray333));
         if (TWELVE_HOUR.equals(curTime)) {
             twelveBtn.setBackgroundResource(R.drawable.radius_bg_main_5);
             twelveBtn.setTextColor(ContextCompat.getColor(requireActivity(),R.color.white));
         } else if (TODAY.equals(curTime)) {
             todayBtn.setBackgroundResource(R.drawable.radius_bg_main_5);
             todayBtn.setTextColor(ContextCompat.getColor(requireActivity(),R.color.white));
         } else {
             sixHourBtn.setBackgroundResource(R.drawable.radius_bg_main_5);
             sixHourBtn.setTextColor(ContextCompat.getColor(requireActivity(),R.color.white));
         }
    }

    private void changeTime(String timeData){
        curTime = timeData;
        updateUI();
    }
    
    private void handleMore() {
        Intent intent=new Intent(mActivity, ShareLocationNewActivity.class);
        intent.putExtra("deviceid", mDeviceId);
        intent.putExtra("devicename", mDeviceName);
        mActivity.startActivity(intent);
    }

    private void confirmShareLocation() {
        Date beginDate = new Date();
        Date endDate;
        if (TODAY.equals(curTime)) {
            Calendar calendar = Calendar.getInstance();
            // TODAY ends at 23:59:59.999 of the current day in the default time zone, so
            // confirming late in the evening gives a short window.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            endDate = calendar.getTime();
        } else if (TWELVE_HOUR.equals(curTime)) {
             // 43200000 ms is 12 × 3600 × 1000, which is twelve hours from now; the else branch's
             // 21600000 ms is six hours.
             endDate = new Date( System.currentTimeMillis() + 43200000);
        } else {
             endDate = new Date( System.currentTimeMillis() + 21600000);
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("deviceid", mDeviceId+"");
        // Date format setting 2 names the share day-first (ddMMyyyyHHmmss), and any other setting
        // gives year-first yyyyMMddHHmmss. Both forms are 14 digits taken from the begin time in
        // SettingsUtil's number locale.
        if (SettingsUtil.getDateFormat(mShareData) == 2) {
            map.put("sharename", DateUtil.getStringByDateFormat(new SimpleDateFormat("ddMMyyyyHHmmss", SettingsUtil.getNumberLocale()), beginDate));
        } else {
            map.put("sharename", DateUtil.getStringByDateFormat(new SimpleDateFormat("yyyyMMddHHmmss", SettingsUtil.getNumberLocale()), beginDate));
        }
        // Both times are sent as epoch milliseconds in string form.
        map.put("begintime", beginDate.getTime()+"");
        map.put("endtime", endDate.getTime()+"");
        map.put("remark", "");
        mProssDialog.show();
        mOkgoUtil.loadData(this,new HttpPackageParams(Constants.Urls.urlNewShareLink,map ));
    }

    private void hideView(){
        // mCallback is set only through setPopupwindowClickCallback, so closing the popup depends
        // on the host having supplied it.
        mCallback.onPopupWindowCancel();
    }

    public void setDeviceInfo(int deviceid,String devicename) {
        mDeviceId = deviceid;
        mDeviceName = devicename;
    }

    public void setPopupwindowClickCallback(OnPopupAction callback){
        mCallback = callback;
    }

    @Override
    public void onResponse(String response, Call call, Response httpResponse, HttpPackageParams pack) {
        super.onResponse(response, call, httpResponse, pack);
        // The dialog is dismissed before the result code is checked, so it goes away on both error
        // and success.
        hideProssDialog();
        // A nonzero result code is mapped to a message by ErrorUtil and shown, and the popup stays
        // open.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), getActivity()));
            return;
        }
        if (pack.getUrl().equals(Constants.Urls.urlNewShareLink)) {
            try {
                JSONObject o = new JSONObject(response);
                // A successful reply without a sharelink key does nothing more and leaves the
                // popup open; a JSON parse failure is only printed.
                if (o.has("sharelink")) {
                    CommonUtils.setClipboard(mActivity, o.getString("sharelink"));
                    showShortToast(getStrByResId(R.string.clipboard));
                    hideView();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
