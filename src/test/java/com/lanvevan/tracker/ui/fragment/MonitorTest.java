/*
 * Checks the home after logging in as customer1, mostly its Monitor tab with the Google map of
 * device markers. openHome waits for the map and three device markers and sets home, monitor and
 * map. The device helpers tell device markers from POI markers by a numeric snippet. Tests cover
 * tab switching, markers moving after a refresh interval, the selected device panel, map tool
 * buttons, quick geofence, sharing, device screens, the expiry tip's supplier call, and approving
 * a web login by QR scan. Most tests pick a device with select, which clicks its marker and waits
 * for the device panel.
 */
package com.lanvevan.tracker.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.ui.Device.DeviceCmdActivity;
import com.lanvevan.tracker.ui.Device.DeviceDetailActivity;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.Device.DevicePlaybackActivity;
import com.lanvevan.tracker.ui.Device.DeviceTrackActivity;
import com.lanvevan.tracker.ui.Login.LoginConfirmActivity;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.views.dialog.CustomerSupplierDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The home and its Monitor tab, against the stand-in server. */
public class MonitorTest extends ScreenTestSupport {
    private MainBaiduActivity home;
    private MonitorFragment monitor;
    /**
     * Set by openHome once the getMapAsync callback has delivered the map.
     */
    private GoogleMap map;

    private void openHome() {
        home = loginToHome("customer1", "tracker1");
        monitor = (MonitorFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor);
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) monitor.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> found[0] = m);
        // The helper returns immediately, so both the map callback and the first load of three
        // device markers are waited for.
        waitFor(() -> found[0] != null && devices().size() == 3);
        map = found[0];
    }

    /** The device markers (POI markers carry no device id). */
    private List<Marker> devices() {
        List<Marker> list = new java.util.ArrayList<>();
        // Before openHome sets map, the map is fetched here through the monitor fragment; with
        // neither set, the list is empty.
        if (map != null || monitor != null) {
            GoogleMap m = map;
            if (m == null) {
                GoogleMap[] found = new GoogleMap[1];
                ((SupportMapFragment) monitor.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(x -> found[0] = x);
                // Idling runs the getMapAsync callback so found[0] is filled before it is read; if
                // it is still null the list stays empty.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                m = found[0];
            }
            if (m != null) {
                for (Marker marker : m.getMarkers()) {
                    // Only markers whose snippet is all digits, a device id, are kept; POI markers
                    // fail this test.
                    if (marker.getSnippet() != null && marker.getSnippet().matches("\\d+")) {
                        list.add(marker);
                    }
                }
            }
        }
        return list;
    }

    private Marker device(int id) {
        for (Marker marker : devices()) {
            // The id is compared as text with the snippet; with no match an AssertionError is
            // thrown.
            if (marker.getSnippet().equals(String.valueOf(id))) {
                return marker;
            }
        }
        throw new AssertionError("no marker for " + id);
    }

    private View view(int id) {
        return home.findViewById(id);
    }

    private void select(int deviceId) {
        map.performMarkerClick(device(deviceId));
        // The device panel becomes visible only after the click is handled, so it is waited for.
        waitFor(() -> view(R.id.device_option_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void homeOpensOnMonitorAmongFourTabs() {
        openHome();
        TabLayout tabs = home.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getTabCount());
        assertFalse(monitor.isHidden());
        tabs.getTabAt(3).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Selecting the fourth tab hides the Monitor fragment and shows Me; idling first lets the
        // switch take effect.
        assertTrue(monitor.isHidden());
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.fragment_me).isHidden());
    }

    @Test
    public void monitorShowsDevicesAndCountdownMovesThem() {
        openHome();
        LatLng before = device(1001).getPosition();
        LatLng parked = device(1002).getPosition();
        // The refresh interval is stored in seconds, so it is turned into milliseconds plus 2.5 s
        // spare; an interval of 10 gives 12500 ms.
        idleFor(SettingsUtil.getMonitorInterval(new ShareData(app)) * 1000L + 2500);
        waitFor(() -> !device(1001).getPosition().equals(before));
        // Device 1002 keeps its position, so only the moving device changes on refresh.
        assertEquals(parked, device(1002).getPosition());
    }

    @Test
    public void selectDeviceShowsInfoAddressAndNeighbours() {
        openHome();
        select(1001);
        assertTrue(device(1001).isInfoWindowShown());
        assertTrue(device(1001).getTitle().contains("Van 01"));
        // The address fills in later than the panel, so its text is waited for.
        waitFor(() -> ((TextView) view(R.id.tv_address)).getText().toString().contains("Amsterdam"));
        assertEquals(View.VISIBLE, view(R.id.iv_command).getVisibility());

        // device_right moves the selection to the next device: the first marker's info window
        // closes and exactly one other opens.
        click(home, R.id.device_right);
        waitFor(() -> !device(1001).isInfoWindowShown());
        assertEquals(1, devices().stream().filter(Marker::isInfoWindowShown).count());

        select(1001);
        waitFor(() -> view(R.id.lly_header).getVisibility() == View.VISIBLE);
        click(home, R.id.iv_header);
        Intent picture = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), picture.getComponent().getClassName());
        // The full-size image screen receives a non-empty picture path.
        assertTrue(picture.getStringExtra("path").length() > 0);

        // Closing the info window ends the selection, hiding the panel and the device-only
        // buttons.
        device(1001).hideInfoWindow();
        waitFor(() -> view(R.id.device_option_view).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.iv_command).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_navigation).getVisibility());
    }

    @Test
    public void mapTools() {
        openHome();
        click(home, R.id.map_jiaotong_iv);
        assertTrue(map.isTrafficEnabled());
        click(home, R.id.map_weixing_iv);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        float zoom = map.getCameraPosition().zoom;
        click(home, R.id.map_zoom_up_iv);
        // The zoom button raises the camera zoom by one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        // The POI state is read before the click because the button toggles it: shown before means
        // 3 markers after, hidden means 5.
        boolean poiShown = view(R.id.iv_poi).isSelected();
        click(home, R.id.iv_poi);
        waitFor(() -> map.getMarkers().size() == (poiShown ? 3 : 5));
        click(home, R.id.iv_label);
        // The label toggle is saved in settings to match the button's selected state.
        assertEquals(view(R.id.iv_label).isSelected(), SettingsUtil.isShowLabelOnMap(new ShareData(app)));

        // Granting location permission and setting a last known GPS fix lets the location button
        // move the camera to 52.0, 5.0.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(52.0);
        here.setLongitude(5.0);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation("gps", here);
        click(home, R.id.map_location_iv);
        waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - 52.0) < 1e-6);
    }

    @Test
    public void quickGeofenceAroundSelectedDevice() {
        openHome();
        select(1001);
        click(home, R.id.map_quick_geofence_iv);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The geofence is created only after the positive button of the confirm dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareLocationCopiesLink() {
        openHome();
        select(1001);
        click(home, R.id.map_share_iv);
        ShareLocationFragment share = (ShareLocationFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_share_location);
        assertNotNull(share);
        // The 12 h button picks the share length before confirming.
        share.getView().findViewById(R.id.btn_12h).performClick();
        share.getView().findViewById(R.id.btn_confirm).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> clipboard.getPrimaryClip() != null);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("/share/"));
    }

    @Test
    public void deviceOptionsOpenDeviceScreens() {
        openHome();
        select(1002);
        int[] options = {R.id.lly_device_option_detail, R.id.lly_device_option_track,
                R.id.lly_device_option_playback, R.id.lly_device_option_command, R.id.lly_device_option_more};
        Class<?>[] screens = {DeviceDetailActivity.class, DeviceTrackActivity.class,
                DevicePlaybackActivity.class, DeviceCmdActivity.class, DeviceFunctionsActivity.class};
        for (int i = 0; i < options.length; i++) {
            click(home, options[i]);
            Intent screen = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            // Each device screen receives the selected device's id, 1002.
            assertEquals(1002, screen.getIntExtra("deviceid", 0));
        }
    }

    @Test
    public void expiryTipCallsSupplier() {
        openHome();
        select(1002);
        waitFor(() -> view(R.id.lly_expiretips).getVisibility() == View.VISIBLE);
        // Only the presence of 7 in the tip text is checked.
        assertTrue(((TextView) view(R.id.tv_expiretips)).getText().toString().contains("7"));
        click(home, R.id.lly_expiretips);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomerSupplierDialog);
        CustomerSupplierDialog supplier = (CustomerSupplierDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(supplier.getWindow().getDecorView()).contains("North Fleet Supply"));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // call() is invoked directly instead of through the dialog; with CALL_PHONE granted it
        // starts a direct call, not the dialer.
        monitor.call();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550200", call.getDataString());
    }

    @Test
    public void scanQrCodeApprovesWebLogin() {
        openHome();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(home, R.id.tabs_scan);
        // The scan is started for a result, and its intent is kept so the scanned text can be
        // returned to it.
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        // Takes the scan's own start out of the started-activity queue so it is not left there.
        shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The server issues the ticket, so its states can be read back after each step.
        String qr = server.newQrTicket();
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        LoginConfirmActivity confirm = next(LoginConfirmActivity.class);
        // Opening the confirm screen alone marks the ticket scanned; only the button below
        // confirms it.
        assertEquals("scanned", server.qrTicketState(qr));
        click(confirm, R.id.btn_confirm_login);
        waitFor(confirm::isFinishing);
        assertEquals("confirmed", server.qrTicketState(qr));
        assertNotEquals(null, confirm);
    }
}
