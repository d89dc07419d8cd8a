/*
 * Walks the customer's geofence screens: the list reached from the Me tab, the map where a circle
 * or polygon is drawn, the settings form, device binding, and long-press deletion. The helpers
 * read rows and texts from whatever screen is current, while mapOf waits for the asynchronously
 * delivered map before any map taps. Each test checks both the screens and the fence the server
 * ends up holding, looked up by name. Steps must follow the app's screen order: the detail screen,
 * then settings, then binding, then back to the list.
 */
package com.lanvevan.tracker.ui.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomerEfenceDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The customer's geofences from Me: list, draw, settings, bound devices, delete. */
public class CustomerEfenceTest extends ScreenTestSupport {

    /** Logs in, opens Me and its geofences row, and waits for the seeded fence. */
    private CustomerEfenceListActivity openFences() {
        // Tab index 3 is Me, which holds the geofences row.
        MainBaiduActivity home = loginToHome("customer1", "tracker1");
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        View me = home.getSupportFragmentManager().findFragmentById(R.id.fragment_me).getView();
        // The row is clicked only after it is shown, since the Me fragment fills in after the tab
        // is selected.
        waitFor(() -> me.findViewById(R.id.rly_geofence).isShown());
        me.findViewById(R.id.rly_geofence).performClick();
        CustomerEfenceListActivity list = next(CustomerEfenceListActivity.class);
        // The seeded customer starts with exactly one fence, so one row means the list has loaded.
        waitFor(() -> rows(list) == 1);
        return list;
    }

    private static int rows(Activity list) {
        // getCount counts every adapter item, including a column-title row where the adapter adds
        // one.
        return ((ListView) list.findViewById(R.id.listview)).getCount();
    }

    private static View row(Activity list, int position) {
        ListView listView = list.findViewById(R.id.listview);
        // populateItems lays out the list so that children exist; subtracting the first visible
        // position turns an adapter position into a child index, e.g. position 2 with first
        // visible 0 gives child 2.
        shadowOf(listView).populateItems();
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static GoogleMap mapOf(CutomerEfenceDetailActivity detail) {
        // The map arrives in a callback, so a one-slot array carries it out of the lambda.
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> found[0] = m);
        // Also waits for the title text, so the screen has finished filling its header before
        // tests read it.
        waitFor(() -> found[0] != null && ((TextView) detail.findViewById(R.id.tabs_title)).length() > 0);
        return found[0];
    }

    /** Picks a time of day ("HH:MM") on the picker the screen opened. */
    private void pickTime(int hour, int minute) {
        DateDialogActivity picker = next(DateDialogActivity.class);
        // A hidden year picker shows that this picker asks only for a time of day.
        assertFalse(picker.findViewById(R.id.year_picker).isShown());
        ((NumberPicker) picker.findViewById(R.id.hour_picker)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.minute_picker)).setValue(minute);
        click(picker, R.id.tv_done);
    }

    /** The screen the app starts next, checked, without starting it (Android shows the one it has). */
    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // checked only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void geofenceIsDrawnNamedBoundListedAndDeleted() {
        CustomerEfenceListActivity list = openFences();
        assertEquals("Depot West", text(row(list, 0), R.id.tv_geofencename));
        assertEquals("Circle, radius 500 m", text(row(list, 0), R.id.tv_shape));

        click(list, R.id.tabs_right_tv);
        CutomerEfenceDetailActivity detail = next(CutomerEfenceDetailActivity.class);
        GoogleMap map = mapOf(detail);
        assertEquals("New", text(detail, R.id.tabs_title));
        assertTrue(detail.findViewById(R.id.circle_rly).isShown());

        // a polygon of three taps; its corners hide while the circle is chosen
        click(detail, R.id.tabs_right);
        assertFalse(detail.findViewById(R.id.circle_rly).isShown());
        map.performMapClick(new LatLng(52.3700, 4.8800));
        map.performMapClick(new LatLng(52.3700, 4.9000));
        map.performMapClick(new LatLng(52.3800, 4.8900));
        // Each tap adds one corner marker, so three taps give three markers.
        assertEquals(3, map.getMarkers().size());
        click(detail, R.id.tabs_right1);
        for (Marker corner : map.getMarkers()) {
            assertFalse(corner.isVisible());
        }
        click(detail, R.id.tabs_right);
        // Back in polygon mode the corners show again; the third is checked as a sample.
        assertTrue(map.getMarkers().get(2).isVisible());
        click(detail, R.id.tv_setting);

        CutomerEfenceDetailSetActivity settings = next(CutomerEfenceDetailSetActivity.class);
        // The shape summary counts the points drawn; the colour row is hidden for this new
        // polygon.
        assertEquals("Polygon, 3 points", text(settings, R.id.tv_shape));
        assertFalse(settings.findViewById(R.id.rly_color).isShown());
        type(settings, R.id.et_geofencename, "Canal ring");
        type(settings, R.id.et_speed, "50");
        click(settings, R.id.rly_starttime);
        pickTime(7, 30);
        click(settings, R.id.rly_endtime);
        pickTime(19, 0);
        assertEquals("07:30", text(settings, R.id.tv_starttime));
        click(settings, R.id.tabs_right_tv);

        // saved: back to the list (closing the map) with the new fence's devices on top
        waitFor(settings::isFinishing);
        EfenceDeviceBindActivity bind = next(EfenceDeviceBindActivity.class);
        // The list is started with CLEAR_TOP so the map and settings screens above it close; the
        // mask checks only that flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(CustomerEfenceListActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("Canal ring", text(bind, R.id.tv_geofencename));
        waitFor(() -> rows(bind) == 4);   // the column titles and the customer's three devices
        // With the title row at 0, position 2 is the second device.
        View truck = row(bind, 2);
        assertEquals("Truck 02", text(truck, R.id.tv_name));
        // Turning on both the entry alert and the relay for this truck is stored as geofencein 1
        // and geofencerelaycommand 1 for device 1002.
        truck.findViewById(R.id.iv_in).performClick();
        truck.findViewById(R.id.iv_relay).performClick();
        click(bind, R.id.tabs_right_tv);
        // A confirmation dialog appears on save, and the binding goes out only after tv_done is
        // pressed.
        CustomDialog warning = (CustomDialog) ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.tv_done).performClick();
        waitFor(bind::isFinishing);

        JsonObject fence = server.customerGeofence("Canal ring");
        // A polygon is type 3 and its points are joined by semicolons, so three corners give three
        // parts.
        assertEquals(3, fence.get("geofencetype").getAsInt());
        assertEquals(3, fence.get("geofenceparam").getAsString().split(";").length);
        assertEquals("50", fence.get("speed").getAsString());
        // Start and end times are joined by a comma: 07:30 and 19:00 give "07:30,19:00".
        assertEquals("07:30,19:00", fence.get("usetimes").getAsString());
        assertEquals("[{\"deviceid\":1002,\"geofencein\":1,\"geofencerelaycommand\":1}]", fence.get("devices").toString());

        backTo(list);
        // On return, the list reloads and shows both the seeded fence and the new one.
        waitFor(() -> rows(list) == 2);
        assertEquals("Canal ring", text(row(list, 1), R.id.tv_geofencename));
        assertEquals("Devices (1)", text(row(list, 1), R.id.tv_bind));

        ListView listView = list.findViewById(R.id.listview);
        // The long-press listener is called directly, then its confirmation dialog is accepted.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(list, 1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        waitFor(() -> rows(list) == 1);
        assertNull(server.customerGeofence("Canal ring"));
    }

    /** An existing circle keeps its shape while its colour and times change. */
    @Test
    public void editKeepsTheCircleAndSetsColourAndTimes() {
        CustomerEfenceListActivity list = openFences();
        // Tapping the seeded fence opens it for editing rather than as a new fence.
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        CutomerEfenceDetailActivity detail = next(CutomerEfenceDetailActivity.class);
        mapOf(detail);
        assertEquals("Depot West", text(detail, R.id.tabs_title));
        assertEquals("500 m", text(detail, R.id.tv_content));
        click(detail, R.id.tv_setting);

        CutomerEfenceDetailSetActivity settings = next(CutomerEfenceDetailSetActivity.class);
        assertEquals("Depot West", text(settings, R.id.et_geofencename));
        // The stored speed comes back as "30.0" and is sent back unchanged.
        assertEquals("30.0", text(settings, R.id.et_speed));
        assertEquals("20:00", text(settings, R.id.tv_endtime));
        click(settings, R.id.rly_color);
        CustomerEfenceDialog colours = (CustomerEfenceDialog) ShadowDialog.getLatestDialog();
        // Colour swatches are found by their tag, which is the colour value saved.
        colours.findViewById(R.id.lly_colors).findViewWithTag("#E53935").performClick();
        colours.findViewById(R.id.tv_done).performClick();
        // iv_deltimes clears both times, which the server then holds as an empty usetimes.
        click(settings, R.id.iv_deltimes);
        click(settings, R.id.tabs_right_tv);
        waitFor(settings::isFinishing);
        // Saving an existing fence also returns to the list.
        started(CustomerEfenceListActivity.class);

        JsonObject fence = server.customerGeofence("Depot West");
        assertEquals("#E53935", fence.get("color").getAsString());
        assertEquals("", fence.get("usetimes").getAsString());
        assertEquals("30.0", fence.get("speed").getAsString());
        // Circle parameters are comma-separated; the third is the radius and the second is
        // compared with 52.3838 within 0.0005, so the centre is kept.
        String[] circle = fence.get("geofenceparam").getAsString().split(",");
        assertEquals(500, Double.parseDouble(circle[2]), 0);
        assertEquals(52.3838, Double.parseDouble(circle[1]), 0.0005);
    }

    /** The checks before a fence goes out: three corners, a name, and both times or neither. */
    @Test
    public void badShapesAndSettingsAreRefused() {
        CustomerEfenceListActivity list = openFences();
        click(list, R.id.tabs_right_tv);
        CutomerEfenceDetailActivity detail = next(CutomerEfenceDetailActivity.class);
        GoogleMap map = mapOf(detail);
        click(detail, R.id.tabs_right);
        map.performMapClick(new LatLng(52.3700, 4.8800));
        map.performMapClick(new LatLng(52.3700, 4.9000));
        click(detail, R.id.tv_setting);
        // With only two corners the settings screen does not open, and the polygonFenceError toast
        // explains why.
        assertEquals(app.getString(R.string.polygonFenceError), ShadowToast.getTextOfLatestToast());
        // Switching back to circle mode lets settings open, with a circle.
        click(detail, R.id.tabs_right1);
        click(detail, R.id.tv_setting);

        CutomerEfenceDetailSetActivity settings = next(CutomerEfenceDetailSetActivity.class);
        assertTrue(text(settings, R.id.tv_shape).startsWith("Circle, radius "));
        click(settings, R.id.tabs_right_tv);
        // An empty name is refused before anything is sent.
        assertEquals(app.getString(R.string.fenceNameNull), ShadowToast.getTextOfLatestToast());
        type(settings, R.id.et_geofencename, "Yard");
        click(settings, R.id.rly_starttime);
        pickTime(6, 0);
        click(settings, R.id.tabs_right_tv);
        // A start time without an end time is refused; clearing both lets the save go through.
        assertEquals(app.getString(R.string.inputBeginEndTime), ShadowToast.getTextOfLatestToast());
        click(settings, R.id.iv_deltimes);
        click(settings, R.id.tabs_right_tv);
        waitFor(settings::isFinishing);
        // A circle is stored as type 2.
        assertEquals(2, server.customerGeofence("Yard").get("geofencetype").getAsInt());
    }
}
