/*
 * Shared helpers for device screen tests that start from the device's functions menu.
 * openFunctions logs in, waits for the map and the device's marker, taps it and opens "more",
 * returning once the device's name is shown. open, dialog, enterValue and pickTime then drive the
 * screens and dialogs that menu opens. texts and waitForToast read what is on screen after running
 * the main looper.
 */
package com.lanvevan.tracker.ui.Device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.fragment.MonitorFragment;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomArmDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Opens a device's functions from the launcher, as a user, and the screens behind them. */
public abstract class DeviceScreenTestSupport extends ScreenTestSupport {

    /** Logs in, selects the device on the Monitor map and opens its functions ("more"). */
    protected DeviceFunctionsActivity openFunctions(int deviceId, String name) {
        MainBaiduActivity home = loginToHome("customer1", "tracker1");
        MonitorFragment monitor = (MonitorFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_monitor);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) monitor.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map and the marker are waited for together, since the marker can only be looked for
        // once the callback has stored the map.
        waitFor(() -> map[0] != null && marker(map[0], deviceId) != null);
        map[0].performMarkerClick(marker(map[0], deviceId));
        waitFor(() -> home.findViewById(R.id.device_option_view).getVisibility() == View.VISIBLE);
        click(home, R.id.lly_device_option_more);
        DeviceFunctionsActivity functions = next(DeviceFunctionsActivity.class);
        // The menu's visible texts include the device name only once its data has arrived.
        waitFor(() -> texts(functions).contains(name));
        return functions;
    }

    private static Marker marker(GoogleMap map, int deviceId) {
        for (Marker marker : map.getMarkers()) {
            // Same rule as in the page tests: device markers carry the device id as their snippet,
            // and null snippets never match.
            if (String.valueOf(deviceId).equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    /** Taps a row of the functions menu and takes the screen it opens. */
    protected <T extends Activity> T open(DeviceFunctionsActivity functions, int row, Class<T> screen) {
        click(functions, row);
        return next(screen);
    }

    protected static List<String> texts(Activity activity) {
        // Runs pending main-thread work first so the texts reflect updates that were posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return visibleTexts(activity.getWindow().getDecorView());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void waitForToast(int resId) {
        // Compares the resolved string, so it matches only a toast with exactly that text.
        waitFor(() -> app.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dialog on top, once it shows. */
    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T dialog(Class<T> type) {
        // The dialog must be both of the type and showing, so a dismissed dialog of that type does
        // not count.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        // The unchecked cast matches the isInstance check above.
        return (T) ShadowDialog.getLatestDialog();
    }

    /** Types the value into the alarm value dialog and confirms it. */
    protected static void enterValue(String value) {
        // Waits for the value dialog to show before typing, since it may open after a server
        // reply.
        CustomArmDialog arm = dialog(CustomArmDialog.class);
        ((TextView) arm.findViewById(R.id.et_content)).setText(value);
        arm.findViewById(R.id.tv_done).performClick();
    }

    /** Picks a time of day in the date picker the screen opened. */
    protected DateDialogActivity pickTime(int hour, int minute) {
        DateDialogActivity picker = next(DateDialogActivity.class);
        ((NumberPicker) picker.findViewById(R.id.hour_picker)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.minute_picker)).setValue(minute);
        // The picker's result is handed back to the screen that opened it.
        click(picker, R.id.tv_done);
        return picker;
    }

    protected static boolean opened(Activity activity, int id) {
        // A SwitchView's opened state, which tests use as on or off.
        return ((SwitchView) activity.findViewById(id)).isOpened();
    }
}
