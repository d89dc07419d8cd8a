/*
 * Shows a customer's tracked devices as markers on a Google map, keeps them current by polling,
 * and offers actions for whichever device marker is selected. A full load from
 * urlCustomerDeviceAndGpsone fills mMarkerDatas, keyed by device id, and draws one marker per
 * entry, with that id stored as the marker's snippet. After each full load a RefreshCountDownTimer
 * polls urlMonitor every monitorInterval seconds and merges the results into the same DataBean
 * objects before the markers are redrawn. Every HTTP reply arrives in onResponse, which routes it
 * by URL to the device, address, POI, supplier, geofence and QR-login handlers. Selecting a marker
 * sets currentMarkerData, which the buttons and option panel act on, and mapMoveByCode and
 * isUserMovedMap decide whether automatic camera fitting may still run.
 */
package com.lanvevan.tracker.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.ui.IconGenerator;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ImageOptions;
import com.lanvevan.tracker.dto.DeviceNameBitmapDto;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.PoiListEntry;
import com.lanvevan.tracker.model.ScanLoginQrEntry;
import com.lanvevan.tracker.model.ServerInfoEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.Device.DeviceCmdActivity;
import com.lanvevan.tracker.ui.Device.DeviceDetailActivity;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.Device.DevicePlaybackActivity;
import com.lanvevan.tracker.ui.Device.DeviceTrackActivity;
import com.lanvevan.tracker.ui.Login.LoginConfirmActivity;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.ui.common.OnPopupAction;
import com.lanvevan.tracker.ui.dealer.DealerFunctionsActivity;
import com.lanvevan.tracker.ui.dealer.DealerMonitorActivity;
import com.lanvevan.tracker.utils.AddressCache;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.utils.SupplierCache;
import com.lanvevan.tracker.views.dialog.CustomerSupplierDialog;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Response;

public class MonitorFragment extends BaseFragment implements
        View.OnClickListener,
        OnMapReadyCallback,
        LocationListener {

    /**
     * Used both as the log tag and as the comefrom value sent with each urlMonitor poll.
     */
    private static final String TAG = "MonitorFragment";
    /**
     * Snippet given to every POI marker. The marker click listener uses it to tell POI markers
     * apart from device markers, whose snippet is a numeric device id.
     */
    private static final String POI_WORD = "#POI#";

    /**
     * Latest phone fix, from the last-location query, the location callback or onLocationChanged.
     * fitMarkerView falls back to it when no device has a usable position.
     */
    private Location mMyPhoneLocation = null;
    /**
     * Assigned only in onMapReady, so the location methods that dereference it depend on the map
     * having become ready first.
     */
    FusedLocationProviderClient providerClient = null;

    private GoogleMap mGoogleMap = null;
    private SupportMapFragment mMapFragment;
    /**
     * Set by the my-location button so that the next phone fix also pans the camera.
     * onLocationChanged clears it after one such move.
     */
    private boolean mMoveLocation = false;

    /**
     * True while the fragment itself is moving the camera, so that onCameraMoveStarted does not
     * count that move as a user gesture.
     */
    private boolean mapMoveByCode = false;
    /**
     * Latched to true by the first camera move that starts while mapMoveByCode is false, and reset
     * only when a full device list arrives. While it is true, fitMarkerView does nothing and
     * focusDeviceOnMap pans without changing the zoom.
     */
    private boolean isUserMovedMap = false;
    /**
     * Device markers in creation order. showOneMarker cycles through them and getMarkerByTag
     * searches them by the id stored in each snippet. POI markers are kept separately in
     * poiMarkerList.
     */
    private List<Marker> mMarkers = null;
    /**
     * Position in mMarkers used by the previous/next buttons. It can briefly be -1 when the list
     * is empty, but it is never read in that case.
     */
    private int mMarkerIndex = 0;
    /**
     * Customer whose devices are shown. A value of 0 makes loadDataMonitor skip polling. onResume
     * compares this value with the logged-in customer to decide whether a full reload is needed.
     */
    private long mCustomerId = 0;

    /**
     * True when the host is DealerMonitorActivity. The fragment then shows the customer in
     * customerIdforBusiness rather than the logged-in account.
     */
    private Boolean isFromBusiness = false;
    private long customerIdforBusiness = 0;
    private String customerNameforBusiness = "";

    /**
     * Coordinate key of the last address lookup. Both geocoding provider switches in handleAddress
     * clear it.
     */
    private String lastAddressLatLng = "";

    /**
     * POI markers currently on the map, or null before the first build. When POI display is turned
     * off they are hidden, not removed.
     */
    private List<Marker> poiMarkerList = null;
    /**
     * Map type taken from settings. onResume reapplies it when the setting changed while the
     * fragment was away.
     */
    private int googleMapType = GoogleMap.MAP_TYPE_NORMAL;

    /**
     * POI records from the server. Null means they have not been fetched yet; an empty list means
     * the customer has none.
     */
    private List<PoiListEntry.RecordBean> poiList = null;

    /**
     * Label of the active geocoding source, flipped by handleAddress. loadDataAddress only logs
     * it.
     */
    private String geoCodingProvider = "GOOGLE";
    //百度地址请求10次，1次切换成谷歌
    private int baiduGeoCount = 0;

    private RelativeLayout deviceOptionView;
    private PopupWindow sharePopupWindow;

    /**
     * Last full device response. Each poll overwrites its servertime, and that time serves as the
     * current time for status, durations and expiry.
     */
    private CustomerDeviceAdnGpsEntry mDeviceEntry = null;
    /**
     * Device data keyed by device id. Only entries with a valid fix and a speed other than -9 are
     * kept. Polls update these objects in place, so every reader sees the merged values.
     */
    private Map<Integer, CustomerDeviceAdnGpsEntry.RecordBean.DataBean> mMarkerDatas = null;

    private LinearLayout llyDeviceImage;
    private TextView tvRefreshTimer, tvAddress;
    private ImageView ivGeofence, ivStreetview, ivCommand, ivShareLocation, ivNavigation;
    private LinearLayout llyExpireTips;
    private TextView tvExpireTips;
    private LocationCallback locationCallback;
    /**
     * Poll period in seconds, read from settings when the view is created and again on each
     * resume.
     */
    private int monitorInterval;

    /**
     * Countdown that shows the seconds until the next poll and triggers that poll. It is replaced
     * on each full load.
     */
    private RefreshCountDownTimer timer;
    /**
     * Name-label bitmaps cached per device id, so each label is drawn only once per view.
     */
    private Map<Integer, Bitmap> bitmapDeviceLabels = null;

    /**
     * Device data of the selected marker, or null. The action buttons and the option panel act on
     * it.
     */
    private CustomerDeviceAdnGpsEntry.RecordBean.DataBean currentMarkerData = null;
    /**
     * Set to the current time when a full reload starts, to 0 when onResume reuses existing data,
     * and to -1 on pause or teardown.
     */
    long lastLoadTime = 0;

    /**
     * Overlay for the tile provider used when Constants.Config.isNordicGPSMap is on, and null
     * otherwise. It is passed to MapUtil whenever the map type is applied.
     */
    private TileOverlay tileOverlay;
    /**
     * Most recently selected device marker. Its position is the key for address lookups, and its
     * snippet identifies the device.
     */
    private Marker mLastMarker = null;
    /**
     * Setting that controls whether the expiry banner may appear at all.
     */
    private boolean showExpireTips = false;

    /**
     * Last supplier dialog shown, kept so that call() can reach it.
     */
    private CustomerSupplierDialog dialog = null;
    /**
     * Text of the last scanned QR code. The verify URL is built from it, and onResponse recognises
     * the reply only by rebuilding that same URL.
     */
    private String qrResult = "";
    private ActivityResultLauncher<ScanOptions> scanLauncher;

    /**
     * Registers the QR scanner result handler; the Activity Result API requires this to happen no
     * later than onCreate. A non-empty scan is stored in qrResult and sent to urlScanLoginVerify,
     * with the text appended to the URL and no parameters. A cancelled or empty scan does nothing,
     * and the server's reply is handled by scanResult.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result != null && !TextUtils.isEmpty(result.getContents())) {
                qrResult = result.getContents();
                mProssDialog.show();
                Map<String, String> params = new HashMap<>();
                mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlScanLoginVerify + qrResult, params));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dealer host is detected once, by exact class equality, so a subclass of
        // DealerMonitorActivity does not count; iniView relies on the result.
        isFromBusiness = mActivity != null && mActivity.getClass() == DealerMonitorActivity.class;
        mView = inflater.inflate(R.layout.fragment_jk, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // iniView must run first because it creates mMarkers and mMarkerDatas, which the map and
        // network callbacks use.
        iniView();
        mMapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
        if (mMapFragment != null) {
            // onMapReady runs asynchronously. Until it does, mGoogleMap is null and onClick
            // ignores every click.
            mMapFragment.getMapAsync(this);
        }

        // Each location in a result pans the camera to it, so for a batch of locations the camera
        // ends on the last one.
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

        // monitorInterval is read again in onResume, and the map type again in onMapReady and
        // onResume, so those later values win.
        monitorInterval = SettingsUtil.getMonitorInterval(mShareData);
        // The label cache is recreated with each view, so labels from an earlier view are not
        // reused.
        bitmapDeviceLabels = new HashMap<>(16);
        googleMapType = SettingsUtil.getChoseGoogleMapType(mShareData);
        showExpireTips = SettingsUtil.isShowExpireTips(mShareData);
    }

    /**
     * 隐藏或显示fragment
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, this.getClass().getName() + "返回值" + hidden);
        // Showing the fragment reloads the logged-in customer's devices only while the shared
        // counter GpsApplication.mHasRefreshMo is below 2. Each reload, here or in onResume,
        // increments the counter, so only the first two reloads clear the map and fetch again;
        // later showings keep what is on screen.
        if (!hidden) {
            if (GpsApplication.mHasRefreshMo < 2) {
                mCustomerId = GpsApplication.getInstance().getCustomAccInfo().getCustomerid();
                GpsApplication.mHasRefreshMo++;
                if (mGoogleMap != null) {
                    mGoogleMap.clear();
                }
                mMarkers.clear();
                lastLoadTime = System.currentTimeMillis();
                setTitle(ItStringUtil.safeToString(GpsApplication.getInstance().getCustomAccInfo().getDevicename()));
                queryCustomerDevicesAndGpsone();
            }
        }
    }

    /**
     * Binds views and click targets and creates the marker list and data map, which must exist
     * before any response or map callback arrives. The back button is reused: under the dealer
     * host it is simply shown, and for an account whose stored type is 1 it gets the distributor
     * icon and its own click handling.
     */
    private void iniView() {
        iniTitleViews();
        setTitle(getStrByResId(R.string.monitor));
        hideBackView();
        mTabsRightScanView.setVisibility(View.VISIBLE);

        ivGeofence = (ImageView) findView(R.id.map_quick_geofence_iv);
        ivStreetview = (ImageView) findView(R.id.map_streetview_iv);
        ivCommand = (ImageView) findView(R.id.iv_command);
        ivShareLocation = (ImageView) findView(R.id.map_share_iv);
        ivNavigation = (ImageView) findView(R.id.iv_navigation);

        llyDeviceImage = (LinearLayout) findView(R.id.lly_header);

        llyExpireTips = (LinearLayout) findView(R.id.lly_expiretips);
        tvExpireTips = (TextView) findView(R.id.tv_expiretips);

        TextView tvContactSupplier = (TextView) findView(R.id.tv_contactsupplier);
        deviceOptionView = (RelativeLayout) findView(R.id.device_option_view);

        //连接设置下划线
        tvContactSupplier.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvContactSupplier.getPaint().setAntiAlias(true);

        setOnClickById(R.id.map_jiaotong_iv);
        setOnClickById(R.id.map_location_iv);
        setOnClickById(R.id.map_weixing_iv);
        setOnClickById(R.id.map_quick_geofence_iv);
        setOnClickById(R.id.map_streetview_iv);
        setOnClickById(R.id.iv_command);
        setOnClickById(R.id.iv_navigation);
        setOnClickById(R.id.map_zoom_down_iv);
        setOnClickById(R.id.map_zoom_up_iv);
        setOnClickById(R.id.tabs_scan);
        setOnClickById(R.id.rly_refresh);

        setOnClickById(R.id.device_left);
        setOnClickById(R.id.device_right);
        setOnClickById(R.id.iv_poi);
        setOnClickById(R.id.iv_label);
        setOnClickById(R.id.iv_header);
        setOnClickById(R.id.lly_expiretips);
        setOnClickById(R.id.lly_device_option_detail);

        setOnClickById(R.id.lly_device_option_track);
        setOnClickById(R.id.lly_device_option_playback);
        setOnClickById(R.id.lly_device_option_command);
        setOnClickById(R.id.device_option_navigation);
        setOnClickById(R.id.lly_device_option_more);
        setOnClickById(R.id.lly_close);
        setOnClickById(R.id.map_share_iv);

        // Created here and never replaced, so the callbacks can clear and refill these collections
        // without null checks.
        mMarkers = new ArrayList<>();
        mMarkerDatas = new HashMap<>();
        tvRefreshTimer = (TextView) findView(R.id.tv_refreshtimer);
        tvAddress = (TextView) findView(R.id.tv_address);

        boolean showDealerMonitorButton = (mShareDataUser.getInt("type", -1) == 1);
        if (isFromBusiness) {
            mTabsBackView.setVisibility(View.VISIBLE);
        } else {
            //代理登录状态显示效果
            if (showDealerMonitorButton) {
                mTabsBackView.setVisibility(View.VISIBLE);
                ((ImageView) mTabsBackView).setImageResource(R.drawable.selector_distributor);
                setOnClickByView(mTabsBackView);
            }
        }
    }

    /**
     * Every click, including scan and back, is dropped until onMapReady has set mGoogleMap. Toggle
     * buttons flip their selected state first and then save or apply it, so the persisted value is
     * the new view state. The device actions read currentMarkerData and return silently when
     * nothing is selected.
     */
    @Override
    public void onClick(View v) {
        if (mGoogleMap == null) {
            return;
        }
        super.onClick(v);
        // The back button opens the dealer functions only outside the dealer host; inside that
        // host this handler does nothing for it.
        if (v.getId() == R.id.tabs_back) {
            if (!isFromBusiness) {
                Intent intent = new Intent(mActivity, DealerFunctionsActivity.class);
                startActivitySafely(intent);
            }
        } else if (v.getId() == R.id.map_jiaotong_iv) {
            v.setSelected(!v.isSelected());
            mGoogleMap.setTrafficEnabled(!mGoogleMap.isTrafficEnabled());
        } else if (v.getId() == R.id.iv_poi) {
            v.setSelected(!v.isSelected());
            SettingsUtil.setPoiShowSettings(mShareData, v.isSelected());
            // POIs are not refetched here. They are shown or hidden from the cached data and
            // fetched only if they have never been loaded.
            showPoi(false, false);
        } else if (v.getId() == R.id.iv_label) {
            v.setSelected(!v.isSelected());
            SettingsUtil.setShowLabelOnMap(mShareData, v.isSelected());
            showLabelOnMap();
        } else if (v.getId() == R.id.map_location_iv) {
            mMoveLocation = true;
            startLocation();
        } else if (v.getId() == R.id.map_weixing_iv) {
            v.setSelected(!v.isSelected());
            // MapUtil receives the current type, map and overlay and returns the type to keep for
            // later redraws.
            googleMapType = MapUtil.choseGoogleMapType(mShareData, googleMapType, mGoogleMap, tileOverlay);
        } else if (v.getId() == R.id.map_quick_geofence_iv) {
            quicklySetGeoFence();
        } else if (v.getId() == R.id.map_streetview_iv) {
            toStreetViewPage();
        } else if (v.getId() == R.id.map_share_iv) {
            showShareLocation();
        } else if (v.getId() == R.id.iv_command) {
            toCommandPage();
        } else if (v.getId() == R.id.iv_navigation) {
            toNavigation();
        } else if (v.getId() == R.id.map_zoom_down_iv) {//缩小
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
        } else if (v.getId() == R.id.map_zoom_up_iv) {//放大
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (v.getId() == R.id.rly_refresh) {//刷新
            // A manual refresh repeats the full load, which clears the user-moved flag so the
            // camera is fitted again, restarts the countdown, and refetches and rebuilds the POI
            // markers.
            mProssDialog.show();
            queryCustomerDevicesAndGpsone();
            showPoi(true, true);
        } else if (v.getId() == R.id.tabs_scan) {
            //扫码
            scan();
        } else if (v.getId() == R.id.device_left) {
            // Previous/next cycle through the device markers, wrapping around at both ends.
            showOneMarker(false);
        } else if (v.getId() == R.id.device_right) {
            showOneMarker(true);
        } else if (v.getId() == R.id.lly_expiretips) {
            handleContactSupplier();
        } else if (v.getId() == R.id.lly_device_option_detail) {
            toDeviceDetailPage();
        } else if (v.getId() == R.id.lly_device_option_track) {
            toTrackPage();
        } else if (v.getId() == R.id.lly_device_option_playback) {
            toPlaybackPage();
        } else if (v.getId() == R.id.lly_device_option_command) {
            toCommandPage();
        } else if (v.getId() == R.id.device_option_navigation) {
            toNavigation();
        } else if (v.getId() == R.id.lly_device_option_more) {
            toDeviceFunctionsPage();
        } else if (v.getId() == R.id.lly_close) {
            // Closing the panel only hides the selected device's info window. The close listener
            // then calls unselectMarker, which clears the selection because that window is no
            // longer shown.
            if (currentMarkerData != null) {
                Marker marker = getMarkerByTag(currentMarkerData.getDeviceid());
                if (marker != null) {
                    marker.hideInfoWindow();
                }
            }
        } else if (v.getId() == R.id.iv_header) {
            // The header image opens the last selected marker's picture full screen. The device is
            // looked up again from the snippet, which also refreshes currentMarkerData.
            if (mLastMarker != null) {
                String sMarker = mLastMarker.getSnippet();
                if (!TextUtils.isEmpty(sMarker)) {
                    int deviceid = Integer.parseInt(sMarker);
                    currentMarkerData = mMarkerDatas.get(deviceid);
                    if (currentMarkerData != null) {
                        Intent intent = new Intent(mActivity, ImageShowActivity.class);
                        intent.putExtra("path", currentMarkerData.getVehiclepicture());
                        startActivitySafely(intent);
                    }
                }
            }
        }
    }

    /**
     * Supplier info is cached per customer in SupplierCache. On a cache miss it is fetched, and
     * the dialog opens when the reply arrives.
     */
    private void handleContactSupplier() {
        long customerId = mCustomerId;
        ServerInfoEntry entry = SupplierCache.get(customerId);
        if (entry == null) {
            loadSupplierData(customerId);
        } else {
            showSupplierInfo(entry);
        }
    }

    /**
     * The cache key comes from the request's customerid parameter, not from mCustomerId, so a
     * reply is stored under the customer it was requested for even if the customer changed in the
     * meantime. A reply without a record is ignored and nothing is cached, so the next tap
     * requests it again.
     */
    private void handleContactSupplierResponse(String data, HttpPackageParams httpPackageParams) {
        ServerInfoEntry entry = mGson.fromJson(data, ServerInfoEntry.class);
        if (entry != null && entry.getRecord() != null) {
            long customerId = Long.parseLong(httpPackageParams.getParams().get("customerid"));
            Log.i(TAG, "Request supplier info: customerid=" + customerId);
            //缓存供应商信息，对应一个客户
            SupplierCache.put(customerId, entry);
            showSupplierInfo(entry);
        }
    }

    /**
     * A new dialog is built for each display and replaces the reference that call() uses.
     */
    private void showSupplierInfo(ServerInfoEntry entry) {
        dialog = new CustomerSupplierDialog(getActivity(), getActivity(), entry);
        dialog.showDialog();
    }

    /**
     * Ids 0 and -1 are treated as no device. The id is also stored in GpsApplication as the
     * current device before the activity starts, and it is passed as an int extra.
     */
    private void toDeviceFunctionsPage() {
        if (currentMarkerData == null) {
            return;
        }
        long deviceId = currentMarkerData.getDeviceid();
        if (deviceId == 0 || deviceId == -1) {
            return;
        }
        GpsApplication.getInstance().setAccDeviceId(deviceId);
        Intent intent = new Intent(mActivity, DeviceFunctionsActivity.class);
        intent.putExtra("deviceid", (int) deviceId);
        startActivitySafely(intent);
    }

    private void toDeviceDetailPage() {
        if (currentMarkerData == null) {
            return;
        }
        Intent info = new Intent(mActivity, DeviceDetailActivity.class);
        info.putExtra("deviceid", currentMarkerData.getDeviceid());
        info.putExtra("devicename", currentMarkerData.getDevicename());
        info.putExtra("imei", currentMarkerData.getImei());
        startActivitySafely(info);
    }

    /**
     * Besides the device, passes customerIdforBusiness, which stays 0 unless the dealer host has
     * set it.
     */
    private void toTrackPage() {
        if (currentMarkerData == null) {
            return;
        }
        Intent info = new Intent(mActivity, DeviceTrackActivity.class);
        info.putExtra("lat", currentMarkerData.getLat());
        info.putExtra("lng", currentMarkerData.getLng());
        info.putExtra("deviceid", currentMarkerData.getDeviceid());
        info.putExtra("devicename", currentMarkerData.getDevicename());
        info.putExtra("customerIdforBusiness", customerIdforBusiness);
        startActivitySafely(info);
    }

    private void toPlaybackPage() {
        if (currentMarkerData == null) {
            return;
        }
        Intent info = new Intent(mActivity, DevicePlaybackActivity.class);
        info.putExtra("lat", currentMarkerData.getLat());
        info.putExtra("lng", currentMarkerData.getLng());
        info.putExtra("deviceid", currentMarkerData.getDeviceid());
        info.putExtra("devicename", currentMarkerData.getDevicename());
        startActivitySafely(info);
    }

    /**
     * The id passes through a RecordBean only to become an int. The command screen receives the id
     * and the name.
     */
    private void toCommandPage() {
        if (currentMarkerData == null) {
            return;
        }
        long deviceId = currentMarkerData.getDeviceid();
        String name = currentMarkerData.getDevicename();
        DeviceAndGpsoneEntry.RecordBean entry = new DeviceAndGpsoneEntry.RecordBean();
        entry.setDeviceid((int) deviceId);
        entry.setDevicename(name);
        Intent intent = new Intent(mActivity, DeviceCmdActivity.class);
        intent.putExtra("deviceid", entry.getDeviceid());
        intent.putExtra("devicename", name);
        startActivitySafely(intent);
    }

    /**
     * Starts navigation to the device through the google.navigation URI, with q=<lat>,<lng> as the
     * target. If the Maps app is missing, its store page opens instead. If the app exists but no
     * activity resolves the intent, only a toast is shown.
     */
    private void toNavigation() {
        if (currentMarkerData == null) {
            return;
        }
        if (!CommonUtils.checkGoogleMapExist(mActivity)) {
            showAppGoogleMapsInMarket();
            return;
        }
        String destination = "" + currentMarkerData.getLat() + "," + currentMarkerData.getLng();
        Uri mUri = Uri.parse("google.navigation:q=" + destination);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
        mIntent.setPackage("com.google.android.apps.maps");
        if (mIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivitySafely(mIntent);
        } else {
            showShortToast(getStrByResId(R.string.uninstallgooglemaptip));
        }
    }

    /**
     * Uses the same checks as toNavigation, but opens Street View at the device position through
     * the cbll parameter.
     */
    private void toStreetViewPage() {
        if (currentMarkerData == null) {
            return;
        }
        if (!CommonUtils.checkGoogleMapExist(mActivity)) {
            showAppGoogleMapsInMarket();
            return;
        }

        String destination = "" + currentMarkerData.getLat() + "," + currentMarkerData.getLng();
        Uri mUri = Uri.parse("google.streetview:cbll=" + destination);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
        mIntent.setPackage("com.google.android.apps.maps");
        if (mIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivitySafely(mIntent);
        } else {
            showShortToast(getStrByResId(R.string.uninstallgooglemaptip));
        }
    }

    /**
     * The device id is captured when the dialog is built, so confirming acts on that device even
     * if the selection changes while the dialog is open. Cancel only closes the dialog.
     */
    private void quicklySetGeoFence() {
        if (currentMarkerData == null) {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        final long deviceId = currentMarkerData.getDeviceid();
        alertDialog.setMessage(String.format(getStrByResId(R.string.quickNewFenceTipsAndroid), currentMarkerData.getDevicename()));
        alertDialog.setTitle(getStrByResId(R.string.confirm));
        alertDialog.setPositiveButton(getStrByResId(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        queryQuickSetGeoFence(deviceId);
                    }
                });
        alertDialog.setNegativeButton(getStrByResId(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.create().show();
    }

    /**
     * The index moves before the empty check and wraps both ways: with 3 markers, next from index
     * 2 gives 0 and previous from 0 gives 2. An index left out of range by a shorter list resets
     * to 0 when going forward and to the last marker when going back. The chosen marker becomes
     * the selection, its address is looked up, and the camera focuses on it.
     */
    private void showOneMarker(boolean next) {
        if (next) {
            if (mMarkerIndex >= mMarkers.size() - 1) {
                mMarkerIndex = 0;
            } else {
                mMarkerIndex += 1;
            }
        } else {
            if (mMarkerIndex <= 0 || mMarkerIndex >= mMarkers.size()) {
                mMarkerIndex = mMarkers.size() - 1;
            } else {
                mMarkerIndex -= 1;
            }
        }

        if (mMarkers.isEmpty()) {
            return;
        }
        Marker marker = mMarkers.get(mMarkerIndex);
        marker.showInfoWindow();
        mLastMarker = marker;
        loadDataAddress();
        selectMarker(marker);
        updateDeviceImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a positive timestamp is overwritten, so the 0 that onResume sets on its reuse path
        // survives a pause.
        if (lastLoadTime > 0) {
            lastLoadTime = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "-----onResume: ");
        Log.i(TAG, "######MonitorFragment onResume ###############");

        // In the dealer host, the chosen customer is reloaded on every resume. GoogleMap.clear()
        // also removes tile overlays, so the overlay is added again when
        // Constants.Config.isNordicGPSMap is on.
        if (isFromBusiness) {
            mCustomerId = customerIdforBusiness;
            if (mGoogleMap != null) {
                mGoogleMap.clear();
                if (Constants.Config.isNordicGPSMap) {
                    tileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(MapUtil.getNorskTopokartTileProvider())
                            .zIndex(1));
                    MapUtil.showMap(googleMapType, mGoogleMap, tileOverlay);
                }
            }
            mMarkers.clear();
            lastLoadTime = System.currentTimeMillis();
            setTitle(customerNameforBusiness);
            queryCustomerDevicesAndGpsone();
        } else {
            // Existing data is reused only when the counter has reached 2 and the same customer is
            // still logged in; if no entry was loaded yet, it is fetched anyway. In every other
            // case the map is cleared, the counter is incremented and all devices are reloaded.
            if (GpsApplication.mHasRefreshMo >= 2 && mCustomerId != 0
                    && mCustomerId == GpsApplication.getInstance().getCustomAccInfo().getCustomerid()) {
                Log.i(TAG, "-----onResume-2: ");
                lastLoadTime = 0;
                if (mDeviceEntry == null) {
                    queryCustomerDevicesAndGpsone();
                } else {
                    loadTrackAfters();
                }
            } else {
                Log.i(TAG, "-----onResume-1: ");
                mCustomerId = GpsApplication.getInstance().getCustomAccInfo().getCustomerid();
                GpsApplication.mHasRefreshMo++;
                if (mGoogleMap != null) {
                    mGoogleMap.clear();
                }
                mMarkers.clear();
                lastLoadTime = System.currentTimeMillis();
                setTitle(ItStringUtil.safeToString(GpsApplication.getInstance().getCustomAccInfo().getDevicename()));
                queryCustomerDevicesAndGpsone();
            }
        }
        // These run on every resume, so changes made in settings screens take effect on return.
        // showPoi(true, true) always refetches POIs while they are enabled.
        monitorInterval = SettingsUtil.getMonitorInterval(mShareData);
        findView(R.id.iv_poi).setSelected(SettingsUtil.isShowPoi(mShareData));
        findView(R.id.iv_label).setSelected(SettingsUtil.isShowLabelOnMap(mShareData));
        showPoi(true, true);

        int newMapType = SettingsUtil.getChoseGoogleMapType(mShareData);
        // Only a changed map type is applied again.
        if (newMapType != googleMapType) {
            googleMapType = newMapType;
            MapUtil.showMap(newMapType, mGoogleMap, tileOverlay);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearData();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "-----onStop: ");
        // Requests tagged with this fragment are cancelled, and the countdown is paused so no
        // polling happens while stopped. onStart resumes it.
        mOkgoUtil.cancleByTag(this);
        if (timer != null) {
            timer.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The countdown exists only after a full load. Resuming restarts a whole period, not the
        // time that was left.
        if (timer != null) {
            timer.resume();
        }
        Log.i(TAG, "-----onStart: ");
    }

    /**
     * Configures the map once it exists: the custom info window, the marker and camera listeners,
     * the optional tile overlay, the map type and the color scheme. It then starts locating the
     * phone. The my-location layer is enabled only when permission has already been granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        if (PermissionUtil.checkLocationPermission(mActivity)) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        providerClient = LocationServices.getFusedLocationProviderClient(mActivity);
        UiSettings mUiSettings = mGoogleMap.getUiSettings();
        mUiSettings.setMyLocationButtonEnabled(false);
        mUiSettings.setMapToolbarEnabled(false);
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setCompassEnabled(false);

        //信息窗内容
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning a whole view from getInfoWindow replaces the default frame. The marker
            // title, built by buildInfowindowContent or set to the POI name, is its only content.
            @Override
            public View getInfoWindow(Marker marker) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.view_marker, null);
                TextView tvInfo = view.findViewById(R.id.marker_content);
                tvInfo.setText(marker.getTitle());
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
        //点击信息窗
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            // Acts on currentMarkerData, not on the tapped marker, and returns early when nothing
            // is selected.
            @Override
            public void onInfoWindowClick(Marker marker) {
                toDeviceFunctionsPage();
            }
        });

        // Fires whenever any info window closes. unselectMarker keeps the selection while the
        // selected device's own window is still open.
        mGoogleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
            @Override
            public void onInfoWindowClose(Marker marker) {
                unselectMarker();
            }
        });

        //点击marker
        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // POI markers toggle their info window and return false, so the map's default
                // marker handling also runs. mapMoveByCode is set and then cleared by a runnable
                // posted to the looper, which marks the moves started in the meantime as coming
                // from code.
                if (POI_WORD.equals(marker.getSnippet())) {
                    mapMoveByCode = true;
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    } else {
                        marker.showInfoWindow();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapMoveByCode = false;
                        }
                    }, 0);
                    return false;
                } else {
                    // For device markers, tapping an open window closes it and drops the
                    // selection. Otherwise the marker becomes the selection, and a new address
                    // lookup runs only when its snippet id differs from mLastMarker's. Returning
                    // true consumes the click, so the map's default handling does not run as well.
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        unselectMarker();
                    } else {
                        if (mLastMarker == null
                                || ItStringUtil.safeToInt(marker.getSnippet()) != ItStringUtil.safeToInt(mLastMarker.getSnippet())) {
                            mLastMarker = marker;
                            loadDataAddress();
                        }
                        marker.showInfoWindow();
                        selectMarker(marker);
                        updateDeviceImage();
                    }
                    return true;
                }
            }
        });

        mGoogleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // The reason argument is ignored. Any move that starts while mapMoveByCode is
                // false counts as the user's, and once set, the flag stays set until
                // handleMonitorInitialResponse clears it.
                if (isUserMovedMap) {
                    return;
                }
                if (mapMoveByCode) {
                    isUserMovedMap = false;
                } else {
                    isUserMovedMap = true;
                }
            }
        });

        // The extra tile layer sits above the base map at zIndex 1 and starts hidden.
        // MapUtil.showMap receives it together with the map type.
        if (Constants.Config.isNordicGPSMap) {
            TileProvider tileProvider = MapUtil.getNorskTopokartTileProvider();
            tileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(tileProvider)
                    .zIndex(1));
            if (tileOverlay != null) {
                tileOverlay.setVisible(false);
            }
        }
        // mMoveLocation is still false at this point because clicks are ignored until the map is
        // ready, so this first phone fix does not move the camera.
        googleMapType = SettingsUtil.getChoseGoogleMapType(mShareData);
        MapUtil.showMap(googleMapType, mGoogleMap, tileOverlay);
        MapUtil.setMapColorScheme(mShareData, mGoogleMap);
        startLocation();
    }

    /**
     * Resolves the marker to device data through the id in its snippet. A null marker, an empty
     * snippet or an unknown id clears the selection instead, and Integer.parseInt throws on a
     * non-numeric snippet such as POI_WORD. On success the device buttons and the option panel
     * appear, the share shortcut only if settings enable it. The expiry banner is then evaluated
     * and the camera moves to the device.
     */
    private void selectMarker(Marker marker) {
        if (marker == null) {
            unselectMarker();
            return;
        }
        String sMarker = marker.getSnippet();
        if (TextUtils.isEmpty(sMarker)) {
            unselectMarker();
            return;
        }
        int deviceid = Integer.parseInt(sMarker);
        currentMarkerData = mMarkerDatas.get(deviceid);
        if (currentMarkerData == null) {
            unselectMarker();
            return;
        }
        ivGeofence.setVisibility(View.VISIBLE);
        ivStreetview.setVisibility(View.VISIBLE);
        ivCommand.setVisibility(View.VISIBLE);
        ivNavigation.setVisibility(View.VISIBLE);
        deviceOptionView.setVisibility(View.VISIBLE);
        if (SettingsUtil.getShowShareLocationShortcut(mShareData)) {
            ivShareLocation.setVisibility(View.VISIBLE);
        }
        showExpireTips(currentMarkerData);
        focusDeviceOnMap();
    }

    /**
     * Does nothing when no device is selected, or while the selected device's info window is still
     * shown, so closing some other window leaves the selection alone. Otherwise it hides the
     * device controls and image and refits the camera to all devices, flagged as a move made by
     * code.
     */
    private void unselectMarker() {
        if (currentMarkerData != null) {
            Marker marker = getMarkerByTag(currentMarkerData.getDeviceid());
            if (marker != null) {
                if (marker.isInfoWindowShown()) {
                    return;
                }
            }
            currentMarkerData = null;
            ivGeofence.setVisibility(View.GONE);
            ivStreetview.setVisibility(View.GONE);
            ivCommand.setVisibility(View.GONE);
            ivNavigation.setVisibility(View.GONE);
            llyExpireTips.setVisibility(View.GONE);
            deviceOptionView.setVisibility(View.GONE);
            ivShareLocation.setVisibility(View.GONE);
            hideDeviceImage();
            mapMoveByCode = true;
            fitMarkerView();
            mapMoveByCode = false;
        }
    }

    /**
     * The banner appears only when the setting allows it, the device's onlinetime is not before
     * Constants.ONLINE_BASETIME, and expiry falls 1 to 30 days after the server time. Days are
     * rounded up: 36 hours left is 129,600,000 ms, or 1.5 days, shown as 2. Exactly 0 ms left
     * gives 0 and hides the banner, and so does 31 or more. mDeviceEntry must be loaded.
     */
    private void showExpireTips(CustomerDeviceAdnGpsEntry.RecordBean.DataBean data) {
        if (!showExpireTips) {
            llyExpireTips.setVisibility(View.GONE);
            return;
        }
        if (data.getOnlinetime() < Constants.ONLINE_BASETIME.getTime()) {
            llyExpireTips.setVisibility(View.GONE);
            return;
        }
        long remainingTime = data.getExpiretime() - mDeviceEntry.getRecord().getServertime();
        if (remainingTime < 0) {
            llyExpireTips.setVisibility(View.GONE);
            return;
        }
        int remaining = (int) Math.ceil(remainingTime / 1.0 / 1000 / 60 / 60 / 24);
        if (remaining > 0 && remaining <= 30) {
            String tipsstr = getStrByResId(R.string.deviceExpireDay).replace("{day}", "" + remaining);
            tvExpireTips.setText(tipsstr);
            llyExpireTips.setVisibility(View.VISIBLE);
        } else {
            llyExpireTips.setVisibility(View.GONE);
        }
    }

    /**
     * Pans to the phone's position and keeps the current zoom.
     */
    private void updateToMyPhoneLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        mapMoveByCode = false;
    }

    /**
     * Either branch leads to a fix or to a permission request. locationSelf checks permission
     * again and asks when it is missing, and askForLocationPermission calls locationSelf when
     * permission is present.
     */
    public void startLocation() {
        LogUtil.e("地图应用开始定位.....");
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationSelf();
        } else {
            askForLocationPermission();
        }
    }

    /**
     * The answer to the system prompt arrives in locationLauncher.
     */
    public void askForLocationPermission() {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (PermissionUtil.checkPermission(mActivity, permissions)) {
            locationSelf();
        } else {
            //提示用户授权
            locationLauncher.launch(permissions);
        }
    }

    /**
     * Public entry point that forwards to the supplier dialog's realCall. It does nothing if no
     * dialog has been shown.
     */
    public void call() {
        if (dialog != null) {
            dialog.realCall();
        }
    }

    /**
     * Declared as a field initializer, so registration happens during construction, before the
     * fragment is created. Locating starts only when both fine and coarse location are granted; a
     * coarse-only grant does nothing.
     */
    private final ActivityResultLauncher<String[]> locationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permissions -> {
                Boolean fine = permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
                Boolean coarse = permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION);

                if (Boolean.TRUE.equals(fine) && Boolean.TRUE.equals(coarse)) {
                    // 权限都通过了，可继续进行定位等操作
                    locationSelf();
                }
            }
    );

    /**
     * With permission, turns on the my-location layer and asks for the last known fix, which moves
     * the camera only when mMoveLocation is set. A null fix is ignored. Without permission it asks
     * again. providerClient must already exist.
     */
    public void locationSelf() {
        if (PermissionUtil.checkLocationPermission(mActivity)) {
            if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            providerClient.getLastLocation().addOnSuccessListener(mActivity, (Location location) -> {
                // GPS location found.
                if (location != null) {
                    mMyPhoneLocation = location;
                    if (mMoveLocation) {
                        updateToMyPhoneLocation(mMyPhoneLocation);
                    }
                }
            });
        } else {
            askForLocationPermission();
        }
    }

    @SuppressLint("MissingPermission")
    private void stopLocationUpdates() {
        providerClient.removeLocationUpdates(locationCallback);
    }

    //单次定位回调
    @Override
    public void onLocationChanged(@NonNull Location location) {
        // A fix pans the camera only after the my-location button was pressed. mMoveLocation is
        // then cleared so later fixes leave the camera alone, and locationCallback is
        // unregistered.
        LogUtil.e("地图应用进入定位回调.....");
        mMyPhoneLocation = location;
        if (mMoveLocation) {
            updateToMyPhoneLocation(location);
            mMoveLocation = false;
        }
        providerClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Builds the address key from mLastMarker's position as lat,lng using Java's default double
     * formatting, so a position must match exactly to hit AddressCache. A hit is shown at once. A
     * miss requests urlProtrackAddress, and the reply reaches handleAddress with the BAIDU label.
     * mLastMarker must be non-null.
     */
    private void loadDataAddress() {
        Map<String, String> params = new HashMap<>();
        double lat = mLastMarker.getPosition().latitude;
        double lng = mLastMarker.getPosition().longitude;
        String latlng = lat + "," + lng;
        String address = AddressCache.get(latlng);
        if (!TextUtils.isEmpty(address)) {
            Log.i(TAG, String.format("CacheHit:%s,%s", lat, lng));
            showAddress(address);
            lastAddressLatLng = latlng;
            return;
        }
        params.put("latlng", latlng);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlProtrackAddress, params));
        Log.i(TAG, "Address provider:" + geoCodingProvider);
        lastAddressLatLng = latlng;
    }

    /**
     * Full load of every device of mCustomerId with its latest position; the reply goes to
     * handleMonitorInitialResponse. Unlike loadDataMonitor, it does not skip customer 0.
     */
    private void queryCustomerDevicesAndGpsone() {
        Map<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        params.put("maptype", "GOOGLE");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlCustomerDeviceAndGpsone, params));
    }

    /**
     * Asks the server to create a geofence for the device, with radius 300 and the phone's
     * timezone offset in minutes. On success only a toast is shown.
     */
    private void queryQuickSetGeoFence(long deviceId) {
        mProssDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", "" + deviceId);
        params.put("radius", "300");
        params.put("tzOffset", "" + DateUtil.getTimeZoneMinutes());
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlQuicklySetGeoFence, params));
    }

    /**
     * Periodic poll triggered by the timer. It is skipped for customer 0 and marked not to retry,
     * so a failed poll simply waits for the next countdown.
     */
    private void loadDataMonitor() {
        if (mCustomerId == 0) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        params.put("maptype", "GOOGLE");
        params.put("comefrom", TAG);
        HttpPackageParams httpPackageParams = new HttpPackageParams(Constants.Urls.urlMonitor, params);
        httpPackageParams.setNotRetry(true);
        mOkgoUtil.loadData(this, httpPackageParams);
    }

    @Override
    public void onResponse(String strResult, Call call, Response response, HttpPackageParams httpPackageParams) {
        super.onResponse(strResult, call, response, httpPackageParams);
        hideProssDialog();
        if (HttpUtils.getResultByJson(strResult) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(strResult), mActivity));
            return;
        }
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlCustomerDeviceAndGpsone)) {
            handleMonitorInitialResponse(strResult);
        } else if (httpPackageParams.getUrl().equals("https://maps.google.com/maps/api/geocode/json?language=en&sensor=true")) {
            handleAddress("GOOGLE", strResult, httpPackageParams);
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlMyProviderInfo)) {
            handleContactSupplierResponse(strResult, httpPackageParams);
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlProtrackAddress)) { 
            //通过百度经纬度获取地点
            handleAddress("BAIDU", strResult, httpPackageParams); 
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlMonitor)) {
            handleMonitorResponse(strResult);
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlQuicklySetGeoFence)) {
            showShortToast(getStrByResId(R.string.success));
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlPoiList)) {
            // A POI reply replaces the cached list and rebuilds the markers without fetching
            // again.
            PoiListEntry entry = mGson.fromJson(strResult, PoiListEntry.class);
            if (entry != null && entry.getRecord() != null) {
                poiList = entry.getRecord();
                if (poiList == null) {
                    poiList = new ArrayList<>();
                }
                showPoi(false, true);
            }
        } else if (httpPackageParams.getUrl().equals(Constants.Urls.urlScanLoginVerify + qrResult)) {
            scanResult(strResult);
        }
    }

    /**
     * With POIs switched off, existing markers are only hidden. With them on, a missing list or
     * needLoadData triggers a fetch and returns, and the reply calls back with needLoadData false.
     * An empty list shows a hint and switches the setting off. Markers are rebuilt when none exist
     * or when update is true; otherwise the existing ones are made visible again. It returns at
     * once when not attached, because it needs the activity's resources.
     */
    private void showPoi(boolean needLoadData/*是否需要重新从服务端获取数据*/, boolean update) {
        if (!isAdded()) {
            return;
        }
        if (!SettingsUtil.isShowPoi(mShareData)) {
            if (poiMarkerList != null) {
                for (Marker marker : poiMarkerList) {
                    marker.setVisible(false);
                }
            }
        } else {
            if (poiList == null || needLoadData) {
                queryPoiList();
                return;
            }
            if (poiList.isEmpty()) {
                showShortToast(getStrByResId(R.string.noPoiHint));
                SettingsUtil.setPoiShowSettings(mShareData, false);
                return;
            }
            if (poiMarkerList == null || update) {
                // Old markers are removed from the map before the list is emptied, so a rebuild
                // leaves none behind.
                if (poiMarkerList != null && !poiMarkerList.isEmpty()) {
                    for (Marker marker : poiMarkerList) {
                        marker.remove();
                    }
                    poiMarkerList.clear();
                } else {
                    poiMarkerList = new ArrayList<>(poiList.size());
                }
                for (int i = 0, n = poiList.size(); i < n; i++) {
                    PoiListEntry.RecordBean poiEntry = poiList.get(i);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(poiEntry.getLat(), poiEntry.getLng()));
                    markerOptions.title(poiEntry.getPoiname());
                    // Anchored at bottom centre, with icons scaled to 90x90 px, and tagged with
                    // POI_WORD so that clicks can tell these markers apart from device markers.
                    markerOptions.anchor(.5f, 1.0f);
                    markerOptions.snippet(POI_WORD);
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(mActivity, MarkerIconUtil.getPoiIcon(poiEntry.getIcon()));
                    if (bitmapDrawable != null) {
                        Bitmap bitmap = bitmapDrawable.getBitmap();
                        Bitmap bootMap = Bitmap.createScaledBitmap(bitmap, 90, 90, false);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bootMap));
                    }
                    // Without a map nothing is added, and the list stays empty.
                    if (mGoogleMap != null) {
                        Marker marker = mGoogleMap.addMarker(markerOptions);
                        poiMarkerList.add(marker);
                    }
                }
            } else {
                for (Marker marker : poiMarkerList) {
                    marker.setVisible(true);
                }
            }
        }
    }

    /**
     * Redraws every device marker; getMarkerIconBitmap reads the label setting for each one.
     */
    private void showLabelOnMap() {
        updateMarker();
    }

    /**
     * If the user has moved the map, it only pans, keeping their zoom. Otherwise it zooms to level
     * 15 in a posted runnable. mapMoveByCode stays raised until the camera call is issued, so the
     * move is not taken as the user's.
     */
    private void focusDeviceOnMap() {
        if (currentMarkerData != null && mGoogleMap != null) {
            final LatLng target = new LatLng(currentMarkerData.getLat(), currentMarkerData.getLng());
            mapMoveByCode = true;
            if (isUserMovedMap) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(target));
                mapMoveByCode = false;
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 15));
                        mapMoveByCode = false;
                    }
                }, 0);
            }
        }
    }

    /**
     * Picks the marker image from status, icon type, ACC and idle status, and rotates it by the
     * course when MarkerIconUtil requires that. Without labels, the icon is anchored at its
     * centre. With labels, the cached name label is drawn to the right of the icon, overlapping it
     * by 15 px. The icon is bottom-aligned and the label vertically centred in the taller height,
     * and the anchor sits at the icon's centre.
     */
    private DeviceNameBitmapDto getMarkerIconBitmap(CustomerDeviceAdnGpsEntry.RecordBean.DataBean entry, int status) {
        if (!SettingsUtil.isShowLabelOnMap(mShareData)) {
            int resId = MarkerIconUtil.getMarkerImgId(status, entry.getIcontype(),
                    entry.getAccstatus(), entry.getEngineidlestatus());
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), resId);
            if (MarkerIconUtil.deviceIconNeedRotateOnMap(entry.getIcontype(), resId)) {
                icon = rotateBitmap(icon, entry.getCourse());
            }
            return new DeviceNameBitmapDto(icon, .5f, .5f);//从中心点开始
        } else {
            //设备名称
            int deviceid = entry.getDeviceid();
            Bitmap label = bitmapDeviceLabels.get(deviceid);
            if (label == null) {
                // Labels are generated once per device id, so a later name change shows only after
                // the cache is recreated with a new view.
                IconGenerator iconGenerator = new IconGenerator(mActivity);
                //样式，STYLE_GREEN，STYLE_BLUE，STYLE_ORANGE，STYLE_RED，STYLE_PURPLE，STYLE_WHITE，STYLE_DEFAULT
                iconGenerator.setStyle(IconGenerator.STYLE_DEFAULT);
                //字体旋转角度
                iconGenerator.setRotation(90);
                iconGenerator.setContentRotation(-90);
                // The whole label is rotated by 90 and its content by -90, then the result is
                // stored for reuse.
                label = iconGenerator.makeIcon(entry.getDevicename());
                bitmapDeviceLabels.put(deviceid, label);
            }

            //图片
            int resId = MarkerIconUtil.getMarkerImgId(status, entry.getIcontype(),
                    entry.getAccstatus(), entry.getEngineidlestatus());
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), resId);
            if (MarkerIconUtil.deviceIconNeedRotateOnMap(entry.getIcontype(), resId)) {
                icon = rotateBitmap(icon, entry.getCourse());
            }
            //合并图片
            int mHeight;
            // Example: a 60x60 icon and a 100x40 label give a 160x60 bitmap, with the label at x
            // 45 and y 10 and the anchor at (30/160, 30/60) = (0.1875, 0.5). A 40x40 icon and a
            // 100x60 label put the icon at y 20 and the anchor y at 40/60.
            if (icon.getHeight() > label.getHeight()) {
                mHeight = icon.getHeight();
            } else {
                mHeight = label.getHeight();
            }
            float diff = (mHeight - label.getHeight()) / 2f;
            Bitmap newBitmap = Bitmap.createBitmap(label.getWidth() + icon.getWidth(), mHeight,
                    icon.getConfig());
            Canvas mCanvas = new Canvas(newBitmap);
            mCanvas.drawBitmap(icon, 0, mHeight - icon.getHeight(), null);
            mCanvas.drawBitmap(label, icon.getWidth() - 15, diff, null);
            float infoWindowAnchorX = icon.getWidth() / 2f / (label.getWidth() + icon.getWidth());
            float infoWindowAnchorY = (mHeight - icon.getHeight() + icon.getHeight() / 2f) / mHeight;
            return new DeviceNameBitmapDto(newBitmap, infoWindowAnchorX, infoWindowAnchorY);
        }
    }

    /**
     * BAIDU replies are cached only when non-empty, and every tenth one switches geoCodingProvider
     * back to GOOGLE and resets the count. An empty GOOGLE reply switches to BAIDU and asks again
     * at once through loadDataAddress; a non-empty one is cached under the request's latlng. An
     * empty address leaves the previous text on screen.
     */
    private void handleAddress(String mapProvider, String strResult, HttpPackageParams httpPackageParams) {
        String address;
        if (mapProvider.equals("BAIDU")) {
            address = CommonUtils.parseProtrackAddress(strResult);
            String latlng = httpPackageParams.getParams().get("latlng");
            if (!TextUtils.isEmpty(address)) {
                AddressCache.put(latlng, address);
            }
            baiduGeoCount++;
            if (baiduGeoCount % 10 == 0) {
                geoCodingProvider = "GOOGLE";
                lastAddressLatLng = ""; //抢地址的坐标需要清空
                Log.i(TAG, "Change to Google GeoCoding");
                baiduGeoCount = 0;
            }
        } else {
            address = CommonUtils.parseGoogleAddress(strResult);
            if (TextUtils.isEmpty(address)) {
                geoCodingProvider = "BAIDU";
                baiduGeoCount = 0;
                lastAddressLatLng = ""; //抢地址的坐标需要清空
                Log.i(TAG, "Change to Baidu GeoCoding");
                loadDataAddress();
            } else {
                AddressCache.put(httpPackageParams.getParams().get("latlng"), address);
            }
        }
        showAddress(address);
    }

    private void showAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        tvAddress.setText(address);
    }

    /**
     * A full load resets the user-moved flag so the camera may be fitted again. If parsing throws,
     * mDeviceEntry keeps its previous value and the code below works on that. The data map is
     * rebuilt from valid entries only. The camera is then fitted and the markers drawn inside a
     * window flagged as code movement, and the countdown restarts so polling continues from this
     * load.
     */
    private void handleMonitorInitialResponse(String strResult) {
        Log.i("##############", "###########" + strResult);
        isUserMovedMap = false;

        try {
            mDeviceEntry = mGson.fromJson(strResult, CustomerDeviceAdnGpsEntry.class);
        } catch (Exception e) {
            Log.e(TAG, "获取客户设备和gpsone数据转换json出错,data=" + strResult);
        }

        if (mDeviceEntry != null && mDeviceEntry.getRecord() != null && mDeviceEntry.getRecord().getData() != null) {
            mMarkerDatas.clear();
            for (int i = 0; i < mDeviceEntry.getRecord().getData().size(); i++) {
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean entry = mDeviceEntry.getRecord().getData().get(i);
                // The same filter as in fitMarkerView, so the camera and the markers cover the
                // same set of devices.
                if (entry.getSpeed() != -9 && entry.isValidate()) {
                    mMarkerDatas.put(entry.getDeviceid(), entry);
                }
            }
            mapMoveByCode = true;
            fitMarkerView();
            updateMarker();
            startTimer();
            loadTrackAfters();
            mapMoveByCode = false;
        }
    }

    /**
     * Skipped once the user has moved the map. Two or more valid devices are fitted inside their
     * bounds with 120 px padding, a single one is centred at zoom 15, and with none the camera
     * goes to the phone's fix if there is one.
     */
    private void fitMarkerView() {
        if (isUserMovedMap) {
            return;
        }
        if (mDeviceEntry == null || mDeviceEntry.getRecord() == null || mDeviceEntry.getRecord().getData() == null) {
            return;
        }

        LatLngBounds.Builder boundBuilder = LatLngBounds.builder();
        int validPointCount = 0;
        LatLng singlePoint = null;

        for (int i = 0; i < mDeviceEntry.getRecord().getData().size(); i++) {
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean entry = mDeviceEntry.getRecord().getData().get(i);
            if (entry.getSpeed() != -9 && entry.isValidate()) {
                singlePoint = new LatLng(entry.getLat(), entry.getLng());
                boundBuilder.include(singlePoint);
                validPointCount++;
            }
        }

        if (mGoogleMap == null) {
            return;
        }

        if (validPointCount >= 2) {
            // 构建边界矩形
            LatLngBounds bounds = boundBuilder.build();

            // newLatLngBounds without a size throws IllegalStateException while the map view has
            // not been laid out. The bounds are then applied once after the next global layout,
            // and a second failure is dropped.
            try {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120));
            } catch (IllegalStateException e) {
                View mapView = mMapFragment.getView();
                if (mapView != null && mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 布局已完成，地图现在已经有了真实的宽高，可以安全地更新边界
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            try {
                                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120));
                            } catch (IllegalStateException ex) {
                                // 如果这里仍然抛出异常，说明有未预料到的状态问题，可以在这里记录或处理
                            }
                        }
                    });
                }
            }
        } else if (validPointCount == 1) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(singlePoint, 15f));
        } else {
            //如果没有有效的设备位置，就指向本手机所在的位置
            if (mMyPhoneLocation != null) {
                LatLng latLng = new LatLng(mMyPhoneLocation.getLatitude(), mMyPhoneLocation.getLongitude());
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
            }
        }
    }

    /**
     * Merges a poll into the objects held in mMarkerDatas, which are the same objects as in
     * mDeviceEntry, so drawing, titles and selection all see the new values. Only devices already
     * present are updated; devices that appear only in a poll wait for the next full load. Name,
     * icon type and expiry are not copied and keep their full-load values.
     */
    private void handleMonitorResponse(String strResult) {
        try {
            CustomerDeviceAdnGpsEntry result = mGson.fromJson(strResult, CustomerDeviceAdnGpsEntry.class);
            if (result == null || result.getRecord() == null || result.getRecord().getData() == null) {
                return;
            }

            if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
                return;
            }

            // The server time is taken from every poll, so status and durations use the latest
            // clock.
            mDeviceEntry.getRecord().setServertime(result.getRecord().getServertime());

            for (int i = 0; i < result.getRecord().getData().size(); i++) {
                CustomerDeviceAdnGpsEntry.RecordBean.DataBean serverInitialData = result.getRecord().getData().get(i);
                // Because validity is forced to true, the check below filters polled entries only
                // by speed -9 and by presence in the map.
                serverInitialData.setValidate(true);

                CustomerDeviceAdnGpsEntry.RecordBean.DataBean initialData = mMarkerDatas.get(serverInitialData.getDeviceid());
                if (serverInitialData.getSpeed() != -9 && serverInitialData.isValidate() && initialData != null) {
                    initialData.setGpstime(serverInitialData.getGpstime());
                    initialData.setSystime(serverInitialData.getSystime());
                    initialData.setHearttime(serverInitialData.getHearttime());
                    initialData.setLat(serverInitialData.getLat());
                    initialData.setLng(serverInitialData.getLng());
                    initialData.setSpeed(serverInitialData.getSpeed());
                    initialData.setCourse(serverInitialData.getCourse());
                    initialData.setStatus(serverInitialData.getStatus());
                    initialData.setAccstatus(serverInitialData.getAccstatus());
                    initialData.setAcctime(serverInitialData.getAcctime());
                    initialData.setBattery(serverInitialData.getBattery());
                    initialData.setChargestatus(serverInitialData.getChargestatus());
                    initialData.setDefencestatus(serverInitialData.getDefencestatus());
                    initialData.setDoorstatus(serverInitialData.getDoorstatus());
                    initialData.setExternalpower(serverInitialData.getExternalpower());
                    initialData.setOilpowerstatus(serverInitialData.getOilpowerstatus());

                    initialData.setTemperature(serverInitialData.getTemperature());
                    initialData.setAirconditionstatus(serverInitialData.getAirconditionstatus());
                    initialData.setAirconditiontime(serverInitialData.getAirconditiontime());
                    initialData.setHasobddata(serverInitialData.getHasobddata());

                    initialData.setFuel(serverInitialData.getFuel());
                    initialData.setFuelpercentage(serverInitialData.getFuelpercentage());

                    initialData.setEngineidlestatus(serverInitialData.getEngineidlestatus());
                    initialData.setEngineidlestarttime(serverInitialData.getEngineidlestarttime());
                    initialData.setOdometer(serverInitialData.getOdometer());

                    initialData.setTemperaturelist(serverInitialData.getTemperaturelist());
                    initialData.setHumidity(serverInitialData.getHumidity());
                    initialData.setDriverinfo(serverInitialData.getDriverinfo());

                    initialData.setTodaymileage(serverInitialData.getTodaymileage());
                }
            }

            updateMarker();
            loadTrackAfters();
        } catch (Exception e) {
            // Any failure is reported to Crashlytics, with the login customer id and the raw
            // reply, and otherwise ignored, so the next countdown simply polls again.
            String aDevicesUserId = "" + GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCustomKey("key_customerid", aDevicesUserId);
            firebaseCrashlytics.setCustomKey("key_handleConfiguration", "result=" + strResult);
            firebaseCrashlytics.log(strResult);
        }
    }

    void loadTrackAfters() {

    }

    /**
     * For each device, the status comes from DeviceUtil using the server time. The marker is found
     * by id or created with the id as its snippet, and then its icon, anchor, position and title
     * are refreshed. Icons are rebuilt only while attached, because they need resources. When the
     * option panel is showing and the selected device moved by 0.000001 degrees or more, its
     * address is fetched again.
     */
    private void updateMarker() {
        if (mMarkerDatas == null) {
            return;
        }
        if (mGoogleMap == null) {
            return;
        }
        for (Map.Entry<Integer, CustomerDeviceAdnGpsEntry.RecordBean.DataBean> it : mMarkerDatas.entrySet()) {
            LatLng historyLatLng = null;
            // Read before this device's marker is moved, so the comparison below still sees the
            // selected marker's old position.
            if (mLastMarker != null) {//把本轮请求前的经纬度先记录下来
                historyLatLng = new LatLng(mLastMarker.getPosition().latitude, mLastMarker.getPosition().longitude);
            }
            //服务器时间
            long serverTime = mDeviceEntry.getRecord().getServertime();
            //更新服务器位置信息
            CustomerDeviceAdnGpsEntry.RecordBean.DataBean entry = it.getValue();
            //状态：在线、离线
            int status = DeviceUtil.getStatus(
                    entry.getSystime(),
                    entry.getHearttime(),
                    serverTime,
                    entry.getSpeed(),
                    entry.getOverspeed(),
                    entry.isValidate(),
                    entry.getEngineidlestatus(),
                    entry.getIcontype());
            Marker marker = getMarkerByTag(entry.getDeviceid());
            LatLng newLatLng = new LatLng(entry.getLat(), entry.getLng());
            String infoWindowContent = buildInfowindowContent(entry, serverTime, status);

            if (marker == null) { //第一次添加
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(newLatLng);
                markerOptions.title(infoWindowContent);
                marker = mGoogleMap.addMarker(markerOptions);
                // The device id in the snippet is the only link from a marker back to its data.
                marker.setSnippet(ItStringUtil.safeToString(Integer.valueOf(entry.getDeviceid())));
                mMarkers.add(marker);
            }

            if (isAdded()) {
                DeviceNameBitmapDto bitmapDto = getMarkerIconBitmap(entry, status);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmapDto.getBitmap()));
                marker.setInfoWindowAnchor(bitmapDto.getInfoWindowAnchorX(), bitmapDto.getInfoWindowAnchorY());
                marker.setAnchor(bitmapDto.getInfoWindowAnchorX(), bitmapDto.getInfoWindowAnchorY());
                marker.setPosition(newLatLng);
                marker.setTitle(infoWindowContent);
            }

            // Calling showInfoWindow again redraws an open window with the new title.
            if (marker.isInfoWindowShown()) {
                try {
                    marker.showInfoWindow();
                    updateDeviceImage();
                } catch (Exception ignored) {
                }
            }

            //看看是不是显示地址
            if (deviceOptionView.getVisibility() == View.VISIBLE) {
                if (mLastMarker != null) {
                    if (Objects.equals(mLastMarker.getSnippet(), marker.getSnippet())) {
                        if (historyLatLng != null) {
                            if (!equal(historyLatLng.latitude, newLatLng.latitude)
                                    || !equal(historyLatLng.longitude, newLatLng.longitude)) {//被当前选中的设备移动了
                                loadDataAddress();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Two values count as equal when they differ by less than 0.000001 in either direction:
     * 10.5000004 and 10.5 match, while 10.500002 and 10.5 do not.
     */
    private boolean equal(double db1, double db2) {
        return (db1 - db2) > -0.000001 && (db1 - db2) < 0.000001;
    }

    /**
     * Loads the selected device's vehicle picture into the header through ImageLoader, or hides
     * the header when nothing is selected or no picture URL is set.
     */
    private void updateDeviceImage() {
        if (currentMarkerData == null) {
            hideDeviceImage();
            return;
        }
        String url = ItStringUtil.safeToString(currentMarkerData.getVehiclepicture());
        if (url.isEmpty()) {
            hideDeviceImage();
            return;
        }
        ImageView imageView = (ImageView) findView(R.id.iv_header);
        ImageLoader.getInstance().displayImage(url, imageView,
                ImageOptions.getHeaderOptions(10));
        showDeviceImage();
    }

    /**
     * Only changes INVISIBLE to VISIBLE, which pairs with hideDeviceImage; a GONE header would
     * stay gone.
     */
    private void showDeviceImage() {
        if (llyDeviceImage.getVisibility() == View.INVISIBLE) {
            llyDeviceImage.setVisibility(View.VISIBLE);
        }
    }

    private void hideDeviceImage() {
        llyDeviceImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the multi-line info window text: name with device type, heartbeat time and status,
     * then optional lines for driver, engine, battery, air conditioner, fuel, a joined line of
     * flags, voltage, temperatures, humidity and mileage. Items equal to -1 or empty are left out.
     */
    private String buildInfowindowContent(CustomerDeviceAdnGpsEntry.RecordBean.DataBean dbData, long serverTime, int status) {
        StringBuilder stringBuffer = new StringBuilder();

        int segmentCount = 0;
        String statusInfoTxt = "";

        stringBuffer.append(String.format("%s(%s)\n", ItStringUtil.safeToString(dbData.getDevicename()),
                dbData.getDevicetype()));

        // Uses the latest server time from mDeviceEntry, so mDeviceEntry must be loaded before any
        // marker is drawn.
        statusInfoTxt = DeviceUtil.getStatusInfoTxt(status, mDeviceEntry.getRecord().getServertime(), dbData, mActivity);
        stringBuffer.append(getStrByResId(R.string.time)).append(":").append(ItStringUtil.safeToString(DateUtil.getStringTimeByLong(dbData.getHearttime(), mActivity))).append("\n");
        stringBuffer.append(getStrByResId(R.string.status)).append(":").append(statusInfoTxt);

        if (dbData.getDriverinfo() != null) {
            // A driver line is added only when both the id and the name are non-empty.
            if (!TextUtils.isEmpty(dbData.getDriverinfo().getId()) && !TextUtils.isEmpty(dbData.getDriverinfo().getName())) {
                stringBuffer.append("\n");
                stringBuffer.append(getStrByResId(R.string.driverName)).append(":").append(dbData.getDriverinfo().getName());
                stringBuffer.append("\nID:").append(dbData.getDriverinfo().getId());
            }
        }

        // 离线状态(1)下不显示持续时间
        if (dbData.getAccstatus() == 1) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.engine)).append(":").append(getStrByResId(R.string.on));
            // A duration is the server time minus the change time. An acctime 90 minutes before
            // the server time passes 5,400,000 ms to getTimeDescription, and an acctime of 0 or
            // less adds nothing.
            stringBuffer.append(dbData.getAcctime() > 0 && status != 1 ? "(" + DateUtil.getTimeDescription(serverTime - dbData.getAcctime(), mActivity) + ")" : "");
        } else if (dbData.getAccstatus() == 0) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.engine)).append(":").append(getStrByResId(R.string.off));
            stringBuffer.append(status != 1 ? (dbData.getAcctime() > 0 ? "(" + DateUtil.getTimeDescription(serverTime - dbData.getAcctime(), mActivity) + ")" : "") : "");
        }

        if (!TextUtils.isEmpty(dbData.getBattery())) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.battery)).append(":").append(dbData.getBattery());
        }

        if (dbData.getAirconditionstatus() != -1) {
            stringBuffer.append("\n");
            if (dbData.getAirconditionstatus() == 1) {
                stringBuffer.append(getStrByResId(R.string.airConditioner) + ":" + getStrByResId(R.string.on));
            } else {
                stringBuffer.append(getStrByResId(R.string.airConditioner) + ":" + getStrByResId(R.string.off));
            }
            stringBuffer.append(dbData.getAirconditiontime() > 0 && status != 1 ? "(" + DateUtil.getTimeDescription(serverTime - dbData.getAirconditiontime(), mActivity) + ")" : "");
        }

        if (!TextUtils.isEmpty(dbData.getFuel())) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.fuel) + ":");
            if (null != mActivity) {
                // A fuel string with a percent sign after its first character is shown as it is.
                // Any other value must parse as a number, because Double.parseDouble throws
                // otherwise, and it is shown as a volume followed by the percentage if there is
                // one.
                if (dbData.getFuel().indexOf("%") > 0) {
                    stringBuffer.append(dbData.getFuel());
                } else {
                    stringBuffer.append(CalculateUtil.getVolumeDisplay(mActivity, Double.parseDouble(dbData.getFuel())));
                    if (!TextUtils.isEmpty(dbData.getFuelpercentage())) {
                        stringBuffer.append("(");
                        stringBuffer.append(dbData.getFuelpercentage());
                        stringBuffer.append(")");
                    }
                }
                if (dbData.getFueltime() > 0) {
                    stringBuffer.append("(");
                    stringBuffer.append(DateUtil.getStringTimeByLong(dbData.getFueltime(), mActivity));
                    stringBuffer.append(")");
                }
            }
        } else if (!TextUtils.isEmpty(dbData.getFuelpercentage())) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.fuel) + ":");
            stringBuffer.append(dbData.getFuelpercentage());
            if (dbData.getFueltime() > 0) {
                stringBuffer.append("(");
                stringBuffer.append(DateUtil.getStringTimeByLong(dbData.getFueltime(), mActivity));
                stringBuffer.append(")");
            }
        }

        // Each flag is added with a leading separator, and the first two characters are cut off at
        // the end. Defence 1 with door 0 gives ", <arming>, <door closed>", which becomes
        // "<arming>, <door closed>". For oil/power, only status 0 adds a flag.
        StringBuilder stringAssist = new StringBuilder();
        if (dbData.getDefencestatus() != -1) {
            stringAssist.append(", ");
            if (dbData.getDefencestatus() == 1) {
                stringAssist.append(getStrByResId(R.string.arming));
            } else {
                stringAssist.append(getStrByResId(R.string.disarming));
            }
            segmentCount++;
        }
        if (dbData.getOilpowerstatus() != -1 && dbData.getOilpowerstatus() == 0) {
            stringAssist.append(", ");
            stringAssist.append(getStrByResId(R.string.engineDisabled));
            segmentCount++;
        }
        if (dbData.getChargestatus() != -1) {
            stringAssist.append(", ");
            if (dbData.getChargestatus() == 1) {
                stringAssist.append(getStrByResId(R.string.charging));
            } else {
                stringAssist.append(getStrByResId(R.string.notCharging));
            }
            segmentCount++;
        }
        if (dbData.getDoorstatus() != -1) {
            stringAssist.append(", ");
            if (dbData.getDoorstatus() == 1) {
                stringAssist.append(getStrByResId(R.string.doorOpen));
            } else {
                stringAssist.append(getStrByResId(R.string.doorClosed));
            }
            segmentCount++;
        }
        if (segmentCount != 0) {
            stringBuffer.append("\n");
            stringBuffer.append(stringAssist.substring(2));
        }

        // Voltage is shown with one decimal in the default locale, so 12.34 becomes 12.3V. A value
        // of 0 is still shown.
        if (dbData.getExternalpower() >= 0) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.exVoltage)).append(":").append(String.format("%.1fV", dbData.getExternalpower()));
        }

        // Each temperature string must parse as a number. The values are converted to the user's
        // unit and joined with commas.
        if (dbData.getTemperaturelist() != null && !dbData.getTemperaturelist().isEmpty()) {
            stringBuffer.append("\n");
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < dbData.getTemperaturelist().size(); i++) {
                stringBuilder.append(CalculateUtil.getTemperatureUnitDisplay(mActivity,
                        Double.parseDouble(dbData.getTemperaturelist().get(i))));
                if (i != dbData.getTemperaturelist().size() - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuffer.append(getStrByResId(R.string.temperature)).append(":").append(stringBuilder.toString());
            if (dbData.getTemperaturetime() > 0) {
                stringBuffer.append("(");
                stringBuffer.append(DateUtil.getStringTimeByLong(dbData.getTemperaturetime(), mActivity));
                stringBuffer.append(")");
            }
        }

        if (!TextUtils.isEmpty(dbData.getHumidity())) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.humidity)).append(":").append(dbData.getHumidity());
        }

        // Distances are divided by 1000 before display, so 12345 becomes 12.345. Total mileage
        // shows only when above 0, while today's mileage also shows at 0.
        if (dbData.getOdometer() > 0) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.mileage)).append(":");
            stringBuffer.append(CalculateUtil.getMileageDisplay(mActivity, dbData.getOdometer() / 1000.0));
        }
        if (dbData.getTodaymileage() >= 0) {
            stringBuffer.append("\n");
            stringBuffer.append(getStrByResId(R.string.todaymileage)).append(":");
            stringBuffer.append(CalculateUtil.getMileageDisplay(mActivity, dbData.getTodaymileage() / 1000.0));
        }

        return stringBuffer.toString();
    }

    /**
     * Rotates by the course in degrees. Bitmap.createBitmap sizes the result to the rotated
     * bounds, so a 60x60 icon at 45 degrees becomes about 85x85. Null input gives null.
     */
    private Bitmap rotateBitmap(Bitmap origin, float alpha) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(alpha);
        // 围绕原地进行旋转
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
    }

    //google地图安装提示
    public void showAppGoogleMapsInMarket() {
        // Shows the not-installed hint and opens the Maps app's store page.
        showShortToast(getStrByResId(R.string.uninstallgooglemaptip));
        CommonUtils.showAppInMarket(mActivity, "com.google.android.apps.maps");
    }

    /**
     * Linear search of the device markers by the id in their snippets; returns null when none
     * matches. POI markers are never in mMarkers.
     */
    private Marker getMarkerByTag(int deviceId) {
        for (int index = 0; index < mMarkers.size(); index++) {
            Marker marker = mMarkers.get(index);
            if (ItStringUtil.safeToInt(marker.getSnippet()) == deviceId) {
                return marker;
            }
        }
        return null;
    }

    /**
     * The map type comes from the AppMap preference, with GOOGLE as the default, and customerid is
     * sent only when it is non-zero.
     */
    private void queryPoiList() {
        Map<String, String> params = new HashMap<>();
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));
        if (mCustomerId != 0) {
            params.put("customerid", ItStringUtil.safeToString(mCustomerId));
        }
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlPoiList, params));
    }

    /**
     * The popup is built once, full window width and focusable, and the dimming view behind it is
     * shown on each call and hidden on dismiss. The share fragment is looked up on each call to
     * rewire cancel and pass in the selected device, so a device must be selected.
     */
    private void showShareLocation() {
        final View bgView = findView(R.id.popup_transparent_bg);
        bgView.setVisibility(View.VISIBLE);
        if (sharePopupWindow == null) {
            if (shareLocationPopupView == null) {
                shareLocationPopupView = ShareLocationFragment.getPopupView(requireActivity());
            }
            sharePopupWindow = new PopupWindow(shareLocationPopupView, DipUtil.getWindowWidth(mActivity), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            sharePopupWindow.setOutsideTouchable(true);
            ColorDrawable colorDrawable = new ColorDrawable(0xb0000000);
            sharePopupWindow.setBackgroundDrawable(colorDrawable);
            sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bgView.setVisibility(View.GONE);
                }
            });
        }

        // The share fragment belongs to the activity's fragment manager, not this fragment's; if
        // it is missing, the popup still opens without device info.
        ShareLocationFragment fragment = (ShareLocationFragment) requireActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_share_location);
        if (fragment != null) {
            fragment.setPopupwindowClickCallback(new OnPopupAction() {
                @Override
                public void onPopupWindowCancel() {
                    sharePopupWindow.dismiss();
                }
            });
            fragment.setDeviceInfo(currentMarkerData.getDeviceid(), currentMarkerData.getDevicename());
        }
        sharePopupWindow.showAtLocation(deviceOptionView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Replaces any running countdown. Its length is the interval in seconds times 1000 plus 300
     * ms, and the timer adds another second: with a 10 s interval it runs for 11,300 ms and the
     * first tick shows 10.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new RefreshCountDownTimer(mActivity, tvRefreshTimer, monitorInterval * 1000L + 300L, 1000L);
        timer.start();
    }

    /**
     * Countdown that displays the remaining seconds and, when it finishes, polls and starts itself
     * again. A period under 2000 ms means refreshing is off: the text shows refreshClose and no
     * poll is made, though the timer keeps cycling.
     */
    class RefreshCountDownTimer extends CountDownTimer {
        private TextView tv;
        private long refreshInterval;
        private Context context;
        private boolean isPaused = false;

        public RefreshCountDownTimer(Context context, TextView tv, long millisInFuture, long countDownInterval) {
            // The extra second is offset by the minus one in onTick, so the display ends at 0
            // rather than 1.
            super(millisInFuture + 1000, countDownInterval);
            this.tv = tv;
            this.context = context;
            tv.setVisibility(View.VISIBLE);
            refreshInterval = millisInFuture;
            if (millisInFuture < 2000 && context != null) {
                tv.setText(context.getResources().getString(R.string.refreshClose));
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (this.context == null) {
                return;
            }
            if (refreshInterval < 2000) {//刷新间隔<2s,关闭计时
                tv.setText(context.getResources().getString(R.string.refreshClose));
                return;
            }
            // Example: 5,400 ms left gives 5 - 1 = 4. Below 1000 ms the result is negative and the
            // last value stays on screen.
            int second = (int) (millisUntilFinished / 1000) - 1;
            if (second >= 0) {
                tv.setText("" + second);
            }
        }

        @Override
        public void onFinish() {
            // Polls unless refresh is closed, and restarts the same period, so it repeats until
            // cancel() or pause().
            if (refreshInterval >= 2000) {
                loadDataMonitor();
            }
            start();
        }

        /**
         * isPaused stops repeated pause or resume calls from cancelling or restarting twice.
         * Resuming starts a full period again.
         */
        public void pause() {
            if (!isPaused) {
                cancel();
                isPaused = true;
            }
        }

        public void resume() {
            if (isPaused) {
                start();
                isPaused = false;
            }
        }

    }

    /**
     * Must be called before onResume runs in the dealer host, because onResume reads these values
     * to choose the customer and the title.
     */
    public void setCustomerInfoForBusiness(long customerIdforBusiness, String customerNameforBusiness) {
        this.customerIdforBusiness = customerIdforBusiness;
        this.customerNameforBusiness = customerNameforBusiness;

        Log.d(TAG, "=gps=set: isFromBusiness:" + isFromBusiness + " customerIdforBusiness:" + this.customerIdforBusiness
                + " customerNameforBusiness:" + this.customerNameforBusiness + "");
    }

    /**
     * The reply goes to handleContactSupplierResponse, which caches it under this customerid.
     */
    private void loadSupplierData(long userId) {
        mProssDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("customerid", "" + userId);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMyProviderInfo, params));
    }

    /**
     * Opens the scanner only with camera permission. Otherwise PermissionUtil asks for it, and the
     * user has to tap again after granting.
     */
    private void scan() {
        String[] permissions = {
                Manifest.permission.CAMERA
        };
        if (PermissionUtil.checkPermission(mActivity, permissions)) {
            ScanOptions scanOptions = CommonUtils.getScanOption(ScanOptions.ALL_CODE_TYPES, getString(R.string.scanToLogin));
            scanLauncher.launch(scanOptions);
        } else {
            PermissionUtil.askPermissions(mActivity, 4, permissions);
        }
    }

    /**
     * A reply that cannot be parsed is ignored, and a parsed one must contain a record. Status 3
     * opens LoginConfirmActivity with the QR ticket and the temporary token; any other status
     * shows the server's message.
     */
    private void scanResult(String strResult) {
        ScanLoginQrEntry entry = null;
        try {
            entry = mGson.fromJson(strResult, ScanLoginQrEntry.class);
        } catch (Exception e) {
        }
        if (entry != null) {
            if (entry.getRecord().getStatus() == 3) {
                Intent intent = new Intent(requireActivity(), LoginConfirmActivity.class);
                intent.putExtra("qrcodeTicket", entry.getRecord().getQrcodeTicket());
                intent.putExtra("tmpToken", entry.getRecord().getTmptoken());
                startActivity(intent);
            } else {
                showShortToast(entry.getRecord().getMsg());
            }
        }
    }

    /**
     * Called from onDestroy. It cancels pending requests and the countdown and resets the customer
     * to 0, which also stops loadDataMonitor from polling.
     */
    private void clearData() {
        lastLoadTime = -1;
        mOkgoUtil.cancleByTag(this);
        mCustomerId = 0;
        if (timer != null) {
            timer.cancel();
        }
    }
}
