/*
 * Lets the user draw a geofence for a tracked device on a Baidu map and submits it to the server,
 * either as a new fence or as an edit of an existing one. A fence is either a circle or a polygon.
 * The circle stays centred on the map's middle and takes its radius from a seek bar. The polygon
 * is built from map taps. The intent must carry the device record and may carry a fence record;
 * iniData reads them to choose add or edit mode and the starting shape. Once the map loads, both
 * shape initializers run, though only the one matching isCircle acts, and then the car marker is
 * placed. The settings button opens a dialog whose confirm callback turns the current shape into
 * request parameters, and a successful response closes the screen.
 */
package com.lanvevan.tracker.ui.Device;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.EfenceListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.dialog.CustomEfenceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Map screen for creating or editing one device's fence. It listens for its own button clicks and
 * for radius seek bar changes, and shares the isCircle, mCirleRadius and polygonPoints state
 * between the map listeners and the save code.
 */
public class EfenceDetialBaiduActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private final String TAG = "--EfenceDetialBaiduActivity--";
    private ImageView ivPolygon;
    private ImageView ivCircle;
    private MapView mapview;
    private BaiduMap baiduMap;//地图
    private LocationClient mLocClient;
    /**
     * Receives a location fix every second from mLocClient and stores it in myLocation, which the
     * locate button uses.
     */
    public EfenceDetialBaiduActivity.MyLocationListener myListener = new EfenceDetialBaiduActivity.MyLocationListener();
    private LatLng myLocation;
    private Marker mCarMarker = null;
    /**
     * Last zoom reported by statusListener, so initialCircleEfence recentres the map at the user's
     * current zoom. It starts at 18.
     */
    private float mMapZoom = 18;
    private DeviceAndGpsoneEntry.RecordBean mDevicebean = null;
    private EfenceListEntry.RecordBean mEfenceBean = null;
    private boolean isNewAdd = true;//新创建还是编辑
    private boolean isCircle = true;//新创建圆形
    private TextView tvCircleRadius, tvTips;
    private ImageView ivCircleCenter;
    private RelativeLayout rlRadiusBar;
    private SeekBar seekBarRadius;
    private Circle circle;//围栏
    /**
     * Circle radius in metres. onProgressChanged keeps it in step with the seek bar, and getParam
     * reads it when saving.
     */
    private int mCirleRadius = 200;
    private static final int CIRCLE_DEFAULT_RADIUS = 200;
    private static final int STROKE_WIDTH = 4;
    /**
     * Map taps in tap order, filled by mapClickListener. They are cleared when switching to
     * polygon mode or resetting, and setGeofence needs at least three.
     */
    private List<LatLng> polygonPoints = new ArrayList<>();
    /**
     * Only the polygon drawn from taps. It is replaced on every tap after the second.
     */
    private Polygon mPolygon;
    private CustomEfenceDialog dialog;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_efence_detial_baidu);
        // The device record is required, since its id and position feed the default circle, the
        // car marker and both requests.
        mDevicebean = (DeviceAndGpsoneEntry.RecordBean) getIntent().getSerializableExtra("mDevicebean");
        if (mDevicebean == null) {
            finish();
        }
        mEfenceBean = (EfenceListEntry.RecordBean) getIntent().getSerializableExtra("recordBean");
        // A passed fence means edit mode. Any shape type other than 2 (circle) is treated as a
        // polygon, matching the 2/3 codes written by the save methods.
        if (mEfenceBean != null) {
            isNewAdd = false;
            if (mEfenceBean.getShapetype() != 2) {
                isCircle = false;
            }
        }

    }

    @Override
    protected void iniView() {
        super.iniView();
        tvCircleRadius = (TextView) findViewById(R.id.tv_radius);
        ivPolygon = (ImageView) findViewById(R.id.tabs_right);
        ivCircle = (ImageView) findViewById(R.id.tabs_right1);
        ivPolygon.setImageResource(R.drawable.selector_efence_detial_dbx);
        ivCircle.setImageResource(R.drawable.selector_efence_detial_circle);
        ivCircle.setVisibility(View.VISIBLE);
        ivPolygon.setVisibility(View.VISIBLE);
        ivCircleCenter = (ImageView) findViewById(R.id.iv_circleCenter);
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
        findViewById(R.id.ib_reduce_radius).setOnClickListener(this);
        findViewById(R.id.ib_increase_radius).setOnClickListener(this);
        tvTips = findViewById(R.id.tv_title);
        rlRadiusBar = findViewById(R.id.rl_radiusSeekbar);
        seekBarRadius = findViewById(R.id.sbar_fence_radius);
        seekBarRadius.setOnSeekBarChangeListener(this);
        // The map is created here, but no shape is drawn until mapLoadedCallback fires.
        initializeBaiduMap();
        // In edit mode the title shows the existing fence's name instead of the add caption.
        if (isNewAdd) {
            ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.efence_detial_add));
        } else {
            ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(mEfenceBean.getEfencename()));
        }
    }

    private void initializeBaiduMap() {
        // Guards against a second call creating another map binding and location client.
        if (baiduMap == null) {
            mapview = (MapView) findViewById(R.id.baidumap_geofence);
            mapview.showZoomControls(false);
            baiduMap = mapview.getMap();
            // 只保留触摸手势功能 禁用其他手势
            UiSettings us = baiduMap.getUiSettings();
            // Enables every gesture first, then turns off compass, rotation and overlook, so only
            // panning and zooming remain.
            us.setAllGesturesEnabled(true);
            us.setCompassEnabled(false);//设置指南针
            us.setRotateGesturesEnabled(false);//禁用地图旋转
            us.setZoomGesturesEnabled(true);//启用缩放手势
            us.setOverlookingGesturesEnabled(false);//设置地图是否允许俯视手势
            us.setScrollGesturesEnabled(true);//是否允许平移

            baiduMap.setOnMapStatusChangeListener(statusListener);
            baiduMap.setOnMarkerClickListener(markerListener);
            baiduMap.setOnMapClickListener(mapClickListener);
            baiduMap.setOnMapLoadedCallback(mapLoadedCallback);
            baiduMap.setMyLocationEnabled(true);
            // NORMAL mode leaves the camera alone on each fix; true shows direction, and null
            // keeps the default location icon.
            baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
            //地图初始化定位服务
            mLocClient = new LocationClient(this);
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);
            // bd09ll coordinates match the map's own system, so fixes line up with drawn overlays.
            // The 1000 ms span requests a fix each second.
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            mLocClient.setLocOption(option);
            mLocClient.start();
        }
    }

    private void initialCircleEfence() {
        // Does nothing in polygon mode, so mapLoadedCallback can call both initializers.
        if (isCircle) {
            ivCircle.setSelected(true);
            ivPolygon.setSelected(false);
            rlRadiusBar.setVisibility(View.VISIBLE);
            ivCircleCenter.setVisibility(View.VISIBLE);
            tvCircleRadius.setVisibility(View.VISIBLE);
            tvTips.setText(getStrByResId(R.string.efence_tip_circle2));
            // Clears every overlay before redrawing, so repeated resets never stack circles.
            baiduMap.clear();
            LatLng cirCenterLatLng;
            // A stored circle's shapeparam is "lng,lat,radius", the format getParam writes, which
            // is why index 1 is latitude and index 0 is longitude.
            if (mEfenceBean != null && mEfenceBean.getShapetype() == 2) {
                String[] parm = mEfenceBean.getShapeparam().split(",");
                // Anything but exactly three fields returns early, leaving the map cleared with no
                // circle drawn.
                if (parm == null || parm.length != 3) {
                    return;
                }
                cirCenterLatLng = new LatLng(ItStringUtil.nullToDouble(parm[1]), ItStringUtil.nullToDouble(parm[0]));
                // The radius is parsed as a double and truncated, so a stored 350.7 becomes 350.
                mCirleRadius = (int) Double.parseDouble(parm[2]);
            } else {
                // A new fence, or a switch away from a stored polygon, starts as a 200 m circle on
                // the device's last position.
                mCirleRadius = CIRCLE_DEFAULT_RADIUS;
                cirCenterLatLng = new LatLng(mDevicebean.getLat(), mDevicebean.getLng());
            }
            // The Circle is kept so statusListener can move it and onProgressChanged can resize
            // it.
            circle = (Circle) baiduMap.addOverlay(buildNewCircleOptions(cirCenterLatLng, mCirleRadius));
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(cirCenterLatLng)
                    .zoom(mMapZoom)
                    .build();
            MapStatusUpdate mStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            // Centring the map on the circle matters because getParam saves the map target, not
            // the circle, as the fence centre.
            baiduMap.setMapStatus(mStatusUpdate);
            // The radius goes through a progress step, so the label snaps to 100 m steps. For
            // example, 350 gives progress 1 and a 300 m label. If the bar's value changes,
            // onProgressChanged also sets mCirleRadius to the snapped value.
            int progress = calcRadiusProgress(mCirleRadius);
            seekBarRadius.setProgress(progress);
            tvCircleRadius.setText(calcRadius(progress) + getStrByResId(R.string.dw_m));
            autoZoomCircle();
        }
    }

    private void initialPolygonEfence() {
        // Does nothing in circle mode.
        if (!isCircle) {
            ivCircle.setSelected(false);
            ivPolygon.setSelected(true);
            rlRadiusBar.setVisibility(View.INVISIBLE);
            ivCircleCenter.setVisibility(View.INVISIBLE);
            tvCircleRadius.setVisibility(View.INVISIBLE);
            tvTips.setText(getStrByResId(R.string.efence_detial_tip));
            // The circle is removed before clearing, so the map holds no circle once polygon mode
            // is on.
            if (circle != null)
                circle.remove();
            baiduMap.clear();
            // A stored polygon is "lng,lat" pairs joined by semicolons, and each pair is split
            // again on the comma below.
            if (mEfenceBean != null && mEfenceBean.getShapetype() == 3) {//  116.408489,39.923645;116.413009,39.911893;116.403291,39.911535
                String[] parm = mEfenceBean.getShapeparam().split(";");
                if (parm != null) {
                    List<LatLng> points = new ArrayList<LatLng>();
                    // Collects every stored vertex so the camera can fit them all.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (int i = 0; i < parm.length; i++) {
                        String[] params = parm[i].split(",");
                        double lng = ItStringUtil.nullToDouble(params[0]);
                        double lat = ItStringUtil.nullToDouble(params[1]);
                        LatLng point = new LatLng(lat, lng);
                        points.add(point);
                        builder.include(point);
                    }

                    // Fits the stored vertices into the map view's current pixel size.
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(builder.build(), mapview.getWidth(), mapview.getHeight());
                    baiduMap.setMapStatus(u);
                    PolygonOptions polygonOptions = new PolygonOptions();
                    //多边形的边框颜色
                    polygonOptions.stroke(new Stroke(STROKE_WIDTH, getResources().getColor(R.color.efence_s_color)));
                    //多边形内部填充的颜色
                    polygonOptions.fillColor(getResources().getColor(R.color.efence_fill_color));
                    polygonOptions.points(points);
                    // The stored vertices are only drawn. polygonPoints stays empty, so
                    // setGeofence needs at least three new taps before saving.
                    baiduMap.addOverlay(polygonOptions);
                }
            }
        }
    }

    private void putCarMarker() {
        // Adds the marker only once, since a non-null mCarMarker blocks later calls.
        if (mDevicebean != null && baiduMap != null && mCarMarker == null) {
            //定义Maker坐标点
            LatLng la = new LatLng(mDevicebean.getLat(), mDevicebean.getLng());
            //构建Marker图标
            MarkerOptions mMarkerOptions = new MarkerOptions();
            mMarkerOptions.position(la);
            // A centre anchor puts the icon's middle on the device position.
            mMarkerOptions.anchor(0.5f, 0.5f);
            mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.device_default_normal));
            //在地图上添加Marker，并显示
            mCarMarker = (Marker) baiduMap.addOverlay(mMarkerOptions);
        }
    }

    //名称、号码、短信报警  shapetype=2 多边形：type=3
    private void saveNewGeoFence(String name, String phone, int armType) {
        // The progress dialog is hidden again in onResponse.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", mDevicebean.getDeviceid() + "");
        params.put("efencename", name);
        // 2 marks a circle and 3 a polygon, the same codes iniData and the initializers read back.
        params.put("shapetype", isCircle ? ItStringUtil.safeToString(2) : ItStringUtil.safeToString(3));
        params.put("shapeparam", getParam());
        params.put("alarmtype", armType + "");//布防类型
        // New fences are always sent as switched on.
        params.put("isopen", "1");//本次创建的新围栏状态默认为启动状态
        params.put("phonenumber", phone);
        params.put("maptype", "BAIDU");
        // The reply arrives in onResponse with these package params, whose URL tells the two
        // request kinds apart.
        mOkgoUtil.loadData(this, new HttpPackageParams("https://app2.service.example/App2Service?method=newefence", params));
    }

    //圈：经度，纬度，半径  多边形：经度，纬度；经度，纬度；经度，纬度
    private String getParam() {
        StringBuilder sbParam = new StringBuilder();
        if (isCircle) {
            // Uses the map target as the centre; statusListener keeps the drawn circle on that
            // same point. For example, centre lng 10.5, lat 20.25 and radius 300 give
            // "10.5,20.25,300".
            LatLng center = baiduMap.getMapStatus().target;
            sbParam.append((center.longitude) + ",");
            sbParam.append((center.latitude) + ",");
            sbParam.append(mCirleRadius);
        } else {
            LatLng la;
            for (int i = 0; i < polygonPoints.size(); i++) {
                la = polygonPoints.get(i);
                sbParam.append(la.longitude + "," + la.latitude);
                // A semicolon goes only between pairs, so three points give "a,b;c,d;e,f" with no
                // trailing separator.
                if (i < polygonPoints.size() - 1) {
                    sbParam.append(";");
                }
            }
        }
        return sbParam.toString();
    }

    //编辑围栏
    private void editGeoFence(String name, String phone, int armType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", mDevicebean.getDeviceid() + "");
        params.put("efencename", name);
        params.put("shapetype", isCircle ? ItStringUtil.safeToString(2) : ItStringUtil.safeToString(3));
        params.put("shapeparam", getParam());
        params.put("alarmtype", armType + "");
        params.put("isopen", mEfenceBean.getIsopen() + "");
        params.put("phonenumber", phone);
        params.put("maptype", "BAIDU");
        params.put("efenceid", mEfenceBean.getEfenceid() + "");

        mOkgoUtil.loadData(this, new HttpPackageParams("https://app2.service.example/App2Service?method=editefence", params));
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams packageParams) {
        super.onResponse(result, call, response, packageParams);
        hideProssDialog();
        // A nonzero result code shows the mapped error and keeps the screen open so the user can
        // retry.
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), this));
        } else {
            // Success on either the create or the edit request closes the screen.
            if (packageParams.getUrl().equals("https://app2.service.example/App2Service?method=newefence")) {
                finish();
            } else if (packageParams.getUrl().equals("https://app2.service.example/App2Service?method=editefence")) {
                finish();
            }
        }
    }

    private void myLocation() {
        // Does nothing until the first fix arrives. The move below animates over 1 ms, which is
        // practically a jump.
        if (myLocation != null) {
            //定义地图状态
            MapStatus mMapStatus = new MapStatus.Builder()
                    .target(myLocation)
                    .build();
            //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            //改变地图状态
            baiduMap.animateMapStatus(mMapStatusUpdate, 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switching to polygon mode throws away earlier taps and starts a fresh outline.
            case R.id.tabs_right: //多边形
                isCircle = false;
                polygonPoints.clear();
                initialPolygonEfence();
                break;
            case R.id.tabs_right1://圆形
                // Switching to circle mode redraws the stored circle, or the default circle on the
                // device.
                isCircle = true;
                initialCircleEfence();
                break;
            case R.id.map_weixing_iv:
                // Toggles the button's selected state and maps it to satellite or normal tiles.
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
            // Reset rebuilds the circle from its source, or drops all taps in polygon mode.
            case R.id.tv_reset: //重置
                if (isCircle) {
                    initialCircleEfence();
                } else {
                    polygonPoints.clear();
                    initialPolygonEfence();
                }
                break;
            case R.id.tv_setting://设置
                setGeofence();
                break;
            case R.id.map_car_iv: //点击小车图标
                if (mDevicebean != null) {
                    LatLng position = new LatLng(mDevicebean.getLat(), mDevicebean.getLng());
                    //定义地图状态
                    MapStatus mMapStatus = new MapStatus.Builder()
                            .target(position)
                            .build();
                    //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
                    MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                    //改变地图状态
                    baiduMap.animateMapStatus(mMapStatusUpdate, 1);
                }
                break;
            // Steps the bar down by one (100 m) and stops at 0. setProgress then drives
            // onProgressChanged.
            case R.id.ib_reduce_radius:
                int nextRadius = seekBarRadius.getProgress();
                if (nextRadius == 0){
                    nextRadius = 0;
                }else {
                    nextRadius = nextRadius - 1;
                }
                seekBarRadius.setProgress(nextRadius);
                break;
            case R.id.ib_increase_radius:
                int radius = seekBarRadius.getProgress();
                // 48 is the top step, (48+2)*100 = 5000 m, the same cap calcRadiusProgress uses.
                if (radius == 48){
                    radius = 48;
                }else {
                    radius = radius + 1;
                }
                seekBarRadius.setProgress(radius);
                break;
            default:
                break;
        }
    }

    private void setGeofence() {
        // A circle can always be saved; a polygon needs at least three tapped points.
        if (isCircle || (polygonPoints != null && polygonPoints.size() > 2)) {
            // The dialog is built once and prefilled only on first creation in edit mode; later
            // opens reuse its fields.
            if (dialog == null) {
                dialog = new CustomEfenceDialog(this);
                dialog.showDialog();
                if (!isNewAdd) {//编辑
                   dialog.setName(mEfenceBean.getEfencename() + "");
                   dialog.setPhone(mEfenceBean.getPhonenumber() + "");
                    dialog.setType(mEfenceBean.getAlarmtype());
                }
            } else {
                dialog.showDialog();
            }
            // The listener is set again on each open. Only type 1 (confirm) sends a request,
            // picking create or edit by isNewAdd.
            dialog.setmDialogLisTener(new CustomEfenceDialog.CustomDialogLisTener() {
                @Override
                public void onClick(int type, String name, String phone, int armType) {
                    if (type == 1) {
                        if (isNewAdd) {//新增
                            saveNewGeoFence(name, phone, armType);
                        } else {//编辑
                            editGeoFence(name, phone, armType);
                        }
                    }
                }
            });
        } else {
            showShortToast(getStrByResId(R.string.tip21));
        }
    }

    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // Taps only matter in polygon mode; in circle mode the centre follows panning instead.
            if (!isCircle) {
                polygonPoints.add(latLng);
                MarkerOptions mMarkerOptions = new MarkerOptions();
                mMarkerOptions.position(latLng);
                mMarkerOptions.anchor(0.5f, 0.9f);
                mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.polygongeofence));
                baiduMap.addOverlay(mMarkerOptions);
                // The first tap adds just its marker, the second draws a line, and every later tap
                // redraws a filled polygon over all points.
                if (polygonPoints.size() == 1) {

                } else if (polygonPoints.size() == 2) {
                    PolylineOptions polylineOption = new PolylineOptions();
                    polylineOption.width(STROKE_WIDTH);
                    polylineOption.color(getResources().getColor(R.color.efence_s_color));
                    polylineOption.points(polygonPoints);
                    //在地图上绘制折线
                    baiduMap.addOverlay(polylineOption);
                } else {
                    // Removes the previous polygon so only one reflects the current point list.
                    if (mPolygon != null) {
                        mPolygon.remove();
                    }
                    PolygonOptions polygonOptions = new PolygonOptions();
                    //多边形的边框颜色
                    polygonOptions.stroke(new Stroke(STROKE_WIDTH, getResources().getColor(R.color.efence_s_color)));
                    //多边形内部填充的颜色
                    polygonOptions.fillColor(getResources().getColor(R.color.efence_fill_color));
                    polygonOptions.points(polygonPoints);
                    mPolygon = (Polygon) baiduMap.addOverlay(polygonOptions);
                }
            }
        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {
            return false;
        }
    };
    BaiduMap.OnMapStatusChangeListener statusListener = new BaiduMap.OnMapStatusChangeListener() {
        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {
            // Keeps the circle on the map centre while the user pans, which is how the centre is
            // picked.
            if (isCircle && circle != null) {
                circle.setCenter(mapStatus.target);
            }
            // Saves the zoom for the next initialCircleEfence.
            mMapZoom = mapStatus.zoom;
        }
    };
    BaiduMap.OnMarkerClickListener markerListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            return false;
        }
    };
    BaiduMap.OnMapLoadedCallback mapLoadedCallback = new BaiduMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
            // Both run, but only the one matching isCircle draws; the car marker is added after
            // them.
            initialCircleEfence();
            initialPolygonEfence();
            putCarMarker();
        }
    };



    //圆形围栏滑动事件
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Turns the bar step into metres, for example step 10 becomes 1200 m.
        mCirleRadius = calcRadius(progress);
        tvCircleRadius.setText(mCirleRadius + getStrByResId(R.string.dw_m));
        circle.setRadius(mCirleRadius);
        autoZoomCircle();//根据半径自动缩放地图
    }


    /**
     * Measures the ground distance from the map centre to the right edge along the centre's
     * latitude, which is half the visible width. It zooms out one step if the radius reaches that
     * distance, and zooms in if the radius is under half of it. With a 1000 m distance, radius
     * 1000 zooms out, 400 zooms in, and 600 changes nothing.
     */
    private void autoZoomCircle() {
        LatLng centerPoint = baiduMap.getMapStatus().target;
        LatLng northeast = baiduMap.getMapStatus().bound.northeast;
        LatLng centerRight = new LatLng(centerPoint.latitude, northeast.longitude);
        double distance = DistanceUtil.getDistance(centerPoint, centerRight);
        // Skips zooming when DistanceUtil returns -1.
        if (distance != -1) {
            if (mCirleRadius >= distance) {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
            } else if ((distance - mCirleRadius) > mCirleRadius) {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
            }
        }
    }

    //seekbar椭圆滑动手势
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    //进度范围0-48，半径 = (进度 + 2) * 100 米
    private  int calcRadiusProgress(int radius) {
        // Radii below 200 give step 0 and radii of 5000 or more give step 48. Other radii floor to
        // 100 m steps, for example 1250 gives 10.
        if (radius < 200) { // 半径不能比默认的小
            return 0;
        } else if (radius >= 5000) {//半径上限5000米
            return 48;
        } else {
            return (radius / 100) - 2;
        }
    }

    /**
     * Inverse of calcRadiusProgress: step 0 is 200 m and step 48 is 5000 m.
     */
    private  int calcRadius(int progress) {
        return (progress + 2) * 100;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Builds circle options with the same stroke width and colours as the polygon.
     */
    private CircleOptions buildNewCircleOptions(LatLng latLng, int radius) {
        CircleOptions circleOptions = new CircleOptions();
        //获取到中心点的坐标
        LatLng mCenter = latLng;
        //定义在地图上呈现的圆心坐标
        circleOptions.center(mCenter);
        //定义圆形的半径
        circleOptions.radius(radius);//单位：米
        //圆形内部填充的颜色
        circleOptions.fillColor(getResources().getColor(R.color.efence_fill_color));
        //圆形的边框颜色
        circleOptions.stroke(new Stroke(STROKE_WIDTH, getResources().getColor(R.color.efence_s_color)));
        //设置圆形可见
        circleOptions.visible(true);
        //返回圆形配置
        return circleOptions;
    }

    /**
     * Turns each location fix into the map's my-location dot and remembers it for the locate
     * button.
     */
    public class MyLocationListener implements BDLocationListener {
        public void onConnectHotSpotMessage(String s, int i) {
        }

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Ignores fixes after destoryResource has cleared mapview.
            if (location == null || mapview == null) {
                return;
            }
            //此处设置开发者获取到的方向信息，顺时针0-360
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(location.getDirection()).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(locData);
            // Stored for myLocation(), which needs at least one fix before it can move the map.
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }

        public void onReceivePoi(BDLocation poiLocation) {

        }
    }

    @Override
    public void onDestroy() {
        // Releases the location client and map before the base class finishes.
        destoryResource();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view must receive resume and pause with the activity.
        mapview.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapview.onPause();
    }

    /**
     * Stops the location client, hides the location layer, and destroys the map view. Nulling
     * mapview makes any fix that arrives later return early.
     */
    public void destoryResource() {
        // 退出时销毁定位
        mLocClient.stop();
        // 关闭定位图层
        baiduMap.setMyLocationEnabled(false);
        if (mapview != null) {
            mapview.onDestroy();
            mapview = null;
        }
    }

}
