/*
 * Checks the home's Devices tab as customer1: the summary counts, groups in server order, the
 * filter tabs, and that a collapsed group stays collapsed when the list is rebuilt. It also checks
 * the per-device options popup: copying the IMEI, the screens it opens, and sharing a location
 * from it or from the Monitor tab's device panel, in either order. Each test sets home by logging
 * in and then calls openDevicesTab, which sets tab; row, texts and the share helpers read that
 * view. The last test points the HTTP client at a port with nothing listening to show the network
 * error page, then restores the server and retries.
 */
package com.lanvevan.tracker.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.net.OkgoUtil;
import com.lanvevan.tracker.ui.Device.DeviceCmdActivity;
import com.lanvevan.tracker.ui.Device.DeviceDetailActivity;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.Device.DevicePlaybackActivity;
import com.lanvevan.tracker.ui.Device.DeviceTrackActivity;
import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.common.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.List;

/** The Devices tab of the home and its device options, against the stand-in server. */
public class DeviceListTest extends ScreenTestSupport {
    private MainBaiduActivity home;
    /**
     * The Devices fragment's view, set only by openDevicesTab; the helpers below read it, so that
     * method must run first.
     */
    private View tab;

    /** Selects the Devices tab of the home. */
    private void openDevicesTab() {
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        tab = home.getSupportFragmentManager().findFragmentById(R.id.fragment_devicelist).getView();
    }

    private List<String> texts() {
        // Runs pending main-thread work first, so list rebuilds that have been posted but not yet
        // run are visible to the read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return visibleTexts(tab);
    }

    /** The row (of a device or a group) showing this name. */
    private View row(String name) {
        ExpandableListView list = tab.findViewById(R.id.listview);
        // Only the child views currently laid out are searched, so a device inside a collapsed
        // group is not found; the first row containing the name wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // The failure lists every visible text, so a missing row can be told apart from a list
        // that has not loaded.
        throw new AssertionError("no row for " + name + " in " + texts());
    }

    private static void tap(View root, int id) {
        View view = root.findViewById(id);
        // Checking shown and enabled first makes the test fail on a hidden or disabled control
        // instead of firing its listener anyway.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    @Test
    public void devicesTabListsGroupsCountsAndOpensDevices() {
        home = loginToHome("customer1", "tracker1");
        openDevicesTab();
        // The "All[3]" summary serves as the sign that the device list has loaded.
        waitFor(() -> texts().contains("All[3]"));
        List<String> shown = texts();
        assertTrue(shown.toString(), shown.containsAll(List.of("Anna Berg", "Online[2]", "Offline[1]")));
        // the groups in the server's order, each with its count and its devices under it
        assertInOrder(shown, "Default group", "(1)", "Van 01", "Trucks and cars", "(2)", "Truck 02", "Car 03");

        ExpandableListView list = tab.findViewById(R.id.listview);
        View truck = row("Truck 02");
        // The position comes from the list itself, because flat positions mix group headers with
        // device rows.
        list.performItemClick(truck, list.getPositionForView(truck), 0);
        DeviceFunctionsActivity functions = next(DeviceFunctionsActivity.class);
        Intent extras = functions.getIntent();
        assertEquals(1002, extras.getIntExtra("deviceid", 0));
        assertEquals("Truck 02", extras.getStringExtra("devicename"));
        assertEquals("358899051234579", extras.getStringExtra("imei"));
        // The screen is opened for a customer's own device, so the intent carries no customerId
        // extra.
        assertFalse(extras.hasExtra("customerId"));

        // the offline tab keeps the groups and shows only the offline device
        TabLayout tabs = (TabLayout) ((ViewGroup) tab.findViewById(R.id.custom_tablayout)).getChildAt(0);
        tabs.getTabAt(2).select();
        waitFor(() -> !texts().contains("Van 01") && !texts().contains("Truck 02") && texts().contains("Car 03"));
        // The summary keeps the totals, while each group header counts only the devices that pass
        // the filter, here (0) and (1).
        assertInOrder(texts(), "All[3]", "Online[2]", "Offline[1]", "Default group", "(0)", "Trucks and cars", "(1)", "Car 03");
    }

    /**
     * Each item is searched only in the part of texts after the previous match, so items must
     * occur in this order with anything allowed between them. Example: texts [A, B, A, C] and
     * items A, C: A is at 0, so from becomes 1; C is at 1 in [B, A, C], so from becomes 1 + 1 + 1
     * = 3. A repeated item consumes its next occurrence, and a missing one fails with the whole
     * list in the message.
     */
    private static void assertInOrder(List<String> texts, String... items) {
        int from = 0;
        for (String item : items) {
            int at = texts.subList(from, texts.size()).indexOf(item);
            assertTrue(item + " in order in " + texts, at >= 0);
            from += at + 1;
        }
    }

    @Test
    public void closedGroupStaysClosedAcrossTabs() {
        home = loginToHome("customer1", "tracker1");
        openDevicesTab();
        waitFor(() -> texts().contains("All[3]"));
        ExpandableListView list = tab.findViewById(R.id.listview);
        View header = row("Trucks and cars");
        // Clicking a group header toggles it; the group starts open, so this closes it.
        list.performItemClick(header, list.getPositionForView(header), 0);
        waitFor(() -> !texts().contains("Truck 02"));
        // each tab rebuilds the list; the closed group stays closed, the open one open
        TabLayout tabs = (TabLayout) ((ViewGroup) tab.findViewById(R.id.custom_tablayout)).getChildAt(0);
        tabs.getTabAt(2).select();
        tabs.getTabAt(0).select();
        assertInOrder(texts(), "Default group", "(1)", "Van 01", "Trucks and cars", "(2)");
        // The group header is still listed, but without its device, so it stayed closed through
        // the rebuild.
        assertFalse(texts().contains("Truck 02"));
    }

    @Test
    public void moreButtonOpensOptionsPopup() {
        home = loginToHome("customer1", "tracker1");
        openDevicesTab();
        waitFor(() -> texts().contains("All[3]"));
        tap(row("Car 03"), R.id.iv_more);
        // The options popup is a fragment in the home, not in the tab; its title joins the device
        // name and model.
        View options = home.getSupportFragmentManager().findFragmentById(R.id.fragment_device_option).getView();
        assertEquals("Car 03(LT-300)", ((TextView) options.findViewById(R.id.tv_option_title)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.popup_transparent_bg).getVisibility());

        tap(options, R.id.lly_device_imei);
        // Tapping the IMEI row copies the device's IMEI to the clipboard.
        assertEquals("358899051234587", clipboardText());

        int[] buttons = {R.id.lly_device_option_detail, R.id.lly_device_option_track,
                R.id.lly_device_option_playback, R.id.lly_device_option_command, R.id.lly_device_option_more};
        Class<?>[] screens = {DeviceDetailActivity.class, DeviceTrackActivity.class,
                DevicePlaybackActivity.class, DeviceCmdActivity.class, DeviceFunctionsActivity.class};
        // buttons and screens are parallel arrays, so entry i of one must match entry i of the
        // other.
        for (int i = 0; i < buttons.length; i++) {
            tap(options, buttons[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own tap.
            Intent screen = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals(1003, screen.getIntExtra("deviceid", 0));
            // each opens its screen and closes the popup
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(View.GONE, tab.findViewById(R.id.popup_transparent_bg).getVisibility());
            // Every option closes the popup, so it is opened again for the next pass; after the
            // last pass it is left open.
            tap(row("Car 03"), R.id.iv_more);
        }
    }

    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard reads as "", so confirmShare can compare with a value taken before
        // anything was ever copied.
        return clipboard.getPrimaryClip() == null ? "" : clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Shares Van 01 from the Monitor tab's device panel. */
    private void shareFromMonitor() {
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(0).select();
        MonitorFragment monitor = (MonitorFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor);
        // A one-element array lets the getMapAsync callback hand the map back out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) monitor.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Device markers carry the device id as their snippet, so 1001 finds the marker for Van
        // 01.
        waitFor(() -> map[0] != null && map[0].getMarkers().stream().anyMatch(m -> "1001".equals(m.getSnippet())));
        map[0].performMarkerClick(map[0].getMarkers().stream().filter(m -> "1001".equals(m.getSnippet())).findFirst().get());
        waitFor(() -> home.findViewById(R.id.device_option_view).isShown());
        click(home, R.id.map_share_iv);
        confirmShare();
    }

    /** Shares Car 03 from the options popup of the Devices tab. */
    private void shareFromList() {
        openDevicesTab();
        waitFor(() -> texts().contains("All[3]"));
        tap(row("Car 03"), R.id.iv_more);
        tap(home.getSupportFragmentManager().findFragmentById(R.id.fragment_device_option).getView(), R.id.lly_device_option_share);
        confirmShare();
    }

    /** Shares for 6 h in the open share panel: a new link is copied and the panel closes. */
    private void confirmShare() {
        // The clipboard is read first so the wait below needs a new link, not one copied by an
        // earlier share in the same test.
        String before = clipboardText();
        View share = home.getSupportFragmentManager().findFragmentById(R.id.fragment_share_location).getView();
        tap(share, R.id.btn_6h);
        tap(share, R.id.btn_confirm);
        waitFor(() -> clipboardText().contains("/share/") && !clipboardText().equals(before));
        // Waiting for the panel to hide confirms it closed, so the next share starts from a closed
        // panel.
        waitFor(() -> !share.isShown());
    }

    @Test
    public void shareFromMonitorThenFromDeviceList() {
        home = loginToHome("customer1", "tracker1");
        shareFromMonitor();
        shareFromList();
    }

    @Test
    public void shareFromDeviceListThenFromMonitor() {
        home = loginToHome("customer1", "tracker1");
        shareFromList();
        shareFromMonitor();
    }

    @Test
    public void networkErrorPageRetries() throws Exception {
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so requests to it fail to connect.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // logged in, the phone loses the network before the home loads its devices
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Advances the clock one second so the welcome screen moves on to login.
        idleFor(1000);
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.iv_checker_agree);
        type(login, R.id.login_et_username, "customer1");
        type(login, R.id.login_et_pw, "tracker1");
        click(login, R.id.tv_done);
        // The server address is switched only after login has started its next screen, so login
        // itself succeeds and only the home's loads fail.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The HTTP layer reads its base address from this system property.
        System.setProperty(OkgoUtil.SERVER_PROPERTY, "http://127.0.0.1:" + deadPort);
        home = next(MainBaiduActivity.class);
        openDevicesTab();
        waitFor(() -> tab.findViewById(R.id.lly_networkissue).isShown());
        // While the error page shows, the device list is hidden.
        assertFalse(tab.findViewById(R.id.listview).isShown());

        // Pointing the property back at the live server lets the refresh succeed.
        System.setProperty(OkgoUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        tap(tab, R.id.tv_refresh);
        waitFor(() -> texts().contains("All[3]"));
        // After a good load the error page is hidden again.
        assertFalse(tab.findViewById(R.id.lly_networkissue).isShown());
        assertTrue(texts().contains("Van 01"));
    }
}
