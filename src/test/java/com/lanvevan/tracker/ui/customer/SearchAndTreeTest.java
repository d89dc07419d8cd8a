/*
 * Drives the Devices tab's search and customer-tree screens for a customer account and a dealer
 * account, checking the rows shown and the intents started from them. The home activity is kept in
 * a field because picking a customer from the tree or the search closes that screen, and
 * backToHome then runs the home through stop and resume so its tabs reload for the picked
 * customer. Text checks go through texts, which first drains the main looper so posted list
 * updates are in place before they are read.
 */
package com.lanvevan.tracker.ui.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.ui.Device.DeviceFunctionsActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Search the devices or customers from the Devices tab, and the customer tree. */
public class SearchAndTreeTest extends ScreenTestSupport {
    /**
     * Set by devicesTab; backToHome drives this same activity's lifecycle.
     */
    private MainBaiduActivity home;

    /** Logs in and opens the Devices tab once its list has loaded. */
    private View devicesTab(String account, String password) {
        home = loginToHome(account, password);
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(1).select();
        View tab = home.getSupportFragmentManager().findFragmentById(R.id.fragment_devicelist).getView();
        // The list counts as loaded once a row starts with All[, the group header that carries the
        // device count in brackets.
        waitFor(() -> texts(tab).stream().anyMatch(t -> t.startsWith("All[")));
        return tab;
    }

    private static List<String> texts(View view) {
        // Idling runs the posted work, such as filter and adapter updates, so the texts match the
        // latest state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return visibleTexts(view);
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** A screen above the home closed: Android stops the home meanwhile and brings it back. */
    private void backToHome() {
        // The shadow keeps its ActivityController in a private field; reflection reaches it so the
        // home can go through pause, stop, restart, start and resume in that order, as when a
        // screen above it closes.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(home), "controller");
        controller.pause().stop().restart().start().resume();
    }

    /** Taps the row of the list that shows this text. */
    private static void tapRow(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        // Only laid-out children are searched, so the row must be on screen; the adapter position
        // passed is the first visible position plus the child index.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + visibleTexts(list));
    }

    @Test
    public void customerSearchesLoadedDevices() {
        View tab = devicesTab("customer1", "tracker1");
        assertFalse(tab.findViewById(R.id.tabs_back).isShown());   // no customers below: no tree
        tab.findViewById(R.id.tabs_right).performClick();
        CustomerSearchActivity search = next(CustomerSearchActivity.class);
        // The customer search lists the devices already loaded, before any query is typed.
        assertTrue(texts(search).containsAll(List.of("Van 01", "Truck 02", "Car 03")));

        // Upper case TRUCK still finds Truck 02: the name match ignores case.
        type(search, R.id.et_search, "TRUCK");
        assertTrue(texts(search).contains("Truck 02"));
        assertFalse(texts(search).contains("Van 01") || texts(search).contains("Car 03"));
        type(search, R.id.et_search, "4587");   // the end of Car 03's IMEI
        assertTrue(texts(search).contains("Car 03"));
        assertFalse(texts(search).contains("Truck 02"));
        // The empty notice stays hidden while a row matches.
        assertFalse(search.findViewById(R.id.lly_empty).isShown());

        tapRow(search, R.id.listview_device, "Car 03");
        DeviceFunctionsActivity functions = next(DeviceFunctionsActivity.class);
        // The tapped row opens the device screen with that device's id and IMEI as extras.
        assertEquals(1003, functions.getIntent().getIntExtra("deviceid", 0));
        assertEquals("358899051234587", functions.getIntent().getStringExtra("imei"));

        type(search, R.id.et_search, "bus");
        // A query matching nothing shows the empty notice.
        assertTrue(search.findViewById(R.id.lly_empty).isShown());
    }

    @Test
    public void dealerPicksSubCustomerFromTree() {
        View tab = devicesTab("dealer1", "dealer1pw");
        assertTrue(texts(tab).contains("All[3]"));   // the dealer's stock
        tab.findViewById(R.id.tabs_back).performClick();
        CustomerTreeActivity tree = next(CustomerTreeActivity.class);
        // The tree loads from the server; Carl Dahl's row marks it as arrived.
        waitFor(() -> texts(tree).contains("Carl Dahl"));
        assertTrue(texts(tree).containsAll(List.of("North Fleet Supply", "Anna Berg", "subcustomer1 · Customer")));

        tapRow(tree, R.id.listview_customer, "Carl Dahl");
        // Picking a customer closes the tree.
        assertTrue(tree.isFinishing());
        // back on the home, its tabs show the picked customer's devices
        backToHome();
        // After the reload the tab shows the picked customer's single device.
        waitFor(() -> texts(tab).contains("Bike 04"));
        assertTrue(texts(tab).containsAll(List.of("Carl Dahl", "All[1]")));
    }

    @Test
    public void dealerSearchesServerForDevicesAndCustomers() {
        View tab = devicesTab("dealer1", "dealer1pw");
        tab.findViewById(R.id.tabs_right).performClick();
        SearchActivity search = next(SearchActivity.class);

        // The dealer's search asks the server only on the search button, and an empty keyword is
        // refused with a toast.
        click(search, R.id.tv_search);
        assertEquals(app.getString(R.string.inputKeyword), ShadowToast.getTextOfLatestToast());
        type(search, R.id.et_search, "van");
        click(search, R.id.tv_search);
        waitFor(() -> texts(search).contains("Van 01"));
        tapRow(search, R.id.listview, "Van 01");
        assertEquals(1001, next(DeviceFunctionsActivity.class).getIntent().getIntExtra("deviceid", 0));

        // Customer search: zz matches no one and shows the empty notice.
        click(search, R.id.tv_typecustomer);
        type(search, R.id.et_search, "zz");
        click(search, R.id.tv_search);
        waitFor(() -> search.findViewById(R.id.lly_empty).isShown());
        type(search, R.id.et_search, "carl");
        click(search, R.id.tv_search);
        waitFor(() -> texts(search).contains("Carl Dahl"));
        tapRow(search, R.id.listview, "Carl Dahl");
        // Picking a customer closes the search, and the home reloads for him as it does after the
        // tree.
        assertTrue(search.isFinishing());
        backToHome();
        waitFor(() -> texts(tab).contains("Bike 04"));
    }
}
