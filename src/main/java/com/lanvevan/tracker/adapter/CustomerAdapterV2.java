/*
 * Backs the Devices tab's ExpandableListView. Groups come from mGroupData, and each group's
 * devices come from mGroupDeviceMap under the group's id, always fetched through getDevices so a
 * missing entry reads as empty. Group and child rows keep their views in holders stored as the
 * view tag. A child row computes its status once with getStatus against the entry's server time;
 * that status selects the marker icon and the text getStatusLine builds. Expanding or collapsing a
 * group writes the open flag back onto its bean, and the more button hands the row's device to the
 * listener.
 */
package com.lanvevan.tracker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.ui.common.DeviceListMoreButtonClickListener;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device list of the Devices tab: one row per group (name and how many of its devices the
 * selected tab shows), under it the group's devices with their status icon, name, status and a
 * "more" button that opens the device options.
 */
public class CustomerAdapterV2 extends BaseExpandableListAdapter {
    private CustomerDeviceAdnGpsEntry mCustomDeviceEntry;
    private final ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> mGroupData;
    private final HashMap<Integer, ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> mGroupDeviceMap;
    private final Activity mActivity;
    /**
     * The listener may be null, in which case the more button does nothing.
     */
    private final DeviceListMoreButtonClickListener mListener;

    public CustomerAdapterV2(CustomerDeviceAdnGpsEntry customDeviceEntry,
                             ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean> groupData,
                             HashMap<Integer, ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> groupDeviceMap,
                             Activity activity, DeviceListMoreButtonClickListener listener) {
        this.mCustomDeviceEntry = customDeviceEntry;
        this.mGroupData = groupData;
        this.mGroupDeviceMap = groupDeviceMap;
        this.mActivity = activity;
        this.mListener = listener;
    }

    /** The loaded entry; its server time is the "now" the statuses are judged against. */
    public void setmCustomDeviceEntry(CustomerDeviceAdnGpsEntry customDeviceEntry) {
        this.mCustomDeviceEntry = customDeviceEntry;
    }

    /**
     * A group with no map entry gets a new empty list on each call, so sizes and lookups need no
     * null check.
     */
    private ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> getDevices(int groupPosition) {
        ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> devices = mGroupDeviceMap.get(mGroupData.get(groupPosition).getGroupid());
        return devices == null ? new ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>() : devices;
    }

    @Override
    public int getGroupCount() {
        return mGroupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getDevices(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getDevices(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are the server group ids and child ids are device ids, unlike CustomerAdapter,
        // which uses group positions.
        return mGroupData.get(groupPosition).getGroupid();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getDevices(groupPosition).get(childPosition).getDeviceid();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /** The group keeps whether it is open, so a refresh, which builds a new adapter, keeps it so. */
    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        mGroupData.get(groupPosition).setOpen(true);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // Cleared on collapse so the bean always matches the group's last state on screen.
        mGroupData.get(groupPosition).setOpen(false);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.layout_item_device_group, parent, false);
            holder = new GroupHolder();
            holder.ivArrow = convertView.findViewById(R.id.iv_arrow);
            holder.tvName = convertView.findViewById(R.id.tv_groupname);
            holder.tvCount = convertView.findViewById(R.id.tv_groupcount);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        CustomerDeviceAdnGpsEntry.RecordBean.GroupsBean group = mGroupData.get(groupPosition);
        holder.tvName.setText(ItStringUtil.safeToString(group.getName()));
        // The format "(%d)" is filled with the size of the group's device list, for example "(4)".
        // String.format uses the default locale here.
        holder.tvCount.setText(String.format("(%d)", getChildrenCount(groupPosition)));
        // The arrow is set on every bind because holders are reused across groups that may be open
        // or closed.
        holder.ivArrow.setImageResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.layout_item_device_child_v2, parent, false);
            holder = new ChildHolder();
            holder.ivIcon = convertView.findViewById(R.id.iv_deviceicon);
            holder.tvName = convertView.findViewById(R.id.tv_devicename);
            holder.tvStatus = convertView.findViewById(R.id.tv_status);
            holder.ivMore = convertView.findViewById(R.id.iv_more);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        final CustomerDeviceAdnGpsEntry.RecordBean.DataBean device = getDevices(groupPosition).get(childPosition);
        // Without a loaded entry, the phone's clock is used as "now", so statuses are still judged
        // against a current time.
        long serverTime = mCustomDeviceEntry == null || mCustomDeviceEntry.getRecord() == null ? System.currentTimeMillis() : mCustomDeviceEntry.getRecord().getServertime();
        int status = getStatus(device, serverTime);
        holder.ivIcon.setImageResource(MarkerIconUtil.getMarkerImgId(status, device.getIcontype(), device.getAccstatus(), device.getEngineidlestatus()));
        holder.tvName.setText(ItStringUtil.safeToString(device.getDevicename()));
        holder.tvStatus.setText(getStatusLine(mActivity, device, status, serverTime));
        // A new listener is set on each bind so the click reports this row's device and not the
        // one a recycled row showed before.
        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMoreButtonClick(device);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /** The device's move status (DeviceUtil.MOVE_STATUS_*) at the server time. */
    public static int getStatus(CustomerDeviceAdnGpsEntry.RecordBean.DataBean device, long serverTime) {
        // Public and static so other screens judge a device the same way. It passes the device's
        // systime, heartbeat time, speed, overspeed value, validity, idle status and icon type to
        // DeviceUtil.getStatus.
        return DeviceUtil.getStatus(device.getSystime(), device.getHearttime(), serverTime, device.getSpeed(),
                device.getOverspeed(), device.isValidate(), device.getEngineidlestatus(), device.getIcontype());
    }

    /**
     * The status as a row shows it: moving with the speed ("Moving 36km/h"), static and offline
     * with how long since the last fix or heartbeat ("Offline 3d"), the others as the bare word.
     */
    public static String getStatusLine(Context context, CustomerDeviceAdnGpsEntry.RecordBean.DataBean device, int status, long serverTime) {
        String text = DeviceUtil.getStatusTxt(context, status);
        String detail = "";
        // Moving and overspeed both show the speed with its unit, formatted by
        // getSpeedDisplayWithUnit with the flag set to true.
        if (status == DeviceUtil.MOVE_STATUS_MOVE || status == DeviceUtil.MOVE_STATUS_OVERSPEED) {
            detail = CalculateUtil.getSpeedDisplayWithUnit(context, device.getSpeed(), true);
        } else if (status == DeviceUtil.MOVE_STATUS_STATIC) {
            // Static shows the time since systime. For example, a server time of 1,000,000 ms and
            // a systime of 400,000 ms give 600,000 ms, ten minutes, which is passed to
            // getShortTimeDescription.
            detail = DateUtil.getShortTimeDescription(serverTime - device.getSystime(), context);
        } else if (status == DeviceUtil.MOVE_STATUS_OFFLINE) {
            // Offline counts from the later of systime and hearttime, so a recent heartbeat
            // shortens the gap. For example, systime 100,000, hearttime 700,000 and server time
            // 1,000,000 give 300,000 ms.
            detail = DateUtil.getShortTimeDescription(serverTime - Math.max(device.getSystime(), device.getHearttime()), context);
        }
        // Other statuses leave the detail empty and return the bare word; otherwise a single space
        // joins the word and the detail.
        return detail.isEmpty() ? text : text + " " + detail;
    }

    static class GroupHolder {
        ImageView ivArrow;
        TextView tvName;
        TextView tvCount;
    }

    static class ChildHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvStatus;
        ImageView ivMore;
    }
}
