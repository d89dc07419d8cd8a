/*
 * Shows one tracked device live on a Google map by polling a track service and drawing its path.
 * Setup needs both the map from onMapReady and a device entry; whichever of onMapReady,
 * onConnected or setDeviceEntry finds both first seeds mDeviceEntrys, places the marker and starts
 * polling. Each poll is a delayed runnable that requests the track; each track answer appends an
 * entry, moves the marker, draws a segment from the previous entry and schedules the next poll, so
 * polling runs as a chain. lastLoadTime is shared by the lifecycle methods and the poll to pause
 * and resume it. The phone's own position, taken through the fused location API, feeds the
 * distance in the marker text.
 */
package com.lanvevan.tracker.ui.fragment;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.GoogleAddressEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceStatusResultDto;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.RefreshCountDownTimer;
import com.lanvevan.tracker.utils.SettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class GZFragment extends BaseFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private final static String TAG = "GZFragment";
    /**
     * Phone's last known fix. It stays null until onConnected or onLocationChanged supplies one,
     * and while it is null the distance line is left out of the marker text.
     */
    private Location mLocation = null;
    private GoogleApiClient mGoogleApiClient = null;
    private GoogleMap mGoogleMap = null;
    /**
     * Set by the location button so that only the next fix pans the camera; onLocationChanged
     * clears it.
     */
    private boolean mMoveLocation = false;
    /**
     * Entries in arrival order. The first is mDeviceEntry and each successful track answer appends
     * one, so the last entry is drawn as the marker and the last two form the newest segment.
     */
    private List<DeviceAndGpsoneEntry> mDeviceEntrys = null;
    /**
     * Single marker, created by the first upDataMarker and afterwards only moved, re-iconed and
     * retitled.
     */
    private Marker mMarker = null;
    private long mDeviceid = 0;
    private MapFragment mMapFragment;
    /**
     * Seconds between polls: the saved setting plus one. A setting of 10 gives 11 s for both the
     * countdown and the poll delay.
     */
    private int trackingInterval;
    private CountDownTimer timer;
    private TextView tvRefreshTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_gz, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDeviceEntrys = new ArrayList<>();
        iniView();
        mDeviceid = GpsApplication.getInstance().mAccountInfo.getDeviceid();
        // Above API 19 the map fragment is found through the child manager; otherwise it is looked
        // up in the activity's fragment manager.
        if (Build.VERSION.SDK_INT > 19) {
            mMapFragment = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.map1));
        } else {
            mMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map1));
        }
        // The map arrives later in onMapReady. mGoogleMap stays null until then, and onClick
        // ignores taps meanwhile.
        mMapFragment.getMapAsync(this);
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        // The result comes back in onConnected or onConnectionFailed.
        connect();

        trackingInterval = SettingsUtil.getTrackingInterval(mShareData) + 1;
        tvRefreshTimer = (TextView) findView(R.id.tv_refreshtimer);
        tvRefreshTimer.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, this.getClass().getName() + "返回值" + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting -1 makes both the pending runnable and loadDataTrack do nothing while paused.
        if (lastLoadTime >= 0) {
            lastLoadTime = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling only restarts once the first entry exists. Setting 0 clears the pause mark and
        // makes the first tick load at once. The interval is read first, so the post uses the
        // current setting.
        trackingInterval = SettingsUtil.getTrackingInterval(mShareData) + 1;
        lastLoadTime = 0;
        if (mDeviceEntrys.size() > 0) {
            loadTrackAfters();
        }
    }

    /**
     * Restarts the countdown for one full interval with one-second ticks, so an interval of 11
     * runs 11000 ms. It is called on setup and before each track request, so the display follows
     * the polls.
     */
    private void startTimer() {
        if (timer != null) {  //当已经启动一个倒计时后，再次点击，使得上一次的倒计时终止，重新启动一个新的倒计时
            timer.cancel();
        }
        timer = new RefreshCountDownTimer(getActivity(), tvRefreshTimer, trackingInterval * 1000, 1000);
        timer.start();
    }

    /**
     * Registers this fragment as the click handler for the five map buttons; the title views are
     * set up only when the base class has supplied mTabsTitleTv.
     */
    private void iniView() {
        if (mTabsTitleTv != null) {
            iniTitleViews();
        }
        setOnClickById(R.id.map_jiaotong_iv);
        setOnClickById(R.id.map_location_iv);
        setOnClickById(R.id.map_weixing_iv);
        setOnClickById(R.id.map_zoom_down_iv);
        setOnClickById(R.id.map_zoom_up_iv);
    }

    /**
     * Does nothing if the client has not been built yet.
     */
    public void connect() {
        LogUtil.e("地图应用开始连接.....");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including the base class handling, is dropped until onMapReady has stored
        // the map.
        if (mGoogleMap != null) {
            super.onClick(v);
            switch (v.getId()) {
                case R.id.tabs_right://刷新
                    // The geocode lookup uses the same tag, so a manual refresh cancels a pending
                    // address request as well as a pending track request before it sends a new
                    // one.
                    mOkgoUtil.cancleByTag("loadDataTrack");
                    loadDataTrack();
                    break;
                case R.id.map_jiaotong_iv://交通
                    v.setSelected(!v.isSelected());
                    // The traffic layer is toggled from the map's own current state, not from the
                    // button's selected state.
                    mGoogleMap.setTrafficEnabled(mGoogleMap.isTrafficEnabled() ? false : true);
                    break;
                case R.id.map_weixing_iv://卫星
                    v.setSelected(v.isSelected() ? false : true);
                    // Selected means satellite imagery with labels (hybrid); unselected returns to
                    // the normal map.
                    if (v.isSelected()) {
                        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else {
                        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                    break;
                case R.id.map_location_iv://重新定位
                    // Asks the next fix to pan the camera.
                    mMoveLocation = true;
                    startLocation();
                    break;
                case R.id.map_zoom_up_iv://放大
                    mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
                    break;
                case R.id.map_zoom_down_iv://缩小
                    mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
                    break;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMyLocationEnabled(true);
        UiSettings settings = mGoogleMap.getUiSettings();
        // The built-in location dot stays, but its button is hidden; this fragment's own location
        // button does the recentering.
        settings.setMyLocationButtonEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setCompassEnabled(false);
        // Replaces the whole info window with view_marker showing the marker title, so the
        // multi-line text built in upDataMarker appears. getInfoContents is only consulted when
        // getInfoWindow returns null, which this adapter does not do.
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_marker, null);
                TextView tv = (TextView) view.findViewById(R.id.marker_content);
                tv.setText(marker.getTitle());
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // Covers the case where the device entry was set before the map was ready.
        if (mDeviceEntry != null) {
            iniDeviceAndGpsone();
        }
    }

    /*
        Location update interval in milliseconds.
     */
    private static final long GPS_TIME = 1000;

    /*
        Fastest location update interval in milliseconds.
     */
    private static final long FASTEST_GPS_TIME = 1000;

    /**
     * Asks for balanced-power fixes every second. onLocationChanged removes the request after the
     * first non-null fix, so each request yields one fix in practice.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(GPS_TIME);
        locationRequest.setFastestInterval(FASTEST_GPS_TIME);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    /*
        Moves the camera to the given location.
    */
    private void updateToNewLocation(Location myLocation) {

        LatLng sydney = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        // Pans without changing the zoom.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(sydney));

    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtil.e("地图应用连接成功.....");
        // Seeds mLocation with the last cached fix, which may be null, so the distance line can
        // appear before a fresh fix arrives.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        startLocation();
        // Setup here also needs an attached activity, the entry and the map.
        if (getActivity() != null && mDeviceEntry != null && mGoogleMap != null) {
            iniDeviceAndGpsone();
        }
    }

    @Override
    public void setDeviceEntry(DeviceAndGpsoneEntry deviceEntry) {
        super.setDeviceEntry(deviceEntry);
        // Needs the map from onMapReady. If the map is not ready yet, onMapReady does the setup
        // later.
        if (mDeviceEntry != null && mGoogleMap != null) {
            iniDeviceAndGpsone();
        }
    }

    private void iniDeviceAndGpsone() {
        // Runs only once, while the list is empty. It is reached from onConnected, onMapReady or
        // setDeviceEntry, whichever finds both the entry and the map ready first.
        if (mDeviceEntrys.size() <= 0) {
            mDeviceEntrys.clear();
            mDeviceEntrys.add(mDeviceEntry);
            upDataMarker();
            iniGZUi();
            startTimer();
            loadTrackAfters();
        }
    }

    public void startLocation() {
        LogUtil.e("地图应用开始定位.....");
        // If the client is not yet connected, nothing is requested; onConnected calls this again.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, createLocationRequest(), this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtil.e("地图应用连接失败");

    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtil.e("地图应用进入定位回调.....");
        if (location != null) {
            mLocation = location;
            if (mMoveLocation) {
                updateToNewLocation(location);
                mMoveLocation = false;
            }
            // Unsubscribes after the first non-null fix, making each startLocation a one-shot
            // request; a null fix keeps the subscription.
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        } else {
            LogUtil.e("地图应用定位失败.....");
        }
    }

    /**
     * Last "lat,lng" key sent for reverse geocoding. An unchanged position sends no request, so a
     * device parked at 22.5,114.1 is geocoded only once.
     */
    String latng = "";

    private void loadDataAddress(double lat, double lng) {
        HashMap<String, String> params = new HashMap<>();
        if (!latng.equals("" + lat + "," + lng)) {
            latng = "" + lat + "," + lng;
            params.put("latlng", latng);
            // Shares the track request's tag and therefore its cancellation; onResponse writes the
            // answer into tv_address.
            mOkgoUtil.loadData(this, "loadDataTrack", new HttpPackageParams("http://maps.google.com/maps/api/geocode/json?language=en&sensor=true", params));
        }
    }

    /**
     * -1 means paused by onPause, 0 means load on the next tick, and any other value is the
     * wall-clock millis of the last poll.
     */
    long lastLoadTime = 0;//上次刷新时间

    private void loadDataTrack() {
        // No request is made while paused, nor before the first entry, which the answer's line and
        // marker build on.
        if (lastLoadTime != -1 && mDeviceEntrys.size() > 0) {
            startTimer();
            // The device id is read fresh from the application's account info on each request.
            long id = GpsApplication.getInstance().getAccInfo().getDeviceid();
            HashMap<String, String> params = new HashMap<>();
            params.put("deviceid", ItStringUtil.safeToString(id));
            params.put("maptype", "GOOGLE");
            mOkgoUtil.loadData(this, "loadDataTrack", new HttpPackageParams("https://app2.gpsservice.example/App2Service?method=track", params));
        }
    }


    @Override
    public void onResponse(String data, Call call, Response response, HttpPackageParams httpPackageParams) {
        super.onResponse(data, call, response, httpPackageParams);
        hideProssDialog();
        if (getActivity() != null) {
            // A non-zero result code is shown as a localized toast. For the track request the next
            // poll is still scheduled, so polling continues after a server error.
            if (HttpUtils.getResultByJson(data) != 0) {
                showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(data), getActivity()));
                if (httpPackageParams.getUrl().equals("https://app2.gpsservice.example/App2Service?method=track")) {
                    loadTrackAfters();
                }
            } else {
                if (getActivity() != null) {
                    if (httpPackageParams.getUrl().equals("https://app2.gpsservice.example/App2Service?method=track")) {
                        DeviceAndGpsoneEntry deviceEntry = mGson.fromJson(data, DeviceAndGpsoneEntry.class);
                        // The answer becomes the newest entry. Because loadDataTrack only sends
                        // while the list is non-empty, the list now holds at least two entries,
                        // and size minus two below is the previous point.
                        mDeviceEntrys.add(deviceEntry);
                        upDataMarker();
                        loadTrackAfters();
                        DeviceAndGpsoneEntry deviceEntryBefore = mDeviceEntrys.get(mDeviceEntrys.size() - 2);
                        addLine(deviceEntryBefore, deviceEntry);
                    } else if (httpPackageParams.getUrl().equals("http://maps.google.com/maps/api/geocode/json?language=en&sensor=true")) {
                        try {
                            GoogleAddressEntry Entry = mGson.fromJson(data, GoogleAddressEntry.class);
                            // Only the first result's formatted address is shown; a parse error is
                            // logged and leaves the old address in place.
                            if (Entry != null && Entry.getResults() != null && Entry.getResults().size() > 0) {
                                ((TextView) findView(R.id.tv_address)).setText(ItStringUtil.safeToString(Entry.getResults().get(0).getFormatted_address()));
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "google获取地址出现错误:" + ex.getMessage() + ",data=" + data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Centers on the seed entry at zoom 15; later updates only pan.
     */
    private void iniGZUi() {
        if (mDeviceEntry != null) {
            LatLng la = new LatLng(mDeviceEntry.getRecord().getLat(), mDeviceEntry.getRecord().getLng());
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(la, 15));
        }
    }

    /*刷新marker位置*/
    private void upDataMarker() {
        // Takes the newest entry, requests its address, builds the multi-line title, then creates
        // or moves the marker.
        if (mDeviceEntrys != null && mDeviceEntrys.size() != 0 && getActivity() != null) {
            DeviceAndGpsoneEntry entry = mDeviceEntrys.get(mDeviceEntrys.size() - 1);
            long servertime = entry.getRecord().getServertime();
            LatLng la = new LatLng(entry.getRecord().getLat(), entry.getRecord().getLng());
            loadDataAddress(la.latitude, la.longitude);

            StringBuffer sb = new StringBuffer();
            // Status comes from the newest entry's times and speed, but the overspeed limit comes
            // from mDeviceEntry, the seed entry.
            int status = DeviceUtil.getStatus(entry.getRecord().getSystime(), entry.getRecord().getHearttime(),
                    servertime, entry.getRecord().getSpeed(), mDeviceEntry.getRecord().getOverspeed());
            String statusTxt = DeviceUtil.getStatusInfoTxt(status, entry, getActivity());

            LogUtil.e(status + "----" + statusTxt);
            DeviceStatusResultDto statusDto = DeviceUtil.analyzerStatus(entry.getRecord().getStatus());
            sb.append(getString(R.string.gz_status) + statusTxt);
            sb.append("\n");
            sb.append(getString(R.string.gz_time) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getRecord().getHearttime())));
            // The ACC line appears only for states 1 and 0. The time since the ACC change,
            // measured against the server time, is added when acctime is positive and status is
            // not 1.
            if (statusDto.accStatus == 1) {
                sb.append("\n");
                sb.append("ACC:" + getString(R.string.gz_acc_run));
                String acctime = "";
                if (entry.getRecord().getAcctime() > 0 && status != 1) {
                    acctime = "(" + DateUtil.getTimeDescription(servertime - entry.getRecord().getAcctime(), getActivity()) + ")";
                }
                sb.append(acctime);
            } else if (statusDto.accStatus == 0) {
                sb.append("\n");
                sb.append("ACC:" + getString(R.string.gz_acc_stop));
                String acctime = "";
                if (entry.getRecord().getAcctime() > 0 && status != 1) {
                    acctime = "(" + DateUtil.getTimeDescription(servertime - entry.getRecord().getAcctime(), getActivity()) + ")";
                }
                sb.append(acctime);
            }
            if (!TextUtils.isEmpty(entry.getRecord().getBattery())) {
                sb.append("\n");
                sb.append(getStrByResId(R.string.battery) + ":" + entry.getRecord().getBattery());
            }
            // Each flag is prefixed with ", " and the first two characters are cut off at the end,
            // so defence-on plus charging gives ", X, Y", which becomes "X, Y".
            StringBuilder sbStatus = new StringBuilder();
            boolean hasStatus = false;
            if (entry.getRecord().getDefencestatus() != -1) {
                sbStatus.append(", ");
                hasStatus = true;
                if (entry.getRecord().getDefencestatus() == 1) {
                    sbStatus.append(getString(R.string.defenceon));
                } else {
                    sbStatus.append(getString(R.string.defenceoff));
                }
            }
            if (entry.getRecord().getDoorstatus() != -1) {
                sbStatus.append(", ");
                hasStatus = true;
                if (entry.getRecord().getDoorstatus() == 1) {
                    sbStatus.append(getString(R.string.dooropen));
                } else {
                    sbStatus.append(getString(R.string.doorclose));
                }
            }
            // Oil/power status only adds text for the value 0.
            if (entry.getRecord().getOilpowerstatus() != -1) {
                if (entry.getRecord().getOilpowerstatus() == 0) {
                    hasStatus = true;
                    sbStatus.append(", ");
                    sbStatus.append(getString(R.string.engineenabled));
                }
            }
            if (entry.getRecord().getChargestatus() != -1) {
                hasStatus = true;
                sbStatus.append(", ");
                if (entry.getRecord().getChargestatus() == 1) {
                    sbStatus.append(getString(R.string.charging));
                } else {
                    sbStatus.append(getString(R.string.notcharging));
                }
            }

            if (hasStatus) {
                sb.append("\n");
                sb.append(sbStatus.substring(2));
            }

            // A negative external power hides the line; 12.34 is shown as 12.3V.
            if (entry.getRecord().getExternalpower() >= 0) {
                sb.append("\n");
                sb.append(getString(R.string.external_power) + ":" + String.format("%.1fV", entry.getRecord().getExternalpower()));
            }

            if (mLocation != null) {
                sb.append("\n");
                // Distance from the phone to the device, formatted by the mileage setting in
                // mShareData.
                double distance = CommonUtils.getDistance(mLocation.getLatitude(), mLocation.getLongitude(), la.latitude, la.longitude);
                sb.append(getString(R.string.gz_juli) + DeviceUtil.getMileageDisplay(mShareData, distance));
            }

            if (mMarker == null) {
                MarkerOptions mMarkerOptions = new MarkerOptions();
                mMarkerOptions.infoWindowAnchor(0.5f, 0.5f);
                mMarkerOptions.position(la);
                mMarkerOptions.title(sb.toString());
                mMarker = mGoogleMap.addMarker(mMarkerOptions);
                mMarker.showInfoWindow();
            }
            mMarker.setIcon(BitmapDescriptorFactory.fromResource(MarkerIconUtil.getMarkerImgId(status, mDeviceEntry.getRecord().getIcontype())));
            // Icon types 12 and 11 are drawn upright and anchored at the bottom centre; the others
            // are rotated by the course heading and centred.
            if (mDeviceEntry.getRecord().getIcontype() == 12 || mDeviceEntry.getRecord().getIcontype() == 11) {
                mMarker.setRotation(0);
                mMarker.setAnchor(0.5f, 1f);
            } else {
                mMarker.setRotation(entry.getRecord().getCourse());
                mMarker.setAnchor(0.5f, 0.5f);
            }
            mMarker.setPosition(la);
            mMarker.setTitle(sb.toString());
            // Showing the open info window again refreshes it with the new title.
            if (mMarker.isInfoWindowShown()) {
                mMarker.showInfoWindow();
            }
            // The camera pans only when the device leaves the visible region, so the user's zoom
            // and panning are otherwise kept.
            VisibleRegion visibleRegion = mGoogleMap.getProjection().getVisibleRegion();
            if (!visibleRegion.latLngBounds.contains(la)) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(la));
            }
        }
    }

    /**
     * Draws a 6-pixel segment between two consecutive entries: red when the newer entry's speed
     * exceeds the seed entry's overspeed limit, green otherwise. Nothing is drawn while the
     * fragment is detached.
     */
    private void addLine(DeviceAndGpsoneEntry deviceEntryBefore, DeviceAndGpsoneEntry deviceEntry) {
        PolylineOptions rectOptions = new PolylineOptions();
        rectOptions.add(new LatLng(deviceEntryBefore.getRecord().getLat(), deviceEntryBefore.getRecord().getLng()));//经纬度
        rectOptions.add(new LatLng(deviceEntry.getRecord().getLat(), deviceEntry.getRecord().getLng()));//经纬度
        if (getActivity() != null) {
            if (deviceEntry.getRecord().getSpeed() > mDeviceEntry.getRecord().getOverspeed()) {
                rectOptions.color(getResources().getColor(R.color.red));
            } else {
                rectOptions.color(getResources().getColor(R.color.green));
            }
            rectOptions.width(6);
            mGoogleMap.addPolyline(rectOptions);
        }

    }

    /**
     * Schedules one poll check trackingInterval seconds ahead on mTabsTitleTv's handler. With an
     * interval below 2, meaning a saved setting below 1, nothing is posted and polling stops.
     */
    void loadTrackAfters() {
        if (trackingInterval >= 2) {
            mTabsTitleTv.postDelayed(new Runnable() {

                @Override
                public void run() {
                    long time = System.currentTimeMillis();
                    // Loads when not paused and either lastLoadTime is 0 or more than one interval
                    // has passed. With an interval of 11 and the last poll at t, a check at
                    // t+12000 loads, but a check at t+9000 does nothing.
                    if (lastLoadTime != -1 && (lastLoadTime == 0 || (time - lastLoadTime) > trackingInterval * 1000)) {
                        lastLoadTime = time;
                        loadDataTrack();
                    }
                }
            }, trackingInterval * 1000);
        }
    }


}
