/*
 * Shows one tracked device on a Google Map, refreshes its position on a repeating countdown and
 * animates the marker between fixes. When the map is ready, onMapReady sets up the map and the
 * location client and sends the initial device request. That reply, handled in onResponse, fills
 * mDeviceEntry and nowPoint, builds the marker through updateMarker and starts
 * RefreshCountDownTimer. Each countdown cycle calls queryTrackData; its reply replaces nowPoint
 * and runs updateMarker again, which rebuilds the info text, requests an address and slides the
 * marker while drawing a trail. Every server reply comes back through onResponse and is routed by
 * request URL, including addresses, POI lists, supplier info and quick geofences, while
 * lastLoadTime stops polling while paused or destroyed.
 */
package com.lanvevan.tracker.ui.Device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ImageOptions;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.PoiListEntry;
import com.lanvevan.tracker.model.ServerInfoEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DeviceListViewFragment;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.ui.common.OnPopupAction;
import com.lanvevan.tracker.ui.common.OnPopupDeviceListClick;
import com.lanvevan.tracker.ui.fragment.ShareLocationFragment;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The MissingPermission lint is silenced for the whole class. The location calls
 * setMyLocationEnabled and getLastLocation sit behind PermissionUtil.checkLocationPermission in
 * onMapReady and locationSelf.
 */
@SuppressLint("MissingPermission")
public class DeviceTrackActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback, LocationListener, OnPopupDeviceListClick{
	private final static String TAG = "DeviceTrackActivity";
	/**
	 * Snippet text placed on every POI marker created in showPoi. The device marker never gets a
	 * snippet.
	 */
	private static final String POI_WORD = "#POI#";
	/**
	 * Device shown on the map, 0 when the extras are absent. It is replaced by changedDevice when
	 * another device is picked in the popup list.
	 */
	private int deviceId = 0;
	private String deviceName;
	/**
	 * Handed to DeviceListViewFragment each time the device selection popup opens.
	 */
	private long customerIdforBusiness = 0L;
	/**
	 * Initial camera target from the extras. onMapReady uses it only when both latitude and
	 * longitude are non-zero.
	 */
	private Double latFromExtra = 0.0;
	private Double lngFromExtra = 0.0;
	/**
	 * Full record from the initial device request. It supplies the overspeed limit, the icon type,
	 * the picture URL, and the coordinates used by navigation, street view, playback and geofence
	 * actions. It is null before the first reply and right after changedDevice, which keeps
	 * updateMarker idle.
	 */
	public DeviceAndGpsoneEntry mDeviceEntry = null;
	/**
	 * Last known position of this phone. updateMarker adds a distance line only when it is set.
	 */
	private Location mLocation = null;
	/**
	 * Created in onMapReady. onClick ignores every tap until mGoogleMap is set, so button-driven
	 * location calls always find it ready.
	 */
	FusedLocationProviderClient providerClient = null;
	private GoogleMap mGoogleMap = null;
	/**
	 * Set by the my-location button so that the next onLocationChanged recentres the camera once;
	 * it is then cleared.
	 */
	private boolean mMoveLocation = false;
	/**
	 * The single device marker. Null means the next updateMarker creates it instead of animating
	 * it.
	 */
	private Marker mMarker = null;
	/**
	 * POI markers currently on the map, in the same order as poiList. It is nulled by
	 * changedDevice so that showPoi rebuilds them.
	 */
	private List<Marker> poiMarkerList = null;
	/**
	 * Last POI records from the server. While it is null, showPoi requests the list instead of
	 * drawing.
	 */
	private List<PoiListEntry.RecordBean> poiList = null;
	private CountDownTimer timer;
	/**
	 * Refresh period in milliseconds, also used as the duration of each marker animation.
	 */
	private int trackInterval;
	/**
	 * Read only by queryTrackData, as a flag. onResume resets it to 0.
	 */
	private long lastLoadTime = 0;
	/**
	 * Coordinates of the most recent address lookup, as "lat,lng". It is cleared whenever
	 * handleAddress switches provider.
	 */
	private String lastAddressLatLng = "";
	private String address = null;
	/**
	 * Name of the current geocoding provider. handleAddress switches it and loadDataAddress logs
	 * it.
	 */
	private String geoCodingProvider = "GOOGLE";
	/**
	 * Count of BAIDU-branch address replies since the last switch. Every tenth reply resets the
	 * provider to GOOGLE.
	 */
	private int baiduGeoCount = 0;
	/**
	 * Map type passed to MapUtil. It is loaded from settings in onMapReady and updated by the
	 * satellite button.
	 */
	private int googleMapType = 1;
	public View mTabsBackView;
	public View mTabsRightView;
	public View mTabsRightTextView;
	public View mTabsRightView1;
	public View mTabsTitleTv;
	private PopupWindow DeviceListPopupWindow;
	private TextView tvRefreshTimer;
	private LinearLayout llyExpireTips;
	private TextView tvExpireTips;
	private boolean showExpireTips = false;
	/**
	 * Kept so that a permission grant with request code 1 can continue the supplier dialog's call
	 * through realCall.
	 */
	private CustomerSupplierDialog dialog = null;
	/**
	 * Created in onCreate; onLocationChanged and stopLocationUpdates pass it to
	 * removeLocationUpdates.
	 */
	private LocationCallback locationCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate, so deviceId, deviceName and the start position
		// are already set when the base class setup runs.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			deviceId = bundle.getInt("deviceid");
			deviceName = bundle.getString("devicename");
			lngFromExtra = bundle.getDouble("lng");
			latFromExtra = bundle.getDouble("lat");
			customerIdforBusiness = bundle.getLong("customerIdforBusiness");
		}
		super.onCreate(savedInstanceState);
		// The map loads asynchronously, and nearly all further work starts from onMapReady.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map_track);
		if (mapFragment != null) {
			mapFragment.getMapAsync(this);
		}
		// The setting is in seconds: a value of 15 becomes 15000 ms, used for both the countdown
		// and the marker animation.
		trackInterval = SettingsUtil.getTrackingInterval(mShareData) * 1000;
		showExpireTips = SettingsUtil.isShowExpireTips(mShareData);

		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				if (locationResult != null) {
					// When a batch holds several fixes, each one recentres the camera in turn, and
					// mLocation ends as the last fix.
					for (Location location : locationResult.getLocations()) {
						mLocation = location;
						updateToNewLocation(mLocation);
					}
				}
			}
		};
	}
	
	@Override
	protected void iniData() {
		super.iniData();
	}
	
	@Override
	protected void iniView() {
		// The layout is set here, so the lookups that follow can find their views.
		setContentView(R.layout.activity_device_track);
		((TextView)findViewById(R.id.tabs_title)).setText(deviceName);
		mTabsRightView = findViewById(R.id.tabs_right);
		mTabsRightView.setVisibility(View.VISIBLE);
		mTabsBackView = findViewById(R.id.tabs_back);
		setOnClickByView(mTabsBackView);
		// Countdown label; it is also the anchor view for the share popup.
		tvRefreshTimer = (TextView) findViewById(R.id.tv_refreshtimer);
		setOnClickByView(findViewById(R.id.map_jiaotong_iv));
		setOnClickByView(findViewById(R.id.map_location_iv));
		setOnClickByView(findViewById(R.id.map_weixing_iv));
		setOnClickByView(findViewById(R.id.map_zoom_down_iv));
		setOnClickByView(findViewById(R.id.map_zoom_up_iv));
		setOnClickByView(findViewById(R.id.iv_command));
		setOnClickByView(findViewById(R.id.iv_playback));
		setOnClickByView(findViewById(R.id.iv_navigation));
		setOnClickByView(findViewById(R.id.map_streetview_iv));
		setOnClickByView(findViewById(R.id.map_quick_geofence_iv));
		setOnClickByView(findViewById(R.id.iv_poi));
		setOnClickByView(findViewById(R.id.iv_header));
		setOnClickByView(findViewById(R.id.lly_expiretips));
		setOnClickByView(findViewById(R.id.nav_title));
		mTabsTitleTv = findViewById(R.id.tabs_title);

		// The share button is always wired, but it stays hidden unless the shortcut setting is on.
		setOnClickByView(findViewById(R.id.iv_share_location));
		if(SettingsUtil.getShowShareLocationShortcut(mShareData)){
			findViewById(R.id.iv_share_location).setVisibility(View.VISIBLE);
		}

		llyExpireTips = (LinearLayout) findViewById(R.id.lly_expiretips);
		llyDeviceImage = (LinearLayout) findViewById(R.id.lly_header);
		tvExpireTips = (TextView) findViewById(R.id.tv_expiretips);
		TextView tvContact = (TextView) findViewById(R.id.tv_contactsupplier);
		// Underlines the contact link in the expiry banner and smooths its edges.
		tvContact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvContact.getPaint().setAntiAlias(true);
	}

	public void setOnClickByView(View view) {
		view.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the pause flag lets the countdown send track requests again.
		lastLoadTime = 0;
		// Syncs the POI button with the saved setting. With the setting on, showPoi(true, true)
		// fetches the POI list again, so markers reflect changes made while away.
		findViewById(R.id.iv_poi).setSelected(SettingsUtil.isShowPoi(mShareData));
		showPoi(true, true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		lastLoadTime = -1;
	}
	
	public void iniTitleViews() {
		mTabsBackView = findViewById(R.id.tabs_back);
		mTabsTitleTv = findViewById(R.id.tabs_title);
		mTabsRightView = findViewById(R.id.tabs_right);
		mTabsRightView1 = findViewById(R.id.tabs_right1);
		mTabsRightTextView = findViewById(R.id.tabs_right_tv);
		if (mTabsBackView != null)
			mTabsBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}

	private void iniGZUi() {
		// Zooms to level 15 on the position from the initial device record.
		LatLng mLatLng = new LatLng(mDeviceEntry.getRecord().getLat(), mDeviceEntry.getRecord().getLng());
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 15));
	}

	/**
	 * Latest device snapshot, replaced on each track reply.
	 */
	private DeviceAndGpsoneEntry nowPoint;
	/**
	 * Snapshot before the current one. It is set to nowPoint only after a marker update succeeds.
	 */
	private DeviceAndGpsoneEntry lastPoint;
	
	/**
	 * Builds the multi-line info text from nowPoint, picks the icon, then either creates the
	 * marker or animates it to the new fix. It needs both snapshots: mDeviceEntry supplies the
	 * overspeed limit and icon type, and nowPoint supplies the live values.
	 */
	private void updateMarker() {
		if(nowPoint == null || mDeviceEntry == null)
			return;
		long serverTime = nowPoint.getRecord().getServertime();
		LatLng mLatLng = new LatLng(nowPoint.getRecord().getLat(), nowPoint.getRecord().getLng());
		// The address arrives later through onResponse and is shown in tv_address, not in the
		// marker text.
		loadDataAddress(mLatLng.latitude, mLatLng.longitude);
        StringBuffer strBuffer = new StringBuffer();
		// The status code drives both the text label and the marker icon. Status 1 also suppresses
		// the elapsed-time suffixes below.
		int status = DeviceUtil.getStatus(nowPoint.getRecord().getSystime(), nowPoint.getRecord().getHearttime(), serverTime, nowPoint.getRecord().getSpeed(),mDeviceEntry.getRecord().getOverspeed(), nowPoint.getRecord().isValidate(),nowPoint.getRecord().getEngineidlestatus(),nowPoint.getRecord().getIcontype());
		String statusStr = DeviceUtil.getStatusInfoTxt(status, nowPoint, this);
		LogUtil.e(status + "----" + statusStr);
		// 显示激活
		if(!nowPoint.getRecord().isValidate()){
			statusStr = getStrByResId(R.string.expired);
		} else if(nowPoint.getRecord().getSpeed() == -9){
			statusStr = getStrByResId(R.string.unactivated);
		}
		strBuffer.append(getString(R.string.status) + ":" + statusStr);
		strBuffer.append("\n");
		strBuffer.append(getString(R.string.time) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(nowPoint.getRecord().getHearttime(), this)));
		// Driver lines are added only when the driver record exists and both its id and name are
		// non-empty.
		if(nowPoint.getRecord().getDriverinfo()!=null && !TextUtils.isEmpty(nowPoint.getRecord().getDriverinfo().getId())&&!TextUtils.isEmpty(nowPoint.getRecord().getDriverinfo().getName()))
		{
			strBuffer.append("\n");
			strBuffer.append(getStrByResId(R.string.driverName)+":"+nowPoint.getRecord().getDriverinfo().getName());
			strBuffer.append("\n");
			strBuffer.append("ID:"+nowPoint.getRecord().getDriverinfo().getId());
		}
		// Elapsed times are server time minus event time: servertime 5,000,000 and acctime
		// 3,200,000 pass 1,800,000 ms to getTimeDescription. Accstatus values other than 0 and 1
		// add no engine line.
		if(nowPoint.getRecord().getAccstatus() == 1){
			strBuffer.append("\n");
			strBuffer.append(getString(R.string.engine) + ":");
			strBuffer.append(getStrByResId(R.string.on));
			strBuffer.append(nowPoint.getRecord().getAcctime() > 0 && status != 1?("(" + DateUtil.getTimeDescription((serverTime - nowPoint.getRecord().getAcctime()), this) + ")") : "");
		}else if(nowPoint.getRecord().getAccstatus() == 0){
			strBuffer.append("\n");
			strBuffer.append(getString(R.string.engine) + ":" + getString(R.string.off));
			if(status != 1){
				strBuffer.append(nowPoint.getRecord().getAcctime() > 0 && status != 1?("(" + DateUtil.getTimeDescription((serverTime - nowPoint.getRecord().getAcctime()), this) + ")") : "");
			}
		}
		// battery
		if(!TextUtils.isEmpty(nowPoint.getRecord().getBattery())){
			strBuffer.append("\n");
			strBuffer.append(getStrByResId(R.string.battery) + ":" + nowPoint.getRecord().getBattery());
		}
		// aircondition
		if (nowPoint.getRecord().getAirconditionstatus() != -1) {
			strBuffer.append("\n");
			if (nowPoint.getRecord().getAirconditionstatus() == 1) {
				strBuffer.append(getString(R.string.airConditioner) + ":" + getStrByResId(R.string.on));
			} else {
				strBuffer.append(getString(R.string.airConditioner) + ":" + getStrByResId(R.string.off));
			}
			strBuffer.append(nowPoint.getRecord().getAirconditiontime() > 0 && status != 1?("(" + DateUtil.getTimeDescription((serverTime - nowPoint.getRecord().getAirconditiontime()), this) + ")") : "");
		}
		// 燃料 油量
		if (!TextUtils.isEmpty(nowPoint.getRecord().getFuel())) {
			strBuffer.append("\n");
			strBuffer.append(getStrByResId(R.string.fuel) + ":");
			// 百分比 10%-70%
			if (nowPoint.getRecord().getFuel().indexOf("%") > 0) {
				strBuffer.append(nowPoint.getRecord().getFuel());
			} else {
				strBuffer.append(CalculateUtil.getVolumeDisplay(this,Double.parseDouble(nowPoint.getRecord().getFuel())));
				if (!TextUtils.isEmpty(nowPoint.getRecord().getFuelpercentage())) {
					strBuffer.append("("+nowPoint.getRecord().getFuelpercentage()+")");
				}
			}
			if (nowPoint.getRecord().getFueltime() > 0) {
				strBuffer.append("(");
				strBuffer.append(DateUtil.getStringTimeByLong(nowPoint.getRecord().getFueltime(), this));
				strBuffer.append(")");
			}
		}else{
			// 百分比 10%-70%
			if(!TextUtils.isEmpty(nowPoint.getRecord().getFuelpercentage())){
				strBuffer.append("\n");
				strBuffer.append(getStrByResId(R.string.fuel) + ":");
				if (nowPoint.getRecord().getFuelpercentage().indexOf("%") > 0) {
					strBuffer.append(nowPoint.getRecord().getFuelpercentage());
				}
				if (nowPoint.getRecord().getFueltime() > 0) {
					strBuffer.append("(");
					strBuffer.append(DateUtil.getStringTimeByLong(nowPoint.getRecord().getFueltime(), this));
					strBuffer.append(")");
				}
			}
		}
		// defencestatus guard doorstatus oilpowerstatus 的开关, defencestatus_0,doorstatus_0,oilpowerstatus_1,chargestatus
		boolean commaFlag = false;
		StringBuilder keyStatus = new StringBuilder();
		if (nowPoint.getRecord().getDefencestatus() != -1) {
			commaFlag = true;
			keyStatus.append(", ");
			if (nowPoint.getRecord().getDefencestatus() == 1) {
				keyStatus.append(getString(R.string.arming));
			} else {
				keyStatus.append(getString(R.string.disarming));
			}
		}
		if (nowPoint.getRecord().getDoorstatus() != -1) {
			commaFlag = true;
			keyStatus.append(", ");
			if (nowPoint.getRecord().getDoorstatus() == 1) {
				keyStatus.append(getString(R.string.doorOpen));
			} else {
				keyStatus.append(getString(R.string.doorClosed));
			}
		}
		if (nowPoint.getRecord().getOilpowerstatus() != -1) {
			//显示设备的电源状态是oilpowerstatus_0,如果是oilpowerstatus_1 什么都不显示
			//0为断电
			if(nowPoint.getRecord().getOilpowerstatus() == 0){
				commaFlag = true;
				keyStatus.append(", ");
				keyStatus.append(getString(R.string.engineDisabled));
			}
		}
		if (nowPoint.getRecord().getChargestatus() != -1) {
			commaFlag = true;
			keyStatus.append(", ");
			if (nowPoint.getRecord().getChargestatus() == 1) {
				keyStatus.append(getString(R.string.charging));
			} else {
				keyStatus.append(getString(R.string.notCharging));
			}
		}
		if (commaFlag) {
			strBuffer.append("\n");
			strBuffer.append(keyStatus.substring(2));
		}
		
		// Negative external power skips the line; 12.46 is shown as "12.5V".
		if (nowPoint.getRecord().getExternalpower() >= 0) {
			strBuffer.append("\n");
			strBuffer.append(getString(R.string.exVoltage) + ":" + String.format("%.1fV", nowPoint.getRecord().getExternalpower()));
		}
		// Each reading is parsed as a double and converted by CalculateUtil. The converted
		// readings are joined with commas and no spaces.
		if (nowPoint.getRecord().getTemperaturelist() != null && !nowPoint.getRecord().getTemperaturelist().isEmpty()) {
			strBuffer.append("\n");
			StringBuilder tStr = new StringBuilder();
			for (int i = 0; i < nowPoint.getRecord().getTemperaturelist().size(); i++) {
				tStr.append(CalculateUtil.getTemperatureUnitDisplay(this,Double.parseDouble(nowPoint.getRecord().getTemperaturelist().get(i))));
				if (i != nowPoint.getRecord().getTemperaturelist().size() - 1) {
					tStr.append(",");
				}
			}
			strBuffer.append(getStrByResId(R.string.temperature) + ":" + tStr.toString());
			if(nowPoint.getRecord().getTemperaturetime() > 0){
				strBuffer.append("(");
				strBuffer.append(DateUtil.getStringTimeByLong(nowPoint.getRecord().getTemperaturetime(), this));
				strBuffer.append(")");
			}
		}
		if (!TextUtils.isEmpty(nowPoint.getRecord().getHumidity())) {
			strBuffer.append("\n");
			strBuffer.append(getString(R.string.humidity) + ":" + nowPoint.getRecord().getHumidity());
		}
		// Odometer and today's mileage are divided by 1000 before formatting, so 12345 becomes
		// 12.345. The odometer line needs a positive value, while today's mileage is also shown at
		// 0.
		if (nowPoint.getRecord().getOdometer() > 0) {
			strBuffer.append("\n");
			strBuffer.append(getStrByResId(R.string.mileage) + ":" + CalculateUtil.getMileageDisplay(this,nowPoint.getRecord().getOdometer() / 1000.0));
		}
		// 今日里程
		if (nowPoint.getRecord().getTodaymileage() >= 0) {
			strBuffer.append("\n");
			strBuffer.append(getStrByResId(R.string.todaymileage) + ":" + CalculateUtil.getMileageDisplay(this,nowPoint.getRecord().getTodaymileage() / 1000.0));
		}

		// 设备距自己的距离
        if (mLocation != null) {
            strBuffer.append("\n");
            strBuffer.append(getString(R.string.distance) + ":" + ItStringUtil.formatDistance(CommonUtils.getDistance(
            		mLocation.getLatitude(),
            		mLocation.getLongitude(),
            		mLatLng.latitude,
            		mLatLng.longitude)) + "km");
        }
		int icon = MarkerIconUtil.getMarkerImgId(status,
				mDeviceEntry.getRecord().getIcontype(),
				nowPoint.getRecord().getAccstatus(),
				nowPoint.getRecord().getEngineidlestatus());
		// On the first fix, the marker is added with its info window open. If the map has not
		// shown the window yet, showInfoWindow is retried 10 ms later.
		if (mMarker == null) {
			MarkerOptions markerOpt = new MarkerOptions();
			markerOpt.infoWindowAnchor(0.5f, 0.5f);
			markerOpt.position(mLatLng);
			markerOpt.title(strBuffer.toString());
			markerOpt.icon(BitmapDescriptorFactory.fromResource(icon));
			mMarker = mGoogleMap.addMarker(markerOpt);
			mMarker.showInfoWindow();

			if(!mMarker.isInfoWindowShown()){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMarker.showInfoWindow();
					}
				},10);
			}
		} else {
			// On later fixes, the icon and text are updated, then the marker slides over one
			// refresh interval. Its trail uses the move colour, or the overspeed colour when speed
			// exceeds the device limit.
			mMarker.setIcon(BitmapDescriptorFactory.fromResource(icon));
			mMarker.setTitle(strBuffer.toString());
			int green = ContextCompat.getColor(this, R.color.move_color);
			int color = green;
			if ((nowPoint.getRecord().getSpeed() > mDeviceEntry.getRecord().getOverspeed())) {
				color = ContextCompat.getColor(this, R.color.overspeed_color);
			}
			moveMarker(mMarker, mLatLng, trackInterval, color);
		}
		
		// Icons that turn with heading are centred and rotated to the course. Other icons stay
		// upright, anchored at their bottom centre.
		if (!MarkerIconUtil.deviceIconNeedRotateOnMap(mDeviceEntry.getRecord().getIcontype(), icon)) {
			mMarker.setRotation(0);
			mMarker.setAnchor(0.5f, 1f);
		}else{
			mMarker.setRotation(nowPoint.getRecord().getCourse());
			mMarker.setAnchor(0.5f, 0.5f);
		}
		//显示Marker上的InfoWindow
		if(showInfoWindow){
			mMarker.showInfoWindow();
		}
		// The camera follows only when the device leaves the visible area, so the user's panning
		// and zoom are kept otherwise.
		if(!mGoogleMap.getProjection().getVisibleRegion().latLngBounds.contains(mLatLng))
		{
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mLatLng));
		}
	}
	
	/**
	 * Toggled by map clicks in onMapReady and read by updateMarker on each refresh.
	 */
	private boolean showInfoWindow = true;


	/**
	 * Shows the vehicle picture from mDeviceEntry in the header. The panel is hidden when there is
	 * no snapshot or the picture URL is empty, and uriDeviceImage is what a header click opens
	 * full screen.
	 */
	private void updateDeviceImage(){
		if(nowPoint == null) {
			hideDeviceImage();
			return;
		}
		uriDeviceImage = ItStringUtil.safeToString(mDeviceEntry.getRecord().getVehiclepicture());
		if (uriDeviceImage.isEmpty()){
			hideDeviceImage();
			return;
		}
		ImageView iv_header = (ImageView)findViewById(R.id.iv_header);
		ImageLoader.getInstance().displayImage(ItStringUtil.safeToString(uriDeviceImage), iv_header, ImageOptions.getHeaderOptions(10));
		showDeviceImage();
	}

	private LinearLayout llyDeviceImage;

	private String uriDeviceImage;
	private void showDeviceImage(){
		// Only an INVISIBLE panel is made visible, and hideDeviceImage is the only place that
		// hides it, always with INVISIBLE.
		if (llyDeviceImage.getVisibility() == View.INVISIBLE){
			llyDeviceImage.setVisibility(View.VISIBLE);
		}
	}
	private void hideDeviceImage(){
		llyDeviceImage.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		Log.i("tag","mmmclick");
		if(mGoogleMap != null){
			switch (v.getId()) {
			//导航
			case R.id.iv_navigation:
				toNavigation();
				break;
			//下达指令
			case R.id.iv_command:
				toCommandPage();
				break;
			//历史轨迹
			case R.id.iv_playback:
				toPlaybackPage();
				break;

			case R.id.iv_share_location:
				showShareLocation();
				break;

			//图标
			case R.id.iv_header:
				if (!uriDeviceImage.isEmpty()){
					Intent intent = new Intent(this, ImageShowActivity.class);
					intent.putExtra("path", uriDeviceImage);
					startActivity(intent);
				}
				break;
			//街景
			case R.id.map_streetview_iv:
				toStreetViewPage();
				break;
			// Flips and stores the POI setting. showPoi then hides the markers, or shows them,
			// building them or fetching the list first if needed.
			case R.id.iv_poi:
				v.setSelected(!v.isSelected());
				SettingsUtil.setPoiShowSettings(mShareData, v.isSelected());
				showPoi(false, false);
				break;
			case R.id.map_jiaotong_iv:
				v.setSelected(!v.isSelected());
				mGoogleMap.setTrafficEnabled(!mGoogleMap.isTrafficEnabled());
				break;
			case R.id.map_location_iv:
				// Sets mMoveLocation so that the next onLocationChanged also recentres on the
				// phone.
				mMoveLocation = true;
				startLocation();
				break;
			case R.id.lly_expiretips:
				handleContactSupplier();
				break;
			case R.id.nav_title:
				showPopupDeviceSelect();
				break;
			case R.id.map_weixing_iv:
				v.setSelected(!v.isSelected());
				// MapUtil returns the new map type, which is kept so changedDevice can reapply it
				// after clearing the map.
				googleMapType = MapUtil.choseGoogleMapType(mShareData, googleMapType, mGoogleMap, tileOverlay);
				break;
			case R.id.map_zoom_down_iv:
				mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
				break;
			case R.id.map_zoom_up_iv:
				mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
				break;
			case R.id.map_quick_geofence_iv:
				quicklySetGeoFence();
				break;
			case R.id.tabs_back:
				finish();
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("SetTextI18n")
	public void onTitleRightListener(View v) {
		// 刷新
		mProssDialog.show();
		mOkgoUtil.cancleByTag("queryTrackData");
		queryTrackData();
		startTimer();
	}

	private DeviceAndGpsoneEntry.RecordBean deviceEntryFormExtra;

	// 使用Google地图导航到设备位置
	private void toNavigation() {
		if(CommonUtils.checkGoogleMapExist(this)){
			if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
				return;
			}
			String coord1 = mDeviceEntry.getRecord().getLat() + "," + mDeviceEntry.getRecord().getLng();
			Uri mUri = Uri.parse("google.navigation:q=" + coord1);//传递经纬度
			Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			mIntent.setPackage("com.google.android.apps.maps");
			startActivity(mIntent);
		}else{
			showAppGoogleMapsInMarket();
		}
	}

	/**
	 * 地图区域快速创建围栏，围栏半径300m
	 */
	private void quicklySetGeoFence() {
		// The confirmation dialog names the device. The id is captured as a final local, so the
		// positive button sends the request for that device.
		AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
		if(mDeviceEntry == null || mDeviceEntry.getRecord() == null)
			return;
		final long deviceid = mDeviceEntry.getRecord().getDeviceid();
		String msg = String.format(getStrByResId(R.string.quickNewFenceTipsAndroid), mDeviceEntry.getRecord().getDevicename());
		mAlertDialog.setMessage(msg);
		mAlertDialog.setTitle(getStrByResId(R.string.confirm));
		//添加“确定”按钮监听事件
		mAlertDialog.setPositiveButton(getStrByResId(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						queryQuickSetGeoFence(deviceid);
					}
				});
		mAlertDialog.setNegativeButton(getStrByResId(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		mAlertDialog.create().show();
	}

	/**
	 * Sends the device id, a fixed radius of "300" and the time-zone offset in minutes. On
	 * success, onResponse shows a toast.
	 */
	private void queryQuickSetGeoFence(long deviceid) {
		mProssDialog.show();
		HashMap<String, String> map = new HashMap<>();
		map.put("deviceid", "" + deviceid);
		map.put("radius", "300");
		map.put("tzOffset", "" + DateUtil.getTimeZoneMinutes());
		mOkgoUtil.loadData(DeviceTrackActivity.this,
				new HttpPackageParams(
						Constants.Urls.urlQuicklySetGeoFence,
						map));
	}

	public void startLocation() {
		LogUtil.e("地图应用开始定位.....");
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			locationSelf(true);
		}else{
		    askForLocationPermission();
        }
	}
	/**
	 * Asks for fine and coarse location with request code 2; onRequestPermissionsResult then calls
	 * locationSelf if the first result is granted. If the permissions are already held, it goes
	 * straight to locationSelf.
	 */
	public void askForLocationPermission(){
		String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		if(PermissionUtil.checkPermission(this, perms)) {
			locationSelf(true);
			return;
		}
		PermissionUtil.askPermissions(this, 2, perms);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		switch(requestCode) {
			case 1: {
				// A result of 0 is PackageManager.PERMISSION_GRANTED, and only the first entry is
				// checked. For code 1, a grant continues the supplier dialog's call and a refusal
				// shows the missing-permission dialog.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					if (dialog != null) dialog.realCall();
				} else {
					PermissionUtil.showMissingPermissionDialog(this);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					locationSelf(true);
				}
				break;
			}
		}
	}

	/**
	 * @param our 是否移动到自己的位置
	 *            请求系统返回当前的经纬度
	 */
	public void locationSelf(Boolean our) {
		if(PermissionUtil.checkLocationPermission(this)){
			if (mGoogleMap != null) {
				mGoogleMap.setMyLocationEnabled(true);
			}
			// Uses the fused provider's cached last fix, which can be null. With our set to true
			// the camera moves to it; with false it only fills mLocation for the distance line.
			providerClient.getLastLocation().addOnSuccessListener(this, location -> {
				if (null != location) {
					mLocation = location;
					if (our)
						updateToNewLocation(mLocation);
				} else {
					Log.d(TAG,"location fail");
				}
			});
		}else {
			askForLocationPermission();
		}
	}

	private void stopLocationUpdates(){
		providerClient.removeLocationUpdates(locationCallback);
	}

	/**
	 * Draws a 6-pixel segment from the previous snapshot to the current one. It is red when the
	 * current speed exceeds the device's overspeed limit, green otherwise.
	 */
	private void addLine(DeviceAndGpsoneEntry last, DeviceAndGpsoneEntry now) {
		PolylineOptions lineOption = new PolylineOptions();
		if(last != null && last.getRecord() != null)
			lineOption.add(new LatLng(last.getRecord().getLat(), last.getRecord().getLng()));
		if(now != null && now.getRecord() != null){
			lineOption.add(new LatLng(now.getRecord().getLat(), now.getRecord().getLng()));
			if(mDeviceEntry != null && mDeviceEntry.getRecord() != null && now.getRecord().getSpeed() > mDeviceEntry.getRecord().getOverspeed()){
				lineOption.color(ContextCompat.getColor(this, R.color.red));
			}else{
				lineOption.color(ContextCompat.getColor(this, R.color.green));
			}
		}
		lineOption.width(6);
		mGoogleMap.addPolyline(lineOption);
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	private void queryTrackData() {
		// -1 is set by onPause and onDestroy, so ticks that arrive while paused or after the activity is gone send nothing.
		if (lastLoadTime == -1) {
			return;
		}
		// Polls the live track for deviceId with retries turned off. The request is tagged
		// "queryTrackData" so that onTitleRightListener can cancel it.
		Log.i(TAG,"#####################QueryTrackData#####################");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceid", "" + deviceId);
		params.put("maptype", "GOOGLE");
		HttpPackageParams httpPackageParams = new HttpPackageParams(Constants.Urls.urlDeviceTrack, params);
		httpPackageParams.setNotRetry(true);
		mOkgoUtil.loadData(this,"queryTrackData", httpPackageParams);
	}

	/**
	 * Uses the "lat,lng" string as the AddressCache key. A hit is shown at once; a miss requests
	 * urlProtrackAddress, whose reply reaches handleAddress, and geoCodingProvider is only logged
	 * here.
	 */
	private void loadDataAddress(double lat, double lng) {
		HashMap<String, String> params = new HashMap<String, String>();
		String latlng = lat + "," + lng;
		String addr = AddressCache.get(latlng);
		if(!TextUtils.isEmpty(addr)){
			Log.i(TAG,String.format("CacheHit:%s,%s",lat,lng));
			showAddress(addr);
		}else {
			params.put("latlng", latlng);
			mOkgoUtil.loadData(DeviceTrackActivity.this, new HttpPackageParams(Constants.Urls.urlProtrackAddress, params));
			Log.i(TAG, "Address provider:" + geoCodingProvider);
		}
		lastAddressLatLng = latlng;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		LogUtil.e("地图应用进入定位回调.....");
		// 已经获取得到系统反馈的经纬度信息
		if (location != null) {
			// 当前位置,每重新定位，更新一次，刷新位置的值到全局控制
			mLocation = location;
			if (mMoveLocation) {
				updateToNewLocation(mLocation);
				mMoveLocation = false;
			}
			providerClient.removeLocationUpdates(locationCallback);
		} else {
			LogUtil.e("地图应用定位失败.....");
		}
	}
	
	/**
	 * Pans to the fix without changing the zoom.
	 */
	private void updateToNewLocation(Location location) {
		LatLng currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
		mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(currentPosition));
	}
	
	/**
	 * Configures the map once it exists, then sends the initial device request and a silent
	 * last-location lookup. From here on, mGoogleMap and providerClient are both set.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;

		if (PermissionUtil.checkLocationPermission(this)) {
			mGoogleMap.setMyLocationEnabled(true);
		}

		providerClient = LocationServices.getFusedLocationProviderClient(this);
		mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);// 控制自己的定位
		mGoogleMap.getUiSettings().setRotateGesturesEnabled(false); // 禁止旋转
		mGoogleMap.getUiSettings().setCompassEnabled(false); // 禁止指南针
		// Every marker, device or POI, gets the same custom window showing its title. For the
		// device, the title is the multi-line text built in updateMarker.
		mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				View view = LayoutInflater.from(DeviceTrackActivity.this).inflate(R.layout.view_marker, null);
				TextView infowindow = (TextView) view.findViewById(R.id.marker_content);
				infowindow.setText(marker.getTitle());
				return view;
			}
			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
		mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				showInfoWindow = !showInfoWindow;
				if(showInfoWindow && mMarker != null){
					mMarker.showInfoWindow();
				}
			}
		});

		// With this config flag set, a tile overlay is added above the base map but hidden. It is
		// then handed to MapUtil.showMap along with the stored map type.
		if(Constants.Config.isNordicGPSMap){
			TileProvider provider = MapUtil.getNorskTopokartTileProvider();
			tileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions()
					.tileProvider(provider)
					.zIndex(1));
			//隐藏显示
			if(tileOverlay != null){
				tileOverlay.setVisible(false);
			}
		}
		googleMapType = SettingsUtil.getChoseGoogleMapType(mShareData);
		//google map
		MapUtil.showMap(googleMapType, mGoogleMap, tileOverlay);
		MapUtil.setMapColorScheme(mShareData, mGoogleMap);
		
		// Both extras must be non-zero, so a start point with either coordinate exactly 0 is
		// ignored.
		if (latFromExtra != 0 && lngFromExtra != 0) {
			LatLng maxlatlngPlace = new LatLng(latFromExtra, lngFromExtra);
			mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(maxlatlngPlace, 15)); // 以该点为中心并放大
		}
		
		queryDeviceIniInfo();
		locationSelf(false);
	}
	
	/**
	 * Central reply handler: a non-zero result code shows the mapped error toast and stops;
	 * otherwise the request URL selects the branch. The initial device reply sets both snapshots
	 * and starts the countdown, while track replies replace only nowPoint.
	 */
	@Override
	public void onResponse(String result, Call call, Response response, HttpPackageParams params) {
		super.onResponse(result, call, response, params);
		hideProssDialog();
		if (HttpUtils.getResultByJson(result) != 0) {
			showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), this));
			return;
		}
		if (params.getUrl().equals(Constants.Urls.urlDeviceAndGpsone)) {
			mDeviceEntry = mGson.fromJson(result, DeviceAndGpsoneEntry.class);
			nowPoint = lastPoint = mDeviceEntry;
			iniGZUi();
			updateMarker();
			updateDeviceImage();
			startTimer();
			showExpireInfo(mDeviceEntry);
		} else if (params.getUrl().equals(Constants.Urls.urlDeviceTrack)) {
            // Records the customer id and the raw track reply as Crashlytics custom keys and log
            // lines.
            String customInfo = "" + GpsApplication.getInstance().getLoginAccountInfo().getCustomerid();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("key_customerid",customInfo);
            crashlytics.setCustomKey("key_handleConfiguration",result);
            crashlytics.log(result);
			// lastPoint advances only when parsing and updateMarker both succeed. Any exception
			// keeps the previous snapshot and is logged.
			try {
				nowPoint = mGson.fromJson(result, DeviceAndGpsoneEntry.class);
				updateMarker();
				lastPoint = nowPoint;
			}catch(Exception e){
				Log.e(TAG, "Track data update failed", e);
			}
		} else if (params.getUrl()
				.equals("https://maps.google.com/maps/api/geocode/json?language=en&sensor=true")) {
			// Replies from the Google geocoding URL use the GOOGLE branch. Both the server lookup
			// and the Baidu URL use the BAIDU branch.
			handleAddress("GOOGLE", result, params);
		} else if (params.getUrl().equals(Constants.Urls.urlProtrackAddress)) {
			handleAddress("BAIDU", result, params);
		} else if (params.getUrl().equals("http://api.map.baidu.com/geocoder/v2/?output=json&pois=1")) {
			handleAddress("BAIDU", result, params);
		} else if (params.getUrl().equals(Constants.Urls.urlQuicklySetGeoFence)) {
			showShortToast(getString(R.string.success));
		} else if(params.getUrl().equals(Constants.Urls.urlMyProviderInfo)){
			handleContactSupplierResponse(result, params);
		} else if(params.getUrl().equals(Constants.Urls.urlPoiList)){
			// A non-null record list replaces poiList, and showPoi(false, true) removes the old
			// POI markers before drawing the new ones.
			PoiListEntry entry = mGson.fromJson(result, PoiListEntry.class);
			if(entry != null && entry.getRecord() != null){
				poiList = entry.getRecord();
				if (poiList == null) {
					poiList = new ArrayList<>();
				}
				showPoi(false, true);
			}
		}
	}

	/**
	 * Shows the expiry banner only when the setting is on, the device's online time is not before
	 * Constants.ONLINE_BASETIME, and 1 to 30 days remain. Days are rounded up: 36 hours is
	 * 129,600,000 ms, or 1.5 days, shown as 2. Exactly zero remaining gives 0 and hides the
	 * banner.
	 */
	private void showExpireInfo(DeviceAndGpsoneEntry entry){
		if(!showExpireTips){
			llyExpireTips.setVisibility(View.GONE);
			return;
		}
		if(entry.getRecord().getOnlinetime() < Constants.ONLINE_BASETIME.getTime()){
			llyExpireTips.setVisibility(View.GONE);
			return;
		}
		long expireRemain = entry.getRecord().getExpiretime() - entry.getRecord().getServertime();
		if(expireRemain < 0){
			llyExpireTips.setVisibility(View.GONE);
			return;
		}
		int remainDay = (int) (Math.ceil(expireRemain/1.0/(24*60*60*1000)));
		if (remainDay <= 0 || remainDay > 30) {
			llyExpireTips.setVisibility(View.GONE);
		} else {
			String format = getStrByResId(R.string.deviceExpireDay);
			String str = format.replace("{day}", "" + remainDay);
			tvExpireTips.setText(str);
			llyExpireTips.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Requests the full device record; its reply is handled by the urlDeviceAndGpsone branch of
	 * onResponse.
	 */
	private void queryDeviceIniInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceid", ItStringUtil.safeToString(deviceId));
		params.put("maptype", "GOOGLE");
		mOkgoUtil.loadData(DeviceTrackActivity.this, new HttpPackageParams(Constants.Urls.urlDeviceAndGpsone, params));
	}
	
	/**
	 * Opens Street View in Google Maps at the initial record's coordinates. If Maps is missing,
	 * the user is sent to its store page.
	 */
	private void toStreetViewPage() {
		if(CommonUtils.checkGoogleMapExist(this)){
			if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
				return;
			}
			String coord = mDeviceEntry.getRecord().getLat() + "," + mDeviceEntry.getRecord().getLng();
			Uri mUri = Uri.parse("google.streetview:cbll=" + coord);//传递经纬度
			Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			mIntent.setPackage("com.google.android.apps.maps");
			startActivity(mIntent);
		}else{
			showAppGoogleMapsInMarket();
		}
	}

	private void toCommandPage() {
		if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
			return;
		}
		long deviceid = mDeviceEntry.getRecord().getDeviceid();
		String devicename = mDeviceEntry.getRecord().getDevicename();
		// The RecordBean only carries the id and name into the extras, and the long id is narrowed
		// with an int cast.
		DeviceAndGpsoneEntry.RecordBean entry = new DeviceAndGpsoneEntry.RecordBean();
		entry.setDeviceid((int) deviceid);
		entry.setDevicename(devicename);
		Intent intent = new Intent(this, DeviceCmdActivity.class);
		intent.putExtra("deviceid", entry.getDeviceid());
		intent.putExtra("devicename", entry.getDevicename());
		startActivity(intent);
	}
	
	private void toPlaybackPage() {
		if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
			return;
		}
		// Passes coordinates, id and name from the initial record to the playback screen.
		Intent intent = new Intent(this, DevicePlaybackActivity.class);
		intent.putExtra("lat", mDeviceEntry.getRecord().getLat());
		intent.putExtra("lng", mDeviceEntry.getRecord().getLng());
		intent.putExtra("deviceid", mDeviceEntry.getRecord().getDeviceid());
		intent.putExtra("devicename", mDeviceEntry.getRecord().getDevicename());
		startActivity(intent);
	}
	
	/**
	 * BAIDU branch: parses the server reply, caches a non-empty address under the request's
	 * "lat,lng", and counts the reply; every tenth reply switches back to GOOGLE. GOOGLE branch:
	 * an empty parse switches to BAIDU and requests the same coordinates again, split from the
	 * "lat,lng" parameter; otherwise the address is cached. Either way, showAddress receives the
	 * parsed text, which may be empty.
	 */
	private void handleAddress(String provider, String result, HttpPackageParams params) {
		String address;
		if (provider.equals("BAIDU")) {
			address = CommonUtils.parseProtrackAddress(result);
			String latlng = params.getParams().get("latlng");
			if (!TextUtils.isEmpty(address)) {
				AddressCache.put(latlng, address);
			}
			baiduGeoCount++;
            if (baiduGeoCount % 10 == 0) {
				geoCodingProvider = "GOOGLE";
				lastAddressLatLng = "";
				Log.i(TAG, "Change to Google GeoCoding");
				baiduGeoCount = 0;
			}
		} else {
			address = CommonUtils.parseGoogleAddress(result);
			if(TextUtils.isEmpty(address)){
				geoCodingProvider = "BAIDU";
				baiduGeoCount = 0;
				lastAddressLatLng = "";
				Log.i(TAG, "Change to Baidu GeoCoding");
				String latlng = params.getParams().get("latlng");
				String[] latLngArray = latlng.split(",");
				double lat = Double.parseDouble(latLngArray[0]);
				double lng = Double.parseDouble(latLngArray[1]);
				loadDataAddress(lat,lng);
			}else{
				AddressCache.put(params.getParams().get("latlng"), address);
			}
		}
        showAddress(address);
	}

	/**
	 * The field is updated even for an empty address, but in that case the label keeps its
	 * previous text.
	 */
	private void showAddress(String address){
		this.address = address;
		if (TextUtils.isEmpty(address)) {
			return;
		}
		TextView tvAddress = (TextView) findViewById(R.id.tv_address);
		tvAddress.setText(address);
		findViewById(R.id.tv_address).setVisibility(View.VISIBLE);
	}

	/**
	 * With the setting off, existing POI markers are hidden, not removed. With it on, onlyHide or
	 * a missing list sends a new list request and returns, and the reply calls back with
	 * forceRecreate set. An empty list shows a hint toast. Otherwise markers are rebuilt when none
	 * exist or forceRecreate is set, or else simply made visible again.
	 */
	private void showPoi(boolean onlyHide, boolean forceRecreate){
		if(!SettingsUtil.isShowPoi(mShareData)){
			if(poiMarkerList != null){
				for (Marker marker : poiMarkerList) {
					marker.setVisible(false);
				}
			}
		}else{
			if(poiList == null || onlyHide){
				queryPoiList();
				return;
			}
			if(poiList.size() == 0){
				showShortToast(getStrByResId(R.string.noPoiHint));
			}else{
				if(poiMarkerList == null || forceRecreate){
					if (poiMarkerList != null) {
						if (poiMarkerList.size() > 0) {
							for (Marker marker : poiMarkerList) {
								marker.remove();
							}
							poiMarkerList.clear();
						}
					} else {
						poiMarkerList = new ArrayList<>(poiList.size());
					}
					for (int i = 0; i < poiList.size(); i++) {
						PoiListEntry.RecordBean poiBean = poiList.get(i);
						MarkerOptions markerOpt = new MarkerOptions();
						markerOpt.position(new LatLng(poiBean.getLat(), poiBean.getLng()));
						markerOpt.title(poiBean.getPoiname());
						markerOpt.anchor(0.5f, 1.0f);
						markerOpt.snippet(POI_WORD);
						// Each POI icon is scaled to 90 by 90 pixels, with bitmap filtering off.
						int scaleWH = 90;
						markerOpt.icon(BitmapDescriptorFactory.fromBitmap(
								Bitmap.createScaledBitmap(
										((BitmapDrawable) getResources().getDrawable(MarkerIconUtil.getPoiIcon(poiBean.getIcon()), null)).getBitmap(),
										scaleWH, scaleWH, false)));
						Marker marker = mGoogleMap.addMarker(markerOpt);
						poiMarkerList.add(marker);
					}
				}else{
					for (Marker marker : poiMarkerList) {
						marker.setVisible(true);
					}
				}
			}
		}
	}
	
	private void queryPoiList(){
		HashMap<String, String> params = new HashMap<>();
		// The map type comes from the "AppMap" preference, or "GOOGLE" when it is unset.
		params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));
		mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlPoiList, params));
	}

	/**
	 * 在Google市场中显示Google地图应用的详细信息
	 */
	public void showAppGoogleMapsInMarket() {
		showShortToast(getStrByResId(R.string.uninstallgooglemaptip));
		CommonUtils.showAppInMarket(this, "com.google.android.apps.maps");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The -1 flag, the tag cancellation and timer.cancel together stop polling. Without the
		// cancel, onFinish would keep restarting the timer.
		lastLoadTime = -1;
		mOkgoUtil.cancleByTag(this);
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Cancels any running countdown first, so only one timer drives queryTrackData.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new RefreshCountDownTimer(this, tvRefreshTimer, trackInterval, 1000);
		timer.start();
	}
	
	/**
	 * Countdown that shows the seconds left on tvRefreshTimer, sends queryTrackData near its end,
	 * and restarts itself from onFinish, so polling repeats until it is cancelled.
	 */
	class RefreshCountDownTimer extends CountDownTimer {
		private TextView tv;
		private Context context;
		private long leave;
		public RefreshCountDownTimer(Context context, TextView tv, long millisInFuture, long countDownInterval) {
			// One extra second is added so the label can count down to 0 while a tick remains to
			// send the query. A 10000 ms interval therefore runs 11000 ms per cycle.
			super(millisInFuture + 1000, countDownInterval);
			this.tv = tv;
			this.context = context;
			tv.setVisibility(View.VISIBLE);
			leave = millisInFuture;
			// Intervals under 2000 ms show the refresh-closed label, and their ticks never query.
			if (millisInFuture < 2 * 1000) {
				if (context != null) {
					tv.setText(context.getResources().getString(R.string.refreshClose));
				}
			}
		}
		
		public void onTick(long millisUntilFinished) {
			if (context != null) {
				if (leave < 2 * 1000) {
					tv.setText(context.getResources().getString(R.string.refreshClose));
				} else {
					//数据加载完后，自定义的时间间隔去更新数据，解决当网络很慢时，每次更新时，数据可能跟不过来
					int timer = (int) (((millisUntilFinished + 99) / 1000) - 1);
					if(timer >= 0)
						tv.setText(String.format(context.getResources().getString(R.string.refreshTime), "" + timer));
					if(timer == 0){
						queryTrackData();
					}
				}
			}
		}
		
		/**
		 * Restarting here keeps polling on a fixed cadence, one cycle after another.
		 */
		public void onFinish() {
			// 重新开始
			start();
		}
	}

	/**
	 * Supplier info is cached per customer id. On a miss, it is loaded from the server, and the
	 * reply fills the cache before the dialog opens.
	 */
	private void handleContactSupplier(){
		if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
			return;
		}
		long customerid = mDeviceEntry.getRecord().getCustomerid();
		ServerInfoEntry entry = SupplierCache.get(customerid);
		if(entry == null){
			loadSupplierData(customerid);
		}else{
			showSupplierInfo(entry);
		}
	}
	private PopupWindow sharePopupWindow;

	/**
	 * The popup is inflated once and reused, with a height of the window height minus 450 pixels.
	 * A backdrop view is shown behind it, and the dismiss listener hides the backdrop again. The
	 * list fragment gets this activity as its click callback.
	 */
	private void showPopupDeviceSelect(){
		if(DeviceListPopupWindow == null){
			View view = LayoutInflater.from(this).inflate(R.layout.popup_device_select,null);
			DeviceListPopupWindow = new PopupWindow(view, DipUtil.getWindowWidth(this), DipUtil.getWindowHeight(this) - 450, true);
		}
		final View bgView = findViewById(R.id.popup_transparent_bg);
		bgView.setVisibility(View.VISIBLE);
		DeviceListPopupWindow.showAsDropDown(findViewById(R.id.nav_title));
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_device_list_view);
		if(fragment != null){
			((DeviceListViewFragment)fragment).setPopupwindowClickCallback(this);
			((DeviceListViewFragment)fragment).setCustomerInfoForBusiness(customerIdforBusiness);
		}
		DeviceListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				bgView.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * The popup is built once, with a semi-transparent background, and closes on outside touches.
	 * The fragment's cancel callback dismisses it, and it opens at the bottom of the window.
	 */
	private void showShareLocation() {
		if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
			return;
		}
		final View bgView = findViewById(R.id.popup_transparent_bg);
		bgView.setVisibility(View.VISIBLE);
		if(sharePopupWindow == null){
			View view = LayoutInflater.from(this).inflate(R.layout.popup_share_location,null);
			sharePopupWindow = new PopupWindow(view, DipUtil.getWindowWidth(this), ViewGroup.LayoutParams.WRAP_CONTENT, true);
			sharePopupWindow.setOutsideTouchable(true);
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			sharePopupWindow.setBackgroundDrawable(dw);
			sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					bgView.setVisibility(View.GONE);
				}
			});
		}
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_share_location);
		if(fragment != null){
			((ShareLocationFragment)fragment).setPopupwindowClickCallback(new OnPopupAction() {
				@Override
				public void onPopupWindowCancel() {
					sharePopupWindow.dismiss();
				}
			});
			((ShareLocationFragment)fragment).setDeviceInfo(mDeviceEntry.getRecord().getDeviceid(), mDeviceEntry.getRecord().getDevicename());
		}
		sharePopupWindow.showAtLocation(tvRefreshTimer,Gravity.BOTTOM,0,0);

	}

	@Override
	public void onPopupDeviceListItemClick(int deviceid, String devicename) {
		if(DeviceListPopupWindow != null){
			DeviceListPopupWindow.dismiss();
			changedDevice(deviceid, devicename);
		}
	}

	/**
	 * Resets the map for another device. clear removes every marker, polyline and tile overlay, so
	 * the overlay is added again and the POIs are redrawn. Nulling mDeviceEntry keeps updateMarker
	 * idle until the new device's initial reply arrives, and nulling mMarker makes the next update
	 * create a fresh marker.
	 */
	private void changedDevice(int deviceid, String devicename){
		//清除上次绘制的marker
		mGoogleMap.clear();
		mMarker = null;
		mDeviceEntry = null;
		poiMarkerList = null;
		if(Constants.Config.isNordicGPSMap){
			tileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions()
					.tileProvider(MapUtil.getNorskTopokartTileProvider())
					.zIndex(1));
			MapUtil.showMap(googleMapType, mGoogleMap, tileOverlay);
		}
		// With poiMarkerList null and poiList kept, this redraws the POIs when the setting is on,
		// without a new request.
		showPoi(false, false);
		deviceId = deviceid;
		deviceName = devicename;
		((TextView)findViewById(R.id.tabs_title)).setText(deviceName);
		queryDeviceIniInfo();
		startTimer();
	}

	/**
	 * Slides the marker linearly from its current position to finalPosition over durationMs,
	 * redrawing a trail from the start to the current point every 5 ms. With 10000 ms and 2500 ms
	 * elapsed, t is 0.25, so the point is 75% start plus 25% final. The last frame snaps to the
	 * target and leaves the full trail on the map until the next clear.
	 */
	public void moveMarker(final Marker marker, final LatLng finalPosition, final int durationMs, final int color) {
		final LatLng startPosition = marker.getPosition();
		// Identical coordinates skip the animation and draw no trail.
		if(startPosition.latitude == finalPosition.latitude && startPosition.longitude == finalPosition.longitude)
			return;
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final float durationInMs = durationMs;
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();
		handler.post(new Runnable() {
			long elapsed;
			float t;
			float v;
			Polyline mPolyline = null;
			Polyline prePolyline = null;
			@Override
			public void run() {
				elapsed = SystemClock.uptimeMillis() - start;
				t = elapsed / durationInMs;
				v = interpolator.getInterpolation(t);
				LatLng currentPosition = new LatLng(startPosition.latitude * (1 - t) + finalPosition.latitude * t,
						startPosition.longitude * (1 - t) + finalPosition.longitude * t);
				// The previous trail segment is removed only after its replacement is drawn. If
				// drawing throws, mPolyline becomes null, so the next frame has nothing to remove.
				prePolyline = mPolyline;
				try {
					mPolyline = drawLine(startPosition, currentPosition, color);
				}catch (Exception e){
					mPolyline = null;
				}
				if(prePolyline != null)
					prePolyline.remove();
				marker.setPosition(currentPosition);
				// Repeat until the marker reaches its final position
				if (t < 1) {
					handler.postDelayed(this, 5);
				} else {
					if (mPolyline != null)
						mPolyline.remove();
					mPolyline = drawLine(startPosition, finalPosition, color);
					marker.setPosition(finalPosition);
				}
			}
		});
	}

	private com.google.android.gms.maps.model.TileOverlay tileOverlay;
	/**
	 * Draws a two-point polyline 20 pixels wide, stamped with the map_arrow texture in the given
	 * colour.
	 */
	private Polyline drawLine(LatLng start, LatLng end, int color){

		PolylineOptions lineOption = new PolylineOptions();
		lineOption.add(start);
		lineOption.add(end);
		lineOption.color(color);
		lineOption.width(20);
		TextureStyle texture = TextureStyle.newBuilder(BitmapDescriptorFactory.fromResource(R.drawable.map_arrow)).build();
		StyleSpan span = new StyleSpan(StrokeStyle.colorBuilder(color).stamp(texture).build());
		lineOption.addSpan(span);
		return mGoogleMap.addPolyline(lineOption);
	}

	/**
	 * The customer id is sent as a string and read back from the request parameters in
	 * handleContactSupplierResponse.
	 */
	private void loadSupplierData(long customerid) {
		mProssDialog.show();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("customerid", "" + customerid);
		mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMyProviderInfo, params));
	}

	private void handleContactSupplierResponse(String result,HttpPackageParams params){
		ServerInfoEntry entry = mGson.fromJson(result, ServerInfoEntry.class);
		if(entry != null && entry.getRecord() != null){
			// The cache key comes from the request, not the reply. A reply without a record leaves
			// both the cache and the dialog untouched.
			long customerid = Long.parseLong(params.getParams().get("customerid"));
			Log.i(TAG,"Request supplier info: customerid=" + customerid);
			SupplierCache.put(customerid, entry);
			showSupplierInfo(entry);
		}
	}

	/**
	 * Each call builds a new dialog and keeps it in the dialog field for the permission result
	 * with code 1.
	 */
	private void showSupplierInfo(ServerInfoEntry entry){
		dialog = new CustomerSupplierDialog(this, this, entry);
		dialog.showDialog();
	}
}
