/*
 * Shows one tracked device on a Google map, polls the server for its newest position, and draws
 * each move as a coloured line segment. The map callback and setDeviceEntry both feed
 * iniDeviceAndGpsone, which runs once both the map and the first entry exist: it seeds
 * mDeviceEntrys, places the marker and starts the poll loop. Each loadTrackAfters posts a delayed
 * call to loadDataTrack, and a track answer in onResponse schedules the next one, with
 * lastLoadTime shared as the pause flag and throttle. Each marker update also asks for a street
 * address, which is served from AddressCache or a server lookup and shown under the map. Map
 * buttons, phone-location lookup, a quick geofence request and hand-offs to the Google Maps app
 * complete the screen.
 */
package com.lanvevan.tracker.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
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
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ImageOptions;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Device.DeviceCmdActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.utils.AddressCache;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class TrackingFragment extends BaseFragment implements OnMapReadyCallback , LocationListener {

    private static final String TAG = "TrackingFragment";

    /**
     * Last phone position seen. It is used to centre the camera and to print the phone-to-device
     * distance in the marker text.
     */
    private Location mLocation =null;
    /**
     * Created in onMapReady. Every phone-location call below goes through it.
     */
    FusedLocationProviderClient providerClient = null;
    private GoogleMap mGoogleMap=null;
    private LocationCallback locationCallback;
    /**
     * Set by the locate button so that the next onLocationChanged moves the camera once; it is
     * cleared after that move.
     */
    private boolean mMoveLocation=false;
    private SupportMapFragment mMapFragment;
    /**
     * History of fetched positions in arrival order. Index 0 is the seed entry, and each track
     * answer appends one, so the last two give the newest line segment.
     */
    private List<DeviceAndGpsoneEntry> mDeviceEntrys = null;
    private Marker mMarker=null;
    private TextView tvRefreshTimer;
    private CountDownTimer timer ;
    /**
     * Read from the account in onViewCreated; loadDataTrack reads the id from the account again
     * instead of using this field.
     */
    private long mDeviceid=0;
    /**
     * Last address passed to showAddress, including empty results; loadDataAddress only skips a
     * repeat lookup while this is non-empty.
     */
    private String address=null;
    /**
     * Set by handleAddress: to BAIDU after an empty Google answer, and back to GOOGLE after every
     * tenth Baidu answer.
     */
    private String geoCodingProvider = "GOOGLE";
    /**
     * Baidu answers since the last reset; the reset at ten keeps it between 0 and 9 between calls.
     */
    private int baiduGeoCount = 0;
    /**
     * Poll period in seconds, multiplied by 1000 wherever it is used; below 2 the poll loop does
     * not run and the countdown shows the refresh-off text.
     */
    private int trackingInterval;
    /**
     * The result map holds one Boolean per requested permission. Only a grant of both fine and
     * coarse location leads to locationSelf, so a coarse-only grant does nothing here.
     */
    private final ActivityResultLauncher<String[]> locationLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            isGranted -> {
                Boolean fineLocationGranted = isGranted.get(Manifest.permission.ACCESS_FINE_LOCATION);
                Boolean coarseLocationGranted = isGranted.get(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (Boolean.TRUE.equals(fineLocationGranted) && Boolean.TRUE.equals(coarseLocationGranted)) {
                    //获取精准位置
                    locationSelf();
                }
            });
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       mView= inflater.inflate(R.layout.fragment_gz,container,false);
        return mView;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeviceEntrys =new ArrayList<>();
        iniView();
        mDeviceid= GpsApplication.getInstance().mAccountInfo.getDeviceid();
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map1);

        // onMapReady arrives later on the main thread; until then mGoogleMap stays null and
        // onClick ignores every button.
        mMapFragment.getMapAsync(this);
        // Applies each fix in the batch in order, so the camera ends on the last one.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                        mLocation=location;
                        updateToNewLocation(mLocation);
                    }
                }
            }
        };
        // Read here and again in onResume, so a change made on the settings screen takes effect on
        // return.
        trackingInterval = SettingsUtil.getTrackingInterval(mShareData);
        tvRefreshTimer = (TextView) findView(R.id.tv_refreshtimer);
        //先关闭
        tvRefreshTimer.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG,getClass().getName()+"返回值"+hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        // -1 is the paused mark: pending poll runnables and loadDataTrack both return on it, so no
        // request is sent while the screen is in the background.
        lastLoadTime=-1;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackingInterval = SettingsUtil.getTrackingInterval(mShareData);//防止在设置修改了追踪参数
        // Zero means nothing has loaded since resume, so the next poll runnable loads without the
        // throttle check.
        lastLoadTime = 0;
        if(!mDeviceEntrys.isEmpty()) {
            // Restarts polling only if the screen was already seeded; the first start comes from
            // iniDeviceAndGpsone.
            loadTrackAfters();
        }
    }

    /**
     * Cancels any running countdown first so only one timer writes to tvRefreshTimer. The new one
     * counts down trackingInterval seconds in 1-second ticks, for example 10 s gives ticks of 10,
     * 9, ... 1.
     */
    private void startTimer(){
        if(timer!=null)
            timer.cancel();
        timer =   new RefreshCountDownTimer(getActivity(),  tvRefreshTimer,  trackingInterval*1000, 1000);
        timer.start();
    }

    private void iniView() {

        // The title row only exists in some layouts, so its setup is skipped when the base class
        // found no title view.
        if(mTabsTitleTv!=null) {
            iniTitleViews();
        }
        setOnClickById(R.id.map_jiaotong_iv);
        setOnClickById(R.id.map_location_iv);
        setOnClickById(R.id.map_weixing_iv);
        setOnClickById(R.id.map_quick_geofence_iv);
        setOnClickById(R.id.map_streetview_iv);
        setOnClickById(R.id.map_zoom_down_iv);
        setOnClickById(R.id.map_zoom_up_iv);
        setOnClickById(R.id.iv_command);
        setOnClickById(R.id.iv_navigation);
        setOnClickById(R.id.iv_header);
    }

    @Override
    public void onClick(View view) {
        // Every map button needs a map. Before onMapReady, taps are dropped without even reaching
        // the base class handler.
        if(mGoogleMap==null)
            return;
        super.onClick(view);
        switch (view.getId()){
            case   R.id.map_quick_geofence_iv         :    quicklySetGeoFence();   break;
            case   R.id.iv_command    :  // 点击指令进入详情页面
                toCommandPage();
                break;
            case   R.id.iv_navigation    :  // 点击导航
                toNavigation();
                break;
            case   R.id.tabs_right    :
                // Drops any track request still in flight under the same tag before sending a new
                // one, so two answers cannot append duplicate history entries.
                mOkgoUtil.cancleByTag("loadDataTrack");
                loadDataTrack();
                break;
            case  R.id.map_jiaotong_iv  :
                // The selected state of the button mirrors the traffic layer, and both flip
                // together on each tap.
                view.setSelected(!view.isSelected());
                mGoogleMap.setTrafficEnabled(!mGoogleMap.isTrafficEnabled());
                break;
            case  R.id.map_streetview_iv    :    toStreetViewPage();  break;
            case  R.id.map_location_iv      :
                // Asks the next onLocationChanged to move the camera once to the phone.
                mMoveLocation=true;
                startLocation();
                break;
            case R.id.iv_header:
                DeviceAndGpsoneEntry deviceAndGpsoneEntry;
                // Shows the newest entry's vehicle picture, then also forces an immediate track
                // reload in the same way as the refresh tab.
                deviceAndGpsoneEntry = mDeviceEntrys.get(mDeviceEntrys.size() - 1);
                if ( deviceAndGpsoneEntry!= null) {
                    Log.i(TAG, "onClick--getVehiclepicture: "+deviceAndGpsoneEntry.getRecord());
                    Intent intent = new Intent(mActivity, ImageShowActivity.class);
                    intent.putExtra("path",deviceAndGpsoneEntry.getRecord().getVehiclepicture());
                    startActivitySafely(intent);
                }
                mOkgoUtil.cancleByTag("loadDataTrack");
                loadDataTrack();
                break;
            case  R.id.map_weixing_iv    :
                view.setSelected(!view.isSelected());
                if(view.isSelected())
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                else
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.map_zoom_up_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.map_zoom_down_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // 设置细节
        if (PermissionUtil.checkLocationPermission(getActivity())) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        providerClient = LocationServices.getFusedLocationProviderClient(getActivity());
        UiSettings uiSettings = mGoogleMap.getUiSettings();
        // The map's own locate button and compass are hidden because this screen draws its own
        // map_location_iv button.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        // getInfoWindow returns a full custom view, so the Maps API draws view_marker instead of
        // its default frame, and getInfoContents is never consulted. The view shows the multi-line
        // status text kept in the marker title.
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.view_marker, null);
                ((TextView) inflate.findViewById(R.id.marker_content)).setText(marker.getTitle());
                return inflate;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        // Runs after the map exists because the colour scheme is applied to this map object.
        MapUtil.setMapColorScheme(mShareData,mGoogleMap);
        // Covers the order in which the device entry arrived before the map; setDeviceEntry covers
        // the reverse order.
        if(mDeviceEntry!=null){
            iniDeviceAndGpsone();
        }
    }

    /**
     * Pans without changing zoom; mGoogleMap must already be set.
     */
    private void updateToNewLocation(Location location) {
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng));
    }

    @Override
    public void setDeviceEntry(DeviceAndGpsoneEntry deviceEntry) {
        super.setDeviceEntry(deviceEntry);
        // Seeds the screen only when the map is ready too; otherwise onMapReady does it later.
        if(mDeviceEntry!=null && mGoogleMap!=null){
            iniDeviceAndGpsone();
        }
    }

    private void iniDeviceAndGpsone() {
        // Runs only while the history is empty, so repeated setDeviceEntry calls after seeding
        // change nothing here. It seeds with the entry, draws the marker, loads the picture, zooms
        // in, starts the countdown and schedules the first poll.
        if(mDeviceEntrys.size()<=0) {
            mDeviceEntrys.clear();
            mDeviceEntrys.add(mDeviceEntry);
            upDataMarker();
            updateDeviceImage();
            iniGZUi();
            startTimer();
            loadTrackAfters();
        }
    }

    public void startLocation(){
        LogUtil.e("地图应用开始定位.....");
        // Calls locationSelf when neither fine nor coarse location is granted, and
        // askForLocationPermission otherwise; locationSelf then checks again through
        // PermissionUtil.
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            locationSelf();
        } else {
            askForLocationPermission();
        }
    }
    /**
     * Requests both location permissions together. The answer arrives in locationLauncher's
     * callback.
     */
    public   void   askForLocationPermission() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
        if  (PermissionUtil.checkPermission(getActivity(), perms))   {
            locationSelf();
        }  else   {
            locationLauncher.launch(perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,   grantResults);

        // Only request code 2 is handled, and only the first permission in the result is checked.
        if  (requestCode == 2) {
            if  (grantResults.length > 0
                    && grantResults[0]  ==   PackageManager.PERMISSION_GRANTED) {
                locationSelf();
            }
        }
    }

    /**
     * With permission, this enables the blue-dot layer if the map exists and pans to the last
     * known fix. The fused client may return null when no fix is cached, and that case leaves the
     * camera where it is. Without permission it goes back to askForLocationPermission.
     */
    public void locationSelf() {
        if  (PermissionUtil.checkLocationPermission(getActivity())){
            if(mGoogleMap!=null) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            providerClient
                    .getLastLocation()
                    .addOnSuccessListener(getActivity(), location -> {
                        if (location != null) {
                            mLocation=location;
                            updateToNewLocation(mLocation);
                        }
                    });
        }else {
            askForLocationPermission();
        }
    }
    /**
     * Detaches locationCallback from the fused client; providerClient must have been created in
     * onMapReady.
     */
    private void stopLocationUpdates() {
        providerClient.removeLocationUpdates(locationCallback);
    }
    @Override
    public void onLocationChanged(@NonNull Location location) {
        LogUtil.e("地图应用进入定位回调.....");
        if (location!= null) {
            mLocation = location;
            // The camera follows the phone only once per locate tap; later fixes only update
            // mLocation for the distance line.
            if(mMoveLocation) {
                updateToNewLocation(mLocation);
                mMoveLocation=false;
            }
            // One fix is enough here, so continuous updates through locationCallback are removed.
            providerClient.removeLocationUpdates(locationCallback);
        }else {
            LogUtil.e("地图应用定位失败.....");
        }
    }

    /**
     * Coordinate key "lat,lng" of the last lookup that was served or requested. Clearing it forces
     * the next lookup for the same point.
     */
    private String lastAddressLatLng="";
    /**
     * Gets the address for a point in three steps. It skips a point already shown with a non-empty
     * address, serves a cached address at once, or otherwise sends the coordinate to
     * urlProtrackAddress; handleAddress deals with the answer.
     */
    private void loadDataAddress(double lat,double lng) {
        Map<String, String> params = new HashMap<>();
        // Built with plain double-to-string, for example 22.5 and 114.05 give "22.5,114.05". The
        // same text is both the cache key and the request parameter.
        String latlng = lat+","+lng;
        // This check reads the field this.address, and from the next line on a local variable
        // shadows it.
        if(!TextUtils.isEmpty(address) && lastAddressLatLng.equals(latlng)) {
            return;
        }
        String address = AddressCache.get(latlng);
        if(!TextUtils.isEmpty(address)){
            Log.i(TAG,String.format("CacheHit:%s,%s",lat,lng));
            showAddress(address);
            lastAddressLatLng=latlng;
            return ;
        }
        params.put("latlng", latlng);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlProtrackAddress, params));
        // Recorded before the answer arrives, so a repeat call for the same point while address is
        // non-empty sends no second request.
        lastAddressLatLng=latlng;
    }

    /**
     * Poll state: -1 while paused, 0 when nothing has loaded since resume, otherwise the
     * wall-clock milliseconds at which a poll runnable last fired a load.
     */
    long lastLoadTime=0;
    private void loadDataTrack() {
        // Stops callbacks that arrive after the fragment has been paused, and a refresh before the
        // first device entry, which the track answer's line and marker build on.
        if(lastLoadTime==-1 || mDeviceEntrys.isEmpty())//activity关闭之后的回调
            return;
        // Restarts the visible countdown each time a request is sent, so the display follows the
        // real request time.
        startTimer();
        long deviceid = GpsApplication.getInstance().getAccInfo().getDeviceid();
        Map<String, String> params = new HashMap<>();
        // The id comes from the account info at call time, not from mDeviceEntry.
        params.put("deviceid", ItStringUtil.safeToString(deviceid));
        params.put("maptype", "GOOGLE");
        // Tagged so that the refresh tab and header taps can cancel this request before sending
        // another.
        mOkgoUtil.loadData(this, "loadDataTrack", new HttpPackageParams(Constants.Urls.urlDeviceTrack, params));

    }

    @Override
    public void onResponse(String json, Call call, Response response, HttpPackageParams httpPackage) {
        super.onResponse(json, call, response, httpPackage);
        hideProssDialog();
        // The fragment may have been detached while the request ran; the views and toasts below
        // need an activity.
        if(getActivity()==null){
            return;
        }
        if (HttpUtils.getResultByJson(json)!= 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(json),getActivity()));
            if(httpPackage.getUrl().equals(Constants.Urls.urlDeviceTrack)) {
                // A failed track answer still reschedules the poll, so a single server error does
                // not stop tracking.
                loadTrackAfters();
            }
            return ;
        }
        if(getActivity()==null)
            return;
        if(httpPackage.getUrl().equals(Constants.Urls.urlDeviceTrack)){
            DeviceAndGpsoneEntry deviceEntry= mGson.fromJson(json, DeviceAndGpsoneEntry.class);
            // The new entry is appended before the marker update, because upDataMarker reads the
            // last element.
            mDeviceEntrys.add(deviceEntry);
            upDataMarker();
            loadTrackAfters();
            // The list held at least the seed entry when the request was sent, because
            // loadDataTrack refuses to send while it is empty. That makes size - 2 the previous
            // position here.
            addLine(mDeviceEntrys.get(mDeviceEntrys.size() - 2),deviceEntry);
        }
        else if( httpPackage.getUrl().equals("https://maps.google.com/maps/api/geocode/json?language=en&sensor=true")){
           handleAddress("GOOGLE",json,httpPackage);
        }else   if( httpPackage.getUrl().equals(Constants.Urls.urlProtrackAddress)){
            handleAddress("BAIDU",json,httpPackage);
        }else if(httpPackage.getUrl().equals(Constants.Urls.urlQuicklySetGeoFence)){
            showShortToast(getString(R.string.success));
        }

    }

    /**
     * Parses an address answer, fills AddressCache on success, and switches providers: an empty
     * Google answer falls back to Baidu, and every tenth Baidu answer switches back to Google.
     */
    private void handleAddress(String maptype, String json, HttpPackageParams httpPackage) {
        String address = "";
        if (maptype.equals("BAIDU")) {
            address = CommonUtils.parseProtrackAddress(json);
            if(!TextUtils.isEmpty(address))
                AddressCache.put(httpPackage.getParams().get("latlng"),address);
            // For example, on the tenth Baidu answer 10 % 10 == 0, so the counter resets and
            // lastAddressLatLng is cleared, letting the next lookup of the same point go out
            // again.
            baiduGeoCount= baiduGeoCount+1;
            if(baiduGeoCount%10== 0) {
                geoCodingProvider = "GOOGLE";//10次定位就切换GOOGLE自动定位一次
                Log.i(TAG, "Change to Google GeoCoding");
                baiduGeoCount = 0;
                lastAddressLatLng ="";
            }
        } else{
            address = CommonUtils.parseGoogleAddress(json);
            if(TextUtils.isEmpty(address)){
                geoCodingProvider = "BAIDU";//一旦google地址解析失败,切换到百度反解析
                baiduGeoCount=0;
                // lastAddressLatLng still holds the "lat,lng" key of the failed lookup. It is
                // split back into numbers and cleared first, so loadDataAddress does not treat the
                // retry as a repeat.
                String latlngs[] = lastAddressLatLng.split(",");
                lastAddressLatLng ="";
                loadDataAddress(Double.parseDouble(latlngs[0]),Double.parseDouble(latlngs[1]));
                Log.i(TAG,"Change to Baidu GeoCoding");
            }else {
                AddressCache.put(httpPackage.getParams().get("latlng"),address);
            }
        }
        // An empty address still reaches showAddress, which records it but keeps the previous text
        // on screen.
        showAddress(address);
    }

    private void showAddress(String address) {
        // Stored even when empty, which makes the next loadDataAddress for the same point look
        // again.
        this.address=address;
        if(TextUtils.isEmpty(address))
            return;
        ((TextView)findView(R.id.tv_address)).setText(address);
        findView(R.id.tv_address).setVisibility(View.VISIBLE);
    }

    /**
     * Centres on the seed position at zoom 15; it needs mGoogleMap, so it only runs from
     * iniDeviceAndGpsone.
     */
    private void iniGZUi() {
        if(mDeviceEntry==null)return;
        LatLng tempLatlng = new LatLng(mDeviceEntry.getRecord().getLat(), mDeviceEntry.getRecord().getLng());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tempLatlng, 15));
    }

    /**
     * Redraws the marker from the newest history entry. It builds a multi-line status text for the
     * info window, picks the icon from the derived status, and pans only when the device leaves
     * the visible map.
     */
    private void upDataMarker() {
        if(mDeviceEntrys==null || mDeviceEntrys.size()==0)
            return;
        if(getActivity()==null)
            return;
        DeviceAndGpsoneEntry deviceEntry = mDeviceEntrys.get(mDeviceEntrys.size() - 1);
        // Copies the newest position into mDeviceEntry, so navigation, street view and the
        // geofence dialog use where the device is now, not the seed position.
        mDeviceEntry.getRecord().setLat( deviceEntry.getRecord().getLat());
        mDeviceEntry.getRecord().setLng( deviceEntry.getRecord().getLng());

        long servertime=deviceEntry.getRecord().getServertime();
        LatLng tempLatlng = new LatLng(deviceEntry.getRecord().getLat(), deviceEntry.getRecord().getLng());
        // Fires an address lookup for every marker update; repeats of the same point are filtered
        // inside loadDataAddress.
        loadDataAddress(tempLatlng.latitude,tempLatlng.longitude);
        StringBuffer strInfoBuffer = new StringBuffer();
        //状态
        int status = DeviceUtil.getStatus(deviceEntry.getRecord().getSystime(), deviceEntry.getRecord().getHearttime(), servertime, deviceEntry.getRecord().getSpeed(),
                mDeviceEntry.getRecord().getOverspeed(), deviceEntry.getRecord().isValidate(), deviceEntry.getRecord().getEngineidlestatus(),deviceEntry.getRecord().getIcontype());
        String statusInfo = DeviceUtil.getStatusInfoTxt(status, deviceEntry, getActivity());
        LogUtil.e(status+"----"+statusInfo);
        String strStatus = getString(R.string.status) + ":" + statusInfo;
        strInfoBuffer.append(strStatus);
        //时间
        strInfoBuffer.append("\n");
        String strTime = getString(R.string.time) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(deviceEntry.getRecord().getHearttime(), mActivity));
        strInfoBuffer.append(strTime);

        if (deviceEntry.getRecord().getAccstatus() == 1) {
            //发动机
            strInfoBuffer.append("\n");
            String strEngine = "ACC:" + getString(R.string.on);
            strInfoBuffer.append(strEngine);
            // Adds the time since the last ACC change, taken as server time minus acctime, except
            // when the status code is 1.
            if (deviceEntry.getRecord().getAcctime() > 0&&status!= 1) {
                String strAcc = "("+DateUtil.getTimeDescription(servertime-deviceEntry.getRecord().getAcctime(),getActivity())+")";
                strInfoBuffer.append(strAcc);
            }
        } else if (deviceEntry.getRecord().getAccstatus() == 0) {
            //发动机
            strInfoBuffer.append("\n");
            String strEngine = getString(R.string.engine) + ":" + getString(R.string.off);
            strInfoBuffer.append(strEngine);
            if (deviceEntry.getRecord().getAcctime() > 0&&status!= 1) {
                String strAcc = "("+DateUtil.getTimeDescription(servertime-deviceEntry.getRecord().getAcctime(),getActivity())+")";
                strInfoBuffer.append(strAcc);
            }
        }
        //电量
        if (!TextUtils.isEmpty(deviceEntry.getRecord().getBattery())) {
            strInfoBuffer.append("\n");
            String strBattery = this.getStrByResId(R.string.battery) + ":" + deviceEntry.getRecord().getBattery();
            strInfoBuffer.append(strBattery);
        }
        // Optional flags are gathered as ", X" pieces and joined on one line. A value of -1 means
        // the device did not report that flag.
        boolean hasOtherVal=false;
        StringBuilder strOther=new StringBuilder();
        if (deviceEntry.getRecord().getDefencestatus() != -1) {
            strOther.append(", ");
            if(deviceEntry.getRecord().getDefencestatus()==1) {
                strOther.append(getString(R.string.arming));
            }else {
                strOther.append(getString(R.string.disarming));
            }
            hasOtherVal=true;
        }
        if (deviceEntry.getRecord().getDoorstatus() != -1) {
            strOther.append(", ");
            if(deviceEntry.getRecord().getDoorstatus()==1) {
                strOther.append(getString(R.string.doorOpen));
            }else {
                strOther.append(getString(R.string.doorClosed));
            }
            hasOtherVal=true;
        }
        // Only the disabled state (0) is shown for oil or power cut; other reported values add
        // nothing.
        if (deviceEntry.getRecord().getOilpowerstatus() !=-1){
            if(deviceEntry.getRecord().getOilpowerstatus()==0){
                hasOtherVal=true;
                strOther.append(", ");
                strOther.append(getString(R.string.engineDisabled));
            }
        }
        if (deviceEntry.getRecord().getChargestatus() != -1) {
            strOther.append(", ");
            if(deviceEntry.getRecord().getChargestatus()==1) {
                strOther.append(getString(R.string.charging));
            }else {
                strOther.append(getString(R.string.notCharging));
            }
            hasOtherVal=true;
        }
        if(hasOtherVal){
            strInfoBuffer.append("\n");
            // Drops the leading ", " of the first piece. For example ", armed, door closed"
            // becomes "armed, door closed".
            strInfoBuffer.append(strOther.substring(2));
        }
        // Any value of 0.0 or above is printed with one decimal, for example 12.34 shows as
        // "12.3V".
        if (deviceEntry.getRecord().getExternalpower() >= 0.0) {
            strInfoBuffer.append("\n");
            strInfoBuffer.append(getString(R.string.exVoltage) + ":" + String.format("%.1fV", deviceEntry.getRecord().getExternalpower()));
        }
        //油量
        if (!TextUtils.isEmpty(deviceEntry.getRecord().getFuel())) {
            strInfoBuffer.append("\n");
            strInfoBuffer.append(this.getStrByResId(R.string.fuel) + ":");
            if (mActivity != null) {
                // A fuel value that contains "%" after its first character is printed as sent.
                // Otherwise it is parsed as a number and formatted as a volume, so non-numeric
                // text there would throw NumberFormatException.
                if (deviceEntry.getRecord().getFuel().indexOf("%") > 0) {
                    strInfoBuffer.append(deviceEntry.getRecord().getFuel());
                } else {
                    strInfoBuffer.append(CalculateUtil.getVolumeDisplay(mActivity, Double.parseDouble(deviceEntry.getRecord().getFuel())));
                    if(!TextUtils.isEmpty(deviceEntry.getRecord().getFuelpercentage())) {
                        strInfoBuffer.append("(");
                        strInfoBuffer.append(deviceEntry.getRecord().getFuelpercentage());
                        strInfoBuffer.append(")");
                    }
                }
                if(deviceEntry.getRecord().getFueltime()>0){
                    strInfoBuffer.append("(");
                    strInfoBuffer.append(DateUtil.getStringTimeByLong(deviceEntry.getRecord().getFueltime(),mActivity));
                    strInfoBuffer.append(")");
                }
            }
        }else if(!TextUtils.isEmpty(deviceEntry.getRecord().getFuelpercentage())){
            strInfoBuffer.append("\n");
            strInfoBuffer.append(this.getStrByResId(R.string.fuel) + ":");
            strInfoBuffer.append(deviceEntry.getRecord().getFuelpercentage());
            if(deviceEntry.getRecord().getFueltime()>0){
                strInfoBuffer.append("(");
                strInfoBuffer.append(DateUtil.getStringTimeByLong(deviceEntry.getRecord().getFueltime(),mActivity));
                strInfoBuffer.append(")");
            }
        }
        //温度
        if (!TextUtils.isEmpty(deviceEntry.getRecord().getTemperature())) {
            strInfoBuffer.append("\n");
            // The temperature string must be numeric, since it is parsed with Double.parseDouble
            // before unit formatting.
            strInfoBuffer.append(this.getStrByResId(R.string.temperature) + ":" + CalculateUtil.getTemperatureUnitDisplay(getActivity(), Double.parseDouble(deviceEntry.getRecord().getTemperature())));
            if(deviceEntry.getRecord().getTemperaturetime()>0){
                strInfoBuffer.append("(");
                strInfoBuffer.append(DateUtil.getStringTimeByLong(deviceEntry.getRecord().getTemperaturetime(),mActivity));
                strInfoBuffer.append(")");
            }
        }
        // The distance line appears only after the phone has reported a location.
        if( mLocation!=null) {
            strInfoBuffer.append("\n");
            double childmeter = CommonUtils.getDistance(mLocation.getLatitude(), mLocation.getLongitude(), tempLatlng.latitude, tempLatlng.longitude);
            String childDistance = getString(R.string.distance) + ":"+ CalculateUtil.getMileageDisplay(getActivity(), childmeter);
            strInfoBuffer.append(childDistance);
        }
        // The marker is created once with the first text, and every later call updates this same
        // marker in place.
        if (mMarker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.infoWindowAnchor(0.5f, 0.5f);
            markerOption.position(tempLatlng);
            markerOption.title(strInfoBuffer.toString());
            mMarker = mGoogleMap.addMarker(markerOption);
            mMarker.showInfoWindow();
        }
        //更新marker
        int markerRes=MarkerIconUtil .getMarkerImgId(status,mDeviceEntry.getRecord().getIcontype(),deviceEntry.getRecord().getAccstatus(),deviceEntry.getRecord().getEngineidlestatus());
        mMarker.setIcon( BitmapDescriptorFactory.fromResource(markerRes));
        // Icons that do not turn with heading stand upright and are anchored at their bottom
        // centre, like a pin. Rotating icons turn by course and are anchored at their centre so
        // they spin in place.
        if (!MarkerIconUtil. deviceIconNeedRotateOnMap(mDeviceEntry.getRecord().getIcontype(),markerRes)) {
            mMarker.setRotation(0);
            mMarker.setAnchor(0.5f, 1);
        }else {
            mMarker.setRotation(deviceEntry.getRecord().getCourse());
            mMarker.setAnchor(0.5f, 0.5f);
        }

        mMarker.setPosition( tempLatlng);
        mMarker.setTitle(strInfoBuffer.toString());
        // An open info window shows a snapshot of the old title, so it is shown again to pick up
        // the new text.
        if(mMarker.isInfoWindowShown()){
            mMarker.showInfoWindow();
        }
        // Leaves the user's pan and zoom alone while the device is still on screen.
        if (!mGoogleMap.getProjection().getVisibleRegion().latLngBounds.contains(tempLatlng))
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(tempLatlng));

    }

    /**
     * Draws one two-point segment per update, so the trail builds up over the life of the screen.
     * A segment is red when the new speed is above the device's overspeed limit and green
     * otherwise, at width 6.
     */
    private void addLine(DeviceAndGpsoneEntry lastData, DeviceAndGpsoneEntry curData) {
        PolylineOptions polylineOpt = new PolylineOptions();
        LatLng lastLatLng = new LatLng(lastData.getRecord().getLat(), lastData.getRecord().getLng());
        LatLng nowLatLng = new LatLng(curData.getRecord().getLat(), curData.getRecord().getLng());
        polylineOpt.add(lastLatLng);
        polylineOpt.add(nowLatLng);
        if(getActivity()==null)
            return;
        if(curData.getRecord().getSpeed()>mDeviceEntry.getRecord().getOverspeed()) {
            polylineOpt.color(ContextCompat.getColor(requireActivity(), R.color.red));
        }else {
            polylineOpt.color(ContextCompat.getColor(requireActivity(), R.color.green));
        }
        polylineOpt.width(6);
        mGoogleMap.addPolyline(polylineOpt);

    }
    /**
     * Schedules one poll trackingInterval seconds from now on the title view's handler. Several
     * scheduled runnables can be pending at once, for example from onResume and from a track
     * answer, and the time check inside drops extras.
     */
    void  loadTrackAfters(){
        if(trackingInterval<2)
            return;
        mTabsTitleTv.postDelayed(new Runnable(){
            @Override
            public void run() {
                long timeStamp = System.currentTimeMillis();
                 if(lastLoadTime==-1){//当前Activity关闭之后不在回调
                     return;
                 }else if (lastLoadTime!=0&&timeStamp-lastLoadTime<=trackingInterval*1000){
                    return;
                }
                // Only loads fired from here update the timestamp; manual reloads from onClick
                // leave it unchanged.
                lastLoadTime=timeStamp;
                loadDataTrack();
            }
        },trackingInterval*1000);
    }

    /**
     * Asks for confirmation with the device name filled into the prompt, and sends the geofence
     * request only on confirm. The device id is captured when the dialog is built.
     */
    private  void  quicklySetGeoFence(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final long deviceid = mDeviceEntry.getRecord().getDeviceid();
        builder.setMessage(String.format(getStrByResId(R.string.quickNewFenceTipsAndroid), mDeviceEntry.getRecord().getDevicename()));
        builder.setTitle(getStrByResId(R.string.confirm));

        builder.setPositiveButton(getStrByResId(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryQuickSetGeoFence(deviceid);
                    }
                });

        builder.setNegativeButton(getStrByResId(R.string.cancel),   new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Sends a fixed radius value of 300 and the local time-zone offset in minutes. The progress
     * dialog shown here is hidden in onResponse, and success is reported there with a toast.
     */
    private void queryQuickSetGeoFence( long deviceid) {
        mProssDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", ""+deviceid);
        params.put("radius", "300");
        params.put("tzOffset", ""+(DateUtil.getTimeZoneMinutes()));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlQuicklySetGeoFence, params));

    }
    /**
     * Hands the device's current coordinates to the Maps app's turn-by-turn intent. The intent is
     * bound to the Maps package, so when that app is missing the user is sent to its store page
     * instead.
     */
    private void toNavigation() {
        if(!CommonUtils.checkGoogleMapExist(getActivity())){
            showAppGoogleMapsInMarket();
            return;
        }

        String loc = String.valueOf(mDeviceEntry.getRecord().getLat()) + "," + String.valueOf(mDeviceEntry.getRecord().getLng());
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" +loc);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivitySafely(mapIntent);

    }

  private void toStreetViewPage (){
      if(!CommonUtils.checkGoogleMapExist(getActivity())){
          showAppGoogleMapsInMarket();
          return;
      }

      // "cbll" passes the point as latitude,longitude to the Maps street view URI, for example
      // "google.streetview:cbll=22.5,114.05".
      String mode = "cbll";
      String loc = String.valueOf(mDeviceEntry.getRecord().getLat()) + "," + String.valueOf(mDeviceEntry.getRecord().getLng());
      Uri gmmIntentUri = Uri.parse("google.streetview:" + mode + "=" +loc);
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
      mapIntent.setPackage("com.google.android.apps.maps");
      startActivitySafely(mapIntent);
  }

  public   void   showAppGoogleMapsInMarket (){
      showShortToast(getStrByResId(R.string.uninstallgooglemaptip));
      CommonUtils.showAppInMarket(getActivity(),"com.google.android.apps.maps");

  }

    /**
     * Opens the command screen for the device; the id passes through RecordBean's int field, so
     * only its low 32 bits reach the next screen.
     */
    private void   toCommandPage(){
        long deviceid = mDeviceEntry.getRecord().getDeviceid();
        String devicename = mDeviceEntry.getRecord().getDevicename();
        DeviceAndGpsoneEntry.RecordBean deviceAndGpsone = new DeviceAndGpsoneEntry.RecordBean();
        deviceAndGpsone.setDeviceid((int) deviceid);
        deviceAndGpsone.setDevicename(devicename);
        Intent intent = new Intent(mActivity, DeviceCmdActivity.class);
        intent.putExtra("deviceid",deviceAndGpsone.getDeviceid());
        intent.putExtra("devicename",devicename);
        startActivitySafely(intent);

    }
    /**
     * Loads the newest entry's vehicle picture into the header icon and makes the icon visible.
     */
    private void updateDeviceImage() {
        ImageView headerIv= (ImageView) findView(R.id.iv_header);
        DeviceAndGpsoneEntry deviceAndGpsoneEntry;
        deviceAndGpsoneEntry = mDeviceEntrys.get(mDeviceEntrys.size() - 1);
        if (deviceAndGpsoneEntry != null) {
            ImageLoader.getInstance().displayImage(ItStringUtil.safeToString(deviceAndGpsoneEntry.getRecord().getVehiclepicture()), headerIv,
                    ImageOptions.getHeaderOptions(20));
            headerIv.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the seconds left until the next poll once per second. When the poll is off, meaning an
     * interval below 2 s, it shows a fixed refresh-off text instead.
     */
    class RefreshCountDownTimer extends CountDownTimer {
        private TextView tv;
        private Context context;
        private long refreshInterval;
        public RefreshCountDownTimer(Context ctx,  TextView tv, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.tv = tv;
            this.context = ctx;
            // The countdown label becomes visible as soon as the first timer is built.
            tv.setVisibility(View.VISIBLE);
            refreshInterval = millisInFuture;
            if((refreshInterval<2000)&&ctx!=null)
                tv.setText(context.getResources().getString(R.string.refreshClose));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(context==null)
                return;

            if((refreshInterval<2000))
                tv.setText(context.getResources().getString(R.string.refreshClose));
            else{
                // Rounds up to whole seconds: 9001 ms shows 10 and 9000 ms shows 9, so the label
                // never reads 0 while time is left.
                int second= (int) ((millisUntilFinished+999)/1000);
                tv.setText(String.format(context.getResources().getString(R.string.refreshTime), ""+second));
            }
        }

        @Override
        public void onFinish() {
        }
    }
}
