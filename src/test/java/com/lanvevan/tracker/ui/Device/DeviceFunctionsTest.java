/*
 * Tests the functions menu of a device and its alarm settings against the test server. The first
 * test taps each menu row and checks which screen starts and for which device. The second checks
 * that the OBD and tire rows are hidden for a device that doesn't have them. The third changes
 * alarm switches, values and a restricted-driving period, then reopens the settings to see them
 * kept. The last checks that a refused alarm and values out of range change nothing.
 */
package com.lanvevan.tracker.ui.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.ui.customer.DeviceEfenceBindActivity;
import com.lanvevan.tracker.ui.customer.SetRestrictedDrivingAlarmActivity;
import com.lanvevan.tracker.views.dialog.CustomArmDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A device's functions menu and its alarm settings, against the stand-in server. */
public class DeviceFunctionsTest extends DeviceScreenTestSupport {

    /** The device a screen is opened for: its id (int, or long for the geofence binding) or the device itself. */
    private static long deviceIdOf(Intent screen) {
        // Some screens get the whole device record under "bean" rather than an id.
        if (screen.hasExtra("bean")) {
            return ((DeviceAndGpsoneEntry.RecordBean) screen.getSerializableExtra("bean")).getDeviceid();
        }
        // The id is read as a Number, so int and long extras compare alike. A screen with neither
        // extra fails with a NullPointerException.
        return ((Number) screen.getExtras().get("deviceid")).longValue();
    }

    @Test
    public void functionsMenuOpensTheDeviceScreens() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        // rows and screens are paired by index: both arrays must keep the same length and order.
        int[] rows = {R.id.lly_devicedetail, R.id.lly_devicetrack, R.id.lly_deviceplayback, R.id.lly_devicecommand,
                R.id.rly_cmdhistory, R.id.rly_devicesettings, R.id.rly_device_install, R.id.rly_geofence,
                R.id.rly_geofence_bind, R.id.rly_sharelocation, R.id.rly_devicealarms, R.id.rly_obd,
                R.id.rly_tirepressure};
        Class<?>[] screens = {DeviceDetailActivity.class, DeviceTrackActivity.class, DevicePlaybackActivity.class,
                DeviceCmdActivity.class, DeviceCommandHistoryActivity.class, DeviceSettingsActivity.class,
                DeviceInstallActivity.class, EfenceListActivity.class, DeviceEfenceBindActivity.class,
                ShareLocationListActivity.class, AlarmActivity.class, DeviceObdActivity.class, TirePressureActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(functions, rows[i]);
            // getNextStartedActivity takes the intent off the queue, so each click is matched with
            // the screen it started. A click that starts nothing gives null, and the next line
            // fails.
            Intent screen = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals(1001, deviceIdOf(screen));
        }
        // The supplier row carries the customer id 10 rather than the device id.
        click(functions, R.id.rly_serverinfo);
        assertEquals(10, shadowOf(app).getNextStartedActivity().getLongExtra("customerId", 0));
    }

    @Test
    public void obdAndTireRowsOnlyForDevicesThatReportThem() {
        DeviceFunctionsActivity functions = openFunctions(1002, "Truck 02");
        assertFalse(functions.findViewById(R.id.rly_obd).isShown());
        assertFalse(functions.findViewById(R.id.rly_tirepressure).isShown());
        // The alarms row stays shown for a device without OBD or tire data.
        assertTrue(functions.findViewById(R.id.rly_devicealarms).isShown());
    }

    @Test
    public void alarmSettingsAreSavedAndShownOnReopening() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        DeviceSettingsActivity settings = open(functions, R.id.rly_devicesettings, DeviceSettingsActivity.class);
        assertEquals("Van 01", text(settings, R.id.tabs_title));
        // The current settings are loaded from the server before anything is changed, so a value
        // changed too early could be overwritten.
        waitFor(() -> text(settings, R.id.tv_speeding_value).startsWith("80"));
        assertFalse(opened(settings, R.id.switch_view));

        click(settings, R.id.switch_view);
        // A switch only turns on after the server accepts it, hence the wait after each click.
        waitFor(() -> opened(settings, R.id.switch_view));
        click(settings, R.id.rly_speeding_value);
        enterValue("95");
        waitFor(() -> text(settings, R.id.tv_speeding_value).startsWith("95"));
        for (int id : new int[]{R.id.accon_switch_view, R.id.switchview_dooropen, R.id.switchview_offlineAlarm}) {
            click(settings, id);
            waitFor(() -> opened(settings, id));
        }
        click(settings, R.id.switchview_engineIdleAlarm);
        // The engine idle and parking switches ask for a value first. The switch turns on only
        // after that value is entered.
        enterValue("15");
        waitFor(() -> opened(settings, R.id.switchview_engineIdleAlarm));
        click(settings, R.id.switchview_parkingAlarm);
        enterValue("45");
        waitFor(() -> opened(settings, R.id.switchview_parkingAlarm));

        click(settings, R.id.rly_restricteddriving);
        SetRestrictedDrivingAlarmActivity restricted = next(SetRestrictedDrivingAlarmActivity.class);
        click(restricted, R.id.switch_view2);
        click(restricted, R.id.rly_start1);
        pickTime(8, 30);
        click(restricted, R.id.rly_end1);
        pickTime(17, 0);
        click(restricted, R.id.tabs_right_tv);
        // Saving finishes the screen. Robolectric doesn't hand the result back by itself, so the
        // next call delivers it.
        waitFor(restricted::isFinishing);
        // The result is matched to the intent that settings started for a result, with the code
        // and the data that the closed screen set.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                shadowOf(restricted).getResultCode(), shadowOf(restricted).getResultIntent());
        click(settings, R.id.tabs_back);

        // The values checked here are read by a newly opened settings screen, which shows that
        // they were saved.
        DeviceSettingsActivity again = open(functions, R.id.rly_devicesettings, DeviceSettingsActivity.class);
        waitFor(() -> text(again, R.id.tv_speeding_value).startsWith("95"));
        for (int id : new int[]{R.id.switch_view, R.id.accon_switch_view, R.id.switchview_dooropen,
                R.id.switchview_offlineAlarm, R.id.switchview_engineIdleAlarm, R.id.switchview_parkingAlarm}) {
            assertTrue(opened(again, id));
        }
        // Acc-off was never tapped, so it stays off among the switches turned on.
        assertFalse(opened(again, R.id.accoff_switch_view));
        // Minute-type values are shown with the R.string.m suffix after the number.
        assertEquals("15" + app.getString(R.string.m), text(again, R.id.tv_accidlevalue));
        assertEquals("45" + app.getString(R.string.m), text(again, R.id.tv_parkingvalue));
        click(again, R.id.rly_restricteddriving);
        SetRestrictedDrivingAlarmActivity restrictedAgain = next(SetRestrictedDrivingAlarmActivity.class);
        assertTrue(opened(restrictedAgain, R.id.switch_view2));
        assertEquals("08:30", text(restrictedAgain, R.id.tv_start1));
        assertEquals("17:00", text(restrictedAgain, R.id.tv_end1));
    }

    @Test
    public void refusedAndOutOfRangeAlarmValuesLeaveTheSettings() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        DeviceSettingsActivity settings = open(functions, R.id.rly_devicesettings, DeviceSettingsActivity.class);
        waitFor(() -> text(settings, R.id.tv_speeding_value).startsWith("80"));

        // Van 01 has no fuel sensor: the server refuses the fuel alarm and the switch goes back off
        click(settings, R.id.switchview_oilLeakAlarm);
        // Van 01 has no fuel sensor, so the server refuses the fuel alarm with code 10007. The
        // switch then goes back to off.
        enterValue("12");
        waitForToast(R.string.code10007);
        assertFalse(opened(settings, R.id.switchview_oilLeakAlarm));

        click(settings, R.id.rly_speeding_value);
        // 500 is out of the speed range: a toast shows and the value dialog stays open for a new
        // entry. tv_undone then closes it without saving.
        enterValue("500");
        assertEquals(app.getString(R.string.overspeedBetweenError), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog(CustomArmDialog.class).isShowing());
        dialog(CustomArmDialog.class).findViewById(R.id.tv_undone).performClick();

        click(settings, R.id.switchview_engineIdleAlarm);
        // 150 is above the idle-time limit: a toast shows and the switch stays off.
        enterValue("150");
        assertEquals(app.getString(R.string.overtimeMaxError), ShadowToast.getTextOfLatestToast());
        assertFalse(opened(settings, R.id.switchview_engineIdleAlarm));

        // a restricted period that ends before it starts is not sent
        click(settings, R.id.rly_restricteddriving);
        SetRestrictedDrivingAlarmActivity restricted = next(SetRestrictedDrivingAlarmActivity.class);
        click(restricted, R.id.switch_view2);
        click(restricted, R.id.rly_start1);
        pickTime(18, 0);
        click(restricted, R.id.rly_end1);
        pickTime(9, 0);
        click(restricted, R.id.tabs_right_tv);
        // The period from 18:00 to 9:00 is refused. The screen stays open, and the start time then
        // shows 00:00.
        assertFalse(restricted.isFinishing());
        assertEquals("00:00", text(restricted, R.id.tv_start1));
        // The speed limit is still 80, so none of the refused values reached the settings.
        assertTrue(text(settings, R.id.tv_speeding_value).startsWith("80"));
    }
}
