/*
 * Lets the user draw and save a geofence for one tracked device on a Google map, either as a
 * circle centred on the visible map or as a polygon tapped point by point. iniData reads the
 * device and, when editing, the saved fence from the intent. iniView wires the controls and
 * requests the map, and onMapReady then installs the tap and camera-idle listeners, draws the car
 * marker, and either centres on the device (new) or redraws the saved fence (edit). The shared
 * flags isNewAdd and isCircle steer every later step. The settings button opens a dialog whose
 * confirmation builds the shape string in getParam and posts it to the add or edit URL; a zero
 * result closes the screen.
 */
package com.lanvevan.tracker.ui.Device;

import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.EfenceListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.views.dialog.CustomEfenceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Acts as its own map-ready callback and as the click listener for every button registered in
 * iniView.
 */
public class EfenceDetialActivity extends BaseActivity
        implements OnMapReadyCallback, View.OnClickListener {

    private final String TAG = "--EfenceDetialActivity--";
    private SupportMapFragment mMapFragment;
    private Marker mMarker;
    private Location mLocation = null;
    private ImageView mRightImage1, mRightImage2;
    /**
     * True until iniData finds a saved fence in the intent; it decides between the add and edit
     * requests and whether a saved shape is shown.
     */
    private boolean isNewAdd = true;
    /**
     * Current drawing mode; it starts from the saved shape type when editing and changes with the
     * two header icons.
     */
    private boolean isCircle = true;
    private RelativeLayout mCircleRly;
    private TextView mCircleDistanceTv;
    /**
     * Circle radius in metres sent when saving; it is derived from the view on each camera stop,
     * except the first stop of an edited circle, which keeps its saved radius.
     */
    private double mCrirleR = 300d;
    private GoogleMap mGoogleMap = null;
    /**
     * 多边形点
     */
    private List<LatLng> mDbxDatas = null;
    /**
     * Markers for vertices the user taps in this session; reset removes them from the map.
     */
    private List<Marker> mDbxMarkers = null;
    /**
     * Markers for vertices of the saved polygon; reset only hides them, so they can be shown
     * again.
     */
    private List<Marker> mDbxBaseMarkers = null;
    private DeviceAndGpsoneEntry.RecordBean mDevicebean = null;
    private EfenceListEntry.RecordBean bean = null;
    /**
     * 多边形
     */
    private Polygon mPolygon;
    /**
     * Saved circle drawn from the fence record; it is created once, and later calls to
     * iniBaseEfence reuse it.
     */
    private Circle mBaseCircle;
    private Polygon mBasePolygon;
    /**
     * These start at the sentinels 20 and 10; each is overwritten the first time the radius
     * reaches its clamp, with the zoom at that moment.
     */
    private float MaxZoom = 20f, MinZoom = 10f;
    private Location mMyPhoneLocation = null;
    //FusedLocationProviderClient类似LocationManager,用于获取位置讯息
    FusedLocationProviderClient providerClient = null;
    //首次镜头停止时是否需要初始化半径
    boolean isIniZoom = true;
    //当前的地图缩放到多少
    float zoom = 16f;
    float mIndex = 1f;
    /**
     * Saved circle radius in whole metres, parsed in iniBaseEfence; its start value is shown only
     * until that parse happens.
     */
    int mR = 200;
    private CustomEfenceDialog dialog;
    /**
     * Bounds of the saved polygon, kept so a later iniBaseEfence call can refit the camera without
     * parsing again.
     */
    private LatLngBounds latLngBounds;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_efence_detial);
        // Without a device the screen finishes; the rest of the code reads mDevicebean for
        // positions and for the deviceid parameter.
        mDevicebean = (DeviceAndGpsoneEntry.RecordBean) getIntent().getSerializableExtra("mDevicebean");
        if (mDevicebean == null) {
            finish();
        }
        bean = (EfenceListEntry.RecordBean) getIntent().getSerializableExtra("recordBean");
        if (bean != null) {
            isNewAdd = false;
            // Shape type 2 is a circle and every other value is treated as a polygon, matching the
            // 2/3 codes the save requests send.
            if (bean.getShapetype() != 2) {
                //如果是多边形
                isCircle = false;
                isIniZoom = false;
            }
        }
        //如果是添加
        if (isNewAdd) {
            // After these checks isIniZoom stays true only when editing a saved circle, so only
            // that case gets the special first camera stop.
            isIniZoom = false;
        }
        mDbxDatas = new ArrayList<>();
        mDbxMarkers = new ArrayList<>();
        mDbxBaseMarkers = new ArrayList<>();
    }

    @Override
    protected void iniView() {
        super.iniView();
        mCircleDistanceTv = findViewById(R.id.tv_content);
        mCircleRly = findViewById(R.id.circle_rly);
        // Gives the circle panel the same height as the window width reported by DipUtil.
        mCircleRly.getLayoutParams().height = DipUtil.getWindowWidth(this);

        mRightImage1 = findViewById(R.id.tabs_right);
        mRightImage2 = findViewById(R.id.tabs_right1);
        mRightImage1.setImageResource(R.drawable.selector_efence_detial_dbx);
        mRightImage2.setImageResource(R.drawable.selector_efence_detial_circle);

        mRightImage1.setVisibility(View.VISIBLE);
        mRightImage2.setVisibility(View.VISIBLE);

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);

        findViewById(R.id.map_weixing_iv).setOnClickListener(this);
        findViewById(R.id.map_location_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_down_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_up_iv).setOnClickListener(this);
        findViewById(R.id.map_weixing_iv).setOnClickListener(this);
        findViewById(R.id.map_car_iv).setOnClickListener(this);
        findViewById(R.id.tabs_right).setOnClickListener(this);
        findViewById(R.id.tabs_right1).setOnClickListener(this);
        findViewById(R.id.tv_reset).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);

        iniDataUI();
    }

    /**
     * Shows the circle panel only in circle mode; the device pan runs only if the map has already
     * arrived, since getMapAsync delivers it through a later callback.
     */
    void iniDataUI() {
        if (isNewAdd) {
            if (mGoogleMap != null) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mDevicebean.getLat(), mDevicebean.getLng()), 15f));
            }
            if (isCircle) {
                mCircleRly.setVisibility(View.VISIBLE);
            } else {
                mCircleRly.setVisibility(View.GONE);
            }

        } else {
            if (isCircle) {
                mCircleRly.setVisibility(View.VISIBLE);
            } else {
                mCircleRly.setVisibility(View.GONE);
            }
        }
    }

    //车辆marker
    void iniCarMarker() {
        // The mMarker check keeps a single car marker however often this is called.
        if (mDevicebean != null && mGoogleMap != null && mMarker == null) {
            LatLng mLLPotion = new LatLng(mDevicebean.getLat(), mDevicebean.getLng());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(mLLPotion);
            markerOptions.anchor(0.5f,0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.device_default_normal));
            mMarker = mGoogleMap.addMarker(markerOptions);
        }
    }

    /**
     * Shows the progress dialog, which onResponse hides, and always creates the fence as open
     * (isopen 1).
     */
    private void loadDataNew(String name, String number, int type) {
        mProssDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", mDevicebean.getDeviceid() + "");
        params.put("efencename", name);
        // 2 marks a circle and 3 a polygon, the same codes iniData reads back from a saved record.
        params.put("shapetype", ItStringUtil.safeToString(isCircle ? 2 : 3));
        params.put("shapeparam", getParam());
        params.put("alarmtype", type + "");
        params.put("isopen", "1");
        params.put("phonenumber", number);
        params.put("maptype", "GOOGLE");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlewefence, params));
    }

    /**
     * Builds shapeparam with longitude before latitude. A circle gives "lng,lat,radius" from the
     * centre of the visible region's bounds and mCrirleR, e.g. "114.1,22.5,600.0". A polygon joins
     * tapped points as "lng,lat" separated by ";", so points (lat 22.5, lng 114.1) and (lat 22.6,
     * lng 114.2) give "114.1,22.5;114.2,22.6" with no trailing separator.
     */
    private String getParam() {
        StringBuffer sb = new StringBuffer();
        if (isCircle) {
            sb.append(mGoogleMap.getProjection().getVisibleRegion().latLngBounds.getCenter().longitude + ",");
            sb.append(mGoogleMap.getProjection().getVisibleRegion().latLngBounds.getCenter().latitude + ",");
            sb.append(mCrirleR);
        } else {
            for (int i = 0; i < mDbxDatas.size(); i++) {
                LatLng latLng = this.mDbxDatas.get(i);
                sb.append(latLng.longitude + "," + latLng.latitude);
                if (i < mDbxDatas.size() - 1) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Sends the same fields as loadDataNew plus efenceid, and keeps the record's isopen value
     * instead of forcing it on.
     */
    private void loadDataEdit(String efenceName, String phone, int type) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", mDevicebean.getDeviceid() + "");
        params.put("efencename", efenceName);
        params.put("shapetype", ItStringUtil.safeToString(isCircle ? 2 : 3));//圆形还是多边
        params.put("shapeparam", getParam());
        params.put("alarmtype", type + "");//进出
        params.put("isopen", bean.getIsopen() + "");
        params.put("phonenumber", phone);
        params.put("maptype", "GOOGLE");
        params.put("efenceid", bean.getEfenceid() + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlEditefence, params));
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams params) {
        super.onResponse(result, call, response, params);
        hideProssDialog();
        // A result code of 0 means success and closes the screen for either request; any other
        // code is shown as a toast through ErrorUtil.
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), this));
        } else {
            if (params.getUrl().equals(Constants.Urls.urlewefence)) {
                finish();
            } else if (params.getUrl().equals(Constants.Urls.urlEditefence)) {
                finish();
            }
        }
    }

    /**
     * Uses providerClient, which onMapReady creates. The last known location can be null, in which
     * case the camera stays where it is.
     */
    public void locationSelf() {
        if (PermissionUtil.checkLocationPermission(this)) {
            if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            //获取最近一次的位置
            providerClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    mMyPhoneLocation = location;
                    updateToMyPhoneLocation(mMyPhoneLocation);
                }
            });
        } else {
            askForLocationPermission();
        }
    }

    /**
     * Checks the fine and coarse permissions itself; if both are granted it goes back to
     * locationSelf, otherwise it requests them with request code 2 and returns without locating.
     */
    public void askForLocationPermission() {
        String[] permissionArray = new String[]{"android.permission.ACCESS_FINE_LOCATION"
                , "android.permission.ACCESS_COARSE_LOCATION"};
        if (PermissionUtil.checkPermission(this, permissionArray)) {
            locationSelf();
        } else {
            //数字是请求码
            PermissionUtil.askPermissions(this, 2, permissionArray);
        }
    }

    private void updateToMyPhoneLocation(Location mLocation) {
        LatLng mLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        if (PermissionUtil.checkLocationPermission(this)) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        // Created here, so locationSelf can work only once the map is ready.
        providerClient = LocationServices.getFusedLocationProviderClient(this);
         /*设置缩放,移动的权限*/
        UiSettings mSetting = mGoogleMap.getUiSettings();
        mSetting.setMyLocationButtonEnabled(false);//隐藏定位按钮
        mSetting.setMapToolbarEnabled(false);//隐藏右下角导航和打开地图
        mSetting.setRotateGesturesEnabled(false);//修改是否可以通过旋转手势旋转地图。
        mSetting.setCompassEnabled(false);//设置指南针是否在地图上启用。
        // In polygon mode each tap appends the point, removes the previous polygon, and draws a
        // new one from all points so far, then adds a vertex marker; in circle mode taps are
        // ignored.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //如果是圆形
                if (isCircle) {
                    return;
                }
                //如果是多边形
                if (mPolygon != null) {
                    mPolygon.remove();
                    mPolygon = null;
                }
                mDbxDatas.add(latLng);
                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.addAll(mDbxDatas);
                polygonOptions.fillColor(ContextCompat.getColor(EfenceDetialActivity.this
                        , R.color.efence_fill_color));
                polygonOptions.strokeColor(ContextCompat.getColor(EfenceDetialActivity.this
                        , R.color.efence_s_color));
                polygonOptions.strokeWidth(3.0f);
                polygonOptions.visible(true);
                mPolygon = mGoogleMap.addPolygon(polygonOptions);
                addMarker(latLng, false);
            }
        });
        // Recomputes the circle radius each time the camera stops, from half the distance between
        // the far corners of the view.
        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                Log.i(TAG, "onCameraIdle: ----");
                CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
                /*获取当前地图,某一刻的缩放值*/
                float floatZoom = cameraPosition.zoom;

                // Runs once, on the first stop, and only when editing a saved circle.
                if (isIniZoom) {
                    isIniZoom = false;
                    // Uses the same sizing as the circle branch below; for an edited circle its
                    // result is replaced by mR before use.
                    mCrirleR = CommonUtils.getDistance(mGoogleMap.getProjection().
                                    getVisibleRegion().farLeft
                            , mGoogleMap.getProjection().getVisibleRegion().farRight);
                    //得到的是公里,要转换成米
                    mCrirleR = mCrirleR / 2;
                    mCrirleR = mCrirleR * 1000;
                    if (mCrirleR < 200) {
                        mCrirleR = 200;
                    }
                    if (mCrirleR > 5000) {
                        mCrirleR = 5000;
                    }
                    LogUtil.e("当前缩放级别:" + floatZoom + ("直径:" + mCrirleR));
                    // When editing, the label shows the saved radius mR, which getParam also sends
                    // until a later camera stop sizes the circle anew.
                    if (!isNewAdd) {
                        LatLng latLng = mBaseCircle.getCenter();
                        mCrirleR = mR;
                        mCircleDistanceTv.setText(mR + getStrByResId(R.string.mi));
                        return;
                    } else {
                        LatLng latLng = new LatLng(mDevicebean.getLat(), mDevicebean.getLng());
                    }
                }
                // Example: if getDistance for the far-left to far-right corners returns 1.2,
                // treated as kilometres, the radius is 0.6 × 1000 = 600 m. A result of 0.3 would
                // give 150 and be raised to 200, and 12 would give 6000 and be lowered to 5000.
                if (isCircle) {
                    //根据地图缩放比例调整圆形半径
                    mCrirleR = CommonUtils.getDistance(mGoogleMap.getProjection().
                                    getVisibleRegion().farLeft
                            , mGoogleMap.getProjection().getVisibleRegion().farRight);
                    //得到的是公里,要转换成米
                    mCrirleR = mCrirleR / 2;
                    mCrirleR = mCrirleR * 1000;
                    if (mCrirleR < 200) {
                        mCrirleR = 200;
                    }
                    if (mCrirleR > 5000) {
                        mCrirleR = 5000;
                    }
                    LogUtil.e("当前缩放级别:" + floatZoom + ("直径:" + mCrirleR));
                    // MinZoom records the zoom where the radius first reaches 5000, and MaxZoom
                    // the zoom where it first drops to 200; comparing against the sentinels keeps
                    // later stops from overwriting them.
                    if (MinZoom == 10f && mCrirleR >= 5000) {
                        MinZoom = cameraPosition.zoom;
                    } else if (MaxZoom == 20f && mCrirleR <= 200) {
                        MaxZoom = cameraPosition.zoom;
                    }
                    if (mCrirleR >= 5000) {
                        mCrirleR = 5000;
                    } else if (mCrirleR <= 200) {
                        mCrirleR = 200;
                    }
                    // Shown as whole metres after the cast, while mCrirleR itself keeps the
                    // fraction for getParam.
                    mCircleDistanceTv.setText((int) mCrirleR + getStrByResId(R.string.mi));
                }
            }
        });

        // The camera moves below come after the listeners are set, so their idle events run the
        // radius logic.
        iniCarMarker();
        if (isNewAdd) {
            ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.stringnew));
            if (mDevicebean == null) {
                return;
            }
            if (mGoogleMap == null) {
                return;
            }
            // New fences start at zoom 17.1 on the device, in circle mode.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mDevicebean.getLat(), mDevicebean.getLng()), 17.1f));
            reSetEfenceTypeNow(true);
        } else {
            ((TextView) findViewById(R.id.tabs_title))
                    .setText(ItStringUtil.safeToString(bean.getEfencename()));
            // Edits draw the saved shape first and then switch the mode, which also sets the
            // shape's visibility through reSetBaseVisable.
            iniBaseEfence();
            reSetEfenceTypeNow(isCircle ? true : false);
        }
        MapUtil.setMapColorScheme(mShareData, mGoogleMap);
    }

    /**
     * Steps the shared zoom field by mIndex, e.g. from 16 to 17 when zooming in, then moves the
     * camera onto latLng at that level.
     */
    private void reSetZoom(LatLng latLng, boolean b) {

        if (b) {
            zoom = zoom + mIndex;
        } else {
            zoom = zoom - mIndex;
        }
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    //启动定位服务
    public void startLocation() {
        LogUtil.e("地图应用开始定位.....");
        if (PermissionUtil.checkLocationPermission(this)) {
            locationSelf();
        } else {
            askForLocationPermission();
        }
    }

    /**
     * 重新设置电子围栏类型
     */
    void reSetEfenceTypeNow(boolean isCircle) {
        // Syncs the two header icons, the tapped polygon and its markers, the saved-polygon
        // markers and the circle panel with the chosen mode, then leaves the saved shape's
        // visibility to reSetBaseVisable.
        this.isCircle = isCircle;
        mRightImage1.setSelected(!isCircle);
        mRightImage2.setSelected(isCircle);
        if (isCircle) {
            //圆形
            if (mPolygon != null) {
                mPolygon.setVisible(false);
            }
            for (int i = 0; i < mDbxMarkers.size(); i++) {
                mDbxMarkers.get(i).setVisible(false);
            }
            for (int i = 0; i < mDbxBaseMarkers.size(); i++) {
                mDbxBaseMarkers.get(i).setVisible(false);
            }
            mCircleRly.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_title)).setText(getStrByResId(R.string.createCircleFenceTip));
        } else {
            //多边
            if (mPolygon != null) {
                mPolygon.setVisible(true);
            }

            for (int i = 0; i < mDbxMarkers.size(); i++) {
                mDbxMarkers.get(i).setVisible(true);
            }
            for (int i = 0; i < mDbxBaseMarkers.size(); i++) {
                mDbxBaseMarkers.get(i).setVisible(true);
            }
            mCircleRly.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_title)).setText(getStrByResId(R.string.createPolygonFenceTip));
        }
        reSetBaseVisable();
    }

    /**
     * Draws the saved fence on the first call and, on later calls, only re-shows and refocuses it;
     * it reads bean, so it is called only when editing.
     */
    void iniBaseEfence() {
        if (mGoogleMap != null) {
            if (bean.getShapetype() == 2) {
                //圆形
                if (mBaseCircle != null) {
                    mBaseCircle.setVisible(false);
                    if (mBasePolygon != null) {
                        mBasePolygon.setVisible(true);
                    }
                    mGoogleMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(mBaseCircle.getCenter(), zoom));
                    return;
                }
                // Expects exactly three fields: longitude, latitude and radius in metres. Any
                // other count draws nothing and leaves mR and the label unchanged.
                String shapeparam = bean.getShapeparam();//经度,维度,半径
                String[] shapeparams = shapeparam.split(",");
                if (shapeparams.length == 3) {
                    LatLng latLng = new LatLng(ItStringUtil.nullToDouble(shapeparams[1]),
                            ItStringUtil.nullToDouble(shapeparams[0]));
                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(latLng);
                    circleOptions.radius(ItStringUtil.nullToDouble(shapeparams[2]));
                    circleOptions.fillColor(ContextCompat.getColor(this
                            , R.color.efence_fill_color));
                    circleOptions.strokeColor(ContextCompat.getColor(this
                            , R.color.efence_s_color));
                    circleOptions.strokeWidth(3.0f);
                    circleOptions.visible(true);
                    mBaseCircle = mGoogleMap.addCircle(circleOptions);
                    // Truncates the radius, e.g. "350.7" becomes 350, which the first camera stop
                    // then uses as mCrirleR.
                    mR = (int) ItStringUtil.safeToFloat(shapeparams[2]);
                    mGoogleMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(mBaseCircle.getCenter(), zoom));
                    mCircleDistanceTv.setText(mR + getStrByResId(R.string.mi));
                }
                return;
            }
            if (mBasePolygon != null) {//基础多边,防止重复加载
                if (mBaseCircle != null) {
                    mBaseCircle.setVisible(false);
                }
                if (mBasePolygon != null) {
                    mBasePolygon.setVisible(true);
                }
                mGoogleMap.animateCamera(CameraUpdateFactory
                        .newLatLngBounds(latLngBounds, 120));
                return;
            }
            // Expects "lng,lat" pairs joined by ";"; the first value of each pair is used as
            // longitude and the second as latitude when building the LatLng.
            String shapeparam = bean.getShapeparam();//经度 维度
            String[] shapeparams = shapeparam.split(";");
            PolygonOptions polygonOptions = new PolygonOptions();
            LatLngBounds.Builder builder = LatLngBounds.builder();
            LatLng mLatlngTmep = null;
            int index = 0;
            for (String tem : shapeparams) {
                String[] points = tem.split(",");
                double lat = ItStringUtil.nullToDouble(points[0]);
                double lng = ItStringUtil.nullToDouble(points[1]);
                mLatlngTmep = new LatLng(lng, lat);
                polygonOptions.add(mLatlngTmep);
                builder.include(mLatlngTmep);
                // These markers go to mDbxBaseMarkers, and the points are not added to mDbxDatas.
                // Saving an edited polygon therefore uses only newly tapped points and needs at
                // least three of them.
                addMarker(mLatlngTmep, true);
                index++;
            }
            polygonOptions.fillColor(ContextCompat.getColor(this
                    , R.color.efence_fill_color));
            polygonOptions.strokeColor(ContextCompat.getColor(this
                    , R.color.efence_s_color));
            polygonOptions.strokeWidth(3.0f);
            polygonOptions.visible(true);
            mBasePolygon = mGoogleMap.addPolygon(polygonOptions);
            latLngBounds = builder.build();
            //启动完成自动移动到指定位置
            if (index >= 2) {
                LatLngBounds latLngBounds = builder.build();
                try {
                    mGoogleMap.animateCamera(CameraUpdateFactory
                            .newLatLngBounds(latLngBounds, 120));
                } catch (IllegalStateException ex) {
                    final View mapView = mMapFragment.getView();
                    if (mapView != null && mapView.getViewTreeObserver().isAlive()) {
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        mGoogleMap.animateCamera(CameraUpdateFactory
                                                .newLatLngBounds(latLngBounds, 120));
                                    }
                                });
                    }
                }
            } else if (index == 1) {
                mGoogleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(mLatlngTmep, 15f));
            } else {
                if (mLocation != null) {
                    mGoogleMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(mDevicebean.getLat(),
                                    mDevicebean.getLng()), 15f));
                }
            }
        }
    }

    /**
     * Does nothing for a new fence, which has no saved shape; otherwise it shows the saved circle
     * or polygon to match the mode.
     */
    private void reSetBaseVisable() {
        if (isNewAdd) {
            return;
        }
        if (isCircle) {
            //显示当前类型
            if (mBaseCircle != null) {
                mBaseCircle.setVisible(true);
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

    @Override
    public void onClick(View v) {
        // All buttons are inert until the map is ready, which also means providerClient exists
        // when the location button is used.
        if (mGoogleMap == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.map_weixing_iv://卫星地图
                // The button's selected state is the toggle: selected shows hybrid satellite
                // imagery, unselected shows the normal map.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.map_location_iv:
                startLocation();
                break;
            case R.id.map_car_iv:
                if (mDevicebean == null) {
                    return;
                }
                LatLng mLLPotion = new LatLng(mDevicebean.getLat(), mDevicebean.getLng());
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mLLPotion));
                break;
            case R.id.map_zoom_down_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.map_zoom_up_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.tabs_right://多边形围栏

                reSetEfenceTypeNow(false);
                break;
            case R.id.tabs_right1://圆形围栏

                reSetEfenceTypeNow(true);
                break;
            case R.id.tv_reset:
                resetMapToStart();
                break;
            case R.id.tv_setting:
                // A polygon needs at least three tapped points before the dialog opens; circles
                // need nothing.
                if (!isCircle) {
                    if (mDbxDatas == null || mDbxDatas.size() <= 2) {
                        showShortToast(getStrByResId(R.string.polygonFenceError));
                        return;
                    }
                }
                // The dialog is built once and reused, so the saved name, phone and alarm type are
                // prefilled only on first opening; the listener is replaced on every press.
                if (dialog == null) {
                    dialog = new CustomEfenceDialog(this);
                    dialog.showDialog();
                    if (!isNewAdd) {
                        dialog.setName(bean.getEfencename());
                        dialog.setPhone(bean.getPhonenumber());
                        dialog.setType(bean.getAlarmtype());
                    }
                } else {
                    dialog.showDialog();
                }
                dialog.setmDialogLisTener(new CustomEfenceDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int type, String name, String number, int alarmType) {
                        // Type 1 confirms and submits the dialog's values; -1 sends nothing.
                        switch (type) {
                            case 1:
                                if (isNewAdd) {
                                    loadDataNew(name, number, alarmType);
                                } else {
                                    loadDataEdit(name, number, alarmType);
                                }
                                break;
                            case -1:
                                break;
                        }
                    }
                });
                break;
        }
    }

    /**
     * Removes tapped points and their markers entirely but only hides the saved vertex markers,
     * then restores the start view. For a new fence that is the device at zoom 17.1. For an edit,
     * iniBaseEfence redraws the saved fence and reSetEfenceTypeNow shows the saved markers again
     * in polygon mode.
     */
    private void resetMapToStart() {
        mDbxDatas.clear();
        for (int i = 0; i < mDbxMarkers.size(); i++) {
            mDbxMarkers.get(i).remove();
        }
        mDbxMarkers.clear();
        for (int i = 0; i < mDbxBaseMarkers.size(); i++) {
            mDbxBaseMarkers.get(i).setVisible(false);
        }
        if (mPolygon != null) {
            mPolygon.remove();
            mPolygon = null;
        }
        if (isNewAdd) {
            mGoogleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(mDevicebean.getLat(),
                            mDevicebean.getLng()), 17.1f));
            ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.stringnew));
            return;
        }
        ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(bean.getEfencename()));
        iniBaseEfence();
        reSetEfenceTypeNow(isCircle);
    }

    /**
     * 添加标记
     */
    private void addMarker(LatLng latLng, boolean b) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.rotation(0.0f);
        Marker marker = mGoogleMap.addMarker(markerOptions);
        if (b) {
            mDbxBaseMarkers.add(marker);
        } else {
            mDbxMarkers.add(marker);
        }
    }


}
