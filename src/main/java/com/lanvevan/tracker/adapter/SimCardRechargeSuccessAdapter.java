/*
 * Shows, in holder-cached rows, how each number in one recharge order came out. The status text
 * and colour come from SimCardRechargeDetailsAdapter.setStatus, so this screen and the recharge
 * history agree.
 */
package com.lanvevan.tracker.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardRechargeDetailEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * Rows of one recharge order's result: number, coloured status and the new expiry.
 */
public class SimCardRechargeSuccessAdapter extends BaseAdapter {
    private final List<SimCardRechargeDetailEntry.ListBean> mData;
    private final Activity mActivity;

    public SimCardRechargeSuccessAdapter(List<SimCardRechargeDetailEntry.ListBean> data, Activity activity) {
        this.mData = data;
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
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
        // Views are looked up only for a newly inflated row; recycled rows take the holder from
        // the tag.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_item_sim_recharge_success, parent, false);
            holder = new ViewHolder();
            holder.tvSimCard = convertView.findViewById(R.id.tv_sim_card);
            holder.tvStatus = convertView.findViewById(R.id.tv_sim_status);
            holder.tvAfterTime = convertView.findViewById(R.id.tv_sim_after_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // An in-process, failed or unknown entry shows "-" as its expiry, even when it carries an
        // after-expiry time.
        SimCardRechargeDetailEntry.ListBean bean = mData.get(position);
        holder.tvSimCard.setText(ItStringUtil.safeToString(bean.getMsisdn()));
        // Shared with the details list, which also restores a recycled row's default colour for
        // unknown statuses.
        SimCardRechargeDetailsAdapter.setStatus(holder.tvStatus, bean.getRechargestatus());
        // The new expiry only once the recharge went through.
        holder.tvAfterTime.setText(bean.getRechargestatus() == Constants.SIM_RECHARGE_STATUS.SUCCESS && bean.getAfterexpiretime() > 0
                ? DateUtil.getYMDByLongTime(bean.getAfterexpiretime(), mActivity) : "-");
        return convertView;
    }

    private static class ViewHolder {
        TextView tvSimCard;
        TextView tvStatus;
        TextView tvAfterTime;
    }
}
