/*
 * Shows recharge records in holder-cached rows. It also provides setStatus, which
 * SimCardRechargeSuccessAdapter calls too, so both lists show a status the same way. setStatus
 * maps the four known recharge statuses to a string and a colour. Any other status shows "-" in
 * the view's original colours. Rows are recycled, so those original colours must be saved before
 * any status colour is applied; setStatus stores them in a keyed view tag on its first call.
 */
package com.lanvevan.tracker.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardRechargeDetailEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * Rows of the recharge history: number, coloured status, order number and when it was ordered.
 */
public class SimCardRechargeDetailsAdapter extends BaseAdapter {
    private final List<SimCardRechargeDetailEntry.ListBean> mData;
    private final Activity mActivity;

    public SimCardRechargeDetailsAdapter(List<SimCardRechargeDetailEntry.ListBean> data, Activity activity) {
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
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_item_simcard_recharge_details, parent, false);
            holder = new ViewHolder();
            holder.tvSimCard = convertView.findViewById(R.id.tv_sim_card);
            holder.tvStatus = convertView.findViewById(R.id.tv_sim_status);
            holder.tvOrderNumber = convertView.findViewById(R.id.tv_sim_order_number);
            holder.tvCreateTime = convertView.findViewById(R.id.tv_sim_create_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SimCardRechargeDetailEntry.ListBean bean = mData.get(position);
        holder.tvSimCard.setText(ItStringUtil.safeToString(bean.getMsisdn()));
        // Goes through setStatus so that a recycled row's colour is reset along with its text.
        setStatus(holder.tvStatus, bean.getRechargestatus());
        holder.tvOrderNumber.setText(ItStringUtil.safeToString(bean.getOrderserialnumber()));
        // The creation time is shown as a full time, whereas the SIM list shows dates only.
        holder.tvCreateTime.setText(DateUtil.getStringTimeByLong(bean.getCreatetime(), mActivity));
        return convertView;
    }

    /**
     * The text and colour of a recharge status, as the recharge detail shows it.
     */
    static void setStatus(TextView tvStatus, int status) {
        // The first call on a view saves its starting colours under the tv_sim_status key. Later
        // calls leave that value alone, so it stays the layout's colour rather than a status
        // colour.
        if (tvStatus.getTag(R.id.tv_sim_status) == null) {
            tvStatus.setTag(R.id.tv_sim_status, tvStatus.getTextColors());
        }
        // Each branch sets both text and colour, so a recycled row never keeps the previous
        // status's colour.
        if (status == Constants.SIM_RECHARGE_STATUS.IN_PROCESS) {
            tvStatus.setText(R.string.inProcess);
            tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.waiting));
        } else if (status == Constants.SIM_RECHARGE_STATUS.SUCCESS) {
            tvStatus.setText(R.string.success);
            tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.normal));
        } else if (status == Constants.SIM_RECHARGE_STATUS.FAIL) {
            tvStatus.setText(R.string.fail);
            tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.fail));
        } else if (status == Constants.SIM_RECHARGE_STATUS.RETURN_IN) {
            // A return-in status uses the simBalanceOptType5 string and the same colour as
            // success.
            tvStatus.setText(R.string.simBalanceOptType5);
            tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.normal));
        } else {
            // Any unknown status shows "-".
            tvStatus.setText("-");
            Object defaultColors = tvStatus.getTag(R.id.tv_sim_status);
            // Restores the colours saved on the first call, so a recycled row that showed a
            // coloured status goes back to the layout's colour.
            if (defaultColors instanceof ColorStateList) {
                tvStatus.setTextColor((ColorStateList) defaultColors);
            }
        }
    }

    private static class ViewHolder {
        TextView tvSimCard;
        TextView tvStatus;
        TextView tvOrderNumber;
        TextView tvCreateTime;
    }
}
