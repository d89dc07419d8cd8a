/*
 * Shows the customer's geofence records in layout_item_customerefence rows, rebuilding every field
 * on each bind because rows are recycled without a holder. The shape text comes from the static
 * getShapeText, which reads the fence type and its parameter string. The rules line joins the
 * speed limit and the use times, and it is hidden when both are empty. The bound-devices button
 * starts EfenceDeviceBindActivity with the fence's id and name.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.CustomerGeofenceListEntry;
import com.lanvevan.tracker.ui.customer.EfenceDeviceBindActivity;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The rows of the customer's geofences: the fence's colour, name, shape (circle radius or polygon
 * points), speed limit and times in use, and a button with the number of bound devices that opens
 * them (EfenceDeviceBindActivity).
 */
public class CustomerEfenceListAdapter extends BaseAdapter {
    private List<CustomerGeofenceListEntry.RecordBean> list;
    private Context context;

    public CustomerEfenceListAdapter(List<CustomerGeofenceListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public CustomerGeofenceListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_customerefence, parent, false);
        }
        CustomerGeofenceListEntry.RecordBean item = getItem(position);
        View colorView = convertView.findViewById(R.id.v_color);
        // Catching RuntimeException covers both the parse error of a malformed string and the
        // exception a null string raises inside parseColor.
        try {
            colorView.setBackgroundColor(Color.parseColor(item.getColor()));
        } catch (RuntimeException e) {   // no colour, or not one
            colorView.setBackgroundResource(R.color.efence_s_color);
        }
        ((TextView) convertView.findViewById(R.id.tv_geofencename)).setText(ItStringUtil.safeToString(item.getGeofencename()));
        ((TextView) convertView.findViewById(R.id.tv_shape)).setText(getShapeText(context, item.getGeofencetype(), item.getGeofenceparam()));
        StringBuilder rules = new StringBuilder();
        if (!ItStringUtil.isEmpty(item.getSpeed())) {
            rules.append(context.getString(R.string.fenceSpeedLimit, item.getSpeed()));
        }
        if (!ItStringUtil.isEmpty(item.getUsetimes())) {
            // Two spaces separate the speed limit from the times only when both are present.
            if (rules.length() > 0) {
                rules.append("  ");
            }
            // Commas become dashes and semicolons become ", ". For example,
            // "08:00,12:00;14:00,18:00" is shown as "08:00-12:00, 14:00-18:00".
            rules.append(context.getString(R.string.fenceUseTimes, item.getUsetimes().replace(",", "-").replace(";", ", ")));
        }
        TextView tvRules = convertView.findViewById(R.id.tv_rules);
        tvRules.setText(rules);
        // Visibility is set both ways because a recycled row may have hidden the line for an
        // earlier fence.
        tvRules.setVisibility(rules.length() > 0 ? View.VISIBLE : View.GONE);
        TextView tvBind = convertView.findViewById(R.id.tv_bind);
        tvBind.setText(context.getString(R.string.fenceDevices, item.getDevicecount()));
        // The lambda captures this row's item, and each bind replaces the click listener, so a
        // recycled row opens the fence it now shows.
        tvBind.setOnClickListener(v -> {
            Intent intent = new Intent(context, EfenceDeviceBindActivity.class);
            // The cast stores the id as a long extra, so the receiving screen has to read it as a
            // long.
            intent.putExtra("geofenceid", (long) item.getGeofenceid());
            intent.putExtra("geofencename", item.getGeofencename());
            context.startActivity(intent);
        });
        return convertView;
    }

    /**
     * "Circle, radius 500 m" for a circle ("lng,lat,radius"), "Polygon, 4 points" for a polygon
     * ("lng,lat;lng,lat;...").
     */
    public static String getShapeText(Context context, int geofencetype, String geofenceparam) {
        String param = ItStringUtil.safeToString(geofenceparam);
        // Type 2 is a circle; every other type, unknown ones included, is counted as a polygon.
        if (geofencetype == 2) {
            String[] parts = param.split(",");
            // The radius is the third comma field rounded to a whole number, so "113.1,22.5,499.6"
            // gives "500". Any other number of fields shows "?".
            String radius = parts.length == 3 ? String.valueOf(Math.round(ItStringUtil.nullToDouble(parts[2]))) : "?";
            return context.getString(R.string.fenceCircleRadius, radius);
        }
        // The point count is the number of semicolon-separated pairs, so four pairs give 4. An
        // empty or null parameter gives 0, not the 1 that splitting an empty string would return.
        return context.getString(R.string.fencePolygonPoints, param.isEmpty() ? 0 : param.split(";").length);
    }
}
