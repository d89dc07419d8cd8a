/*
 * Drives the dealer's SIM card screens end to end under Robolectric. Each test logs in, reaches
 * the SIM home through openSimHome, then follows each started intent to the next screen with next,
 * nextScreen or nextList, and reads widgets by resource id. The helpers below turn list views into
 * row counts, row views and taps. waitFor holds each check until the server's answer shows on
 * screen. The simHome field keeps the home's controller, so a test can pause and resume the home
 * after a child screen closes, which makes the home reload. The expected values rest on fixed
 * server data: dealer1 has 26 SIM cards, 24 of them in stock.
 */
package com.lanvevan.tracker.ui.simcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.SimCardRechargeDetailEntry;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.customer.CustomerTreeActivity;
import com.lanvevan.tracker.ui.dealer.CustomerTreeChooseActivity;
import com.lanvevan.tracker.utils.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;

/** The SIM card screens of a dealer with the SIM function, against the stand-in server. */
public class SimCardTest extends ScreenTestSupport {
    /**
     * One year in milliseconds without leap days: 365 × 86,400,000 = 31,536,000,000. Expected
     * expiries are therefore exactly 365 days later.
     */
    private static final long YEAR = 365L * 86_400_000L;
    /**
     * Set by openSimHome. Tests call pause().resume() on it to make the home reload its counts
     * after a child screen has changed them.
     */
    private ActivityController<SimCardActivity> simHome;

    /** Launcher, login as dealer1, Me tab, SIM row: the SIM home once its counts are in. */
    private SimCardActivity openSimHome() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);   // as a phone's touch screen
        MainBaiduActivity home = loginToHome("dealer1", "dealer1pw");
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        // Lets the tab switch settle before the SIM row on the Me tab is clicked.
        idleFor(100);
        click(home, R.id.rly_sim_card);
        simHome = nextScreen(SimCardActivity.class);
        SimCardActivity sc = simHome.get();
        // The home is ready only when the total reads 26 and the first renewal row is visible.
        // Asserting earlier would race the count request.
        waitFor(() -> "26".equals(text(sc, R.id.tv_count_total_sim_card)) && sc.findViewById(R.id.lly_renewal1).isShown());
        return sc;
    }

    /** Like next(), but keeps the controller, so the test can bring the screen back to the front. */
    private <T extends Activity> ActivityController<T> nextScreen(Class<T> screen) {
        // A one-element array lets the lambda hand back the intent it found, because a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Skips intents with no component, so only screen launches are matched.
            do {
                started[0] = shadowOf(app).getNextStartedActivity();
            } while (started[0] != null && started[0].getComponent() == null);
            return started[0] != null;
        });
        // Fails at once if the next screen started is a different class.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible. The returned
        // controller can then pause and resume it later.
        return Robolectric.buildActivity(screen, started[0]).setup();
    }

    /**
     * A list screen with pull to refresh, its header moving at once (animations off, as on a test
     * phone: the header scrolls by the clock, which stands still while the test's looper runs),
     * once its first refresh is in.
     */
    private <T extends Activity> T nextList(Class<T> screen) {
        T activity = next(screen);
        PtrFrameLayout frame = activity.findViewById(R.id.rotate_header_list_view_frame);
        frame.setDurationToClose(0);
        frame.setDurationToCloseHeader(0);
        idleFor(200);
        return activity;
    }

    /** The screen's search field, searched with the keyboard's search key. */
    private static void search(Activity activity, int id, String text) {
        // Typing alone starts no search. The editor action that follows runs the field's search
        // handler, as the keyboard's search key would.
        type(activity, id, text);
        ((TextView) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list's rows (without its load-more footer). */
    private static ListAdapter rows(Activity activity, int id) {
        ListAdapter adapter = ((ListView) activity.findViewById(id)).getAdapter();
        // With a load-more footer, getAdapter returns a HeaderViewListAdapter whose count includes
        // the footer. Unwrapping it counts data rows only, for example 26 rather than 27.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Uses the list's own adapter, so positions include the footer, which sits right after the
        // last data row.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Passing the position as the id calls the list's item click listener as a tap would, even
        // though the row was never laid out.
        list.performItemClick(row(activity, listId, position), position, position);
    }

    private static String rowText(Activity activity, int listId, int position, int id) {
        return ((TextView) row(activity, listId, position).findViewById(id)).getText().toString();
    }

    private String date(long ms) {
        // Formats with the app's own date pattern, so expected dates match the screens' text.
        return DateUtil.getYMDByLongTime(ms, app);
    }

    @Test
    public void simHomeShowsCountsAndRenewalsAndFindsSimByNumber() {
        SimCardActivity sc = openSimHome();
        // 24 of the 26 cards are in stock.
        assertEquals("24", text(sc, R.id.tv_count_stock));
        assertEquals("IoT 30 MB / month, 1 year", text(sc, R.id.tv_renewal_name1));
        assertEquals("12", text(sc, R.id.tv_renewal1));
        assertEquals("1", text(sc, R.id.tv_renewal4));
        // The link to more renewals shows because there are five renewal packages, one more than
        // the home's four slots.
        assertTrue(sc.findViewById(R.id.lly_more_renewal).isShown());

        // A full SIM number skips the list and opens that card's main screen.
        search(sc, R.id.et_search_sim, "1440612340005");
        SimCardMainActivity main = next(SimCardMainActivity.class);
        assertEquals("1440612340005", text(main, R.id.tv_simcard));
        waitFor(() -> "IoT 500 MB / month".equals(text(main, R.id.tv_sim_package)));
        assertEquals(app.getString(R.string.simCardStatus0), text(main, R.id.tv_sim_status));
    }

    @Test
    public void simHomeShowsTheCustomerChosenInTheTree() {
        SimCardActivity sc = openSimHome();
        click(sc, R.id.tabs_right);
        CustomerTreeActivity tree = next(CustomerTreeActivity.class);
        // Row 1 is the customer Carl Dahl.
        waitFor(() -> rows(tree, R.id.listview_customer).getCount() == 2);
        assertEquals("Carl Dahl", rowText(tree, R.id.listview_customer, 1, R.id.tv_customername));
        tapRow(tree, R.id.listview_customer, 1);
        // Choosing a customer finishes the tree at once.
        assertTrue(tree.isFinishing());
        // Resuming the home, as happens when the tree closes, makes it reload for the chosen
        // customer. Its total drops to that customer's 2 cards.
        simHome.pause().resume();
        waitFor(() -> "2".equals(text(sc, R.id.tv_count_total_sim_card)));
        assertEquals("Carl Dahl", text(sc, R.id.tabs_title));
        assertEquals("2", text(sc, R.id.tv_count_stock));

        click(sc, R.id.rly_sim_card);
        SimCardListActivity list = nextList(SimCardListActivity.class);
        // The SIM list opened from the home is filtered to the chosen customer as well.
        waitFor(() -> rows(list, R.id.listview_simcard).getCount() == 2);
    }

    @Test
    public void simListPagesAndSearchesAndDetailCopiesAndSavesRemark() {
        SimCardActivity sc = openSimHome();
        click(sc, R.id.rly_sim_card);
        SimCardListActivity list = nextList(SimCardListActivity.class);
        // A page holds 20 rows.
        waitFor(() -> rows(list, R.id.listview_simcard).getCount() == 20);
        ListView listView = list.findViewById(R.id.listview_simcard);
        // The last adapter position is the footer. Clicking it loads the next page: 20 + 6 = 26.
        row(list, R.id.listview_simcard, listView.getAdapter().getCount() - 1).performClick();   // "Load more"
        waitFor(() -> rows(list, R.id.listview_simcard).getCount() == 26);
        // After 26 data rows, index 26 is the footer, whose text now says all data are loaded.
        assertEquals(app.getString(R.string.allDataLoad), ((TextView) row(list, R.id.listview_simcard, 26)).getText().toString());

        search(list, R.id.sim_search, "34001");
        // "34001" matches numbers ending 0010 to 0019, so 10 rows. 1440612340001 contains "34000",
        // not "34001", so it is left out.
        waitFor(() -> rows(list, R.id.listview_simcard).getCount() == 10);
        assertEquals("1440612340010", rowText(list, R.id.listview_simcard, 0, R.id.tv_simcard));
        click(list, R.id.tv_clear);
        // Clearing the search brings back the first page of 20.
        waitFor(() -> rows(list, R.id.listview_simcard).getCount() == 20);

        // Row 2 is the third card, ending 0003.
        tapRow(list, R.id.listview_simcard, 2);
        SimCardMainActivity main = next(SimCardMainActivity.class);
        assertEquals("1440612340003", text(main, R.id.tv_simcard));
        click(main, R.id.rly_sim_detail);
        SimCardDetailActivity detail = next(SimCardDetailActivity.class);
        waitFor(() -> "1440612340003".equals(text(detail, R.id.tv_simcard)));
        assertEquals("IoT 100 MB / month", text(detail, R.id.tv_package_name));
        assertEquals("358899051234587", text(detail, R.id.tv_imei));
        assertEquals("81.1", text(detail, R.id.tv_flow_remain));
        click(detail, R.id.rly_iccid);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the ICCID row copies the full ICCID to the clipboard.
        assertEquals("89314406120000340003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        type(detail, R.id.et_remark, "Spare for truck 02");
        // Saving closes the detail screen. Reopening it and reading the remark back proves the
        // server stored the remark.
        click(detail, R.id.tabs_right_tv);
        waitFor(detail::isFinishing);
        click(main, R.id.rly_sim_detail);
        SimCardDetailActivity again = next(SimCardDetailActivity.class);
        waitFor(() -> "Spare for truck 02".equals(text(again, R.id.et_remark)));
    }

    @Test
    public void batchRechargeShowsResultExtendsExpiryAndAppearsInHistory() {
        SimCardActivity sc = openSimHome();
        click(sc, R.id.rly_sim_card_recharge);
        SimCardRechargeActivity recharge = next(SimCardRechargeActivity.class);
        // One SIM number per line.
        type(recharge, R.id.et_simcards, "1440612340001\n1440612340021");
        type(recharge, R.id.et_remark, "Yearly renewal");
        click(recharge, R.id.tabs_right_tv);
        SimCardRechargeSuccessActivity result = next(SimCardRechargeSuccessActivity.class);
        waitFor(() -> rows(result, R.id.listview_sim_recharge_success).getCount() == 2);
        assertEquals(app.getString(R.string.success), rowText(result, R.id.listview_sim_recharge_success, 0, R.id.tv_sim_status));
        // no renewal of the 10 MB package is left
        assertEquals(app.getString(R.string.fail), rowText(result, R.id.listview_sim_recharge_success, 1, R.id.tv_sim_status));
        // Kept so it can be compared with the history detail below.
        String newExpiry = rowText(result, R.id.listview_sim_recharge_success, 0, R.id.tv_sim_after_time);

        // Checking progress closes the result and opens the recharge history.
        click(result, R.id.btn_check_progress);
        assertTrue(result.isFinishing());
        SimCardRechargeDetailsActivity history = nextList(SimCardRechargeDetailsActivity.class);
        waitFor(() -> rows(history, R.id.listview_simcard).getCount() == 2);
        tapRow(history, R.id.listview_simcard, 0);
        SimCardRechargeDetailActivity detail = next(SimCardRechargeDetailActivity.class);
        // The history hands its row's entry to the detail as the "bean" extra, which carries the
        // before and after expiry in milliseconds.
        SimCardRechargeDetailEntry.ListBean entry = (SimCardRechargeDetailEntry.ListBean) detail.getIntent().getSerializableExtra("bean");
        assertEquals("1440612340001", text(detail, R.id.tv_sim_card));
        // A successful recharge adds exactly YEAR to the old expiry.
        assertEquals(entry.getBeforeexpiretime() + YEAR, entry.getAfterexpiretime());
        assertEquals(newExpiry, text(detail, R.id.tv_sim_after_time));
        assertEquals(date(entry.getAfterexpiretime()), newExpiry);
        assertEquals(View.GONE, detail.findViewById(R.id.tv_recharge_fail_tips).getVisibility());
        tapRow(history, R.id.listview_simcard, 1);
        SimCardRechargeDetailActivity failed = next(SimCardRechargeDetailActivity.class);
        assertEquals("1440612340021", text(failed, R.id.tv_sim_card));
        // A failed recharge shows "-" in place of a new expiry and shows the failure tip.
        assertEquals("-", text(failed, R.id.tv_sim_after_time));
        assertTrue(failed.findViewById(R.id.tv_recharge_fail_tips).isShown());

        // The home is still alive under the other screens, so its views can still be clicked.
        click(sc, R.id.lly_more_renewal);
        SimCardRenewalActivity renewals = next(SimCardRenewalActivity.class);
        waitFor(() -> rows(renewals, R.id.listview_sim_card_renewal).getCount() == 5);
        assertEquals("11", rowText(renewals, R.id.listview_sim_card_renewal, 0, R.id.tv_renewal_amount));
        assertEquals("IoT 10 MB + SMS / month, 1 year", rowText(renewals, R.id.listview_sim_card_renewal, 4, R.id.tv_renewal_name));
        // The 10 MB package has none left, which is why the second card's recharge failed.
        assertEquals("0", rowText(renewals, R.id.listview_sim_card_renewal, 4, R.id.tv_renewal_amount));
    }

    @Test
    public void singleRechargeRestartsStoppedSimForAYear() {
        SimCardActivity sc = openSimHome();
        search(sc, R.id.et_search_sim, "1440612340009");
        ActivityController<SimCardMainActivity> mainScreen = nextScreen(SimCardMainActivity.class);
        SimCardMainActivity main = mainScreen.get();
        // simCardStatus2 is the status shown for this stopped card.
        waitFor(() -> app.getString(R.string.simCardStatus2).equals(text(main, R.id.tv_sim_status)));
        click(main, R.id.rly_sim_recharge);
        SimCardRechargeOneActivity one = next(SimCardRechargeOneActivity.class);
        waitFor(() -> "IoT 30 MB / month".equals(text(one, R.id.tv_sim_package)));
        assertEquals("1440612340009", text(one, R.id.tv_sim_card));
        click(one, R.id.tabs_right_tv);
        SimCardRechargeSuccessActivity result = next(SimCardRechargeSuccessActivity.class);
        waitFor(() -> rows(result, R.id.listview_sim_recharge_success).getCount() == 1);
        assertEquals(app.getString(R.string.success), rowText(result, R.id.listview_sim_recharge_success, 0, R.id.tv_sim_status));
        // it had expired: a year from today
        assertEquals(date(System.currentTimeMillis() + YEAR), rowText(result, R.id.listview_sim_recharge_success, 0, R.id.tv_sim_after_time));
        // Continue closes the result and returns to the single-recharge screen.
        click(result, R.id.btn_continue);
        assertTrue(result.isFinishing());
        click(one, R.id.tabs_back);
        // Resuming the main screen reloads the card. It is now in status 0 and expires a year from
        // today.
        mainScreen.pause().resume();
        waitFor(() -> app.getString(R.string.simCardStatus0).equals(text(main, R.id.tv_sim_status)));
        assertEquals(date(System.currentTimeMillis() + YEAR), text(main, R.id.tv_sim_expire_time));
    }

    @Test
    public void saleMovesSimsToTheChosenCustomer() {
        SimCardActivity sc = openSimHome();
        click(sc, R.id.rly_sim_card_sale);
        ActivityController<SimCardSaleActivity> saleScreen = nextScreen(SimCardSaleActivity.class);
        SimCardSaleActivity sale = saleScreen.get();
        type(sale, R.id.et_simcards, "1440612340005\n1440612340006");
        click(sale, R.id.rly_targetcustomer);
        CustomerTreeChooseActivity tree = next(CustomerTreeChooseActivity.class);
        waitFor(() -> rows(tree, R.id.listview_customer).getCount() == 2);
        // Reads the first customer name view in the tree, the top row.
        assertEquals("North Fleet Supply", text(tree, R.id.tv_customername));
        android.widget.ListView customers = tree.findViewById(R.id.listview_customer);
        // Picks row 1, Carl Dahl, the same way tapRow does.
        customers.performItemClick(customers.getAdapter().getView(1, null, customers), 1, 1);
        assertTrue(tree.isFinishing());
        // Resuming the sale screen shows the customer chosen in the tree.
        saleScreen.pause().resume();
        assertEquals("Carl Dahl", text(sale, R.id.tv_target_customername));
        click(sale, R.id.tabs_right_tv);
        waitFor(sale::isFinishing);

        simHome.pause().resume();
        // Selling two cards takes them out of the dealer's stock, 24 − 2 = 22, while the total
        // stays 26.
        waitFor(() -> "22".equals(text(sc, R.id.tv_count_stock)));
        assertEquals("26", text(sc, R.id.tv_count_total_sim_card));
        // With no customer chosen on the home, the title is the plain SIM title.
        assertEquals(app.getString(R.string.simCard), text(sc, R.id.tabs_title));
    }

    @Test
    public void simFunctionOnlyForAccountsThatHaveIt() {
        // customer1's account has no SIM function.
        MainBaiduActivity home = loginToHome("customer1", "tracker1");
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        idleFor(100);
        assertEquals(View.GONE, home.findViewById(R.id.rly_sim_card).getVisibility());
        // Opens the SIM home directly, past the hidden row.
        open(SimCardActivity.class);   // the server refuses it too
        // code10006 is the server's refusal message.
        waitFor(() -> app.getString(R.string.code10006).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchSaleAndRechargeRefuseWhatIsMissingOrUnknown() {
        SimCardActivity sc = openSimHome();
        // A blank number is refused on the device, before any request.
        search(sc, R.id.et_search_sim, " ");
        assertEquals("Please enter the SIM number.", ShadowToast.getTextOfLatestToast());
        search(sc, R.id.et_search_sim, "1440612349999");
        // code20030 is the message for an unknown SIM number.
        waitFor(() -> app.getString(R.string.code20030).equals(ShadowToast.getTextOfLatestToast()));
        // Drains every started intent. Any with a component would be a screen launch.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null);   // no SIM screen opened
        }

        click(sc, R.id.rly_sim_card_sale);
        SimCardSaleActivity sale = next(SimCardSaleActivity.class);
        type(sale, R.id.et_simcards, "1440612340005");
        click(sale, R.id.tabs_right_tv);
        // A sale without a target customer is refused, and the sale screen stays open.
        assertEquals(app.getString(R.string.selectCustomer), ShadowToast.getTextOfLatestToast());
        assertFalse(sale.isFinishing());

        click(sc, R.id.rly_sim_card_recharge);
        SimCardRechargeActivity recharge = next(SimCardRechargeActivity.class);
        type(recharge, R.id.et_simcards, "1440612340001\n1440612349999");
        click(recharge, R.id.tabs_right_tv);
        // One unknown number fails the whole batch, and no result screen opens.
        waitFor(() -> app.getString(R.string.code20030).equals(ShadowToast.getTextOfLatestToast()));
        click(sc, R.id.rly_sim_card_recharge_details);
        SimCardRechargeDetailsActivity history = nextList(SimCardRechargeDetailsActivity.class);
        waitFor(() -> history.findViewById(R.id.tv_nodata).isShown());
        // The history stays empty, so the known card 0001 was not recharged either.
        assertEquals(0, rows(history, R.id.listview_simcard).getCount());
    }
}
