/*
 * Plays back a device's recorded track on a Google map. The user picks a time range, the track is
 * fetched from the server and drawn as colored polylines with stop markers, and then one marker is
 * moved along it point by point. Track points are queued in mGpsData. doPlaybackDelayed posts a
 * timed step that takes the next point from the queue and passes it to doPlayback, which adds
 * mileage, moves the marker and progress bar, and schedules the following step. In the default
 * mode each batch is played as it arrives, and a batch of 1000 or more records triggers the next
 * fetch; in load-all mode (isTotalShow) batches are fetched in a chain before anything is drawn or
 * played. Every server reply (track, device info, POI list, addresses) arrives in onResponse and
 * is routed by request URL, and clearPlay resets all playback state before each new load.
 */
package com.lanvevan.tracker.ui.Device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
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
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.PlayBackSpeedSelectAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CustomPlayBackEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.PlayBackEntry;
import com.lanvevan.tracker.model.PoiListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.AddressCache;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MapUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomSpeedTimeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Clicks are handled by onClick and the map arrives through onMapReady; onClick ignores every view
 * until onMapReady has set mGoogleMap.
 */
public class DevicePlaybackActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {
    private static final String TAG = "DevicePlaybackActivity";
    /**
     * Filled from the device info reply and null until then; its overspeed threshold decides the
     * track colors and its icon type picks the moving marker's image.
     */
    public DeviceAndGpsoneEntry mDeviceEntry = null;
    public TextView mTabsTitleTv;
    public View mTabsBackView, mTabsRightTextView, mTabsRightView,
            mTabsRightView1;
    /**
     * Initial camera target taken from the intent; when both values are 0.0, onMapReady skips this
     * camera move.
     */
    private Double lat = 0.0, lng = 0.0;
    private String deviceName;
    private GoogleMap mGoogleMap = null;
    private Marker mMarker = null;
    /**
     * Queue of unplayed points: each playback step removes one point with pollFirst, so after a
     * while it holds only what is still to be played.
     */
    private LinkedList<CustomPlayBackEntry> mGpsData = null;
    /**
     * Last point played; it is the start for the next mileage distance, the first vertex when the
     * next batch's line is drawn, the end marker's position and the begin time of the follow-up
     * query.
     */
    private CustomPlayBackEntry preGps = null;
    private RelativeLayout mSpeedRly = null;
    private PlayBackSpeedSelectAdapter adapter = null;
    private boolean hadGpsData = false;
    /**
     * Sum of jumps under 50 between loaded points in load-all mode, shown as the total mileage
     * once every batch is in.
     */
    private double totalMileage = 0;
    /**
     * Mileage covered so far by the played points; a value of 0 when play is pressed means nothing
     * has played yet, which arms mCanReplay.
     */
    private double mMileage = 0;
    private SeekBar mProgressBar = null;
    private TextView tvSeektime = null;
    private Boolean showTvSeekTime = false;
    private LinearLayout llyRunInfoLayout = null;
    private TextView tvRunGpsTime = null;
    private TextView tvRunSpeed = null;
    private TextView tvRunCourse = null;
    private TextView tvRunMileage = null;
    private TextView tvPlaySpeed = null;
    private LinearLayout llyLeftIcons = null;
    private LinearLayout llyRightIcons = null;
    private TextView tvTotalMileage = null;
    /**
     * Count of points played since the last finish; below MapUtil.getMaxInfowindowShowNumber() the
     * marker's info window is used, after that the top info panel takes over.
     */
    private int playedNumber = 0;
    /**
     * Set when the last reply held 1000 or more records, taken to mean more data remains after the
     * last point.
     */
    private boolean needGetMoreGpsData = false;
    /**
     * Milliseconds between playback steps, and also the length of each marker move animation; the
     * default index 5 gives 100.
     */
    int speedTime = 100;
    /**
     * Step interval in milliseconds per speed index, from 5000 for "×1" to 20 for "×8"; it must
     * stay the same length and order as speedStr, because both are indexed by the list position.
     */
    int[] speeds = {5000, 3000, 1000, 500, 250, 100, 50, 20};
    String[] speedStr = {"×1", "×2", "×3", "×4", "×5", "×6", "×7", "×8"};
    /**
     * mCanPlay gates the timed steps, mCanReplay allows an automatic reload when the queue runs
     * dry, and mPlayPause is the play/pause state mirrored on the play button.
     */
    boolean mCanPlay = true;
    boolean mCanReplay = false, mPlayPause = true;
    /**
     * Wall-clock time of the last step; a step runs only when at least speedTime has passed since
     * it.
     */
    long lastTime = 0;
    /**
     * Start time chosen with the seek bar; playbackFinished shows it in place of startTime when it
     * is above 0, then sets it back to 0.
     */
    private long startTime = 0, endTime = 0, seekTime = 0;
    /**
     * While true, the next track reply moves the camera to the first point and adds the start
     * marker, then clears the flag.
     */
    private boolean firstTimeLoadData = true;
    /**
     * Steps played since the last clear; the camera follows an off-screen marker only at step 0 or
     * after step 5.
     */
    private int playGpsIndex = 0;
    private int deviceId = 0;
    /**
     * Stop threshold in seconds; a gap between two fixes longer than this (compared as ParkingTime
     * * 1000 ms) produces a stop marker.
     */
    private int ParkingTime;

    /**
     * Static, so it outlives the activity instance; it holds the stop marker clicked last, which
     * is the only one showAddress may update.
     */
    private static Marker stopMarker;
    private List<Marker> poiMarkerList = null;
    private List<PoiListEntry.RecordBean> poiList = null;
    private int googleMapType = 1;
    /**
     * Toggled by each tap on the empty map; while true, the moving marker's info window is
     * reopened on each step.
     */
    private boolean showInfoWindow = true;

    private TileOverlay tileOverlay;
    /**
     * Load-all mode from the LoadAllInPlayback setting: every batch is fetched before playing, and
     * the range limit shrinks from 31 to 7 days.
     */
    private boolean isTotalShow = false;
    FusedLocationProviderClient providerClient = null;

    private Location mMyPhoneLocation = null;
    /**
     * Marker snippets used as type tags, so that the click listener can tell POI markers from
     * start, end and stop markers.
     */
    private static final String POI_WORD = "#POI#";
    private static final String MARKER_TYPE = "#STOP#";
    /**
     * Provider label switched by handleAddress; baiduGeoCount counts replies under the "BAIDU"
     * label so it can switch back every 10.
     */
    private String geoCodingProvider = "GOOGLE";
    private int baiduGeoCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so the fields hold their values before any
        // base-class setup runs.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getInt("deviceid");
            deviceName = bundle.getString("devicename");
            lng = bundle.getDouble("lng");
            lat = bundle.getDouble("lat");
        }
        super.onCreate(savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_playback);
        if (mapFragment != null) {
            // The map loads asynchronously; all map drawing waits for onMapReady.
            mapFragment.getMapAsync(this);
        }

        if (mShareDataUser.getBoolean("LoadAllInPlayback", false)) {
            isTotalShow = true;
        }
    }

    @Override
    protected void iniData() {
        // Stop threshold in seconds, with the configured default when the setting is not there;
        // onResume reads it again.
        ParkingTime = mShareData.getInt("ParkingMarkerTime", Constants.Config.ParkingDefaultTime);
        // Device info is fetched first so its overspeed limit and icon type can be used when the
        // track is drawn.
        queryDeviceIniInfo();
    }

    /**
     * Looks the view up and attaches the shared click handler, doing nothing when the id is not in
     * the layout.
     */
    public void setOnClickById(int id) {
        View v = findViewById(id);
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void iniView() {
        // Builds the layout, wires the click targets, restores the last speed choice and hooks the
        // seek bar to seeking.
        setContentView(R.layout.activity_device_playback);
        TextView tvTitle = this.<TextView>findViewById(R.id.tabs_title);
        tvTitle.setText(deviceName);
        iniTitleViews();

        setOnClickById(R.id.iv_poi);
        // 微星图或矢量图
        setOnClickById(R.id.map_weixing_iv);
        // 设置
        setOnClickById(R.id.iv_setting);
        setOnClickById(R.id.speed_rly);
        setOnClickById(R.id.map_zoom_down_iv);
        setOnClickById(R.id.map_zoom_up_iv);
        setOnClickById(R.id.play_pause);
        setOnClickByView(mTabsRightView);
        setOnClickByView(mTabsRightView1);
        setOnClickById(R.id.tv_play_speed);

        tvPlaySpeed = findViewById(R.id.tv_play_speed);
        mProgressBar = findViewById(R.id.seekbar_progress);
        tvSeektime = findViewById(R.id.tv_seektime);

        // The time-range button is always shown; the trip button only when the HasTrip user
        // setting is true.
        mTabsRightView.setVisibility(View.VISIBLE);
        if (mShareDataUser.getBoolean("HasTrip", false)) {
            mTabsRightView1.setVisibility(View.VISIBLE);
        }
        tvRunSpeed = findViewById(R.id.tv_run_speed);
        tvRunCourse = findViewById(R.id.tv_run_course);
        tvRunMileage = findViewById(R.id.tv_run_mileage);
        tvRunGpsTime = findViewById(R.id.tv_run_time);
        llyRunInfoLayout = findViewById(R.id.lly_run_info_content);
        tvTotalMileage = findViewById(R.id.tv_total_mileage);
        llyLeftIcons = findViewById(R.id.lly_left_icons);
        llyRightIcons = findViewById(R.id.lly_right_icons);

        ((ImageView) mTabsRightView).setImageResource(R.drawable.selector_play_back_time);
        ((ImageView) mTabsRightView1).setImageResource(R.drawable.selector_trip);
        mGpsData = new LinkedList<>();
        mSpeedRly = (RelativeLayout) findViewById(R.id.speed_rly);
        ListView lvSpeed = (ListView) findViewById(R.id.speed_listview);
        lvSpeed.setAdapter((adapter = new PlayBackSpeedSelectAdapter(this, speedStr)));
        // A placeholder index that the restored speed choice below replaces.
        adapter.setIndex(2);
        lvSpeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                adapter.setIndex(arg2);
                adapter.notifyDataSetChanged();
                // Moves lastTime by the old interval minus the new one, so the pending step still
                // waits the old interval from the last step: with old 100 and new 20, lastTime
                // grows by 80, and now - lastTime >= 20 then holds exactly when 100 ms have
                // passed.
                lastTime = lastTime - speeds[arg2] + speedTime;
                speedTime = speeds[arg2];
                mSpeedRly.setVisibility(View.GONE);
                tvPlaySpeed.setText(speedStr[arg2]);
                // The list position is stored, not the milliseconds, so it is read back as an
                // index into speeds.
                mShareData.setInt("speedTime", arg2);
            }
        });

        // On the first run PLAY_FREQUENCY_CHANGE is missing (-1) and the default index 5 ("×6",
        // 100 ms) is used; afterwards the saved index is used, and any value outside 0..7 falls
        // back to 5 so it cannot overrun speeds.
        int index = mShareData.getInt("PLAY_FREQUENCY_CHANGE", -1);
        int tempIndex = 5;
        if (index != -1) {
            tempIndex = mShareData.getInt("speedTime", 5);
            if (tempIndex < 0 || tempIndex > 7) {
                tempIndex = 5;
            }
        }
        // Marks that a speed choice has been set up, so later openings restore the saved index.
        mShareData.setInt("PLAY_FREQUENCY_CHANGE", 1);
        adapter.setIndex(tempIndex);
        adapter.notifyDataSetChanged();
        speedTime = speeds[tempIndex];
        tvPlaySpeed.setText(speedStr[tempIndex]);
        findViewById(R.id.iv_poi).setSelected(SettingsUtil.isShowPoi(mShareData));
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Turns the released position back into a time and reloads the track from there to
                // endTime; mileage restarts at 0, because the earlier part is not fetched again.
                seekTime = getSeektime(seekBar.getProgress());
                showTvSeekTime = false;
                tvSeektime.setVisibility(View.GONE);
                firstTimeLoadData = true;
                mMileage = 0;
                mCanReplay = false;
                playNew(seekTime, endTime);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses first; the doPlaybackDelayed call then returns at once because mPlayPause
                // is false, so no step runs while dragging.
                resetPlayPause(false);
                doPlaybackDelayed();
                showTvSeekTime = true;
                tvSeektime.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The time label only updates while a drag is in progress; progress set by
                // playback leaves it alone.
                if (showTvSeekTime) {
                    long seekTime = getSeektime(progress);
                    String stringTimeByLong = ItStringUtil.safeToString(DateUtil.getStringTimeByLong(seekTime, DevicePlaybackActivity.this));
                    tvSeektime.setText(stringTimeByLong);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen, for example from the playback settings, drops the loaded
        // track and the map overlays, so the user has to start playback again.
        clearPlay();
        // The stop time may have been changed in the playback settings.
        ParkingTime = mShareData.getInt("ParkingMarkerTime", Constants.Config.ParkingDefaultTime);
    }

    public void startLocation() {
        Log.i("地图应用", "开始定位.....");
        // Both branches end in locationSelf once location permission is held: when neither
        // permission is granted it goes straight there, and locationSelf checks again and asks;
        // otherwise askForLocationPermission checks and calls it.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationSelf();
        } else {
            askForLocationPermission();
        }
    }

    public void locationSelf() {
        // Enables the map's my-location layer and pans to the phone's last known position; a null
        // last location leaves the camera where it is.
        if (PermissionUtil.checkLocationPermission(this)) {
            if (mGoogleMap != null) {
                mGoogleMap.setMyLocationEnabled(true);
            }

            // providerClient is created in onMapReady just before startLocation, so this must not
            // be reached before the map is ready.
            providerClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    // Logic to handle location object
                    this.mMyPhoneLocation = location;
                    updateToMyPhoneLocation(mMyPhoneLocation);
                }
            });
        } else {
            askForLocationPermission();
        }
    }

    private void updateToMyPhoneLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }


    public void askForLocationPermission() {
        String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (PermissionUtil.checkPermission(DevicePlaybackActivity.this, permission)) {
            locationSelf();
        } else {
            // Request code 2 is passed to the permission request.
            PermissionUtil.askPermissions(this, 2, permission);
        }
    }

    @Override
    public void onClick(View v) {
        // Map buttons and playback controls need the map, so every click is ignored until
        // onMapReady has run.
        if (mGoogleMap == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.map_weixing_iv:
                v.setSelected(!v.isSelected());
                // Cycles the map type through MapUtil, which also receives the optional topo tile
                // overlay, and keeps the returned type.
                googleMapType = MapUtil.choseGoogleMapType(mShareData, googleMapType, mGoogleMap, tileOverlay);
                break;
            case R.id.map_zoom_down_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            case R.id.map_zoom_up_iv:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.tv_play_speed:
                if (mSpeedRly.getVisibility() == View.VISIBLE) {
                    mSpeedRly.setVisibility(View.GONE);
                } else {
                    mSpeedRly.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.play_pause:
                // Without a valid range (either end 0 or both equal) the play button opens the
                // range dialog instead of playing.
                if (startTime == 0L || endTime == 0L || startTime == endTime) {
                    showTimeDialog();
                } else {
                    // Mileage 0 means nothing has played since the last clear or finish, so replay
                    // is armed: if the queue is empty or playback is stopped, doPlaybackDelayed
                    // reloads the range.
                    if (mMileage == 0) {
                        mCanReplay = true;
                    }
                    // The button's selected state is the current play state, so this flips play
                    // and pause, and doPlaybackDelayed resumes the steps when it is now playing.
                    resetPlayPause(!v.isSelected());
                    doPlaybackDelayed();
                }
                break;
            case R.id.tabs_right1:
                // Opens the trip view for the same device and for the time range currently loaded.
                Intent intent = new Intent(this, TripActivity.class);
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("devicename", deviceName);
                intent.putExtra("starttime", startTime);
                intent.putExtra("endtime", endTime);
                startActivity(intent);
                break;
            case R.id.tabs_right:
                showTimeDialog();
                break;
            case R.id.iv_setting:
                v.setSelected(!v.isSelected());
                startActivity(new Intent(this, DevicePlaybackSetActivity.class));
                break;
            case R.id.iv_poi:
                v.setSelected(!v.isSelected());
                // Saves the new POI choice, then shows or hides the POI markers to match it.
                SettingsUtil.setPoiShowSettings(mShareData, v.isSelected());
                showPoi(false, true);
                break;
        }
    }

    void showTimeDialog() {
        final CustomSpeedTimeDialog dialog = new CustomSpeedTimeDialog(this);
        dialog.showDialog();
        dialog.setmDialogLisTener(new CustomSpeedTimeDialog.CustomDialogLisTener() {
            @Override
            public void onClick(int btnIndex, long starTime, long endTime) {
                // Index 0 or less is taken as cancel and leaves everything unchanged.
                if (btnIndex <= 0) {
                    return;
                }
                // Mileage, the previous point and the step index are reset even for the
                // date-picker buttons, before the branch below is taken.
                mMileage = 0;
                preGps = null;
                playGpsIndex = 0;
                // Indexes 4 and 5 open a date picker for the begin or end time; the picked value
                // is written back into the still-open dialog through a static listener, and
                // nothing is loaded yet.
                if (btnIndex == 4) {
                    Intent intent = new Intent(DevicePlaybackActivity.this, DateDialogActivity.class);
                    intent.putExtra("title", getStrByResId(R.string.beginTime));
                    startActivity(intent);
                    DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                        @Override
                        public void onUpdata(long b) {
                            dialog.setStartTime(b);
                        }
                    });
                    return;
                } else if (btnIndex == 5) {
                    Intent intent = new Intent(DevicePlaybackActivity.this, DateDialogActivity.class);
                    intent.putExtra("title", getStrByResId(R.string.endTime));
                    startActivity(intent);
                    DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                        @Override
                        public void onUpdata(long e) {
                            dialog.setEndTime(e);
                        }
                    });
                    return;
                }
                // Any other positive index applies the dialog's range and reloads the track for
                // it.
                DevicePlaybackActivity.this.startTime = starTime;
                DevicePlaybackActivity.this.endTime = endTime;
                mCanReplay = false;
                playNew(DevicePlaybackActivity.this.startTime, DevicePlaybackActivity.this.endTime);
            }
        });
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Disables the my-location button, toolbar, rotation and compass; rotation is off so the
        // marker's course rotation matches the screen.
        mGoogleMap = googleMap;
        UiSettings mapsys = mGoogleMap.getUiSettings();
        mapsys.setMyLocationButtonEnabled(false);
        mapsys.setMapToolbarEnabled(false);
        mapsys.setRotateGesturesEnabled(false);
        mapsys.setCompassEnabled(false);
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker arg0) {
                View v = LayoutInflater.from(DevicePlaybackActivity.this).inflate(R.layout.view_marker, null);
                TextView textView = v.findViewById(R.id.marker_content);
                textView.setText(arg0.getTitle());
                return v;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                View v = LayoutInflater.from(DevicePlaybackActivity.this).inflate(R.layout.view_marker, null);
                TextView textView = v.findViewById(R.id.marker_content);
                textView.setText(arg0.getTitle());
                return v;
            }
        });

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // POI markers toggle their info window; returning false also lets the map run its
                // default click handling.
                if (POI_WORD.equals(marker.getSnippet())) {
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    } else {
                        marker.showInfoWindow();
                    }
                    return false;
                }
                // Start, end and stop markers get an address appended to their title on first
                // opening; returning true consumes the click, so the map does not re-center or
                // open the window itself.
                if (MARKER_TYPE.equals(marker.getSnippet())) {
                    stopMarker = marker;
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                    } else {
                        // Returns a cached address or null. On null, a request is sent and
                        // showAddress() later updates stopMarker if it is still the marker clicked
                        // last.
                        String now = loadDataAddress(marker.getPosition().latitude, marker.getPosition().longitude);
                        String title = marker.getTitle();
                        marker.setTitle(handleStopMarkerInfo(title, now));
                        marker.showInfoWindow();
                    }
                    return true;
                }
                return false;
            }
        });
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping the map toggles whether the moving marker's info window is reopened on
                // each step.
                showInfoWindow = !showInfoWindow;
            }
        });
        // Centers on the device's last position if the device info reply came before the map was
        // ready; onResponse handles the other order.
        if (mDeviceEntry != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mDeviceEntry.getRecord().getLat(), mDeviceEntry.getRecord().getLng()), 15));
        }
        // The topo tile overlay is added hidden at z-index 1; MapUtil shows it when that map type
        // is chosen.
        if (Constants.Config.isNordicGPSMap) {
            TileProvider norwayTileProvider = MapUtil.getNorskTopokartTileProvider();
            tileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(norwayTileProvider).zIndex(1));
            if (tileOverlay != null) {
                tileOverlay.setVisible(false);
            }
        }

        googleMapType = SettingsUtil.getChoseGoogleMapType(mShareData);
        MapUtil.showMap(googleMapType, mGoogleMap, tileOverlay);

        MapUtil.setMapColorScheme(mShareData, mGoogleMap);
        // An intent position takes priority over the device position for the starting camera.
        if (lat != 0.0d && lng != 0.0d) {
            LatLng latLng = new LatLng(lat, lng);
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
        // Without a range yet, the range dialog opens as soon as the map is usable.
        if (startTime == 0L && endTime == 0L) {
            showTimeDialog();
        }
        // isFirstTime makes showPoi request the POI list from the server when showing POIs is on.
        showPoi(true, true);

        providerClient = LocationServices.getFusedLocationProviderClient(this);
        startLocation();
    }

    private String handleStopMarkerInfo(String markerInfo, String address) {
        // Appends the address as "title\nAddress:address" only when both are present and the title
        // does not already hold the address label, so repeated clicks and late replies do not add
        // it twice.
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(markerInfo) && !markerInfo.contains(getStrByResId(R.string.address))) {
            return String.format("%s\n%s:%s", markerInfo, getStrByResId(R.string.address), address);
        }
        return markerInfo;
    }

    private void queryPlaybackData(long starttime, long endtime) {
        // Load-all mode allows at most 7 days (604,800,000 ms) and the default mode 31 days
        // (2,678,400,000 ms); the 1000L factor makes the product a long, since 2,678,400,000 would
        // overflow an int.
        if (isTotalShow) {
            // 是总里程, 则需要限制在一周以内
            if ((endtime - starttime) > 7 * 24 * 3600 * 1000L) {
                showShortToast(getStrByResId(R.string.overTimeRange));
                return;
            }
        } else {
            if ((endtime - starttime) > (31 * 24 * 3600 * 1000L)) {
                showShortToast(getStrByResId(R.string.maxTimeOneMonth));
                return;
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("deviceid", deviceId + "");
        map.put("maptype", "GOOGLE");
        map.put("begintime", starttime + "");
        map.put("endtime", endtime + "");
        // The progress dialog is only shown while the activity is alive; onResponse hides it.
        if (!isFinishing()) {
            mProssDialog.show();
        }
        // Each reply comes back through onResponse, where the request URL decides how it is
        // handled.
        mOkgoUtil.loadData(this, "queryPlaybackData", new HttpPackageParams(Constants.Urls.urlPlayBack, map));
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams params) {
        super.onResponse(result, call, response, params);
        hideProssDialog();
        // Any non-zero result code ends handling here with a toast, so no URL-specific handler
        // runs for failed replies.
        if (HttpUtils.getResultByJson(result) != 0) {
            int error = HttpUtils.getResultByJson(result);
            showShortToast(ErrorUtil.getStrByCode(error, DevicePlaybackActivity.this));
            return;
        }

        // Track replies go to the handler for the current mode; both may send follow-up requests
        // that return here again.
        if (params.getUrl().equals(Constants.Urls.urlPlayBack)) {
            if (isTotalShow) {
                handlePlaybackDataAll(result);
            } else {
                handlePlaybackDataResponse(result);
            }
            return;
        }

        // Device info may come after the map is ready, so the camera is centered here too in that
        // case.
        if (params.getUrl().equals(Constants.Urls.urlDeviceAndGpsone)) {
            mDeviceEntry = mGson.fromJson(result, DeviceAndGpsoneEntry.class);
            if (mGoogleMap != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mDeviceEntry.getRecord().getLat(), mDeviceEntry.getRecord().getLng()), 15));
            }
            return;
        }

        // Address replies are matched by URL: the Google geocoding URL is parsed as Google, and
        // the two others with the "BAIDU" parser.
        if(params.getUrl().equals("https://maps.google.com/maps/api/geocode/json?language=en&sensor=true")) {
            handleAddress("GOOGLE", result, params);
            return;
        }

        if(params.getUrl().equals(Constants.Urls.urlProtrackAddress)) {
            handleAddress("BAIDU", result, params);
            return;
        }

        if(params.getUrl().equals("http://api.map.baidu.com/geocoder/v2/?output=json&pois=1")) {
            handleAddress("BAIDU", result, params);
            return;
        }


        // Any URL not matched above and not the POI list only gets its description shown as a
        // toast.
        if (!params.getUrl().equals(Constants.Urls.urlPoiList)) {
            showShortToast(HttpUtils.getDesByJson(result));
            return;
        }
        PoiListEntry poiListEntry = mGson.fromJson(result, PoiListEntry.class);
        if (poiListEntry == null || poiListEntry.getRecord() == null) {
            return;
        }
        // Keeps an empty list rather than null, so showPoi shows its "no POI" hint instead of
        // querying again.
        poiList = poiListEntry.getRecord();
        if (poiList == null) {
            poiList = new ArrayList<>();
        }
        showPoi(false, true);
    }

    private void showPoi(boolean isFirstTime, boolean force) {
        // With POIs switched off, markers that exist are only hidden, not removed, so switching
        // back on without force can reuse them.
        if (!SettingsUtil.isShowPoi(mShareData)) {
            if (poiMarkerList != null) {
                for (Marker marker : poiMarkerList) {
                    marker.setVisible(false);
                }
            }
            return;
        }
        // 这里是直接显示，需要获取poi列表
        if (poiList == null || isFirstTime) {
            queryPoiList();
            return;
        }
        // An empty list shows a hint and stores the setting as off.
        if (poiList.isEmpty()) {
            showShortToast(getStrByResId(R.string.noPoiHint));
            SettingsUtil.setPoiShowSettings(mShareData, false);
            return;
        }
        // Without force, existing markers are only made visible; with force, or when none exist
        // yet, every marker is rebuilt from poiList.
        if (poiMarkerList != null && !force) {
            for (Marker marker : poiMarkerList) {
                marker.setVisible(true);
            }
        } else {
            if (poiMarkerList != null && !poiMarkerList.isEmpty()) {
                for (Marker marker : poiMarkerList) {
                    marker.remove();
                }
                poiMarkerList.clear();
            } else {
                poiMarkerList = new ArrayList<>(poiList.size());
            }
            PoiListEntry.RecordBean entry;
            for (int i = 0; i < poiList.size(); i++) {
                entry = poiList.get(i);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(entry.getLat(), entry.getLng()));
                markerOptions.title(entry.getPoiname());
                markerOptions.anchor(0.5F, 1F);
                markerOptions.snippet(POI_WORD);
                // Each POI icon is scaled to 90×90 pixels and anchored at its bottom center, so
                // the point sits under the tip.
                BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(MarkerIconUtil.getPoiIcon(entry.getIcon()));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bd.getBitmap(), 90, 90, false)));
                Marker marker = mGoogleMap.addMarker(markerOptions);
                poiMarkerList.add(marker);
            }
        }
    }

    private void queryPoiList() {
        Map<String, String> params = new HashMap<>();
        // The map type sent is the AppMap setting, defaulting to "GOOGLE".
        params.put("maptype", mShareData.getString("AppMap", "GOOGLE"));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlPoiList, params));
    }

    private void handleAddress(String provider, String result, HttpPackageParams params) {
        String address = null;
        // "BAIDU" replies are cached under their "lat,lng" key when an address was found; every
        // 10th such reply switches the label back to "GOOGLE".
        if(provider.equals("BAIDU")) {
            address = CommonUtils.parseProtrackAddress(result);
            String latlng = params.getParams().get("latlng");
            if(!TextUtils.isEmpty(address)){
                AddressCache.put(latlng, address);
            }
            // 若使用百度，则不每次都使用
            baiduGeoCount++;
            if((baiduGeoCount%10) == 0) {
                geoCodingProvider = "GOOGLE";
                Log.i(TAG, "Change to Google GeoCoding");
                baiduGeoCount = 0;
            }
        } else {

            address = CommonUtils.parseGoogleAddress(result);
            // An empty Google result switches the label to "BAIDU" and sends the same coordinates
            // again through loadDataAddress; showAddress below then gets a null address and
            // changes nothing.
            if (TextUtils.isEmpty(address)) {
                geoCodingProvider = "BAIDU";
                baiduGeoCount = 0;
                Log.i(TAG, "Change to Baidu GeoCoding");
                String latlng = params.getParams().get("latlng");
                String[] pair = latlng.split(",");
                loadDataAddress(Double.parseDouble(pair[0]), Double.parseDouble(pair[1]));
            } else {
                AddressCache.put(params.getParams().get("latlng"), address);
            }
        }
        // Only reaches the map if the address matches the stop marker clicked last.
        showAddress(address, params.getParams().get("latlng"));
    }

    private void showAddress(String address, String latlng) {
        // The "lat,lng" key is built by the same string concatenation as in loadDataAddress, so
        // the two stay equal only while both build it the same way.
        if (!TextUtils.isEmpty(address) && stopMarker != null
                && (stopMarker.getPosition().latitude + "," + stopMarker.getPosition().longitude).equals(latlng)) {
            String markerInfo = stopMarker.getTitle();
            stopMarker.setTitle(handleStopMarkerInfo(markerInfo, address));
            if (stopMarker.isInfoWindowShown()) {
                stopMarker.showInfoWindow();
            }
        }
    }

    private void handlePlaybackDataResponse(String result) {
        // Default mode: each batch is queued, drawn and played; an empty reply after earlier data
        // means the range is done and playback finishes.
        PlayBackEntry entry = mGson.fromJson(result, PlayBackEntry.class);
        if (entry != null && entry.getRecord() != null && !entry.getRecord().isEmpty()) {
            // Records are separated by ";" and fields by ","; each is read as lng, lat, time,
            // speed, course.
            String[] records = entry.getRecord().split(";");
            // A batch of 1000 or more records is taken to mean more data remains, so the next
            // batch is fetched when the queue runs dry.
            if (records.length >= 1000) {
                needGetMoreGpsData = true;
            } else {
                needGetMoreGpsData = false;
            }
            hadGpsData = true;
            
            for (int i = 0; i < records.length; i++) {
                String[] fields = records[i].split(",");
                // Records without exactly 5 fields are skipped.
                if(fields.length != 5) {
                    continue;
                }
                // The first and last records are never drift-filtered, so the range keeps its true
                // start and end points; the others go through CalculateUtil.needDriftFilter with
                // their speed.
                if(i != 0 && i != records.length-1) {
                    if(CalculateUtil.needDriftFilter(mShareData, ItStringUtil.safeToInt(fields[3]))) {
                        continue;
                    }
                }

                CustomPlayBackEntry gpsEntry = new CustomPlayBackEntry();
                gpsEntry.setLng(ItStringUtil.nullToDouble(fields[0]));
                gpsEntry.setLat(ItStringUtil.nullToDouble(fields[1]));
                gpsEntry.setTime(ItStringUtil.safeToLong(fields[2]));
                gpsEntry.setHangxiang(ItStringUtil.safeToInt(fields[4]));
                gpsEntry.setSpeed(ItStringUtil.nullToDouble(fields[3]));
                mGpsData.add(gpsEntry);
            }

            // Only the first batch of a load moves the camera to the first point and adds the
            // start marker.
            if (firstTimeLoadData && !mGpsData.isEmpty()) {
                CustomPlayBackEntry lastGps = mGpsData.getFirst();
                LatLng latLng = new LatLng(lastGps.getLat(), lastGps.getLng());
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                addMarkerOfStart();
                firstTimeLoadData = false;
            }
            if (!mGpsData.isEmpty()) {
                // Draws only the queued, unplayed points, starting from preGps so that a later
                // batch joins the earlier line.
                preDrawLineAndStayMarker();
                mCanPlay = true;
                resetPlayPause(true);
                doPlaybackDelayed();
            }
            return;
        } else if (hadGpsData) {
            playbackFinished();
            return;
        }
        showShortToast(getStrByResId(R.string.noGpsRecord));
    }

    /**
     * 加载所有数据, 需要循环, 时间限制变长
     */
    private void handlePlaybackDataAll(String result) {
        // Load-all mode: batches are gathered into the queue by a chain of requests, and drawing
        // and playing wait until the last batch is in.
        PlayBackEntry entry = mGson.fromJson(result, PlayBackEntry.class);
        String[] records = new String[0];
        // An empty reply after earlier batches goes on with zero records, which ends the chain
        // with the data gathered so far.
        if (entry == null || entry.getRecord() == null || entry.getRecord().isEmpty()) {
            if (!hadGpsData) {
                showShortToast(getStrByResId(R.string.noGpsRecord));
                return;
            }
        } else {
            records = entry.getRecord().split(";");
        }
        if (records.length >= 1000) {
            needGetMoreGpsData = true;
        } else {
            needGetMoreGpsData = false;
        }
        // Continues the distance sum from the last point of the earlier batch so the step across
        // two batches is counted.
        CustomPlayBackEntry preEntry = null;
        if (hadGpsData && !mGpsData.isEmpty()) {
            preEntry = mGpsData.getLast();
        }
        hadGpsData = true;

        for (int i = 0; i < records.length; i++) {
            String[] fields = records[i].split(",");
            if(fields.length != 5) {
                continue;
            }
            if(i != 0 && i != records.length-1) {
                if(CalculateUtil.needDriftFilter(mShareData, ItStringUtil.safeToInt(fields[3]))) {
                    continue;
                }
            }
            CustomPlayBackEntry gpsEntry = new CustomPlayBackEntry();
            gpsEntry.setLng(ItStringUtil.nullToDouble(fields[0]));
            gpsEntry.setLat(ItStringUtil.nullToDouble(fields[1]));
            gpsEntry.setTime(ItStringUtil.safeToLong(fields[2]));
            gpsEntry.setHangxiang(ItStringUtil.safeToInt(fields[4]));
            gpsEntry.setSpeed(ItStringUtil.nullToDouble(fields[3]));
            mGpsData.add(gpsEntry);
            // Jumps of 50 or more are not added, so a single far-off fix does not inflate the
            // total: steps of 20, 60 and 30 add up to 50.
            if(preEntry != null) {
                double offset = CommonUtils.getDistance(preEntry.getLat(), preEntry.getLng(), gpsEntry.getLat(), gpsEntry.getLng());
                // 偏移小于50米才累计里程
                if(offset < 50) {
                    totalMileage += offset;
                }
            }
            preEntry = gpsEntry;
        }

        // Requests the next batch starting at the last point's time and returns; the reply comes
        // back into this method, and endTime stays as it was.
        if (needGetMoreGpsData) {
            long newStartTime = mGpsData.get(mGpsData.size() - 1).getTime();
            // 自动补数据, 这里不用更新endTime
            queryPlaybackData(newStartTime, endTime);
            return;
        }
        // Reached only after the final batch, so the whole range is drawn and played in one pass.
        if (firstTimeLoadData && !mGpsData.isEmpty()) {
            CustomPlayBackEntry lastGps = mGpsData.getFirst();
            LatLng latLng = new LatLng(lastGps.getLat(), lastGps.getLng());
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            addMarkerOfStart();
            firstTimeLoadData = false;
        }
        if (!mGpsData.isEmpty()) {
            tvTotalMileage.setText(getStrByResId(R.string.sumMileage) + ":" + CalculateUtil.getMileageDisplay(this, totalMileage));
            tvTotalMileage.setVisibility(View.VISIBLE);
            preDrawLineAndStayMarker();
            mCanPlay = true;
            resetPlayPause(true);
            doPlaybackDelayed();
        }
    }

    private void addMarkerOfStart() {
        MarkerOptions markerOption = new MarkerOptions();
        // Uses the first queued point, so it must be called before playback starts taking points
        // off the queue.
        if (mGpsData == null || mGpsData.isEmpty()) {
            return;
        }
        CustomPlayBackEntry gps = mGpsData.getFirst();
        if (gps == null) {
            return;
        }
        LatLng latlng = new LatLng(gps.getLat(), gps.getLng());
        markerOption.position(latlng);
        markerOption.title(getString(R.string.startPosition));
        markerOption.anchor(0.5f, 1.0f);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_icon_start));
        markerOption.snippet(MARKER_TYPE);
        mGoogleMap.addMarker(markerOption);
    }

    private void addMarkerOfEnd() {
        MarkerOptions markerOption = new MarkerOptions();
        // Placed at preGps, the last point played; it adds nothing when no point has been played.
        if (preGps == null) {
            return;
        }
        LatLng latlng = new LatLng(preGps.getLat(), preGps.getLng());
        markerOption.position(latlng);
        markerOption.title(getString(R.string.endPosition));
        markerOption.anchor(0.5f, 1.0f);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_icon_end));
        markerOption.snippet(MARKER_TYPE);
        mGoogleMap.addMarker(markerOption);
    }

    /**
     * Draws the queued points as polylines that change color at the overspeed threshold and adds a
     * stop marker wherever two fixes are further apart in time than ParkingTime; all of it goes on
     * the map before playback moves over it.
     */
    private void preDrawLineAndStayMarker() {
        if (mGpsData == null) {
            return;
        }

        Log.i(TAG, "mGpsData:" + mGpsData.size());
        //最后一段线没有画
        boolean noFinalLine = true;

        PolylineOptions polylineOptions = new PolylineOptions();
        // Starting from preGps joins this batch's line to the point where the previous batch
        // stopped; it is null for the first batch.
        CustomPlayBackEntry preEntry = preGps;
        TextureStyle DASH = TextureStyle.newBuilder(BitmapDescriptorFactory.fromResource(R.drawable.map_arrow)).build();

        // Without device info the threshold is 0, so any speed above 0 is drawn in the overspeed
        // color.
        int overSpeed = 0;
        if (mDeviceEntry != null) {
            // 超速阀值
            overSpeed = mDeviceEntry.getRecord().getOverspeed();
        }

        int color = ContextCompat.getColor(this,R.color.move_color);
        color = ContextCompat.getColor(this,R.color.move_color);
        if (preGps != null) {
            color = getGpsLineColor(overSpeed, preGps.getSpeed());
            StyleSpan DASH_SPAN = new StyleSpan(StrokeStyle.colorBuilder(color).stamp(DASH).build());
            polylineOptions.add(new LatLng(preGps.getLat(), preGps.getLng())).addSpan(DASH_SPAN).width(20);
        }

        // Each color change ends the current polyline at the changing point and starts a new one
        // there, so the parts touch; with speeds 10, 90, 90 and threshold 80, the first polyline
        // covers points one and two, and the second starts at point two.
        for (CustomPlayBackEntry entry : mGpsData) {
            if (preEntry == null) {
                StyleSpan DASH_SPAN = new StyleSpan(StrokeStyle.colorBuilder(color).stamp(DASH).build());
                polylineOptions.add(new LatLng(entry.getLat(), entry.getLng())).addSpan(DASH_SPAN).width(20);
                color = getGpsLineColor(overSpeed, entry.getSpeed());
            } else {
                int newColor = getGpsLineColor(overSpeed, entry.getSpeed());
                if (newColor != color) {
                    //颜色变了, 则画前一段线
                    StyleSpan DASH_SPAN = new StyleSpan(StrokeStyle.colorBuilder(color).stamp(DASH).build());
                    polylineOptions.add(new LatLng(entry.getLat(), entry.getLng())).addSpan(DASH_SPAN).width(20);
                    mGoogleMap.addPolyline(polylineOptions);
                    noFinalLine = false;
                    //画后一段新颜色的线条
                    polylineOptions = new PolylineOptions();
                    StyleSpan DASH_SPAN1 = new StyleSpan(StrokeStyle.colorBuilder(newColor).stamp(DASH).build());
                    polylineOptions.add(new LatLng(entry.getLat(), entry.getLng())).addSpan(DASH_SPAN1).width(20);
                } else {
                    StyleSpan DASH_SPAN = new StyleSpan(StrokeStyle.colorBuilder(newColor).stamp(DASH).build());
                    polylineOptions.add(new LatLng(entry.getLat(), entry.getLng())).addSpan(DASH_SPAN).width(20);
                    // noFinalLine marks that the open polyline has points from this run that are
                    // not drawn yet; a polyline started by a color change on the last entry holds
                    // only that point and is not added.
                    noFinalLine = true;
                }

                // The marker sits at the earlier fix of the pair, where the device stayed, and
                // lists the stay length with its begin and end times.
                if (entry.getTime() - preEntry.getTime() > ParkingTime * 1000) {
                    String stopMsg = getStrByResId(R.string.stayTime) + ":" + ItStringUtil.safeToString(DateUtil.getTimeDescription(entry.getTime() - preEntry.getTime(), this)) + "\n";
                    stopMsg += getStrByResId(R.string.beginTime) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(preEntry.getTime(), this)) + "\n";
                    stopMsg += getStrByResId(R.string.endTime) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getTime(), this));
                    MarkerOptions markerOption = new MarkerOptions();
                    LatLng latlng = new LatLng(preEntry.getLat(), preEntry.getLng());
                    markerOption.position(latlng);
                    markerOption.title(stopMsg);
                    markerOption.anchor(0.5f, 1.0f);
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.playback_stop_icon));
                    markerOption.snippet(MARKER_TYPE);
                    mGoogleMap.addMarker(markerOption);
                }
                color = newColor;
            }
            preEntry = entry;
        }
        if (noFinalLine) {
            mGoogleMap.addPolyline(polylineOptions);
        }
    }
    /**
     * A speed exactly equal to the threshold still counts as normal movement.
     */
    private int getGpsLineColor(int overSpeed, double newSpeed){
        if (newSpeed > overSpeed) {
            return ContextCompat.getColor(this,R.color.overspeed_color);
        }else{
            return ContextCompat.getColor(this,R.color.move_color);
        }
    }

    /**
     * Creates the moving marker on the first step and animates it on later ones, fills its text,
     * then chooses between the info window and the top panel.
     */
    private void updateMarker(CustomPlayBackEntry entry) {
        LatLng latlng = new LatLng(entry.getLat(), entry.getLng());
        String markerMsg = "";
        markerMsg += getStrByResId(R.string.gpsTime) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getTime(), this)) + "\n";
        markerMsg += getStrByResId(R.string.speed) + ":" + CalculateUtil.getSpeedDisplayWithUnit(this, entry.getSpeed()) + "\n";
        markerMsg += getStrByResId(R.string.course) + ":" + getStrByResId(MarkerIconUtil.getDirectionResId(entry.getHangxiang())) + "  " + entry.getHangxiang() + "°\n";
        markerMsg += getStrByResId(R.string.mileage) + ":" + CalculateUtil.getMileageDisplay(this, mMileage);
        int image = R.drawable.marker_car_run;
        int icontype = 22;
        // Without device info the default running-car image and icon type 22 are used.
        if (mDeviceEntry == null || mDeviceEntry.getRecord() == null) {
        } else {
            icontype = mDeviceEntry.getRecord().getIcontype();
            image = MarkerIconUtil.getMarkerImgId(3, icontype, 0, 0);
        }

        // 不断更新图标
        if (mMarker == null) {
            MarkerOptions markerOption = new MarkerOptions();
            markerOption.position(latlng);
            markerOption.title(markerMsg);
            // Icons that rotate with the course are anchored at their center so they turn in
            // place; others are anchored at the bottom center.
            if (MarkerIconUtil.deviceIconNeedRotateOnMap(icontype, image)) {
                markerOption.anchor(0.5f, 0.5f);
            } else {
                markerOption.anchor(0.5f, 1.0f);
            }
            markerOption.icon(BitmapDescriptorFactory.fromResource(image));
            markerOption.infoWindowAnchor(0.5f, 0.5f);
            mMarker = mGoogleMap.addMarker(markerOption);
        } else {
            moveMarker(mMarker, latlng);
            if (MarkerIconUtil.deviceIconNeedRotateOnMap(icontype, image)) {
                mMarker.setRotation(entry.getHangxiang());
            }
            mMarker.setTitle(markerMsg);
        }
        // The first getMaxInfowindowShowNumber() steps use the info window, always shown for the
        // first 5 and afterwards only while showInfoWindow is on; after that the top panel carries
        // the same data.
        if (playedNumber < MapUtil.getMaxInfowindowShowNumber()) {
            if (showInfoWindow || (playedNumber < 5)) {
                mMarker.showInfoWindow();
            }
        } else {
            showTopRunView(entry);
        }

        // The camera jumps only when the marker leaves the visible area, and not on steps 1 to 5.
        if (!mGoogleMap.getProjection().getVisibleRegion().latLngBounds.contains(latlng)) {
            if (playGpsIndex == 0 || playGpsIndex > 5) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
            }
        }
        playedNumber++;
        playGpsIndex++;
    }

    /**
     * Shows the same fields as the marker's info window in the fixed top panel, closes the info
     * window for good, and pushes the map buttons down to make room.
     */
    private void showTopRunView(CustomPlayBackEntry entry) {
        llyRunInfoLayout.setVisibility(View.VISIBLE);
        tvRunGpsTime.setText(getStrByResId(R.string.gpsTime) + ": " + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(entry.getTime(), this)));
        tvRunSpeed.setText(getStrByResId(R.string.speed) + ": " + CalculateUtil.getSpeedDisplayWithUnit(this, entry.getSpeed()));
        tvRunCourse.setText(getStrByResId(R.string.course) + ": " + getStrByResId(MarkerIconUtil.getDirectionResId(entry.getHangxiang())) + "  " + entry.getHangxiang() + "°");
        tvRunMileage.setText(getStrByResId(R.string.mileage) + ": " + CalculateUtil.getMileageDisplay(this, mMileage));
        mMarker.hideInfoWindow();
        showInfoWindow = false;
        // 65 dp leaves room under the run panel; hideTopRunView puts the buttons back at 10 dp.
        setMapIconPosition(65);
    }

    private void hideTopRunView() {
        llyRunInfoLayout.setVisibility(View.GONE);
        setMapIconPosition(10);
    }

    /**
     * Both button columns get the same top margin; the right one is also aligned to the end edge
     * with a 5 dp end margin.
     */
    private void setMapIconPosition(int margin) {
        RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        leftLp.topMargin = DipUtil.dip2px(this, margin);
        rightLp.topMargin = DipUtil.dip2px(this, margin);
        rightLp.setMarginEnd(DipUtil.dip2px(this, 5.0f));
        rightLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        llyLeftIcons.setLayoutParams(leftLp);
        llyRightIcons.setLayoutParams(rightLp);
    }

    /**
     * Progress is the point's share of the range on a 0..10000 scale: for a range of 0 to 1000 s,
     * a point at 250 s gives 0.25 and 2500; a null entry gives the full 10000.
     */
    void updatePlayProgress(CustomPlayBackEntry entry) {
        double per;
        if (entry == null) {
            per = 1;
        } else {
            per = (entry.getTime() - startTime) / (double) (endTime - startTime);
        }
        int p = new Double(per * 10000).intValue();
        mProgressBar.setProgress(p);
    }

    /**
     * The inverse of updatePlayProgress: 2500 over 0 to 1000 s gives 250 s; the float is a 32-bit
     * value, so very long ranges round to a coarser step.
     */
    private long getSeektime(int progress) {
        Float p = (progress / (float) 10000) * (endTime - startTime);
        return p.longValue() + startTime;
    }

    /**
     * Stops the timed steps and restarts the step clock; a later load sets mCanPlay again.
     */
    void iniThreadData() {
        mCanPlay = false;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Schedules one step after speedTime using the title view's queue; the step plays at most one
     * point, and doPlayback schedules the next, so each played point keeps the chain going.
     */
    void doPlaybackDelayed() {
        if (!mPlayPause) {
            return;
        }
        if (mCanPlay) {
            mTabsTitleTv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Pausing or clearing while a step is pending makes that step do nothing.
                    if (!mCanPlay || !mPlayPause) {
                        return;
                    }
                    // If less than speedTime has passed since the last step, this run plays
                    // nothing and does not post again.
                    if ((System.currentTimeMillis() - lastTime) >= speedTime) {
                        lastTime = System.currentTimeMillis();
                        CustomPlayBackEntry entry = mGpsData.pollFirst();
                        if (entry == null) {
                            // An empty queue with more data pending stops stepping and fetches
                            // from the last played point's time; the reply draws and restarts
                            // playback.
                            if (needGetMoreGpsData) {
                                //已播数据播完, 待加载更多数据
                                mCanPlay = false;
                                queryPlaybackData(preGps.getTime(), endTime);
                            } else {
                                // An armed replay reloads the whole range instead of finishing;
                                // otherwise the summary dialog is shown.
                                if (mCanReplay) {
                                    mCanReplay = false;
                                    rePlayAgain();
                                } else {
                                    playbackFinished();
                                }
                            }
                        } else {
                            doPlayback(entry);
                        }
                    }
                }
            }, speedTime);
        } else {
            // While stepping is stopped, for example after clearPlay, an armed replay reloads the
            // range right away.
            if (mCanReplay) {
                rePlayAgain();
                mCanReplay = false;
            }
        }
    }

    private void playNew(long startTime, long endTime) {
        // Clearing the map removes every overlay, so the POI markers are rebuilt before the track
        // is fetched.
        clearPlay();
        showPoi(false, true);
        queryPlaybackData(startTime, endTime);
    }

    /**
     * Resets every playback field and clears the map, so the next reply starts from an empty queue
     * with the start marker and camera move again.
     */
    private void clearPlay() {
        preGps = null;
        mMarker = null;
        mGpsData.clear();
        hadGpsData = false;
        iniThreadData();
        playGpsIndex = 0;
        mProgressBar.setProgress(0);
        showTvSeekTime = false;
        tvSeektime.setVisibility(View.GONE);
        tvTotalMileage.setVisibility(View.GONE);
        firstTimeLoadData = true;
        resetPlayPause(false);
        mMileage = 0;
        totalMileage = 0;
        mCanReplay = false;
        // Clearing removes all markers, polylines and overlays on the map, not only the track.
        if (mGoogleMap != null) {
            mGoogleMap.clear();
        }
    }

    private void rePlayAgain() {
        playNew(startTime, endTime);
    }

    /**
     * The reply sets mDeviceEntry and centers the map on the device.
     */
    private void queryDeviceIniInfo() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("deviceid", ItStringUtil.safeToString(deviceId));
        map.put("maptype", "GOOGLE");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceAndGpsone, map));
    }

    /**
     * The first point only places the marker; from the second on, the distance from the previous
     * point is added before the marker moves there.
     */
    private void doPlayback(CustomPlayBackEntry entry) {
        if (preGps == null) {
            preGps = entry;
            updateMarker(entry);
            updatePlayProgress(entry);
            doPlaybackDelayed();
            return;
        }

        double offset = CommonUtils.getDistance(preGps.getLat(), preGps.getLng(), entry.getLat(), entry.getLng());
        // Steps of 50 or more are left out of the mileage, the same rule as the load-all total.
        if(offset < 50) {
            mMileage += offset;
        }
        updateMarker(entry);
        updatePlayProgress(entry);
        preGps = entry;
        doPlaybackDelayed();
    }

    /**
     * Animates the marker from its current position to the target over speedTime ms, updating it
     * every 5 ms on the main thread.
     */
    public void moveMarker(final Marker marker,
                           final LatLng finalPosition) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        // The duration is captured when the move starts, so a speed change mid-move takes effect
        // from the next move on.
        final float durationInMs = speedTime;
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;
                // t is the share of the duration elapsed, and the position is a straight blend of
                // start and end: with speedTime 100, after 50 ms t is 0.5 and the marker sits at
                // the midpoint.
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);
                LatLng currentPosition = new LatLng(startPosition.latitude * (1 - t) + finalPosition.latitude * t,
                        startPosition.longitude * (1 - t) + finalPosition.longitude * t);
                marker.setPosition(currentPosition);
                // Repeat till progress is complete.
                if (t < 1) {
                    handler.postDelayed(this, 5);
                } else {
                    marker.setPosition(finalPosition);
                }
            }
        });
    }

    /**
     * Ends a run: centers on the marker, adds the end marker, shows a summary with the begin time,
     * end time and played mileage, then resets the counters and the views used while running.
     */
    private void playbackFinished() {
        if (mMarker != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(mMarker.getPosition()));
        }
        firstTimeLoadData = true;
        addMarkerOfEnd();
        StringBuilder msg = new StringBuilder();
        // The begin time shown is the seek time when one was chosen, otherwise the range start.
        msg.append(getStrByResId(R.string.beginTime) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(seekTime <= 0 ? startTime : seekTime, this)) + "\n");
        msg.append(getStrByResId(R.string.endTime) + ":" + ItStringUtil.safeToString(DateUtil.getStringTimeByLong(endTime, this)) + "\n");
        msg.append(getStrByResId(R.string.mileage) + ":" + CalculateUtil.getMileageDisplay(this, mMileage) + "\n");
        CustomDialog dialog = new CustomDialog(this);
        dialog.setContent(msg.toString()).setLeftBtnGone().setRightBtnText("OK");
        dialog.showDialog();
        // Mileage goes back to 0 after the summary, so the next play press arms a replay of the
        // range.
        mMileage = 0;
        seekTime = 0;
        playedNumber = 0;
        showInfoWindow = true;
        hideTopRunView();
        // A null entry sets the progress bar to its full 10000.
        updatePlayProgress(null);
        findViewById(R.id.play_pause).setSelected(false);
    }

    /**
     * Keeps the play button's selected state and mPlayPause in step; the click handler reads the
     * button state to decide the next state.
     */
    private void resetPlayPause(boolean playing) {
        findViewById(R.id.play_pause).setSelected(playing);
        mPlayPause = playing;
    }


    /**
     * Finds the title bar views, which iniView then configures; the back view closes the screen.
     */
    public void iniTitleViews() {
        mTabsBackView = findViewById(R.id.tabs_back);
        mTabsTitleTv = (TextView) findViewById(R.id.tabs_title);
        mTabsRightView = findViewById(R.id.tabs_right);
        mTabsRightView1 = findViewById(R.id.tabs_right1);
        mTabsRightTextView = findViewById(R.id.tabs_right_tv);
        if (mTabsBackView != null) {
            mTabsBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Returns a cached address for the "lat,lng" key at once; on a miss it requests one and
     * returns null, and the reply reaches handleAddress and then showAddress.
     */
    private String loadDataAddress(double lat, double lng) {
        Map<String, String> map = new HashMap<>();
        String latlng = lat + "," + lng;
        Log.i(TAG, "##Loading address:" + latlng);

        // Only a non-empty cached address counts as a hit; an empty one sends a new request.
        String address = AddressCache.get(latlng);
        if(!TextUtils.isEmpty(address)) {
            Log.i(TAG, String.format("CacheHit:%s,%s", lat, lng));
            return address;
        }

        map.put("latlng", latlng);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlProtrackAddress, map));
        Log.i(TAG, "Address provider:" + geoCodingProvider);
        return null;
    }

}
