/*
 * Lists support contacts, filling the views directly on each bind. The icon's drawable is switched
 * by its level, which is set to the record's type; the name and contact text come from the record.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.SupportCallEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The rows of the support call list: the type's icon (its level is the type), the name and the
 * contact.
 */
public class SupportCallAdapter extends BaseAdapter {
    private List<SupportCallEntry.RecordBean> list;
    private Context context;

    public SupportCallAdapter(List<SupportCallEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return list == null ? 0 : list.size();
    }

    @Override
    public SupportCallEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_supportcall_list, parent, false);
        }
        // All three views are set on every bind, so a recycled row shows nothing left from its
        // previous record.
        SupportCallEntry.RecordBean item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.iv_supporttype)).setImageLevel(item.getType());
        ((TextView) convertView.findViewById(R.id.tv_supportname)).setText(ItStringUtil.safeToString(item.getName()));
        ((TextView) convertView.findViewById(R.id.tv_supportcontact)).setText(ItStringUtil.safeToString(item.getContact()));
        return convertView;
    }
}
