/*
 * Tests the home of a device account and its four tabs with Robolectric: tracking, playback,
 * detail and settings. Some tests reach the home by logging in through the login screen. Others
 * build MainDeviceActivity again from what that login stored. Maps inside the tab fragments are
 * fetched through mapOf, and markers are picked out by title prefix. Before each test the default
 * time zone is moved so the phone's hour is 16, and it is put back after. Timed work such as
 * tracking polls and playback ticks is driven by idling the main looper and, for playback, by
 * letting wall-clock time pass.
 */
package com.lanvevan.tracker.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.common.ShareDataUser;
import com.lanvevan.tracker.ui.Device.AlarmActivity;
import com.lanvevan.tracker.ui.Device.DeviceCmdActivity;
import com.lanvevan.tracker.ui.Device.DeviceCommandHistoryActivity;
import com.lanvevan.tracker.ui.Device.DeviceEditActivity;
import com.lanvevan.tracker.ui.Device.DeviceServerInfoActivity;
import com.lanvevan.tracker.ui.Device.EfenceListActivity;
import com.lanvevan.tracker.ui.Login.ChangePwActivity;
import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.customer.SettingsActivity;
import com.lanvevan.tracker.ui.fragment.PlayBackFragment;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomArmDialog;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomSpeedTimeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The home of a device account (bike04, device 1004) and its four tabs. */
public class DeviceHomeTest extends ScreenTestSupport {

    /** Logs in with the device account's name, as a person does, and reaches its home. */
    private MainDeviceActivity openHome() {
        LoginActivity login = startToLogin();
        // The login screen is fresh here, so one click ticks the agree box.
        click(login, R.id.iv_checker_agree);
        type(login, R.id.login_et_username, "bike04");
        type(login, R.id.login_et_pw, "234595");
        click(login, R.id.tv_done);
        return next(MainDeviceActivity.class);
    }

    private static void tab(MainDeviceActivity home, int index) {
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(index).select();
        // Running the main looper's pending tasks lets the tab switch and fragment show take
        // effect before any check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GoogleMap mapOf(MainDeviceActivity home, int tabId, int mapId) {
        // The map fragment lives inside the tab's fragment, so it is found through that fragment's
        // child manager.
        SupportMapFragment fragment = (SupportMapFragment) home.getSupportFragmentManager().findFragmentById(tabId)
                .getChildFragmentManager().findFragmentById(mapId);
        GoogleMap[] found = new GoogleMap[1];
        // The map comes through a callback, so it is held in an array and waited for.
        fragment.getMapAsync(m -> found[0] = m);
        waitFor(() -> found[0] != null);
        return found[0];
    }

    /** The markers whose info starts with the text. */
    private static List<Marker> markers(GoogleMap map, String titleStart) {
        List<Marker> list = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            // Markers without a title are skipped; the prefix, such as the status or stay string,
            // picks out one kind of marker.
            if (m.getTitle() != null && m.getTitle().startsWith(titleStart)) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * The default zone found before the test, put back after it.
     */
    private TimeZone phoneZone;

    /** Afternoon on the phone (16:00 to 17:00), so that "today" holds the bike's rides of the last hours. */
    @Before
    public void afternoon() {
        phoneZone = TimeZone.getDefault();
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // The offset makes the local hour 16: for UTC hour 10, (16 - 10 + 36) % 24 - 12 = 6, and
        // 10 + 6 = 16; for hour 2 it gives -10, and 2 - 10 = -8, which is 16 the day before.
        // Adding 36 keeps the dividend positive, and subtracting 12 keeps the offset between -12
        // and +11.
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours((16 - utcHour + 36) % 24 - 12)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(phoneZone);
    }

    @Test
    public void homeOpensOnTrackingThatFollowsTheDevice() {
        MainDeviceActivity home = openHome();
        TabLayout tabs = home.findViewById(R.id.tablayout);
        assertEquals(4, tabs.getTabCount());
        // Tracking shows first, while playback is hidden.
        assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.fragment_tracking).isHidden());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_playback).isHidden());

        GoogleMap map = mapOf(home, R.id.fragment_tracking, R.id.map1);
        String status = app.getString(R.string.status);
        // The device marker's title starts with the status string and carries 76%.
        waitFor(() -> markers(map, status).size() == 1);
        Marker bike = markers(map, status).get(0);
        assertTrue(bike.getTitle().contains("76%"));
        waitFor(() -> text(home, R.id.tv_address).contains("Amsterdam"));

        // each poll moves the bike along its ride and draws the way it went
        LatLng before = bike.getPosition();
        // Waiting one tracking interval, given in seconds and so multiplied by 1000, plus 1.5 s
        // lets one poll run; an interval of 10 would mean 11500 ms.
        idleFor(SettingsUtil.getTrackingInterval(new ShareData(app)) * 1000L + 1500);
        // After the poll the marker has moved and one polyline joins the two positions.
        waitFor(() -> !bike.getPosition().equals(before) && map.getPolylines().size() == 1);
        // "Refresh" polls at once
        LatLng second = bike.getPosition();
        click(home, R.id.tabs_right);
        // The refresh adds a second polyline for the next leg.
        waitFor(() -> !bike.getPosition().equals(second) && map.getPolylines().size() == 2);
    }

    @Test
    public void refreshBeforeTheDeviceHasComeWaitsForIt() throws InterruptedException {
        // The first home is closed, so the next one is built only from what that login stored.
        openHome().finish();
        // the home's answer for its device has not come: the server does not find it this time
        ShareDataUser saved = new ShareDataUser(app);
        // An id the server does not know makes the home's device lookup fail.
        saved.setLong("deviceid", 9999);
        // Counting toasts before setup lets the failure toast be told apart from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        ActivityController<MainDeviceActivity> controller = Robolectric.buildActivity(MainDeviceActivity.class).setup();
        MainDeviceActivity home = controller.get();
        GoogleMap map = mapOf(home, R.id.fragment_tracking, R.id.map1);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        click(home, R.id.tabs_right);
        // Sleeping 20 ms and idling the looper 25 times, about half a second, gives a refresh's
        // answer time to arrive.
        for (int i = 0; i < 25; i++) {   // time for an answer to a refresh
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // it comes when the home shows again
        saved.setLong("deviceid", 1004);
        // Cycling the activity through pause, stop, restart, start and resume makes it show again,
        // this time with the id restored to 1004.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> markers(map, app.getString(R.string.status)).size() == 1);
    }

    /** Lets the playback run until the condition holds (its ticks wait on the looper and the wall clock). */
    private static void playUntil(BooleanSupplier condition) {
        // Gives up after 20 s, reporting the last toast to show why the playback stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idleFor(20);
        }
    }

    @Test
    public void playbackTabPlaysTodayToTheEnd() {
        MainDeviceActivity home = openHome();
        tab(home, 1);
        // the range dialog opens when the tab first shows; today is chosen
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomSpeedTimeDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        GoogleMap map = mapOf(home, R.id.fragment_playback, R.id.map);
        // the two rides, with the stop between them
        waitFor(() -> markers(map, app.getString(R.string.stay)).size() == 1);
        // Each ride is drawn as at least one polyline.
        assertTrue(map.getPolylines().size() >= 2);

        // the fastest speed, then it plays to the end and sums up
        click(home, R.id.tabs_right1);
        ListView speeds = home.findViewById(R.id.speed_listview);
        // The item at position 4, with id 4, is chosen, and the speed panel closes after the
        // choice.
        speeds.performItemClick(null, 4, 4);
        assertEquals(View.GONE, home.findViewById(R.id.speed_rly).getVisibility());
        String played = app.getString(R.string.gpsTime);
        // The gpsTime-titled marker follows the played point; once it appears and then moves, play
        // has started.
        playUntil(() -> markers(map, played).size() == 1);
        LatLng first = markers(map, played).get(0).getPosition();
        playUntil(() -> !markers(map, played).get(0).getPosition().equals(first));
        playUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        // The summary is found by searching the end dialog's view tree for the mileage label.
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
                .contains(app.getString(R.string.mileage)));
        // Play/pause is no longer selected once the end is reached.
        assertFalse(home.findViewById(R.id.play_pause).isSelected());
    }

    @Test
    public void detailTabShowsCopiesCallsAndEditsTheDevice() {
        MainDeviceActivity home = openHome();
        tab(home, 2);
        // The detail loads asynchronously, so it is awaited on the IMEI before the name and ICCID
        // are read.
        waitFor(() -> text(home, R.id.message_device_imei_tv).equals("358899051234595"));
        assertEquals("Bike 04", text(home, R.id.message_device_name_tv));
        assertEquals("8931440000000010045", text(home, R.id.device_iccid_tv));

        // Tapping the IMEI row copies the IMEI to the clipboard.
        click(home, R.id.message_imei);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("358899051234595", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted, the SIM row starts a call whose data is the SIM's number as a
        // tel: URI.
        click(home, R.id.message_sim);
        assertEquals("tel:+31612345004", shadowOf(app).getNextStartedActivity().getDataString());
        // The arm row opens the alarm screen.
        click(home, R.id.message_arm);
        next(AlarmActivity.class);

        // edit: the server keeps the new name and the detail shows it when the home shows again
        click(home, R.id.tabs_right_tv);
        DeviceEditActivity edit = next(DeviceEditActivity.class);
        assertEquals("Bike 04", text(edit, R.id.et_device_name));
        type(edit, R.id.et_device_name, "Bike 04 Red");
        click(edit, R.id.tabs_right_tv);
        waitFor(edit::isFinishing);
        // Bringing the home back into view makes the detail read the device again.
        backTo(home);
        waitFor(() -> text(home, R.id.message_device_name_tv).equals("Bike 04 Red"));
    }

    private static SwitchView switchOf(Activity home, int id) {
        return home.findViewById(id);
    }

    @Test
    public void settingsTabSavesSwitchesOpensItsScreensAndLogsOut() {
        MainDeviceActivity home = openHome();
        tab(home, 3);
        waitFor(() -> text(home, R.id.message_device_name_tv).equals("Bike 04"));
        // The settings tab reads from the server that overspeed is on at 40 KM/h and the ACC-on
        // alarm is off.
        assertTrue(switchOf(home, R.id.switch_view).isOpened());
        assertEquals("40KM/h", text(home, R.id.over_tv));
        assertFalse(switchOf(home, R.id.accon_switch_view).isOpened());

        // overspeed off, then on with a new limit, and the ACC-on alarm on: a home started afresh
        // reads them back from the server
        click(home, R.id.switch_view);
        // Each switch change sends one save request, counted on the server.
        waitFor(() -> server.requests("saveOverspeedAlarmInfo").size() == 1);
        click(home, R.id.switch_view);
        // Turning overspeed back on asks for a limit in a CustomArmDialog, here 55.
        CustomArmDialog limit = (CustomArmDialog) ShadowDialog.getLatestDialog();
        ((TextView) limit.findViewById(R.id.et_content)).setText("55");
        limit.findViewById(R.id.tv_done).performClick();
        waitFor(() -> server.requests("saveOverspeedAlarmInfo").size() == 2);
        click(home, R.id.accon_switch_view);
        waitFor(() -> server.requests("editAccSwitch").size() == 1);
        // A second home built from the same stored login reads the settings afresh; it is torn
        // down before the first home is used again.
        ActivityController<MainDeviceActivity> again = Robolectric.buildActivity(MainDeviceActivity.class).setup();
        tab(again.get(), 3);
        waitFor(() -> switchOf(again.get(), R.id.accon_switch_view).isOpened());
        assertTrue(switchOf(again.get(), R.id.switch_view).isOpened());
        assertEquals("55KM/h", text(again.get(), R.id.over_tv));
        // The ACC-off alarm was not touched and stays off.
        assertFalse(switchOf(again.get(), R.id.accoff_switch_view).isOpened());
        again.pause().stop().destroy();

        // its rows open their screens
        click(home, R.id.my_sever);
        next(DeviceServerInfoActivity.class);
        click(home, R.id.settings);
        next(SettingsActivity.class);
        click(home, R.id.change_pw);
        next(ChangePwActivity.class);
        click(home, R.id.cmd_rly);
        // The command screen is handed the device id, and the command history the IMEI, through
        // intent extras.
        assertEquals(1004, next(DeviceCmdActivity.class).getIntent().getIntExtra("deviceid", 0));
        click(home, R.id.rly_cmdhistory);
        assertEquals("358899051234595", next(DeviceCommandHistoryActivity.class).getIntent().getStringExtra("imei"));
        click(home, R.id.dzwl);
        next(EfenceListActivity.class);

        // log out: back to the login, the session ended
        click(home, R.id.exit);
        LoginActivity login = next(LoginActivity.class);
        assertTrue(home.isFinishing());
        // With a default of true, this passes only if the login screen was started with isCanBack
        // explicitly false.
        assertFalse(login.getIntent().getBooleanExtra("isCanBack", true));
        // The server's session for bike04 ends, which is awaited since the logout request
        // completes asynchronously.
        waitFor(() -> !server.isLoggedIn("bike04"));
    }

    @Test
    public void logOutWorksBeforeTheDeviceHasLoaded() {
        LoginActivity login = startToLogin();
        click(login, R.id.iv_checker_agree);
        // The IMEI is typed as the account name and also reaches a device home.
        type(login, R.id.login_et_username, "358899051234595");
        type(login, R.id.login_et_pw, "234595");
        click(login, R.id.tv_done);
        waitFor(login::isFinishing);
        // the network goes away: the home cannot load the device
        server.stop();
        MainDeviceActivity home = next(MainDeviceActivity.class);
        // The failed device load shows the network error toast.
        waitFor(() -> app.getString(R.string.netError).equals(ShadowToast.getTextOfLatestToast()));
        tab(home, 3);
        // Logging out from the settings tab still finishes the home and opens the login, although
        // no device ever loaded.
        click(home, R.id.exit);
        next(LoginActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void playbackTakesTheDeviceBeforeItsMapIsReady() {
        openHome().finish();
        // a home whose maps have not loaded yet (the real map loads its tiles first) gets the device
        ActivityController<MainDeviceActivity> controller = Robolectric.buildActivity(MainDeviceActivity.class).create();
        // The playback fragment is reached while the activity is only created, so its map is not
        // ready yet.
        PlayBackFragment playback = (PlayBackFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_playback);
        // The entry carries only a code, the device id and a position, parsed with Gson.
        com.lanvevan.tracker.model.DeviceAndGpsoneEntry entry = new com.google.gson.Gson().fromJson(
                "{\"code\":0,\"record\":{\"deviceid\":1004,\"lat\":52.358,\"lng\":4.8686}}",
                com.lanvevan.tracker.model.DeviceAndGpsoneEntry.class);
        playback.setDeviceEntry(entry);
        controller.start().resume().visible();
        GoogleMap map = mapOf(controller.get(), R.id.fragment_playback, R.id.map);
        // The camera centred on the given latitude shows that the entry handed over early was kept
        // and applied once the map was ready.
        assertEquals(52.358, map.getCameraPosition().target.latitude, 1e-6);
    }
}
