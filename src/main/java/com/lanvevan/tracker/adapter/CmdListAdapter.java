/*
 * Lists the commands a device accepts, one layout_item_cmd row per record showing its name and
 * code, with null fields shown through safeToString. Rows are recycled through convertView, and
 * the two text views are found again on each bind.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.CmdListEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The commands a device takes: the name and the code of each.
 */
public class CmdListAdapter extends BaseAdapter {
    private List<CmdListEntry.RecordBean> list;
    private Context context;

    public CmdListAdapter(List<CmdListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives no rows rather than an exception.
        return list == null ? 0 : list.size();
    }

    @Override
    public CmdListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a slot, not a command.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_cmd, parent, false);
        }
        final CmdListEntry.RecordBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_cmdname)).setText(ItStringUtil.safeToString(item.getCmdname()));
        ((TextView) convertView.findViewById(R.id.tv_cmdcode)).setText(ItStringUtil.safeToString(item.getCmdcode()));
        return convertView;
    }
}
