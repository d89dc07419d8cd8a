/*
 * Shows generated report records with the file name, a report type label followed by the task
 * name, the creation time and a download state. The state is decided on each bind by checking
 * whether the path from getDownloadedFile exists under GpsApplication.downloadFilePath. A file
 * saved or deleted elsewhere therefore shows up once the row is bound again.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.ReportFileListEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.io.File;
import java.util.List;

/**
 * The rows of the generated reports: the file's name, its report type and task, when it was made,
 * and whether it is in the downloaded files already ("downloaded") or not ("download").
 */
public class ReportFileListAdapter extends BaseAdapter {
    private List<ReportFileListEntry.RecordBean> list;
    private Context context;

    public ReportFileListAdapter(List<ReportFileListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public ReportFileListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the report file ids, so they stay with the record rather than its position.
        return list.get(position).getReportfileid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_reportfilelist, parent, false);
        }
        // The type label is a string resource that MarkerIconUtil.getReportTypeDisplay chooses
        // from the report type, joined to the task name with " - ".
        ReportFileListEntry.RecordBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_filename)).setText(ItStringUtil.safeToString(item.getFilename()));
        ((TextView) convertView.findViewById(R.id.tv_reporttype)).setText(context.getString(MarkerIconUtil.getReportTypeDisplay(item.getReporttype()))
                + " - " + ItStringUtil.safeToString(item.getTaskname()));
        ((TextView) convertView.findViewById(R.id.tv_createtime)).setText(DateUtil.getStringTimeByLong(item.getCreatetime(), context));
        ((TextView) convertView.findViewById(R.id.tv_download)).setText(
                getDownloadedFile(item).exists() ? R.string.downloaded : R.string.download);
        return convertView;
    }

    /**
     * Where the report's file goes in the downloaded files.
     */
    public static File getDownloadedFile(ReportFileListEntry.RecordBean item) {
        // Only the last part of the record's file name is kept, so a name such as
        // "dir/report.xlsx" maps to report.xlsx directly under the download folder.
        return new File(GpsApplication.downloadFilePath, new File(ItStringUtil.safeToString(item.getFilename())).getName());
    }
}
