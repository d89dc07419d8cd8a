package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ImageOptions;
import com.lanvevan.tracker.model.MessageUnreadCountEntry;
import com.lanvevan.tracker.model.SupportCallEntry;
import com.lanvevan.tracker.model.UserInfoEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Login.ChangePwActivity;
import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.ui.customer.CustomerEditActivity;
import com.lanvevan.tracker.ui.customer.CustomerEfenceListActivity;
import com.lanvevan.tracker.ui.customer.CustomerFeedbackActivity;
import com.lanvevan.tracker.ui.customer.GeneralActivity;
import com.lanvevan.tracker.ui.customer.MessageListActivity;
import com.lanvevan.tracker.ui.customer.PoiListActivity;
import com.lanvevan.tracker.ui.customer.ReportGeneratedActivity;
import com.lanvevan.tracker.ui.customer.ReportTaskListActivity;
import com.lanvevan.tracker.ui.customer.SettingsActivity;
import com.lanvevan.tracker.ui.customer.SupportCallActivity;
import com.lanvevan.tracker.ui.dealer.DealerFunctionsActivity;
import com.lanvevan.tracker.ui.simcard.SimCardActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile tab. It shows the account header and version, plus optional menu rows (dealer, SIM card,
 * feedback, support call) that appear only when stored flags or server data allow them.
 */
public class MeFragment extends BaseFragment {
    private final static String TAG = "MeFragment";
    private UserInfoEntry userInfoEntry=null;
    private RelativeLayout rlyDealer;
    /**
     * These flags are only ever set to true, and only while this fragment instance lives. The
     * spacer logic at the end of onResponse reads them, so a later response also re-applies
     * spacers for a row shown by an earlier one.
     */
    private Boolean hasRlyDealer=false,hasRlySupportCall=false;

    private static final String JSONKEY_TIMESTAMP = "timestamp";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "3  --  onCreateView()");
        mView = inflater.inflate(R.layout.fragment_me, container, false);
        return mView ;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is requested on every resume, so changes made in screens opened from here
        // show up on return.
        loadData();
        queryUnreadMessageCount();
    }

    private void iniView(){
        iniTitleViews();
        hideBackView();
        setTitle(getStrByResId(R.string.me));
        setOnClickById(R.id.info_rly);
        setOnClickById(R.id.rly_report_task);
        setOnClickById(R.id.rly_generatedfiles);
        setOnClickById(R.id.rly_geofence);
        setOnClickById(R.id.iv_header);
        setOnClickById(R.id.exit);
        setOnClickById(R.id.rly_general);
        setOnClickById(R.id.rly_poi);
        setOnClickById(R.id.rly_message);
        setOnClickById(R.id.rly_dealer);
        setOnClickById(R.id.rly_sim_card);
        setOnClickById(R.id.rly_feedback);
        setOnClickById(R.id.rly_supportcall);
        setOnClickById(R.id.settings_rly);

        TextView tvVersion = (TextView) findView(R.id.version_content);
        // This appends to the layout's own label text, e.g. "Version" + ":" + version name. It
        // runs once per view creation; calling it twice on the same view would append twice.
        tvVersion.setText(tvVersion.getText()+":"+ CommonUtils.getWholeAppVersionName(getActivity()));
        rlyDealer = (RelativeLayout) findView(R.id.rly_dealer);
        // The dealer row stays hidden until a profile response reports customer type 1.
        rlyDealer.setVisibility(View.GONE);

        // A missing CanFeedback key counts as false, so the feedback row is hidden by default.
        if (!mShareDataUser.getBoolean("CanFeedback", false)){
            findView(R.id.rly_feedback).setVisibility(View.GONE);
        }

        initSimCardView();
        handSupportCallView();
    }

    /**
     * Shows the support call row from the cached JSON, or queries the server when the cache is
     * empty or stale. The row starts hidden and stays hidden while a query is in flight. The
     * support call response calls this method again, and by then the cache is fresh.
     */
    private  void  handSupportCallView(){

        findView(R.id.rly_supportcall).setVisibility(View.GONE);
        String strSupportCallInfo = SettingsUtil.getSupportCall(mShareData);
        if (needQuerySupportCallInfo(strSupportCallInfo)){
            querySupportCallInfo();
        }else{
            SupportCallEntry supportCallEntry = mGson.fromJson(strSupportCallInfo, SupportCallEntry.class);
            // A null entry, a null record or an empty record list all keep the row hidden.
            if (supportCallEntry!=null && supportCallEntry.getRecord()!=null && !supportCallEntry.getRecord().isEmpty()){
                findView(R.id.rly_supportcall).setVisibility(View.VISIBLE);
                hasRlySupportCall = true;
            }else{
                findView(R.id.rly_supportcall).setVisibility(View.GONE);
            }
        }
    }

    private void initSimCardView() {
        findView(R.id.rly_sim_card).setVisibility(View.GONE);
        findView(R.id.view_space_sim_card).setVisibility(View.GONE);
        if (mShareDataUser.getBoolean("HasSimCardFunction", false)) {
            findView(R.id.rly_sim_card).setVisibility(View.VISIBLE);
            findView(R.id.view_space_sim_card).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the message row's badge dot for a count above zero and hides it for zero or any
     * negative count.
     */
    public void setUnreadAlarmsCount(int unreadAlarms){
        if (unreadAlarms>0){
            findView(R.id.v_message_staus).setVisibility(View.VISIBLE);
        }else{
            findView(R.id.v_message_staus).setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, getClass().getName() + "返回值" + hidden);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int vId = v.getId();
        if (vId == R.id.rly_general) {
            startActivitySafely(new Intent(mActivity, GeneralActivity.class));
        } else if (vId == R.id.rly_supportcall) {
            startActivitySafely(new Intent(mActivity, SupportCallActivity.class));
        }else if (vId == R.id.rly_dealer) {
            startActivitySafely(new Intent(mActivity, DealerFunctionsActivity.class));
        } else if (vId == R.id.rly_sim_card) {
            startActivitySafely(new Intent(mActivity, SimCardActivity.class));
        }else if (vId == R.id.rly_poi) {
            startActivitySafely(new Intent(mActivity, PoiListActivity.class));
        }else if (vId == R.id.rly_message) {
            startActivitySafely(new Intent(mActivity, MessageListActivity.class));
        }else if (vId == R.id.info_rly) {
            if (userInfoEntry!=null){
                Intent intent = new Intent(mActivity, CustomerEditActivity.class);
                intent.putExtra("UserInfoEntry",userInfoEntry);
                startActivitySafely(intent);
            }
        } else if (vId == R.id.settings_rly) {
            startActivitySafely(new Intent(mActivity, SettingsActivity.class));
        } else if (vId == R.id.rly_generatedfiles) {
            startActivitySafely(new Intent(mActivity, ReportGeneratedActivity.class));
        } else if (vId == R.id.rly_report_task) {
            startActivitySafely(new Intent(mActivity, ReportTaskListActivity.class));
        } else if (vId == R.id.rly_geofence) {
            startActivitySafely(new Intent(mActivity, CustomerEfenceListActivity.class));
        } else if (vId == R.id.pw_rly) {
            startActivitySafely(new Intent(mActivity, ChangePwActivity.class));
        } else if (vId == R.id.iv_header) {
            if (userInfoEntry!=null){
                Intent intent = new Intent(mActivity, ImageShowActivity.class);
                intent.putExtra("path",userInfoEntry.getRecord().getPortrait());
                startActivitySafely(intent);
            }
        } else  if (vId == R.id.exit) {//退出
            logout();
        } else if (vId == R.id.rly_feedback) {
            startActivitySafely(new Intent(mActivity, CustomerFeedbackActivity.class));
        }
    }

    /**
     * The support call cache is cleared first, so the next login finds it empty and queries again
     * instead of showing this account's row. Login flag, uid and in-memory account info are then
     * reset before the login screen opens.
     */
    private void logout() {
        SettingsUtil.setSupportCallInfo(mShareData,"");
        apiNetwork.logout();
        mShareData.setBoolean("isLogin", false);
        mShareData.setString("uid", "");
        GpsApplication.getInstance().setmCustomAccountInfoNull();
        GpsApplication.getInstance().setmAccountInfoNull();
        GpsApplication.getInstance().setLoginAccountInfoNone();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("isCanBack", false);
        startActivitySafely(intent);
        // Finishing the host activity removes it from the back stack, so going back from login
        // cannot return here.
        mActivity.finish();

    }

    /**
     * The request is identified only by its URL; onResponse dispatches on that URL.
     */
    private void loadData() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        mOkgoUtil.loadData(this,new HttpPackageParams(Constants.Urls.urlMyprofile,paramMap ));
    }

    /**
     * The answer sets the messages row's badge (setUnreadAlarmsCount).
     */
    private void queryUnreadMessageCount() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMessageUnreadCount, paramMap));
    }

    private void querySupportCallInfo(){
        Log.i(TAG,"querySupportCallInfo");
        HashMap<String, String> paramMap = new HashMap<String, String>();
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSupportCall,paramMap ));
    }

    /**
     * Returns true when the cache is empty, cannot be parsed, or is two hours old or older:
     * 2*60*60*1000 = 7,200,000 ms. A missing timestamp becomes 0, which always counts as stale. A
     * device clock set behind the stored time gives a negative age, which counts as fresh.
     */
    private boolean needQuerySupportCallInfo(String strSupportCallInfo){
        if (TextUtils.isEmpty(strSupportCallInfo)){
            return true;
        }

        try {
            JSONObject jsonObject = new JSONObject(strSupportCallInfo);
            long timestamp = jsonObject.optLong(JSONKEY_TIMESTAMP, 0);
            if (System.currentTimeMillis()-timestamp<2*60*60*1000){//不超过2小时,不需要重新刷新
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }


    @Override
    public void onResponse(String response, Call call, Response responseObj, HttpPackageParams hashMap) {
        super.onResponse(response, call, responseObj, hashMap);
        // A non-zero result code shows the error and returns before the spacer updates below.
        if (HttpUtils.getResultByJson(response)!=0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), getActivity()));
            return;
        }else{
            if (hashMap.getUrl().equals( Constants.Urls.urlMyprofile)) {
                // The customer id and the raw profile response are attached to crash reports as
                // custom keys and a log line.
                String customerId =  "" + GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.setCustomKey("key_customerid", customerId);
                firebaseCrashlytics.setCustomKey("key_handleConfiguration", response);
                firebaseCrashlytics.log(response);
               userInfoEntry = mGson.fromJson(response, UserInfoEntry.class);
                // A profile that cannot be parsed or has no record leaves the header unchanged and
                // skips the spacer updates.
                if (userInfoEntry == null || userInfoEntry.getRecord() == null) {
                    return;
                }
                ImageView imageView =   (ImageView) findView(R.id.iv_header);
                ImageLoader.getInstance().displayImage(ItStringUtil.safeToString(userInfoEntry.getRecord().getPortrait()), imageView, ImageOptions.getHeaderOptions(20));
                ((TextView) findView(R.id.tv_name)).setText(ItStringUtil.safeToString(userInfoEntry.getRecord().getCustomername()));
                ((TextView) findView(R.id.tv_title)).setText(getStrByResId(R.string.account)+":"+ItStringUtil.safeToString(userInfoEntry.getRecord().getAccount()));
                SettingsUtil.setUserTimezone(mShareData,userInfoEntry.getRecord().getTimezone());
                mShareDataUser.setInt("isread", userInfoEntry.getRecord().getIsread());
                // Only type 1 reveals the dealer row. Other values never hide it again for this
                // view.
                if (userInfoEntry.getRecord().getCustomertype() == 1){
                    rlyDealer.setVisibility(View.VISIBLE);
                    hasRlyDealer =true;
                }
            }else if (hashMap.getUrl().equals( Constants.Urls.urlSupportCall)) {

               try {
                   JSONObject jsonObject = new JSONObject(response);
                   // Stamps the server JSON with the local receive time under "timestamp", which
                   // needQuerySupportCallInfo reads for the two-hour check. If parsing fails, the
                   // previous cache is left as it was.
                   jsonObject.put(JSONKEY_TIMESTAMP,System.currentTimeMillis());
                   SettingsUtil.setSupportCallInfo(mShareData,jsonObject.toString());
               } catch (JSONException e) {
                   e.printStackTrace();
               }
                // Re-evaluates the row from the cache just written, so it can appear without
                // recreating the view.
                handSupportCallView();
            }else if (hashMap.getUrl().equals(Constants.Urls.urlMessageUnreadCount)) {
                MessageUnreadCountEntry countEntry = mGson.fromJson(response, MessageUnreadCountEntry.class);
                if (countEntry != null && countEntry.getRecord() != null) {
                    setUnreadAlarmsCount(countEntry.getRecord().getCount());
                }
            }
        }
        // Spacers are only turned visible here, never hidden. The top spacer serves both the
        // dealer row and the support call row.
        if(hasRlyDealer || hasRlySupportCall) {
            findView(R.id.view_space_dealer_top).setVisibility(View.VISIBLE);
        }
        if(hasRlyDealer) {
            findView(R.id.view_space_dealer).setVisibility(View.VISIBLE);
        }
        if(hasRlySupportCall) {
            findView(R.id.view_space_supportcall).setVisibility(View.VISIBLE);
        }

    }

}
