/*
 * Replays a tracked device's recorded positions on a Baidu map between a chosen start and end
 * time. The time dialog opens by itself the first time the fragment is shown, and submitting a
 * range sends a query. Each response is parsed into mGpsData and drawn at once as speed-coloured
 * polylines with stop markers. A self-rescheduling postDelayed chain then consumes one point per
 * tick, moving a marker, adding to the mileage and widening a progress bar. When the queue runs
 * dry after a full page, the next page is requested from the last record's time; otherwise a
 * summary dialog ends playback, with preGps, mMileage, lastTime and the mCanPlay and mPlayPause
 * flags shared between the chain, the drawing and the info windows.
 */
package com.lanvevan.tracker.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.PlayBackSpeedSelectAdapter;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomPlayBackEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.PlayBackEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomSpeedTimeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class PlayBackBaiduFragment extends BaseFragment {
    private static final String TAG = "PlayBackBaiduFragment";
    private BaiduMap baiduMap;
    /**
     * Remembered so onMapStatusChange can redraw this marker's info window while the map moves.
     */
    private Marker lastInfoMarker;//当前点击的marker
    private View mInfoWindowView;
    /**百度地图图层*/
    private MapView mapView;
    private InfoWindow mInfoWindow;
    /**
     * Set by a marker click and cleared by a map click; while false, showMarkerInfoWindow does
     * nothing.
     */
    private boolean mShowInfoWindow = false;
    /**
     * Kept in step with the map by onMapStatusChange, so every recentre reuses the zoom the user
     * chose instead of snapping back to 16.
     */
    private float mCurrentZoom = 16;
    /**
     * Created lazily by updateMarker; nulled for each new query because baiduMap.clear() removes
     * it from the map.
     */
    private Marker mPlaybackMarker = null;

    /**
     * Queue of points not yet played. handlePlaybackDataResponse appends a page and the tick chain
     * polls from the front, so when the next page is fetched the queue holds only that page.
     */
    private LinkedList<CustomPlayBackEntry> mGpsData = null;
    /**
     * Last played point. It feeds the mileage of the next step and is the first vertex of the next
     * page's polyline, so pages join without a gap.
     */
    private CustomPlayBackEntry preGps = null;
    private TextView tvPlaybackinfo;
    private RelativeLayout mSpeedRly = null;
    private ListView mSpeedListview = null;
    private PlayBackSpeedSelectAdapter adapter = null;

    private boolean hadGpsData = false;
    /**
     * Sum of CommonUtils.getDistance between consecutive played points; shown in the info line,
     * the playback marker's window and the final summary.
     */
    private double mMileage = 0;
    private View mProgressBar = null;
    private View mCarView = null;
    /**
     * Makes the time dialog open by itself only the first time the fragment is shown, not on every
     * show.
     */
    private boolean isFirst = true;
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
                              Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_playback_baidu, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views, the queue and the speed list are set up before the map is bound; the map view is
        // then found through the activity, which by this point holds this fragment's layout.
        iniView();
        initializeBaiduMap();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG,getClass().getName()+"返回值"+hidden);
        // onHiddenChanged runs on show and hide changes, so only the first change to visible opens
        // the query dialog.
        if(isFirst&&!hidden){
            isFirst = false;
            showTimeDialog();
        }
    }

    /**
     * Wires the click targets and the playback speed list. The five speed labels line up with
     * speeds by index: index 0 is a 1000 ms tick, index 4 a 200 ms tick, and the default index 2
     * is 600 ms.
     */
    private void iniView(){
        iniTitleViews();
        setOnClickById(R.id.map_weixing_iv);
        setOnClickById(R.id.speed_rly);
        setOnClickById(R.id.map_zoom_down_iv);
        setOnClickById(R.id.map_zoom_up_iv);
        setOnClickById(R.id.play_pause);
        setOnClickByView(mTabsRightView);
        setOnClickByView(mTabsRightView1);
        mProgressBar = findView(R.id.progressbar);
        tvPlaybackinfo = (TextView) findView(R.id.tv_playbackinfo);
        tvPlaybackinfo.setVisibility(View.GONE);
        mCarView = findView(R.id.car_iv);
        mTabsRightView.setVisibility(View.VISIBLE);
        mTabsRightView1.setVisibility(View.VISIBLE);
        ((ImageView)mTabsRightView).setImageResource(R.drawable.selector_play_back_time);
        mGpsData = new LinkedList<>();
        mSpeedRly = (RelativeLayout) findView(R.id.speed_rly);
        mSpeedListview = (ListView) findView(R.id.speed_listview);
        adapter = new PlayBackSpeedSelectAdapter(getActivity(), new String[]{
                getString(R.string.pb_speed_1), getString(R.string.pb_speed_2), getString(R.string.pb_speed_3), getString(R.string.pb_speed_4),
                getString(R.string.pb_speed_5),});
        mSpeedListview.setAdapter(adapter);
        adapter.setIndex(2);
        mSpeedListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setIndex(position);
                adapter.notifyDataSetChanged();
                // Shifts lastTime by the change in interval so the tick already posted with the
                // old delay still passes the elapsed check under the new one. Example: going from
                // 600 ms to 200 ms (position 4) adds 400 to lastTime; the pending tick fires about
                // 600 ms after the old lastTime, so now minus the new lastTime is about 200, which
                // meets the new speedTime.
                lastTime = lastTime - speeds[position] + speedTime;
                speedTime = speeds[position];
                mSpeedRly.setVisibility(View.GONE);
                // Stores the chosen index, not the millisecond value; it is read back below with
                // the same key.
                mShareData.setInt("speedTime", position);
            }
        });
        // A stored index outside 0..4 would overrun speeds, so it falls back to 2 (600 ms).
        int index = mShareData.getInt("speedTime", 2);
        if (index < 0 || index > 4) {
            index = 2;
        }
        adapter.setIndex(index);
        adapter.notifyDataSetChanged();
        speedTime = speeds[index];
        // One info window view is inflated and reused for every marker window;
        // createInfoWindowOverlay only refills its text.
        if (mInfoWindowView == null)
            mInfoWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.view_marker, null);
    }
    @Override
    public void onClick(View v) {
        // Until the map exists, every click is dropped, including whatever the inherited onClick
        // would do.
        if(baiduMap==null)return;
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tabs_right://地图上的时间按钮
                showTimeDialog();
                break;
            case R.id.tabs_right1://地图上的速度按钮
                if(mSpeedRly.getVisibility() == View.VISIBLE){
                    mSpeedRly.setVisibility(View.GONE);
                }else {
                    mSpeedRly.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.map_weixing_iv:
                // Flips the selected state, which then picks satellite or normal tiles.
                v.setSelected(!v.isSelected() ? true : false);
                if (v.isSelected()) {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.map_zoom_up_iv:
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
                break;
            case R.id.map_zoom_down_iv:
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
                break;
            case R.id.play_pause:
                // The button's selected state mirrors mPlayPause, with selected meaning playing,
                // so a click flips it. Turning playback on lets doPlaybackDelayed post the next
                // tick; turning it off makes doPlaybackDelayed post nothing, and a tick already
                // posted sees mPlayPause false and does nothing.
                resetPlayPause(v.isSelected() ? false : true);
                doPlaybackDelayed();
                break;
            case R.id.speed_rly:
                // Tapping the speed panel's backdrop closes it.
                mSpeedRly.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void setDeviceEntry(DeviceAndGpsoneEntry mDeviceEntry) {
        // Centres the map on the device's latest recorded position at the current zoom; the 1 ms
        // animation makes it a jump. baiduMap is used without a check, so this relies on
        // initializeBaiduMap having run.
        super.setDeviceEntry(mDeviceEntry);
        if (mDeviceEntry != null) {
            LatLng position = new LatLng(mDeviceEntry.getRecord().getLat(), mDeviceEntry.getRecord().getLng());
            // 设置位置
            MapStatus mMapStatus = new MapStatus.Builder().target(position).zoom(mCurrentZoom).build();
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus), 1);
        }
    }

    /**
     * 地图上面的时间按钮
     */
     void showTimeDialog() {
        // Opens the range dialog. Callback type 4 or 5 opens the date picker for the start or end
        // time, any other positive type submits the range, and zero or less does nothing.
        if (getActivity() == null) return;
        final CustomSpeedTimeDialog dialog = new CustomSpeedTimeDialog(getActivity());
        dialog.showDialog();
        dialog.setmDialogLisTener(new CustomSpeedTimeDialog.CustomDialogLisTener() {
            @Override
            public void onClick(int type, long starttime,long endtime) {//type 为按钮的tag
                if (type>0){
                    if (getActivity() == null) return;
                    if(type == 4){//开始时间
                        Intent intent = new Intent(getActivity(), DateDialogActivity.class);
                        intent.putExtra("title", getStrByResId(R.string.pb_speed_time_txt_start));
                        startActivity(intent);
                        // The picked time only updates the dialog; startTime and endTime change
                        // when the range is submitted.
                        DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                            @Override
                            public void onUpdata(long time) {
                                dialog.setStartTime(time);
                            }
                        });
                    }else if(type == 5){//结束时间
                        Intent intent = new Intent(getActivity(), DateDialogActivity.class);
                        intent.putExtra("title", getStrByResId(R.string.pb_speed_time_txt_end));
                        startActivity(intent);
                        DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                            @Override
                            public void onUpdata(long time) {
                                dialog.setEndTime(time);
                            }
                        });
                    } else{
                        // Mileage, last point, off-screen counter and data flag reset for a new
                        // query, but not for the date picks.
                        mMileage = 0;
                        preGps = null;
                        hadGpsData = false;
                        startTime = starttime;
                        endTime = endtime;
                        mPlaybackMarker = null;
                        mGpsData.clear();
                        // Stops any posted tick by clearing mCanPlay and stamps lastTime before
                        // the new data arrives.
                        iniThreadData();
                        playGpsIndex = 0;
                        // Removes the old polylines, stop markers and playback marker, which is
                        // why mPlaybackMarker was nulled above.
                        baiduMap.clear();
                        // Sends the chosen times as decimal strings; queryPlaybackData trims them.
                        queryPlaybackData(ItStringUtil.safeToString(startTime),ItStringUtil.safeToString(endTime));
                    }
                }
            }
        });
    }
    /**
     * Binds the map once. Scrolling and pinch zoom stay on, while rotation, tilt gestures and the
     * compass are off. The map status, marker and map click listeners are attached here. Because
     * the view is found through the activity, the fragment's layout must already be attached.
     */
    private void initializeBaiduMap(){
        if (baiduMap == null) {
            mapView = (MapView) getActivity().findViewById(R.id.baidumap_playback);
            mapView.showZoomControls(false);
            baiduMap = mapView.getMap();
            UiSettings us = baiduMap.getUiSettings();
            us.setAllGesturesEnabled(true);
            us.setCompassEnabled(false);
            us.setRotateGesturesEnabled(false);
            us.setZoomGesturesEnabled(true);
            us.setOverlookingGesturesEnabled(false);
            us.setScrollGesturesEnabled(true);
            baiduMap.setOnMapStatusChangeListener(statusListener);
            baiduMap.setOnMarkerClickListener(markerListener);
            baiduMap.setOnMapClickListener(mapClickListener);
        }
    }
    /**
     * Builds the playback request for the logged-in device. Each time string is cut to its first
     * 13 characters, so a 14-character "12345678901234" becomes "1234567890123", while shorter
     * strings pass unchanged. The reply arrives in onResponse, which routes by comparing the
     * request URL.
     */
    private void queryPlaybackData(String startTime, String endTime) {
        //时间最多取前13位
        String s, t;
        if (startTime.length() > 13) {
            s = startTime.substring(0, 13);
        } else {
            s = startTime;
        }
        if (endTime.length() > 13) {
            t = endTime.substring(0, 13);
        } else {
            t = endTime;
        }
        // The device id comes from the application's account info, not from mDeviceEntry.
        long deviceId = GpsApplication.getInstance().getAccInfo().getDeviceid();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", "" + deviceId);
        params.put("maptype", "BAIDU");
        params.put("begintime", s);
        params.put("endtime", t);
        mOkgoUtil.loadData(this, "loadDataPlayback", new HttpPackageParams("https://app2.tracker-service.example/App2Service?method=playback", params));
    }


    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams packageParams) {
        // Any reply first hides the progress dialog; nothing more happens once the fragment is
        // detached.
        super.onResponse(result, call, response, packageParams);
        hideProssDialog();
        if (getActivity() == null) return;
        // A non-zero result code is a failure and is shown as the text ErrorUtil maps for that
        // code; the data is not parsed.
        if (HttpUtils.getResultByJson(result) != 0) {//操作失败
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), getActivity()));
            return;
        }
        // Routing is by exact match against the URL used in queryPlaybackData; any other
        // successful request just shows its description.
        if (packageParams.getUrl().equals("https://app2.tracker-service.example/App2Service?method=playback")) {
            handlePlaybackDataResponse(result);
        } else {
            showShortToast(HttpUtils.getDesByJson(result));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The guard makes this do nothing when onActivityCreated has already bound the map.
        if(baiduMap == null){
            initializeBaiduMap();
        }
    }
    /** 处理服务器回复的历史数据
     */
    private void handlePlaybackDataResponse(String result) {
        // Parses one page of records, queues the usable points, draws them and starts playback.
        PlayBackEntry deviceEntry = mGson.fromJson(result, PlayBackEntry.class);
        // A reply that parses to null, lacks a record, or has an empty record string counts as no
        // data.
        if (deviceEntry == null || deviceEntry.getRecord() == null || deviceEntry.getRecord().length() < 1) {
            // hadGpsData is true once data arrived for the current query, so an empty later page
            // ends playback instead of showing the no-data tip.
            if (hadGpsData) {//表示是加载分页数据后返回为空
                playbackFinished();
                return;
            }
            // The no-data tip appears only while the fragment is visible.
            if (!isHidden()) showShortToast(getStrByResId(R.string.tip2));
            return;
        }
        String[] data = deviceEntry.getRecord().split(";");
        if (data.length >= 1000) {//数据达到1000条，需要分段获取
            needGetMoreGpsData = true;
        } else {
            needGetMoreGpsData = false;
        }
        hadGpsData = true;
        //数据格式   dataTemp[0]:经度,dataTemp[1]:纬度,dataTemp[2]:时间,dataTemp[3]:速度,dataTemp[4]:航向角
        for (int i = 0; i < data.length; i++) {
            String[] dataTemp = data[i].split(",");
            // Records without exactly five fields are skipped before lastRecordTime is touched.
            if (dataTemp.length != 5) continue;
            // lastRecordTime advances even for points the speed filter below drops, so the next
            // page request begins at the time of the page's last well-formed record, whether or
            // not it was kept.
            lastRecordTime = ItStringUtil.safeToLong(dataTemp[2]);
            // Points slower than 2 are dropped, except the record at index 0 of the page. A record
            // with speed 1 at index 3 is skipped, but the same record at index 0 is kept.
            if(ItStringUtil.safeToInt(dataTemp[3])<2&&i!=0)continue;
            CustomPlayBackEntry entry = new CustomPlayBackEntry();
            entry.setLng(ItStringUtil.nullToDouble(dataTemp[0]));
            entry.setLat(ItStringUtil.nullToDouble(dataTemp[1]));
            entry.setTime(ItStringUtil.safeToLong(dataTemp[2]));
            entry.setHangxiang(ItStringUtil.safeToInt(dataTemp[4]));
            entry.setSpeed(ItStringUtil.nullToDouble(dataTemp[3]));
            mGpsData.add(entry);
        }
        if (firstTimeLoadData && !mGpsData.isEmpty()) {//第一次加载数据完成，直接跳到第一个点
            CustomPlayBackEntry entry = mGpsData.getFirst();
            LatLng position = new LatLng(entry.getLat(), entry.getLng());
            MapStatus mMapStatus = new MapStatus.Builder().target(position).zoom(mCurrentZoom).build();
            MapStatusUpdate newMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            baiduMap.animateMapStatus(newMapStatusUpdate, 1);
            firstTimeLoadData = false;
        }
        // The track is drawn before any point is consumed, since playback polls points out of
        // mGpsData. resetPlayPause(true) puts playback in the playing state even if the user had
        // paused.
        if (mGpsData.size() > 0) {
            preDrawLineAndStayMarker();
            mCanPlay = true;
            resetPlayPause(true);
            doPlaybackDelayed();
        }
    }
    /**
     * True when the latest page held 1000 or more records; read when the queue empties to choose
     * between another request and the finished summary.
     */
    private boolean needGetMoreGpsData = false;
    /**
     * Time of the last well-formed record of the latest page, used as the start time of the next
     * page request.
     */
    private long lastRecordTime = 0;
    //地图轨迹回放，先画线和停车点
    private void preDrawLineAndStayMarker() {
        // Splits the page into polylines by colour: each segment takes the colour of the point it
        // starts from, red above the device's overspeed threshold and green otherwise. With
        // threshold 60, speeds 50 then 70 give a green segment ending at the 70 point, and a new
        // red line begins there.
        if (mGpsData == null) return;
        PolylineOptions polylineOption = new PolylineOptions();//绘制轨迹线(速度超过超速设置值为红色，否则为绿色)
        polylineOption.width(8);
        CustomPlayBackEntry lastGps = preGps;
        // Without a device entry the threshold stays 0, so every point with positive speed draws
        // red.
        int overspeedThreshold = 0;
        if (mDeviceEntry != null) {
            overspeedThreshold = mDeviceEntry.getRecord().getOverspeed();
        }
        int lastGpsColor = Color.GREEN;
        List<LatLng> pointList = new ArrayList<>();//绘制轨迹点,注意：应与绘制线配合，
        // When a previous page was played, the line starts from its last played point so the
        // tracks of the two pages connect.
        if (preGps != null) {
            lastGpsColor = getGpsLineColor(overspeedThreshold, preGps.getSpeed());//线的颜色
            polylineOption.color(lastGpsColor);
            pointList.add(new LatLng(preGps.getLat(), preGps.getLng()));
        }
        // True while the open line has points not yet added to the map; cleared right after a
        // colour change commits a line, when the new line holds only its first point.
        boolean haveGpsNotDrawn = true;//是否还有未绘制的点
        for (CustomPlayBackEntry gps : mGpsData) {
            // The first point of the first page only seeds the line and its colour; it is not
            // checked for speed or a stop.
            if (lastGps == null) {
                lastGps = gps;
                polylineOption.color(lastGpsColor);//线的颜色
                pointList.add(new LatLng(lastGps.getLat(), lastGps.getLng()));
                lastGpsColor = getGpsLineColor(overspeedThreshold, gps.getSpeed());
                continue;
            }
            if (gps.getSpeed() < 2) continue; //跳过速度小于2的点
            {
                int currentGpsColor = getGpsLineColor(overspeedThreshold, gps.getSpeed());//重新更新线的颜色
                if (currentGpsColor != lastGpsColor) {//颜色不同，需要重新绘制
                    polylineOption.color(lastGpsColor);//提交本段线的颜色
                    pointList.add(new LatLng(gps.getLat(), gps.getLng()));
                    polylineOption.points(pointList);
                    baiduMap.addOverlay(polylineOption);
                    polylineOption = new PolylineOptions();
                    polylineOption.width(8);
                    polylineOption.color(currentGpsColor);//更新新线的颜色
                    pointList = new ArrayList<>();
                    pointList.add(new LatLng(gps.getLat(), gps.getLng()));//存入当前点，作为下一条线的起点
                    haveGpsNotDrawn = false;
                } else {
                    polylineOption.color(currentGpsColor);
                    pointList.add(new LatLng(gps.getLat(), gps.getLng()));
                    haveGpsNotDrawn = true;
                }
                if (gps.getTime() - lastGps.getTime() > 60 * 3 * 1000) {//停车超过3分钟，添加停车点
                    // With lastGps at time 0 and this point at 240000 ms (4 minutes), the gap
                    // exceeds 180000 ms, so a stop marker goes at lastGps's position. Because slow
                    // points are skipped, the gap covers the whole time spent below speed 2.
                    StringBuilder sb = new StringBuilder();
                    sb.append(getStrByResId(R.string.pb_info_stop_time) + ItStringUtil.safeToString(DateUtil.getTimeDescription(gps.getTime() - lastGps.getTime(), getActivity())) + "\n");
                    sb.append(getStrByResId(R.string.pb_info_start_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(lastGps.getTime())) + "\n");
                    sb.append(getStrByResId(R.string.pb_info_end_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(gps.getTime())));
                    MarkerOptions mMarkerOptions = new MarkerOptions();
                    LatLng la = new LatLng(lastGps.getLat(), lastGps.getLng());
                    mMarkerOptions.position(la);
                    mMarkerOptions.title(sb.toString());
                    mMarkerOptions.anchor(0.5f, 1F);
                    mMarkerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.playback_stop_icon));
                    // The marker's extra Bundle is what showMarkerInfoWindow uses to tell stop
                    // markers from the playback marker, which has none.
                    Marker stayMarker = (Marker) baiduMap.addOverlay(mMarkerOptions);
                    Bundle stayInfo = new Bundle();
                    stayInfo.putLong("STAY_START", lastGps.getTime());
                    stayInfo.putLong("STAY_END", gps.getTime());
                    stayInfo.putInt("MARKER_TYPE", 1);
                    stayMarker.setExtraInfo(stayInfo);
                }
                lastGps = gps;
                lastGpsColor = currentGpsColor;
            }
        }
        // A single leftover point, such as preGps with no moving points after it, draws nothing.
        if (haveGpsNotDrawn && pointList.size() > 1) {//最后一条线未被绘制
            polylineOption.points(pointList);
            baiduMap.addOverlay(polylineOption);
        }
    }

    /**
     * Strictly greater, so a speed equal to the threshold is still green.
     */
    private int getGpsLineColor(int overspeedThreshold, double speed) {
        return speed > overspeedThreshold ? Color.RED : Color.GREEN;
    }

    /**
     * Moves the playback marker to the point, rotates it, refreshes the info line, and recentres
     * the map when the point falls outside the visible bounds.
     */
    private void updateMarker(CustomPlayBackEntry entry) {
        if (getActivity() == null) return;
        LatLng position = new LatLng(entry.getLat(), entry.getLng());
        if (mPlaybackMarker == null) {
            MarkerOptions mMarkerOptions = new MarkerOptions();
            mMarkerOptions.position(position);
            mMarkerOptions.anchor(0.5f, 0.5F);
            mMarkerOptions.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.playback_icon));
            mPlaybackMarker = (Marker) baiduMap.addOverlay(mMarkerOptions);
        }
        // Rotation is 360 minus the heading, so heading 90 gives 270.
        mPlaybackMarker.setRotate(360 - entry.getHangxiang());//按顺时针的
        mPlaybackMarker.setPosition(position);
        tvPlaybackinfo.setText(buildPlaybackInfo(entry));
        // Visibility is tested against the map bounds at the moment of the call.
        boolean visible = baiduMap.getMapStatus().bound.contains(position);
        if (!visible) {//判断是否超出地图范围，如果是，则跳到当前点
            // playGpsIndex counts off-screen points since the query started. The first one (0)
            // recentres, the next five (1 to 5) do not, and from the seventh on (above 5) each one
            // recentres again.
            if(playGpsIndex==0||playGpsIndex>5){
                MapStatus mMapStatus = new MapStatus.Builder().target(position).zoom(mCurrentZoom).build();
                MapStatusUpdate newMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                baiduMap.animateMapStatus(newMapStatusUpdate, 1);
            }
            playGpsIndex++;
        }
    }

    /**
     * Joins time, formatted speed, direction label and running mileage into the one-line status
     * text; speed and mileage formatting read settings from mShareData.
     */
    private String buildPlaybackInfo(CustomPlayBackEntry entry) {
        String time = ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getTime())) + " ";
        String speed = DeviceUtil.getSpeedDisplay(mShareData, entry.getSpeed());
        String direction = getStrByResId(MarkerIconUtil.getDirectionResId(entry.getHangxiang())) + " ";
        return time + speed + direction + DeviceUtil.getMileageDisplay(mShareData, mMileage);
    }

    /**
     * Sizes the progress bar by where the point's time falls in the requested range; null means
     * finished and fills the bar. For a range of 0 to 10000 with a point at 2500 the fraction is
     * 0.25. A 1080 px window at 3 px per dp leaves 1080 - 345 = 735 px, so the bar is (int)(0.25 ×
     * 735) = 183 px and the car icon sits 50 dp plus 183 px from the left.
     */
    void updatePlayProgress(CustomPlayBackEntry entry) {
        if (getActivity() == null) return;
        double progress;
        if (entry == null) {
            progress = 1;
        } else {
            progress = (double) (entry.getTime() - startTime) / (double) (endTime - startTime);
        }
        double availableWidth = DipUtil.getWindowWidth(getActivity()) - DipUtil.dip2px(getActivity(), 115);
        int progressWidth = (int) (progress * availableWidth);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
        layoutParams.width = progressWidth;
        mProgressBar.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mCarView.getLayoutParams();
        layoutParams1.leftMargin = DipUtil.dip2px(getActivity(), 50) + progressWidth;
        mCarView.setLayoutParams(layoutParams1);
    }

    /**
     * 播放时间间隔单位ms
     */
    int speedTime = 600;
    /**
     * Tick intervals in ms, indexed like the five speed labels; speedTime is set only from this
     * table.
     */
    int[] speeds = new int[]{1000, 800, 600, 400, 200};
    /**
     * mCanPlay means there is queued data to play; mPlayPause is the user's play state, true
     * meaning playing. Both must be true for a tick to post or to act.
     */
    boolean mCanPlay = true, mPlayPause = true;
    /**
     * Wall-clock time of the last consumed tick; the elapsed check in doPlaybackDelayed compares
     * against it.
     */
    long lastTime = 0;
    /**
     * The requested range, set when a query is submitted and used for the progress fraction and
     * the summary texts.
     */
    private long startTime = 0, endTime = 0;
    /**
     * Cleared once the first page with points has recentred the map; nothing here sets it back.
     */
    private boolean firstTimeLoadData = true;
     /**
      * Called before each new query.
      */
     void iniThreadData() {
        mCanPlay = false;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Off-screen counter used by updateMarker; reset to 0 for each new query.
     */
    private int playGpsIndex = 0;
     /**
      * Posts one tick on the title view after speedTime. The tick rechecks both flags, since a
      * pause or a new query may come during the delay, then checks elapsed time against lastTime
      * and polls one point. doPlayback posts the following tick, so playback is a chain of single
      * posts rather than a repeating timer.
      */
     void doPlaybackDelayed() {
        if (mCanPlay && mPlayPause) {
            mTabsTitleTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCanPlay && mPlayPause) {
                        if (System.currentTimeMillis() - lastTime >= speedTime) {
                            lastTime = System.currentTimeMillis();
                            final CustomPlayBackEntry one = mGpsData.pollFirst();
                            // An empty queue ends this page: clearing mCanPlay stops further ticks
                            // until new data arrives.
                            if (one == null) {//播放完毕
                                mCanPlay = false;
                                if (needGetMoreGpsData) {//需要继续加载数据
                                    // A full page (1000 or more records) sets needGetMoreGpsData.
                                    // The next query starts at the time of the last record of the
                                    // page and keeps the original end time.
                                    queryPlaybackData(lastRecordTime + "", endTime + "");
                                } else {//全部数据播放完毕通知用户
                                    playbackFinished();
                                }
                            } else {
                                doPlayback(one);
                            }
                        }
                    }
                }
            }, speedTime);
        }
    }

    /**
     * Only the first point of a query has no predecessor, so it adds no mileage. In the other
     * branch the leg is added before updateMarker so the info line already includes it, and preGps
     * moves on only afterwards.
     */
    private void doPlayback(CustomPlayBackEntry one) {
        tvPlaybackinfo.setVisibility(View.VISIBLE);
        if (preGps == null) {
            preGps = one;
            updateMarker(one);
            updatePlayProgress(one);
            doPlaybackDelayed();
        } else {
            mMileage += CommonUtils.getDistance(preGps.getLat(), preGps.getLng(), one.getLat(), one.getLng());
            updateMarker(one);
            updatePlayProgress(one);
            preGps = one;
            doPlaybackDelayed();
        }
    }

    /**
     * 历史轨迹播放完成
     */
    private void playbackFinished() {
        // Summarises the requested range and total mileage in a one-button dialog while attached,
        // fills the progress bar and deselects the play button. The times shown are the requested
        // start and end, not those of the first and last points.
        StringBuilder sb = new StringBuilder();
        sb.append(getStrByResId(R.string.pb_info_start_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(startTime)) + "\n");
        sb.append(getStrByResId(R.string.pb_info_end_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(endTime)) + "\n");
        sb.append(getStrByResId(R.string.pb_info_mileage) + DeviceUtil.getMileageDisplay(mShareData, mMileage));
        if (getActivity() != null) {
            CustomDialog dialog = new CustomDialog(getActivity());
            dialog.setContent(sb.toString()).setLeftBtnGone().setRightBtnText("OK");
            dialog.showDialog();
        }
        updatePlayProgress(null);
        findView(R.id.play_pause).setSelected(false);
    }

    private void resetPlayPause(boolean pause) {
        // The argument is stored both as mPlayPause and as the button's selected state: true lets
        // ticks run and selects the button.
        findView(R.id.play_pause).setSelected(pause);
        mPlayPause = pause;
    }

    BaiduMap.OnMapStatusChangeListener statusListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus status) {

        }

        @Override
        public void onMapStatusChange(MapStatus status) {
            // Recording the zoom here keeps recentres at the user's zoom. An open window is
            // rebuilt on each change because showInfoWindow places it 47 screen pixels above the
            // marker, a map distance that changes with zoom.
            mCurrentZoom = status.zoom;
            if (mShowInfoWindow) {
                showMarkerInfoWindow(lastInfoMarker);
            }
        }
    };
    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            //地图被点击后，隐藏infowindow
            baiduMap.hideInfoWindow();
            // Clearing the flag stops onMapStatusChange from reopening the window.
            mShowInfoWindow = false;
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            return false;
        }
    };
    BaiduMap.OnMarkerClickListener markerListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Stores the marker so map movements can redraw its window.
            mShowInfoWindow = true;
            lastInfoMarker = marker;
            showMarkerInfoWindow(marker);
            return false;
        }
    };

    private void showMarkerInfoWindow(Marker marker) {
        // Stop markers carry a Bundle with STAY_START and STAY_END; the playback marker has none.
        // The playback marker's window shows the range and mileage summary, but only while
        // mCanPlay is false, as after playback ends or while the next page is loading.
        if (!mShowInfoWindow) return;
        Bundle stayInfo = marker.getExtraInfo();
        if (stayInfo == null) {//回放标记点
            if (mCanPlay) return;
            String s = getStrByResId(R.string.pb_info_start_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(startTime)) + "\n";
            String e = getStrByResId(R.string.pb_info_end_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(endTime)) + "\n";
            String m = getStrByResId(R.string.pb_info_mileage) + DeviceUtil.getMileageDisplay(mShareData, mMileage);
            showInfoWindow(marker.getPosition(), s + e + m);
        } else {//停车点
            long begintime = stayInfo.getLong("STAY_START");
            long endtime = stayInfo.getLong("STAY_END");
            String t = getStrByResId(R.string.pb_info_stop_time) + ItStringUtil.safeToString(DateUtil.getTimeDescription(endtime - begintime, getActivity())) + "\n";
            String s = getStrByResId(R.string.pb_info_start_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(begintime)) + "\n";
            String e = getStrByResId(R.string.pb_info_end_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(endtime));
            showInfoWindow(marker.getPosition(), t + s + e);
        }
    }

    /**
     * Holds the content TextView in the tag of the single reused info window view.
     */
    private class ViewHolder {
        TextView tvContent;
    }

    /**
     * 创建要在地图上展示的view，完成界面赋值
     */
    protected void createInfoWindowOverlay(String content) {
        // The first call finds the TextView and stores it in the tag; later calls reuse it.
        ViewHolder viewHolder;
        if (mInfoWindowView.getTag() == null) {
            viewHolder = new ViewHolder();
            viewHolder.tvContent = (TextView) mInfoWindowView.findViewById(R.id.marker_content);
            mInfoWindowView.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) mInfoWindowView.getTag();
        viewHolder.tvContent.setText(content);
    }

    private void showInfoWindow(LatLng position, String content) {
        // Projection is null until the map is ready, and then no window is shown.
        Projection projection = baiduMap.getProjection();
        if (projection == null) return;
        Point p = projection.toScreenLocation(position);
        // Moves the anchor 47 screen pixels up so the window opens above the marker's point, then
        // converts back to map coordinates; the InfoWindow's own y offset stays 0.
        p.y -= 47;
        LatLng llInfo = projection.fromScreenLocation(p);
        createInfoWindowOverlay(content);
        mInfoWindow = new InfoWindow(mInfoWindowView, llInfo, 0);
        baiduMap.showInfoWindow(mInfoWindow);
    }
    @Override
    public void onDestroyView() {
        // Both onDestroyView and onDestroy call this; the null check and nulling of mapView make
        // the second call do nothing.
        destoryResource();
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        destoryResource();
        super.onDestroy();
    }

    /**
     * Releases the MapView through its onDestroy and drops the reference.
     */
    public void destoryResource() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }
}
