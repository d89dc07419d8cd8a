package com.lanvevan.tracker.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.ui.common.DeviceListMoreButtonClickListener;

import java.util.ArrayList;
import java.util.HashMap;

// TODO H10
public class CustomerAdapterV2 extends BaseExpandableListAdapter {

    public CustomerAdapterV2(CustomerDeviceAdnGpsEntry customDeviceEntry,
                             ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> groupData,
                             HashMap<Integer, ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> groupDeviceMap,
                             Activity activity, DeviceListMoreButtonClickListener listener) {
    }

    public void setmCustomDeviceEntry(CustomerDeviceAdnGpsEntry customDeviceEntry) {
    }

    @Override
    public int getGroupCount() {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
