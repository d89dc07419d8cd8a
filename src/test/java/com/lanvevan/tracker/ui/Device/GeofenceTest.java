/*
 * Drives the device geofence screens with Robolectric and checks what the server keeps. The first
 * test draws a three-point polygon, saves it, then switches it off and deletes it. The second
 * edits a circle and checks its radius stays. The third ticks alarm boxes on a customer geofence
 * bound to the device. The helpers row, map and save wait on asynchronous work: row waits for a
 * list row to be laid out, map waits for the map callback, and save waits for the detail screen to
 * finish. Each test moves between screens in a fixed order and reloads a screen before each check,
 * so that the check reads saved data rather than what is on screen.
 */
package com.lanvevan.tracker.ui.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.customer.DeviceEfenceBindActivity;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomEfenceDialog;

import org.junit.Test;

import java.util.List;

/** A device's geofences and the customer geofences bound to it, against the stand-in server. */
public class GeofenceTest extends DeviceScreenTestSupport {

    /** The list row showing this text, once it shows. */
    private static View row(Activity screen, String text) {
        ListView list = screen.findViewById(R.id.listview);
        // A one-element array lets the lambda hand the row out, since a lambda can only read
        // effectively final locals and cannot assign them.
        View[] found = new View[1];
        waitFor(() -> {
            // Only children currently laid out are searched, so a row scrolled out of view is not
            // found, and the first child whose texts include the text wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (visibleTexts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            // The check stays false while no laid-out row shows the text, for instance before the
            // list's data has arrived.
            return false;
        });
        return found[0];
    }

    private static GoogleMap map(EfenceDetialActivity detail) {
        // getMapAsync delivers the map through a callback rather than returning it, so the map is
        // caught in an array and waited for.
        GoogleMap[] found = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> found[0] = m);
        waitFor(() -> found[0] != null);
        return found[0];
    }

    /** Names the geofence in the save dialog, chooses when it alarms and saves it. */
    private static void save(EfenceDetialActivity detail, String name, int alarmType) {
        // The settings button opens the naming dialog; alarmType is the view id of one of the
        // dialog's alarm choices, such as R.id.rb_out or R.id.rb_inout below.
        click(detail, R.id.tv_setting);
        CustomEfenceDialog dialog = dialog(CustomEfenceDialog.class);
        ((TextView) dialog.findViewById(R.id.et_geofencename)).setText(name);
        dialog.findViewById(alarmType).performClick();
        dialog.findViewById(R.id.tv_done).performClick();
        // The detail screen finishing marks the save as done, so callers can return to the list
        // right after.
        waitFor(detail::isFinishing);
    }

    @Test
    public void geofenceIsDrawnSavedListedSwitchedAndDeleted() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        EfenceListActivity list = open(functions, R.id.rly_geofence, EfenceListActivity.class);
        // Waiting for the existing fence's row means the list has loaded before the new fence is
        // started.
        row(list, "Depot circle");

        click(list, R.id.tabs_right_tv);
        EfenceDetialActivity detail = next(EfenceDetialActivity.class);
        GoogleMap map = map(detail);
        assertEquals(app.getString(R.string.stringnew), text(detail, R.id.tabs_title));
        // The title's right button is pressed before the map clicks are made, so that the clicks
        // that follow place points.
        click(detail, R.id.tabs_right);
        map.performMapClick(new LatLng(52.3760, 4.8940));
        map.performMapClick(new LatLng(52.3760, 4.9000));
        // With only two points, asking to save is refused with the polygon error toast, which
        // means a polygon needs at least three points.
        click(detail, R.id.tv_setting);
        assertEquals(app.getString(R.string.polygonFenceError), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        map.performMapClick(new LatLng(52.3720, 4.8970));
        // The third point completes one polygon on the map.
        assertEquals(1, map.getPolygons().size());
        save(detail, "Canal loop", R.id.rb_out);

        backTo(list);
        View canal = row(list, "Canal loop");
        List<String> shown = visibleTexts(canal);
        // polygonFenceDesc is filled with the three points drawn above, and rb_out shows as the
        // out-alarm text.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.polygonFenceDesc, 3))
                && shown.contains(app.getString(R.string.geoFenceOutAlarm)));
        SwitchView open = canal.findViewById(R.id.switch_view);
        // A newly saved fence is listed as switched on.
        assertTrue(open.isOpened());
        open.performClick();
        // The row is looked up afresh on each check, because the list may rebuild its row views
        // after the switch request answers.
        waitFor(() -> !((SwitchView) row(list, "Canal loop").findViewById(R.id.switch_view)).isOpened());
        backTo(list);   // reloads the list: its answer is awaited, as it would overwrite the deletion below
        // The reload counts as answered once the latest dialog is no longer showing.
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The switch is still off after the reload, so the server kept the change.
        assertFalse(((SwitchView) row(list, "Canal loop").findViewById(R.id.switch_view)).isOpened());

        ListView listView = list.findViewById(R.id.listview);
        View doomed = row(list, "Canal loop");
        // The long press goes through the list's own listener with the row's position and opens a
        // confirmation whose done button deletes.
        listView.getOnItemLongClickListener().onItemLongClick(listView, doomed, listView.getPositionForView(doomed), 0);
        dialog(CustomDialog.class).findViewById(R.id.tv_done).performClick();
        waitFor(() -> !texts(list).contains("Canal loop"));
        backTo(list);
        // Waiting for the remaining row proves the reloaded list has arrived before checking that
        // the deleted fence is absent.
        row(list, "Depot circle");
        assertFalse(texts(list).contains("Canal loop"));
    }

    @Test
    public void editingACircleKeepsItsRadius() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        EfenceListActivity list = open(functions, R.id.rly_geofence, EfenceListActivity.class);
        View depot = row(list, "Depot circle");
        ListView listView = list.findViewById(R.id.listview);
        // Clicking the circle's row opens its detail, titled with the fence name.
        listView.performItemClick(depot, listView.getPositionForView(depot), 0);
        EfenceDetialActivity detail = next(EfenceDetialActivity.class);
        map(detail);
        assertEquals("Depot circle", text(detail, R.id.tabs_title));
        // The radius text appears only after the detail has loaded the fence: 350 followed by the
        // unit string.
        waitFor(() -> text(detail, R.id.tv_content).equals("350" + app.getString(R.string.mi)));
        save(detail, "Depot circle", R.id.rb_inout);

        backTo(list);
        // Saving with rb_inout under the same name must not reset the radius, so the row still
        // formats circleFenceDesc with 350.
        assertTrue(visibleTexts(row(list, "Depot circle")).contains(app.getString(R.string.circleFenceDesc, 350)));
    }

    @Test
    public void customerGeofencesAreBoundToTheDevice() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        DeviceEfenceBindActivity bind = open(functions, R.id.rly_geofence_bind, DeviceEfenceBindActivity.class);
        // The binding screen is headed with the device's name.
        assertEquals("Van 01", text(bind, R.id.tv_geofencename));
        View depot = row(bind, "Depot West");
        assertTrue(((CheckBox) depot.findViewById(R.id.cb_in)).isChecked());
        assertFalse(((CheckBox) depot.findViewById(R.id.cb_speed)).isChecked());
        // Speed is switched on and out toggled; after saving, out reads unchecked, so it was
        // checked before the click.
        depot.findViewById(R.id.cb_speed).performClick();
        depot.findViewById(R.id.cb_out).performClick();
        click(bind, R.id.tabs_right_tv);
        waitForToast(R.string.saveSuccess);

        // Opening the screen again reads the binding from the server, not from the views just
        // changed.
        DeviceEfenceBindActivity again = open(functions, R.id.rly_geofence_bind, DeviceEfenceBindActivity.class);
        View depotAgain = row(again, "Depot West");
        assertTrue(((CheckBox) depotAgain.findViewById(R.id.cb_in)).isChecked());
        assertTrue(((CheckBox) depotAgain.findViewById(R.id.cb_speed)).isChecked());
        assertFalse(((CheckBox) depotAgain.findViewById(R.id.cb_out)).isChecked());

        // cutting the engine on leaving is asked for first; declined, nothing is saved
        depotAgain.findViewById(R.id.cb_relay).performClick();
        click(again, R.id.tabs_right_tv);
        // tv_undone is the confirmation's decline button.
        dialog(CustomDialog.class).findViewById(R.id.tv_undone).performClick();
        DeviceEfenceBindActivity third = open(functions, R.id.rly_geofence_bind, DeviceEfenceBindActivity.class);
        // A fresh read shows the relay box still unchecked.
        assertFalse(((CheckBox) row(third, "Depot West").findViewById(R.id.cb_relay)).isChecked());
    }
}
