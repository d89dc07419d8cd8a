/*
 * Shows a customer's tracked devices as markers on a Baidu map, alongside the phone's own position
 * from a LocationClient. On resume it either reloads the full device list or resumes polling; the
 * list response fills mMarkerDatas by device id, frames the camera, draws markers, starts the
 * countdown label and schedules the first poll. Each poll response copies fresh position and
 * status fields into those same beans, redraws the markers and schedules the next poll, so polling
 * is a chain of postDelayed runnables gated by lastLoadTime. Selecting a marker opens an info
 * window with a reverse-geocoded address, and tapping that window opens the device screen.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.GoogleAddressEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Device.DeviceBaiduActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceStatusResultDto;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.RefreshCountDownTimer;
import com.lanvevan.tracker.utils.SettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Uses BaseFragment for mView, the title views, the progress dialog, mOkgoUtil and mGson; every
 * request made with this fragment as the callback comes back through onResponse.
 */
public class MonitorBaiduFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "MonitorBaiduFragment";
    private BaiduMap baiduMap;
    private MapView mapview;
    /**
     * Registered on mLocClient in initializeBaiduMap, so it receives a fix about once a second
     * while the client runs.
     */
    public MyLocationListener myListener = new MyLocationListener();
    /**
     * Latest own-position fix, null until the first fix arrives; used by the location button and
     * as the camera target when no device has a valid position.
     */
    private LatLng myLocation;
    private GeoCoder mSearch = null;
    /**
     * Key "lat,lng" of the last reverse-geocode request, so that showing the same point again
     * sends no new request.
     */
    private String latng = "";

    private InfoWindow mInfoWindow;
    private View mInfoWindowView;
    /**
     * When true, updateMarkers reopens the info window after every refresh so its text follows the
     * new data; map taps toggle it.
     */
    private boolean mShowInfoWindow;
    private LocationClient mLocClient;
    private boolean mMoveLocation = false;
    private CountDownTimer timer;
    /**
     * Seconds between polls, the stored setting plus one; for example a setting of 10 gives 11, so
     * the countdown runs 11000 ms and each poll waits 11 s.
     */
    private int monitorInterval;
    /**
     * Markers in the order they were created; mMarkerIndex points into it for left/right stepping,
     * and devices are matched to markers through the id kept in each marker's extra info.
     */
    private List<Marker> mMarkerList = null;
    private int mMarkerIndex = 0;
    /**
     * Customer whose devices are shown; 0 means nothing is loaded yet and forces a full reload in
     * onResume.
     */
    private long mCustomerId = 0;
    private TextView tvAddress;
    private Marker mLastMarker = null;
    /**
     * Updated on every map status change, so stepping between devices keeps the zoom the user
     * chose.
     */
    private float mCurrentZoom = 15f;
    private TextView tvRefreshTimer;
    /**
     * Gate for the delayed poll: -1 stops it, 0 lets the next scheduled run poll at once, and any
     * other value is the time in ms of the last load, which must be more than one interval in the
     * past.
     */
    private long lastLoadTime = 0;

    /**
     * Parsed full device list; each poll replaces only its record's servertime, which all status
     * calculations are measured against.
     */
    private CustomerDeviceAdnGpsEntry mDeviceEntry = null;
    /**
     * Device id to bean, holding only entries whose speed is not -9 and which are marked valid;
     * polling mutates these beans in place rather than replacing them.
     */
    private Map<Integer, CustomerDeviceAdnGpsEntry.RecordBean.DataBean> mMarkerDatas = null;

    /**
     * Keeps the inflated root in mView so the BaseFragment helpers and findView can reach the
     * child views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "3  --  onCreateView()");
        mView = inflater.inflate(R.layout.fragment_monitor_baidu, container, false);
        return mView;
    }

    /**
     * Any previous geocoder is destroyed before a new one is made, so a recreated view does not
     * leave an old instance behind; the map is set up here because initializeBaiduMap finds the
     * MapView through the activity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSearch != null) {
            mSearch.destroy();
        }
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(geoCoderListener);

        iniView();
        monitorInterval = SettingsUtil.getMonitorInterval(mShareData)+1;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only logs the change; hiding the fragment does not pause polling.
        Log.e(TAG, getClass().getName() + "返回值" + hidden);
    }

    /**
     * Sets up title, click targets and hidden labels, then clears the marker collections and
     * device entry so a recreated view starts with no stale data.
     */
    private void iniView() {
        iniTitleViews();
        setTitle(getStrByResId(R.string.monitor));
        hideBackView();
        mTabsRightView.setVisibility(View.VISIBLE);

        this.setOnClickById(R.id.map_jiaotong_iv);
        this.setOnClickById(R.id.map_location_iv);
        this.setOnClickById(R.id.map_weixing_iv);
        this.setOnClickById(R.id.map_zoom_down_iv);
        this.setOnClickById(R.id.map_zoom_up_iv);
        this.setOnClickById(R.id.tabs_right);
        this.setOnClickById(R.id.device_left);
        this.setOnClickById(R.id.device_right);

        tvAddress = (TextView)mView.findViewById(R.id.tv_address);
        tvAddress.setVisibility(View.GONE);

        mMarkerList = new ArrayList<>();
        mMarkerDatas = new HashMap<>();
        mDeviceEntry = null;

        // The info-window layout is inflated once and reused for every marker;
        // createInfoWindowOverlay caches its text view in the view's tag.
        if (mInfoWindowView == null){
            mInfoWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.view_marker, null);
        }

        initializeBaiduMap();

        tvRefreshTimer = (TextView) findView(R.id.tv_refreshtimer);
        tvRefreshTimer.setVisibility(View.GONE);
    }

    /**
     * Runs only while the map view or map is missing, which is the case on first use and after
     * destoryResource nulled mapview.
     */
    private void initializeBaiduMap() {
        if (mapview == null || baiduMap == null) {
            mapview = (MapView) getActivity().findViewById(R.id.monitor_baidumap);
            mapview.showZoomControls(false);
            baiduMap = mapview.getMap();
            UiSettings uiSettings = baiduMap.getUiSettings();
            uiSettings.setAllGesturesEnabled(true);
            uiSettings.setCompassEnabled(false);
            // Rotation and tilt gestures are off, so markers rotated by course keep a fixed
            // north-up frame.
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setZoomGesturesEnabled(true);
            uiSettings.setOverlookingGesturesEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);

            baiduMap.setMyLocationEnabled(true);
            baiduMap.setOnMapStatusChangeListener(statusListener);
            baiduMap.setOnMarkerClickListener(markerListener);
            baiduMap.setOnMapClickListener(mapClickListener);

            MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
            baiduMap.setMyLocationConfigeration(config);

            // 初始化定位
            mLocClient = new LocationClient(getActivity());
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            // Requests fixes in bd09ll, Baidu's latitude/longitude system, so own position and
            // device markers share one coordinate space; a fix is requested every 1000 ms.
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            mLocClient.setLocOption(option);
            mLocClient.start();
        }
    }

    /**
     * Centres on the last own fix at zoom 18; before the first fix it does nothing.
     */
    private void myLocation() {
        if (myLocation != null) {
            mMoveLocation = true;
            MapStatus mMapStatus = new MapStatus.Builder().target(myLocation).zoom(ONE_MARKER_MAP_ZOOM).build();
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus), 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the map exists, since every branch below uses baiduMap.
        if (baiduMap == null)return;
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tabs_right:
                // Refresh button: without a loaded list it requests the full list, otherwise only
                // a poll; either response hides the dialog in onResponse.
                mProssDialog.show();
                if(mDeviceEntry == null){
                    queryCustomerDevicesAndGpsone();
                }else {
                    queryMonitorData();
                }
                break;
            case R.id.map_jiaotong_iv:
                v.setSelected(!v.isSelected());
                baiduMap.setTrafficEnabled(baiduMap.isTrafficEnabled() ? false : true);
                break;
            case R.id.map_weixing_iv:
                // The satellite choice follows the button's new selected state, so the button and
                // map type flip together.
                v.setSelected(v.isSelected() ? false : true);
                if (v.isSelected()) {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.map_location_iv:
                myLocation();
                break;
            case R.id.map_zoom_up_iv:
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
                break;
            case R.id.map_zoom_down_iv:
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
                break;
            case R.id.device_left:
                showOneMarker(false);
                break;
            case R.id.device_right:
                showOneMarker(true);
                break;
        }
    }

    /**
     * Steps through mMarkerList with wrap-around, e.g. with 3 markers, next from index 2 goes to 0
     * and previous from 0 goes to 2; since the index starts at 0, the first "next" lands on index
     * 1.
     */
    private void showOneMarker(boolean isNext) {
        if (mMarkerList.size() == 0)return;

        mMoveLocation = true;
        if (isNext){
            if (mMarkerIndex >= mMarkerList.size()-1){
                mMarkerIndex = 0;
            }else {
                mMarkerIndex ++;
            }
        }else {
            if (mMarkerIndex <= 0){
                mMarkerIndex = mMarkerList.size()-1;
            }else {
                mMarkerIndex --;
            }
        }
        mLastMarker = mMarkerList.get(mMarkerIndex);

        // Centres on the chosen marker at the user's current zoom, then rebuilds its info window
        // so the text belongs to the new device.
        MapStatus mMapStatus = new MapStatus.Builder().target(mLastMarker.getPosition()).zoom(mCurrentZoom).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus), 1);

        baiduMap.hideInfoWindow();
        showInfoWindow(mLastMarker);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running timestamp or 0 is switched to -1.
        if (lastLoadTime >= 0){
            // A pending poll runnable sees -1 and returns without scheduling another, which ends
            // the polling chain until onResume restarts it.
            lastLoadTime = -1;
        }
        mapview.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Map is rebuilt here when onDestroyView released it but the fragment itself survived.
        if (mapview == null || baiduMap == null) {
            initializeBaiduMap();
        }
        mapview.onResume();
        monitorInterval = SettingsUtil.getMonitorInterval(mShareData)+1;

        // A full reload happens while the app-wide counter is below 2, when no customer is loaded,
        // or when the signed-in account's customer id differs from the one shown.
        if (GpsApplication.mHasRefreshMo < 2
                || mCustomerId == 0
                || mCustomerId != GpsApplication.getInstance().getCustomAccInfo().getCustomerid()) {
            mCustomerId = GpsApplication.getInstance().getCustomAccInfo().getCustomerid();
            GpsApplication.mHasRefreshMo++;
            // Old markers are cleared from the map and the list so devices of a previous customer
            // do not remain.
            if (baiduMap != null) {
                baiduMap.clear();
            }
            mMarkerList.clear();
            findView(R.id.tv_address).setVisibility(View.GONE);
            // Stamps the load time so the first scheduled poll only runs once a full interval has
            // passed.
            lastLoadTime = System.currentTimeMillis();
            setTitle(ItStringUtil.safeToString(GpsApplication.getInstance().getCustomAccInfo().getDevicename()));
            queryCustomerDevicesAndGpsone();
        }else{
            // Zero lets the next scheduled runnable poll without the elapsed-time test, restarting
            // the chain that onPause stopped.
            lastLoadTime = 0;
            if (mDeviceEntry == null){
                queryCustomerDevicesAndGpsone();
            }else {
                loadTrackAfters();
            }
        }
    }

    /**
     * Full device list request; onResponse tells the replies apart by comparing this exact URL
     * string.
     */
    private void queryCustomerDevicesAndGpsone() {
        HashMap params = new HashMap();
        params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        params.put("maptype", "BAIDU");
        mOkgoUtil.loadData(this, new HttpPackageParams("https://app.monitorhost.example/App2Service?method=customerDeviceAndGpsone", params));
    }
    /**
     * Restarts the countdown label, then asks for the latest positions; the reply is matched on
     * the monitor URL.
     */
    private void queryMonitorData() {
        startTimer();
        HashMap params = new HashMap();
        params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        params.put("maptype", "BAIDU");
        params.put("from", TAG);
        mOkgoUtil.loadData(this, new HttpPackageParams("https://app.monitorhost.example/App2Service?method=monitor", params));
    }

    /**
     * Cancelling the previous countdown keeps a single timer writing to the label; e.g. an
     * interval of 11 counts 11000 ms in 1000 ms ticks.
     */
    private void startTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new RefreshCountDownTimer(this.getActivity(), this.tvRefreshTimer, monitorInterval*1000, 1000);
        this.timer.start();
    }


    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams packageParams) {
        super.onResponse(result, call, response, packageParams);
        hideProssDialog();
        // A non-zero result code shows an error toast and returns without scheduling a poll, so
        // automatic polling stops until a resume or the refresh button.
        if (HttpUtils.getResultByJson(result) != 0){
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), getActivity()));
        }else {
            if (packageParams.getUrl().equals("https://app.monitorhost.example/App2Service?method=customerDeviceAndGpsone")){
                try {
                    mDeviceEntry = mGson.fromJson(result, CustomerDeviceAdnGpsEntry.class);
                } catch (Exception e) {
                    Log.e(TAG, "获取客户设备和gpsone数据转换json出错,data=" + result);
                    mDeviceEntry = null;
                }
                // On a parse failure or missing record or data the method returns, leaving the
                // existing markers unchanged and no poll scheduled.
                if (mDeviceEntry == null || mDeviceEntry.getRecord() == null ||mDeviceEntry.getRecord().getData() == null){
                    return;
                }
                mMarkerDatas.clear();
                for (int i=0; i<mDeviceEntry.getRecord().getData().size(); i++){
                    CustomerDeviceAdnGpsEntry.RecordBean.DataBean bean = mDeviceEntry.getRecord().getData().get(i);
                    // Entries with speed -9 or not marked valid are left out of the map data, so
                    // they get no marker and cannot show an info window.
                    if (bean.getSpeed() == -9 || !bean.isValidate())continue;
                    mMarkerDatas.put(bean.getDeviceid(), bean);
                }

                // Second pass over the same filtered entries to collect bounds and count positions
                // for framing the camera.
                LatLng firstDeviceLatLng = null;
                int validPointNumber = 0;
                LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
                for (int i=0; i<mDeviceEntry.getRecord().getData().size(); i++){
                    CustomerDeviceAdnGpsEntry.RecordBean.DataBean beanTemp = mDeviceEntry.getRecord().getData().get(i);
                    if (beanTemp.getSpeed() == -9 || !beanTemp.isValidate())continue;

                    boundBuilder.include(new LatLng(beanTemp.getLat(), beanTemp.getLng()));
                    if (firstDeviceLatLng == null) {
                        firstDeviceLatLng = new LatLng(beanTemp.getLat(), beanTemp.getLng());
                    }
                    validPointNumber ++;
                }

                // Two or more positions are fitted into view; one is centred at zoom 18; with
                // none, the camera moves to the own fix if there is one.
                if (baiduMap != null){
                    if (validPointNumber >= 2){
                        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(boundBuilder.build());
                        baiduMap.setMapStatus(mapStatusUpdate);
                    }else if(validPointNumber == 1) {
                        MapStatus mMapStatus = new MapStatus.Builder().target(firstDeviceLatLng).zoom(ONE_MARKER_MAP_ZOOM).build();
                        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus), 1);
                    }else if(myLocation != null) {
                        MapStatus mMapStatus = new MapStatus.Builder().target(myLocation).zoom(ONE_MARKER_MAP_ZOOM).build();
                        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus), 1);
                    }
                    // Markers are drawn, the countdown starts and the first poll is scheduled, in
                    // that order.
                    updateMarkers();
                    startTimer();

                    loadTrackAfters();
                }
                return;
            }else if (packageParams.getUrl().equals("http://maps.google.com/maps/api/geocode/json?language=en&sensor=true")){
                try {
                    GoogleAddressEntry addressResult = mGson.fromJson(result, GoogleAddressEntry.class);
                    // Shows the first formatted address of the geocode reply; an empty result or a
                    // parse error leaves the label as it was.
                    if (addressResult != null && addressResult.getResults() != null && addressResult.getResults().size()>0){
                        ((TextView)findView(R.id.tv_address)).setText(ItStringUtil.safeToString(addressResult.getResults().get(0).getFormatted_address()));
                        findView(R.id.tv_address).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }else if (packageParams.getUrl().equals("https://app.monitorhost.example/App2Service?method=monitor")){
                CustomerDeviceAdnGpsEntry monitor = mGson.fromJson(result, CustomerDeviceAdnGpsEntry.class);
                // A poll reply is ignored until the full list has been loaded, since only beans
                // already in mMarkerDatas are updated.
                if (monitor == null || monitor.getRecord() == null ||monitor.getRecord().getData() == null
                        || mDeviceEntry == null || mDeviceEntry.getRecord() == null){
                    return;
                }
                mDeviceEntry.getRecord().setServertime(monitor.getRecord().getServertime());
                for (int i=0; i<monitor.getRecord().getData().size(); i++){
                    CustomerDeviceAdnGpsEntry.RecordBean.DataBean latestBean = monitor.getRecord().getData().get(i);
                    // Setting every polled entry valid first means the later validity test never
                    // skips it; only speed -9 and ids absent from mMarkerDatas are skipped, so
                    // polling never adds new devices.
                    latestBean.setValidate(true);
                    CustomerDeviceAdnGpsEntry.RecordBean.DataBean bean = mMarkerDatas.get(latestBean.getDeviceid());
                    if (latestBean.getSpeed() == -9 || !latestBean.isValidate() || bean == null)continue;
                    bean.setCourse(latestBean.getCourse());
                    bean.setGpstime(latestBean.getGpstime());
                    bean.setSystime(latestBean.getSystime());
                    bean.setHearttime(latestBean.getHearttime());
                    bean.setLat(latestBean.getLat());
                    bean.setLng(latestBean.getLng());
                    bean.setSpeed(latestBean.getSpeed());
                    bean.setStatus(latestBean.getStatus());
                }
                // Redraw and schedule the next poll, which keeps the chain going while replies
                // succeed.
                updateMarkers();
                loadTrackAfters();
            }
        }
    }

    /***
     * 查询逆地址
     */
    private void queryAddress(double latitude, double longitude) {
        // Same point as the previous request: no new geocode, and the address label keeps its
        // current text.
        if (latng.equals(latitude + "," + longitude))return;

        latng = latitude + "," + longitude;
        // The result arrives asynchronously in geoCoderListener.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longitude)));
    }

    // 更新标注
    private void updateMarkers() {
        // Depends on mDeviceEntry being set whenever mMarkerDatas has entries, since its
        // servertime is read for every device.
        if (mMarkerDatas == null){
            return;
        }
        for (Map.Entry<Integer, CustomerDeviceAdnGpsEntry.RecordBean.DataBean> entryTemp : mMarkerDatas.entrySet()) {
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean entry = entryTemp.getValue();
            Marker marker = getMarkerByTag(entry.getDeviceid());
            LatLng position = new LatLng(entry.getLat(), entry.getLng());
            int status = DeviceUtil.getStatus(entry.getSystime(), entry.getHearttime(), mDeviceEntry.getRecord().getServertime(),
                    entry.getSpeed(), entry.getOverspeed());
            // A device without a marker gets one centred on its position, with its device id
            // stored in the extra-info bundle so getMarkerByTag and the click handlers can find
            // its data.
            if (marker == null) {
                MarkerOptions mMarkerOptions = new MarkerOptions();
                mMarkerOptions.position(position);
                mMarkerOptions.anchor(0.5f, 0.5f);
                mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(MarkerIconUtil.getMarkerImgId(status, entry.getIcontype())));
                marker = (Marker) baiduMap.addOverlay(mMarkerOptions);
                Bundle markerExtralInfo = new Bundle();
                markerExtralInfo.putInt(MARKER_EXTRAL_DATA_KEY, entry.getDeviceid());
                marker.setExtraInfo(markerExtralInfo);

                mMarkerList.add(marker);
            }

            // Icon, rotation and position are refreshed for new and existing markers alike, so a
            // status change swaps the icon in place.
            marker.setIcon(BitmapDescriptorFactory.fromResource(MarkerIconUtil.getMarkerImgId(status, entry.getIcontype())));
            // Icon types 11 and 12 stay upright; others turn by 360 minus course, e.g. course 90
            // gives a rotation of 270.
            if (entry.getIcontype() == 12 || entry.getIcontype() == 11) {
                marker.setRotate(0);
            } else {
                marker.setRotate(360 - entry.getCourse());
            }
            marker.setPosition(position);
        }

        // Rebuilds the open info window so it reflects the updated bean and marker position.
        if (mShowInfoWindow){
            baiduMap.hideInfoWindow();
            showInfoWindow(mLastMarker);
        }
    }

    /**
     * Builds the multi-line text: name and type, last heartbeat time, status, ACC state, battery,
     * joined state flags and external power, each line only when its data is present.
     */
    private String buildInfoWindowContent(CustomerDeviceAdnGpsEntry.RecordBean.DataBean entry, int status){
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("%s(%s)\n", ItStringUtil.safeToString(entry.getDevicename()), entry.getDevicetype()));
        long servertime = mDeviceEntry.getRecord().getServertime();
        String statusTxt = DeviceUtil.getStatusInfoTxt(status, servertime, entry, getActivity());
        sb.append(getStrByResId(R.string.gz_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getHearttime())) + "\n");
        sb.append(getStrByResId(R.string.gz_status) + statusTxt);
        boolean hasStatus = false;
        DeviceStatusResultDto statusDto = DeviceUtil.analyzerStatus(entry.getStatus());
        // Only ACC states 1 and 0 add a line; any other value leaves ACC out.
        if(statusDto.accStatus == 1) {
            sb.append("\n");
            sb.append("ACC:" + getStrByResId(R.string.gz_acc_run));
            String acctime = "";
            // The ACC duration is servertime minus acctime, shown only when acctime is positive
            // and status is not 1.
            if(entry.getAcctime() > 0 && status != 1){
                acctime = "(" + DateUtil.getTimeDescription(servertime - entry.getAcctime(), getActivity()) + ")";
            }
            sb.append(acctime);
        } else if (statusDto.accStatus == 0) {
            sb.append("\n");
            sb.append("ACC:" + getStrByResId(R.string.gz_acc_stop));
            String acctime = "";
            if(entry.getAcctime() > 0 && status != 1){
                acctime = "(" + DateUtil.getTimeDescription(servertime - entry.getAcctime(), getActivity()) + ")";
            }
            sb.append(acctime);
        }
        if (!TextUtils.isEmpty(entry.getBattery())){
            sb.append("\n");
            sb.append(getStrByResId(R.string.battery) + ":" + entry.getBattery());
        }
        StringBuilder sbStatus = new StringBuilder();
        // Each flag is prefixed with ", " and any flag marks hasStatus; -1 means the flag is
        // absent.
        if(entry.getDefencestatus() != -1) {
            sbStatus.append(", ");
            hasStatus = true;
            if (entry.getDefencestatus() == 1) {
                sbStatus.append(getString(R.string.defenceon));
            } else {
                sbStatus.append(getString(R.string.defenceoff));
            }
        }
        if(entry.getDoorstatus() != -1) {
            sbStatus.append(", ");
            hasStatus = true;
            if (entry.getDoorstatus() == 1) {
                sbStatus.append(getString(R.string.dooropen));
            } else {
                sbStatus.append(getString(R.string.doorclose));
            }
        }
        // The oil-power flag only adds text when its value is 0.
        if(entry.getOilpowerstatus() != -1 && entry.getOilpowerstatus()==0) {
            hasStatus = true;
            sbStatus.append(", ");
            sbStatus.append(getString(R.string.enginedisabled));
        }

        if(entry.getChargestatus() != -1) {
            hasStatus = true;
            sbStatus.append(", ");
            if (entry.getChargestatus() == 1) {
                sbStatus.append(getString(R.string.charging));
            } else {
                sbStatus.append(getString(R.string.notcharging));
            }
        }

        if(hasStatus){
            sb.append("\n");
            // Dropping the first two characters removes the leading ", ", e.g. ", A, B" becomes
            // "A, B"; hasStatus ensures at least one flag was appended.
            sb.append(sbStatus.substring(2));
        }

        // Shown for any value of 0 or more, to one decimal place, e.g. 12.34 prints as "12.3V".
        if ((entry.getExternalpower() >= 0)) {
            sb.append("\n");
            sb.append(getString(R.string.external_power) + ":" + String.format("%.1fV",entry.getExternalpower()));
        }

        return sb.toString();
    }

    /**
     * Treats two doubles as equal when they differ by less than 0.000001 in either direction, e.g.
     * 1.0 and 1.0000005 match.
     */
    boolean equal(double num1, double num2) {
        return ((num1 - num2) > -0.000001) && ((num1 - num2) < 0.000001);
    }

    /**
     * Linear scan comparing the device id in each marker's extra info, -1 when none is stored;
     * returns null when no marker matches, which makes updateMarkers create one.
     */
    private Marker getMarkerByTag(int id) {
        Marker marker;
        for (int i = 0; i < mMarkerList.size(); i++) {
            marker = mMarkerList.get(i);
            int deviceId = marker.getExtraInfo().getInt(MARKER_EXTRAL_DATA_KEY, -1);
            if(deviceId == id){
                return marker;
            }
        }
        return null;
    }

    /**
     * Schedules one poll after monitorInterval seconds; an interval below 2, which a setting of 0
     * gives, disables automatic polling.
     */
    void loadTrackAfters(){
        if (monitorInterval >= 2 ){
            mTabsTitleTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    // Checked when the runnable runs, not when it is posted, so a pause after
                    // posting still stops the poll.
                    if(lastLoadTime == -1) return;

                    // Because the first runnable to poll resets lastLoadTime, a second pending
                    // runnable firing soon after fails the elapsed test, so overlapping chains
                    // collapse into one; e.g. with interval 11 and a load 11005 ms ago, 11005 >
                    // 11000 and it polls.
                    if(lastLoadTime == 0 || (time-lastLoadTime > monitorInterval*1000)){
                        lastLoadTime = time;
                        queryMonitorData();
                    }
                }
            }, monitorInterval*1000);
        }
    }

    /**
     * Toggles both the info window and the address label; the label becomes INVISIBLE rather than
     * GONE when hidden.
     */
    private void changeInfoWindowShowStatus(){
        if (mShowInfoWindow){
            mShowInfoWindow = false;
            tvAddress.setVisibility(View.INVISIBLE);
            baiduMap.hideInfoWindow();
        }else {
            mShowInfoWindow = true;
            tvAddress.setVisibility(View.VISIBLE);
            showInfoWindow(mLastMarker);
        }
    }

    /**
     * Returns quietly when the marker, its extra info, its device id or the device data is
     * missing, so a marker from a cleared list shows nothing.
     */
    private void showInfoWindow(Marker marker) {
        if (marker == null)return;
        Bundle markerExtralInfo = marker.getExtraInfo();
        if (markerExtralInfo == null)return;
        int deviceId = markerExtralInfo.getInt(MARKER_EXTRAL_DATA_KEY, -1);
        if (deviceId == -1)return;

        CustomerDeviceAdnGpsEntry.RecordBean.DataBean device = mMarkerDatas.get(deviceId);
        if (device == null)return;
        LatLng position = marker.getPosition();
        createInfoWindowOverlay(device);
        // The window is placed at the marker position with no vertical offset, and the shared view
        // forwards clicks to infoWindowClickListener.
        mInfoWindow = new InfoWindow(mInfoWindowView, position, 0);
        mInfoWindowView.setOnClickListener(infoWindowClickListener);
        baiduMap.showInfoWindow(mInfoWindow);

        // Requests the address of the marker's position; the label updates when the geocoder
        // replies.
        queryAddress(marker.getPosition().latitude, marker.getPosition().longitude);
    }
    // 地图的点击事件
    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // Tapping empty map only toggles the window once some marker has been chosen.
            if(mLastMarker != null){
                changeInfoWindowShowStatus();
            }
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            return false;
        }
    };
    // 地图状态变化时记录缩放级别
    BaiduMap.OnMapStatusChangeListener statusListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus arg0) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus status) {

        }

        @Override
        public void onMapStatusChange(MapStatus status) {
            // Records the zoom on every change so showOneMarker keeps it.
            mCurrentZoom = status.zoom;
            mMoveLocation = true;
        }
    };
    // 点击marker事件
    BaiduMap.OnMarkerClickListener markerListener = new BaiduMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Remembers the tapped marker so map taps and the step buttons act on it, then opens
            // its window.
            mLastMarker = marker;
            mShowInfoWindow = true;
            showInfoWindow(mLastMarker);
            return false;
        }
    };

    /*InfoWindow点击事件监听器*/
    private View.OnClickListener infoWindowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mLastMarker == null)return;
            Bundle markerExtralInfo = mLastMarker.getExtraInfo();
            if (markerExtralInfo == null)return;
            int deviceId = markerExtralInfo.getInt(MARKER_EXTRAL_DATA_KEY, -1);
            if (deviceId == -1)return;

            // The chosen device id is passed through the application singleton, and the intent
            // carries no extras, so the device screen must read it from there.
            GpsApplication.getInstance().setAccDeviceId(deviceId);

            Intent intent = new Intent();
            intent.setClass(getActivity(), DeviceBaiduActivity.class);
            startActivity(intent);
        }
    };

    /**
     * The view holder is created on first use and kept in the shared view's tag, so the text view
     * lookup runs once.
     */
    protected void createInfoWindowOverlay(CustomerDeviceAdnGpsEntry.RecordBean.DataBean device) {
        if (mInfoWindowView.getTag() == null){
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvContent = (TextView) mInfoWindowView.findViewById(R.id.marker_content);
            mInfoWindowView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder)mInfoWindowView.getTag();

        int status = DeviceUtil.getStatus(device.getSystime(), device.getHearttime(), mDeviceEntry.getRecord().getServertime(),
                device.getSpeed(), device.getOverspeed());
        viewHolder.tvContent.setText(buildInfoWindowContent(device, status));
    }

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
        public void onGetGeoCodeResult(GeoCodeResult result) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // Only a successful reverse lookup updates the label; after a failure, latng already
            // holds the point, so it is not requested again until another point is asked for.
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                tvAddress.setVisibility(View.VISIBLE);
                tvAddress.setText(result.getAddress());
            }
        }
    };

    //定位监听器
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null && mapview != null) {
                // map view 销毁后不再处理新接收的位置
                MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(location.getDirection())
                        .latitude(location.getLatitude()).longitude(location.getLongitude()).build();
                // 设置定位数据
                baiduMap.setMyLocationData(locData);
                // Cached for the location button and for the camera fallback when no device has a
                // valid position.
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }

        public void onConnectHotSpotMessage(String acccessPoin, int wifiCheckState) {

        }
    }

    @Override
    public void onDestroyView() {
        // Releases the location client and map view before the view goes away.
        destoryResource();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        destoryResource();
        super.onDestroy();
        // Stops the polling chain, cancels pending HTTP requests tagged with this fragment and
        // destroys the geocoder; resetting mCustomerId forces a full reload if the fragment is
        // shown again.
        lastLoadTime = -1;
        mOkgoUtil.cancleByTag(this);
        mSearch.destroy();
        mCustomerId = 0;
    }

    /**
     * Stops location updates, turns off the own-position layer and destroys the map view once;
     * nulling mapview makes onResume rebuild the map and makes the location listener ignore later
     * fixes.
     */
    public void destoryResource() {
        mLocClient.stop();
        // 关闭定位图层
        baiduMap.setMyLocationEnabled(false);
        if (mapview != null) {
            mapview.onDestroy();
            mapview = null;
        }
    }

    /**
     * Holds the info window's text view so createInfoWindowOverlay finds it without searching the
     * layout again.
     */
    private class ViewHolder{
        TextView tvContent;
    }

    /**
     * Bundle key under which each marker stores its device id.
     */
    private static final String MARKER_EXTRAL_DATA_KEY = "MARKER_DEVICEID";
    /**
     * Zoom used when centring on a single device or on the own position.
     */
    private static final float ONE_MARKER_MAP_ZOOM = 18f;
}
