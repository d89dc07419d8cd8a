/*
 * Shows the devices a search returned, with a ViewHolder cached on each row. Each row's status
 * comes from CustomerAdapterV2.getStatus, judged against mServertime. That one status value then
 * drives both the marker icon and the status line, so the two always agree. Until setServertime
 * gets a positive time, the phone clock at the adapter's creation is used instead.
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
import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.List;

/**
 * Devices a search found: status icon, name, IMEI and status line, the status judged at the
 * server time of the list the devices came with.
 */
public class SearchDeviceAdapter extends BaseAdapter {
    private final List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> mList;
    private final Context mContext;
    /**
     * Starts at the phone's clock when the adapter is made, and is replaced only through
     * setServertime.
     */
    private long mServertime = System.currentTimeMillis();

    public SearchDeviceAdapter(List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    public void setServertime(long servertime) {
        // A zero or negative time is ignored and the previous value is kept.
        if (servertime > 0) {
            mServertime = servertime;
        }
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must be non-null.
        return mList.size();
    }

    @Override
    public CustomerDeviceAdnGpsEntry.RecordBean.DataBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The device id serves as the row id.
        return mList.get(position).getDeviceid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once, for a newly inflated row; recycled rows take their holder back
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_search_device, parent, false);
            holder = new ViewHolder();
            holder.ivIcon = convertView.findViewById(R.id.iv_deviceicon);
            holder.tvName = convertView.findViewById(R.id.tv_devicename);
            holder.tvImei = convertView.findViewById(R.id.tv_imei);
            holder.tvStatus = convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CustomerDeviceAdnGpsEntry.RecordBean.DataBean device = mList.get(position);
        // The status is computed once per row and passed to both the icon and the status line
        // below.
        int status = CustomerAdapterV2.getStatus(device, mServertime);
        holder.ivIcon.setImageResource(MarkerIconUtil.getMarkerImgId(status, device.getIcontype(), device.getAccstatus(), device.getEngineidlestatus()));
        holder.tvName.setText(ItStringUtil.safeToString(device.getDevicename()));
        holder.tvImei.setText(ItStringUtil.safeToString(device.getImei()));
        holder.tvStatus.setText(CustomerAdapterV2.getStatusLine(mContext, device, status, mServertime));
        return convertView;
    }

    static class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvImei;
        TextView tvStatus;
    }
}
