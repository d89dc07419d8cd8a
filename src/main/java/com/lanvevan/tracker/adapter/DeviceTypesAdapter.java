/*
 * Shows a list of device type records, one row each, with the name and description passed through
 * ItStringUtil.safeToString. The owner passes the list and may call setCurrentType; getView
 * compares each record's type name with that value and marks the matching row as selected.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.DeviceTypesEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * Device models (DeviceTypesActivity): the model's name and description; the current model's row
 * is marked.
 */
public class DeviceTypesAdapter extends BaseAdapter {
    private final List<DeviceTypesEntry.RecordBean> mList;
    private final Context mContext;
    /**
     * Type name of the current model. It is null until setCurrentType is called, and then no row
     * is marked. A new value shows only when rows are bound again.
     */
    private String mCurrentType;

    public DeviceTypesAdapter(List<DeviceTypesEntry.RecordBean> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    public void setCurrentType(String currentType) {
        mCurrentType = currentType;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DeviceTypesEntry.RecordBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_types, parent, false);
        }
        DeviceTypesEntry.RecordBean type = mList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(ItStringUtil.safeToString(type.getTypename()));
        ((TextView) convertView.findViewById(R.id.tv_description)).setText(ItStringUtil.safeToString(type.getDescription()));
        // Set on every bind, not only when true, because a recycled row may still be selected from
        // the record it showed before. A null type name never matches.
        convertView.setSelected(type.getTypename() != null && type.getTypename().equals(mCurrentType));
        return convertView;
    }
}
