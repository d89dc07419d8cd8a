/*
 * Walks a device's share-location screens with Robolectric. It starts from an empty list and
 * creates a named link, which must appear on the clipboard. The link must then be listed as valid,
 * and is switched off and deleted. After each change the list is reloaded, so checks read what the
 * server kept. row waits until a laid-out list child shows the given name and returns the first
 * such child.
 */
package com.lanvevan.tracker.ui.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A device's share links made, listed, switched and removed, against the stand-in server. */
public class ShareLinkTest extends DeviceScreenTestSupport {

    private static View row(ShareLocationListActivity list, String name) {
        ListView listView = list.findViewById(R.id.listview);
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < listView.getChildCount(); i++) {
                if (visibleTexts(listView.getChildAt(i)).contains(name)) {
                    found[0] = listView.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void shareLinkIsMadeListedSwitchedAndRemoved() {
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        ShareLocationListActivity list = open(functions, R.id.rly_sharelocation, ShareLocationListActivity.class);
        // Device 1001 starts with no share links, so only the empty view shows.
        waitFor(() -> list.findViewById(R.id.tv_empty).isShown());

        click(list, R.id.tabs_right_tv);
        ShareLocationNewActivity create = next(ShareLocationNewActivity.class);
        assertEquals("Van 01", text(create, R.id.tv_devicename));
        // Saving before a name is typed is refused with a toast asking for one.
        click(create, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.inputShareName), ShadowToast.getTextOfLatestToast());
        type(create, R.id.et_sharename, "Delivery today");
        click(create, R.id.tabs_right_tv);
        // The result panel shows once the server has made the link.
        waitFor(() -> create.findViewById(R.id.lly_result).isShown());
        String link = text(create, R.id.tv_sharelink);
        assertTrue(link, link.contains("/share/"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Making a link also copies it to the clipboard.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(create, R.id.tabs_back);

        backTo(list);
        List<String> shown = visibleTexts(row(list, "Delivery today"));
        assertTrue(shown.toString(), shown.contains(link) && shown.contains(app.getString(R.string.valid)));
        row(list, "Delivery today").findViewById(R.id.switch_view).performClick();
        // The row is found afresh each time, since the switch answer may rebuild it; its state
        // text changes to the invalid string.
        waitFor(() -> visibleTexts(row(list, "Delivery today")).contains(app.getString(R.string.invalid)));
        backTo(list);   // reloads the list: its answer is awaited, as it would overwrite the removal below
        waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((SwitchView) row(list, "Delivery today").findViewById(R.id.switch_view)).isOpened());

        // Delete asks first; the confirmation's done button removes the link.
        row(list, "Delivery today").findViewById(R.id.tv_delete).performClick();
        dialog(CustomDialog.class).findViewById(R.id.tv_done).performClick();
        waitFor(() -> list.findViewById(R.id.tv_empty).isShown());
        backTo(list);
        // The empty view must show again after the reload as well, which proves the removal
        // reached the server and not just the screen.
        waitFor(() -> list.findViewById(R.id.tv_empty).isShown());
        assertFalse(texts(list).contains("Delivery today"));
    }
}
