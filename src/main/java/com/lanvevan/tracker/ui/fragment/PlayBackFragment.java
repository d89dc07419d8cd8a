/*
 * Plays back a device's recorded track on a Google map over a time range the user picks. Once the
 * map is ready, a range chosen in the time dialog clears the map and requests points; each reply
 * is parsed into a queue, drawn at once as speed-coloured polylines with markers at long stops,
 * and then played by moving one marker along the queue on a chain of delayed posts paced by the
 * chosen speed. A reply of 1000 or more points marks the track as paged, so when the queue runs
 * dry the next page is requested from the last played point's time. The queue, the last played
 * point, the running mileage and the play flags are shared by the network callback, the drawing
 * pass and the timer chain, and a new query resets most of them before it loads.
 */
package com.lanvevan.tracker.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.PlayBackSpeedSelectAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomPlayBackEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.PlayBackEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomSpeedTimeDialog;

import java.util.HashMap;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Gets its map only through onMapReady; until then onClick ignores every click and a chosen time
 * range starts no query.
 */
public class PlayBackFragment extends BaseFragment implements OnMapReadyCallback {

    private GoogleMap mGoogleMap = null;
    private Marker mMarker = null;
    /**
     * Points waiting to be played, in reply order; the timer chain removes them from the front and
     * a new query clears it.
     */
    private LinkedList<CustomPlayBackEntry> mGpsData = null;
    /**
     * Last point the marker played; used for mileage, as the first vertex of the next batch's
     * polyline and as the begin time of the next page request.
     */
    private CustomPlayBackEntry preGps = null;
    private RelativeLayout mSpeedRly = null;
    private PlayBackSpeedSelectAdapter adapter = null;
    /**
     * True once the current query got a non-empty record, so a later empty reply means the last
     * page has been played rather than that there is no record.
     */
    private boolean hadGpsData = false;
    /**
     * Distance summed between consecutive played points, shown in the marker title and in the end
     * dialog, and zeroed after that dialog or by a new query.
     */
    private double mMileage = 0;
    private View mProgressBar = null;
    private View mCarView = null;
    /**
     * Lets the time dialog open by itself only the first time the fragment is shown.
     */
    private boolean isFirst = true;
    /**
     * Set when the last reply held 1000 or more records, which makes an empty queue trigger
     * another request instead of ending playback.
     */
    private boolean needGetMoreGpsData = false;

    /**
     * Delay in milliseconds between steps; iniView replaces it with the saved choice from speeds.
     */
    int speedTime = 240;
    /**
     * One delay per speed list entry; index 0 is the longest delay and index 4 the shortest.
     */
    int speeds[] = new int[]{400, 320, 240, 160, 80};

    /**
     * Cleared while a query or page is loading and when the queue runs out, so a step already
     * posted does nothing.
     */
    boolean mCanPlay = true;
    /**
     * Mirrors the play button's selected state; false pauses the chain at its next step.
     */
    boolean mPlayPause = true;
    /**
     * Time of the last step; a posted run that fires sooner than speedTime after it is skipped.
     */
    long lastTime = 0;


    /**
     * Requested range in milliseconds; also the base of the progress bar and the end of every page
     * request.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Cleared after the first batch ever is loaded, so only that batch moves the camera to its
     * first point.
     */
    private boolean firstTimeLoadData = true;
    /**
     * Counts steps whose point lay outside the visible map, to throttle camera moves in
     * updateMarker; reset by each new query.
     */
    private int playGpsIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_playback, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // iniView creates the queue and the speed list before the map is requested, so both exist
        // by the time onMapReady or a click can use them.
        iniView();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("PlayBackFragment", this.getClass().getName() + "返回值" + hidden);
        // Only the first show of the fragment opens the dialog; later ones leave it to the title
        // button.
        if (isFirst && !hidden) {
            isFirst = false;
            showTimeDialog();
        }
    }

    private void iniView() {
        iniTitleViews();
        setOnClickById(R.id.map_weixing_iv);
        setOnClickById(R.id.speed_rly);
        setOnClickById(R.id.map_zoom_down_iv);
        setOnClickById(R.id.map_zoom_up_iv);
        setOnClickById(R.id.play_pause);

        setOnClickByView(mTabsRightView);
        setOnClickByView(mTabsRightView1);

        mProgressBar = findView(R.id.progressbar);
        mCarView = findView(R.id.car_iv);

        mTabsRightView.setVisibility(View.VISIBLE);
        mTabsRightView1.setVisibility(View.VISIBLE);

        ((ImageView) mTabsRightView).setImageResource(R.drawable.selector_play_back_time);

        mGpsData = new LinkedList<>();

        mSpeedRly = (RelativeLayout) this.findView(R.id.speed_rly);
        ListView speedList = (ListView) this.findView(R.id.speed_listview);
        adapter = new PlayBackSpeedSelectAdapter(getActivity(), new String[]{getString(R.string.pb_speed_1),
                getString(R.string.pb_speed_2), getString(R.string.pb_speed_3), getString(R.string.pb_speed_4), getString(R.string.pb_speed_5)});

        speedList.setAdapter(adapter);
        // Index 2 is a default that the saved choice below overrides.
        adapter.setIndex(2);
        speedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int select, long id) {
                adapter.setIndex(select);
                adapter.notifyDataSetChanged();

                // Shifts lastTime so the step now pending keeps the old delay: switching from 240
                // to 80 adds 160, and the check at run time (now - lastTime >= 80) then passes
                // only once 240 ms have passed since the last step.
                lastTime = lastTime - speeds[select] + speedTime;

                speedTime = speeds[select];

                mSpeedRly.setVisibility(View.GONE);
                // Saves the list index, not the delay, under "speedTime"; iniView reads it back as
                // an index.
                mShareData.setInt("speedTime", select);
            }
        });

        // A saved index outside 0..4 falls back to 2, the 240 ms delay.
        int speedType = mShareData.getInt("speedTime", 2);
        if (speedType < 0 || speedType > 4) {
            speedType = 2;
        }
        adapter.setIndex(speedType);
        adapter.notifyDataSetChanged();
        speedTime = speeds[speedType];
    }

    @Override
    public void onClick(View v) {
        // Returning before super.onClick means the base class click handling also waits for the
        // map.
        if (mGoogleMap == null) {
            return;
        }
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tabs_right:
                showTimeDialog();
                break;
            case R.id.map_weixing_iv:
                // The icon's own selected state records whether the satellite view is on.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.speed_rly:
                mSpeedRly.setVisibility(View.GONE);
                break;
            case R.id.tabs_right1:
                if (mSpeedRly.getVisibility() == View.VISIBLE) {
                    mSpeedRly.setVisibility(View.GONE);
                } else {
                    mSpeedRly.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.map_zoom_down_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.map_zoom_up_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.play_pause:
                // Toggles the button; doPlaybackDelayed then resumes only if the button became
                // selected and a loaded batch left mCanPlay true.
                resetPlayPause(!v.isSelected());
                doPlaybackDelayed();
                break;
        }
    }

    @Override
    public void setDeviceEntry(DeviceAndGpsoneEntry entry) {
        super.setDeviceEntry(entry);
        // The map may not be ready yet; onMapReady then centres on the device.
        if (entry != null && mGoogleMap != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(entry.getRecord().getLat(),
                    entry.getRecord().getLng()), 15));
        }
    }

    void showTimeDialog() {
        if (getActivity() == null) {
            return;
        }

        CustomSpeedTimeDialog dialog = new CustomSpeedTimeDialog(getActivity());
        dialog.showDialog();
        dialog.setmDialogLisTener(new CustomSpeedTimeDialog.CustomDialogLisTener() {

            @Override
            public void onClick(int selectType, long start, long end) {
                // Types 4 and 5 open a date picker for the start or end field; any other positive
                // type runs a query with the dialog's range.
                if (selectType <= 0 || mActivity == null) {
                    return;
                }

                if (selectType == 4) {
                    Intent intent = new Intent(mActivity, DateDialogActivity.class);
                    intent.putExtra("title", getStrByResId(R.string.beginTime));
                    startActivitySafely(intent);

                    // The picked time is written back into this same dialog through a listener set
                    // on the activity class after the activity is started.
                    DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                        @Override
                        public void onUpdata(long time) {
                            dialog.setStartTime(time);
                        }
                    });
                } else if (selectType == 5) {
                    Intent intent = new Intent(mActivity, DateDialogActivity.class);
                    intent.putExtra("title", getStrByResId(R.string.endTime));
                    startActivitySafely(intent);

                    DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                        @Override
                        public void onUpdata(long time) {
                            dialog.setEndTime(time);
                        }
                    });
                } else {
                    // A new query needs the map, so it is ignored until onMapReady has run.
                    if (mGoogleMap == null) {
                        return;
                    }
                    // The running total, the last played point and the data flag are reset only
                    // when a new query starts.
                    mMileage = 0;
                    preGps = null;
                    playGpsIndex = 0;
                    hadGpsData = false;
                    startTime = start;
                    endTime = end;

                    // mGoogleMap.clear removes every marker and polyline, so mMarker is dropped
                    // and updateMarker adds a new marker at the first point.
                    mMarker = null;
                    mGpsData.clear();
                    // iniThreadData clears mCanPlay, so a step already posted for the old track
                    // returns without moving.
                    iniThreadData();
                    playGpsIndex = 0;
                    mGoogleMap.clear();
                    // Times are sent as decimal strings and trimmed in loadDataPlayBack.
                    loadDataPlayBack(ItStringUtil.safeToString(startTime), ItStringUtil.safeToString(endTime));
                }

            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The blue my-location layer is shown only when permission is already granted.
        if (PermissionUtil.checkLocationPermission(getActivity())) {
            googleMap.setMyLocationEnabled(true);
        }
        UiSettings uiSettings = mGoogleMap.getUiSettings();
        // The built-in buttons are turned off because the layout has its own zoom and map-type
        // controls.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);

        // Google Maps calls getInfoWindow first and uses getInfoContents only when it returns
        // null, so here the whole window is view_marker showing the marker's multi-line title.
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                if (getActivity() == null) {
                    return null;
                }
                View infoWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.view_marker, null);
                TextView markerContent = infoWindowView.findViewById(R.id.marker_content);
                markerContent.setText(marker.getTitle());
                return infoWindowView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                if (getActivity() == null) {
                    return null;
                }
                View infoWindowView = LayoutInflater.from(getActivity()).inflate(R.layout.view_marker, null);
                TextView markerContent = infoWindowView.findViewById(R.id.marker_content);
                markerContent.setText(marker.getTitle());
                return infoWindowView;
            }
        });

        MapUtil.setMapColorScheme(mShareData, mGoogleMap);
        if (mDeviceEntry != null) {
            setDeviceEntry(mDeviceEntry);
        }
        // providerClient must be set before startLocation, because locationSelf reads it.
        providerClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        startLocation();
    }

    //定位
    FusedLocationProviderClient providerClient = null;

    public void startLocation() {
        Log.i("地图应用", "开始定位.....");
        // With neither permission granted, locationSelf fails its own check and goes on to
        // askForLocationPermission; otherwise askForLocationPermission checks both and either
        // locates or requests them.
        if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationSelf();
        } else {
            askForLocationPermission();
        }
    }

    public void askForLocationPermission() {
        String permission1 = Manifest.permission.ACCESS_FINE_LOCATION;
        String permission2 = Manifest.permission.ACCESS_COARSE_LOCATION;
        String[] permissionArray = {permission1, permission2};
        // 需要某个权限 是否已授权 check this app has the permission
        if (PermissionUtil.checkPermission(requireActivity(), permissionArray)) {
            locationSelf();

        } else {
            // 0x002 is the request code passed with the request for both permissions.
            PermissionUtil.askPermissions(requireActivity(), 0x002, permissionArray);//requestCode = 0x002 自定义常量

        }
    }

    @SuppressLint("MissingPermission")
    public void locationSelf() {
        // Checked again because startLocation can reach here without either permission.
        if (PermissionUtil.checkLocationPermission(requireActivity())) {
            if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            // 提供最后一次定位
            providerClient.getLastLocation().addOnSuccessListener(requireActivity(), mMyPhoneLocation -> {

                if (mMyPhoneLocation != null) {
                    this.mMyPhoneLocation = mMyPhoneLocation;
                    updateToMyPhoneLocation(mMyPhoneLocation);
                }
            });
        } else {//未获取权限
            askForLocationPermission();
        }
    }

    private Location mMyPhoneLocation = null;

    /**
     * Needs mGoogleMap; it is reached only from onMapReady, which sets it first.
     */
    private void updateToMyPhoneLocation(Location location) {
        // 定位到坐标
        LatLng lng = new LatLng(location.getLatitude(), location.getLongitude());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(lng));//移动到当前位置
    }

    private void loadDataPlayBack(String beginTime, String endTime) {
        // Keeps at most the first 13 characters of each time string.
        if (beginTime.length() > 13) {
            beginTime = beginTime.substring(0, 13);
        }
        if (endTime.length() > 13) {
            endTime = endTime.substring(0, 13);
        }
        // The device comes from the account info held by the application, not from mDeviceEntry.
        long deviceId = GpsApplication.getInstance().getAccInfo().getDeviceid();
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("deviceid", "" + deviceId);
        paramsMap.put("maptype", "GOOGLE");
        paramsMap.put("begintime", beginTime);
        paramsMap.put("endtime", endTime);
        // The reply arrives in onResponse, which picks the handler by URL.
        mOkgoUtil.loadData(this, "loadDataTrack", new HttpPackageParams(Constants.Urls.urlPlayBack, paramsMap));
    }

    @Override
    public void onResponse(String response, Call call, Response response2, HttpPackageParams params) {
        super.onResponse(response, call, response2, params);
        // The progress dialog is hidden on every reply, failed ones included.
        hideProssDialog();
        if (getActivity() == null) {
            return;
        }
        // On a non-zero result only a toast is shown; the queue and flags stay as they were, so
        // mCanPlay, cleared before the request, keeps playback stopped.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), getActivity()));
            return;
        }

        if (params.getUrl().equals(Constants.Urls.urlPlayBack)) {
            handlePlaybackDataResponse(response);
        } else {
            showShortToast(HttpUtils.getDesByJson(response));
        }
    }


    private void handlePlaybackDataResponse(String response) {
        PlayBackEntry playBackBean = mGson.fromJson(response, PlayBackEntry.class);
        // After a page with data an empty reply ends playback with the summary; on the first reply
        // it only reports that there is no record, and only while the fragment is visible.
        if (playBackBean == null || playBackBean.getRecord() == null || playBackBean.getRecord().isEmpty()) {
            if (hadGpsData) {
                playbackFinished();
            } else {
                if (!isHidden()) {
                    showShortToast(getStrByResId(R.string.noGpsRecord));
                }
            }
            return;
        }

        String[] gpsData = playBackBean.getRecord().split(";");
        // 判断返回的总数是否大于等于1000 来决定是否继续获取点....直到为空...后不在获取
        if (gpsData.length >= 1000) {
            needGetMoreGpsData = true;
        } else {
            needGetMoreGpsData = false;
        }
        hadGpsData = true;

        CustomPlayBackEntry gpsEntry;
        String[] each;

        for (int i = 0; i < gpsData.length; i++) {
            each = gpsData[i].split(",");
            // Records without exactly five fields are skipped.
            if (each.length != 5) {
                continue;
            }
            // The first and last record of each reply are always kept; interior ones are dropped
            // when the drift rule rejects their speed, read here as an integer.
            if (i != 0 && i != gpsData.length - 1 && CalculateUtil.needDriftFilter(mShareData, ItStringUtil.safeToInt(each[3]))) {

                continue;
            } // 判断该点是否需要过滤

            // 经度,纬度,时间,速度,方向
            gpsEntry = new CustomPlayBackEntry();
            gpsEntry.setLng(ItStringUtil.nullToDouble(each[0]));
            gpsEntry.setLat(ItStringUtil.nullToDouble(each[1]));
            gpsEntry.setTime(ItStringUtil.safeToLong(each[2]));
            gpsEntry.setHangxiang(ItStringUtil.safeToInt(each[4]));
            gpsEntry.setSpeed(ItStringUtil.nullToDouble(each[3]));
            mGpsData.add(gpsEntry);
        }

        // If every record was skipped, playback is not restarted and mCanPlay stays false.
        if (mGpsData.isEmpty()) {
            return;
        }

        // Zoom 13 on the first point, done once; later queries keep the current camera until
        // updateMarker follows the marker.
        if (firstTimeLoadData) {
            CustomPlayBackEntry beginGps = mGpsData.getFirst();
            LatLng startPoint = new LatLng(beginGps.getLat(), beginGps.getLng());
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 13));
            firstTimeLoadData = false;
        }

        // The whole batch is drawn before playing; resetPlayPause(true) selects the button, so the
        // new batch plays even if the user had paused.
        preDrawLineAndStayMarker();
        mCanPlay = true;
        resetPlayPause(true);
        doPlaybackDelayed();

    }

    //画线和停留点
    private void preDrawLineAndStayMarker() {
        if (mGpsData == null) {
            return;
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        // The local copy walks the batch while the field keeps the last played point.
        CustomPlayBackEntry preGps = this.preGps;
        int overSpeed = 0;
        // Without a device entry the limit is 0, so every point with a positive speed is drawn
        // red.
        if (mDeviceEntry != null) {
            overSpeed = mDeviceEntry.getRecord().getOverspeed();
        }
        int preColor = Color.GREEN;
        int color;
        boolean needAddLine = true;

        // Starting from the last played point joins this batch's line to the previous page's line.
        if (preGps != null) {
            preColor = getGpsLineColor(overSpeed, preGps.getSpeed());
            polylineOptions.color(preColor);
            polylineOptions.add(new LatLng(this.preGps.getLat(), this.preGps.getLng()));
        }

        for (CustomPlayBackEntry gps : mGpsData) {
            // Only the first point of a new query comes here; it seeds the line without a drift
            // check.
            if (preGps == null) {
                polylineOptions.color(preColor);
                polylineOptions.add(new LatLng(gps.getLat(), gps.getLng()));
                preColor = getGpsLineColor(overSpeed, gps.getSpeed());
            } else {
                // Skipped points do not become preGps, so the next colour and stop gap are
                // measured from the last kept point.
                if (CalculateUtil.needDriftFilter(mShareData, gps.getSpeed())) {
                    continue;
                }
                color = getGpsLineColor(overSpeed, gps.getSpeed());
                // On a colour change the current line ends at this point in the old colour and a
                // new line starts from it, so the two share a vertex: green, green, red gives a
                // green line to the red point and a red line from it.
                if (color != preColor) {
                    polylineOptions.color(preColor);
                    polylineOptions.add(new LatLng(gps.getLat(), gps.getLng()));
                    mGoogleMap.addPolyline(polylineOptions);
                    polylineOptions = new PolylineOptions();
                    polylineOptions.color(color);
                    polylineOptions.add(new LatLng(gps.getLat(), gps.getLng()));
                    needAddLine = false;
                } else {
                    polylineOptions.color(color);
                    polylineOptions.add(new LatLng(gps.getLat(), gps.getLng()));
                    needAddLine = true;
                }
                preColor = color;

                // A gap of more than 180000 ms between kept points places a stop marker at the
                // earlier point: points at t and t + 300000 give a five-minute stay.
                if (gps.getTime() - preGps.getTime() > 3 * 60 * 1000) {
                    String stopTime = getStrByResId(R.string.stay) + ":" + ItStringUtil.safeToString(DateUtil.getTimeDescription(gps.getTime() - preGps.getTime(), getActivity())) + "\n";
                    String startTime = getStrByResId(R.string.beginTime) + ":"
                            + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(preGps.getTime(), mActivity)) + "\n";
                    String endTime = getStrByResId(R.string.endTime) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(gps.getTime(), mActivity));

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(preGps.getLat(), preGps.getLng()));
                    markerOptions.title(stopTime + startTime + endTime);
                    markerOptions.anchor(0.5f, 1f);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_stop_icon));
                    mGoogleMap.addMarker(markerOptions);
                }
            }


            preGps = gps;
        }

        // The last line is added unless the final kept point had just started a new colour, in
        // which case that one-vertex line is not added.
        if (needAddLine) {
            mGoogleMap.addPolyline(polylineOptions);
        }

    }

    private void updateMarker(CustomPlayBackEntry gps) {
        if (getActivity() == null) {
            return;
        }
        LatLng point = new LatLng(gps.getLat(), gps.getLng());

        StringBuilder content = new StringBuilder();
        content.append(getStrByResId(R.string.gpsTime) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(gps.getTime(), mActivity))
                + "\n");// 时间
        content.append(getStrByResId(R.string.speed) + ":"
                + CalculateUtil.getSpeedDisplayWithUnit(getActivity(), gps.getSpeed())
                + "\n");// 速度
        content.append(getStrByResId(R.string.course) + ":" + getStrByResId(MarkerIconUtil.getDirectionResId(gps.getHangxiang()))
                + "  " + gps.getHangxiang() + "°" + "\n");// 方向
        content.append(getStrByResId(R.string.mileage) + ":"
                + CalculateUtil.getMileageDisplay(getActivity(), mMileage));// 里程

        // After a query the first step creates the marker and opens its info window.
        if (mMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(point);
            markerOptions.title(content.toString());
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_icon));
            markerOptions.infoWindowAnchor(.5f, .5f);
            mMarker = mGoogleMap.addMarker(markerOptions);
            mMarker.showInfoWindow();
        }
        mMarker.setTitle(content.toString());
        // An open info window shows the title it was opened with, so it is reopened to show the
        // new text; a window the user closed stays closed.
        if(mMarker.isInfoWindowShown()){
            mMarker.showInfoWindow();
        }

        mMarker.setRotation(gps.getHangxiang());
        // 更新位置
        mMarker.setPosition(point);

        // Camera follow: the first off-screen step pans, the next five off-screen steps do not,
        // and every off-screen step after that pans.
        if (!mGoogleMap.getProjection().getVisibleRegion().latLngBounds.contains(point)) {
            if (playGpsIndex == 0 || playGpsIndex > 5) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
            }
            playGpsIndex++;
        }
    }

    void updatePlayProgress(CustomPlayBackEntry gps) {
        if (getActivity() == null) {
            return;
        }
        double progressBl = 0;
        // Null means playback finished, which fills the bar.
        if (gps == null) {
            progressBl = 1;
        } else {
            // Progress is the point's time within the requested range: a point halfway between
            // startTime and endTime gives 0.5.
            progressBl = (double) (gps.getTime() - startTime) / (endTime - startTime);
        }

        // On a 1080 px wide screen with density 3, 115 dp is 345 px, so the bar can reach 735 px;
        // at 0.5 it is 367 px wide and the car sits at 367 + 150 = 517 px.
        int maxWidth = DipUtil.getWindowWidth(getActivity()) - DipUtil.dip2px(getActivity(), 115);
        int width = (int) (progressBl * maxWidth);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
        params.width = width;
        mProgressBar.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mCarView.getLayoutParams();
        params2.leftMargin = width + DipUtil.dip2px(getActivity(), 50);// 左侧留50
        mCarView.setLayoutParams(params2);

    }


    void iniThreadData() {
        // Resetting lastTime here means the first step after the reply also waits at least
        // speedTime.
        mCanPlay = false;
        lastTime = System.currentTimeMillis();
    }

    void doPlaybackDelayed() {
        // Each step posts one delayed run, and that run schedules the next through doPlayback, so
        // a single chain steps through the queue.
        if (!mCanPlay || !mPlayPause) {
            return;
        }

        mTabsTitleTv.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!mCanPlay || !mPlayPause) {
                    return;
                }

                // A run that fires too early returns without stepping or posting again; when two
                // posted runs overlap, only the one that steps keeps the chain going.
                if (System.currentTimeMillis() - lastTime < speedTime) {
                    return;
                }
                lastTime = System.currentTimeMillis();

                CustomPlayBackEntry gps = mGpsData.pollFirst();
                if (gps == null) {
                    // 判断是否继续请求数据...还是停止播放
                    mCanPlay = false;
                    if (needGetMoreGpsData) {
                        // The next page starts at the last played point's time and ends at the
                        // requested end.
                        loadDataPlayBack("" + preGps.getTime(), "" + endTime);
                    } else {
                        // 播放结束
                        playbackFinished();
                    }
                    return;
                }
                doPlayback(gps);
            }
        }, speedTime);
    }

    //播放
    private void doPlayback(CustomPlayBackEntry gps) {
        // The first point of a query adds no mileage because there is no earlier played point.
        if (preGps == null) {
            preGps = gps;
            updateMarker(gps);
            updatePlayProgress(gps);
            doPlaybackDelayed();
        } else {
            // preGps is kept across pages, so the distance between the last point of one page and
            // the first of the next is also counted.
            mMileage += CommonUtils.getDistance(preGps.getLat(), preGps.getLng(), gps.getLat(),
                    gps.getLng());
            updateMarker(gps);
            updatePlayProgress(gps);
            preGps = gps;
            doPlaybackDelayed();
        }

    }

    // 回放结束 提示用户
    private void playbackFinished() {
        // Shows the requested range, not the times of the first and last points played.
        StringBuffer content = new StringBuffer();
        content.append(getStrByResId(R.string.beginTime) + ":"
                + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(startTime, mActivity)) + "\n");
        content.append(getStrByResId(R.string.endTime) + ":"
                + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(endTime, mActivity)) + "\n");
        content.append(getStrByResId(R.string.mileage) + ":" + CalculateUtil.getMileageDisplay(getActivity(), mMileage) + "\n");

        if (getActivity() != null) {
            CustomDialog dialog = new CustomDialog(getActivity());
            dialog.setContent(content.toString()).setLeftBtnGone().setRightBtnText("OK");
            dialog.showDialog();
        }

        // The mileage is zeroed only after it has been shown; the bar is filled and the button
        // unselected.
        mMileage = 0;
        updatePlayProgress(null);
        findView(R.id.play_pause).setSelected(false);
    }

    private void resetPlayPause(boolean pausePlayBack) {
        View playPause = this.findView(R.id.play_pause);
        // true selects the button and lets posted steps run; false pauses them.
        playPause.setSelected(pausePlayBack);
        mPlayPause = pausePlayBack;
    }

    private int getGpsLineColor(int overSpeed, double speed) {
        // Strictly greater: with a limit of 80, a speed of 95 is red and 80 is green.
        if (speed > overSpeed) {
            return Color.RED;
        }
        return Color.GREEN;
    }

    private static final String TAG = "PlayBackFragment";

}
