/*
 * Logs in, then starts the welcome screen with an alarm push intent and follows it to the alarm
 * detail screen, whose map is checked for its marker, info window, zoom and map type.
 * startFromPush fills the three fields that windowShown and every test read, so each test calls it
 * first. Tests wait for the map to fill before asserting, because the alarm arrives after the
 * welcome screen hands over.
 */
package com.lanvevan.tracker.ui.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.ui.common.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** An alarm's push that opens it, and the alarm detail on the map, against the stand-in server. */
public class ArmDetailTest extends ScreenTestSupport {
    /**
     * Set by startFromPush for the alarm the push named; null until a test calls it.
     */
    private ArmDetailBaiduActivity detail;
    private MapView mapView;
    private BaiduMap map;

    /** Logged in before, the app is started from an alarm's push notification. */
    private void startFromPush(String alarmId) {
        loginToHome("customer1", "tracker1");
        // A "type" of "1" together with an "alarmid" extra is the push payload that leads to the
        // alarm detail screen.
        Intent push = new Intent(app, WelcomeActivity.class).putExtra("type", "1").putExtra("alarmid", alarmId);
        Robolectric.buildActivity(WelcomeActivity.class, push).setup();
        // Lets the welcome screen run for a second so it has started the detail screen before next
        // looks for it.
        idleFor(1000);
        detail = next(ArmDetailBaiduActivity.class);
        mapView = detail.findViewById(R.id.baidumap_alarmdetail);
        map = mapView.getMap();
    }

    private boolean windowShown() {
        // The info window counts as shown whenever the map view holds any visible text.
        return !visibleTexts(mapView).isEmpty();
    }

    @Test
    public void alarmPushOpensTheAlarm() {
        startFromPush("7002");
        // The marker and its window appear only once the alarm is loaded, so both are awaited
        // together.
        waitFor(() -> map.getMarkers().size() == 1 && windowShown());
        assertEquals(52.3905, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(4.8770, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        String window = visibleTexts(mapView).get(0);
        assertTrue(window, window.startsWith("Truck 02\nAlarm: Left geofence\n"));
        assertTrue(window, window.endsWith("\nGeofence: Depot West"));
    }

    @Test
    public void tapsHideAndShowTheInfoWindowWhichStaysHiddenOnZoom() {
        startFromPush("7001");
        waitFor(() -> map.getMarkers().size() == 1 && windowShown());
        // A tap on empty map away from the marker hides the window; the zoom step after it checks
        // that it stays hidden.
        map.performMapClick(new LatLng(52.0, 4.0));
        assertFalse(windowShown());
        float zoom = map.getMapStatus().zoom;
        click(detail, R.id.map_zoom_up_iv);
        // One press of zoom-up raises the level by exactly one, e.g. from 15 to 16, within 0.01.
        assertEquals(zoom + 1, map.getMapStatus().zoom, 0.01);
        assertFalse(windowShown());
        map.performMarkerClick(map.getMarkers().get(0));
        assertTrue(windowShown());
        click(detail, R.id.map_weixing_iv);
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void alarmOfAnotherAccountIsRefused() {
        startFromPush("7005");
        // Alarm 7005 is not this customer's, so the refusal shows as the code10006 toast and no
        // marker is drawn.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.code10006)));
        assertEquals(0, map.getMarkers().size());
    }
}
