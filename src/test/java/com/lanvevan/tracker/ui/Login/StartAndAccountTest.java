/*
 * Covers start-up, login and the account screens with Robolectric, against the server provided by
 * the support class. Start-up fetches config and may resume a saved session. Login stores the
 * account and checks the password, and the login screen keeps a short history of accounts. Demo
 * and barcode login, the terms box, password recovery and change, and the update dialog are also
 * covered. The login helper fills in the form and presses done, and saved(index) reads one slot of
 * the stored account history. Results are checked in the ShareData and ShareDataUser stores and in
 * toast texts.
 */
package com.lanvevan.tracker.ui.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.ServiceTermConditionInfo;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.common.ShareDataUser;
import com.lanvevan.tracker.ui.common.WelcomeActivity;
import com.lanvevan.tracker.utils.MD5Util;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.views.dialog.VersionDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, log in and the account screens, against the stand-in server. */
public class StartAndAccountTest extends ScreenTestSupport {

    private void login(LoginActivity login, String account, String password) {
        // The agree box toggles, so it is clicked only when not yet selected; a second click would
        // untick it and leave done disabled.
        if (!login.findViewById(R.id.iv_checker_agree).isSelected()) {
            click(login, R.id.iv_checker_agree);
        }
        type(login, R.id.login_et_username, account);
        type(login, R.id.login_et_pw, password);
        click(login, R.id.tv_done);
    }

    /**
     * Slot 1 holds the newest account, as savedAccountsKeepThreeNewestFirst shows.
     */
    private ShareDataUser saved(int index) {
        return new ShareDataUser(app, index);
    }

    @Test
    public void startFetchesConfigAndOpensLoginForNewUser() {
        LoginActivity login = startToLogin();
        ShareData data = new ShareData(app);
        // Start-up stores the server's config: a demo account and scan login switched on, which
        // the login screen shows as its scan row.
        assertEquals("demo", SettingsUtil.getDemoAccount(data));
        assertTrue(SettingsUtil.getShowScanLogin(data));
        assertEquals(View.VISIBLE, login.findViewById(R.id.lly_scan_login).getVisibility());
    }

    @Test
    public void startLogsInSavedAccount() {
        // The password is saved as its MD5 hash, the same form a login stores.
        saved(1).saveLoginAccount("customer1", MD5Util.getMD5("tracker1"), true, true);
        ShareData data = new ShareData(app);
        // uid together with isLogin marks a session to resume at start.
        data.setString("uid", "customer1");
        data.setBoolean("isLogin", true);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idleFor(1000);
        // customerid 10 is stored only once the server accepts the saved login.
        waitFor(() -> saved(1).getLong("customerid", 0) == 10);
        assertEquals("Anna Berg", saved(1).getString("name", ""));
    }

    @Test
    public void startWithSavedAccountWhosePasswordChangedOpensLogin() {
        // The saved hash is of a password the server no longer accepts.
        saved(1).saveLoginAccount("customer1", MD5Util.getMD5("old"), true, true);
        ShareData data = new ShareData(app);
        data.setString("uid", "customer1");
        data.setBoolean("isLogin", true);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idleFor(1000);
        next(LoginActivity.class);
        // The default of true means this passes only if the failed resume set isLogin to false,
        // not if it merely removed the key.
        assertFalse(data.getBoolean("isLogin", true));
        assertEquals(app.getString(R.string.code10004), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithAccountAndPassword() {
        LoginActivity login = startToLogin();
        login(login, "customer1", "tracker1");
        waitFor(login::isFinishing);
        // A successful login stores the account name, the MD5 of the password and the customer id
        // the server returned.
        assertEquals("customer1", saved(1).getString("uid", ""));
        assertEquals(MD5Util.getMD5("tracker1"), saved(1).getString("password", ""));
        assertEquals(10, saved(1).getLong("customerid", 0));
        assertTrue(new ShareData(app).getBoolean("isLogin", false));
    }

    @Test
    public void loginWithWrongPasswordShowsServerError() {
        LoginActivity login = startToLogin();
        login(login, "customer1", "nope");
        // The refusal arrives asynchronously, so the toast is waited for before its text is
        // compared.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.code10004), ShadowToast.getTextOfLatestToast());
        // The screen stays open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedAccountsPickAndDelete() {
        login(startToLogin(), "customer1", "tracker1");
        waitFor(() -> saved(1).getLong("customerid", 0) == 10);
        login(open(LoginActivity.class), "dealer1", "dealer1pw");
        // The later login takes slot 1, pushing the first account to slot 2.
        waitFor(() -> saved(1).getLong("customerid", 0) == 20);

        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.show_history);
        // The second history row shows the older account.
        TextView second = (TextView) ((android.view.ViewGroup) login.findViewById(R.id.history_rly2)).getChildAt(0);
        assertEquals("customer1", second.getText().toString());
        // Picking it logs in again and moves that account back to slot 1, with the other account
        // in slot 2.
        login.onHistoryAccountListener2(second);
        waitFor(login::isFinishing);
        assertEquals("customer1", saved(1).getString("uid", ""));
        assertEquals("dealer1", saved(2).getString("uid", ""));

        login = open(LoginActivity.class);
        click(login, R.id.show_history);
        login.onBackPressed();   // back closes the open list, not the screen
        assertEquals(View.GONE, login.findViewById(R.id.history_rly).getVisibility());
        assertFalse(login.isFinishing());
        // Deleting the first entry moves dealer1 up to slot 1 and hides the second row, as only
        // one account remains.
        login.onDelHistoryListener1(null);
        assertEquals("dealer1", saved(1).getString("uid", ""));
        assertEquals(View.GONE, login.findViewById(R.id.history_rly2).getVisibility());
    }

    @Test
    public void savedAccountsKeepThreeNewestFirst() {
        saved(1).saveLoginAccount("a", "1", true, true);
        saved(1).saveLoginAccount("b", "2", true, true);
        saved(1).saveLoginAccount("c", "3", true, true);
        saved(1).saveLoginAccount("d", "4", true, true);
        assertEquals("d", saved(1).getString("uid", ""));
        // Four saves keep three: after a, b, c and d the newest is d and the oldest kept is b, so
        // a dropped out.
        assertEquals("b", saved(3).getString("uid", ""));
        // Saving b again moves it to the front with its new password; d and c shift down rather
        // than b being kept twice.
        saved(1).saveLoginAccount("b", "5", true, true);
        assertEquals("b", saved(1).getString("uid", ""));
        assertEquals("5", saved(1).getString("password", ""));
        assertEquals("d", saved(2).getString("uid", ""));
        assertEquals("c", saved(3).getString("uid", ""));
    }

    @Test
    public void demoLoginFromConfigLeavesSavedAccountsAsTheyWere() {
        login(startToLogin(), "customer1", "tracker1");
        waitFor(() -> saved(1).getLong("customerid", 0) == 10);
        LoginActivity login = open(LoginActivity.class);
        // The demo button shows only after the config has loaded.
        waitFor(() -> login.findViewById(R.id.tv_demo).getVisibility() == View.VISIBLE);
        click(login, R.id.tv_demo);
        waitFor(login::isFinishing);
        assertEquals("demo", new ShareData(app).getString("uid", ""));
        // The demo login becomes the current uid but is not added to the history, so slot 2 stays
        // empty behind customer1.
        assertEquals("", saved(2).getString("uid", ""));

        LoginActivity again = open(LoginActivity.class);
        // Picking the first history entry logs customer1 back in; the handler is called directly
        // with a null view.
        again.onHistoryAccountListener1(null);
        waitFor(again::isFinishing);
        assertEquals("customer1", new ShareData(app).getString("uid", ""));
    }

    @Test
    public void scanDeviceBarcodeLogsIn() {
        LoginActivity login = startToLogin();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(login, R.id.iv_scan_btn);
        // With camera permission granted, the scan button starts the barcode capture screen for a
        // result, and a result carrying SCAN_RESULT is fed back as if scanned.
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Intent result = new Intent().putExtra("SCAN_RESULT", "358899051234595");
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, result);
        waitFor(login::isFinishing);
        // The scanned number logs in as a device account, storing customertype 9, the scanned IMEI
        // and device id 1004.
        assertEquals(9, saved(1).getInt("customertype", 0));
        assertEquals("358899051234595", saved(1).getString("imei", ""));
        assertEquals(1004, saved(1).getLong("deviceid", 0));
    }

    @Test
    public void termsLinkAndCheckboxGateLogin() {
        LoginActivity login = startToLogin();
        View done = login.findViewById(R.id.tv_done);
        // Done stays disabled until the terms box is ticked.
        assertFalse(done.isEnabled());
        click(login, R.id.iv_checker_agree);
        assertTrue(done.isEnabled());
        Spanned terms = (Spanned) ((TextView) login.findViewById(R.id.tv_loginterms1)).getText();
        // The terms text carries URL spans, and the first must point at the app's terms link.
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);
        assertEquals(ServiceTermConditionInfo.getAppTermLink(), links[0].getURL());
    }

    @Test
    public void findPasswordWithMailedCode() {
        LoginActivity login = startToLogin();
        // The find-password row is waited for, since it does not show at once.
        waitFor(() -> login.findViewById(R.id.rly_findpassword).getVisibility() == View.VISIBLE);
        click(login, R.id.tv_findpassword);
        FindPasswordActivity find = next(FindPasswordActivity.class);
        type(find, R.id.et_account, "customer1");
        type(find, R.id.et_email, "customer1@mail.example");
        find.onNextListener(null);
        FindPasswordStep2Activity step2 = next(FindPasswordStep2Activity.class);
        // The code the server issued for this account is read back from the server and typed in.
        type(step2, R.id.et_verficode, server.lastVerifyCode("customer1"));
        type(step2, R.id.et_newpassword, "fresh2024");
        type(step2, R.id.et_confirmpassword, "fresh2024");
        step2.onTitleRightTextListener(null);
        // Success returns to a fresh login, where the new password works.
        LoginActivity again = next(LoginActivity.class);
        login(again, "customer1", "fresh2024");
        waitFor(again::isFinishing);
        assertEquals(10, saved(1).getLong("customerid", 0));
    }

    @Test
    public void findPasswordWithWrongCodeIsRefused() {
        FindPasswordActivity find = open(FindPasswordActivity.class);
        type(find, R.id.et_account, "customer1");
        type(find, R.id.et_email, "customer1@mail.example");
        find.onNextListener(null);
        FindPasswordStep2Activity step2 = next(FindPasswordStep2Activity.class);
        // The typed code is chosen to differ from the one issued: 111111 if the issued code
        // happens to be 000000, otherwise 000000.
        type(step2, R.id.et_verficode, "000000".equals(server.lastVerifyCode("customer1")) ? "111111" : "000000");
        type(step2, R.id.et_newpassword, "fresh2024");
        type(step2, R.id.et_confirmpassword, "fresh2024");
        step2.onTitleRightTextListener(null);
        waitFor(() -> app.getString(R.string.code10005).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the second step open for another try.
        assertFalse(step2.isFinishing());
    }

    @Test
    public void defaultPasswordMustBeChangedFirst() {
        LoginActivity login = startToLogin();
        login(login, "newuser", "123456");
        // This password leads to the change screen rather than home, and no session is marked yet.
        ChangeSimplePasswordActivity change = next(ChangeSimplePasswordActivity.class);
        assertFalse(new ShareData(app).getBoolean("isLogin", false));
        type(change, R.id.et_newpassword, "better99");
        type(change, R.id.et_confirmpassword, "better99");
        change.onTitleRightListener(null);
        waitFor(change::isFinishing);
        // The session begins only after the change, and the stored hash is of the new password.
        assertTrue(new ShareData(app).getBoolean("isLogin", false));
        assertEquals(MD5Util.getMD5("better99"), saved(1).getString("password", ""));
    }

    @Test
    public void newVersionShowsUpdateDialog() {
        startToLogin();
        // The version check at start shows the update dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changePassword() {
        LoginActivity login = startToLogin();
        login(login, "customer1", "tracker1");
        waitFor(login::isFinishing);
        ChangePwActivity change = open(ChangePwActivity.class);
        type(change, R.id.login_et_pw1, "tracker1");
        type(change, R.id.login_et_pw2, "tracker2x");
        type(change, R.id.login_et_pw3, "tracker2x");
        change.onTitleRightListener(null);
        waitFor(change::isFinishing);
        // The three fields are the old, the new and the repeated password; on success the stored
        // hash becomes that of the new one.
        assertEquals(MD5Util.getMD5("tracker2x"), saved(1).getString("password", ""));
    }

    @Test
    public void changePasswordWithWrongOldOneIsRefused() {
        LoginActivity login = startToLogin();
        login(login, "customer1", "tracker1");
        waitFor(login::isFinishing);
        ChangePwActivity change = open(ChangePwActivity.class);
        type(change, R.id.login_et_pw1, "wrong1");
        type(change, R.id.login_et_pw2, "tracker2x");
        type(change, R.id.login_et_pw3, "tracker2x");
        change.onTitleRightListener(null);
        waitFor(() -> app.getString(R.string.code10004).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong old password is refused with the same code10004 toast as a failed login, and the
        // screen stays open.
        assertFalse(change.isFinishing());
        assertNotNull(change);
    }
}
