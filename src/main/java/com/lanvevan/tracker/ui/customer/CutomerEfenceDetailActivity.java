/*
 * Lets the user draw a new geofence or re-shape an existing one on a Google map, either as a
 * circle or as a polygon, and hands the encoded shape to a settings screen. A circle fence is the
 * map viewport's centre plus a radius recomputed from the visible width on every camera stop and
 * clamped to 200–5000. A polygon fence is built from map taps collected in mDbxDatas. The order is
 * iniData, which reads the extras and picks the mode, then iniView, which wires the views and
 * requests the map, then onMapReady. onMapReady installs the tap and camera listeners and draws
 * any stored fence as a read-only base shape. The setting button checks the polygon's point count
 * before gotoNext encodes the shape, and onResponse routes the server's create or edit reply.
 */
package com.lanvevan.tracker.ui.customer;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.CustomerGeofenceListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.views.dialog.CustomerEfenceDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Most drawing state lives in fields shared by the click handlers, map listeners and reset logic.
 * These are the mode flags isNewAdd and isCircle, the tapped points with their editable markers,
 * and the base shapes with their markers drawn from the stored fence.
 */
public class CutomerEfenceDetailActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, LocationSource.OnLocationChangedListener, LocationListener {
    private final String TAG = "CutomerEfenceDetail";
    private ImageView ivPolygon, ivCircle;
    /**
     * Last known phone fix, filled by getLastLocation and onLocationChanged.
     * getInitialCenterLocation uses it as the fallback when no device position was passed in.
     */
    private Location mLocation = null;
    private SupportMapFragment mMapFragment;
    private GoogleMap mGoogleMap = null;
    private TextView mCircleDistanceTv;
    private RelativeLayout mRlyCircle;
    /**
     * Set by the "my location" button so that the next onLocationChanged pans the camera only
     * once, after which it is cleared.
     */
    private boolean mMoveLocation = false;
    private CustomerGeofenceListEntry.RecordBean existFence = null;
    /**
     * True unless a stored fence arrived in the "recordBean" extra. It selects between the
     * new-fence and edit paths in onMapReady, resetMapToStart, reSetBaseVisable and gotoNext.
     */
    private boolean isNewAdd = true;
    private boolean isCircle = true;
    private int mCrirleRadius = 300;//圆形半径
    private String geofenceName;//地理围栏名称
    private Circle mBaseCircle;//圆形围栏
    private Polygon mPolygon, mBasePolygon;//多边形围栏
    private List<LatLng> mDbxDatas = null;//多边形编辑的点集
    private List<Marker> mDbxMarkers = null;//多边形坐标点（可编辑）
    private List<Marker> mDbxBaseMarkers = null;//多边形坐标点（不可编辑）
    private float MaxZoom = 20f;//用于确定最大地图缩放级别
    private float MinZoom = 10f;//用于确定最小地图缩放级别
    private Location mMyPhoneLocation = null;
    private LocationCallback locationCallback;
    FusedLocationProviderClient providerClient = null;
    /**
     * Starts true, but iniData leaves it true only when editing a stored circle fence (type 2).
     * The first camera-idle callback then keeps the stored radius instead of the viewport-derived
     * one.
     */
    boolean isIniZoom = true;
    /**
     * Running zoom level that reSetZoom steps up or down by mIndex. It is independent of the map's
     * actual zoom after gesture zooming.
     */
    float zoom = 16;
    float mIndex = 1;
    /**
     * Stored radius of an edited circle fence, parsed in iniBaseEfence. The first camera-idle
     * callback copies it into mCrirleRadius when editing.
     */
    int mRadius = 200;
    /**
     * Bounds of the base polygon, cached by iniBaseEfence so that a later reset can re-frame the
     * existing polygon without parsing it again.
     */
    private LatLngBounds latLngBounds = null;
    private CustomerEfenceDialog dialog;
    /**
     * Device position passed in by the caller. When present, it is the preferred starting camera
     * centre.
     */
    private CustomerDeviceAdnGpsEntry.RecordBean.DataBean deviceLocation;

    @Override
    protected void iniData() {
        // The stored fence decides the starting mode. Any type other than 2 is treated as a
        // polygon, and isIniZoom is cleared because only the circle-edit path needs the first-idle
        // radius override.
        super.iniData();
        setContentView(R.layout.activity_customer_efence_detial);
        deviceLocation = (CustomerDeviceAdnGpsEntry.RecordBean.DataBean) getIntent().getSerializableExtra("deviceLocation");
        existFence = (CustomerGeofenceListEntry.RecordBean) getIntent().getSerializableExtra("recordBean");
        if(existFence != null){
            isNewAdd = false;
            if(existFence.getGeofencetype() != 2){
                isCircle = false;
                isIniZoom = false;
            }
        }
        // A new fence starts in circle mode, since isCircle stays true, and has no stored radius
        // to restore, so the override is disabled.
        if(isNewAdd){
            isIniZoom = false;
        }
        // These lists are created before any map callback can touch them, because the tap listener
        // and reSetEfenceTypeNow index them without null checks.
        mDbxDatas = new ArrayList<>();
        mDbxMarkers = new ArrayList<>();
        mDbxBaseMarkers = new ArrayList<>();
    }

    @Override
    protected void iniView() {
        super.iniView();
        mCircleDistanceTv = findViewById(R.id.tv_content);
        mRlyCircle = findViewById(R.id.circle_rly);
        // The circle overlay is made square, with its height set to the window width, so the fixed
        // circle drawn in it stays round over the map.
        mRlyCircle.getLayoutParams().height = DipUtil.getWindowWidth(this);
        ivPolygon = findViewById(R.id.tabs_right);
        ivCircle = findViewById(R.id.tabs_right1);
        ivPolygon.setImageResource(R.drawable.selector_efence_detial_dbx);
        ivCircle.setImageResource(R.drawable.selector_efence_detial_circle);
        ivPolygon.setVisibility(View.VISIBLE);
        ivCircle.setVisibility(View.VISIBLE);

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, so mGoogleMap and providerClient are still
        // null for the rest of iniView.
        mMapFragment.getMapAsync(this);

        // Every fix in a batch is applied in order, so the camera ends on the last location
        // reported.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    for (Location location : locationResult.getLocations()) {
                        mMyPhoneLocation = location;
                        updateToMyPhoneLocation(mMyPhoneLocation);
                    }
                }
            }
        };

        findViewById(R.id.map_weixing_iv).setOnClickListener(this);
        findViewById(R.id.map_location_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_down_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_up_iv).setOnClickListener(this);
        findViewById(R.id.map_weixing_iv).setOnClickListener(this);
        findViewById(R.id.tabs_right).setOnClickListener(this);
        findViewById(R.id.tabs_right1).setOnClickListener(this);
        findViewById(R.id.tv_reset).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);

        // iniDataUI runs while the map is usually not ready yet. Its camera move is guarded, and
        // onMapReady does its own initial centring.
        iniDataUI();
    }

    /**
     * Shows the circle overlay only in circle mode, for both new and edited fences. The camera
     * jump happens only if the map happens to exist already.
     */
    private void iniDataUI() {
        if (isNewAdd) {//新增
            if (mGoogleMap != null) {
                //首次默认定位设备所在位置
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getInitialCenterLocation(), 15f));
            }
            if (isCircle) {//默认半径
                mRlyCircle.setVisibility(View.VISIBLE);
            } else {
                mRlyCircle.setVisibility(View.GONE);
            }
        } else {
            if (isCircle) {//默认半径
                mRlyCircle.setVisibility(View.VISIBLE);
            } else {
                mRlyCircle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The priority is the device position passed in, then the last phone fix, then (0,0) when
     * neither is known.
     */
    private LatLng getInitialCenterLocation() {
        if (deviceLocation != null) {//根据设备定位
            return new LatLng(deviceLocation.getLat(), deviceLocation.getLng());
        } else if (mLocation != null) {//根据手机定位
            return new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        } else {
            return new LatLng(0, 0);
        }
    }

    /**
     * 获取围栏参数（经纬度）
     *
     * @return
     */
    private String getGeofenceParam() {
        StringBuilder geofenceparam = new StringBuilder();
        if (isCircle) {
            LatLng tempLatLng = mGoogleMap.getProjection().getVisibleRegion().latLngBounds.getCenter();//圆形围栏中心点位置
            geofenceparam.append(tempLatLng.longitude);
            geofenceparam.append(",");
            geofenceparam.append(tempLatLng.latitude);
            geofenceparam.append(",");
            geofenceparam.append(mCrirleRadius);
        } else {
            // Taps are joined as "lng,lat" pairs separated by ';' with no trailing separator. For
            // example, taps at (lat 33.1, lng 115.6) and (lat 33.2, lng 115.7) give
            // "115.6,33.1;115.7,33.2".
            if (mDbxDatas != null && !mDbxDatas.isEmpty()) {//更改过
                //115.65464258080001,33.2854518474;...
                for (int i = 0; i < mDbxDatas.size(); i++) {
                    LatLng tempLatLng = mDbxDatas.get(i);
                    geofenceparam.append(tempLatLng.longitude);
                    geofenceparam.append(",");
                    geofenceparam.append(tempLatLng.latitude);
                    if (i < mDbxDatas.size() - 1) {
                        geofenceparam.append(";");
                    }
                }
            } else {//未更改过--结尾不带;
                // If no new points were tapped, the stored parameter string is sent unchanged. The
                // setting button only reaches here in polygon mode when existFence is non-null.
                return existFence.getGeofenceparam();
            }
        }
        return geofenceparam.toString();
    }

    @Override
    public void onResponse(String response, Call call, Response response2, HttpPackageParams params) {
        super.onResponse(response, call, response2, params);
        hideProssDialog();
        // A non-zero result code is turned into a localized message and stops any further handling
        // of the reply.
        if (HttpUtils.getResultByJson(response) != 0) {
            String msgStr = ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), CutomerEfenceDetailActivity.this);
            showShortToast(msgStr);
            return;
        }
        // Creating a fence continues to device binding, while editing just closes this screen.
        if (params.getUrl().equals(ApiNetwork.urlCutomerCreateFence)) {
            handleNewEfenceResponse(response);
        } else if (params.getUrl().equals(ApiNetwork.urlCutomerEditFence)) {
            finish();
        }
    }

    /**
     * Reads "geofenceid" from the create reply and opens the device-binding screen with that id. A
     * missing key or a JSON error skips the binding screen, and the activity still finishes in
     * every case.
     */
    private void handleNewEfenceResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("geofenceid")) {
                long fenceId = json.getLong("geofenceid");
                Intent intent = new Intent(this, EfenceDeviceBindActivity.class);
                intent.putExtra("geofenceid", fenceId);//围栏Id
                intent.putExtra("geofencename", geofenceName);//围栏名称
                startActivity(intent);
            }
        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Uses only the cached last location, not continuous updates. It depends on providerClient,
     * which is assigned in onMapReady, and onClick ignores taps until the map exists.
     */
    public void locationSelf() {
        if (PermissionUtil.checkLocationPermission(this)) {
            if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            // The listener is bound to this activity, so it is not delivered after the activity
            // stops. A null last location leaves the camera where it is.
            providerClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    mMyPhoneLocation = location;
                    mLocation = location;
                    updateToMyPhoneLocation(mMyPhoneLocation);
                }
            });
        } else {
            askForLocationPermission();
        }
    }

    private void stopLocationUpdates() {
        providerClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Request code 2 is the code passed to PermissionUtil.askPermissions for fine and coarse
     * location. If both are already granted, it goes straight back to locationSelf.
     */
    public void askForLocationPermission() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        if (PermissionUtil.checkPermission(this, permissions)) {
            locationSelf();
        } else {
            PermissionUtil.askPermissions(this, 2, permissions);
        }
    }

    /**
     * Pans without changing zoom, and needs mGoogleMap to be set.
     */
    private void updateToMyPhoneLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // The blue location dot is enabled only with permission, and the built-in button is hidden
        // below so that the custom map_location_iv button is used instead.
        if (PermissionUtil.checkLocationPermission(this)) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        providerClient = LocationServices.getFusedLocationProviderClient(this);

        UiSettings uiSettings = mGoogleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);//定位按钮
        uiSettings.setMapToolbarEnabled(false);//移动地图至中心（谷歌地图）、打开谷歌地图(谷歌地图)
        uiSettings.setRotateGesturesEnabled(false);//地图旋转
        uiSettings.setCompassEnabled(false);//指南针

        // Taps only build polygons; circle mode ignores them.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {//地图监听点击事件
            @Override
            public void onMapClick(LatLng latLng) {
                if (isCircle) {
                    return;
                }
                // The whole polygon is rebuilt from every collected point on each tap, so the
                // shape grows by one vertex per tap. Starting to draw also hides the stored base
                // shape and its markers.
                if (mPolygon != null) {//重新添加，清除旧的围栏
                    mPolygon.remove();
                    mPolygon = null;
                }
                if (mBasePolygon != null) {//隐藏旧围栏
                    mBasePolygon.setVisible(false);
                }
                if (mDbxBaseMarkers != null) {
                    for (int i = 0; i < mDbxBaseMarkers.size(); i++) {
                        mDbxBaseMarkers.get(i).setVisible(false);
                    }
                }
                mDbxDatas.add(latLng);
                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.addAll(mDbxDatas);
                polygonOptions.fillColor(ContextCompat.getColor(CutomerEfenceDetailActivity.this, R.color.efence_fill_color));
                polygonOptions.strokeColor(ContextCompat.getColor(CutomerEfenceDetailActivity.this, R.color.efence_s_color));
                polygonOptions.strokeWidth(3f);
                polygonOptions.visible(true);
                mPolygon = mGoogleMap.addPolygon(polygonOptions);

                // A marker added with false goes into the editable list, so resetMapToStart
                // removes it.
                addMarker(latLng, false);
            }
        });

        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition cameraPosition = mGoogleMap.getCameraPosition();//获取当前缩放级别
                float zoom = cameraPosition.zoom;
                // This runs once, on the first camera idle when editing a circle. The label and
                // the radius saved then stay the stored radius mRadius instead of the
                // viewport-derived value, and the method returns before the normal circle update.
                if (isIniZoom) {
                    isIniZoom = false;
                    LatLng mLocLatLngLeft = mGoogleMap.getProjection().getVisibleRegion().farLeft;
                    LatLng mLocLatLngRight = mGoogleMap.getProjection().getVisibleRegion().farRight;
                    // The radius is half the distance between the far-left and far-right corners,
                    // times 1000. For example, a distance of 1.2 gives 1.2 / 2 * 1000 = 600, while
                    // 0.3 gives 150, which is raised to the minimum of 200.
                    mCrirleRadius = (int) (CommonUtils.getDistance(mLocLatLngLeft, mLocLatLngRight) / 2 * 1000);
                    if (mCrirleRadius < 200) {
                        mCrirleRadius = 200;
                    }
                    if (mCrirleRadius > 5000) {
                        mCrirleRadius = 5000;
                    }
                    LogUtil.e("当前缩放级别:" + zoom + "直径:" + mCrirleRadius);

                    if (!isNewAdd) {
                        mCrirleRadius = mRadius;
                        mCircleDistanceTv.setText(mRadius + getStrByResId(R.string.mi));
                        return;
                    }
                }
                // Recomputed on every camera stop in circle mode, so zooming in and out is how the
                // user sizes the circle, and the label follows it.
                if (isCircle) {
                    LatLng mLocLatLngLeft = mGoogleMap.getProjection().getVisibleRegion().farLeft;
                    LatLng mLocLatLngRight = mGoogleMap.getProjection().getVisibleRegion().farRight;
                    mCrirleRadius = (int) (CommonUtils.getDistance(mLocLatLngLeft, mLocLatLngRight) / 2 * 1000);
                    if (mCrirleRadius < 200) {
                        mCrirleRadius = 200;
                    }
                    if (mCrirleRadius > 5000) {
                        mCrirleRadius = 5000;
                    }
                    LogUtil.e("当前缩放级别:" + zoom + "直径:" + mCrirleRadius);
                    // MinZoom and MaxZoom are each captured only once: the first zoom at which the
                    // radius reaches the 5000 cap, or the 200 floor, while they still hold their
                    // initial 10 and 20.
                    if (MinZoom == 10 && mCrirleRadius >= 5000) {
                        MinZoom = cameraPosition.zoom;//用于确定最小地图缩放级别
                    } else if (MaxZoom == 20 && mCrirleRadius <= 200) {
                        MaxZoom = cameraPosition.zoom;//用于确定最大地图缩放级别
                    }
                    if (mCrirleRadius >= 5000) {
                        mCrirleRadius = 5000;
                    } else if (mCrirleRadius <= 200) {
                        mCrirleRadius = 200;
                    }
                    mCircleDistanceTv.setText(mCrirleRadius + getStrByResId(R.string.mi));
                }
            }
        });

        // New fence: the camera starts at the device or phone position at zoom 17.1, in circle
        // mode.
        if (isNewAdd) {
            ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.stringnew));
            if (mGoogleMap == null) {
                return;
            }
            //首次默认定位设备所在位置
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getInitialCenterLocation(), 17.1f));
            // Edit path: the stored shape is drawn first, so reSetEfenceTypeNow and
            // reSetBaseVisable have base shapes to show or hide.
            reSetEfenceTypeNow(true);
        } else {
            ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(existFence.getGeofencename()));
            iniBaseEfence();
            reSetEfenceTypeNow(isCircle);
        }
        MapUtil.setMapColorScheme(mShareData, mGoogleMap);/*设置地图样式*/
    }

    /**
     * Returns true when mCrirleRadius is within 20 of the given value. Otherwise it picks a zoom
     * step from the gap and returns false: above 1000 gives 2, above 200 gives 1, above 100 gives
     * 0.5, and anything else gives 0.1. For example, a radius of 600 against 300 gives a gap of
     * 300, so mIndex becomes 1.
     */
    private boolean isNearSize(float oldZoomLandzero) {
        if (Math.abs(mCrirleRadius - oldZoomLandzero) < 20) {
            return true;
        } else if (Math.abs(mCrirleRadius - oldZoomLandzero) > 1000) {
            mIndex = 2f;
        } else if (Math.abs(mCrirleRadius - oldZoomLandzero) > 200) {
            mIndex = 1f;
        } else if (Math.abs(mCrirleRadius - oldZoomLandzero) > 100) {
            mIndex = .5f;
        } else {
            mIndex = .1f;
        }
        return false;
    }

    /**
     * Moves the field zoom by the current mIndex step and re-centres on latLng at that zoom.
     */
    private void reSetZoom(LatLng latLng, boolean isUp) {
        if (isUp) {
            zoom += mIndex;
        } else {
            zoom -= mIndex;
        }
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    /**
     * Permission is checked before locationSelf, otherwise the permission request flow starts.
     */
    public void startLocation() {
        LogUtil.e("地图应用开始定位.....");
        if (PermissionUtil.checkLocationPermission(this)) {
            locationSelf();
        } else {
            askForLocationPermission();
        }
    }

    /**
     * Asks for fixes every second at balanced power accuracy.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1 * 1000);
        locationRequest.setFastestInterval(1 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    /**
     * 设置不同的围栏类型
     *
     * @param b 圆形围栏 true、多边形围栏false
     */
    void reSetEfenceTypeNow(boolean b) {
        isCircle = b;
        ivPolygon.setSelected(!b);
        ivCircle.setSelected(b);
        if (b) {//调整为圆形围栏
            if (mPolygon != null) {
                mPolygon.setVisible(false);
            }
            for (int i = 0; i < mDbxMarkers.size(); i++) {
                mDbxMarkers.get(i).setVisible(false);
            }
            for (int i = 0; i < mDbxBaseMarkers.size(); i++) {
                mDbxBaseMarkers.get(i).setVisible(false);
            }
            mRlyCircle.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setText(getStrByResId(R.string.createCircleFenceTip));
        } else {
            if (mPolygon != null) {
                mPolygon.setVisible(true);
            }
            for (int i = 0; i < mDbxMarkers.size(); i++) {
                mDbxMarkers.get(i).setVisible(true);
            }
            for (int i = 0; i < mDbxBaseMarkers.size(); i++) {
                mDbxBaseMarkers.get(i).setVisible(true);
            }
            mRlyCircle.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_title)).setText(getStrByResId(R.string.createPolygonFenceTip));
        }

        // Runs last so its base-shape visibility wins over the marker changes above.
        reSetBaseVisable();
    }

    /**
     * 绘制已有的（不可编辑的）围栏，并将镜头移到围栏范围
     */
    void iniBaseEfence() {
        if (mGoogleMap != null) {
            // On a second call, such as after a reset, the existing base circle is hidden, because
            // the fixed overlay shows the circle instead.
            if (existFence.getGeofencetype() == 2) {//圆形
                if (mBaseCircle == null) {//添加不可编辑的
                    String geofenceparam = existFence.getGeofenceparam();
                    String[] litels = geofenceparam.split(",");//按照经度-纬度-半径
                    if (litels.length != 3) {
                        return;
                    }

                    // The stored circle string is "lng,lat,radius", so index 1 is the latitude and
                    // index 0 the longitude. Any other part count returns early without moving the
                    // camera.
                    LatLng centerLatLng = new LatLng(ItStringUtil.nullToDouble(litels[1]), ItStringUtil.nullToDouble(litels[0]));
                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(centerLatLng);
                    circleOptions.radius(ItStringUtil.nullToDouble(litels[2]));
                    circleOptions.fillColor(ContextCompat.getColor(this, R.color.efence_fill_color));
                    circleOptions.strokeColor(ContextCompat.getColor(this, R.color.efence_s_color));
                    circleOptions.strokeWidth(3f);
                    circleOptions.visible(true);
                    mBaseCircle = mGoogleMap.addCircle(circleOptions);
                    // The stored radius is kept in mRadius for the first camera-idle callback,
                    // which restores it after the camera fits the circle.
                    mRadius = (int) ItStringUtil.safeToFloat(litels[2]);
                    mCircleDistanceTv.setText(mRadius + getStrByResId(R.string.mi));
                } else {
                    mBaseCircle.setVisible(false);
                    if (mBasePolygon != null) {
                        mBasePolygon.setVisible(true);
                    }
                }

                //根据基准圆形围栏调整镜头范围
                LatLngBounds latLngBounds = getLatLngBoundsFromCircle(mBaseCircle);
                // newLatLngBounds throws IllegalStateException while the map view has not been
                // laid out. The fallback waits for the next global layout, removes its own
                // listener so it fires only once, and retries.
                try {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                } catch (IllegalStateException ex) {
                    final View mView = mMapFragment.getView();
                    if (mView.getViewTreeObserver().isAlive()) {
                        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                //移除Layout变换监听
                                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                            }
                        });
                    }
                }
            } else {//多边形

                // The base polygon already exists, so it is shown again and framed with the cached
                // bounds and 120 px padding, without parsing the string again.
                if (mBasePolygon != null) {
                    if (mBaseCircle != null) {
                        mBaseCircle.setVisible(false);
                    }
                    if (mBasePolygon != null) {
                        mBasePolygon.setVisible(true);
                    }
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 120));
                    return;
                }

                // The stored polygon string is "lng,lat" pairs separated by ';'. Each vertex
                // becomes a read-only base marker and extends the bounds used to frame the camera.
                String geofenceparam = existFence.getGeofenceparam();
                String[] strings = geofenceparam.split(";");
                PolygonOptions polygonOptions = new PolygonOptions();

                LatLngBounds.Builder builder = LatLngBounds.builder();
                if (strings.length != 0) {
                    int size = 0;
                    LatLng tempMarkerLat = null;
                    for (int i = 0; i < strings.length; i++) {
                        String[] baseDbMark = strings[i].split(",");
                        double lng = ItStringUtil.nullToDouble(baseDbMark[0]);
                        double lat = ItStringUtil.nullToDouble(baseDbMark[1]);

                        tempMarkerLat = new LatLng(lat, lng);

                        polygonOptions.add(tempMarkerLat);
                        builder.include(tempMarkerLat);

                        size++;
                        addMarker(tempMarkerLat, true);
                    }

                    polygonOptions.fillColor(ContextCompat.getColor(this, R.color.efence_fill_color));
                    polygonOptions.strokeColor(ContextCompat.getColor(this, R.color.efence_s_color));
                    polygonOptions.strokeWidth(3f);
                    polygonOptions.visible(true);
                    mBasePolygon = mGoogleMap.addPolygon(polygonOptions);

                    // The bounds are cached in the field for the re-show path above; the local
                    // copy below is what gets animated now.
                    latLngBounds = builder.build();
                    // Two or more vertices are framed by their bounds. A single vertex has no area
                    // to fit, so it is centred at zoom 15.
                    if (size >= 2) {
                        LatLngBounds latLngBounds = builder.build();
                        Log.i(TAG, "iniBaseEfence-2: " + latLngBounds);
                        try {
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 120));
                        } catch (IllegalStateException ex) {
                            final View mView = mMapFragment.getView();
                            if (mView.getViewTreeObserver().isAlive()) {
                                mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        //移除Layout变换监听
                                        mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 120));
                                    }
                                });
                            }
                        }
                    } else if (size == 1) {//只有一个点
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(tempMarkerLat, 15f));
                    } else {//没有点信息
                        if (mLocation != null) {//在没有围栏信息情况下之间定位到设备所在位置
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getInitialCenterLocation(), 15f));
                        }
                    }
                }
            }
        }
    }

    //获取圆形围栏的外接范围
    public static LatLngBounds getLatLngBoundsFromCircle(Circle circle) {
        LatLngBounds bounds = null;
        if (circle != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(SphericalUtil.computeOffset(circle.getCenter(), circle.getRadius(), 0.0D));
            builder.include(SphericalUtil.computeOffset(circle.getCenter(), circle.getRadius(), 90.0D));
            builder.include(SphericalUtil.computeOffset(circle.getCenter(), circle.getRadius(), 180.0D));
            builder.include(SphericalUtil.computeOffset(circle.getCenter(), circle.getRadius(), 270.0D));
            bounds = builder.build();
        }
        return bounds;
    }

    //设置可编辑和不可变的产生模式
    private void reSetBaseVisable() {
        if (!isNewAdd) {//编辑没有更改时，才显示不可编辑的
            if (isCircle) {
                if (mBaseCircle != null) {
                    mBaseCircle.setVisible(false);
                }
                if (mBasePolygon != null) {
                    mBasePolygon.setVisible(false);
                }
            } else {
                if (mBaseCircle != null) {
                    mBaseCircle.setVisible(false);
                }
                if (mBasePolygon != null) {
                    mBasePolygon.setVisible(true);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every action needs the map, so taps before onMapReady are ignored.
        if (mGoogleMap == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.map_weixing_iv) {//地图类型切换
            // The selected state doubles as the satellite flag: selected shows hybrid imagery,
            // unselected shows the normal map.
            view.setSelected(!view.isSelected());
            if (view.isSelected()) {//卫星地图
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else if (id == R.id.map_zoom_down_iv) {//缩小
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
        } else if (id == R.id.map_location_iv) {//我的位置
            mMoveLocation = true;
            startLocation();
        } else if (id == R.id.map_zoom_up_iv) {//放大
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.tabs_right) {//多边形
            reSetEfenceTypeNow(false);
        } else if (id == R.id.tabs_right1) {//圆形
            reSetEfenceTypeNow(true);
        } else if (id == R.id.tv_reset) {
            resetMapToStart();
        } else if (id == R.id.tv_setting) {
            // A polygon needs at least three vertices. Freshly tapped points are counted when
            // there are any; otherwise the stored fence's ';'-separated pairs are counted. For
            // example, two taps, or a stored "a,b;c,d", show the error. Circle mode skips this
            // check.
            if (!isCircle) {
                if ((mDbxDatas != null && !mDbxDatas.isEmpty())) {//重新编辑的围栏
                    if (mDbxDatas.size() <= 2) {
                        showShortToast(getStrByResId(R.string.polygonFenceError));
                        return;
                    }
                } else {
                    if (existFence == null) {
                        showShortToast(getStrByResId(R.string.polygonFenceError));
                        return;
                    } else {
                        if (existFence.getGeofenceparam().split(";").length <= 2) {
                            showShortToast(getStrByResId(R.string.polygonFenceError));
                            return;
                        }
                    }
                }
            }
            gotoNext();
        }
    }

    /**
     * Discards the user's drawing by clearing the tapped points, removing the editable markers and
     * the polygon, and hiding the base markers. It then restarts the new-fence view at zoom 17.1
     * or redraws the stored fence.
     */
    private void resetMapToStart() {
        mDbxDatas.clear();
        for (int i = 0; i < mDbxMarkers.size(); i++) {
            mDbxMarkers.get(i).remove();//清除所有可编辑marker
        }
        mDbxMarkers.clear();
        for (int i = 0; i < mDbxBaseMarkers.size(); i++) {
            mDbxBaseMarkers.get(i).setVisible(false);
        }
        if (mPolygon != null) {//清除所有自己画的
            mPolygon.remove();
            mPolygon = null;
        }
        if (isNewAdd) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getInitialCenterLocation(), 17.1f));
            ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.stringnew));
        } else {
            ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(existFence.getGeofencename()));
            // At this point iniBaseEfence usually finds the base shapes already built, so it only
            // re-shows and re-frames them.
            iniBaseEfence();
            reSetEfenceTypeNow(isCircle);
        }
    }

    /**
     * True marks a marker as read-only base data that is hidden but never removed; false marks one
     * the user tapped, which reset removes.
     */
    private void addMarker(LatLng latLng, boolean isNecessary) {//是否是不可编辑marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.rotation(0);
        Marker marker = mGoogleMap.addMarker(markerOptions);
        if (isNecessary) {
            mDbxBaseMarkers.add(marker);
        } else {
            mDbxMarkers.add(marker);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mLocation = location;
            if (mMoveLocation) {
                LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                mMoveLocation = false;
            }
            providerClient.removeLocationUpdates(locationCallback);
        } else {
            LogUtil.e("地图应用定位失败.....");
        }
    }

    private void gotoNext() {
        // The customer id falls back to 0 when nothing is stored.
        long loginCustomerId = mShareDataUser.getLong("customerid", 0);//客户ID
        // The type code is 2 for a circle and 3 for a polygon, the same codes iniData and
        // iniBaseEfence read back. A new fence is sent with id -1 and empty name, speed, time and
        // colour.
        int geofenceType = isCircle ? 2 : 3;//围栏类型
        Integer fenceId = -1;
        String fenceName = "";
        String speed = "";
        String usetimes = "";
        String color = "";
        if (!isNewAdd) {//编辑
            fenceName = existFence.getGeofencename();
            speed = existFence.getSpeed();
            usetimes = existFence.getUsetimes() == null ? "" : existFence.getUsetimes();
            fenceId = existFence.getGeofenceid();
            color = existFence.getColor();
        }

        // Re-parsing normalizes the speed text, for example "60.00" becomes "60.0".
        if (speed != null && !ItStringUtil.isEmpty(speed)) {
            speed = "" + Float.parseFloat(speed);//去掉小数点后多余的0
        }
        Intent intent = new Intent(this, CutomerEfenceDetailSetActivity.class);
        intent.putExtra("isNewAdd", isNewAdd);
        intent.putExtra("loginCustomerId", loginCustomerId);
        intent.putExtra("fenceId", fenceId + "");
        intent.putExtra("geofenceType", geofenceType);
        // The shape is encoded at tap time, so a circle uses the viewport centre and radius as
        // they are at this moment.
        intent.putExtra("geofenceParam", getGeofenceParam());
        intent.putExtra("maptype", "GOOGLE");
        intent.putExtra("color", color);
        intent.putExtra("fenceName", fenceName);//围栏名称
        intent.putExtra("speed", speed);//速度
        intent.putExtra("usetimes", usetimes);//限时时间
        startActivity(intent);
    }
}
