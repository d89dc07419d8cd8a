/*
 * Logs in as customer1, opens the home's third tab and checks the four alarm rows the adapter
 * builds. Clicking the first row opens the alarm detail map, whose single marker, map centre and
 * info window text are checked against that alarm. The second test reads the unread count in the
 * tab title and each row's unread dot, then views an alarm. It reselects the tab and expects the
 * count to drop and the row to lose its dot and bold type. Each test calls openAlarmsTab first
 * because it sets home and list, which every other helper reads.
 */
package com.lanvevan.tracker.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.customer.ArmDetailBaiduActivity;

import org.junit.Test;

import java.util.List;

/** The Alarms tab and the alarm it opens on the map, against the stand-in server. */
public class AlarmListTest extends ScreenTestSupport {
    private MainBaiduActivity home;
    private ListView list;

    private void openAlarmsTab() {
        home = loginToHome("customer1", "tracker1");
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(2).select();
        list = tab().findViewById(R.id.listview);
        // The wait ends only once the adapter holds exactly four alarms, so the rows 0 to 3 read
        // below are known to exist.
        waitFor(() -> list.getAdapter().getCount() == 4);
    }

    private View tab() {
        // The fragment's view is looked up again on every call, so reads made after the tab is
        // reselected see the view as it is then.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_alarmlist).getView();
    }

    private View row(int position) {
        // With no view to recycle, the adapter inflates a fresh row from its current data each
        // time, so waits that poll row(0) see later changes.
        return list.getAdapter().getView(position, null, list);
    }

    private String title() {
        return ((TextView) tab().findViewById(R.id.tabs_title)).getText().toString();
    }

    @Test
    public void alarmsTabListsAlarmsAndOpensOneOnTheMap() {
        openAlarmsTab();
        assertEquals(List.of("Overspeed", "Van 01"), visibleTexts(row(0)).subList(0, 2));
        // a type the app does not know shows the name the device gave it
        assertEquals(List.of("Harsh braking", "Van 01"), visibleTexts(row(1)).subList(0, 2));
        assertEquals(List.of("Left geofence", "Truck 02"), visibleTexts(row(2)).subList(0, 2));
        assertEquals(List.of("SOS", "Car 03"), visibleTexts(row(3)).subList(0, 2));
        // The row's own time text is taken so the info window's Received line can be matched
        // without fixing a time format in the test.
        String received = ((TextView) row(0).findViewById(R.id.tv_time)).getText().toString();

        list.performItemClick(row(0), 0, list.getItemIdAtPosition(0));
        ArmDetailBaiduActivity detail = next(ArmDetailBaiduActivity.class);
        MapView mapView = detail.findViewById(R.id.baidumap_alarmdetail);
        BaiduMap map = mapView.getMap();
        // The single visible text inside the map view is the marker's info window, so both
        // conditions mean the marker and its window are up.
        waitFor(() -> map.getMarkers().size() == 1 && visibleTexts(mapView).size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals(52.3742, marker.getPosition().latitude, 1e-9);
        assertEquals(4.8955, marker.getPosition().longitude, 1e-9);
        // Only the latitude of the map target is checked; it equals the marker's, showing the map
        // centres on the alarm.
        assertEquals(52.3742, map.getMapStatus().target.latitude, 1e-9);
        String window = visibleTexts(mapView).get(0);
        assertTrue(window, window.startsWith("Van 01\nAlarm: Overspeed\nGPS time: "));
        // The Speed line carries the measured speed and, in brackets, the limit it exceeded.
        assertTrue(window, window.contains("\nReceived: " + received + "\nSpeed: 96km/h(>80km/h)"));
    }

    @Test
    public void titleCountsUnreadAlarmsAndOpeningOneReadsIt() {
        openAlarmsTab();
        waitFor(() -> title().equals("Alarms (2 unread)"));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.v_alarm_status).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.v_alarm_status).getVisibility());

        list.performItemClick(row(0), 0, list.getItemIdAtPosition(0));
        ArmDetailBaiduActivity detail = next(ArmDetailBaiduActivity.class);
        waitFor(() -> ((MapView) detail.findViewById(R.id.baidumap_alarmdetail)).getMap().getMarkers().size() == 1);
        // Finishing the detail screen hands control back to the home before its tabs are switched.
        detail.finish();

        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(0).select();
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(2).select();
        waitFor(() -> title().equals("Alarms (1 unread)"));
        waitFor(() -> row(0).findViewById(R.id.v_alarm_status).getVisibility() == View.INVISIBLE);
        Typeface face = ((TextView) row(0).findViewById(R.id.tv_alarmtype)).getTypeface();
        // A TextView with no typeface set is drawn in the default style, so null passes as not
        // bold.
        assertTrue(face == null || !face.isBold());
    }
}
