/*
 * Adapts a list of alarm records to ListView rows, inflating layout_item_arm_list only when no row
 * is recycled and caching its four views in a ViewHolder kept as the view's tag. getView reads the
 * record at the position on every bind, so the dot and the bold name follow the record's read flag
 * as it stands when the row is drawn.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.ArmListEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * Rows of the Alarms tab: the alarm's name, its device and the time it was received; an unread
 * alarm has a red dot and a bold name.
 */
public class ArmListAdapter extends BaseAdapter {
    private List<ArmListEntry.RecordBean> mList;
    private Context mContext;

    public ArmListAdapter(List<ArmListEntry.RecordBean> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list, so the adapter can be built before the data arrives.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public ArmListEntry.RecordBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The alarm's own id is the row id, so item-click callbacks receive the alarmid rather
        // than the position.
        return mList.get(position).getAlarmid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no row to recycle, a new one is inflated and its holder is stored as the tag. A
        // recycled row hands back its holder from the tag, which saves a findViewById call for
        // each view on each scroll.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_arm_list, parent, false);
            holder = new ViewHolder();
            holder.vStatus = convertView.findViewById(R.id.v_alarm_status);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_alarmtype);
            holder.tvDevice = (TextView) convertView.findViewById(R.id.tv_devicename);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ArmListEntry.RecordBean bean = mList.get(position);
        // Only an isread value of 0 counts as unread; any other value reads as read.
        boolean unread = bean.getIsread() == 0;
        // INVISIBLE rather than GONE keeps the dot's space, so the row keeps the same layout
        // whether it is read or not.
        holder.vStatus.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
        holder.tvType.setText(ItStringUtil.safeToString(DeviceUtil.getAlarmName(mContext, bean.getAlarmtype(), bean.getAlarmname())));
        // The face is set both ways on every bind because a recycled row may still be bold from
        // the alarm it showed before.
        holder.tvType.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.tvDevice.setText(ItStringUtil.safeToString(bean.getDevicename()));
        holder.tvTime.setText(DateUtil.getStringTimeByLong(bean.getReceivetime(), mContext));
        return convertView;
    }

    private static class ViewHolder {
        View vStatus;
        TextView tvType;
        TextView tvDevice;
        TextView tvTime;
    }
}
