/*
 * Shows one customer's devices in an expandable list grouped by device group, under three tabs
 * whose titles carry device counts. A full device-and-position request fills a shared group list
 * and a group-to-devices map that the adapter reads. After each successful response, a delayed
 * tick sends a lighter monitor request; its records are merged into the held entry by device id,
 * and that response schedules the next tick. lastLoadTime gates the ticks: a pause sets it to -1,
 * and a tick polls only when it is 0 or older than the interval. In dealer mode the host supplies
 * the customer through setCustomerInfoForBusiness and onResume loads nothing; otherwise onResume
 * loads the logged-in account's customer. Row clicks open device screens, the more button opens a
 * bottom popup that feeds a DeviceOptionFragment, and network errors on the full load swap the
 * list for a retry page.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CustomerAdapterV2;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.common.ShareDataHolder;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.DeviceListMoreButtonClickListener;
import com.lanvevan.tracker.ui.common.OnPopupAction;
import com.lanvevan.tracker.ui.customer.CustomerSearchActivity;
import com.lanvevan.tracker.ui.customer.CustomerTreeActivity;
import com.lanvevan.tracker.ui.customer.SearchActivity;
import com.lanvevan.tracker.ui.dealer.DealerDeviceFunctionsActivity;
import com.lanvevan.tracker.ui.dealer.DealerDeviceListActivity;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.CustomTablayout;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Passed to the adapter as its listener, so the adapter's more button lands in onMoreButtonClick.
 */
public class DeviceListFragment extends BaseFragment implements DeviceListMoreButtonClickListener {
    private static final String TAG = "DeviceListFragment";
    private ExpandableListView mListView = null;
    /**
     * Last parsed full device-and-position response. It is null until the first one arrives, and
     * onClick ignores most buttons while it is null. Monitor responses update its records in place
     * rather than replacing it.
     */
    private CustomerDeviceAdnGpsEntry mCustomDeviceEntry = null;
    private CustomerAdapterV2 mAdapterV2 = null;
    private CustomTablayout mTablayout = null;
    /**
     * Customer whose devices are requested. It stays 0 until onResume or
     * setCustomerInfoForBusiness sets it, and onResume treats 0 as needing a load.
     */
    private long mCustomerId = 0;
    /**
     * True when the host activity is exactly DealerDeviceListActivity. It selects the dealer
     * screens and toolbar icons, and makes onResume skip loading.
     */
    private Boolean isFromBusiness = false;
    /**
     * Customer chosen by the dealer host; it stays 0 otherwise, and 0 means no customerId extra is
     * added when a device is opened.
     */
    private long customerIdforBusiness = 0;
    private String customerNameforBusiness = "";

    /**
     * Created on first use in showDeviceOptions and reused for later devices.
     */
    private PopupWindow deviceOptionWindow;

    /**
     * First visible flat list position and its top offset in pixels, recorded while scrolling so
     * updateUI can restore the view after replacing the adapter; changeTab resets both to 0.
     */
    private int scrollItemIndex = 0;
    private int scrollItemTop = 0;

    /**
     * -1 after a pause, which stops ticks; 0 to force the next tick to poll; otherwise the time in
     * ms when the last load was started.
     */
    long lastLoadTime = 0;
    /**
     * Delay in ms before each tick, and also the minimum age lastLoadTime must reach for a tick to
     * poll.
     */
    private static final int REFRESH_INTERVAL = 30000;

    /**
     * Groups in server order and, keyed by group id, the devices shown under each for the selected
     * tab. The adapter holds these same objects, so they are cleared and refilled rather than
     * replaced.
     */
    private ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> mGroupData;
    private HashMap<Integer, ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> mGroupDeviceMap;
    /**
     * Tab positions as returned by CustomTablayout.getSelectIndex, used by resetData to filter
     * devices.
     */
    private static final int TAB_INDEX_ALL = 0;
    private static final int TAB_INDEX_ONLINE = 1;
    private static final int TAB_INDEX_OFFLINE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Compared by exact class, so only that activity and not a subclass turns on dealer mode.
        // The check runs before the view exists, so iniView can already use it.
        isFromBusiness = getActivity().getClass() == DealerDeviceListActivity.class;
        mView = inflater.inflate(R.layout.fragment_device, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iniView();

    }

    /**
     * Dealer-mode load. It marks the load time, titles the page with the dealer-chosen name and
     * requests that customer's devices.
     */
    private void initLoad() {
        lastLoadTime = System.currentTimeMillis();
        setTitle(customerNameforBusiness);
        loadCustomerDevicesAndGpsoneData(customerIdforBusiness);
    }

    @Override
    public void onMoreButtonClick(CustomerDeviceAdnGpsEntry.RecordBean.DataBean recordBean) {
        // An expired device gets a toast instead of the popup; a speed of -9 is rejected the same
        // way with the targetUnactivated message.
        if (!recordBean.isValidate()) {
            showShortToast(getStrByResId(R.string.targetExpired));
            return;
        }
        if (recordBean.getSpeed() == -9) {
            showShortToast(getStrByResId(R.string.targetUnactivated));
            return;
        }

        showDeviceOptions(recordBean);
    }

    @Override
    public void onResume() {
        super.onResume();
        String TAG = DeviceListFragment.TAG;
        Log.d(TAG, "=app=onResume mHasRefreshMo: " + GpsApplication.mHasRefreshMo);
        Log.d(TAG, "=app=onResume mCustomerId: " + mCustomerId);
        Log.d(TAG, "=app=onResume getCustomAccInfo.getCustomerid : " + GpsApplication.getInstance().getCustomAccInfo().getCustomerid());
        // In dealer mode, loads come only from setCustomerInfoForBusiness and the refresh buttons.
        if (isFromBusiness) {
            return;
        }
        // A full reload runs while the GpsApplication counter is below 2, before any customer is
        // set, or when the current account's customer differs from the one shown. Example, if
        // nothing else changes the counter: the first resume finds 0, reloads and leaves 1; the
        // second resume reloads again and leaves 2; later resumes skip reloading until the account
        // changes or a refresh button sets the counter back to 1.
        if (GpsApplication.mHasRefreshMo < 2 || mCustomerId == 0 || GpsApplication.getInstance().getCustomAccInfo().getCustomerid() != mCustomerId) {
            mCustomerId = GpsApplication.getInstance().getCustomAccInfo().getCustomerid();
            GpsApplication.mHasRefreshMo++;

            Log.d(TAG, "=app=onResume mHasRefreshMo: " + GpsApplication.mHasRefreshMo);
            lastLoadTime = System.currentTimeMillis();
            setTitle(ItStringUtil.safeToString(GpsApplication.getInstance().getCustomAccInfo().getDevicename()));
            String TAG2 = DeviceListFragment.TAG;
            Log.d(TAG2, "=app=onResume beforeload mCustomerId: " + mCustomerId);
            loadCustomerDevicesAndGpsoneData(mCustomerId);
        } else {
            // Otherwise polling restarts only when the inherited mDeviceEntry is null. Setting
            // lastLoadTime to 0 makes the tick poll after its delay without comparing times.
            if (mDeviceEntry == null) {
                lastLoadTime = 0;
                loadTrackAfters();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A timestamp or 0 becomes -1, so a tick already queued does not poll after the pause.
        if (lastLoadTime >= 0) {
            lastLoadTime = -1;
        }
    }


    /**
     * Schedules one tick REFRESH_INTERVAL ms later on the title view's handler. A tick that skips
     * schedules nothing further; the chain continues only because each successful response calls
     * this again. Example: a load started at 0 ms answers at 400 ms, so the tick runs at about
     * 30400 ms; since 30400 > 30000, it polls and records the new start time.
     */
    void loadTrackAfters() {
        mTabsTitleTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // A pause since scheduling overrides every other state.
                if (lastLoadTime == -1) {
                    return;
                }
                if (lastLoadTime == 0 || (now - lastLoadTime) > REFRESH_INTERVAL) {
                    lastLoadTime = now;
                    loadDataMonitor();
                }

            }
        }, REFRESH_INTERVAL);
    }


    /**
     * Periodic request for the same customer. Its response is merged into mCustomDeviceEntry
     * instead of rebuilding the groups, and maptype comes from the AppMap preference, defaulting
     * to GOOGLE.
     */
    private void loadDataMonitor() {
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));
        params.put("comefrom", "DeviceListFragment");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMonitor, params));
    }


    /**
     * Builds the toolbar, tabs and list once per view. The adapter starts with a null entry and
     * the empty shared group list and map; later loads fill those collections, and updateUI
     * replaces the adapter.
     */
    private void iniView() {
        iniTitleViews();
        setTitle(getStrByResId(R.string.target));

        // The back view is hidden only when the account explicitly has no children; a null flag
        // leaves it shown.
        if (GpsApplication.getInstance().getAccInfo() != null && GpsApplication.getInstance().getAccInfo().getHaschild() != null && !GpsApplication.getInstance().getAccInfo().getHaschild()) {
            hideBackView();
        }
        mTablayout = (CustomTablayout) findView(R.id.custom_tablayout);

        mGroupDeviceMap = new HashMap<>();
        mGroupData = new ArrayList<>();
        mAdapterV2 = new CustomerAdapterV2(mCustomDeviceEntry, mGroupData, mGroupDeviceMap, getActivity(), this);

        mListView = (ExpandableListView) findView(R.id.listview);

        mListView.setGroupIndicator(null);
        mListView.setAdapter(mAdapterV2);

        // In dealer mode the right toolbar button opens the customer tree. Otherwise the right
        // button is search, and the back button is repurposed to open the customer tree.
        if (isFromBusiness) {
            ((ImageView) mTabsRightView).setImageResource(R.drawable.selector_customers);
            mTabsRightView.setVisibility(View.VISIBLE);
            setOnClickByView(mTabsRightView);

        } else {
            ((ImageView) mTabsRightView).setImageResource(R.drawable.selector_search);
            mTabsRightView.setVisibility(View.VISIBLE);
            setOnClickByView(mTabsRightView);
            ((ImageView) mTabsBackView).setImageResource(R.drawable.selector_customers);
            setOnClickByView(mTabsBackView);
        }


        setOnClickById(R.id.lly_networkissue);
        setOnClickById(R.id.rly_refresh);
        setOnClickById(R.id.tv_refresh);

        // Switching tabs refilters the loaded data without a network request.
        mTablayout.setOnCusTabChangeListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions map to the devices that resetData put under the clicked group's id for
                // the current tab. The chosen device id is also stored on GpsApplication.
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean recordBean = mGroupDeviceMap.get(mGroupData.get(groupPosition).getGroupid()).get(childPosition);

                GpsApplication.getInstance().setAccDeviceId(recordBean.getDeviceid());
                Intent intent =null;
                if (isFromBusiness) {
                    intent = new Intent(mActivity, DealerDeviceFunctionsActivity.class);
                } else {
                     intent = new Intent(mActivity, DeviceFunctionsActivity.class);
                }
                intent.putExtra("deviceid", recordBean.getDeviceid());
                intent.putExtra("devicename", recordBean.getDevicename());
                intent.putExtra("imei", recordBean.getImei());
                // Only set in dealer mode, where customerIdforBusiness is non-zero.
                if (customerIdforBusiness != 0) {
                    intent.putExtra("customerId", customerIdforBusiness);
                }

                startActivitySafely(intent);

                return false;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Saved so updateUI can put the list back where it was after the adapter is
                // replaced; the top is that row's offset, or 0 when no row is laid out.
                scrollItemIndex = firstVisibleItem;
                View v = mListView.getChildAt(0);
                scrollItemTop = (v == null) ? 0 : v.getTop();

                Log.i(TAG, String.format("firstVisibleItem=%s,visibleItemCount=%s,totalItemCount=%s,top=%s", firstVisibleItem, visibleItemCount, totalItemCount, scrollItemTop
                ));
            }
        });

    }


    /**
     * Dims the screen behind a full-width popup at the bottom of the list and points the
     * activity's DeviceOptionFragment at the chosen device. The popup is focusable and
     * outside-touchable with a background, so touching outside dismisses it, and its dismiss
     * listener hides the dim view again.
     */
    public void showDeviceOptions(final CustomerDeviceAdnGpsEntry.RecordBean.DataBean recordBean) {

        final View bg = findView(R.id.popup_transparent_bg);
        bg.setVisibility(View.VISIBLE);

        // Built only once; later calls just update the fragment and show the popup again.
        if (deviceOptionWindow == null) {
            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popup_device_options, null);

            deviceOptionWindow = new PopupWindow(contentView, DipUtil.getWindowWidth(mActivity), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            deviceOptionWindow.setOutsideTouchable(true);
            // semi-transparent black background
            deviceOptionWindow.setBackgroundDrawable(new ColorDrawable(0x80000000));
            deviceOptionWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bg.setVisibility(View.GONE);
                }
            });
        }

        DeviceOptionFragment deviceOptionFragment = (DeviceOptionFragment) requireActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_device_option);

        // If the fragment is not in the activity, the popup still opens but nothing is passed to
        // it. When present, its cancel action dismisses this popup, and it receives the device,
        // the dealer customer id (0 outside dealer mode) and the list as its parent view.
        if (deviceOptionFragment != null) {
            deviceOptionFragment.setPopupwindowClickCallback(new OnPopupAction() {
                @Override
                public void onPopupWindowCancel() {
                    deviceOptionWindow.dismiss();
                }
            });

            deviceOptionFragment.setDeviceInfo(recordBean);
            deviceOptionFragment.setCustomerInfoForBusiness(customerIdforBusiness);
            deviceOptionFragment.setParentView(mListView);
        }
        deviceOptionWindow.showAtLocation(mListView, Gravity.BOTTOM, 0, 0);
    }


    @Override
    public void onClick(View v) {
        // Every button but the network error page's retry is ignored until a device list has been
        // parsed.
        int id = v.getId();
        if (mCustomDeviceEntry == null && id != R.id.lly_networkissue && id != R.id.rly_refresh && id != R.id.tv_refresh) {
            return;
        }
        if (id == R.id.tabs_right) {

            // In dealer mode the right button opens the customer tree rooted at the logged-in
            // account, with the gotoViewSubCustomer action extra. The customer id is narrowed to
            // int for the bean.
            if (isFromBusiness) {
                SubCustomerEntry.RecordBean subbean = new SubCustomerEntry.RecordBean();
                subbean.setHaschild(GpsApplication.getInstance().getAccInfo().getHaschild());
                subbean.setCustomerid((int) GpsApplication.getInstance().getAccInfo().getCustomerid());
                subbean.setName(GpsApplication.getInstance().getAccInfo().getDevicename());
                Intent intent = new Intent(getActivity(), CustomerTreeActivity.class);
                intent.putExtra("bean", subbean);
                intent.putExtra("action", "gotoViewSubCustomer");
                startActivitySafely(intent);
            } else {
                // With no devices loaded, nothing happens. An account whose haschild is exactly
                // false searches its own loaded devices: the full device list goes through
                // ShareDataHolder and the server time goes as an extra. True or null opens
                // SearchActivity.
                if (!mGroupDeviceMap.isEmpty()) {
                    if (Boolean.FALSE.equals(GpsApplication.getInstance().getAccInfo().getHaschild())) {
                        ShareDataHolder.setData("mGroupDeviceMap", mCustomDeviceEntry.getRecord().getData());
                        Intent intent = new Intent(getActivity(), CustomerSearchActivity.class);
                        intent.putExtra("servertime", mCustomDeviceEntry.getRecord().getServertime());
                        startActivitySafely(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), SearchActivity.class);
                        startActivitySafely(intent);

                    }
                }
            }
        } else if (id == R.id.tabs_back) {
            // Outside dealer mode, the back button opens the customer tree for the account without
            // an action extra.
            if (!isFromBusiness) {
                SubCustomerEntry.RecordBean subbean = new SubCustomerEntry.RecordBean();
                subbean.setHaschild(GpsApplication.getInstance().getAccInfo().getHaschild());
                subbean.setCustomerid((int) GpsApplication.getInstance().getAccInfo().getCustomerid());
                subbean.setName(GpsApplication.getInstance().getAccInfo().getDevicename());
                Intent intent = new Intent(getActivity(), CustomerTreeActivity.class);
                intent.putExtra("bean", subbean);
                startActivitySafely(intent);
            }
        } else if (id == R.id.lly_networkissue || id == R.id.rly_refresh || id == R.id.tv_refresh) {
            // Retry reloads the current customer with the account's name as title. Setting the
            // counter to 1 makes the next onResume reload once more, since 1 is below 2.
            lastLoadTime = System.currentTimeMillis();
            setTitle(ItStringUtil.safeToString(GpsApplication.getInstance().getCustomAccInfo().getDevicename()));
            loadCustomerDevicesAndGpsoneData(mCustomerId);
            GpsApplication.mHasRefreshMo = 1;
        }
    }

    /**
     * Starts the full request for one customer, showing the progress dialog first; the response
     * lands in onResponse, matched by URL. ShareData is created lazily here, and if the fragment
     * has no activity the request is not sent.
     */
    private void loadCustomerDevicesAndGpsoneData(long customerId) {

        String TAG = DeviceListFragment.TAG;
        Log.d(TAG, "=app=loadCustomerDevicesAndGpsoneData mCustomerId: " + customerId);
        if (mProssDialog != null) {
            mProssDialog.show();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(customerId));
        if (mShareData == null) {
            if (getActivity() == null)
                return;
            mShareData = new ShareData(getActivity());
        }
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));
        params.put("outputdefaultgroup", "1");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlCustomerDeviceAndGpsone, params));
    }

    @Override
    public void onResponse(String responseText, Call call, Response response, HttpPackageParams params) {
        super.onResponse(responseText, call, response, params);

        // Every response hides the dialog. A non-zero result code is shown as a toast, and the
        // body is not parsed for either URL.
        hideProssDialog();
        if (getActivity() == null)
            return;
        if (HttpUtils.getResultByJson(responseText) != 0) { //错误码
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(responseText), getActivity()));
            return;
        }

        // Before parsing, the raw response and the logged-in account's customer id are attached to
        // Crashlytics as custom keys, and the response is also logged.
        if (params.getUrl().equals(Constants.Urls.urlCustomerDeviceAndGpsone)) {
            String mViewusercode = "" + GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
            FirebaseCrashlytics.getInstance().setCustomKey("key_customerid", mViewusercode);
            FirebaseCrashlytics.getInstance().setCustomKey("key_handleConfiguration", responseText);
            FirebaseCrashlytics.getInstance().log(responseText);
            // A null entry or record stops here before the lists are touched, and no tick is
            // scheduled, though mCustomDeviceEntry already holds the new value.
            mCustomDeviceEntry = mGson.fromJson(responseText, CustomerDeviceAdnGpsEntry.class);
            if (mCustomDeviceEntry == null || mCustomDeviceEntry.getRecord() == null || getActivity() == null) {
                return;
            }

            showPage(true);

            // The map is rebuilt by updateUI. The group list is refilled in server order, so the
            // adapter keeps seeing the same list object.
            mGroupDeviceMap.clear();
            mGroupData.clear();
            mGroupData.addAll(mCustomDeviceEntry.getRecord().getGroups());
            updateUI();
            loadTrackAfters();
        } else if (params.getUrl().equals(Constants.Urls.urlMonitor)) {

            // Monitor records are merged by device id into the held entry. Devices missing from
            // the held list are dropped, held devices missing from the response keep their old
            // values, and fields such as group id, name and validity are not taken from the
            // response.
            CustomerDeviceAdnGpsEntry customerDeviceAdnGpsEntry = mGson.fromJson(responseText, CustomerDeviceAdnGpsEntry.class);

            if (customerDeviceAdnGpsEntry == null || customerDeviceAdnGpsEntry.getRecord() == null || customerDeviceAdnGpsEntry.getRecord().getData() == null || mCustomDeviceEntry == null) {
                return;
            }


            // resetData compares device times against this server time, so it is refreshed
            // together with the records.
            mCustomDeviceEntry.getRecord().setServertime(customerDeviceAdnGpsEntry.getRecord().getServertime());


            for (int i = 0; i < customerDeviceAdnGpsEntry.getRecord().getData().size(); i++) {
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean newData = customerDeviceAdnGpsEntry.getRecord().getData().get(i);
                if (mCustomDeviceEntry.getRecord().getData() == null) {
                    break;
                }
                for (int iold = 0; iold < mCustomDeviceEntry.getRecord().getData().size(); iold++) {
                    CustomerDeviceAdnGpsEntry.RecordBean.DataBean oldData = mCustomDeviceEntry.getRecord().getData().get(iold);
                    CustomerDeviceAdnGpsEntry.RecordBean.DataBean localData = oldData;
                    // Copies only the live position and status fields. The break stops at the
                    // first match, so a repeated device id updates just the first held record.
                    if (newData.getDeviceid() == localData.getDeviceid()) {

                        localData.setGpstime(newData.getGpstime());
                        localData.setSystime(newData.getSystime());

                        localData.setHearttime(newData.getHearttime());
                        localData.setLat(newData.getLat());

                        localData.setLng(newData.getLng());

                        localData.setSpeed(newData.getSpeed());

                        localData.setCourse(newData.getCourse());
                        localData.setStatus(newData.getStatus());

                        localData.setAccstatus(newData.getAccstatus());

                        localData.setAcctime(newData.getAcctime());

                        localData.setBattery(newData.getBattery());
                        localData.setChargestatus(newData.getChargestatus());

                        localData.setDefencestatus(newData.getDefencestatus());
                        localData.setDoorstatus(newData.getDoorstatus());

                        localData.setExternalpower(newData.getExternalpower());
                        localData.setOilpowerstatus(newData.getOilpowerstatus());

                        localData.setTemperature(newData.getTemperature());
                        localData.setAirconditionstatus(newData.getAirconditionstatus());

                        localData.setAirconditiontime(newData.getAirconditiontime());
                        localData.setHasobddata(newData.getHasobddata());

                        localData.setFuel(newData.getFuel());
                        localData.setFuelpercentage(newData.getFuelpercentage());

                        localData.setEngineidlestatus(newData.getEngineidlestatus());
                        localData.setEngineidlestarttime(newData.getEngineidlestarttime());

                        localData.setOdometer(newData.getOdometer());

                        localData.setTodaymileage(newData.getTodaymileage());
                        break;
                    }
                }

            }

            // Rebuilds with fresh tab counts and schedules the next tick.
            updateUI();
            loadTrackAfters();

        }
    }

    /**
     * Tab switches start at the top of the list and pass false, so the tab count titles are left
     * alone.
     */
    private void changeTab() {
        scrollItemIndex = 0;
        scrollItemTop = 0;

        updateUI(false);

    }

    /**
     * Refilters devices for the selected tab, replaces the adapter, sets each group's expansion
     * from its isOpen flag and restores the saved scroll position. isNewData only controls whether
     * the tab titles are rewritten.
     */
    private void updateUI(boolean isNewData) {

        resetData(mTablayout.getSelectIndex(), isNewData);

        mAdapterV2 = new CustomerAdapterV2(mCustomDeviceEntry, mGroupData, mGroupDeviceMap, getActivity(), this);
        mListView.setAdapter(mAdapterV2);
        for (int i = 0; i < mAdapterV2.getGroupCount(); i++) {
            boolean open = ((CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean) mAdapterV2.getGroup(i)).isOpen();
            //expand the group at the position
            mListView.collapseGroup(i);
            mListView.expandGroup(i);

            // Only this last call decides the visible state of the group.
            if (open) {
                mListView.expandGroup(i);
            } else {
                mListView.collapseGroup(i);
            }
        }
        // Any exception from restoring the saved position is ignored.
        try {
            mListView.setSelectionFromTop(scrollItemIndex, scrollItemTop);
        } catch (Exception ignored) {
        }
    }

    /**
     * Used after new data arrives: gives the current adapter the latest entry and rebuilds with
     * tab counts.
     */
    private void updateUI() {
        mAdapterV2.setmCustomDeviceEntry(mCustomDeviceEntry);
        updateUI(true);
    }

    /**
     * Rebuilds mGroupDeviceMap for one tab. Every listed group gets a fresh empty list, key 0
     * catches devices whose group id has no list, and each device is placed if its status suits
     * the tab. Status comes from DeviceUtil.getStatus, using the device's times, speeds, validity,
     * idle state and icon type against the server time.
     */
    private void resetData(int tabIndex, boolean isNewData) {
        if (mCustomDeviceEntry == null) {
            return;
        }

        ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> data = new ArrayList<>();
        mGroupDeviceMap.put(0, data);
        for (int i = 0; i < mCustomDeviceEntry.getRecord().getGroups().size(); i++) {
            CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean groupsBean = mCustomDeviceEntry.getRecord().getGroups().get(i);
            ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> dataBeans = new ArrayList<>();
            mGroupDeviceMap.put(groupsBean.getGroupid(), dataBeans);
        }

        // With no device data, every group stays empty and, for new data, all three tab counts
        // read 0.
        if (mCustomDeviceEntry.getRecord().getData() == null) {
            if (isNewData) {
                fillTabDeviceNumber(0, 0, 0);
            }
            return;
        }

        int ionline = 0;
        int ioff = 0;

        for (int i = 0; i < mCustomDeviceEntry.getRecord().getData().size(); i++) {
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean dataBean = mCustomDeviceEntry.getRecord().getData().get(i);
            int status = DeviceUtil.getStatus(dataBean.getSystime(),
                    dataBean.getHearttime(),
                    mCustomDeviceEntry.getRecord().getServertime(), dataBean.getSpeed(), dataBean.getOverspeed(), dataBean.isValidate(), dataBean.getEngineidlestatus(), dataBean.getIcontype());
            int groupId = dataBean.getGroupid();
            // The all tab shows every device. The online tab needs a valid device with status 2,
            // 3, 5 or 7. The offline tab takes statuses 0, 1 or 6, or any invalid device.
            if (tabIndex == TAB_INDEX_ALL || (tabIndex == TAB_INDEX_ONLINE && dataBean.isValidate() && (status == 2 || status == 7 || status == 3 || status == 5)) || (tabIndex == TAB_INDEX_OFFLINE && ((status == 0 || status == 1) || status == 6 || !dataBean.isValidate()))) {
                ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> groupData = mGroupDeviceMap.get(groupId);
                if (groupData == null) {
                    mGroupDeviceMap.get(0).add(dataBean);
                } else {
                    groupData.add(dataBean);
                    mGroupDeviceMap.put(groupId, groupData);
                }

            }
            // The counts use their own test: status 6 is listed under the offline tab but counted
            // in neither number. Example: three valid devices with statuses 2, 6 and 0 give counts
            // of 3 all, 1 online and 1 offline, while the offline tab lists two devices.
            if (!dataBean.isValidate() || status == 0 || status == 1) {
                ioff++;
            } else if (status == 2 || status == 3 || status == 5 || status == 7) {
                ionline++;
            }

        }

        if (isNewData) {
            fillTabDeviceNumber(mCustomDeviceEntry.getRecord().getData().size(), ionline, ioff);

        }

    }

    /**
     * Joins the three localized labels with their counts in brackets, separated by a double comma,
     * into the single string CustomTablayout.setTitles takes. Example: counts 5, 3 and 2 give
     * label[5],,label[3],,label[2].
     */
    private void fillTabDeviceNumber(int all, int onlineNum, int offNum) {
        String title = String.format("%s[%d],,%s[%d],,%s[%d]", getStrByResId(R.string.all), all, getStrByResId(R.string.online), onlineNum
                , getStrByResId(R.string.offline), offNum);
        mTablayout.setTitles(title);
    }


    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {

        hideProssDialog();
        if (!isAdded()) {
            return;
        }
        if (!params.getUrl().equals(Constants.Urls.urlMonitor) && !params.getUrl().equals(Constants.Urls.urlDeviceTrack) && !params.getUrl().equals(Constants.Urls.urlProtrackAddress) && !params.getUrl().equals(Constants.Urls.urlUnreadAlarmNumber) && !params.getUrl().equals(Constants.Urls.urlHasUnreadMessage) && !params.getUrl().equals("https://maps.google.com/maps/api/geocode/json?language=en&sensor=true")) {
            if (params.getUrl().equals(Constants.Urls.urlUserLogin) || params.getUrl().equals(Constants.Urls.urlCustomerDeviceAndGpsone)) {
                if (e instanceof SocketTimeoutException || e instanceof SocketException || e instanceof UnknownHostException || e instanceof ConnectException) {
                    showShortToast(getStrByResId(R.string.netError));
                    showPage(false);
                }
            }
        }
    }

    /**
     * Switches between the tabs-and-list page and the network-issue page, whose click starts a
     * reload in onClick.
     */
    private void showPage(boolean netOk) {
        if (!netOk) {
            findView(R.id.custom_tablayout).setVisibility(View.GONE);
            findView(R.id.listview).setVisibility(View.GONE);
            findView(R.id.tab_spliter).setVisibility(View.GONE);
            findView(R.id.lly_networkissue).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.custom_tablayout).setVisibility(View.VISIBLE);
            findView(R.id.listview).setVisibility(View.VISIBLE);
            findView(R.id.tab_spliter).setVisibility(View.VISIBLE);
            findView(R.id.lly_networkissue).setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for the dealer host. It sets both the current and the dealer customer and loads
     * right away; the refresh buttons later reload mCustomerId, which this also sets.
     */
    public void setCustomerInfoForBusiness(long customerId, String customerName) {
        mCustomerId = customerId;
        customerIdforBusiness = customerId;
        customerNameforBusiness = customerName;
        initLoad();
    }


}
