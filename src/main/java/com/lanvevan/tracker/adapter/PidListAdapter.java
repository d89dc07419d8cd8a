/*
 * Lists PiddataBean records from the OBD data in layout_item_pid_list, one row each. The PID goes
 * in the code column, its name in the middle and its value in the value column, each text passed
 * through ItStringUtil.safeToString. Rows are inflated once and recycled, with all three texts
 * written again on each bind.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.ObdDataEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The OBD PID values: the PID, its name and its value.
 */
public class PidListAdapter extends BaseAdapter {
    private List<ObdDataEntry.PiddataBean> list;
    private Context context;

    public PidListAdapter(List<ObdDataEntry.PiddataBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty and gives no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public ObdDataEntry.PiddataBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_pid_list, parent, false);
        }
        final ObdDataEntry.PiddataBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_pidcode)).setText(ItStringUtil.safeToString(item.getPid()));
        ((TextView) convertView.findViewById(R.id.tv_piddisplay)).setText(ItStringUtil.safeToString(item.getName()));
        ((TextView) convertView.findViewById(R.id.tv_pidvalue)).setText(ItStringUtil.safeToString(item.getValue()));
        return convertView;
    }
}
