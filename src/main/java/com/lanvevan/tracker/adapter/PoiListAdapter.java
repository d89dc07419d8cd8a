/*
 * Binds POI records to rows through a ViewHolder cached as the row's tag. Each row shows an icon
 * resource that MarkerIconUtil.getPoiIcon picks from the record's icon value, then the name and
 * the remark.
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
import com.lanvevan.tracker.model.PoiListEntry;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.List;

/**
 * The rows of the POI list: the POI's type icon, its name and its remark (hidden when empty).
 */
public class PoiListAdapter extends BaseAdapter {
    private final List<PoiListEntry.RecordBean> mData;
    private final Context context;

    public PoiListAdapter(List<PoiListEntry.RecordBean> mData, Context context) {
        this.mData = mData;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_poi, parent, false);
            holder = new ViewHolder();
            holder.ivIcon = convertView.findViewById(R.id.iv_poiicon);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvRemark = convertView.findViewById(R.id.tv_remark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PoiListEntry.RecordBean poi = mData.get(position);
        // Set on each bind, so a recycled row always shows the icon of the record it now holds.
        holder.ivIcon.setImageResource(MarkerIconUtil.getPoiIcon(poi.getIcon()));
        holder.tvName.setText(ItStringUtil.safeToString(poi.getPoiname()));
        String remark = ItStringUtil.safeToString(poi.getRemark());
        holder.tvRemark.setText(remark);
        // Emptiness is tested on the safeToString result. Visibility is set both ways so that a
        // row reused from a POI with a remark hides it again, and GONE also frees its space.
        holder.tvRemark.setVisibility(remark.isEmpty() ? View.GONE : View.VISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvRemark;
    }
}
