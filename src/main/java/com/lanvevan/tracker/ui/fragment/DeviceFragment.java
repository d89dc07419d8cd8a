/*
 * Shows the signed-in customer's devices in an expandable list grouped by device group, with three
 * tabs that filter all, normal and alarm devices. On resume it fetches the full
 * device-and-position list, and each parsed response schedules a monitor request ten seconds later
 * whose positions are merged into the held entry by device id, so polling runs as a chain of
 * delayed posts until onPause marks it paused. Both kinds of response arrive through onResponse,
 * are told apart by request URL, and rebuild the group and child collections through reSetData
 * before a new adapter is attached. lastLoadTime is shared by the lifecycle callbacks and the
 * delayed runnable and decides whether a pending run loads.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CustomerAdapter;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.customer.CustomerSearchActivity;
import com.lanvevan.tracker.ui.customer.CustomerTreeActivity;
import com.lanvevan.tracker.ui.customer.SearchActivity;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.views.CustomTablayout;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * @类名: DeviceFragment
 * 用户设备信息
 */
public class DeviceFragment extends BaseFragment {

    /**
     * Also sent as the "from" parameter of each monitor request.
     */
    private static final String TAG = "DeviceFragment";

    /**
     * 设备列表
     */
    private ExpandableListView mListView = null;

    /**
     * 设备信息
     */
    private CustomerDeviceAdnGpsEntry mCustomDeviceEntry = null;

    /**
     * 数据显示输出
     */
    private CustomerAdapter mAdapter = null;
    /**
     * 分类切换标签栏
     */
    private CustomTablayout mTablayout = null;

    /**
     * Customer whose devices are shown; 0 means nothing has been loaded yet, which forces the full
     * load in onResume.
     */
    private long mCustomerId = 0;

    /**
     * 上次加载监控数据的时间，-1 表示已暂停刷新
     */
    long lastLoadTime = 0;

    /**
     * 分组Map
     */
    private HashMap<Integer, ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> mChildData;
    /**
     * 分组ArrayList
     */
    private ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> mGroupData;
    /**
     * Keeps the inflated layout in mView as well as returning it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView =  inflater.inflate(R.layout.fragment_device, container, false);
        return mView;
    }

    /**
     * Views are looked up here, after the layout exists, so iniView must not run before
     * onCreateView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        iniView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The full load is skipped only once the shared refresh counter reaches 2 and the current
        // account's customer matches the one already loaded; a changed customer always falls
        // through to a full reload.
        if (GpsApplication.mHasRefreshMo >= 2 && mCustomerId != 0 && GpsApplication.getInstance().getCustomAccInfo().getCustomerid() == mCustomerId) {
            // Polling restarts here only when mDeviceEntry is null; resetting lastLoadTime to 0
            // makes the next scheduled run load without the ten-second age check.
            if (mDeviceEntry == null) {
                lastLoadTime = 0;
                loadTrackAfters();
            }
        } else {
            mCustomerId = GpsApplication.getInstance().getCustomAccInfo().getCustomerid();
            GpsApplication.mHasRefreshMo++;
            // Stamping the time before the request means the first monitor run, posted ten seconds
            // after the response arrives, passes the age check, e.g. stamp 1000, run at 11500,
            // difference 10500 > 10000, so it loads.
            lastLoadTime = System.currentTimeMillis();
            setTitle(ItStringUtil.safeToString(GpsApplication.getInstance().getCustomAccInfo().getDevicename()));
            mCustomerId = GpsApplication.getInstance().getCustomAccInfo().getCustomerid();
            // The response is handled in onResponse, which draws the list and starts the monitor
            // polling.
            loadData(mCustomerId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any poll, including one reset to 0, is switched to paused, so a run that is already
        // pending does not load.
        if (lastLoadTime >= 0) {
            lastLoadTime = -1;
        }
    }


    /**
     * 延时刷新设备监控数据
     */
    void loadTrackAfters() {
        // The runnable is posted on a view, so it runs on the main thread and touches lastLoadTime
        // there, in order with onPause and onResume.
        mTabsTitleTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                //已暂停或距上次加载不足10秒时不加载
                long time = System.currentTimeMillis();
                // onPause sets -1, so a run already queued before the pause does nothing and the
                // chain stops, because only a completed load schedules the next post.
                if (lastLoadTime == -1) return;
                // Guards against two chains overlapping: a run that finds a load less than ten
                // seconds old skips, e.g. last load at 5000 and run at 12000 gives 7000, so
                // nothing is fetched.
                if (lastLoadTime != 0 && time - lastLoadTime <= 10000) {
                    return;
                }
                // Stamped before the request so that any other pending run within the next ten
                // seconds is skipped.
                lastLoadTime = time;
                loadDataMonitor();
            }
        }, 10000);
    }

    /**
     * 加载数据
     */
    private void loadDataMonitor() {
        //加载数据
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        // The stored map type, defaulting to GOOGLE, is sent so the server returns coordinates for
        // the map in use.
        String appMap = mShareData.getString("AppMap", "GOOGLE");
        params.put("maptype", appMap);
        params.put("from", TAG);
        //添加主机
        mOkgoUtil.loadData(this, new HttpPackageParams("https://api.gpsservice.example/App2Service?method=monitor", params));
    }

    /**
     * 初始化界面
     */
    private void iniView() {
        iniTitleViews();
        setTitle(getStrByResId(R.string.device));
        // Accounts without sub-customers get no back button, since that button opens the customer
        // tree.
        if (!GpsApplication.getInstance().getAccInfo().getHaschild()) {
            hideBackView();
        }
        mTablayout = (CustomTablayout) findView(R.id.custom_tablayout);
        mChildData = new HashMap<>();
        mGroupData = new ArrayList<>();
        // Starts with a null entry and empty collections; the adapter is replaced on every
        // updateUI call.
        mAdapter = new CustomerAdapter(mCustomDeviceEntry, mGroupData, mChildData, getActivity());
        mListView = (ExpandableListView) findView(R.id.listview);
        //去掉左边的箭头
        mListView.setGroupIndicator(null);
        // The group indicator was cleared on the line above so that no left-hand arrow is drawn.
        mListView.setAdapter(mAdapter);
        ((ImageView)mTabsRightView).setImageResource(R.drawable.selector_search);
        mTabsRightView.setVisibility(View.VISIBLE);
        // The right button opens search and the back button opens the customer tree, both handled
        // in onClick.
        setOnClickByView(mTabsRightView);
        ((ImageView)mTabsBackView).setImageResource(R.drawable.selector_customers);
        setOnClickByView(mTabsBackView);
        mTablayout.setOnCusTabChangeListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Re-filters without rewriting tab titles; reSetData reads the selected index from
                // the tab layout itself.
                updateUI(tab.getPosition(), false);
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
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Children are keyed by each group's groupid, not by its list position, so the
                // group bean is looked up first.
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean customizeBeans = mChildData.get(mGroupData.get(groupPosition).getGroupid()).get(childPosition);
                if (!customizeBeans.isValidate()) {
                    showShortToast(getStrByResId(R.string.tip14));
                } else if (customizeBeans.getSpeed() == -9) {
                    showShortToast(getStrByResId(R.string.tip15));
                } else {
                    GpsApplication.getInstance().setAccDeviceId(customizeBeans.getDeviceid());
                    // The selected device is handed over through the application's stored device
                    // id before the map screen opens.
                    Intent intent = MapUtil.buildIntentByMap(getActivity(),2);
                    startActivity(intent);
                }
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Buttons do nothing until the first device list has been parsed.
        if (mCustomDeviceEntry == null) return;
        switch (v.getId()) {
            case R.id.tabs_right: {
                // An empty child map means reSetData has not yet run, so there is nothing to
                // search.
                if (mChildData.size() == 0) return;
                if (!GpsApplication.getInstance().getAccInfo().getHaschild()) {
                    Intent intent = new Intent(getActivity(), CustomerSearchActivity.class);
                    //只传递deviceList集合
                    intent.putExtra("beans", mChildData.get(0));
                    // Passes the list held under group 0 (the default group, already filtered by
                    // the selected tab) together with the server time.
                    intent.putExtra("servertime", mCustomDeviceEntry.getRecord().getServertime());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    startActivity(intent);
                }
            }
            break;
            case R.id.tabs_back: {
                SubCustomerEntry.RecordBean recordBean = new SubCustomerEntry.RecordBean();
                recordBean.setHaschild(GpsApplication.getInstance().getAccInfo().getHaschild());
                // The customer id is narrowed from long to int to fit the bean.
                recordBean.setCustomerid((int) GpsApplication.getInstance().getAccInfo().getCustomerid());
                recordBean.setName(GpsApplication.getInstance().getAccInfo().getDevicename());
                //将当前账号的bean传递到客户树界面
                Intent intent = new Intent(getActivity(), CustomerTreeActivity.class);
                intent.putExtra("bean", recordBean);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 加载设备信息
     */
    private void loadData(long mCustomerId) {
        // The dialog is hidden at the start of onResponse.
        mProssDialog.show();
        //加载数据
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        String appMap = mShareData.getString("AppMap", "GOOGLE");
        params.put("maptype", appMap);
        //添加主机
        mOkgoUtil.loadData(this, new HttpPackageParams("https://api.gpsservice.example/App2Service?method=customerDeviceAndGpsone", params));
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams packageParams) {
        super.onResponse(result, call, response, packageParams);
        //隐藏加载框
        hideProssDialog();
        // The fragment may already be detached when the response arrives; then nothing is updated.
        if (getActivity() == null) return;
        //处理相关的错误信息
        if (HttpUtils.getResultByJson(result) != 0) {
            // Any nonzero result code ends handling with a toast, so on this path no further
            // monitor poll is scheduled.
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), getActivity()));
            return;
        }
        //设备信息
        if (packageParams.getUrl().equals("https://api.gpsservice.example/App2Service?method=customerDeviceAndGpsone")) {
            // The full list replaces the held entry outright; any earlier merged positions are
            // discarded.
            mCustomDeviceEntry = mGson.fromJson(result, CustomerDeviceAdnGpsEntry.class);
            if (mCustomDeviceEntry == null ||mCustomDeviceEntry.getRecord() == null || getActivity() == null) {
                return;
            }
            updateUI();
            // Starts the polling chain; each monitor response below schedules the next run.
            loadTrackAfters();
        } else if (packageParams.getUrl().equals("https://api.gpsservice.example/App2Service?method=monitor")) {
            CustomerDeviceAdnGpsEntry tempData = mGson.fromJson(result, CustomerDeviceAdnGpsEntry.class);
            // A monitor reply that arrives before any full list exists is dropped, since there is
            // nothing to merge into.
            if (tempData == null || tempData.getRecord() == null || tempData.getRecord().getData() == null || mCustomDeviceEntry == null) {
                return;
            }
            mCustomDeviceEntry.getRecord().setServertime(tempData.getRecord().getServertime());
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean dataBeen = null;
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean oldBeen = null;
            // Nested match on device id: only devices already in the held list are updated,
            // devices missing from the reply keep their previous values, and group and validity
            // data are left as they were.
            for (int i = 0; i < tempData.getRecord().getData().size(); i++) {
                dataBeen = tempData.getRecord().getData().get(i);
                for (int j = 0; j < mCustomDeviceEntry.getRecord().getData().size(); j++) {
                    oldBeen = mCustomDeviceEntry.getRecord().getData().get(j);
                    if (dataBeen.getDeviceid() == oldBeen.getDeviceid()) {
                        oldBeen.setCourse(dataBeen.getCourse());
                        oldBeen.setGpstime(dataBeen.getGpstime());
                        oldBeen.setSystime(dataBeen.getSystime());
                        oldBeen.setHearttime(dataBeen.getHearttime());
                        oldBeen.setLat(dataBeen.getLat());
                        oldBeen.setLng(dataBeen.getLng());
                        oldBeen.setSpeed(dataBeen.getSpeed());
                        oldBeen.setStatus(dataBeen.getStatus());
                    }
                }
            }
            // Redraws with the merged positions and resets tab titles to fresh counts.
            updateUI();
            // Schedules the next poll, which continues the chain.
            loadTrackAfters();
        }
    }

    /**
     * 更新界面
     */
    private void updateUI(int type, boolean reSetTab) {
        // The type parameter is not read; the filter comes from the tab currently selected.
        reSetData(mTablayout.getSelectIndex(), reSetTab);
        mAdapter = new CustomerAdapter(mCustomDeviceEntry, mGroupData, mChildData, getActivity());
        mListView.setAdapter(mAdapter);
        // Collapsing first and then expanding leaves every group open after the adapter has been
        // replaced.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mListView.collapseGroup(i);//收起，并重置
            mListView.expandGroup(i);    //初始化 后，默认展开
        }
    }

    /**
     * 更新界面
     */
    private void updateUI() {
        mAdapter.setmCustomDeviceEntry(mCustomDeviceEntry);
        // Passes reSetTab true so the tab titles are rewritten with fresh counts.
        updateUI(0, true);
    }

    /**
     * 数据转换为分组
     */
    private void reSetData(int type, boolean reSetTab) {
        // Before the first load there is nothing to group, and the existing collections are left
        // untouched.
        if (mCustomDeviceEntry == null)  return;
        int status;
        mChildData.clear();
        mGroupData.clear();
        //创建一个默认的分组Bean
        CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean groupsBean = new CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean();
        //默认的分组设备数据存储集合
        ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> groupBeans;
        //默认分组的groupId是0
        groupsBean.setGroupid(0);
        groupsBean.setName(getStrByResId(R.string.device_group_default));
        // The synthetic default group, id 0, is always first and collects devices that belong to
        // no listed group.
        mGroupData.add(groupsBean);
        mGroupData.addAll(mCustomDeviceEntry.getRecord().getGroups());
        //默认分组数据
        groupBeans = new ArrayList<>();
        // Every group gets an empty list even when no device passes the filter, so lookups by
        // groupid in the click listener find a list.
        mChildData.put(0, groupBeans);
        for (int i = 0; i < mCustomDeviceEntry.getRecord().getGroups().size(); i++) {
            CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean bean = mCustomDeviceEntry.getRecord().getGroups().get(i);
            groupBeans = new ArrayList<>();
            mChildData.put(bean.getGroupid(), groupBeans);
        }

        // With no device data every tab count is shown as 0.
        if (mCustomDeviceEntry.getRecord().getData() == null) {
            if (reSetTab) {
                mTablayout.setTitles(getStrByResId(R.string.main_device_tab1) + "[0],," + getStrByResId(R.string.main_device_tab2) + "[0],," + getStrByResId(R.string.main_device_tab3) + "[0]");
            }
        } else {
            // Index 0 counts normal devices and index 1 counts alarm devices; counts cover all
            // devices whatever tab is selected.
            int[] tabCountNum = new int[3];
            tabCountNum[0] = 0;
            tabCountNum[1] = 0;
            for (int i = 0; i < mCustomDeviceEntry.getRecord().getData().size(); i++) {
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean deviceEntry = mCustomDeviceEntry.getRecord().getData().get(i);
                // Status is worked out from system, heartbeat and server times plus speed and
                // overspeed; the codes are used as 2, 3, 5 for normal and 0, 1 for alarm.
                status = DeviceUtil.getStatus(deviceEntry.getSystime(), deviceEntry.getHearttime(), mCustomDeviceEntry.getRecord().getServertime(), deviceEntry.getSpeed(), deviceEntry.getOverspeed());
                int groupId = mCustomDeviceEntry.getRecord().getData().get(i).getGroupid();
                boolean add = false;
                // Tab 0 takes every device, tab 1 valid devices with status 2, 3 or 5, tab 2
                // devices with status 0 or 1 or invalid.
                if (type == 0) {
                    add = true;
                } else if (type == 1) {
                    //正常
                    if (deviceEntry.isValidate()) {
                        if ((status == 2 || status == 3 || status == 5)) {
                            add = true;
                        }
                    }
                } else if (type == 2) {
                    //告警
                    if (status == 0 || status == 1 || !deviceEntry.isValidate()) {
                        add = true;
                    }
                }
                if (add) {
                    groupBeans = mChildData.get(groupId);
                    // A device whose groupid matches no listed group falls back to the default
                    // group.
                    if (groupBeans == null) {
                        mChildData.get(0).add(mCustomDeviceEntry.getRecord().getData().get(i));
                    } else {
                        groupBeans.add(mCustomDeviceEntry.getRecord().getData().get(i));
                        mChildData.put(groupId, groupBeans);
                    }
                }
                //统计正常与告警的设备数量
                if ((status == 2 || status == 3 || status == 5) && deviceEntry.isValidate()) {
                    tabCountNum[0]++;
                } else if (status == 0 || status == 1 || !deviceEntry.isValidate()) {
                    // A valid device with any other status is counted in neither, so the two
                    // counts can add up to less than the total.
                    tabCountNum[1]++;
                }
            }
            if (reSetTab) {
                // Titles are joined by ",," and show the total, normal and alarm counts, e.g. five
                // devices with three normal, one alarm and one of another status give [5], [3] and
                // [1].
                mTablayout.setTitles(getStrByResId(R.string.main_device_tab1) + "[" + mCustomDeviceEntry.getRecord().getData().size() + "]" +
                        ",," + getStrByResId(R.string.main_device_tab2) + "[" + tabCountNum[0] + "],," +
                        getStrByResId(R.string.main_device_tab3) + "[" + tabCountNum[1] + "]");
            }
        }
    }
}
