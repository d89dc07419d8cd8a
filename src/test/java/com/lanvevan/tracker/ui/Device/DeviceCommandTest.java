/*
 * Tests a device's command screen against the test server. Each test opens the functions menu of
 * one device, picks a command by its name and sends it. The first test checks the input rule, the
 * status text as the answer arrives, and the entry on the history screen. The second test checks
 * the password field, a refused password and a command left waiting for an offline device.
 */
package com.lanvevan.tracker.ui.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.utils.SettingsUtil;

import org.junit.Test;

import java.util.List;

/** A device's commands, their status and history, against the stand-in server. */
public class DeviceCommandTest extends DeviceScreenTestSupport {

    /** Taps the command of this name in the list. */
    private static void choose(DeviceCmdActivity screen, String name) {
        // The rows come from a server answer, so the method first waits until the name is among
        // the screen's texts.
        ListView list = screen.findViewById(R.id.listview);
        waitFor(() -> texts(screen).contains(name));
        // Only the rows the ListView has created are searched, so a command scrolled far out of
        // view is not found and the test fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(name)) {
                // The row index is passed as both the position and the id of the click.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no command " + name);
    }

    @Test
    public void commandIsSentAnsweredAndInTheHistory() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        DeviceCmdActivity commands = open(functions, R.id.lly_devicecommand, DeviceCmdActivity.class);
        assertEquals("Van 01", text(commands, R.id.tabs_title));
        choose(commands, "Upload interval");
        assertTrue(commands.findViewById(R.id.et_cmd_input1).isShown());
        assertFalse(commands.findViewById(R.id.et_cmd_input2).isShown());
        assertFalse(commands.findViewById(R.id.et_password).isShown());
        // With the interval field empty, the screen shows a toast naming the missing value and
        // sends nothing.
        click(commands, R.id.tv_send);
        assertEquals("Please enter the Seconds between reports.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(commands, R.id.et_cmd_input1, "30");
        click(commands, R.id.tv_send);
        waitFor(() -> text(commands, R.id.tv_cmdstatus).startsWith(app.getString(R.string.cmdStatusSent)));
        // Moves the looper clock 3 s ahead, so the screen's timed re-check of the status can run.
        idleFor(3000);
        // Once answered, the status text is the answered label, a line break, then the device's
        // reply.
        waitFor(() -> text(commands, R.id.tv_cmdstatus).equals(app.getString(R.string.cmdStatusAnswered)
                + "\nUpload interval set to 30 s"));

        click(commands, R.id.tabs_right_tv);
        DeviceCommandHistoryActivity history = next(DeviceCommandHistoryActivity.class);
        waitFor(() -> texts(history).contains("Upload interval (30)"));
        List<String> shown = texts(history);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.cmdStatusAnswered))
                && shown.contains("Upload interval set to 30 s"));
    }

    @Test
    public void passwordAndOfflineDevice() {
        DeviceFunctionsActivity functions = openFunctions(1003, "Car 03");
        // This is set before the command screen opens, so the password field shows on that screen.
        SettingsUtil.setCmdPassword(new ShareData(app), 1);   // as switched on in the settings
        DeviceCmdActivity commands = open(functions, R.id.lly_devicecommand, DeviceCmdActivity.class);
        choose(commands, "Locate now");
        assertTrue(commands.findViewById(R.id.et_password).isShown());
        click(commands, R.id.tv_send);
        assertEquals(app.getString(R.string.inputPwd), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(commands, R.id.et_password, "wrong1");
        click(commands, R.id.tv_send);
        waitForToast(R.string.code10004);
        // After the refused password the status stays empty: nothing was sent.
        assertEquals("", text(commands, R.id.tv_cmdstatus));

        // Car 03 is offline: the command waits, and the screen stops asking after a while
        type(commands, R.id.et_password, "tracker1");
        click(commands, R.id.tv_send);
        waitFor(() -> text(commands, R.id.tv_cmdstatus).startsWith(app.getString(R.string.cmdStatusSent)));
        // Each check first moves the clock 3 s ahead, so the screen's repeated polls can run.
        // waitFor's 10 s of real time bounds the loop.
        waitFor(() -> {
            idleFor(3000);
            return text(commands, R.id.tv_cmdstatus).endsWith(app.getString(R.string.cmdSeeHistory));
        });
        assertEquals(View.VISIBLE, commands.findViewById(R.id.lly_command).getVisibility());
    }
}
