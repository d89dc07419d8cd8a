/*
 * Drives the settings, alarm type, language, map theme, downloaded files and POI screens reached
 * from Me, checking both what they show and what the server stores for the account. Most settings
 * are picked in dialogs: choose taps a row, an option and Done, and waitAnswered holds the test
 * until the save request's waiting dialog is gone, so each change is stored before the next
 * begins. Language and map theme changes end the process; expectRestart catches that exit and
 * restarted replays the launch that follows. The file tests write files straight into the app's
 * download folder, and the POI tests move the map camera, since a POI is saved at the map's
 * centre.
 */
package com.lanvevan.tracker.ui.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapColorScheme;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.common.WelcomeActivity;
import com.lanvevan.tracker.ui.fragment.MonitorFragment;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.WaitingDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Settings, downloaded files and POIs, from Me, against the stand-in server. */
public class SettingsTest extends ScreenTestSupport {
    /**
     * Flipped once each in the first test: before it, POI address reads off and IMEI login on;
     * after it, engine idle, POI address and command read on and IMEI login off.
     */
    private static final int[] SWITCHES = {R.id.engineidle_switch_view, R.id.poi_address_switch_view,
            R.id.command_switch_view, R.id.imei_login_switch_view};
    /**
     * The home each test logs into; showMe and openSettings act on it.
     */
    private MainBaiduActivity home;

    private void showMe() {
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        // A short idle lets the Me fragment show after the tab switch.
        idleFor(100);
    }

    /** Me, then its settings row (or General's, where Me hands settings on to General). */
    private SettingsActivity openSettings() {
        showMe();
        View row = home.findViewById(R.id.settings_rly);
        // The settings row sits on Me for some accounts and under General for others; whichever is
        // shown is used, and a missing view counts as not shown.
        if (row != null && row.isShown()) {
            click(home, R.id.settings_rly);
        } else {
            click(home, R.id.rly_general);
            click(next(GeneralActivity.class), R.id.settings_rly);
        }
        SettingsActivity settings = next(SettingsActivity.class);
        // Settings loads its values from the server behind a waiting dialog.
        waitAnswered();
        return settings;
    }

    /** Waits until the screen's request is answered (its waiting box closes). */
    private static void waitAnswered() {
        // Done once the latest dialog is not a showing WaitingDialog, so it returns at once if no
        // request was made.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof WaitingDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is closed, which catches a tap that opened no dialog.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the setting's row, the option in its dialog and Done. */
    private static void choose(Activity screen, int rowId, int optionId) {
        click(screen, rowId);
        Dialog dialog = dialog();
        dialog.findViewById(optionId).performClick();
        dialog.findViewById(R.id.tv_done).performClick();
        waitAnswered();
    }

    /** As choose, for the dialogs whose options are rows of text. */
    private static void choose(Activity screen, int rowId, String option) {
        click(screen, rowId);
        Dialog dialog = dialog();
        ViewGroup options = dialog.findViewById(R.id.content_view);
        // Every child whose title equals the option is clicked; with no match nothing is, and Done
        // keeps the old value.
        for (int i = 0; i < options.getChildCount(); i++) {
            View child = options.getChildAt(i);
            if (option.equals(((TextView) child.findViewById(R.id.tv_option_title)).getText().toString())) {
                child.performClick();
            }
        }
        dialog.findViewById(R.id.tv_done).performClick();
        waitAnswered();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean opened(Activity screen, int id) {
        return ((SwitchView) screen.findViewById(id)).isOpened();
    }

    /** The rows of a list screen as a person sees them. */
    private static List<String> rows(ListView list) {
        // Idle first so the list has laid out its rows; only laid-out children are read.
        idleFor(100);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's visible texts are joined by single spaces, e.g. name and remark give Fuel
            // stop Diesel.
            texts.add(String.join(" ", visibleTexts(list.getChildAt(i))));
        }
        return texts;
    }

    /** The position of the row showing the text. */
    private static int rowOf(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " is not in " + rows);
    }

    private static void tapRow(ListView list, int position) {
        idleFor(100);
        // The item id is taken from the adapter so click listeners that read it get the real id.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static void longPressRow(ListView list, int position) {
        idleFor(100);
        list.getChildAt(position).performLongClick();
    }

    /** Runs what restarts the app, which ends the process with System.exit: here it stops there. */
    private static void expectRestart(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        // Every permission check passes so the test runs on, but an exit throws, which unwinds the
        // action at System.exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            // Reaching this line means the action never tried to exit.
            fail("the app did not restart");
        } catch (SecurityException expected) {
            // The exit must come together with a kill of the app's own process.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // The earlier manager goes back in every case, so later code may exit normally.
            System.setSecurityManager(old);
        }
    }

    /** After a restart: the launcher logs the saved account in again. */
    private MainBaiduActivity restarted() {
        Intent start = shadowOf(app).getNextStartedActivity();
        // The restart relaunches the welcome screen on a cleared task.
        assertEquals(WelcomeActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The launch is replayed with the same intent; a second of idling lets the saved account
        // log in before the home is taken.
        org.robolectric.Robolectric.buildActivity(WelcomeActivity.class, start).setup();
        idleFor(1000);
        return next(MainBaiduActivity.class);
    }

    @Test
    public void settingsChangeShowAndSurviveAReopen() {
        home = loginToHome("customer1", "tracker1");
        SettingsActivity settings = openSettings();
        // The account's values before any change.
        assertEquals("Kilometres", text(settings, R.id.tv_mileageunit));
        assertFalse(opened(settings, R.id.poi_address_switch_view));
        assertTrue(opened(settings, R.id.imei_login_switch_view));

        // Each change is saved by its own request before the next; the screen and the server are
        // both checked afterwards.
        choose(settings, R.id.rly_mileage_unit, R.id.rly_dialog_mile);
        choose(settings, R.id.rly_pressure_unit, R.id.rly_dialog_kpa);
        choose(settings, R.id.rly_temperature_unit, R.id.rly_dialog_fahrenheit);
        choose(settings, R.id.rly_volume_unit, R.id.rly_dialog_ukgallon);
        choose(settings, R.id.rly_date_format, R.id.date_format_rly2);
        choose(settings, R.id.rly_refresh_monitor, "30 s");
        choose(settings, R.id.rly_refresh_tracking, "2 min");
        choose(settings, R.id.rly_driftfilter, "10 km/h");
        for (int id : SWITCHES) {
            click(settings, id);
            waitAnswered();
        }

        // the time zone screen, and back to settings, which shows what is stored
        click(settings, R.id.rly_timezone_setting);
        // Pausing settings here and resuming it once the time zone screen has closed gives it the
        // lifecycle a phone would, so its resume shows the new zone.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        TimezoneSettingActivity timezones = next(TimezoneSettingActivity.class);
        ListView zones = timezones.findViewById(R.id.listview);
        int india = 0;
        // The adapter's items are the zone names, so the index is found by comparing strings.
        while (!"GMT+05:30".equals(zones.getItemAtPosition(india))) {
            india++;
        }
        // Scrolling to the row lays it out so tapRow can reach it.
        zones.setSelection(india);
        tapRow(zones, india - zones.getFirstVisiblePosition());
        waitFor(timezones::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);

        // The second date format shows dates as dd-MM-yyyy, so today's date is expected in that
        // form.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
        String[] shown = {"Miles", "Kilopascal", "Fahrenheit", "UK gallons", today, "30s", "2min", "10KM/H", "GMT+05:30"};
        int[] valueIds = {R.id.tv_mileageunit, R.id.tv_pressureunit, R.id.tv_temperatureunit, R.id.tv_volumeunit,
                R.id.tv_date_format, R.id.tv_refreshmonitorinterval, R.id.tv_refreshtrackinterval,
                R.id.tv_gpsdriftthreshold, R.id.tv_timezone};
        // Pass 0 checks the open screen; pass 1 checks a fresh one opened from Me, so the values
        // must come back from storage.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < valueIds.length; i++) {
                assertEquals(shown[i], text(settings, valueIds[i]).trim());
            }
            assertTrue(opened(settings, R.id.engineidle_switch_view));
            assertTrue(opened(settings, R.id.poi_address_switch_view));
            assertTrue(opened(settings, R.id.command_switch_view));
            assertFalse(opened(settings, R.id.imei_login_switch_view));
            // re-opened from Me: the values come back
            settings.finish();
            settings = openSettings();
        }

        JsonObject account = server.account("customer1");
        JsonObject kept = account.getAsJsonObject("settings");
        // Expected stored values, paired by index with the keys below.
        int[] values = {2, 3, 2, 3, 2, 1, 1, 1, 0};
        String[] keys = {"distance", "pressure", "temperature", "capacity", "datetimeformat", "accidle",
                "addressusepoi", "cmdneeddydpwd", "enableimeilogin"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], kept.get(keys[i]).getAsInt());
        }
        // GMT+05:30 is stored in minutes: 5 × 60 + 30 = 330.
        assertEquals(330, account.get("timezone").getAsInt());
    }

    @Test
    public void alarmTypesSaveAndLanguageRestartsTheApp() {
        home = loginToHome("customer1", "tracker1");
        SettingsActivity settings = openSettings();
        click(settings, R.id.armsetting_rly);
        ArmSettingActivity alarms = next(ArmSettingActivity.class);
        waitAnswered();
        ListView types = alarms.findViewById(R.id.listview);
        assertEquals(8, types.getCount());
        assertTrue(rows(types).get(1).contains("Vibration"));
        tapRow(types, 1);
        tapRow(types, 7);
        click(alarms, R.id.tabs_right_tv);
        waitFor(alarms::isFinishing);
        // Tapping rows 1 and 7 turns those two types off; the server keeps them as alarmoff.
        assertEquals("[2,11]", server.account("customer1").get("alarmoff").toString());

        click(settings, R.id.armsetting_rly);
        alarms = next(ArmSettingActivity.class);
        waitAnswered();
        types = alarms.findViewById(R.id.listview);
        idleFor(100);
        // Reopened, row 1 is unselected and row 2, untouched, stays selected.
        assertFalse(types.getChildAt(1).findViewById(R.id.tv_option_title).isSelected());
        assertTrue(types.getChildAt(2).findViewById(R.id.tv_option_title).isSelected());

        click(settings, R.id.language_setting_rly);
        LanguageSettingActivity languages = next(LanguageSettingActivity.class);
        ListView list = languages.findViewById(R.id.listview);
        assertEquals(List.of("Same as the phone", "English"), rows(list));
        assertTrue(list.getChildAt(0).findViewById(R.id.tv_option_title).isSelected());
        // Picking English saves the locale, then restarts the app.
        expectRestart(() -> tapRow(list, 1));
        // The chosen language is kept as the app's locale through AppCompatDelegate.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags());

        home = restarted();
        settings = openSettings();
        click(settings, R.id.language_setting_rly);
        languages = next(LanguageSettingActivity.class);
        // After the restart, English in row 1 is the selected language.
        assertTrue(((ListView) languages.findViewById(R.id.listview)).getChildAt(1)
                .findViewById(R.id.tv_option_title).isSelected());
    }

    @Test
    public void mapThemeRestartsTheAppWithTheNewTheme() {
        home = loginToHome("customer1", "tracker1");
        SettingsActivity settings = openSettings();
        assertEquals("Same as the phone", text(settings, R.id.tv_map_theme));
        click(settings, R.id.rly_map_theme);
        Dialog dialog = dialog();
        dialog.findViewById(R.id.rly_dark_theme).performClick();
        // Done with a new theme restarts the app.
        expectRestart(() -> dialog.findViewById(R.id.tv_done).performClick());

        home = restarted();
        MonitorFragment monitor = (MonitorFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) monitor.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The monitor's map after the restart uses the dark colour scheme.
        waitFor(() -> map[0] != null && map[0].getMapColorScheme() == MapColorScheme.DARK);
        assertEquals("Dark", text(openSettings(), R.id.tv_map_theme));
    }

    private static File downloaded(String name, int size) throws IOException {
        File file = new File(GpsApplication.downloadFilePath, name);
        // Zero-filled files of the given size; the list only uses their names.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void downloadedFilesListSelectAndDelete() throws IOException {
        home = loginToHome("customer1", "tracker1");
        File[] files = {downloaded("Trips_Van01_May.xlsx", 2048), downloaded("Alarms_May.pdf", 4096),
                downloaded("Mileage_April.xlsx", 1024)};
        click(openSettings(), R.id.rly_clearfiles);
        DownloadFileListActivity screen = next(DownloadFileListActivity.class);
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(3, list.getCount());
        // The no-data text is hidden while files exist.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_nodata).getVisibility());

        tapRow(list, rowOf(list, "Alarms_May.pdf"));
        // A tap selects the row, and the delete button counts the selection.
        assertEquals("Delete(1)", text(screen, R.id.tv_delete));
        click(screen, R.id.rly_delete);
        assertFalse(files[1].exists());
        assertEquals(2, list.getCount());

        longPressRow(list, rowOf(list, "Mileage_April.xlsx"));
        // A long press deletes one file after its confirmation.
        dialog().findViewById(R.id.tv_done).performClick();
        assertFalse(files[2].exists());
        assertEquals(1, list.getCount());

        click(screen, R.id.tv_selectall);
        // Select all counts the one file left.
        assertEquals("Delete(1)", text(screen, R.id.tv_delete));
        click(screen, R.id.tv_delete);
        // With the folder empty, the screen shows its no-data text and hides the operation bar.
        assertEquals(0, new File(GpsApplication.downloadFilePath).list().length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_nodata).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rly_operation).getVisibility());
    }

    /** A phone without the photo picker asks for the storage permission before it lists the files. */
    @Test
    public void downloadedFilesAskForStorageFirstThenList() throws IOException {
        home = loginToHome("customer1", "tracker1");
        downloaded("Trips_Van01_May.xlsx", 2048);
        SettingsActivity settings = openSettings();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 29 only while the screen starts, so its permission check takes the
        // storage path; finally restores the real value even if the start fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        DownloadFileListActivity screen;
        try {
            click(settings, R.id.rly_clearfiles);
            screen = next(DownloadFileListActivity.class);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // the first time, no explanation is due: the system asks
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
        // The screen asks with request code 3, which the result call below repeats.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the system's answer is delivered by hand, and the screen then lists its
        // one file.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, ((ListView) screen.findViewById(R.id.listview)).getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_nodata).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rly_operation).getVisibility());
    }

    private GoogleMap mapOf(PoiDetialActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Pans the map, taps Save and fills the POI form. */
    private void savePoi(PoiDetialActivity screen, LatLng place, String name, int typeCell, String remark) {
        // The POI is saved at the map's centre, so moving the camera sets its place.
        mapOf(screen).moveCamera(CameraUpdateFactory.newLatLng(place));
        click(screen, R.id.tv_setting);
        Dialog form = dialog();
        ((TextView) form.findViewById(R.id.et_name)).setText(name);
        form.findViewById(typeCell).performClick();
        ((TextView) form.findViewById(R.id.et_remark)).setText(remark);
        form.findViewById(R.id.tv_done).performClick();
        // A saved POI closes the screen and toasts.
        waitFor(screen::isFinishing);
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
    }

    private PoiListActivity openPois() {
        showMe();
        click(home, R.id.rly_poi);
        PoiListActivity pois = next(PoiListActivity.class);
        waitAnswered();
        return pois;
    }

    private JsonObject serverPoi(String name) {
        // Gives null when no POI has the name, which the delete check relies on.
        return server.poisOf(10).stream().filter(p -> p.get("poiname").getAsString().equals(name)).findFirst().orElse(null);
    }

    @Test
    public void poiAddedOnTheMapEditedListedAndDeleted() {
        home = loginToHome("customer1", "tracker1");
        PoiListActivity pois = openPois();
        ListView list = pois.findViewById(R.id.listview);
        // Each row joins the POI's name and remark.
        assertEquals(List.of("Depot West Main depot", "Client office Deliveries 8-17h"), rows(list));

        // add: the map opens on the device that reported last, the place is the map's centre
        click(pois, R.id.tabs_right_tv);
        PoiDetialActivity detail = next(PoiDetialActivity.class);
        assertEquals(app.getString(R.string.stringnew), text(detail, R.id.tabs_title));
        CustomerDeviceAdnGpsEntry.RecordBean.DataBean device = (CustomerDeviceAdnGpsEntry.RecordBean.DataBean)
                detail.getIntent().getSerializableExtra("deviceLocation");
        assertEquals("Van 01", device.getDevicename());
        // A new POI's map centres on the device passed as deviceLocation.
        assertEquals(new LatLng(device.getLat(), device.getLng()), mapOf(detail).getCameraPosition().target);
        savePoi(detail, new LatLng(52.361234, 4.881234), "Fuel stop", R.id.lly_poi_oil, "Diesel");
        JsonObject added = serverPoi("Fuel stop");
        assertEquals(52.361234, added.get("lat").getAsDouble(), 1e-9);
        assertEquals(4.881234, added.get("lng").getAsDouble(), 1e-9);
        // The oil cell saves icon 4; the parking cell below saves 6.
        assertEquals(4, added.get("icon").getAsInt());

        // listed, then edited: the form comes filled in, the map opens on the POI
        pois = openPois();
        list = pois.findViewById(R.id.listview);
        assertEquals("Fuel stop Diesel", rows(list).get(2));
        tapRow(list, rowOf(list, "Fuel stop"));
        detail = next(PoiDetialActivity.class);
        assertEquals("Fuel stop", text(detail, R.id.tabs_title));
        assertEquals(52.361234, mapOf(detail).getCameraPosition().target.latitude, 1e-6);
        click(detail, R.id.tv_setting);
        assertEquals("Fuel stop", ((TextView) dialog().findViewById(R.id.et_name)).getText().toString());
        assertTrue(dialog().findViewById(R.id.lly_poi_oil).isSelected());
        // Cancel closes the form unsaved so savePoi can open it afresh.
        dialog().findViewById(R.id.tv_undone).performClick();
        savePoi(detail, new LatLng(52.3655, 4.8801), "Fuel stop North", R.id.lly_poi_parking, "Diesel, 24h");
        JsonObject edited = serverPoi("Fuel stop North");
        // Editing keeps the POI id, so the save updates the POI instead of adding one.
        assertEquals(added.get("poiid"), edited.get("poiid"));
        assertEquals(52.3655, edited.get("lat").getAsDouble(), 1e-9);
        assertEquals(6, edited.get("icon").getAsInt());

        // deleted after the confirmation; the list follows
        pois = openPois();
        list = pois.findViewById(R.id.listview);
        assertEquals("Fuel stop North Diesel, 24h", rows(list).get(2));
        longPressRow(list, rowOf(list, "Fuel stop North"));
        dialog().findViewById(R.id.tv_done).performClick();
        // A final copy of the list for the lambda.
        ListView shown = list;
        waitFor(() -> shown.getCount() == 2);
        assertNull(serverPoi("Fuel stop North"));
        assertEquals(2, server.poisOf(10).size());
    }

    /** A POI needs a name: the form stays open and nothing is sent. */
    @Test
    public void poiWithoutNameIsNotSent() {
        home = loginToHome("customer1", "tracker1");
        click(openPois(), R.id.tabs_right_tv);
        PoiDetialActivity detail = next(PoiDetialActivity.class);
        // Waits for the map to be ready before Save is tapped.
        mapOf(detail);
        click(detail, R.id.tv_setting);
        Dialog form = dialog();
        form.findViewById(R.id.tv_done).performClick();
        // The form stays open, the screen stays, and the server still holds its two POIs.
        assertTrue(form.isShowing());
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertEquals(2, server.poisOf(10).size());
    }
}
