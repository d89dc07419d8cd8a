/*
 * Drives the dealer screens under Robolectric as the dealer1 account. Each test logs in, opens the
 * dealer menu and walks the device list, detail, sell, move, recharge and IMEI-change screens by
 * clicking views. It then checks both the screen text and the records the server holds afterwards.
 * The private helpers chain screens: openMenu sets home and returns the menu, deviceList and
 * functions open the next screen and wait for its data, and chooseCustomer, returnResult and scan
 * hand a child's result back to the screen that started it. Checks that follow network work go
 * through waitFor with a condition rather than a fixed pause.
 */
package com.lanvevan.tracker.ui.dealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.OkgoUtil;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.customer.CustomerTreeActivity;
import com.lanvevan.tracker.ui.fragment.MonitorFragment;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.List;

/** The dealer menu and the dealer's screens, as dealer1, against the stand-in. */
public class DealerTest extends ScreenTestSupport {
    /**
     * IMEIs of the devices the tests change, each shown in the lists under its device name (Stock
     * 05, Stock 06, Stock 07, Van 01); all are 15 digits, while shorter entries are what the
     * screens reject.
     */
    private static final String STOCK05 = "358899051234603", STOCK06 = "358899051234611",
            STOCK07 = "358899051234629", VAN01 = "358899051234561";
    /**
     * Set by the login of each test; the home activity stays underneath every dealer screen opened
     * afterwards.
     */
    private MainBaiduActivity home;

    /** Logs in as the dealer and opens the dealer menu from Me's dealer row. */
    private DealerFunctionsActivity openMenu() {
        home = loginToHome("dealer1", "dealer1pw");
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        View me = home.getSupportFragmentManager().findFragmentById(R.id.fragment_me).getView();
        // The row is not shown until the Me fragment is laid out, so the click waits for it rather
        // than acting on a hidden view.
        waitFor(() -> me.findViewById(R.id.rly_dealer).isShown());
        me.findViewById(R.id.rly_dealer).performClick();
        return next(DealerFunctionsActivity.class);
    }

    private static List<String> texts(Activity activity) {
        // Running queued main-looper tasks first makes the collected texts include UI updates that
        // were posted but not yet applied.
        shadowOf(Looper.getMainLooper()).idle();
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private static String text(Activity activity, int id) {
        // Fails with a ClassCastException if the id is not a TextView, and with a
        // NullPointerException if the activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        // Only the latest toast counts: a matching toast followed by any other one never satisfies
        // the wait.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String string(int resId) {
        return app.getString(resId);
    }

    /** Taps the row of the list (a ListView or the device list) that shows this text. */
    private static void tapRow(Activity activity, int listId, String text) {
        // Only children currently laid out are searched, so a row scrolled out of view is not
        // found.
        AdapterView<?> list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (visibleTexts(row).contains(text)) {
                // getPositionForView converts the child into its adapter position, because child
                // index and adapter position differ once a list has scrolled.
                list.performItemClick(row, list.getPositionForView(row), 0);
                return;
            }
        }
        // The message lists the window's visible texts to show which rows were there instead.
        throw new AssertionError("no row " + text + " in " + texts(activity));
    }

    /** Picks a customer in the target-customer tree the screen opens; back on the screen after. */
    private void chooseCustomer(Activity screen, String name) {
        CustomerTreeChooseActivity tree = next(CustomerTreeChooseActivity.class);
        // The tree shows the current customer in its header (tv_customername) and the
        // sub-customers in listview_customer; the wait accepts either place, and the click below
        // goes to whichever one holds the name.
        waitFor(() -> texts(tree).contains(name) || text(tree, R.id.tv_customername).equals(name));
        if (text(tree, R.id.tv_customername).equals(name)) {
            click(tree, R.id.lly_customer);
        } else {
            tapRow(tree, R.id.listview_customer, name);
        }
        // A pick finishes the tree, so a still-open tree here means the tap chose nothing.
        assertTrue(tree.isFinishing());
        backTo(screen);
    }

    /** Opens the dealer device list of the menu's customer and waits for its devices. */
    private DealerDeviceListActivity deviceList(DealerFunctionsActivity menu, String count) {
        click(menu, R.id.lly_devicelist);
        DealerDeviceListActivity list = next(DealerDeviceListActivity.class);
        // count is the list's label, such as All[3] for three devices; waiting for that exact
        // label means the customer's devices have loaded, not just the screen.
        waitFor(() -> texts(list).contains(count));
        return list;
    }

    /** Opens the dealer functions of a device of the dealer device list. */
    private DealerDeviceFunctionsActivity functions(DealerDeviceListActivity list, String name) {
        tapRow(list, R.id.listview, name);
        DealerDeviceFunctionsActivity functions = next(DealerDeviceFunctionsActivity.class);
        // tv_userdue stays empty until the device's data arrives, so a non-empty text marks the
        // end of the load.
        waitFor(() -> !text(functions, R.id.tv_userdue).isEmpty());
        return functions;
    }

    /** Sets the date of the date picker the screen shows and confirms it. */
    private static void pickDate(Calendar date) {
        // The cast assumes the latest dialog is the picker that the preceding click opened; any
        // other dialog makes it fail.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the month passes through
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the date-set listener's view updates before the caller reads the date
        // field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the detail; Android reports its focused field as the current focus, as a phone does. */
    private static void save(DealerDeviceDetailActivity detail) {
        // The shadow is given the focused view explicitly, so the save click sees a current focus
        // just as it would on a device.
        shadowOf(detail).setCurrentFocus(detail.getWindow().getDecorView().findFocus());
        click(detail, R.id.tabs_right_tv);
        // Finishing is the screen's sign that the save went through; a refused save leaves it open
        // and the wait fails.
        waitFor(detail::isFinishing);
    }

    /** The screen that finished hands its result back to the one that started it for one. */
    private static void returnResult(Activity caller, Activity callee) {
        // getNextStartedActivityForResult consumes the recorded start, so each call pairs with one
        // startActivityForResult. Passing back that same intent lets receiveResult deliver the
        // request code the caller used.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Scans a barcode on the screen that launched the scanner. */
    private void scan(Activity screen, String code) {
        // The scanner launch is recorded as a for-result start on the screen that launched it.
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The same launch also sits in the app's started-activity queue; it is drained so the next
        // screen taken from that queue is not the scanner.
        shadowOf(app).getNextStartedActivity();
        // The code goes back in the SCAN_RESULT extra, with RESULT_OK as a successful scan would
        // send.
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    private String ymd(long millis) {
        // Uses the app's own date format, so expected and shown dates compare as equal strings
        // whatever the day length or time of day.
        return DateUtil.getYMDByLongTime(millis, app);
    }

    @Test
    public void monitorButtonAndMeOpenTheMenuForTheChosenCustomer() {
        home = loginToHome("dealer1", "dealer1pw");
        MonitorFragment homeMonitor = (MonitorFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor);
        View dealerButton = homeMonitor.getView().findViewById(R.id.tabs_back);
        // The button is clicked repeatedly until a DealerFunctionsActivity start appears. peek
        // leaves that start in the queue, so next() below can still take it.
        waitFor(() -> {   // the monitor takes taps once its map is ready
            dealerButton.performClick();
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(DealerFunctionsActivity.class.getName());
        });
        DealerFunctionsActivity menu = next(DealerFunctionsActivity.class);
        assertEquals("North Fleet Supply", text(menu, R.id.tv_target_customername));

        click(menu, R.id.rly_targetcustomer);
        chooseCustomer(menu, "Anna Berg");
        assertEquals("Anna Berg", text(menu, R.id.tv_target_customername));

        click(menu, R.id.lly_monitor);
        DealerMonitorActivity monitor = next(DealerMonitorActivity.class);
        MonitorFragment fragment = (MonitorFragment) monitor.getSupportFragmentManager().findFragmentById(R.id.fragment_dealer_monitor);
        // A one-element array lets the async map callback store the map, since a lambda cannot
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Markers appear only after the devices load, so the wait requires exactly one marker with
        // snippet 1002 rather than reading the markers at once.
        waitFor(() -> map[0] != null && map[0].getMarkers().stream().filter(m -> "1002".equals(m.getSnippet())).count() == 1);
        assertEquals("Anna Berg", text(monitor, R.id.tabs_title));
        assertTrue(map[0].getMarkers().stream().map(Marker::getSnippet).anyMatch("1001"::equals));
        click(monitor, R.id.tabs_back);
        assertTrue(monitor.isFinishing());

        // Anna Berg, now the menu's target, has three devices, which gives the All[3] label.
        DealerDeviceListActivity list = deviceList(menu, "All[3]");
        assertTrue(texts(list).containsAll(List.of("Anna Berg", "Van 01", "Truck 02", "Car 03")));
        tapRow(list, R.id.listview, "Car 03");
        DealerDeviceFunctionsActivity functions = next(DealerDeviceFunctionsActivity.class);
        // The functions screen receives its customer id through the intent as well as the device.
        assertEquals(10L, functions.getIntent().getLongExtra("customerId", 0));
        waitFor(() -> text(functions, R.id.tv_imei).equals("358899051234587"));

        // the list's customers button opens the tree; the pick gets its own dealer device list
        click(list, R.id.tabs_right);
        CustomerTreeActivity tree = next(CustomerTreeActivity.class);
        waitFor(() -> texts(tree).contains("Carl Dahl"));
        tapRow(tree, R.id.listview_customer, "Carl Dahl");
        DealerDeviceListActivity carls = next(DealerDeviceListActivity.class);
        // The chosen customer's list shows only that customer's device, hence All[1].
        waitFor(() -> texts(carls).containsAll(List.of("Carl Dahl", "Bike 04", "All[1]")));
    }

    @Test
    public void dealerDetailSavesFieldsIconAndUserDueDate() {
        DealerFunctionsActivity menu = openMenu();
        DealerDeviceListActivity list = deviceList(menu, "All[3]");
        DealerDeviceFunctionsActivity functions = functions(list, "Stock 05");
        assertEquals(STOCK05, text(functions, R.id.tv_imei));
        click(functions, R.id.lly_devicedetail);
        DealerDeviceDetailActivity detail = next(DealerDeviceDetailActivity.class);
        // the screen loads the device again and fills its fields from the answer: type after it
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Stock 05", text(detail, R.id.et_devicename));
        assertEquals("+31612345005", text(detail, R.id.et_simcard));
        // The lifelong row is hidden for this device; for Stock 07 the detail shows it (see the
        // lifelong tests).
        assertFalse(detail.findViewById(R.id.rly_iflifelong).isShown());

        type(detail, R.id.et_devicename, "Van 05");
        type(detail, R.id.et_carnumber, "NL-55-XK");
        click(detail, R.id.rly_deviceicon);
        DeviceIconsActivity icons = next(DeviceIconsActivity.class);
        // Tapping the Truck cell finishes the icon screen with a result, which returnResult then
        // delivers to the detail.
        tapRow(icons, R.id.gridview, string(R.string.deviceTruck));
        returnResult(detail, icons);
        // The icon view is checked through the drawable resource it was created from,
        // marker_truck_stop for the Truck choice.
        assertEquals(R.drawable.marker_truck_stop, shadowOf(((ImageView) detail.findViewById(R.id.iv_deviceicon)).getDrawable()).getCreatedFromResId());

        click(detail, R.id.rly_userdue);
        Calendar due = Calendar.getInstance();
        // A due date 200 days ahead; only its formatted day is compared, so the time of day does
        // not matter.
        due.add(Calendar.DAY_OF_YEAR, 200);
        pickDate(due);
        assertEquals(ymd(due.getTimeInMillis()), text(detail, R.id.tv_userdue));
        save(detail);

        backTo(functions);
        waitFor(() -> text(functions, R.id.tv_devicename).equals("Van 05"));
        assertEquals(ymd(due.getTimeInMillis()), text(functions, R.id.tv_userdue));
        // The Truck choice reaches the server as the IconTypeBigHc icon type.
        assertEquals(Constants.IconType.IconTypeBigHc, server.deviceWithImei(STOCK05).get("icontype").getAsInt());
        assertEquals("NL-55-XK", server.deviceWithImei(STOCK05).get("carnumber").getAsString());
    }

    @Test
    public void sellOneDeviceFromTheDeviceList() {
        DealerFunctionsActivity menu = openMenu();
        DealerDeviceListActivity list = deviceList(menu, "All[3]");
        DealerDeviceFunctionsActivity functions = functions(list, "Stock 05");
        click(functions, R.id.lly_devicesell);
        DeviceSellActivity sell = next(DeviceSellActivity.class);
        // The sell screen fills its fields after the device loads, so the name is awaited before
        // the type is read.
        waitFor(() -> text(sell, R.id.tv_devicename).equals("Stock 05"));
        assertEquals("LT-300", text(sell, R.id.tv_devicetype));

        click(sell, R.id.tabs_right_tv);
        // This first submit has no target customer yet, so the screen answers with the
        // selectCustomer toast.
        assertEquals(string(R.string.selectCustomer), ShadowToast.getTextOfLatestToast());
        click(sell, R.id.rly_targetcustomer);
        chooseCustomer(sell, "Carl Dahl");
        assertEquals("Carl Dahl", text(sell, R.id.tv_target_customername));
        type(sell, R.id.et_simcard, "+31612349999");
        click(sell, R.id.tabs_right_tv);
        waitFor(sell::isFinishing);

        backTo(functions);
        waitFor(() -> text(functions, R.id.tv_target_customername).equals("Carl Dahl"));
        // The functions screen is finished by hand so the list below it resumes and reloads.
        functions.finish();
        backTo(list);
        // After the sale Stock 05 belongs to Carl Dahl, so the label drops from All[3] to All[2]
        // and its row disappears.
        waitFor(() -> texts(list).contains("All[2]"));
        assertFalse(texts(list).contains("Stock 05"));
        assertEquals("+31612349999", server.deviceWithImei(STOCK05).get("simcard").getAsString());
    }

    @Test
    public void batchSellToTheMenusCustomer() {
        DealerFunctionsActivity menu = openMenu();
        click(menu, R.id.rly_targetcustomer);
        chooseCustomer(menu, "Anna Berg");
        click(menu, R.id.lly_batchsell);
        DeviceBatchSellActivity sell = next(DeviceBatchSellActivity.class);
        assertEquals("Anna Berg", text(sell, R.id.tv_target_customername));
        type(sell, R.id.et_imeis, STOCK05 + "\n\n" + STOCK06);   // a blank line between them
        click(sell, R.id.tabs_right_tv);
        waitFor(sell::isFinishing);

        backTo(menu);
        // Anna Berg's three devices plus the two just sold make All[5].
        DealerDeviceListActivity list = deviceList(menu, "All[5]");
        assertTrue(texts(list).containsAll(List.of("Stock 05", "Stock 06")));
    }

    @Test
    public void batchMoveToTheMenusCustomer() {
        DealerFunctionsActivity menu = openMenu();
        click(menu, R.id.rly_targetcustomer);
        chooseCustomer(menu, "Carl Dahl");
        click(menu, R.id.lly_devicemove);
        DeviceBatchMoveActivity move = next(DeviceBatchMoveActivity.class);
        assertEquals("Carl Dahl", text(move, R.id.tv_target_customername));
        // The date is read before the move so it can be compared with the one the server holds
        // after it.
        long due = server.deviceWithImei(VAN01).get("plattime").getAsLong();
        type(move, R.id.et_imeis, VAN01);
        click(move, R.id.tabs_right_tv);
        waitFor(move::isFinishing);

        backTo(menu);
        // Carl Dahl's one device (Bike 04) plus the moved Van 01 make All[2].
        DealerDeviceListActivity list = deviceList(menu, "All[2]");
        assertTrue(texts(list).containsAll(List.of("Van 01", "Bike 04")));
        assertEquals(due, server.deviceWithImei(VAN01).get("plattime").getAsLong());   // a move keeps the dates
    }

    @Test
    public void rechargeAScannedDeviceWithAnAnnualCard() {
        DealerFunctionsActivity menu = openMenu();
        // With the camera permission already granted, the recharge button starts the scanner
        // directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(menu, R.id.lly_devicerecharge);
        scan(menu, STOCK06);
        DeviceRechargeActivity recharge = next(DeviceRechargeActivity.class);
        waitFor(() -> text(recharge, R.id.tv_targetname).equals("Stock 06"));
        // plattime is held in seconds; multiplying by 1000 gives the milliseconds that Calendar
        // and ymd use.
        long plat = server.deviceWithImei(STOCK06).get("plattime").getAsLong() * 1000;
        Calendar after = Calendar.getInstance();
        after.setTimeInMillis(plat);
        // An annual card extends the platform due date by one year from the current one, as the
        // after field shows.
        after.add(Calendar.YEAR, 1);
        assertEquals(ymd(plat), text(recharge, R.id.tv_duto));
        assertEquals(ymd(after.getTimeInMillis()), text(recharge, R.id.tv_platformdue_after));
        assertEquals(string(R.string.annualCard), text(recharge, R.id.tv_cardtype));

        click(recharge, R.id.tabs_right_tv);
        // Success is reported in a CustomDialog that names the recharged device.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("Stock 06"));
        assertEquals(4, server.account("dealer1").get("yearrechargepoint").getAsInt());
        assertEquals(ymd(after.getTimeInMillis()), ymd(server.deviceWithImei(STOCK06).get("plattime").getAsLong() * 1000));
    }

    @Test
    public void batchRechargeUsesLifelongCards() {
        DealerFunctionsActivity menu = openMenu();
        click(menu, R.id.lly_batchrecharge);
        DeviceBatchRechargeActivity recharge = next(DeviceBatchRechargeActivity.class);
        // Waiting for the recharge count means the account's card counts have loaded before the
        // lifelong count is read.
        waitFor(() -> text(recharge, R.id.tv_count_recharge).equals("5"));
        assertEquals("2", text(recharge, R.id.tv_count_lifelong));

        click(recharge, R.id.rly_cardtype);
        ShadowDialog.getLatestDialog().findViewById(R.id.rly_lifelongcard).performClick();
        assertEquals(string(R.string.lifeLongCard), text(recharge, R.id.tv_cardtype));
        // Choosing the lifelong card sets the user due date to one in 2099.
        assertTrue(text(recharge, R.id.tv_userdue).contains("2099"));
        // Batch recharge takes IMEIs separated by commas, whereas the sell and move screens here
        // are given line breaks.
        type(recharge, R.id.et_imeis, STOCK05 + "," + STOCK06);
        type(recharge, R.id.et_remark, "Fleet contract 2024");
        click(recharge, R.id.tabs_right_tv);
        waitFor(recharge::isFinishing);

        backTo(menu);
        click(menu, R.id.lly_batchrecharge);
        DeviceBatchRechargeActivity again = next(DeviceBatchRechargeActivity.class);
        waitFor(() -> text(again, R.id.tv_count_recharge).equals("5"));
        // Opening the screen again shows the lifelong count falling from 2 to 0 after the two
        // devices were recharged.
        assertEquals("0", text(again, R.id.tv_count_lifelong));
        assertEquals(1, server.deviceWithImei(STOCK05).get("lifelong").getAsInt());
        assertEquals("Fleet contract 2024", server.deviceWithImei(STOCK06).get("distributorremark").getAsString());
    }

    @Test
    public void changeTheImeiOfALifelongDevice() {
        DealerFunctionsActivity menu = openMenu();
        click(menu, R.id.lly_changeimei);
        DeviceChangeImeiActivity change = next(DeviceChangeImeiActivity.class);
        type(change, R.id.et_oldimei, STOCK07);
        type(change, R.id.et_newimei, "358899051299990");
        click(change, R.id.rly_devicetype);
        DeviceTypesActivity types = next(DeviceTypesActivity.class);
        waitFor(() -> texts(types).contains("VT08"));
        tapRow(types, R.id.listview, "VT08");
        // The chosen type only reaches the change screen through the result handed back here.
        returnResult(change, types);
        assertEquals("VT08", text(change, R.id.tv_devicetype));
        click(change, R.id.tabs_right_tv);
        // The success toast names the old and new IMEI, in the form "success\n old -> new".
        waitForToast(string(R.string.success) + "\n " + STOCK07 + " -> 358899051299990");
        // The change screen is closed by hand before going back to the menu.
        change.finish();

        backTo(menu);
        DealerDeviceListActivity list = deviceList(menu, "All[3]");
        DealerDeviceFunctionsActivity functions = functions(list, "Stock 07");
        waitFor(() -> text(functions, R.id.tv_imei).equals("358899051299990"));
        assertEquals("VT08", text(functions, R.id.tv_devicetype));
        // With the lifelong flag, the platform due field shows the lifelong text rather than a
        // date.
        assertEquals(string(R.string.lifelong), text(functions, R.id.tv_platformdue));
    }

    /** A lifelong device's platform due date can be changed by an account allowed to. */
    @Test
    public void lifelongDeviceTakesANewPlatformDueDate() {
        DealerFunctionsActivity menu = openMenu();
        DealerDeviceListActivity list = deviceList(menu, "All[3]");
        DealerDeviceFunctionsActivity functions = functions(list, "Stock 07");
        click(functions, R.id.lly_devicedetail);
        DealerDeviceDetailActivity detail = next(DealerDeviceDetailActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // For this lifelong device the detail shows the lifelong row and the red star on the
        // platform due date, both hidden for Stock 05.
        assertTrue(detail.findViewById(R.id.rly_iflifelong).isShown());
        assertTrue(detail.findViewById(R.id.tv_redstarplatformdue).isShown());
        click(detail, R.id.rly_platformdue);
        Calendar due = Calendar.getInstance();
        // Five years ahead; the server's plattime, in seconds, is compared on the formatted day
        // only.
        due.add(Calendar.YEAR, 5);
        pickDate(due);
        assertEquals(ymd(due.getTimeInMillis()), text(detail, R.id.tv_platformdue));
        save(detail);
        assertEquals(ymd(due.getTimeInMillis()), ymd(server.deviceWithImei(STOCK07).get("plattime").getAsLong() * 1000));
    }

    /** The screens check what they can before they ask the server. */
    @Test
    public void screensRejectMissingCustomerAndBadImeis() {
        DealerFunctionsActivity menu = openMenu();
        click(menu, R.id.lly_devicemove);
        DeviceBatchMoveActivity move = next(DeviceBatchMoveActivity.class);
        assertEquals("", text(move, R.id.tv_target_customername));   // the dealer itself is no target
        type(move, R.id.et_imeis, VAN01);
        click(move, R.id.tabs_right_tv);
        // Submitting with no target customer gives the selectCustomer toast before any request is
        // sent.
        assertEquals(string(R.string.selectCustomer), ShadowToast.getTextOfLatestToast());
        click(move, R.id.rly_targetcustomer);
        chooseCustomer(move, "Carl Dahl");
        // The second line has only five digits; the toast names that bad entry after a colon.
        type(move, R.id.et_imeis, VAN01 + "\n12345");
        click(move, R.id.tabs_right_tv);
        assertEquals(string(R.string.inputCompleteImeiError) + ":12345", ShadowToast.getTextOfLatestToast());
        click(move, R.id.tabs_back);
        assertTrue(move.isFinishing());

        backTo(menu);
        click(menu, R.id.lly_changeimei);
        DeviceChangeImeiActivity change = next(DeviceChangeImeiActivity.class);
        type(change, R.id.et_oldimei, "3588");
        click(change, R.id.tabs_right_tv);
        assertEquals(string(R.string.inputCompleteImeiError) + ":3588", ShadowToast.getTextOfLatestToast());
        // Neither the IMEI change nor the move reached the server, because both screens stopped at
        // their own checks.
        assertTrue(server.requests("changelifelongimei").isEmpty() && server.requests("batchmovedevices").isEmpty());
    }

    /** The server refuses unknown IMEIs, IMEI changes it cannot do and recharges without cards. */
    @Test
    public void serverRefusalsShowTheirReason() {
        DealerFunctionsActivity menu = openMenu();
        click(menu, R.id.lly_changeimei);
        DeviceChangeImeiActivity change = next(DeviceChangeImeiActivity.class);
        type(change, R.id.et_oldimei, STOCK05);
        type(change, R.id.et_newimei, "358899051299990");
        click(change, R.id.tabs_right_tv);
        // Stock 05 is refused as the old IMEI, and the screen shows the reason's string for the
        // server's code.
        waitForToast(string(R.string.code20012));
        type(change, R.id.et_oldimei, STOCK07);
        // A new IMEI that Van 01 already uses is refused with a different code.
        type(change, R.id.et_newimei, VAN01);
        click(change, R.id.tabs_right_tv);
        waitForToast(string(R.string.code20011));
        change.finish();

        backTo(menu);
        click(menu, R.id.lly_batchrecharge);
        DeviceBatchRechargeActivity recharge = next(DeviceBatchRechargeActivity.class);
        // The counts have to be loaded before typing, or the screen may still be filling itself
        // in.
        waitFor(() -> text(recharge, R.id.tv_count_lifelong).equals("2"));
        // This IMEI belongs to no device the server knows.
        type(recharge, R.id.et_imeis, "358899051299990");
        click(recharge, R.id.tabs_right_tv);
        waitForToast(string(R.string.code20005));
        type(recharge, R.id.et_imeis, STOCK07);
        click(recharge, R.id.tabs_right_tv);
        waitForToast(string(R.string.code20013));
        click(recharge, R.id.rly_cardtype);
        ShadowDialog.getLatestDialog().findViewById(R.id.rly_lifelongcard).performClick();
        // Three devices sent with the lifelong card. The refusal leaves the account's
        // zsrechargepoint at 2, leaves Stock 05 without a lifelong field and keeps the screen
        // open.
        type(recharge, R.id.et_imeis, STOCK05 + "," + STOCK06 + "," + "358899051234579");
        click(recharge, R.id.tabs_right_tv);
        waitForToast(string(R.string.code30011));
        assertFalse(recharge.isFinishing());
        assertEquals(2, server.account("dealer1").get("zsrechargepoint").getAsInt());
        assertFalse(server.deviceWithImei(STOCK05).has("lifelong"));
    }

    /** The dealer device list asks again for the customer it shows, after a network error too. */
    @Test
    public void dealerDeviceListRetriesItsCustomer() throws Exception {
        DealerFunctionsActivity menu = openMenu();
        click(menu, R.id.rly_targetcustomer);
        chooseCustomer(menu, "Anna Berg");
        int deadPort;
        // Port 0 makes the system pick a free port; closing the socket leaves nothing listening
        // there, so requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Pointing the server property at that closed port makes the device list's first request
        // fail and show the network-issue view.
        System.setProperty(OkgoUtil.SERVER_PROPERTY, "http://127.0.0.1:" + deadPort);
        click(menu, R.id.lly_devicelist);
        DealerDeviceListActivity list = next(DealerDeviceListActivity.class);
        waitFor(() -> list.findViewById(R.id.lly_networkissue).isShown());

        // Once the real port is restored, the refresh must ask again for Anna Berg. Her All[3]
        // label and Van 01 row prove it reused the chosen customer.
        System.setProperty(OkgoUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        click(list, R.id.tv_refresh);
        waitFor(() -> texts(list).contains("All[3]"));
        assertTrue(texts(list).contains("Van 01"));
    }
}
