/*
 * Shows OptionCheckEntry choices, one row per entry with its name, and marks a row as selected
 * while its entry is checked. Binding reads only the name and the checked state. The adapter never
 * changes an entry, so the checked flags are kept by whoever owns the list.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.OptionCheckEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The rows of OptionCheckActivity: the choice's text with a tick, the row selected while checked.
 */
public class OptionCheckAdapter extends BaseAdapter {
    private List<OptionCheckEntry> list;
    private Context context;

    public OptionCheckAdapter(List<OptionCheckEntry> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public OptionCheckEntry getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the entries' own ids, not positions, so a click handler's id argument
        // identifies the choice.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_options, parent, false);
        }
        OptionCheckEntry item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_option_title)).setText(ItStringUtil.safeToString(item.getName()));
        // Set on every bind so a recycled row does not keep the previous entry's selection.
        convertView.setSelected(item.isChecked());
        return convertView;
    }
}
