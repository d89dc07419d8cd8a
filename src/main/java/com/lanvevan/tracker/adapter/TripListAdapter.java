/*
 * Binds trip records in holder-cached rows. The begin and end times are formatted, and the
 * duration is their difference. The distance is divided by 1000 before CalculateUtil formats it.
 * Each address falls back to "lat,lng" through addressOrPoint while the address text is empty.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.TripListEntry;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The trips of a device: start and stop time, duration, distance, and the start and stop
 * addresses (the coordinates until the address is known).
 */
public class TripListAdapter extends BaseAdapter {
    private final List<TripListEntry.RecordBean> mData;
    private final Context context;

    public TripListAdapter(List<TripListEntry.RecordBean> mData, Context context) {
        this.mData = mData;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_trip_list, parent, false);
            holder = new ViewHolder();
            holder.tvBegintime = convertView.findViewById(R.id.tv_trip_begintime);
            holder.tvEndtime = convertView.findViewById(R.id.tv_trip_endtime);
            holder.tvDuration = convertView.findViewById(R.id.tv_trip_duration);
            holder.tvMileage = convertView.findViewById(R.id.tv_trip_mileage);
            holder.tvStartAddress = convertView.findViewById(R.id.tv_trip_startaddress);
            holder.tvStopAddress = convertView.findViewById(R.id.tv_trip_stopaddress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TripListEntry.RecordBean trip = mData.get(position);
        holder.tvBegintime.setText(ItStringUtil.safeToString(DateUtil.getStringTimeByLong(trip.getBegintime(), context)));
        holder.tvEndtime.setText(ItStringUtil.safeToString(DateUtil.getStringTimeByLong(trip.getEndtime(), context)));
        // The duration is the end value minus the begin value, in the same units the two times
        // use.
        holder.tvDuration.setText(DateUtil.getTimeDescription(trip.getEndtime() - trip.getBegintime(), context));
        // distance is in metres, the display in the user's unit from kilometres.
        holder.tvMileage.setText(CalculateUtil.getMileageDisplay(context, trip.getDistance() / 1000.0));
        holder.tvStartAddress.setText(addressOrPoint(trip.getStartAddress(), trip.getStartlat(), trip.getStartlng()));
        holder.tvStopAddress.setText(addressOrPoint(trip.getStopAddress(), trip.getStoplat(), trip.getStoplng()));
        return convertView;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either one falls back; for example,
     * with no address, a lat of "22.5" and a lng of "114.1" give "22.5,114.1".
     */
    private String addressOrPoint(String address, String lat, String lng) {
        if (!TextUtils.isEmpty(address)) {
            return address;
        }
        return ItStringUtil.safeToString(lat) + "," + ItStringUtil.safeToString(lng);
    }

    static class ViewHolder {
        TextView tvBegintime, tvEndtime, tvDuration, tvMileage, tvStartAddress, tvStopAddress;
    }
}
