/*
 * Feeds an ExpandableListView with the groups in groupData and, under each group, the devices that
 * groupDeviceMap holds for that group's id. Every child lookup goes through devicesOf, so a group
 * with no map entry shows no children instead of failing. Each device row computes one status from
 * the device's times and speed against the entry's server time, and that status picks both the
 * icon and the status text. setmCustomDeviceEntry swaps the entry that supplies the time; it does
 * not call notifyDataSetChanged, so the new time reaches only rows drawn afterwards.
 */
package com.lanvevan.tracker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A customer's devices by group, as the device-select popup lists them: each group with its
 * device count, each device with its status icon, name and status. The status is worked out
 * against the server time of the customer's device entry.
 */
public class CustomerAdapter extends BaseExpandableListAdapter {
    private CustomerDeviceAdnGpsEntry mCustomDeviceEntry;
    private final ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> groupData;
    /**
     * The map is keyed by group id, not group position: a position is first turned into its
     * group's getGroupid, and that id picks the list.
     */
    private final HashMap<Integer, ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> groupDeviceMap;
    private final Activity activity;

    public CustomerAdapter(CustomerDeviceAdnGpsEntry customDeviceEntry,
                           ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> groupData,
                           HashMap<Integer, ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> groupDeviceMap,
                           Activity activity) {
        this.mCustomDeviceEntry = customDeviceEntry;
        this.groupData = groupData;
        this.groupDeviceMap = groupDeviceMap;
        this.activity = activity;
    }

    public void setmCustomDeviceEntry(CustomerDeviceAdnGpsEntry customDeviceEntry) {
        this.mCustomDeviceEntry = customDeviceEntry;
    }

    private ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> devicesOf(int groupPosition) {
        ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> list = groupDeviceMap.get(groupData.get(groupPosition).getGroupid());
        // Missing groups get a fresh empty list on each call, so callers can size or index it
        // without a null check. Anything added to that list is not stored in the map.
        return list == null ? new ArrayList<>() : list;
    }

    @Override
    public int getGroupCount() {
        // A null group list shows no groups.
        return groupData == null ? 0 : groupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return devicesOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return devicesOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, while child ids below are device ids.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return devicesOf(groupPosition).get(childPosition).getDeviceid();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are declared unstable, so the list does not count on them surviving a data change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean group = groupData.get(groupPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(group.getName() + " (" + getChildrenCount(groupPosition) + ")");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_item_device_child, parent, false);
        }
        CustomerDeviceAdnGpsEntry.RecordBean.DataBean device = devicesOf(groupPosition).get(childPosition);
        // Without an entry or its record, the server time falls back to 0. CustomerAdapterV2 uses
        // the phone's clock in the same case.
        long serverTime = mCustomDeviceEntry == null || mCustomDeviceEntry.getRecord() == null ? 0 : mCustomDeviceEntry.getRecord().getServertime();
        // The single status computed here feeds both the marker icon and the text, so the two
        // agree on every row.
        int status = DeviceUtil.getStatus(device.getSystime(), device.getHearttime(), serverTime, device.getSpeed(),
                device.getOverspeed(), device.isValidate(), device.getEngineidlestatus(), device.getIcontype());
        ((ImageView) convertView.findViewById(R.id.iv_device_icon)).setImageResource(
                MarkerIconUtil.getMarkerImgId(status, device.getIcontype(), device.getAccstatus(), device.getEngineidlestatus()));
        ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(device.getDevicename());
        ((TextView) convertView.findViewById(R.id.tv_device_status)).setText(DeviceUtil.getStatusTxt(activity, status));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
