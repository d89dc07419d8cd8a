/*
 * Turns report-task records into list rows, filling each row's text views directly in getView
 * without a holder. The run line comes from getRunText. A single-run task shows its start and end
 * times. Any other task joins its daily and weekly schedules, one per line, and getWeekTimeText
 * turns a leading day number into the weekday's name. The device count and the file format share
 * one formatted line.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.ReportTaskListEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.List;

/**
 * The rows of the report tasks: the task's name, report type, when it runs (once over a time
 * range, or daily and/or weekly), its devices and file format.
 */
public class ReportTaskListAdapter extends BaseAdapter {
    /**
     * Indexed by day number minus one, so day 1 maps to the Monday string and day 7 to the Sunday
     * string.
     */
    private static final int[] WEEKDAYS = {R.string.monday, R.string.tuesday, R.string.wednesday,
            R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday};
    private List<ReportTaskListEntry.RecordBean> list;
    private Context context;

    public ReportTaskListAdapter(List<ReportTaskListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public ReportTaskListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The server's task id serves as the row id.
        return list.get(position).getTaskid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_reporttask, parent, false);
        }
        ReportTaskListEntry.RecordBean task = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_taskname)).setText(ItStringUtil.safeToString(task.getTaskname()));
        ((TextView) convertView.findViewById(R.id.tv_reporttype)).setText(MarkerIconUtil.getReportTypeDisplay(task.getReporttype()));
        ((TextView) convertView.findViewById(R.id.tv_runtype)).setText(getRunText(task));
        // With all devices and a count of 5, this is the "all" string followed by "(5)"; otherwise
        // it is just "5".
        String devices = task.getIsalldevice() == 1
                ? context.getString(R.string.all) + "(" + task.getDevicecount() + ")" : "" + task.getDevicecount();
        // Any file type other than the PDF constant shows as Excel.
        String format = task.getFiletype() == Constants.ReportFile_PDF ? "PDF" : "Excel";
        ((TextView) convertView.findViewById(R.id.tv_devicecount)).setText(context.getString(R.string.taskDevicesFormat, devices, format));
        return convertView;
    }

    private String getRunText(ReportTaskListEntry.RecordBean task) {
        // A single-run task ignores the daily and weekly flags entirely.
        if (task.getRuntype() == Constants.ReportTaskRunType.Single) {
            return context.getString(R.string.taskRunOnce, DateUtil.getStringTimeByLong(task.getStarttime(), context),
                    DateUtil.getStringTimeByLong(task.getEndtime(), context));
        }
        StringBuilder text = new StringBuilder();
        // A repeating task with neither flag set gets empty run text.
        if (task.getIsrunbyday() == 1) {
            text.append(context.getString(R.string.taskRunDaily, task.getDaystarttime(), task.getDayendtime()));
        }
        if (task.getIsrunbyweek() == 1) {
            // The newline goes in only after a daily line, so a weekly-only task has no leading
            // blank line.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(context.getString(R.string.taskRunWeekly, getWeekTimeText(task.getWeekstarttime()),
                    getWeekTimeText(task.getWeekendtime())));
        }
        return text.toString();
    }

    /**
     * "3:08:30:00" shows as the day's name and "08:30:00"; other text shows as it is.
     */
    private String getWeekTimeText(String time) {
        String text = ItStringUtil.safeToString(time);
        int colon = text.indexOf(':');
        // colon > 0 needs at least one character before the first colon; with no colon, or a colon
        // in first place, day stays 0 and the text comes back unchanged.
        int day = colon > 0 ? ItStringUtil.safeToInt(text.substring(0, colon)) : 0;
        // Day numbers outside 1..7, such as 0 or 8, leave the text as it came.
        if (day < 1 || day > WEEKDAYS.length) {
            return text;
        }
        // For "3:08:30:00", colon is 1 and day is 3, so this gives the third weekday string, a
        // space and "08:30:00".
        return context.getString(WEEKDAYS[day - 1]) + " " + text.substring(colon + 1);
    }
}
