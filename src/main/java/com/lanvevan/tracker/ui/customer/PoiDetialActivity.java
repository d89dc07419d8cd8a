/*
 * Shows a map screen for creating or editing one point of interest, where the saved position is
 * whatever lies at the centre of the visible map region. iniData picks the mode from the intent
 * extras. The map callback then centres the camera on the existing POI or on a fallback position.
 * The map buttons change the map type, change the zoom or pan to the phone's location. Saving goes
 * through a CustomerPoiDialog whose confirm choice sends an add or edit request, and onResponse
 * closes the screen once the server reports success.
 */
package com.lanvevan.tracker.ui.customer;

import android.Manifest;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.model.PoiListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.views.dialog.CustomerPoiDialog;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

public class PoiDetialActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener,
        LocationSource.OnLocationChangedListener, LocationListener {

    private static final String TAG = "PoiDetialActivity";

    /**
     * Last fix passed to onLocationChanged; it is the second choice in getInitialCenterLocation.
     */
    private Location mLocation = null;
    private GoogleMap mGoogleMap = null;
    /**
     * Set by the locate button so that the next onLocationChanged pans the camera once; it is then
     * cleared.
     */
    private boolean mMoveLocation = false;

    private CustomerPoiDialog dialog;
    private CustomerDeviceAdnGpsEntry.RecordBean.DataBean deviceLocation;

    private PoiListEntry.RecordBean poiBean = null;
    /**
     * True unless the intent carried a "poibean" extra; it selects add versus edit behaviour
     * throughout the screen.
     */
    private boolean isNewAdd = true;
    /**
     * Phone position from getLastLocation or the location callback; it is the third choice in
     * getInitialCenterLocation.
     */
    private Location mMyPhoneLocation = null;
    /**
     * Created in onMapReady and null until then, so locationSelf and stopLocationUpdates need the
     * map to be ready first.
     */
    FusedLocationProviderClient providerClient = null;
    private ImageView ivPoiIcon;
    private LocationCallback locationCallback;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_poi_detial);

        // Optional device position used to centre a new POI; it may be absent.
        deviceLocation = (CustomerDeviceAdnGpsEntry.RecordBean.DataBean) getIntent().getSerializableExtra("deviceLocation");

        // An existing POI means edit mode: the title, icon, dialog fields and camera all come from
        // it.
        poiBean = (PoiListEntry.RecordBean) getIntent().getSerializableExtra("poibean");
        if (poiBean != null) {
            isNewAdd = false;
        }
    }

    @Override
    protected void iniView() {
        super.iniView();

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each location in the batch pans the camera in turn, so the view ends on the last
                // one, which also stays in mMyPhoneLocation.
                if (locationResult != null) {
                    List<Location> locationList = locationResult.getLocations();
                    for (Location location : locationList) {
                        mMyPhoneLocation = location;
                        updateToMyPhoneLocation(mMyPhoneLocation);
                    }
                }
            };
        };

        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.save));
        // Saving is reached through tv_setting, so the title bar text button is hidden.
        findViewById(R.id.tabs_right_tv).setVisibility(View.GONE);
        ivPoiIcon = findViewById(R.id.iv_poiicon);
        findViewById(R.id.map_weixing_iv).setOnClickListener(this);
        findViewById(R.id.map_location_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_down_iv).setOnClickListener(this);
        findViewById(R.id.map_zoom_up_iv).setOnClickListener(this);
        findViewById(R.id.map_weixing_iv).setOnClickListener(this);
        findViewById(R.id.tabs_right).setOnClickListener(this);
        findViewById(R.id.tabs_right1).setOnClickListener(this);
        findViewById(R.id.tv_reset).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);

        // Has no effect while the map is not ready; onMapReady does its own centring once the map
        // exists.
        iniDataUI();
    }

    /**
     * Handler for the title bar text button; it opens the same save dialog as tv_setting.
     */
    public void onTitleRightTextListener(View view) {
        save();
    }

    private void iniDataUI() {
        // Only a new POI is centred here; in edit mode, onMapReady and reset use the POI's own
        // coordinates.
        if (isNewAdd) {
            if (mGoogleMap != null) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(getInitialCenterLocation(), 15));
            }
        }
    }

    /**
     * Fallback order is the device position, then the last phone fix stored by onLocationChanged,
     * then the phone location obtained by locationSelf, then 0,0.
     */
    private LatLng getInitialCenterLocation() {
        if (deviceLocation != null) {
            return new LatLng(deviceLocation.getLat(), deviceLocation.getLng());
        } else if (mLocation != null) {
            return new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        } else if (mMyPhoneLocation != null) {
            return new LatLng(mMyPhoneLocation.getLatitude(), mMyPhoneLocation.getLongitude());
        }
        return new LatLng(0.0, 0.0);
    }


    @Override
    public void onResponse(String data, Call call, Response response, HttpPackageParams params) {
        super.onResponse(data, call, response, params);
        hideProssDialog();
        // Any nonzero result code is shown as an error message and the screen stays open, so the
        // user can retry.
        if (HttpUtils.getResultByJson(data) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(data), PoiDetialActivity.this));
            return;
        }
        // Only add and edit replies close the screen; the list screen then reloads when it
        // resumes.
        if (params.getUrl().equals(Constants.Urls.urlPoiAdd) || params.getUrl().equals(Constants.Urls.urlPoiEdit)) {
            showShortToast(getStrByResId(R.string.saveSuccess));
            finish();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The my-location layer is turned on only when permission is already granted; no
        // permission is requested here.
        if (PermissionUtil.checkLocationPermission(this)) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        providerClient = LocationServices.getFusedLocationProviderClient(this);

        UiSettings uiSettings = mGoogleMap.getUiSettings();
        // The layout's own buttons take the place of the built-in location, toolbar and compass
        // controls, and rotation is locked.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);

        // Icon type 1 is the default for a new POI; edit mode replaces it with the stored icon.
        int iconType = 1;
        LatLng centerLoc;

        if (isNewAdd) {
            ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.stringnew));
            if (mGoogleMap == null)
                return;

            centerLoc = getInitialCenterLocation();
        } else {
            ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(poiBean.getPoiname()));
            centerLoc = new LatLng(poiBean.getLat(), poiBean.getLng());

            iconType = poiBean.getIcon();

        }
        if (mGoogleMap != null) {

            ivPoiIcon.setImageResource(MarkerIconUtil.getPoiIcon(iconType));
            // Zoom 17.1 is the same value reset uses, so reset returns to this view.
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLoc, 17.1f));
            MapUtil.setMapColorScheme(mShareData, mGoogleMap);
        }
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        LogUtil.e("地图应用开始定位.....");
        // With permission already granted, this goes straight to locationSelf. Otherwise
        // askForLocationPermission checks fine and coarse location and requests them with request
        // code 2.
        if (PermissionUtil.checkLocationPermission(this)) {
            locationSelf();
        } else {
            askForLocationPermission();
        }
    }

    private void stopLocationUpdates() {
        // Removes updates for the callback created in iniView; providerClient must already have
        // been set by onMapReady.
        providerClient.removeLocationUpdates(locationCallback);
    }

    public void askForLocationPermission() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        if (PermissionUtil.checkPermission(this, perms)) {
            locationSelf();
        } else {
            PermissionUtil.askPermissions(PoiDetialActivity.this,
                    2, perms);
        }
    }

    public void locationSelf() {
        if (PermissionUtil.checkLocationPermission(this)) {
            if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(true);
            }
            // getLastLocation returns a cached fix, which can be null when none is known; in that
            // case the camera stays put. The listener is bound to this activity.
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

    private void updateToMyPhoneLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // newLatLng pans without changing the zoom; mGoogleMap must be non-null here.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }


    @Override
    public void onClick(View view) {
        // Every map button is ignored until onMapReady has stored the map.
        if (mGoogleMap != null) {
            int i = view.getId();
            if (i == R.id.map_weixing_iv) {
                // The button's selected state acts as the toggle: the first tap selects it and
                // shows the hybrid satellite map, and the next tap returns to the normal map.
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            } else if (i == R.id.map_zoom_down_iv) {
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
            } else if (i == R.id.map_location_iv) {
                // The flag makes the next onLocationChanged pan the camera once; locationSelf also
                // pans when a cached fix exists.
                mMoveLocation = true;
                startLocation();
            } else if (i == R.id.map_zoom_up_iv) {
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
            } else if (i == R.id.tv_reset) {
                reset();
            } else if (i == R.id.tv_setting) {
                save();
            }
        }
    }

    private void save() {
        // The dialog is built once, and the POI fields are filled in only at that first creation;
        // later opens reuse the same instance without filling them again.
        if (dialog == null) {
            dialog = new CustomerPoiDialog(PoiDetialActivity.this);
            dialog.showDialog();
            if (!isNewAdd) {
                dialog.setName(poiBean.getPoiname());
                dialog.setRemark(poiBean.getRemark());
                dialog.setPoiType(poiBean.getIcon());
            }
        } else {
            dialog.showDialog();
        }
        // The listener is replaced on every open; only choice 1 sends a request, and all other
        // values are ignored.
        dialog.setmDialogLisTener(new CustomerPoiDialog.PoiDialogListener() {
            @Override
            public void onClick(int param, String name, int type, String remark) {
                switch (param) {
                    case 1:
                        if (isNewAdd) {
                            newPoi(name, type, remark);
                        } else {
                            editPoi(name, type, remark);
                        }
                        break;
                }
            }
        });
    }

    private void reset() {
        int iconType;

        LatLng centerLoc;
        // Restores the title, icon and camera that onMapReady set up. For a new POI it uses the
        // current fallback position, which may differ from the first one if a location arrived in
        // between.
        if (isNewAdd) {
            ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.stringnew));
            if (mGoogleMap == null)
                return;

            centerLoc = getInitialCenterLocation();

            iconType = 1;
        } else {
            ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(poiBean.getPoiname()));
            centerLoc = new LatLng(poiBean.getLat(), poiBean.getLng());

            iconType = poiBean.getIcon();

        }
        if (mGoogleMap != null) {
            ivPoiIcon.setImageResource(MarkerIconUtil.getPoiIcon(iconType));
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLoc, 17.1f));
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (location != null) {
            // Stored even when no pan is pending, so getInitialCenterLocation can prefer it over
            // the phone's cached location.
            mLocation = location;
            if (mMoveLocation) {
                final LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                mMoveLocation = false;
            }
            // Updates stop after the first non-null fix, so each request yields a single fix.
            stopLocationUpdates();
        } else {
            LogUtil.e("地图应用定位失败.....");
        }

    }

    private void newPoi(String name, int type, String remark) {
        mProssDialog.show();

        HashMap<String, String> params = new HashMap<>();
        // The saved position is the centre of the visible region rather than a marker, so the user
        // places the POI by moving the map.
        LatLngBounds llb = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng centerLatLng = llb.getCenter();
        params.put("poiname", name);
        params.put("icon", "" + type);
        params.put("lng", formatLatLng(centerLatLng.longitude));
        params.put("lat", formatLatLng(centerLatLng.latitude));
        params.put("remark", remark);
        // The map type comes from the "AppMap" preference and defaults to "GOOGLE".
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));

        mOkgoUtil.loadData(PoiDetialActivity.this, new HttpPackageParams(Constants.Urls.urlPoiAdd, params));
    }

    private void editPoi(String name, int type, String remark) {
        mProssDialog.show();

        HashMap<String, String> params = new HashMap<>();
        LatLngBounds llb = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng centerLatLng = llb.getCenter();
        // Same request as newPoi plus poiid, which names the record to update; editPoi is reached
        // only when isNewAdd is false, so poiBean is set.
        params.put("poiid", "" + poiBean.getPoiid());
        params.put("poiname", name);
        params.put("icon", "" + type);
        params.put("lng", formatLatLng(centerLatLng.longitude));
        params.put("lat", formatLatLng(centerLatLng.latitude));
        params.put("remark", remark);
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));

        mOkgoUtil.loadData(PoiDetialActivity.this, new HttpPackageParams(Constants.Urls.urlPoiEdit, params));
    }

    private static String formatLatLng(double dec) {
        try {
            // Locale.US forces a '.' decimal separator whatever the device language, so a value
            // never goes out as "22,5".
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            // Keeps at most six decimals, drops trailing zeros and rounds half up: 22.5431236
            // becomes "22.543124" and 114.0 becomes "114".
            formatter.applyPattern("#.######");
            formatter.setRoundingMode(RoundingMode.HALF_UP);
            return formatter.format(dec);
        } catch (Exception e) {
            Log.e(TAG, "Format decimal error:" + dec, e);
            // On failure it falls back to Double's default string form, which is not rounded.
            return dec + "";
        }
    }
}
