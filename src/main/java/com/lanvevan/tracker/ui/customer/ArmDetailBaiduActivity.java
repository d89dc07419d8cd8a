/*
 * Shows one alarm on a Baidu map. The alarm id comes from the intent, and the alarm's details are
 * requested from the server with map type BAIDU. When the reply parses, the map is centred on the
 * alarm, a marker is placed there, the position is reverse-geocoded into the address line, and an
 * info window lists device name, alarm type, GPS and receive times, and type-specific extras. Taps
 * on the map or the marker flip isShowInfoWindow to hide or show that window. Because the window
 * is positioned in screen pixels, it is redrawn after the map loads and after every map move or
 * zoom finishes. The MapView follows the activity's resume, pause and destroy, and the geocoder is
 * destroyed with it.
 */
package com.lanvevan.tracker.ui.customer;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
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
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.ArmDetailEntry;
import com.lanvevan.tracker.model.GoogleAddressEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class ArmDetailBaiduActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "--ArmDetailBaiduActivity--";
    private MapView mapview;
    private BaiduMap baiduMap;
    private GeoCoder mSearch = null;
    /**
     * Zoom level applied each time the map is centred on the alarm.
     */
    private float mCurrentZoom = 17;
    private Marker mMarker = null;
    private long mArmId;
    private InfoWindow mInfoWindow;
    private View mInfoWindowView;
    /**
     * Starts true, so the window appears once data arrives; map and marker taps flip it.
     */
    private boolean isShowInfoWindow = true;
    /**
     * Null until the alarmDetail reply is parsed; updateMarker and showInfoWindow do nothing while
     * it is null or has no record.
     */
    private ArmDetailEntry entry = null;
    private TextView tvAddress;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_arm_detial_baidu);
        // A missing extra yields 0, which is treated as having no alarm to show.
        mArmId = getIntent().getLongExtra("id", 0);
        if (mArmId == 0) {
            finish();
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getString(R.string.arm_detail_title));
        findViewById(R.id.map_weixing_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_up_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_down_iv).setOnClickListener(this);
        tvAddress = ((TextView) findViewById(R.id.tv_address));
        initializeBaiduMap();
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(geoCoderListener);
        // Inflated once and reused for every InfoWindow, so the ViewHolder cached in its tag stays
        // valid.
        if (mInfoWindowView == null) {
            mInfoWindowView = LayoutInflater.from(this).inflate(R.layout.view_marker, null);
        }
        // Sent last so that the map, geocoder and info-window view exist when the reply is
        // handled.
        queryAlarmDetailData();
    }

    private void initializeBaiduMap() {
        // Setup runs only on the first call; later calls keep the existing map and its listeners.
        if (baiduMap == null) {
            mapview = (MapView) findViewById(R.id.baidumap_alarmdetail);
            mapview.showZoomControls(false);
            baiduMap = mapview.getMap();
            UiSettings us = baiduMap.getUiSettings();
            us.setAllGesturesEnabled(true);
            us.setCompassEnabled(false);
            us.setRotateGesturesEnabled(false);
            us.setZoomGesturesEnabled(true);
            us.setOverlookingGesturesEnabled(false);
            us.setScrollGesturesEnabled(true);
            baiduMap.setMyLocationEnabled(true);
            baiduMap.setOnMarkerClickListener(markerListener);
            baiduMap.setOnMapClickListener(mapClickListener);
            baiduMap.setOnMapLoadedCallback(mapLoadedCallback);
            baiduMap.setOnMapStatusChangeListener(statusListener);
        }
    }

    private void queryAlarmDetailData() {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        // The id is sent as a decimal string, and maptype asks for coordinates suited to the Baidu
        // map.
        params.put("alarmid", mArmId + "");
        params.put("maptype", "BAIDU");
        mOkgoUtil.loadData(ArmDetailBaiduActivity.this, new HttpPackageParams("https://api.gps-service.example/App2Service?method=alarmDetail", params));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapview != null) {
            mapview.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The map is paused before super.onPause, the reverse of onResume, where super runs first.
        if (mapview != null) {
            mapview.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The geocoder and the map are released before the base class tears down.
        if (mSearch != null) {
            mSearch.destroy();
        }
        if (mapview != null) {
            mapview.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams packageParams) {
        super.onResponse(result, call, response, packageParams);
        hideProssDialog();
        // A non-zero result code is shown as an error toast; only code 0 is matched against the
        // request URL.
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), ArmDetailBaiduActivity.this));
        } else {
            if (packageParams.getUrl().equals("https://api.gps-service.example/App2Service?method=alarmDetail")) {
                entry = mGson.fromJson(result, ArmDetailEntry.class);
                if (entry != null && entry.getRecord() != null) {
                    // The marker is drawn only if the map was set up in iniView.
                    if (baiduMap != null) {
                        updateMarker();
                    }
                }
            }else if (packageParams.getUrl().equals("http://maps.google.com/maps/api/geocode/json?language=en&sensor=true")) {
                GoogleAddressEntry Entry = mGson.fromJson(result, GoogleAddressEntry.class);
                // Only the first result's formatted address is used; a null or empty result list
                // leaves the address text unchanged.
                if (Entry != null && Entry.getResults() != null
                        && Entry.getResults().size() > 0) {
                    ((TextView) findViewById(R.id.tv_address)).setText(ItStringUtil.safeToString(Entry.getResults().get(0).getFormatted_address()));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (baiduMap != null) {
            switch (v.getId()) {
                case R.id.map_weixing_iv:
                    // The button's selected state doubles as the map-type flag: the first tap
                    // selects it and shows satellite, the next tap shows the normal map.
                    v.setSelected(!v.isSelected());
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
                default:
                    break;
            }
        }
    }

    private void updateMarker() {
        if (entry != null && entry.getRecord() != null) {
            LatLng position = new LatLng(entry.getRecord().getLat(), entry.getRecord().getLng());
            // The lookup runs asynchronously; its answer reaches geoCoderListener, which writes
            // the address into tvAddress.
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(position));
            MapStatus mMapStatus = new MapStatus.Builder().target(position).zoom(mCurrentZoom).build();
            MapStatusUpdate newMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            // A duration of 1 ms moves the camera almost at once.
            baiduMap.animateMapStatus(newMapStatusUpdate, 1);
            // The marker is created on the first update only; later updates reuse it and move it.
            if (mMarker == null) {
                MarkerOptions mMarkerOptions = new MarkerOptions();
                mMarkerOptions.position(position);
                mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.arm_detail_icon));
                mMarker = (Marker) baiduMap.addOverlay(mMarkerOptions);
            }
            // Anchor (0.5, 1) puts the bottom centre of the icon on the alarm position.
            mMarker.setAnchor(0.5f, 1f);
            mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.arm_detail_icon));
            mMarker.setPosition(position);
            // The window is shown here whatever the value of isShowInfoWindow.
            showInfoWindow();
        }
    }

    /**
     * Holds the content TextView so it is looked up only once and then kept in the view's tag.
     */
    private class ViewHolder {
        TextView tvContent;
    }

    protected void createInfoWindowOverlay() {
        // Only the first call creates the holder; later calls read it back from the tag.
        if (mInfoWindowView.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvContent = (TextView) mInfoWindowView.findViewById(R.id.marker_content);
            mInfoWindowView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) mInfoWindowView.getTag();
        StringBuffer sb = new StringBuffer();
        sb.append(ItStringUtil.safeToString(entry.getRecord().getDevicename()) + "\n");
        sb.append(getString(R.string.arm_detail_type) + ItStringUtil.safeToString(getString(MarkerIconUtil.getArmTxtIdByType(entry.getRecord().getAlarmtype()))) + "\n");
        sb.append(getString(R.string.arm_detail_gpstime) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getRecord().getGpstime())) + "\n");
        sb.append(getString(R.string.arm_detail_armtime) + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getRecord().getReceivetime())));
        // For alarm types 5 and 6, a non-empty extra is added after the arm_detail_name label.
        if ((entry.getRecord().getAlarmtype() == 5 || entry.getRecord().getAlarmtype() == 6) && !ItStringUtil.isEmpty(entry.getRecord().getExtra())) {
            sb.append("\n");
            sb.append(getString(R.string.arm_detail_name) + ItStringUtil.safeToString(entry.getRecord().getExtra()));
        }
        // For type 7, the speed is followed by the extra shown as a limit, for example speed 80
        // and extra 60 give "80km/h(>60km/h)".
        if (entry.getRecord().getAlarmtype() == 7) {
            sb.append("\n");
            sb.append(getString(R.string.arm_detail_speed) + ItStringUtil.safeToString(entry.getRecord().getSpeed()) + "km/h(>" + entry.getRecord().getExtra() + "km/h)");
        }
        viewHolder.tvContent.setText(sb.toString());
    }

    private void showInfoWindow() {
        if (entry != null && entry.getRecord() != null) {
            LatLng position = new LatLng(entry.getRecord().getLat(), entry.getRecord().getLng());
            Projection projection = baiduMap.getProjection();
            // Before the map is ready the projection can be null and nothing is shown;
            // mapLoadedCallback calls this again once the map has loaded.
            if (projection != null) {
                Point point = projection.toScreenLocation(position);
                // Moving the point 47 pixels up the screen and converting it back gives a
                // coordinate above the alarm whose distance depends on the zoom, which is why
                // statusListener redraws the window after each change.
                point.y -= 47;
                LatLng llInfo = projection.fromScreenLocation(point);
                createInfoWindowOverlay();
                // The vertical offset is 0 because the shift is already built into llInfo.
                mInfoWindow = new InfoWindow(mInfoWindowView, llInfo, 0);
                baiduMap.showInfoWindow(mInfoWindow);
            }
        }
    }

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // A null or failed lookup leaves the previous address text in place.
            if ((result == null) || (result.error != SearchResult.ERRORNO.NO_ERROR)) {
                return;
            }

            tvAddress.setText(result.getAddress());
        }
    };

    private void changeInfoWindowShowStatus() {
        // Each call flips the flag; hiding uses the map's hideInfoWindow, and showing rebuilds the
        // window at the current position.
        if (isShowInfoWindow) {
            isShowInfoWindow = false;
            baiduMap.hideInfoWindow();
        } else {
            isShowInfoWindow = true;
            showInfoWindow();
        }
    }

    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            changeInfoWindowShowStatus();
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            // POI taps do not toggle the info window.
            return false;
        }
    };

    BaiduMap.OnMarkerClickListener markerListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Tapping the marker toggles the window just as a map tap does; returning false does
            // not mark the tap as consumed.
            changeInfoWindowShowStatus();
            return false;
        }
    };

    BaiduMap.OnMapLoadedCallback mapLoadedCallback = new BaiduMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            // Redrawn once the map has loaded, since earlier attempts may have found no
            // projection.
            if (isShowInfoWindow) {
                showInfoWindow();
            }
        }
    };

    BaiduMap.OnMapStatusChangeListener statusListener = new BaiduMap.OnMapStatusChangeListener() {

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // Runs after each pan or zoom ends, so the pixel offset is recomputed for the new
            // scale.
            if (isShowInfoWindow) {
                showInfoWindow();
            }
        }
    };
}
