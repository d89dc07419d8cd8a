/*
 * Shows one device's alarm records in layout_item_device_alarm rows, finding the text views again
 * on every bind. The alarm label comes from a string resource that MarkerIconUtil picks by alarm
 * type, not from text stored in the record.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.DeviceAlarmListEntry;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.List;

/**
 * One device's alarms: the type (with its detail, if any), the time of the position and its
 * coordinates.
 */
public class DeviceAlarmListAdapter extends BaseAdapter {
    private List<DeviceAlarmListEntry.RecordBean> list;
    private Context context;

    public DeviceAlarmListAdapter(List<DeviceAlarmListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public DeviceAlarmListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as row ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_device_alarm, parent, false);
        }
        final DeviceAlarmListEntry.RecordBean item = getItem(position);
        // The type code is mapped to a string resource id, which is then resolved in the app's
        // current locale.
        String type = context.getString(MarkerIconUtil.getArmTxtIdByType(item.getAlarmtype()));
        if (!ItStringUtil.isEmpty(item.getExtra())) {
            // Any extra detail goes in brackets after the label, as "label (extra)", and only when
            // it is present.
            type += " (" + item.getExtra() + ")";
        }
        ((TextView) convertView.findViewById(R.id.tv_alarmtype)).setText(type);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateUtil.getStringTimeByLong(item.getGpstime(), context));
        ((TextView) convertView.findViewById(R.id.tv_coordinate)).setText(CalculateUtil.buildCoordinate(item.getLat(), item.getLng()));
        return convertView;
    }
}
