/*
 * Shows a customer's devices in an expandable list grouped by device group, with a search box that
 * filters devices by name. loadData picks the customer id and requests the device and GPS data.
 * onResponse stores the parsed entry and the server's group list. updateUI then calls resetData to
 * rebuild the group-to-device map and the filtered group list, and swaps in a fresh
 * CustomerAdapter. Clicking a device that passes checkDeviceAvailable sends its id and name to the
 * OnPopupDeviceListClick callback.
 */
package com.lanvevan.tracker.ui.common;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CustomerAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class DeviceListViewFragment extends BaseFragment {
    private static final String TAG = "DeviceListViewFragment";
    private ExpandableListView mListView = null;

    private CustomerDeviceAdnGpsEntry mCustomDeviceEntry = null;
    /**
     * Maps group id to the devices of that group whose names match the current search keyword;
     * rebuilt by resetData.
     */
    private HashMap<Integer,ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> mGroupDeviceMap;
    /**
     * All groups from the last successful response, in server order; listGroupData is the subset
     * that has matching devices and backs the adapter after updateUI.
     */
    private ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> mGroupData;
    private ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> listGroupData;
    private CustomerAdapter mAdapter = null;

    private long mCustomerId = 0L;
    /**
     * Non-zero value overrides the logged-in account's customer id in loadData.
     */
    private long customerIdforBusiness = 0L;
    private EditText searchEditText;
    private String searchKeyword = "";
    private TextView searchClear;


    /**
     * Must be set before a device row is clicked, since onChildClick calls it without a null
     * check.
     */
    private OnPopupDeviceListClick callback;
    public void setPopupwindowClickCallback(OnPopupDeviceListClick callback) {
        this.callback = callback;
    }

    public DeviceListViewFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_device_list_view,container,false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // iniView must run first: loadData clears the search field, whose watcher calls updateUI,
        // which needs mAdapter and mListView.
        iniView();
        loadData();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void iniTitleViews() {
    }

    /**
     * Uses the business customer id when one was set, otherwise the current account's id. No
     * request is made when the chosen id is 0.
     */
    public void loadData() {

        if (customerIdforBusiness != 0) {
            mCustomerId = customerIdforBusiness;
        } else {
            mCustomerId = GpsApplication.getInstance().getCustomAccInfo().getCustomerid();
        }
        // setText fires afterTextChanged, which resets searchKeyword and rebuilds the list from
        // the current entry before the request returns.
        searchEditText.setText("");

        if (mCustomerId != 0) {
            loadCustomerDevicesAndGpsoneData(mCustomerId);
        }
    }


    private void iniView() {

        mGroupDeviceMap = new HashMap<>();
        mGroupData = new ArrayList<>();
        listGroupData = new ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean>();

        mAdapter = new CustomerAdapter(mCustomDeviceEntry, mGroupData, mGroupDeviceMap, mActivity);
        mListView = mView.findViewById(R.id.device_list);
        mListView.setGroupIndicator(null);
        mListView.setAdapter(mAdapter);

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group position is resolved through listGroupData, the list the adapter built in
                // updateUI uses, and then its group id selects the device list.
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean devInfo = mGroupDeviceMap.get(listGroupData.get(groupPosition).getGroupid()).get(childPosition);
                if (!checkDeviceAvailable(devInfo)) {
                    // Returning false in both branches leaves the click unconsumed.
                    return false;
                }
                callback.onPopupDeviceListItemClick(devInfo.getDeviceid(),devInfo.getDevicename());

                return false;
            }
        });

        searchEditText = mView.findViewById(R.id.device_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchKeyword = s.toString();
                // Every keystroke rebuilds the filtered data and replaces the adapter.
                updateUI();
            }
        });

        searchClear = mView.findViewById(R.id.device_search_clear);
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
    }



    private void updateUI() {
        // resetData rebuilds the map and filtered groups from mCustomDeviceEntry, and a new
        // adapter is bound to listGroupData, so the list view resets its expansion state.
        mAdapter.setmCustomDeviceEntry(mCustomDeviceEntry);
        resetData();
        mAdapter = new CustomerAdapter(mCustomDeviceEntry, listGroupData, mGroupDeviceMap, mActivity);
        mListView.setAdapter(mAdapter);

        // After setAdapter, each group's final expanded or collapsed state is taken from its
        // isOpen flag.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            boolean open = ((CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean)mAdapter.getGroup(i)).isOpen();
            mListView.collapseGroup(i);
            mListView.expandGroup(i);
            if (open) {
                mListView.expandGroup(i);
            } else {
                mListView.collapseGroup(i);
            }
        }


    }

    //Reset the data which are used for the UI.
    private void resetData() {
        // With no response yet or no device data, the previous map and filtered groups are kept
        // unchanged.
        if (mCustomDeviceEntry == null || mCustomDeviceEntry.getRecord().getData() == null) {

            return;
        }

        mGroupDeviceMap.clear();
        listGroupData.clear();

        for (int i = 0; i < mCustomDeviceEntry.getRecord().getData().size(); i++) {
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean devItem = mCustomDeviceEntry.getRecord().getData().get(i);
            String deviceName = devItem.getDevicename();
            // Matching is a case-insensitive substring test, so a keyword of "tr" keeps a device
            // named "Truck 7".
            if (searchKeyword == "" || deviceName.toLowerCase().contains(searchKeyword.toLowerCase())) {

                DeviceUtil.getStatus(devItem.getSystime(),devItem.getHearttime(),mCustomDeviceEntry.getRecord().getServertime(),devItem.getSpeed(),devItem.getOverspeed(),devItem.isValidate(),devItem.getEngineidlestatus(),devItem.getIcontype());
                // Devices keep their response order within each group list.
                int groupidIntvalue = devItem.getGroupid();
                ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> list = mGroupDeviceMap.get(groupidIntvalue);
                if (list == null) {
                    // 该组第一个设备，建立Array List
                    ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> listNew = new ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>();
                    listNew.add(devItem);
                    mGroupDeviceMap.put(groupidIntvalue, listNew);
                } else {
                    // 向已有List中追加设备
                    list.add(devItem);
                    mGroupDeviceMap.put(groupidIntvalue,list);
                }
            }

        }

        // Iterates mGroupData rather than the map so groups keep server order. For example,
        // matching devices only in groups 1 and 3, with groups [1, 2, 3], gives listGroupData [1,
        // 3].
        for (int i = 0; i < mGroupData.size(); i++) {
            if (mGroupDeviceMap.get(mGroupData.get(i).getGroupid()) != null) {
                listGroupData.add(mGroupData.get(i));
            }
        }

    }

    /**
     * Shows the progress dialog when present. The map type is read from shared preferences,
     * defaulting to "GOOGLE", and the request asks the server to include the default group. The
     * result arrives in onResponse.
     */
    private void loadCustomerDevicesAndGpsoneData(long customerId) {
        Log.d(TAG, "=app=loadCustomerDevicesAndGpsoneData mCustomerId: " + customerId);
        if (mProssDialog != null) {
            mProssDialog.show();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(customerId));

        // Creates the preferences helper on demand if the base class has not provided one.
        if (mShareData == null) {
            mShareData = new ShareData(getActivity());
        }
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));
        params.put("outputdefaultgroup", "1");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlCustomerDeviceAndGpsone, params));

    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // Stops if the fragment is no longer attached, because the toasts and resources below need
        // the activity.
        if (getActivity() == null) {
            return;
        }

        // A non-zero result code is shown as a localized error toast, and the current list is left
        // as it was.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), getActivity()));
            return;
        }

        if (params.getUrl().equals(Constants.Urls.urlCustomerDeviceAndGpsone)) {
            // Attaches the logged-in customer id and the raw response body to Crashlytics for
            // crash reports.
            String customerId = "" + GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
            FirebaseCrashlytics crashlytics;
            crashlytics =  FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("key_customerid", customerId);
            crashlytics.setCustomKey("key_handleConfiguration", body);
            crashlytics.log(body);

            CustomerDeviceAdnGpsEntry entry = mGson.fromJson(body, CustomerDeviceAdnGpsEntry.class);
            Log.i("mCustomDeviceEntry",body);
            // An unparsable body or one without a record keeps the previous entry.
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            mCustomDeviceEntry = entry;

            if (getActivity() == null) {
                return;
            }

            // The map is cleared here and refilled by resetData inside updateUI, so groups and
            // devices always come from the same response.
            mGroupDeviceMap.clear();
            mGroupData.clear();
            mGroupData.addAll(mCustomDeviceEntry.getRecord().getGroups());

         }

        // Runs for any successful response, rebuilding the list from whatever entry is stored.
        updateUI();
    }


    // 检查设备当前状态
    private boolean checkDeviceAvailable(CustomerDeviceAdnGpsEntry.RecordBean.DataBean di) {
        // A null device comes from a group or child position with no matching entry.
        if (di == null) {
            return false;
        }

        // Expired devices get a toast and cannot be selected.
        if (!di.isValidate()) {
            showShortToast(getStrByResId(R.string.targetExpired));
            return false;
        }

        // A speed of -9 is reported with the targetUnactivated message and blocks selection.
        if (di.getSpeed() == -9) {
            showShortToast(getStrByResId(R.string.targetUnactivated));
            return false;
        }

        return true;
    }


    /**
     * loadData recomputes mCustomerId, so a value set here is replaced on the next load.
     */
    public void setCustomerId(long customerId) {
        this.mCustomerId = customerId;
    }

    /**
     * Takes effect on the next loadData call, including the one in onViewCreated if set before the
     * view is created.
     */
    public void setCustomerInfoForBusiness(long customerIdforBusiness) {
        this.customerIdforBusiness = customerIdforBusiness;
    }
}
