/*
 * Shows one device's trip between two times on a Google map: the route colored by speed, start and
 * end markers, and markers where the device stood still, with an address added when a marker is
 * tapped. onCreate reads the device id, time window and mileage from the intent extras, requests
 * the device info and starts loading the map. The trip query starts only when both the device info
 * response and the map are there, whichever of the two comes second. Trip points arrive in pages
 * that handleTripData appends to mGpsData, asking for more until a short page ends the series;
 * then markers, colored polylines and camera bounds are drawn. Addresses come from AddressCache or
 * from an address request whose response onResponse matches back to the tapped marker.
 */
package com.lanvevan.tracker.ui.Device;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CustomPlayBackEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.PlayBackEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.AddressCache;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.SettingsUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Acts both as the map-ready callback and as the receiver of all its HTTP responses through the
 * onResponse override.
 */
public class TripMapActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Stays null until onMapReady; onResponse checks it to decide whether it should start the trip
     * query itself.
     */
    private GoogleMap mGoogleMap = null;
    /**
     * Set from the device info response; its record gives the first camera position and the
     * overspeed threshold used for line colors.
     */
    public DeviceAndGpsoneEntry mDeviceEntry = null;
    /**
     * Gathers the accepted points of every page in order; created in initView during onCreate.
     */
    private LinkedList<CustomPlayBackEntry> mGpsData = null;
    private TileOverlay tileOverlay;
    /**
     * Read from the extras and only displayed in the mileage label.
     */
    private double totalMileage = 0.00;
    /**
     * Set once any page had a non-empty record, so a later empty page does not show the no-record
     * toast.
     */
    private boolean hadGpsData = false;
    private final static String TAG = "TripMapActivity";

    /**
     * Trip window in milliseconds; endTime stays the end of every paged request.
     */
    private long startTime = 0, endTime = 0;
    private int deviceId = 0;
    /**
     * Snippet tag put on start, end and stop markers; the click listener handles only markers
     * carrying it.
     */
    private final static String MARKER_TYPE = "#STOP#";
    /**
     * In seconds; multiplied by 1000 before it is compared with millisecond gaps between points.
     */
    private final int ParkingTime = 3 * 60;
    /**
     * Last tapped tagged marker, kept so a late address response can update its title.
     */
    private static Marker stopMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras the id, window and mileage all stay 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getInt("deviceid");
            startTime = bundle.getLong("starttime");
            endTime = bundle.getLong("endtime");
            totalMileage = bundle.getDouble("summileage");
        }
        Log.i(TAG, "onCreate: " + deviceId);
        queryDeviceIniInfo();
        initView();
    }

    public void initView() {
        setContentView(R.layout.activity_trip_map);
        TextView txt = (TextView) findViewById(R.id.tabs_title);
        txt.setText("trip");
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_trip);
        if (mapFragment != null) {
            // onMapReady runs later, once the map is available.
            mapFragment.getMapAsync(this);
        }
        String sumText = "";
        TextView tv_mileage = (TextView) findViewById(R.id.tv_total_mileage);
        sumText = getStrByResId(R.string.sumMileage) + ":" + CalculateUtil.getMileageDisplay(this, totalMileage);
        tv_mileage.setText(sumText);
        tv_mileage.setVisibility(View.VISIBLE);
        mGpsData = new LinkedList<CustomPlayBackEntry>();
    }

    private void queryDeviceIniInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", ItStringUtil.safeToString(deviceId));
        params.put("maptype", "GOOGLE");
        mProssDialog.show();
        HttpPackageParams httpParam = new HttpPackageParams(Constants.Urls.urlDeviceAndGpsone, params);
        // Sent without a tag; onResponse recognizes this answer by its URL.
        mOkgoUtil.loadData(this, httpParam);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = googleMap;
        UiSettings uiSettings = mGoogleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        // getInfoWindow returns a complete view, so the map uses it as the whole window and does
        // not consult getInfoContents; both show the title, which for stop markers holds several
        // lines.
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                View view = LayoutInflater.from(TripMapActivity.this).inflate(R.layout.view_marker, null);
                final TextView textView = (TextView) view.findViewById(R.id.marker_content);
                textView.setText(arg0.getTitle());
                return view;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                final View view = LayoutInflater.from(TripMapActivity.this).inflate(R.layout.view_marker, null);
                final TextView textView = (TextView) view.findViewById(R.id.marker_content);
                textView.setText(arg0.getTitle());
                return view;
            }
        });

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only tagged markers get the toggle and the address lookup.
                if (MARKER_TYPE.equals(marker.getSnippet())) {
                    stopMarker = marker;
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    } else {
                        // Returns the cached address, or null after issuing a lookup request. In
                        // that case the answer adds the address (onResponse).
                        String address = loadDataAddress(marker.getPosition().latitude, marker.getPosition().longitude);
                        String title = marker.getTitle();
                        // With a null address the title is returned unchanged; onResponse adds the
                        // address once it arrives.
                        marker.setTitle(handleStopMarkerInfo(title, address));
                        marker.showInfoWindow();
                    }
                    // Returning true consumes the tap, so the map skips its default centering and
                    // info window handling.
                    return true;
                }
                // Untagged markers keep the map's default tap behavior.
                return false;
            }
        });

        // The device info arrived before the map, so the trip query starts here.
        if (mDeviceEntry != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mDeviceEntry.getRecord().getLat(),
                    mDeviceEntry.getRecord().getLng()), 15));
            queryTripData(startTime, endTime);
        }

        // The topographic overlay is added hidden; MapUtil.showMap receives it, or null when the
        // flag is off.
        if (Constants.Config.isNordicGPSMap) {
            TileProvider tileProvider = MapUtil.getNorskTopokartTileProvider();
            tileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).zIndex(1f));
            if (tileOverlay != null) {
                tileOverlay.setVisible(false);
            }
        }
        MapUtil.showMap(SettingsUtil.getChoseGoogleMapType(mShareData), mGoogleMap, tileOverlay);
        MapUtil.setMapColorScheme(mShareData, mGoogleMap);
    }

    private void queryTripData(long startTime, long endTime) {
        // Seven days is 604,800,000 ms; the extra 1 ms lets a window of exactly one week pass.
        if ((endTime - startTime) > (7 * 24 * 60 * 60 * 1000 + 1)) {
            showShortToast(getStrByResId(R.string.maxTimeOneWeek));
            return;
        }
        final String url = Constants.Urls.urlPlayBack;
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", "" + deviceId);
        params.put("maptype", "GOOGLE");
        // Both ends are widened by one second, e.g. a start of 50,000 ms is sent as 49,000.
        params.put("begintime", "" + (startTime - 1000));
        params.put("endtime", "" + (endTime + 1000));
        mProssDialog.show();
        HttpPackageParams httpParam = new HttpPackageParams(url, params);
        mOkgoUtil.loadData(this, "queryPlaybackData", httpParam);
    }

    @Override
    public void onResponse(String json, Call call, Response response, HttpPackageParams httpParam) {
        super.onResponse(json, call, response, httpParam);
        hideProssDialog();
        // Any non-zero result only shows an error toast; during paging this stops further pages
        // and nothing is drawn.
        if (HttpUtils.getResultByJson(json) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(json), this));
            return;
        }
        // Responses are told apart by the URL they were sent to.
        if (httpParam.getUrl().equals(Constants.Urls.urlPlayBack)) {
            handleTripData(json);
        } else if (httpParam.getUrl().equals(Constants.Urls.urlDeviceAndGpsone)) {
            mDeviceEntry = mGson.fromJson(json, DeviceAndGpsoneEntry.class);
            // The map is already ready, so this path starts the trip query; otherwise onMapReady
            // does.
            if (mGoogleMap != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mDeviceEntry.getRecord().getLat(),
                        mDeviceEntry.getRecord().getLng()), 15));
                queryTripData(startTime, endTime);
            }
        } else if (httpParam.getUrl().equals(Constants.Urls.urlProtrackAddress)) {
            // The address is added to the last tapped marker's info only if it was asked for that
            // marker's position.
            String address = CommonUtils.parseProtrackAddress(json);
            if (!TextUtils.isEmpty(address)) {
                // The key the request was sent with, in the same lat,lng text form used when
                // matching the marker.
                String latlng = httpParam.getParams().get("latlng");
                AddressCache.put(latlng, address);
                // If another marker has been tapped since, the answer for the earlier one is only
                // cached.
                if (stopMarker != null && (stopMarker.getPosition().latitude + "," + stopMarker.getPosition().longitude).equals(latlng)) {
                    stopMarker.setTitle(handleStopMarkerInfo(stopMarker.getTitle(), address));
                    if (stopMarker.isInfoWindowShown()) {
                        // Showing the window again redraws it with the new title.
                        stopMarker.showInfoWindow();
                    }
                }
            }
        }
    }

    private void handleTripData(String json) {
        PlayBackEntry entry = mGson.fromJson(json, PlayBackEntry.class);
        if (entry != null && entry.getRecord() != null && !entry.getRecord().isEmpty()) {
            // Points are separated by semicolons, each as lng,lat,time,speed,heading, the order
            // parsed below.
            String[] datas = entry.getRecord().split(";");

            hadGpsData = true;
            for (int i = 0; i < datas.length; i++) {
                String[] points = datas[i].split(",");
                // An entry without exactly five fields is skipped.
                if (points.length != 5) {
                    continue;
                }
                // Only interior points of a page go through the drift filter on the speed field,
                // so each page's first and last points are kept.
                if (0 < i && i < datas.length - 1
                        && CalculateUtil.needDriftFilter(mShareData, ItStringUtil.safeToInt(points[3]))) {
                    continue;
                }
                CustomPlayBackEntry point = new CustomPlayBackEntry();
                point.setLng(ItStringUtil.nullToDouble(points[0]));
                point.setLat(ItStringUtil.nullToDouble(points[1]));
                point.setTime(ItStringUtil.safeToLong(points[2]));
                point.setHangxiang(ItStringUtil.safeToInt(points[4]));
                point.setSpeed(ItStringUtil.nullToDouble(points[3]));
                mGpsData.add(point);
            }
            // The page size counts raw entries, including ones skipped above.
            int lenght = datas.length;
            // With 1000 or more entries the next request runs from the last kept point's time to
            // the original end; fewer entries mean the series is complete.
            if (lenght >= 1000) {
                // a full page was returned, continue from the last received point
                CustomPlayBackEntry entryTime = mGpsData.get(mGpsData.size() - 1);
                long endTime = entryTime.getTime();
                queryTripData(endTime, this.endTime);
            } else {
                // Drawing happens once, after the final page.
                if (!mGpsData.isEmpty()) {
                    addMarkerOfStart();
                    addMarkerOfEnd();
                    preDrawLineAndStayMarker();
                    setMapBounds();
                }
            }
        } else {
            // The toast appears only if no earlier page brought data.
            if (!hadGpsData) {
                showShortToast(getStrByResId(R.string.noGpsRecord));
            }
        }
    }

    private void setMapBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < mGpsData.size(); i++) {
            CustomPlayBackEntry position = mGpsData.get(i);
            builder.include(new LatLng(position.getLat(), position.getLng()));
        }
        LatLngBounds bounds = builder.build();
        // The 120 px padding keeps edge markers away from the map border.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120));
    }

    private void addMarkerOfStart() {
        MarkerOptions options = new MarkerOptions();
        if (mGpsData == null || mGpsData.isEmpty()) {
            return;
        }
        CustomPlayBackEntry startEntry = mGpsData.getFirst();
        if (startEntry == null) {
            return;
        }
        options.position(new LatLng(startEntry.getLat(), startEntry.getLng()));
        options.title(getString(R.string.startPosition));
        // Anchoring at the bottom center puts the pin tip on the point.
        options.anchor(0.5F, 1.0F);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_icon_start));
        // The tag makes the start marker respond to taps with the address lookup.
        options.snippet(MARKER_TYPE);
        mGoogleMap.addMarker(options);
    }

    private void addMarkerOfEnd() {
        MarkerOptions options = new MarkerOptions();
        // Reached only after handleTripData checked that mGpsData is not empty.
        CustomPlayBackEntry endEntry = mGpsData.getLast();
        if (endEntry == null) {
            return;
        }
        options.position(new LatLng(endEntry.getLat(), endEntry.getLng()));
        options.title(getString(R.string.endPosition));
        options.anchor(0.5F, 1.0F);
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_icon_end));
        options.snippet(MARKER_TYPE);
        mGoogleMap.addMarker(options);
    }

    private void preDrawLineAndStayMarker() {
        if (mGpsData != null) {
            Log.i("TripMapActivity", "mGpsData:" + mGpsData.size());
            PolylineOptions options = new PolylineOptions();
            boolean lineIsDraw = true;
            CustomPlayBackEntry lastEntry = null;
            TextureStyle textureStyle = TextureStyle.newBuilder(BitmapDescriptorFactory
                    .fromResource(R.drawable.map_arrow)).build();

            // Without device info the threshold stays 0, so any positive speed draws in the
            // overspeed color.
            int overSpeed = 0;
            if (mDeviceEntry != null)
                overSpeed = mDeviceEntry.getRecord().getOverspeed();
            int lineColor = ContextCompat.getColor(this, R.color.move_color);
            StyleSpan colorSpan;
            for (CustomPlayBackEntry busStation : mGpsData) {
                // The first point opens the line in the move color, then lineColor takes that
                // point's own color for comparison with the next point.
                if (lastEntry == null) {
                    colorSpan = new StyleSpan(StrokeStyle.colorBuilder(lineColor).stamp(textureStyle).build());
                    options.add(new LatLng(busStation.getLat(), busStation.getLng())).addSpan(colorSpan).width(20);
                    lineColor = getGpsLineColor(overSpeed, busStation.getSpeed());
                } else {
                    // A filtered point is skipped before lastEntry is updated, so stop gaps are
                    // measured from the previous kept point.
                    if (CalculateUtil.needDriftFilter(mShareData, busStation.getSpeed())) {
                        continue;
                    }

                    int currentColor = getGpsLineColor(overSpeed, busStation.getSpeed());
                    // E.g. threshold 80 and speeds 60 then 90: at 90 the point closes the old
                    // line, which is drawn, and starts a new line so both segments meet there.
                    if (currentColor != lineColor) {
                        // close the current segment and start a new one in the new color
                        colorSpan = new StyleSpan(StrokeStyle.colorBuilder(lineColor).stamp(textureStyle).build());
                        options.add(new LatLng(busStation.getLat(), busStation.getLng())).addSpan(colorSpan).width(20);
                        mGoogleMap.addPolyline(options);
                        options = new PolylineOptions();
                        colorSpan = new StyleSpan(StrokeStyle.colorBuilder(currentColor).stamp(textureStyle).build());
                        options.add(new LatLng(busStation.getLat(), busStation.getLng())).addSpan(colorSpan).width(20);
                        lineColor = currentColor;
                        // The new line holds only the shared point; if the loop ends now it is not
                        // drawn.
                        lineIsDraw = false;
                    } else {
                        lineColor = currentColor;
                        colorSpan = new StyleSpan(StrokeStyle.colorBuilder(lineColor).stamp(textureStyle).build());
                        options.add(new LatLng(busStation.getLat(), busStation.getLng())).addSpan(colorSpan).width(20);
                        lineIsDraw = true;
                    }
                    long timeInterval = busStation.getTime() - lastEntry.getTime();
                    // E.g. a gap of 300,000 ms is over 180,000, so a stop marker goes at
                    // lastEntry, where the device stood, titled with stay, begin and end times.
                    if (timeInterval > ParkingTime * 1000) {
                        // park marker
                        String stayTime = getStrByResId(R.string.stayTime) + ":"
                                + ItStringUtil.safeToString(DateUtil.getTimeDescription(timeInterval, this)) + ""
                                + "\n";
                        String beginTime = getStrByResId(R.string.beginTime) + ":"
                                + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(lastEntry.getTime(), this))
                                + "" + "\n";
                        String endTime = getStrByResId(R.string.endTime) + ":"
                                + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(busStation.getTime(), this));
                        MarkerOptions stopOptions = new MarkerOptions();
                        stopOptions.position(new LatLng(lastEntry.getLat(), lastEntry.getLng()));
                        stopOptions.title(stayTime + beginTime + endTime);
                        stopOptions.anchor(0.5F, 1.0F);
                        stopOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_stop_icon));
                        stopOptions.snippet(MARKER_TYPE);
                        mGoogleMap.addMarker(stopOptions);
                    }
                }
                lastEntry = busStation;
            }
            // Draws the line still open after the loop.
            if (lineIsDraw) {
                mGoogleMap.addPolyline(options);
            }
        }
    }

    private int getGpsLineColor(int thresholdValue, double currentValue) {
        // Strictly greater: a speed equal to the threshold keeps the move color.
        if (currentValue > thresholdValue) {
            return ContextCompat.getColor(this, R.color.overspeed_color);
        } else {
            return ContextCompat.getColor(this, R.color.move_color);
        }
    }

    private String handleStopMarkerInfo(String title, String address) {
        // The address line is added once: a title already holding the address label, or an empty
        // title or address, is returned unchanged.
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(title) && !title.contains(getStrByResId(R.string.address))) {
            title = String.format("%s\n%s:%s", title, getStrByResId(R.string.address), address);
        }
        return title;
    }

    private String loadDataAddress(double lat, double lng) {
        Map<String, String> params = new HashMap<String, String>();
        // Built by plain double concatenation, the same text onResponse rebuilds from the marker
        // to match the answer.
        String latlng = lat + "," + lng;
        Log.i(TAG, "##Loading address:" + latlng);
        String cacheAddress = AddressCache.get(latlng);
        if (!TextUtils.isEmpty(cacheAddress)) {
            Log.i(TAG, String.format("CacheHit:%s,%s", lat, lng));
            return cacheAddress;
        }
        params.put("latlng", latlng);
        HttpPackageParams httpParam = new HttpPackageParams(Constants.Urls.urlProtrackAddress, params);
        mOkgoUtil.loadData(this, httpParam);
        // Null tells the caller the address will come later through onResponse.
        return null;
    }

}
