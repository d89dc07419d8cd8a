package com.lanvevan.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.common.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part under Robolectric. It starts the stand-in server, points the app
 * at it, launches the launcher screen and follows the screens the app opens, printing each screen
 * and its visible texts; on the login screen it signs in with the stand-in's customer account.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends ScreenTestSupport {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        print(screen);
        boolean typed = false;
        for (int step = 0; step < 6; step++) {
            idleFor(1500);
            waitFor(() -> true);
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                print(screen);
            } else if (screen instanceof LoginActivity && !typed) {
                typed = true;
                System.out.println("-- ticks the terms, types customer1 / tracker1 and taps Log in");
                if (!screen.findViewById(R.id.iv_checker_agree).isSelected()) {
                    click(screen, R.id.iv_checker_agree);
                }
                type(screen, R.id.login_et_username, "customer1");
                type(screen, R.id.login_et_pw, "tracker1");
                click(screen, R.id.tv_done);
            }
        }
        System.out.println("-- last message: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(Activity screen) {
        waitFor(() -> true);
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   [dialog] " + String.join(" | ", visibleTexts(dialog.getWindow().getDecorView())));
        }
    }
}
