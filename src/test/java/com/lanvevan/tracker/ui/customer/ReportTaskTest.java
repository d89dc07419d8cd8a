/*
 * Drives the report screens through their views: each test logs in, opens a row of the Me tab,
 * then steps through the task list, the task form with its option, time and format pickers, and
 * the list of generated reports. Each test checks both what the screens show and what the server
 * recorded. A picker screen is started by a tap on the caller, and answer hands its result back,
 * so every pick needs the caller's tap first. Lists are read through their adapters once
 * Robolectric has laid out their rows, and waitFor holds each check until the asynchronous
 * requests have landed.
 */
package com.lanvevan.tracker.ui.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.OptionCheckEntry;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.common.WeekTimeDialogActivity;
import com.lanvevan.tracker.views.dialog.ReportFileFormatDialog;
import com.lanvevan.tracker.views.dialog.ReportFileSearchCriteriaDialog;
import com.lanvevan.tracker.views.dialog.ReportTaskRunTypeDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

/** Report tasks (list, create, edit, delete) and the generated reports, from Me. */
public class ReportTaskTest extends ScreenTestSupport {

    /** Logs in, opens Me and taps the row, as a person does. */
    private void openFromMe(int rowId) {
        // The Me tab is index 3, the fourth tab; its fragment's rows are only shown once the tab
        // is selected, so the row is awaited before the click.
        MainBaiduActivity home = loginToHome("customer1", "tracker1");
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        View me = home.getSupportFragmentManager().findFragmentById(R.id.fragment_me).getView();
        waitFor(() -> me.findViewById(rowId).isShown());
        me.findViewById(rowId).performClick();
    }

    private ReportTaskListActivity openTasks() {
        openFromMe(R.id.rly_report_task);
        ReportTaskListActivity list = next(ReportTaskListActivity.class);
        // The account starts with two tasks. Waiting for both rows means the server's list has
        // arrived before a test reads rows, and later counts (3 after a save, 2 after a delete)
        // are measured from here.
        waitFor(() -> rows(list) == 2);
        return list;
    }

    private static int rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.listview)).getCount();
    }

    private static View row(Activity screen, int position) {
        ListView listView = screen.findViewById(R.id.listview);
        // populateItems makes Robolectric lay out the rows so getChildAt finds them; the
        // subtraction turns an adapter position into a child index, e.g. position 2 with first
        // visible 0 is child 2.
        shadowOf(listView).populateItems();
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Starts the picker the caller launched, acts on it and hands its result back. */
    private <T extends Activity> void answer(Activity caller, Class<T> screen, Consumer<T> actions) {
        T picker = next(screen);
        actions.accept(picker);
        // The picker must have closed itself; receiveResult then delivers its result code and
        // intent to the caller as onActivityResult, which is the step that updates the caller's
        // form.
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps the choice with this text. */
    private static void tapOption(OptionCheckActivity options, String name) {
        ListView list = options.findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the entry's name from the adapter, not on a row view, so choices not laid
            // out are found too; only the first match is clicked.
            if (((OptionCheckEntry) list.getItemAtPosition(i)).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // A name not in the list fails the test here instead of leaving the pick silently unmade.
        throw new AssertionError("no choice " + name);
    }

    /** Turns a picker wheel to the value, as a finger does (its listener hears it). */
    private static void spin(Activity picker, int id, int value) {
        // setValueInternal with true is the NumberPicker path that notifies its value-change
        // listener; plain setValue would move the wheel without telling the picker screen, which
        // would keep its old value.
        ReflectionHelpers.callInstanceMethod(picker.findViewById(id), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private static void pickTime(DateDialogActivity picker, int hour, int minute) {
        spin(picker, R.id.hour_picker, hour);
        spin(picker, R.id.minute_picker, minute);
        // Seconds go to 0 so the times read HH:MM:00, e.g. 8 and 0 give 08:00:00.
        spin(picker, R.id.second_picker, 0);
        click(picker, R.id.tv_done);
    }

    private void pickWeekTime(int day, int hour) {
        WeekTimeDialogActivity picker = next(WeekTimeDialogActivity.class);
        // Day 0 is Monday: the asserts below show picker day 0 saved as day 1 and shown as Monday,
        // and day 4 saved as 5 and shown as Friday.
        spin(picker, R.id.day_picker, day);
        spin(picker, R.id.hour_picker, hour);
        click(picker, R.id.tv_done);
    }

    @Test
    public void reportTaskIsCreatedEditedListedAndDeleted() {
        ReportTaskListActivity list = openTasks();
        // Row 0 is one of the two tasks the account starts with.
        assertEquals("Weekly mileage", text(row(list, 0), R.id.tv_taskname));
        assertEquals("Weekly Monday 00:00:00 to Sunday 23:59:59", text(row(list, 0), R.id.tv_runtype));

        // The title bar's right button opens an empty task form.
        click(list, R.id.tabs_right_tv);
        ReportTaskDetailActivity task = next(ReportTaskDetailActivity.class);
        type(task, R.id.et_reportname, "Fleet alarms");
        click(task, R.id.rly_reporttype);
        answer(task, OptionCheckActivity.class, o -> tapOption(o, "Alarm report"));
        assertEquals("Alarm report", text(task, R.id.tv_reporttype));
        // Choosing the alarm report ticks every alarm type, shown as All with their count of 8.
        assertEquals("All(8)", text(task, R.id.tv_alertnumber));
        click(task, R.id.rly_alerttype);
        answer(task, OptionCheckActivity.class, o -> {
            click(o, R.id.rly_selectall);   // all were ticked: none now
            tapOption(o, "SOS");
            tapOption(o, "Overspeed");
            click(o, R.id.tabs_right_tv);
        });
        // The count now covers only the two types ticked.
        assertEquals("2", text(task, R.id.tv_alertnumber));
        click(task, R.id.rly_devices);
        answer(task, OptionCheckActivity.class, o -> {
            tapOption(o, "Van 01");
            tapOption(o, "Truck 02");
            click(o, R.id.tabs_right_tv);
        });
        assertEquals("2", text(task, R.id.tv_devicenumber));

        assertEquals("Schedule", text(task, R.id.tv_tasktype));
        // Both switches on gives the task a daily and a weekly window; each time row opens its own
        // picker.
        click(task, R.id.switch_view_daily);
        click(task, R.id.rly_daily_begintime);
        pickTime(next(DateDialogActivity.class), 8, 0);
        click(task, R.id.rly_daily_endtime);
        pickTime(next(DateDialogActivity.class), 18, 0);
        click(task, R.id.switch_view_weekly);
        click(task, R.id.rly_weekly_begintime);
        pickWeekTime(0, 7);
        click(task, R.id.rly_weekly_endtime);
        pickWeekTime(4, 19);
        // End day 4 and hour 19 read back as Friday 19:00:00.
        assertEquals("Friday 19:00:00", text(task, R.id.tv_weekly_endtime));
        click(task, R.id.rly_fileformat);
        // The file format picker is a dialog, not a screen, so it is taken as the latest dialog
        // and closed by its own Done.
        ReportFileFormatDialog format = (ReportFileFormatDialog) ShadowDialog.getLatestDialog();
        format.findViewById(R.id.rly_dialog_pdf).performClick();
        format.findViewById(R.id.tv_done).performClick();
        assertEquals("PDF", text(task, R.id.tv_fileformat));
        // Field 2 is left empty: the saved list below holds only the two filled fields, joined by
        // a comma.
        type(task, R.id.et_email1, "ops@mail.example");
        type(task, R.id.et_email3, "anna@mail.example");
        // Saving a new task moves on to the generated reports screen and closes the form.
        click(task, R.id.tabs_right_tv);
        next(ReportGeneratedActivity.class);
        assertTrue(task.isFinishing());

        JsonObject saved = server.reportTask("Fleet alarms");
        assertEquals(16, saved.get("reporttype").getAsInt());
        assertEquals("[1,7]", saved.get("alarmtype").toString());
        assertEquals("1001,1002", saved.get("deviceids").getAsString());
        // Day start and end are stored as separate fields; they are joined only to check them in
        // one line.
        assertEquals("08:00:00-18:00:00", saved.get("daystarttime").getAsString() + "-" + saved.get("dayendtime").getAsString());
        // The week values put the day number before the time: picker day 0 at hour 7 gives
        // 1:07:00:00.
        assertEquals("1:07:00:00-5:19:00:00", saved.get("weekstarttime").getAsString() + "-" + saved.get("weekendtime").getAsString());
        assertEquals(2, saved.get("filetype").getAsInt());
        assertEquals("ops@mail.example,anna@mail.example", saved.get("emails").getAsString());

        // Back on the task list, which reloads and shows the new task as row 2.
        backTo(list);
        waitFor(() -> rows(list) == 3);
        View added = row(list, 2);
        assertEquals("Alarm report", text(added, R.id.tv_reporttype));
        // With both schedules on, the run type shows the daily line above the weekly one, split by
        // a newline.
        assertEquals("Daily 08:00:00 to 18:00:00\nWeekly Monday 07:00:00 to Friday 19:00:00", text(added, R.id.tv_runtype));
        assertEquals("Devices: 2, PDF", text(added, R.id.tv_devicecount));

        // edit: no e-mails any more
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(2);
        // The edit form refills the e-mail fields from the saved list in order, so the address
        // typed into field 3 now sits in field 2.
        ReportTaskDetailActivity edit = next(ReportTaskDetailActivity.class);
        assertEquals("anna@mail.example", text(edit, R.id.et_email2));
        assertEquals("2", text(edit, R.id.tv_alertnumber));
        // Clearing both filled fields saves an empty e-mail list, stored as an empty string.
        type(edit, R.id.et_email1, "");
        type(edit, R.id.et_email2, "");
        click(edit, R.id.tabs_right_tv);
        waitFor(edit::isFinishing);
        assertEquals("", server.reportTask("Fleet alarms").get("emails").getAsString());

        backTo(list);
        ListView listView = list.findViewById(R.id.listview);
        // The list's long-press listener is called with row 2's view and position, then the dialog
        // it opens is confirmed.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(list, 2), 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        waitFor(() -> rows(list) == 2);
        // After the delete the server has no task of that name, so reportTask gives null.
        assertNull(server.reportTask("Fleet alarms"));
    }

    @Test
    public void generatedReportsListByCriteriaDownloadAndDelete() throws Exception {
        openFromMe(R.id.rly_generatedfiles);
        ReportGeneratedActivity reports = next(ReportGeneratedActivity.class);
        // The account starts with two generated files, the newest in row 0.
        waitFor(() -> rows(reports) == 2);
        View newest = row(reports, 0);
        // File names are the task name with underscores for spaces, then eight digits, a dash,
        // four digits and the file type.
        assertTrue(text(newest, R.id.tv_filename).matches("Daily_trips_\\d{8}-\\d{4}\\.pdf"));
        assertEquals("Trip report - Daily trips", text(newest, R.id.tv_reporttype));
        assertEquals("Download", text(newest, R.id.tv_download));

        // A tap on a file not yet downloaded fetches it into the download folder and ends with a
        // toast; waiting on that toast holds the checks until the file is written.
        shadowOf((ListView) reports.findViewById(R.id.listview)).performItemClick(0);
        waitFor(() -> app.getString(R.string.reportDownloaded).equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(GpsApplication.downloadFilePath, text(newest, R.id.tv_filename));
        // ISO-8859-1 maps each byte to one char, so the binary PDF becomes a string without loss
        // and its header and text can be matched.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Truck 02,358899051234579,"));
        assertEquals("Downloaded", text(row(reports, 0), R.id.tv_download));

        ListView listView = reports.findViewById(R.id.listview);
        // Long press on the older file, then confirm: the list drops to one row.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(reports, 1), 1, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        waitFor(() -> rows(reports) == 1);

        // criteria: the trip reports; then only those made from now on
        click(reports, R.id.tabs_right_tv);
        // The criteria are set in a dialog. Its report type row starts a picker screen whose
        // result goes to the reports screen that owns the dialog, so reports is the caller given
        // to answer.
        ReportFileSearchCriteriaDialog criteria = (ReportFileSearchCriteriaDialog) ShadowDialog.getLatestDialog();
        criteria.findViewById(R.id.tv_reporttype).performClick();
        answer(reports, OptionCheckActivity.class, o -> tapOption(o, "Trip report"));
        // The dialog's fields are read inside its content view.
        assertEquals("Trip report", text(criteria.findViewById(R.id.content_view), R.id.tv_reporttype));
        criteria.findViewById(R.id.tv_done).performClick();
        // Applying the criteria reloads the list and names them in tv_criteria.
        waitFor(() -> rows(reports) == 1 && text(reports, R.id.tv_criteria).equals("Trip report"));

        click(reports, R.id.tabs_right_tv);
        criteria = (ReportFileSearchCriteriaDialog) ShadowDialog.getLatestDialog();
        criteria.findViewById(R.id.tv_begintime).performClick();
        // The begin time picker is accepted at its default, after which the field must show a
        // value.
        click(next(DateDialogActivity.class), R.id.tv_done);
        assertFalse(text(criteria.findViewById(R.id.content_view), R.id.tv_begintime).isEmpty());
        criteria.findViewById(R.id.tv_done).performClick();
        waitFor(() -> reports.findViewById(R.id.tv_title).isShown());
        // The default begin time leaves out the trip report already made, so the reloaded list is
        // empty.
        assertEquals(0, rows(reports));
    }

    /** The checks before a task goes out, and a task run once: its report is made at once. */
    @Test
    public void taskRunOnceIsCheckedAndMakesItsReport() {
        ReportTaskListActivity list = openTasks();
        click(list, R.id.tabs_right_tv);
        ReportTaskDetailActivity task = next(ReportTaskDetailActivity.class);
        // Save is tapped on the empty form and again after each fix, so each check fires in turn:
        // name, report type, devices, start time and time order.
        click(task, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.inputReportName), ShadowToast.getTextOfLatestToast());
        type(task, R.id.et_reportname, "Car 03 trips");
        click(task, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.selectReportNull), ShadowToast.getTextOfLatestToast());
        click(task, R.id.rly_reporttype);
        answer(task, OptionCheckActivity.class, o -> tapOption(o, "Trip report"));
        // A trip report shows the geofence name row and hides the alarm type row.
        assertTrue(task.findViewById(R.id.rly_showgeofencename).isShown());
        assertFalse(task.findViewById(R.id.rly_alerttype).isShown());
        click(task, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.inputTargetName), ShadowToast.getTextOfLatestToast());
        click(task, R.id.rly_devices);
        answer(task, OptionCheckActivity.class, o -> {
            click(o, R.id.tabs_right_tv);
            // The device picker refuses Done with nothing ticked and stays open.
            assertEquals(app.getString(R.string.selectAtLeastOne), ShadowToast.getTextOfLatestToast());
            tapOption(o, "Car 03");
            click(o, R.id.tabs_right_tv);
        });

        click(task, R.id.rly_runtype);
        ReportTaskRunTypeDialog runType = (ReportTaskRunTypeDialog) ShadowDialog.getLatestDialog();
        // Single run swaps the schedule for a begin and an end time, which must be set before
        // saving.
        runType.findViewById(R.id.rly_dialog_single).performClick();
        runType.findViewById(R.id.tv_done).performClick();
        assertTrue(task.findViewById(R.id.rly_begintime).isShown());
        click(task, R.id.tabs_right_tv);
        assertEquals(app.getString(R.string.inputStartTime), ShadowToast.getTextOfLatestToast());
        click(task, R.id.rly_begintime);   // opens at yesterday 00:00:00
        click(next(DateDialogActivity.class), R.id.tv_done);
        click(task, R.id.rly_endtime);     // opens at today 00:00:00: a year back is before the begin
        DateDialogActivity end = next(DateDialogActivity.class);
        NumberPicker year = end.findViewById(R.id.year_picker);
        // One year back puts the end before the begin.
        spin(end, R.id.year_picker, year.getValue() - 1);
        click(end, R.id.tv_done);
        click(task, R.id.tabs_right_tv);
        // With the end before the begin, saving fails on the time order.
        assertEquals(app.getString(R.string.distimeError), ShadowToast.getTextOfLatestToast());
        click(task, R.id.rly_endtime);     // opens at the end chosen: a year on is today again
        end = next(DateDialogActivity.class);
        spin(end, R.id.year_picker, ((NumberPicker) end.findViewById(R.id.year_picker)).getValue() + 1);
        click(end, R.id.tv_done);
        click(task, R.id.tabs_right_tv);

        ReportGeneratedActivity reports = next(ReportGeneratedActivity.class);
        // A single run makes its report at once: the list holds the two earlier files plus the new
        // one at the top.
        waitFor(() -> rows(reports) == 3);
        assertTrue(text(row(reports, 0), R.id.tv_filename).startsWith("Car_03_trips_"));
        // Only Car 03's id is sent as the task's devices.
        assertEquals("1003", server.reportTask("Car 03 trips").get("deviceids").getAsString());
    }
}
