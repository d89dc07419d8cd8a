/*
 * Shows the devices bound to a geofence, each row with its name and four tick images whose ids sit
 * in CHECK_IDS. Index i of that array is paired with one alarm field of the record through getFlag
 * and setFlag, so the array order and the switch cases must stay in step. A tap flips that field
 * between 0 and 1 on the record object held in the list and updates the tick. The change lives
 * only in that object.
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
import com.lanvevan.tracker.model.EfenceBindDeviceEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The rows of a geofence's devices: the device's name and four ticks, one per alarm bound to the
 * fence (entering, leaving, speeding inside, engine stop); a tap on a tick switches that alarm.
 */
public class EfenceBindDeviceAdapter extends BaseAdapter {
    /**
     * The order fixes the flag index: 0 entering, 1 leaving, 2 speed, 3 relay command, matching
     * the switch cases below.
     */
    private static final int[] CHECK_IDS = {R.id.iv_in, R.id.iv_out, R.id.iv_speed, R.id.iv_relay};
    private List<EfenceBindDeviceEntry.RecordBean> list;
    private Context context;

    public EfenceBindDeviceAdapter(List<EfenceBindDeviceEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public EfenceBindDeviceEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_efence_bind_devices, parent, false);
        }
        final EfenceBindDeviceEntry.RecordBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(ItStringUtil.safeToString(item.getDevicename()));
        for (int i = 0; i < CHECK_IDS.length; i++) {
            final int flag = i;
            ImageView check = convertView.findViewById(CHECK_IDS[i]);
            check.setSelected(getFlag(item, flag) == 1);
            // A new listener replaces the old one on every bind, so a recycled row's tick acts on
            // the record it now shows.
            check.setOnClickListener(v -> {
                // The value is read again at tap time and flipped: 1 becomes 0, and any other
                // value, such as 2, becomes 1.
                setFlag(item, flag, getFlag(item, flag) == 1 ? 0 : 1);
                v.setSelected(getFlag(item, flag) == 1);
            });
        }
        return convertView;
    }

    private static int getFlag(EfenceBindDeviceEntry.RecordBean item, int flag) {
        switch (flag) {
            case 0:
                return item.getGeofencein();
            case 1:
                return item.getGeofenceout();
            case 2:
                return item.getGeofencespeed();
            default:
                // Any index other than 0 to 2 maps to the relay command field.
                return item.getGeofencerelaycommand();
        }
    }

    private static void setFlag(EfenceBindDeviceEntry.RecordBean item, int flag, int value) {
        switch (flag) {
            case 0:
                item.setGeofencein(value);
                break;
            case 1:
                item.setGeofenceout(value);
                break;
            case 2:
                item.setGeofencespeed(value);
                break;
            default:
                item.setGeofencerelaycommand(value);
                break;
        }
    }
}
