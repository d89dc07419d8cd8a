/*
 * Binds DownloadFileEntry objects to rows of layout_item_downloadfile. The three child views are
 * cached in a ViewHolder stored as the row's tag, so a recycled row skips the lookups. The tick's
 * selected state mirrors the entry's selected flag. The second line joins the creation time and
 * the size formatted by the platform Formatter.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.DownloadFileEntry;
import com.lanvevan.tracker.utils.DateUtil;

import java.util.List;

/**
 * The rows of the downloaded files: a tick box showing whether the file is selected, its name,
 * and when it was saved and how large it is.
 */
public class DownloadFileListAdapter extends BaseAdapter {
    private final List<DownloadFileEntry> mData;
    private final Context context;

    public DownloadFileListAdapter(List<DownloadFileEntry> mData, Context context) {
        this.mData = mData;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_downloadfile, parent, false);
            holder = new ViewHolder();
            holder.ivCheck = convertView.findViewById(R.id.iv_check);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvTime = convertView.findViewById(R.id.tv_time);
            // The tag is how the else branch finds the cached views again when this row comes back
            // as convertView.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DownloadFileEntry entry = mData.get(position);
        holder.ivCheck.setSelected(entry.getSelected());
        holder.tvName.setText(entry.getFileName());
        // Time and size share one line, separated by two spaces. formatShortFileSize turns the
        // byte count into a short, locale-aware size string.
        holder.tvTime.setText(DateUtil.getStringTimeByLong(entry.getCreatetime(), context) + "  "
                + Formatter.formatShortFileSize(context, entry.getFileSize()));
        return convertView;
    }

    private static class ViewHolder {
        ImageView ivCheck;
        TextView tvName;
        TextView tvTime;
    }
}
