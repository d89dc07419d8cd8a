/*
 * Shows a device's geofences, one row per record with its name, a shape summary from getShapeTxt,
 * the alarm kind and an on/off SwitchView. The switch's state comes from the record's isopen
 * field. A user toggle is only passed, with the record and the new state, to the listener set
 * through setOnEfenceSwitchListener; the adapter does not change the record itself.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.EfenceListEntry;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomEfenceDialog;

import java.util.List;

/**
 * A device's geofences: name, shape (circle with its radius, or polygon with its corners), when it
 * alarms, and a switch that asks the listener to turn the fence on or off.
 */
public class EfenceListAdapter extends BaseAdapter {
    private List<EfenceListEntry.RecordBean> list;
    private Context context;
    private OnEfenceSwitchListener mSwitchListener;

    public interface OnEfenceSwitchListener {
        void onSwitch(EfenceListEntry.RecordBean bean, boolean open);
    }

    public EfenceListAdapter(List<EfenceListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setOnEfenceSwitchListener(OnEfenceSwitchListener listener) {
        mSwitchListener = listener;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public EfenceListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_efence, parent, false);
        }
        final EfenceListEntry.RecordBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(ItStringUtil.safeToString(item.getEfencename()));
        ((TextView) convertView.findViewById(R.id.tv_shape)).setText(getShapeTxt(item));
        // An alarm type equal to ALARM_IN or ALARM_OUT picks its own text; any other value is
        // shown as in-and-out.
        int alarmType = item.getAlarmtype() == CustomEfenceDialog.ALARM_IN ? R.string.geoFenceInAlarm
                : item.getAlarmtype() == CustomEfenceDialog.ALARM_OUT ? R.string.geoFenceOutAlarm : R.string.inout;
        ((TextView) convertView.findViewById(R.id.tv_alarmtype)).setText(context.getString(alarmType));
        SwitchView switchView = convertView.findViewById(R.id.switch_view);
        switchView.setOpened(item.getIsopen() == 1);
        // Set again on each bind so that a recycled row reports the record it now shows. With no
        // listener set, toggles are dropped.
        switchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                if (mSwitchListener != null) {
                    mSwitchListener.onSwitch(item, true);
                }
            }

            @Override
            public void toggleToOff(SwitchView view) {
                if (mSwitchListener != null) {
                    mSwitchListener.onSwitch(item, false);
                }
            }
        });
        return convertView;
    }

    /**
     * Shape type 2 is a circle whose parameter has three comma-separated parts, the third being
     * the radius, so "a,b,500" reads as radius 500. Any other part count gives 0, and a fractional
     * radius is cut to a whole number by the int cast.
     */
    private String getShapeTxt(EfenceListEntry.RecordBean item) {
        String param = ItStringUtil.safeToString(item.getShapeparam());
        if (item.getShapetype() == 2) {
            String[] parts = param.split(",");
            int radius = parts.length == 3 ? (int) ItStringUtil.nullToDouble(parts[2]) : 0;
            return context.getString(R.string.circleFenceDesc, radius);
        }
        // Any other shape type is counted as a polygon with one corner per semicolon-separated
        // part, so "a;b;c" gives 3. The empty check matters because splitting an empty string in
        // Java yields one element, which would report one corner.
        return context.getString(R.string.polygonFenceDesc, param.isEmpty() ? 0 : param.split(";").length);
    }
}
