/*
 * Drives a device's installation screen through its UI and checks what the server keeps. Every
 * test reaches the screen through openFunctions and open, and must call installGallery first so
 * the app's crop request has an activity to go to. Pictures come in through addPicture, which
 * answers the pick request with a temp file and then answers the crop request by writing PICTURE
 * to the crop's output URI. pictures counts the grid's picture cells after running the main
 * looper. The tests cover a full save and reload, a picture added while the record request is
 * cancelled, and a failed upload after the screen has finished.
 */
package com.lanvevan.tracker.ui.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.ui.common.ImageShowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** A device's installation record with its pictures, against the stand-in server. */
public class DeviceInstallTest extends DeviceScreenTestSupport {
    /**
     * Loaded once per class and used both as the picked file and as the cropped output, so each
     * added picture has the same bytes.
     */
    private static final byte[] PICTURE = readPicture();

    private static byte[] readPicture() {
        try {
            // A relative path, resolved against the working directory the tests run in, so it only
            // works when that directory is the module root.
            return Files.readAllBytes(Path.of("src/main/res/drawable/device_default_normal.png"));
        } catch (java.io.IOException e) {
            // Turns a missing or unreadable file into an Error while the class loads, so every
            // test in the class fails instead of running with no picture.
            throw new AssertionError(e);
        }
    }

    /** The phone's gallery, which picks and crops pictures for other apps. */
    private void installGallery() {
        // The package and class names are only labels; the package manager accepts any name that
        // is registered here.
        ComponentName crop = new ComponentName("com.example.gallery", "com.example.gallery.CropActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(crop, filter);
    }

    /** Taps "add", picks a picture and lets the gallery crop it into the file the app asks for. */
    private void addPicture(DeviceInstallActivity install, RecyclerView grid) throws Exception {
        // The last cell of the grid is the "add" cell, so tapping it starts the picker.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        // Takes the pick request so that it can be answered below; Robolectric does not run the
        // started activity.
        Intent pick = shadowOf(install).getNextStartedActivityForResult().intent;
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), PICTURE);
        shadowOf(install).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(install).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The app chooses where the crop writes. The test writes the picture to that URI itself,
        // as a crop app would.
        try (OutputStream out = app.getContentResolver().openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PICTURE);
        }
        // The crop result carries no data, so the app has to read the picture from the output URI
        // it chose.
        shadowOf(install).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    private static int pictures(RecyclerView grid) {
        // Runs pending main-thread work first so that adapter changes posted by uploads or deletes
        // are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return grid.getAdapter().getItemCount() - 1;   // the last cell adds one
    }

    @Test
    public void installationRecordSavesWithPictures() throws Exception {
        installGallery();
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        DeviceInstallActivity install = open(functions, R.id.rly_device_install, DeviceInstallActivity.class);
        assertEquals("Van 01", text(install, R.id.tabs_title));
        RecyclerView grid = install.findViewById(R.id.upload_recycler);
        // Assumes a loading dialog has been shown; once it is hidden, the fields hold the server's
        // record and typing into them is not overwritten.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the record has come

        type(install, R.id.et_install_person, "Jan de Vries");
        type(install, R.id.et_install_company, "North Fleet Supply");
        type(install, R.id.et_install_position, "Under the dashboard");
        type(install, R.id.et_install_address, "Keizersgracht 120, Amsterdam");
        type(install, R.id.et_install_remark, "Relay on the fuel pump");
        click(install, R.id.rly_install_time);
        // The time row opens a separate date picker activity, which is driven here like a user
        // would.
        DateDialogActivity picker = next(DateDialogActivity.class);
        ((NumberPicker) picker.findViewById(R.id.year_picker)).setValue(2024);
        ((NumberPicker) picker.findViewById(R.id.month_picker)).setValue(3);
        ((NumberPicker) picker.findViewById(R.id.day_picker)).setValue(14);
        click(picker, R.id.tv_done);
        shadowOf(install).getNextStartedActivityForResult();   // the date picker's request, answered above
        String day = text(install, R.id.tv_install_time);
        // The displayed format is not fixed here, so only the year and the day are looked for.
        assertTrue(day, day.contains("2024") && day.contains("14"));

        addPicture(install, grid);
        // Each add is waited for on its own, because the count only rises once that upload has
        // been handled.
        waitFor(() -> pictures(grid) == 1);
        addPicture(install, grid);
        waitFor(() -> pictures(grid) == 2);
        // The first cell is the first picture. Tapping it opens the full-screen viewer with the
        // picture's path under the install upload folder.
        grid.getChildAt(0).performClick();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("path").contains("/upload/install/"));
        // Deleting the second picture before saving leaves one, which the reload at the end
        // checks.
        grid.getChildAt(1).findViewById(R.id.iv_del).performClick();
        waitFor(() -> pictures(grid) == 1);

        // The right title button saves; the screen only finishes with RESULT_OK once the server
        // has accepted the record.
        click(install, R.id.tabs_right_tv);
        waitFor(install::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(install).getResultCode());

        // Reopened from the same functions screen, so the fields can only come from the server's
        // saved record.
        DeviceInstallActivity again = open(functions, R.id.rly_device_install, DeviceInstallActivity.class);
        waitFor(() -> text(again, R.id.et_install_person).equals("Jan de Vries"));
        assertEquals("Under the dashboard", text(again, R.id.et_install_position));
        assertEquals("Relay on the fuel pump", text(again, R.id.et_install_remark));
        assertEquals(day, text(again, R.id.tv_install_time));
        RecyclerView saved = again.findViewById(R.id.upload_recycler);
        // One picture survives: two were added and one was deleted before the save.
        waitFor(() -> pictures(saved) == 1);
    }

    @Test
    public void pictureSentBeforeTheRecordHasComeShowsWithIt() throws Exception {
        installGallery();
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        DeviceInstallActivity install;
        // the record has not come when the picture is sent: the server is held busy until the app
        // gives up its call
        synchronized (server) {
            // Opening the screen and cancelling its calls both happen while the server's lock is
            // held, so the record request is given up before it can be answered.
            install = open(functions, R.id.rly_device_install, DeviceInstallActivity.class);
            cancelCalls();
        }
        RecyclerView grid = install.findViewById(R.id.upload_recycler);
        // The picture is added to a screen that never got its record.
        addPicture(install, grid);
        waitFor(() -> pictures(grid) == 1);
    }

    @Test
    public void failedPictureAsksNothingOnceTheScreenIsLeft() throws Exception {
        installGallery();
        DeviceFunctionsActivity functions = openFunctions(1001, "Van 01");
        DeviceInstallActivity install = open(functions, R.id.rly_device_install, DeviceInstallActivity.class);
        RecyclerView grid = install.findViewById(R.id.upload_recycler);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the record has come
        // With the server stopped, the picture upload fails and the app shows the network-error
        // toast.
        server.stop();
        addPicture(install, grid);
        waitForToast(R.string.netError);
        // The screen is finished before the retry delay runs out, so the retry prompt must not
        // appear afterwards.
        install.finish();
        idleFor(4000);   // past the three seconds after which a failed picture asks again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
