package com.lanvevan.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.net.OkgoUtil;
import com.lanvevan.tracker.ui.Login.LoginActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.common.WelcomeActivity;
import com.lanvevan.tracker.utils.SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against a fresh stand-in server, as a phone with Play services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestSupport {
    protected StubServer server;
    protected Application app;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startServer() {
        server = StubServer.start(0);
        System.setProperty(OkgoUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        // The app's one HTTP client outlives the test: its calls to this server end with it.
        cancelCalls();
        System.clearProperty(OkgoUtil.SERVER_PROPERTY);
        // A language picked in a test stays in AppCompat's static state: the next test starts without.
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
        // FileProvider keeps the folders it shares by authority: the next test's app has other ones.
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        server.stop();
    }

    /** Gives up the calls that the app's one HTTP client has under way: their answers never come. */
    protected static void cancelCalls() throws ReflectiveOperationException {
        java.lang.reflect.Field client = OkgoUtil.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        ((okhttp3.OkHttpClient) client.get(null)).dispatcher().cancelAll();
    }

    /** Runs the main looper until the condition holds (answers come from the server's thread). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for the app to start a screen, checks which, and starts it as Android would; system
     * requests (permissions) are passed over.
     */
    protected <T extends Activity> T next(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = shadowOf(app).getNextStartedActivity();
            while (started[0] != null && started[0].getComponent() == null) {
                started[0] = shadowOf(app).getNextStartedActivity();
            }
            return started[0] != null;
        });
        Intent intent = started[0];
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Shows a screen that next() started again once the screens above it have closed: Android
     * stops it while it is covered and restarts it then.
     */
    protected void backTo(Activity screen) {
        controllers.get(screen).pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app from the launcher as a new user: the welcome screen fetches the config (its
     * answer is awaited, as on a phone where it comes within the screen's second) and opens Login.
     */
    protected LoginActivity startToLogin() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitFor(() -> SettingsUtil.getGeocodingConfigTime(new ShareData(app)) > 0);
        idleFor(1000);
        return next(LoginActivity.class);
    }

    /** Starts the app from the launcher and logs in on the login screen, as a person would. */
    protected MainBaiduActivity loginToHome(String account, String password) {
        LoginActivity login = startToLogin();
        click(login, R.id.iv_checker_agree);
        type(login, R.id.login_et_username, account);
        type(login, R.id.login_et_pw, password);
        click(login, R.id.tv_done);
        return next(MainBaiduActivity.class);
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
