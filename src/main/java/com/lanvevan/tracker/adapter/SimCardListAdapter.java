/*
 * Shows SIM card records in rows, inflated through the activity, with their views cached in a
 * holder. The status text is looked up in Constants.SIM_STATUS_TXT, using the card status as the
 * index. The expiry is shown as a date only. A status outside the table and an expiry of zero or
 * less both show "-".
 */
package com.lanvevan.tracker.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardListEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * Rows of the SIM list: number, ICCID, package, status and expiry.
 */
public class SimCardListAdapter extends BaseAdapter {
    private final List<SimCardListEntry.RecordBean> mData;
    private final Activity mActivity;

    public SimCardListAdapter(List<SimCardListEntry.RecordBean> data, Activity activity) {
        this.mData = data;
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        // The list passed in must be non-null.
        return mData.size();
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
        // Views are looked up only for a newly inflated row; recycled rows reuse the holder kept
        // in the tag.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_item_simcard_list, parent, false);
            holder = new ViewHolder();
            holder.tvSimCard = convertView.findViewById(R.id.tv_simcard);
            holder.tvIccid = convertView.findViewById(R.id.tv_sim_iccid);
            holder.tvPackage = convertView.findViewById(R.id.tv_sim_package);
            holder.tvStatus = convertView.findViewById(R.id.tv_sim_status);
            holder.tvExpireTime = convertView.findViewById(R.id.tv_sim_expire_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SimCardListEntry.RecordBean bean = mData.get(position);
        holder.tvSimCard.setText(ItStringUtil.safeToString(bean.getCardno()));
        holder.tvIccid.setText(ItStringUtil.safeToString(bean.getIccid()));
        holder.tvPackage.setText(ItStringUtil.safeToString(bean.getPkgname()));
        int status = bean.getCardstatus();
        // Bounds check before indexing: with three entries in the table, a status of 3 or -1 shows
        // "-" instead of throwing.
        holder.tvStatus.setText(status >= 0 && status < Constants.SIM_STATUS_TXT.length
                ? mActivity.getString(Constants.SIM_STATUS_TXT[status]) : "-");
        // An expiry of 0 or less counts as not set.
        holder.tvExpireTime.setText(bean.getExpiretime() > 0 ? DateUtil.getYMDByLongTime(bean.getExpiretime(), mActivity) : "-");
        return convertView;
    }

    private static class ViewHolder {
        TextView tvSimCard;
        TextView tvIccid;
        TextView tvPackage;
        TextView tvStatus;
        TextView tvExpireTime;
    }
}
