/*
 * Shows one tracked device live on a map: its marker, a popup with its status text, its
 * reverse-geocoded address, the user's own location, and line segments between polled positions.
 * Polling is a self-rescheduling chain. loadTrackAfters posts a delayed task that calls
 * queryTrackData, and onResponse stores the new entry, moves the marker, adds a segment and posts
 * the next task. lastLoadTime is the shared gate for that chain: 0 means load at the next tick, -1
 * means paused, and any other value is the time of the last request. Polling needs the first entry
 * from setDeviceEntry, applied once the map exists, because queryTrackData requires
 * currentPosition.
 */
package com.lanvevan.tracker.ui.fragment;

import android.graphics.Point;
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
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.CommonUtils;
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

import okhttp3.Call;
import okhttp3.Response;

public class TrackBaiduFragment extends BaseFragment {

    private static final String TAG = "TrackBaiduFragment";

    private TextView tvAddress;//地址

    private TextureMapView mapview;
    private BaiduMap baiduMap;
    /**
     * The user's last fix from the location client, or null until the first fix arrives. The
     * locate button and the distance line of the popup read it.
     */
    private LatLng myLocation;

    private View mInfoWindowView = null;
    private InfoWindow mInfoWindow;
    /**
     * Map taps and marker taps flip this flag; while it is false, showInfoWindow does nothing.
     */
    private boolean isShowInfoWindow = true;

    private LocationClient mLocClient;

    private GeoCoder mSearch = null; // 搜索模块

    /**
     * Set to true by the locate button, and nothing here sets it back. From then on updateMarker
     * stops panning the map to an off-screen device.
     */
    private boolean mMove2MyLocation = false;//是否移动到我的位置

    /**
     * The latest device entry. The first comes from setDeviceEntry, and each successful track
     * response replaces it.
     */
    private DeviceAndGpsoneEntry currentPosition = null;
    /**
     * Start point of the next segment drawn by addLine; it stays null until the first track
     * response.
     */
    private LatLng lastPosition = null;
    private Marker mMarker = null;
    private static final float DEFAULT_ZOOM = 18;//默认地图缩放级别
    private long mDeviceid = 0;
    /**
     * Holds the "lat,lng" text of the last coordinate sent to reverse geocoding, so the same point
     * is not looked up twice.
     */
    private String latng = "";//经纬度
    /**
     * Follows every zoom change, so recentring keeps the zoom level the user chose.
     */
    private float mCurrentZoom = DEFAULT_ZOOM;
    private long lastLoadTime = 0;
    private TextView tvRefreshTimer;
    private CountDownTimer timer;
    /**
     * The stored setting plus one. The value sets both the countdown length and the delay between
     * polling ticks.
     */
    private int trackingInterval; //追踪间隔时间，单位秒

    /**
     * Set by updateMarker for icon types 11 and 12, which are anchored at their bottom edge;
     * showInfoWindow then lifts the popup above them.
     */
    private boolean isGernalIcon = false;


    public MyLocationListener myListener = new MyLocationListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_track_baidu, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        iniView();
        mDeviceid = GpsApplication.getInstance().mAccountInfo.getDeviceid();
        mSearch = GeoCoder.newInstance();
        // The listener must be in place before updateMarker calls queryAddress, because the
        // address text is only set from its callback.
        mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
        // Building the map here also starts the location client in locateMyself.
        initializeBaiduMap();

        if (mInfoWindowView == null) {
            mInfoWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.view_marker, null);
        }

        //追踪间隔时间，单位秒
        trackingInterval = SettingsUtil.getTrackingInterval(mShareData) + 1;
        tvRefreshTimer = (TextView) findView(R.id.tv_refreshtimer);
        // The view stays hidden here; startTimer hands it to the countdown timer.
        tvRefreshTimer.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, getClass().getName() + "返回值" + hidden);
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            //mapView 销毁后不在处理新接收的位置
            if (location == null || mapview == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.getDirection()).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            // Moves the own-location dot, then keeps the point in bd09ll for the locate button and
            // for distance display.
            baiduMap.setMyLocationData(locData);
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }

        public void onConnectHotSpotMessage(String s, int i) {

        }
    }

    private void iniView() {
        // The title views come from the base class and are set up only when they exist.
        if (mTabsTitleTv != null)
            iniTitleViews();
        setOnClickById(R.id.map_jiaotong_iv);
        setOnClickById(R.id.map_location_iv);
        setOnClickById(R.id.map_weixing_iv);
        setOnClickById(R.id.map_zoom_down_iv);
        setOnClickById(R.id.map_zoom_up_iv);

        tvAddress = (TextView) findView(R.id.tv_address);

    }

    @Override
    public void onClick(View v) {
        // All clicks are ignored before the map is built or after it is destroyed, including the
        // clicks handled by the base class.
        if (baiduMap == null) {
            return;
        }
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tabs_right://刷新数据
                // Uses the same tag that queryTrackData's request is sent under, then asks again
                // at once, whatever the polling timing is.
                mOkgoUtil.cancleByTag("queryTrackData");
                queryTrackData();
                break;
            case R.id.map_jiaotong_iv://路况
                v.setSelected(!v.isSelected());
                // Flips the layer from the map's own state, while the view's selection flips
                // alongside it.
                baiduMap.setTrafficEnabled(baiduMap.isTrafficEnabled() ? false : true);
                break;
            case R.id.map_weixing_iv://卫星图
                v.setSelected(!v.isSelected());
                // The selection state read here has already been flipped, so selected means
                // satellite.
                if (v.isSelected())
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                else
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                break;
            case R.id.map_location_iv://定位到我所在的位置
                myLocation();
                break;
            case R.id.map_zoom_up_iv:
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
                break;
            case R.id.map_zoom_down_iv:
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
                break;
        }
    }

    @Override
    public void setDeviceEntry(DeviceAndGpsoneEntry DeviceEntry) {
        super.setDeviceEntry(DeviceEntry);
        // Acts only once the map exists. iniDeviceAndGpsone also ignores every entry after the
        // first, because it checks currentPosition.
        if (mDeviceEntry != null && baiduMap != null)
            iniDeviceAndGpsone();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing marks -1, also before the first load has happened. queryTrackData and pending
        // posts skip while it is -1, and onResume sets it back to 0.
        if (lastLoadTime >= 0) {
            lastLoadTime = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // destoryResource clears baiduMap when the view is destroyed, so the map is rebuilt here
        // when the fragment comes back.
        if (baiduMap == null) {
            initializeBaiduMap();
        }
        mapview.onResume();
        // Clearing the pause mark lets the next tick load at once. The tick posted on the next
        // line restarts a chain that stopped while lastLoadTime was -1.
        lastLoadTime = 0;
        loadTrackAfters();
        //追踪间隔时间，单位秒
        trackingInterval = SettingsUtil.getTrackingInterval(mShareData) + 1;
    }

    private void startTimer() {
        // Only one countdown runs at a time; every request restarts it from full length.
        if (timer != null) {
            timer.cancel();
        }
        // The length is in milliseconds and the timer ticks once per second. For example, an
        // interval of 11 gives 11000 ms.
        timer = new RefreshCountDownTimer(getActivity(), tvRefreshTimer, trackingInterval * 1000, 1000);
        timer.start();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap on empty map toggles the popup, the same as a tap on the marker.
            changeInfoWindowShowStatus();
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            // Returning false leaves POI taps to the map SDK.
            return false;
        }
    };

    BaiduMap.OnMapStatusChangeListener statusListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChange(MapStatus status) {
            // Updated on every step of a gesture, not only when it ends.
            mCurrentZoom = status.zoom;
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // The popup position is worked out in screen pixels, so it is rebuilt after each pan
            // or zoom. The same 45-pixel lift covers a different distance on the map at each zoom
            // level.
            showInfoWindow();
        }
    };

    BaiduMap.OnMapLoadedCallback mapLoadedCallback = new BaiduMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            // showInfoWindow skips when the map gives no projection, so it is tried again once the
            // map has loaded.
            showInfoWindow();
        }
    };

    private void initializeBaiduMap() {
        // Guards against a second build, because both onActivityCreated and onResume call this
        // method.
        if (baiduMap == null) {
            // Found through the activity rather than the fragment's own view.
            mapview = (TextureMapView) getActivity().findViewById(R.id.baidumap_track);
            mapview.showZoomControls(false);
            baiduMap = mapview.getMap();
            UiSettings us = baiduMap.getUiSettings();
            us.setAllGesturesEnabled(true);
            us.setCompassEnabled(false);         //指南针
            us.setRotateGesturesEnabled(false);  //禁止旋转
            us.setZoomGesturesEnabled(true);     //缩放
            us.setOverlookingGesturesEnabled(false);  //俯仰角
            us.setScrollGesturesEnabled(true);   //滑动

            baiduMap.setMyLocationEnabled(true);

            baiduMap.setOnMapStatusChangeListener(statusListener);

            baiduMap.setOnMarkerClickListener(markerListener);
            baiduMap.setOnMapClickListener(mapClickListener);

            baiduMap.setOnMapLoadedCallback(mapLoadedCallback);

            // The location client is started only together with a newly built map.
            locateMyself();
        }
    }

    BaiduMap.OnMarkerClickListener markerListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            changeInfoWindowShowStatus();
            // Returning false means the click is not consumed, so the map's default marker
            // handling still runs.
            return false;
        }
    };

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            // A failed or empty result leaves the previous address text as it was.
            if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                tvAddress.setText(reverseGeoCodeResult.getAddress());

            }
        }
    };

    private void locateMyself() {
        //定位图层显示方式
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(myListener); // 注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        // Asks for bd09ll coordinates, the same system the map and its LatLng points use.
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a fresh fix every 1000 ms; each fix goes to myListener.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * 定位到我所在的位置
     */
    private void myLocation() {
        if (myLocation != null) {
            mMove2MyLocation = true;

            MapStatus mMapStatus = new MapStatus.Builder().target(myLocation)
                    .zoom(mCurrentZoom).build();
            // A duration of 1 ms makes the move practically instant.
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus), 1);

        }
    }

    /**
     * 处理设备数据
     */
    private void iniDeviceAndGpsone() {
        // Only the first entry is applied here. After that, currentPosition is refreshed only by
        // track responses.
        if (currentPosition == null) {
            currentPosition = mDeviceEntry;
            updateMarker();
            startTimer();
            loadTrackAfters();
        }
    }

    /**
     * 根据经纬度获取地址
     */
    private void queryAddress(double latitude, double longitude) {

        // For example, two updates at 30.5,114.3 send one request; the address arrives later
        // through geoCoderListener.
        if (!latng.equals(latitude + "," + longitude)) {
            latng = latitude + "," + longitude;
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longitude)));
        }


    }


    private void queryTrackData() {
        Log.i(TAG, "Query Track Data");
        // Not before the first entry: the answer's marker and line build on it.
        if (lastLoadTime != -1 && currentPosition != null) {

            // Every request restarts the on-screen countdown.
            startTimer();
            // The device id is read from the account at request time, not from mDeviceid.
            long id = GpsApplication.getInstance().getAccInfo().getDeviceid();

            HashMap<String, String> map = new HashMap<>();
            map.put("deviceid", ItStringUtil.safeToString(id));
            map.put("maptype", "BAIDU");
            // The answer comes back to onResponse, where the request URL tells which call it
            // belongs to.
            mOkgoUtil.loadData(this, "queryTrackData", new HttpPackageParams("https://app2.gps-service.example/App2Service?method=track", map));

        }
    }

    @Override
    public void onResponse(String result, Call call, Response response,
                           HttpPackageParams packageParams) {
        super.onResponse(result, call, response, packageParams);
        this.hideProssDialog();
        if (getActivity() != null) {
            // A non-zero result code shows an error toast; a failed track call still posts the
            // next tick, so polling goes on.
            if (HttpUtils.getResultByJson(result) != 0) {
                showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), getActivity()));
                if (packageParams.getUrl().equals("https://app2.gps-service.example/App2Service?method=track")) {
                    loadTrackAfters();
                }
            } else {
                if (packageParams.getUrl().equals("https://app2.gps-service.example/App2Service?method=track")) {
                    // The parsed response replaces the whole entry. The marker, popup and new
                    // segment are all built from it.
                    currentPosition = mGson.fromJson(result, DeviceAndGpsoneEntry.class);
                    updateMarker();
                    loadTrackAfters();
                    // The first response only records a start point, because the entry from
                    // setDeviceEntry never went through addLine. The first segment therefore
                    // appears with the second response.
                    addLine(currentPosition);
                }
            }
        }
    }

    /**
     * 更新设备地图标注
     */
    private void updateMarker() {
        if (currentPosition != null && getActivity() != null) {
            LatLng position = new LatLng(currentPosition.getRecord().getLat(), currentPosition.getRecord().getLng());
            queryAddress(position.latitude, position.longitude);
            // 计算在地图上的状态，方便显示Icon
            int status = DeviceUtil.getStatus(currentPosition.getRecord()
                            .getSystime(), currentPosition.getRecord()
                            .getHearttime(), currentPosition.getRecord()
                            .getServertime(), currentPosition.getRecord()
                            .getSpeed(),
                    mDeviceEntry.getRecord().getOverspeed());

            // The marker is created once and then updated in place. destoryResource clears it, so
            // a rebuilt map gets a new one.
            if (mMarker == null) { // 如果老的为空，才创建
                MarkerOptions mMarkerOptions = new MarkerOptions();
                mMarkerOptions.position(position);
                // 设置小车的Icon
                mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(MarkerIconUtil.getMarkerImgId(status, mDeviceEntry.getRecord().getIcontype())));
                mMarker = (Marker) baiduMap.addOverlay(mMarkerOptions);
            }
            // The icon is set again on every update, because the status may have changed.
            mMarker.setIcon(BitmapDescriptorFactory.fromResource(MarkerIconUtil.getMarkerImgId(status, mDeviceEntry.getRecord().getIcontype())));
            // Types 11 and 12 stay upright and anchor at their bottom centre. Other types anchor
            // at their centre and turn by the course; for example, a course of 90 gives
            // setRotate(270).
            if (mDeviceEntry.getRecord().getIcontype() == 12 || mDeviceEntry.getRecord().getIcontype() == 11) {
                mMarker.setRotate(360);
                mMarker.setAnchor(0.5f, 1);
                this.isGernalIcon = true;
            } else {
                mMarker.setRotate(360 - currentPosition.getRecord().getCourse());
                mMarker.setAnchor(0.5f, 0.5f);
                this.isGernalIcon = false;
            }
            mMarker.setPosition(position);
            if (!mMove2MyLocation) {
                // 如果当前位置不在屏幕显示区域，则移动到当前位置
                boolean visible = baiduMap.getMapStatus().bound.contains(position);
                if (!visible) {
                    MapStatus mMapStatus = new MapStatus.Builder().target(position).zoom(mCurrentZoom).build();
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus), 1);
                }
            }
            // 显示InfoWindow

            showInfoWindow();
        }
    }

    /**
     * 建立InfoWindow显示的信息
     */
    private String buildInfoWindowContent(DeviceAndGpsoneEntry entity, int status) {
        // Builds lines in this order: status, time, ACC, battery, status flags, external power,
        // and distance from the user.
        StringBuffer sb = new StringBuffer();
        String statusTxt = DeviceUtil.getStatusInfoTxt(status, entity, getActivity());
        // Server time acts as "now" when the ACC duration is worked out.
        long servertime = entity.getRecord().getServertime();
        // 解析状态
        DeviceStatusResultDto statusDto = DeviceUtil.analyzerStatus(entity.getRecord().getStatus());

        sb.append(getString(R.string.gz_status) + statusTxt);
        sb.append("\n");
        sb.append(getString(R.string.gz_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entity.getRecord().getHearttime())));

        if (statusDto.accStatus == 1) {
            sb.append("\n");
            sb.append("ACC:" + getString(R.string.gz_acc_run));
            String acctime = "";
            // A duration is added only when acctime is positive and the status is not 1. For
            // example, servertime 10000000 and acctime 9400000 pass 600000 to getTimeDescription.
            if (entity.getRecord().getAcctime() > 0 && status != 1) {
                acctime = "(" + DateUtil.getTimeDescription(servertime - entity.getRecord().getAcctime(), getActivity()) + ")";
            }
            sb.append(acctime);
        } else if (statusDto.accStatus == 0) {
            sb.append("\n");
            sb.append("ACC:" + getString(R.string.gz_acc_stop));
            String acctime = "";
            if (entity.getRecord().getAcctime() > 0 && status != 1) {
                acctime = "(" + DateUtil.getTimeDescription(servertime - entity.getRecord().getAcctime(), getActivity()) + ")";
            }
            sb.append(acctime);
        }
        if (!TextUtils.isEmpty(entity.getRecord().getBattery())) {
            sb.append("\n");
            sb.append(getStrByResId(R.string.battery) + ":" + entity.getRecord().getBattery());
        }
        // Each flag adds ", " before its text, and substring(2) removes the first one. For
        // example, ", A, B" becomes "A, B".
        StringBuilder sbStatus = new StringBuilder();
        boolean hasStatus = false;
        // A value of -1 leaves this flag out, and the same holds for the three checks below.
        if (entity.getRecord().getDefencestatus() != -1) {
            sbStatus.append(", ");
            hasStatus = true;
            if (entity.getRecord().getDefencestatus() == 1) {
                sbStatus.append(getString(R.string.defenceon));
            } else {
                sbStatus.append(getString(R.string.defenceoff));
            }
        }
        if (entity.getRecord().getDoorstatus() != -1) {
            sbStatus.append(", ");
            hasStatus = true;
            if (entity.getRecord().getDoorstatus() == 1) {
                sbStatus.append(getString(R.string.dooropen));
            } else {
                sbStatus.append(getString(R.string.doorclose));
            }
        }
        if (entity.getRecord().getOilpowerstatus() != -1) {
            hasStatus = true;
            sbStatus.append(", ");
            if (entity.getRecord().getOilpowerstatus() == 1) {
                sbStatus.append(getString(R.string.engineenabled));
            } else {
                sbStatus.append(getString(R.string.enginedisabled));
            }
        }
        if (entity.getRecord().getChargestatus() != -1) {
            hasStatus = true;
            sbStatus.append(", ");
            if (entity.getRecord().getChargestatus() == 1) {
                sbStatus.append(getString(R.string.charging));
            } else {
                sbStatus.append(getString(R.string.notcharging));
            }
        }
        if (hasStatus) {
            sb.append("\n");
            sb.append(sbStatus.substring(2));
        }
        // Negative values are left out. The value is shown with one decimal place, so 12.34
        // becomes "12.3V".
        if (entity.getRecord().getExternalpower() >= 0) {
            sb.append("\n");
            sb.append(getString(R.string.external_power) + ":" + String.format("%.1fV", entity.getRecord().getExternalpower()));
        }

        if (myLocation != null) {
            sb.append("\n");
            double distance = CommonUtils.getDistance(myLocation.latitude, myLocation.longitude,
                    entity.getRecord().getLat(),
                    entity.getRecord().getLng());
            // Distances under 1 are shown in metres, truncated. For example, 0.4567 becomes 456.
            if (distance < 1) {
                sb.append(getString(R.string.gz_juli) + (int) (distance * 1000) + getStrByResId(R.string.dw_m));
            } else {
                sb.append(getString(R.string.gz_juli) + DeviceUtil.getMileageDisplay(mShareData, distance));
            }
        }

        return sb.toString();
    }

    /**
     * 画折线路线
     */
    private void addLine(DeviceAndGpsoneEntry currentPosition2) {
        LatLng current = new LatLng(currentPosition2.getRecord().getLat(), currentPosition2.getRecord().getLng());
        // The first call only records the point and draws nothing.
        if (lastPosition == null) {
            lastPosition = current;
        } else {
            if (getActivity() != null) {
                PolylineOptions polylineOption = new PolylineOptions();
                polylineOption.width(8);
                List<LatLng> pointList = new ArrayList<LatLng>();
                pointList.add(lastPosition);
                pointList.add(current);
                polylineOption.points(pointList);
                // Speed is compared with the threshold from mDeviceEntry; a speed equal to the
                // threshold counts as not over.
                if (currentPosition2.getRecord().getSpeed() > mDeviceEntry.getRecord().getOverspeed()) {
                    polylineOption.color(0xFFFF0000);// 超速
                } else {
                    polylineOption.color(0xFF00FF00);// 未超速
                }
                // Each segment is a separate overlay, and the code here never removes them, so the
                // track keeps growing.
                baiduMap.addOverlay(polylineOption);
                // The start point moves forward only when a segment was drawn. When the activity
                // is gone, the point is dropped and the next segment starts from the older point.
                lastPosition = current;
            }
        }
    }

    /**
     * 间隔触发请求服务器数据
     */
    void loadTrackAfters() {
        // Below 2 seconds no tick is posted, and the chain stops here.
        if (this.trackingInterval >= 2) {
            // Posted on the title view, so this method needs mTabsTitleTv to be non-null.
            mTabsTitleTv.postDelayed(new Runnable() {

                @Override
                public void run() {
                    long time = System.currentTimeMillis();

                    if (lastLoadTime != -1) {
                        // For example, with an interval of 11, a lastLoadTime of 0 loads at once;
                        // otherwise more than 11000 ms must have passed. A tick that fails both
                        // tests does nothing and posts no further tick.
                        if (lastLoadTime == 0 || (time - lastLoadTime) > trackingInterval * 1000) {
                            lastLoadTime = time;
                            queryTrackData();
                        }
                    }
                }
            }, trackingInterval * 1000);
        }
    }

    /**
     * 显示泡泡
     */
    private void showInfoWindow() {
        if (currentPosition != null && isShowInfoWindow) {
            LatLng position = new LatLng(currentPosition.getRecord().getLat(), currentPosition.getRecord().getLng());
            Projection projection = baiduMap.getProjection();
            if(projection!=null){
                // Converts the device point to pixels and, for bottom-anchored icons, moves it up
                // 45 pixels. It then converts back, so the popup sits above the icon.
                Point p = projection.toScreenLocation(position);
                if(isGernalIcon){
                    p.y -= 45;
                }
                LatLng llInfo = projection.fromScreenLocation(p);
                // The popup text is rebuilt every time it is shown, so it always matches
                // currentPosition.
                createInfoWindowOverlay();
                mInfoWindow = new InfoWindow(mInfoWindowView, llInfo, 0);
                baiduMap.showInfoWindow(mInfoWindow);
            }


        }
    }

    private void changeInfoWindowShowStatus() {
        // Hiding removes the popup from the map right away; showing rebuilds it through
        // showInfoWindow.
        if (isShowInfoWindow) {
            isShowInfoWindow = false;
            baiduMap.hideInfoWindow();
        } else {
            isShowInfoWindow = true;
            showInfoWindow();
        }
    }

    protected void createInfoWindowOverlay() {
        // The holder is stored in the view's tag on first use and reused after that.
        if (mInfoWindowView.getTag() == null) {
            ViewHolder holder = new ViewHolder();
            holder.tvContent = (TextView) mInfoWindowView.findViewById(R.id.marker_content);
            mInfoWindowView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) mInfoWindowView.getTag();

        // 计算在地图上的状态，方便显示Icon
        int status = DeviceUtil.getStatus(currentPosition.getRecord()
                        .getSystime(),
                currentPosition.getRecord().getHearttime(),
                currentPosition.getRecord().getServertime(),
                currentPosition.getRecord().getSpeed(),
                mDeviceEntry.getRecord().getOverspeed());

        holder.tvContent.setText(buildInfoWindowContent(currentPosition, status));

    }


    @Override
    public void onDestroyView() {
        // Runs from both onDestroyView and onDestroy. On the second run the map and geocoder are
        // already null and are skipped, but the location client is stopped again.
        destoryResource();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        destoryResource();
        super.onDestroy();
    }

    public void destoryResource() {
        // 退出时销毁定位
        mLocClient.stop();

        // The references are cleared so that onResume and updateMarker rebuild the map and the
        // marker instead of using destroyed objects.
        if (mapview != null) {
            baiduMap.setMyLocationEnabled(false);
            mapview.onDestroy();
            mapview = null;
            baiduMap = null;
            mMarker = null;
        }

        if (mSearch != null) {
            mSearch.destroy();
            mSearch = null;
        }

    }

    /**
     * Caches the popup's text view in the view tag, so it is not looked up on every refresh.
     */
    private class ViewHolder {
        TextView tvContent;
    }


}
