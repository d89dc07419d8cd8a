/*
 * Opens the device detail, live-track, playback and trip screens from the Monitor map, the way a
 * user does, and checks them against the server's data. openFromMonitor logs in, waits for the
 * device's marker, taps it and takes the page the option opens. Each page's GoogleMap is reached
 * through mapOf, and assertions find markers by snippet or title prefix. Playback tests depend on
 * the @Before zone shift, which makes "today" the local afternoon, and on playUntil, which
 * advances both the looper clock and the wall clock. Results of activities started for a result
 * are delivered by hand with receiveResult.
 */
package com.lanvevan.tracker.ui.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.ui.common.DeviceListViewFragment;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.fragment.MonitorFragment;
import com.lanvevan.tracker.ui.fragment.ShareLocationFragment;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomSpeedTimeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The device pages, opened from Monitor as a person does, against the stand-in server. */
public class DevicePagesTest extends ScreenTestSupport {

    /** Logs in, selects the device on the Monitor map and taps the option that opens the page. */
    private <T extends Activity> T openFromMonitor(int deviceId, int option, Class<T> page) {
        // Every page test starts from a fresh login with the same customer account.
        MainBaiduActivity home = loginToHome("customer1", "tracker1");
        MonitorFragment monitor = (MonitorFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor);
        GoogleMap map = mapOf((SupportMapFragment) monitor.getChildFragmentManager().findFragmentById(R.id.map));
        // Markers appear only after the device list has loaded, so the test waits for the one
        // whose snippet is the id.
        waitFor(() -> marker(map, deviceId) != null);
        map.performMarkerClick(marker(map, deviceId));
        // The option bar only shows after a marker has been selected, so the option tap must wait
        // for it.
        waitFor(() -> home.findViewById(R.id.device_option_view).isShown());
        click(home, option);
        return next(page);
    }

    static GoogleMap mapOf(SupportMapFragment fragment) {
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] found = new GoogleMap[1];
        // The callback may come later on the main looper, so waitFor runs until it has been
        // called.
        fragment.getMapAsync(m -> found[0] = m);
        waitFor(() -> found[0] != null);
        return found[0];
    }

    /** The device's marker (device markers carry the device id as snippet). */
    static Marker marker(GoogleMap map, int deviceId) {
        for (Marker m : map.getMarkers()) {
            // Comparing in this order means markers with a null snippet never match and cause no
            // error.
            if (String.valueOf(deviceId).equals(m.getSnippet())) {
                return m;
            }
        }
        // Null means the marker is not on the map yet, which the waitFor callers rely on.
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phone's crop screen, as a gallery app installs it. */
    private void installCropApp() {
        ComponentName crop = new ComponentName("com.example.gallery", "com.example.gallery.CropActivity");
        // Registers an activity with a filter for the crop action, so the detail screen's crop
        // intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(crop, filter);
    }

    @Test
    public void detailShowsRecordCopiesEditsAndUploadsPicture() throws Exception {
        DeviceDetailActivity detail = openFromMonitor(1001, R.id.lly_device_option_detail, DeviceDetailActivity.class);
        waitFor(() -> text(detail, R.id.message_device_imei_tv).equals("358899051234561"));
        assertEquals("Van 01", text(detail, R.id.message_device_name_tv));
        assertEquals("V-101-AB", text(detail, R.id.message_device_car_code_tv));
        assertEquals("+31612345001", text(detail, R.id.message_device_sim_tv));

        click(detail, R.id.message_imei);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("358899051234561", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The permission is granted before the SIM row is tapped; the tel: intent checked next is
        // expected to start straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(detail, R.id.message_sim);
        assertEquals("tel:+31612345001", shadowOf(app).getNextStartedActivity().getDataString());
        click(detail, R.id.message_arm);
        assertEquals(1001, next(AlarmActivity.class).getIntent().getIntExtra("deviceid", 0));

        // edit: the new name is saved by the server and the detail reloads it
        click(detail, R.id.tabs_right_tv);
        // The edit screen is started for a result. Keeping this request lets the test hand the
        // edit's result back to the detail screen later, because Robolectric does not do that by
        // itself.
        Intent editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(DeviceEditActivity.class.getName(), editIntent.getComponent().getClassName());
        DeviceEditActivity edit = next(DeviceEditActivity.class);
        assertEquals("Van 01", text(edit, R.id.et_device_name));
        // A name of only a space is refused with the "name empty" toast, so blank text is checked
        // after trimming or by content.
        type(edit, R.id.et_device_name, " ");
        click(edit, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.deviceNameNull), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_device_name, "Van 01 North");
        click(edit, R.id.tabs_right_tv);
        waitFor(edit::isFinishing);
        // Passes on whatever code and data the edit screen finished with, which is what makes the
        // detail screen reload.
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> text(detail, R.id.message_device_name_tv).equals("Van 01 North"));
        assertEquals("Van 01 North", text(detail, R.id.tabs_title));

        // picture: picked with the photo picker, cropped by the phone's crop screen, uploaded
        installCropApp();
        click(detail, R.id.tv_change_picture);
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        // Any content URI will do as the picked image, because what is uploaded is read from the
        // crop output below.
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picker/0/42")));
        ShadowActivity.IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            // A 300 by 300 JPEG at quality 90 stands for the cropped picture.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The picture URL before the upload. The upload is complete once the server reports a
        // different one.
        String before = server.devicePicture(1001);
        // The crop result has null data, so the app must take the picture from the output URI it
        // chose.
        shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitFor(() -> !server.devicePicture(1001).equals(before));
        File sent = null;
        // Takes a file in the temp folder that is not the crop output; if several match, the last
        // one in listing order wins. This is taken to be the file the app sent.
        for (File f : new File(GpsApplication.getTempDataPath()).listFiles()) {
            if (!f.getName().equals(out.getLastPathSegment())) {
                sent = f;
            }
        }
        try (InputStream in = new URL(server.devicePicture(1001)).openStream()) {
            // The bytes served at the new URL must equal the sent file byte for byte.
            assertArrayEquals(Files.readAllBytes(sent.toPath()), in.readAllBytes());
        }
        // The new URL points at the local server on 127.0.0.1.
        assertTrue(server.devicePicture(1001).startsWith("http://127.0.0.1:"));
    }

    /** The device marker of a device page (the POI markers carry "#POI#"). */
    static Marker deviceMarker(GoogleMap map) {
        for (Marker m : map.getMarkers()) {
            // A null snippet marks the device itself, while the POI markers carry a snippet.
            if (m.getSnippet() == null) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void liveTrackMovesWithPollsAndSwitchesDevice() {
        DeviceTrackActivity track = openFromMonitor(1001, R.id.lly_device_option_track, DeviceTrackActivity.class);
        GoogleMap map = mapOf((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map_track));
        waitFor(() -> deviceMarker(map) != null);
        // The device marker's title includes the driver's name from the server data.
        assertTrue(deviceMarker(map).getTitle().contains("Tom Visser"));
        waitFor(() -> text(track, R.id.tv_address).contains("Amsterdam"));

        // each poll of the countdown moves the marker along the device's path
        LatLng before = deviceMarker(map).getPosition();
        // The interval times 1000, so it is taken as seconds. Two polls plus 1.5 s of margin let
        // the countdown fire at least twice.
        idleFor(SettingsUtil.getTrackingInterval(new ShareData(app)) * 2000L + 1500);
        // Moving alone is not enough: a polyline must also be drawn, showing the path between
        // polled positions.
        waitFor(() -> !deviceMarker(map).getPosition().equals(before) && !map.getPolylines().isEmpty());

        // the title opens the customer's devices; choosing one tracks it
        click(track, R.id.nav_title);
        DeviceListViewFragment list = (DeviceListViewFragment) track.getSupportFragmentManager().findFragmentById(R.id.fragment_device_list_view);
        ExpandableListView devices = list.getView().findViewById(R.id.device_list);
        // The device appears in the list only once the list has loaded and its group is expanded.
        waitFor(() -> flatPositionOf(devices, 1002) >= 0);
        // Only the flat position matters to the click; no row view is passed.
        devices.performItemClick(null, flatPositionOf(devices, 1002), 0);
        // The marker must reach the second device's own position, not just reappear.
        waitFor(() -> deviceMarker(map) != null && deviceMarker(map).getPosition().equals(new LatLng(52.3905, 4.8770)));
        assertEquals("Truck 02", text(track, R.id.tabs_title));
        // An invisible background means the device list closed after the choice.
        assertEquals(View.INVISIBLE, track.findViewById(R.id.popup_transparent_bg).getVisibility());
    }

    @Test
    public void liveTrackOffersRefreshMapToolsGeofenceAndShare() {
        DeviceTrackActivity track = openFromMonitor(1001, R.id.lly_device_option_track, DeviceTrackActivity.class);
        GoogleMap map = mapOf((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map_track));
        waitFor(() -> deviceMarker(map) != null);
        LatLng before = deviceMarker(map).getPosition();
        // The right title button refreshes straight away rather than waiting for the countdown.
        click(track, R.id.tabs_right);
        // One interval in milliseconds, taken as seconds.
        idleFor(SettingsUtil.getTrackingInterval(new ShareData(app)) * 1000L);
        waitFor(() -> !deviceMarker(map).getPosition().equals(before));

        click(track, R.id.map_jiaotong_iv);
        assertTrue(map.isTrafficEnabled());
        click(track, R.id.map_weixing_iv);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click(track, R.id.iv_poi);
        // Read after the tap so the check holds whichever way the toggle went. If no such markers
        // exist, anyMatch is false and the check passes only when the button ended unselected.
        boolean poiShown = track.findViewById(R.id.iv_poi).isSelected();
        waitFor(() -> poiShown == markers(map, "Depot West").stream().anyMatch(Marker::isVisible));

        click(track, R.id.map_quick_geofence_iv);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));

        click(track, R.id.iv_share_location);
        ShareLocationFragment share = (ShareLocationFragment) track.getSupportFragmentManager().findFragmentById(R.id.fragment_share_location);
        share.getView().findViewById(R.id.btn_12h).performClick();
        share.getView().findViewById(R.id.btn_confirm).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The share link is copied to the clipboard only after the server answers, so the test
        // waits until a clip containing /share/ is there.
        waitFor(() -> clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("/share/"));
    }

    /** The flat list position of a device in the device-select list, or -1. */
    static int flatPositionOf(ExpandableListView list, int deviceId) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // getCount covers only rows that are shown, so devices in collapsed groups are not found
        // and give -1.
        for (int flat = 0; flat < list.getCount(); flat++) {
            long packed = list.getExpandableListPosition(flat);
            // Group header rows are skipped; only child rows hold devices.
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                Object child = adapter.getChild(ExpandableListView.getPackedPositionGroup(packed), ExpandableListView.getPackedPositionChild(packed));
                if (((CustomerDeviceAdnGpsEntry.RecordBean.DataBean) child).getDeviceid() == deviceId) {
                    return flat;
                }
            }
        }
        return -1;
    }

    /**
     * The default zone from before each test, restored afterwards so later tests see the real
     * zone.
     */
    private TimeZone phoneZone;

    /**
     * The phone's zone is set so that it is afternoon there (16:00 to 17:00) whenever the tests
     * run: "today" then holds the stand-in's drives of the last six hours, and none of the day
     * before.
     */
    @Before
    public void afternoon() {
        phoneZone = TimeZone.getDefault();
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // The offset moves local time to 16 o'clock. At 10 UTC, (16 - 10 + 36) % 24 - 12 = 6 gives
        // 16:00 local; at 3 UTC it gives -11, which is 16:00 the day before. The +36 keeps the
        // dividend positive, and the result stays within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours((16 - utcHour + 36) % 24 - 12)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(phoneZone);
    }

    /**
     * Lets the playback run until the condition holds: its ticks wait on both the phone's clock
     * (the looper) and the wall clock, so both go on.
     */
    static void playUntil(BooleanSupplier condition) {
        // A 20-second limit on wall-clock time, since looper time alone does not show whether the
        // playback is stuck.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The latest toast is added to the message because errors from the app show up
                // there.
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // Real time passes for the wall-clock half of the ticks...
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // ...and the same 25 ms pass on the looper for its half.
            idleFor(25);
        }
    }

    /** The markers whose info starts with the text. */
    static List<Marker> markers(GoogleMap map, String titleStart) {
        List<Marker> list = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Markers with no title are skipped instead of causing an error.
            if (m.getTitle() != null && m.getTitle().startsWith(titleStart)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Opens the playback of device 1001 and plays today (the range dialog opens by itself). */
    private DevicePlaybackActivity playToday() {
        DevicePlaybackActivity playback = openFromMonitor(1001, R.id.lly_device_option_playback, DevicePlaybackActivity.class);
        // The range dialog is shown by itself on opening, so the test waits until it is on top and
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomSpeedTimeDialog && ShadowDialog.getLatestDialog().isShowing());
        CustomSpeedTimeDialog range = (CustomSpeedTimeDialog) ShadowDialog.getLatestDialog();
        // Index 0 is the preselected range, which this helper relies on being today.
        assertEquals(0, range.getIndex());
        range.findViewById(R.id.tv_done).performClick();
        return playback;
    }

    @Test
    public void playbackOfTodayPlaysSeeksChangesSpeedAndMarksStops() {
        DevicePlaybackActivity playback = playToday();
        GoogleMap map = mapOf((SupportMapFragment) playback.getSupportFragmentManager().findFragmentById(R.id.map_playback));
        String stop = app.getString(R.string.stayTime);
        // the whole day is loaded, page by page, and drawn with the five stops between its drives
        waitFor(() -> markers(map, stop).size() == 5);
        assertEquals(1, markers(map, app.getString(R.string.startPosition)).size());
        int points = 0;
        boolean overspeed = false;
        for (Polyline line : map.getPolylines()) {
            // Points are summed over every polyline because the track is drawn in pieces.
            points += line.getPoints().size();
            // Only each line's first span is checked; the result is true if any line is drawn in
            // the overspeed color.
            overspeed |= line.getSpans().get(0).getStyle().getColor() == app.getColor(R.color.overspeed_color);
        }
        assertTrue(points > 1000);
        assertTrue(overspeed);
        assertTrue(text(playback, R.id.tv_total_mileage).startsWith(app.getString(R.string.sumMileage)));

        // it plays: the played point moves on
        String played = app.getString(R.string.gpsTime);
        // The marker for the played point only appears once playback has ticked.
        playUntil(() -> markers(map, played).size() == 1);
        LatLng first = markers(map, played).get(0).getPosition();
        playUntil(() -> !markers(map, played).get(0).getPosition().equals(first));

        // the fastest speed
        click(playback, R.id.tv_play_speed);
        ListView speeds = playback.findViewById(R.id.speed_listview);
        // Row 7 is the eighth speed, shown as ×8. The click also hides the speed list.
        speeds.performItemClick(null, 7, 7);
        assertEquals("×8", text(playback, R.id.tv_play_speed));
        assertEquals(View.GONE, playback.findViewById(R.id.speed_rly).getVisibility());

        // a seek near the end plays the rest and ends with the summary
        SeekBar bar = playback.findViewById(R.id.seekbar_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking are called around setProgress as they are for a drag, so the
        // playback seeks only once the drag ends.
        seek.onStartTrackingTouch(bar);
        // 9950 is near the end of the bar, whose full value is the 10000 asserted below.
        bar.setProgress(9950);
        seek.onStopTrackingTouch(bar);
        // The summary dialog appears only once playback has reached the end.
        playUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertEquals(1, markers(map, app.getString(R.string.endPosition)).size());
        List<String> summary = visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(summary.toString().contains(app.getString(R.string.mileage)));
        // The bar ends at its full value once everything has played.
        assertEquals(10000, bar.getProgress());
    }

    @Test
    public void tripsOfTodayListWithAddressesAndOpenOnTheMap() {
        DevicePlaybackActivity playback = playToday();
        // This title button opens the trip list for the range that was just played.
        click(playback, R.id.tabs_right1);
        TripActivity trips = next(TripActivity.class);
        ListView list = trips.findViewById(R.id.listview_trip);
        // five trips today (the last one went on after a stop of five minutes), with addresses
        waitFor(() -> list.getCount() == 5);
        // Addresses are filled in later by geocoding, so the first row's address is waited for.
        waitFor(() -> row(list, 0, R.id.tv_trip_startaddress).contains("Amsterdam"));
        assertTrue(row(list, 4, R.id.tv_trip_stopaddress).contains("Amsterdam"));

        // The last trip is the one with a stop inside it, which gives the stop marker tapped
        // below.
        list.performItemClick(null, 4, 4);
        TripMapActivity tripMap = next(TripMapActivity.class);
        GoogleMap map = mapOf((SupportMapFragment) tripMap.getSupportFragmentManager().findFragmentById(R.id.map_trip));
        waitFor(() -> !map.getPolylines().isEmpty());
        assertEquals(1, markers(map, app.getString(R.string.startPosition)).size());
        assertEquals(1, markers(map, app.getString(R.string.endPosition)).size());
        // The trip map's total must contain the mileage text of the same trip's row.
        assertTrue(text(tripMap, R.id.tv_total_mileage).contains(row(list, 4, R.id.tv_trip_mileage)));

        // a tap on the stop shows its times, then its address once the geocoder answers
        Marker stop = markers(map, app.getString(R.string.stayTime)).get(0);
        map.performMarkerClick(stop);
        // The first tap shows the info window at once, before the address has arrived.
        assertTrue(stop.isInfoWindowShown());
        // The title is rewritten in place once the geocoder answers.
        waitFor(() -> stop.getTitle().contains(app.getString(R.string.address)));
        assertTrue(stop.getTitle().contains("Amsterdam"));
        map.performMarkerClick(stop);
        assertFalse(stop.isInfoWindowShown());   // a second tap closes it
    }

    @Test
    public void playbackSettingsChangeTheStopsOfTheNextPlay() {
        DevicePlaybackActivity playback = playToday();
        GoogleMap map = mapOf((SupportMapFragment) playback.getSupportFragmentManager().findFragmentById(R.id.map_playback));
        String stop = app.getString(R.string.stayTime);
        waitFor(() -> markers(map, stop).size() == 5);

        click(playback, R.id.iv_setting);
        DevicePlaybackSetActivity settings = next(DevicePlaybackSetActivity.class);
        click(settings, R.id.rly_parking_time);
        // Item 4 of the parking-time dialog is shown as 30min.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        assertEquals("30min", text(settings, R.id.tv_parking_time));
        settings.finish();
        // Pausing and resuming by hand makes the playback screen go through onResume after
        // settings closes, the point where it can pick up the new parking time.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(playback);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(playback);

        // played again, only the stop of an hour is longer than 30 minutes
        click(playback, R.id.play_pause);
        waitFor(() -> markers(map, app.getString(R.string.startPosition)).size() == 1);
        // With the 30-minute limit, only the one-hour stop counts, so there is one stop marker.
        assertEquals(1, markers(map, stop).size());
    }

    /** Picks yesterday at the hour in the date screen the range dialog opened. */
    private void pickYesterdayAt(int hour) {
        DateDialogActivity picker = next(DateDialogActivity.class);
        // Uses the default zone, which afternoon() has set, so "yesterday" is the phone's
        // yesterday.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        ((NumberPicker) picker.findViewById(R.id.year_picker)).setValue(day.get(Calendar.YEAR));
        ((NumberPicker) picker.findViewById(R.id.month_picker)).setValue(day.get(Calendar.MONTH) + 1);
        ((NumberPicker) picker.findViewById(R.id.day_picker)).setValue(day.get(Calendar.DAY_OF_MONTH));
        ((NumberPicker) picker.findViewById(R.id.hour_picker)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.minute_picker)).setValue(0);
        click(picker, R.id.tv_done);
        // The picker finishing shows the date was accepted and handed back.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void customRangeIsPickedAndAnEndBeforeTheStartRefused() {
        DevicePlaybackActivity playback = openFromMonitor(1001, R.id.lly_device_option_playback, DevicePlaybackActivity.class);
        GoogleMap map = mapOf((SupportMapFragment) playback.getSupportFragmentManager().findFragmentById(R.id.map_playback));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomSpeedTimeDialog);
        CustomSpeedTimeDialog range = (CustomSpeedTimeDialog) ShadowDialog.getLatestDialog();
        // This choice switches the dialog to a custom range with start and end fields.
        range.findViewById(R.id.speed_time4).performClick();
        range.findViewById(R.id.tv_start).performClick();
        pickYesterdayAt(9);
        range.findViewById(R.id.tv_end).performClick();
        pickYesterdayAt(8);
        range.findViewById(R.id.tv_done).performClick();
        // An end before the start is refused with a toast, and the dialog stays open so the end
        // can be picked again.
        assertEquals(app.getString(R.string.endTimeError), ShadowToast.getTextOfLatestToast());
        assertTrue(range.isShowing());

        // yesterday 9:00 to 23:00 holds two drives with an hour's stop between them
        range.findViewById(R.id.tv_end).performClick();
        pickYesterdayAt(23);
        range.findViewById(R.id.tv_done).performClick();
        waitFor(() -> markers(map, app.getString(R.string.startPosition)).size() == 1);
        assertEquals(1, markers(map, app.getString(R.string.stayTime)).size());
        // The one stop's title shows its length in hours.
        assertTrue(markers(map, app.getString(R.string.stayTime)).get(0).getTitle().contains("1h"));
    }

    /** A text of the list's row as the adapter draws it. */
    static String row(ListView list, int position, int id) {
        // A new row is built with a null convertView, so the text comes from the adapter even for
        // rows that are not laid out.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
