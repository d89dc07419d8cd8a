/*
 * Opens the OBD, tire pressure, alarm and supplier screens from the functions menu of device 1001.
 * On each screen the test waits for the first value that comes from the server, then checks the
 * rest against the server's data. The OBD screen is also checked tab by tab, since each tab shows
 * only its own part.
 */
package com.lanvevan.tracker.ui.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.CalculateUtil;

import org.junit.Test;

import java.util.List;

/** A device's OBD data, tire pressure, alarms and supplier, as the stand-in server has them. */
public class DeviceDataTest extends DeviceScreenTestSupport {

    @Test
    public void obdTiresAlarmsAndSupplierShowTheServersData() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");

        DeviceObdActivity obd = open(functions, R.id.rly_obd, DeviceObdActivity.class);
        // The engine speed is awaited first, because it arrives with the server's answer. The
        // other OBD values in that answer are read straight after.
        waitFor(() -> text(obd, R.id.tv_obd_rpm).equals("1850" + app.getString(R.string.rpm)));
        assertEquals("12.8V", text(obd, R.id.tv_obd_voltage));
        assertEquals("41%", text(obd, R.id.tv_obd_engineload));
        // The fault codes are not among the shown texts until tab 1 is selected.
        assertFalse(texts(obd).contains("P0301"));
        ((TabLayout) obd.findViewById(R.id.obd_tablayout)).getTabAt(1).select();
        assertTrue(texts(obd).containsAll(List.of("P0301", "Cylinder 1 misfire detected", "P0420")));
        ((TabLayout) obd.findViewById(R.id.obd_tablayout)).getTabAt(2).select();
        assertTrue(texts(obd).containsAll(List.of("010C", "Engine speed", "1850 rpm")));

        TirePressureActivity tires = open(functions, R.id.rly_tirepressure, TirePressureActivity.class);
        waitFor(() -> !text(tires, R.id.tv_tirepressure1).isEmpty());
        // The expected text goes through the same display function as the screen's, so the check
        // fixes no unit or format of its own.
        assertEquals(CalculateUtil.getPressureDisplay(app, 232), text(tires, R.id.tv_tirepressure1));
        assertEquals(app.getString(R.string.normal), text(tires, R.id.tv_tirepressure_status1));
        assertEquals(app.getString(R.string.tireLowPressureAlarm), text(tires, R.id.tv_tirepressure_status3));
        assertEquals("79%", text(tires, R.id.tv_tirebattery4));

        AlarmActivity alarms = open(functions, R.id.rly_devicealarms, AlarmActivity.class);
        // The list is awaited until an entry ending in "(80)" shows. Then exactly two entries must
        // start with that prefix, and the failure message lists every shown text.
        waitFor(() -> texts(alarms).stream().anyMatch(t -> t.endsWith("(80)")));
        List<String> shown = texts(alarms);
        assertEquals(shown.toString(), 2, shown.stream().filter(t -> t.startsWith("N52.")).count());

        DeviceServerInfoActivity supplier = open(functions, R.id.rly_serverinfo, DeviceServerInfoActivity.class);
        // The supplier screen is opened for the device's customer, not for the device.
        waitFor(() -> texts(supplier).contains("North Fleet Supply"));
        assertTrue(texts(supplier).containsAll(List.of("Ben Ortiz", "+15550200", "dealer1@mail.example")));
    }
}
