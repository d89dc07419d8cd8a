/*
 * Lists the customer's geofences for one device in layout_item_device_bind_geofence rows, each
 * with four check boxes. Every box is wired through bind, which shows the record's flag and writes
 * each tap back into that same record through a Flag setter. The records in the list therefore
 * hold the edited state for whichever code reads them afterwards.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.DeviceBindEfenceEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The customer's geofences for one device, each with its four flags (alarm on entering, on
 * leaving, on speeding inside, cut the engine on leaving) as check boxes that set the row's flags.
 */
public class DeviceBindGeofenceAdapter extends BaseAdapter {
    private List<DeviceBindEfenceEntry.RecordBean> list;
    private Context context;

    /**
     * A setter for one flag of one record, which lets a single bind method serve all four boxes.
     */
    private interface Flag {
        void set(int value);
    }

    /** Shows the flag and writes each change back (a recycled box is unhooked first). */
    private static void bind(CheckBox box, int value, final Flag flag) {
        // The old listener must come off first. Otherwise setChecked on a recycled box would fire
        // the previous row's listener and overwrite that row's flag.
        box.setOnCheckedChangeListener(null);
        // Only 1 shows as checked; any other stored value shows unchecked.
        box.setChecked(value == 1);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes only 1 or 0, so any other stored value is replaced only when the user
                // toggles the box.
                flag.set(isChecked ? 1 : 0);
            }
        });
    }

    public DeviceBindGeofenceAdapter(List<DeviceBindEfenceEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public DeviceBindEfenceEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_device_bind_geofence, parent, false);
        }
        // Declared final so the four Flag setters can capture this row's record.
        final DeviceBindEfenceEntry.RecordBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(ItStringUtil.safeToString(item.getGeofencename()));
        bind((CheckBox) convertView.findViewById(R.id.cb_in), item.getGeofencein(), new Flag() {
            @Override
            public void set(int value) {
                item.setGeofencein(value);
            }
        });
        bind((CheckBox) convertView.findViewById(R.id.cb_out), item.getGeofenceout(), new Flag() {
            @Override
            public void set(int value) {
                item.setGeofenceout(value);
            }
        });
        bind((CheckBox) convertView.findViewById(R.id.cb_speed), item.getGeofencespeed(), new Flag() {
            @Override
            public void set(int value) {
                item.setGeofencespeed(value);
            }
        });
        bind((CheckBox) convertView.findViewById(R.id.cb_relay), item.getGeofencerelaycommand(), new Flag() {
            @Override
            public void set(int value) {
                item.setGeofencerelaycommand(value);
            }
        });
        return convertView;
    }
}
