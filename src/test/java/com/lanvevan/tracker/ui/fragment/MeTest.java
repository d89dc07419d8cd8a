/*
 * Exercises the home's fourth tab, the Me profile page, and the screens its rows open, for a
 * customer and a dealer account. openMe logs in, selects the tab and waits for the profile name,
 * and sets home and me, which view, text and tap read. Tests edit the profile and check that the
 * change comes back from the server, and upload a portrait, fetching it again over HTTP and
 * comparing its bytes. Others cover support contacts, feedback, the General screen, logout, which
 * rows each account sees, and rejected profile input.
 */
package com.lanvevan.tracker.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.ui.Login.ChangePwActivity;
import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.customer.CustomerEditActivity;
import com.lanvevan.tracker.ui.customer.CustomerEfenceListActivity;
import com.lanvevan.tracker.ui.customer.CustomerFeedbackActivity;
import com.lanvevan.tracker.ui.customer.GeneralActivity;
import com.lanvevan.tracker.ui.customer.PoiListActivity;
import com.lanvevan.tracker.ui.customer.ReportGeneratedActivity;
import com.lanvevan.tracker.ui.customer.ReportTaskListActivity;
import com.lanvevan.tracker.ui.customer.SettingsActivity;
import com.lanvevan.tracker.ui.customer.SupportCallActivity;
import com.lanvevan.tracker.ui.dealer.DealerFunctionsActivity;
import com.lanvevan.tracker.ui.simcard.SimCardActivity;
import com.lanvevan.tracker.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The Me tab and the screens it opens, against the stand-in server. */
public class MeTest extends ScreenTestSupport {
    private MainBaiduActivity home;
    /**
     * Looked up by id before its tab is selected, so the fragment already exists while hidden.
     */
    private MeFragment me;

    /** Logs in and shows the Me tab once the profile has arrived. */
    private void openMe(String account, String password, String name) {
        home = loginToHome(account, password);
        me = (MeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_me);
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        // The name arrives with the profile request, so a matching name shows the profile has
        // loaded.
        waitFor(() -> text(R.id.tv_name).equals(name));
    }

    private View view(int id) {
        // me.getView() is read on each call, so every lookup goes through the fragment's current
        // view.
        return me.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        // Fails on a hidden or disabled row instead of firing its click listener anyway.
        assertTrue(view(id).isShown() && view(id).isEnabled());
        view(id).performClick();
    }

    private static void waitForToast(Context context, int resId) {
        // Compares the latest toast with the resource text, polling because the toast follows a
        // server reply.
        waitFor(() -> context.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void meShowsProfileAndSavesEdits() {
        openMe("customer1", "tracker1", "Anna Berg");
        assertEquals("Account:customer1", text(R.id.tv_title));
        // The expected version string is built with the same helper the app uses, so the test
        // holds across version changes.
        assertEquals("Version:" + CommonUtils.getWholeAppVersionName(app), text(R.id.version_content));

        tap(R.id.info_rly);
        CustomerEditActivity edit = next(CustomerEditActivity.class);
        assertEquals("+15550100", ((TextView) edit.findViewById(R.id.et_phone)).getText().toString());
        type(edit, R.id.et_customername, "Anna Visser");
        type(edit, R.id.et_phone, "+15550111");
        click(edit, R.id.tabs_right_tv);
        // The edit screen finishes only after saving, so waiting for it orders the checks after
        // the save.
        waitFor(edit::isFinishing);

        backTo(home);
        // The new name shows only once Me has fetched the profile again after returning.
        waitFor(() -> text(R.id.tv_name).equals("Anna Visser"));
        tap(R.id.info_rly);
        // Reopening the editor shows the saved phone number, so the server kept the change.
        assertEquals("+15550111", ((TextView) next(CustomerEditActivity.class).findViewById(R.id.et_phone)).getText().toString());
    }

    @Test
    public void portraitUploadShowsInMeAtFullSize() throws Exception {
        openMe("customer1", "tracker1", "Anna Berg");
        tap(R.id.info_rly);
        CustomerEditActivity edit = next(CustomerEditActivity.class);
        click(edit, R.id.rly_portrait);
        // Tapping the portrait starts a picker for a result; its intent is kept so the reply can
        // be matched to it.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("picked", ".png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4};
        // These bytes are later compared one for one with what the server returns for the
        // portrait.
        Files.write(picture.toPath(), bytes);
        // The picker's reply hands back the temporary file as a file Uri.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitForToast(edit, R.string.uploadSuccess);
        click(edit, R.id.tabs_back);

        backTo(home);
        // A one-element array lets the polling lambda keep the last path it read.
        String[] url = {""};
        waitFor(() -> {   // Me asks for the profile again on its return; until then it has the old one
            // Each poll taps the portrait and removes the full-size image screen's intent; the
            // loop ends once that intent carries a non-empty path.
            tap(R.id.iv_header);
            Intent full = shadowOf(app).getNextStartedActivity();
            assertEquals(ImageShowActivity.class.getName(), full.getComponent().getClassName());
            url[0] = full.getStringExtra("path");
            return !url[0].isEmpty();
        });
        try (okhttp3.Response served = new OkHttpClient().newCall(new Request.Builder().url(url[0]).build()).execute()) {
            // Identical bytes show the uploaded picture was stored and served unchanged.
            assertArrayEquals(bytes, served.body().bytes());
        }
    }

    @Test
    public void supportCallsListAndDial() {
        openMe("customer1", "tracker1", "Anna Berg");
        // This row is shown only once the support data has loaded, so it is waited for before
        // tapping.
        waitFor(() -> view(R.id.rly_supportcall).isShown());
        tap(R.id.rly_supportcall);
        SupportCallActivity calls = next(SupportCallActivity.class);
        ListView list = calls.findViewById(R.id.lv_supportcall);
        waitFor(() -> list.getCount() == 5);
        // populateItems lays out the list's child views so their texts can be read.
        shadowOf(list).populateItems();
        assertTrue(visibleTexts(list).contains("Service desk"));

        // Row 0 opens the dialer with a phone number, row 2 a mail link, and row 3 copies its text
        // to the clipboard; row 1 is not checked.
        shadowOf(list).performItemClick(0);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550200", dial.getDataString());
        shadowOf(list).performItemClick(2);
        assertEquals("mailto:support@northfleet.example", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(list).performItemClick(3);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("northfleet-support", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void generalOpensSettingsAndChangePassword() {
        openMe("customer1", "tracker1", "Anna Berg");
        tap(R.id.rly_general);
        GeneralActivity general = next(GeneralActivity.class);
        click(general, R.id.settings_rly);
        next(SettingsActivity.class);
        // The General screen is clicked again after Settings starts, since the started screen is
        // only recorded and General still takes clicks.
        click(general, R.id.pw_rly);
        next(ChangePwActivity.class);
    }

    @Test
    public void feedbackSendsAndLists() {
        openMe("customer1", "tracker1", "Anna Berg");
        tap(R.id.rly_feedback);
        CustomerFeedbackActivity feedback = next(CustomerFeedbackActivity.class);
        ListView list = feedback.findViewById(R.id.lv_feedback);
        waitFor(() -> list.getCount() == 1);
        shadowOf(list).populateItems();
        assertTrue(visibleTexts(list).contains("The fuel sensor was recalibrated. Please check again."));

        click(feedback, R.id.tabs_right_tv);
        // Sending with no text shows this toast and adds nothing to the list.
        assertEquals(app.getString(R.string.feedbackNull), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.et_problemcontent, "Please add a weekly mileage report.");
        click(feedback, R.id.tabs_right_tv);
        // The new message goes to the top of the list, and with no reply yet its reply section is
        // GONE.
        waitFor(() -> list.getCount() == 2);
        shadowOf(list).populateItems();
        assertEquals("Please add a weekly mileage report.",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.lly_reply).getVisibility());
    }

    @Test
    public void rowsOpenTheirScreens() {
        openMe("customer1", "tracker1", "Anna Berg");
        // Parallel arrays: row i must open screen i.
        int[] rows = {R.id.rly_poi, R.id.rly_geofence, R.id.rly_generatedfiles, R.id.rly_report_task};
        Class<?>[] screens = {PoiListActivity.class, CustomerEfenceListActivity.class,
                ReportGeneratedActivity.class, ReportTaskListActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // A customer account does not see the dealer and SIM card rows.
        assertFalse(view(R.id.rly_dealer).isShown());
        assertFalse(view(R.id.rly_sim_card).isShown());
    }

    @Test
    public void logoutOpensLoginAndEndsTheSession() {
        openMe("customer1", "tracker1", "Anna Berg");
        assertTrue(server.isLoggedIn("customer1"));
        tap(R.id.exit);
        next(LoginActivity.class);
        assertTrue(home.isFinishing());
        // The default passed is true, so false means the flag was stored as false.
        assertFalse(new ShareData(app).getBoolean("isLogin", true));
        // The server-side session ends a little later than the login screen appears, so it is
        // waited for.
        waitFor(() -> !server.isLoggedIn("customer1"));
    }

    /** A dealer has the dealer and SIM rows, and no supplier above it to give support calls. */
    @Test
    public void dealerRowsFollowTheAccount() {
        openMe("dealer1", "dealer1pw", "North Fleet Supply");
        // The dealer rows appear only after the profile shows the account is a dealer, hence the
        // wait.
        waitFor(() -> view(R.id.rly_dealer).isShown());
        assertTrue(view(R.id.rly_sim_card).isShown());
        assertFalse(view(R.id.rly_supportcall).isShown());
        tap(R.id.rly_dealer);
        next(DealerFunctionsActivity.class);
        tap(R.id.rly_sim_card);
        next(SimCardActivity.class);
    }

    /** The profile is checked before it is sent: a name is needed and an e-mail must be one. */
    @Test
    public void profileEditRejectsBadInput() {
        openMe("customer1", "tracker1", "Anna Berg");
        tap(R.id.info_rly);
        CustomerEditActivity edit = next(CustomerEditActivity.class);
        // A name of a single space counts as no name.
        type(edit, R.id.et_customername, " ");
        click(edit, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.customerNameNull), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_customername, "Anna");
        type(edit, R.id.et_email, "anna.mail.example");
        click(edit, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.emailFormatError), ShadowToast.getTextOfLatestToast());
        // After a rejected save the edit screen stays open.
        assertFalse(edit.isFinishing());
    }
}
