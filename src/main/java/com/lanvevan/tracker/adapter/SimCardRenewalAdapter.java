/*
 * Shows each renewal record's display name and how many are left, inflating rows through the
 * activity and filling the views directly on every bind.
 */
package com.lanvevan.tracker.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.SimCardRenewalEntry;

import java.util.List;

/**
 * Rows of the renewal balances: the renewal's name and how many are left.
 */
public class SimCardRenewalAdapter extends BaseAdapter {
    private final List<SimCardRenewalEntry.RecordBean> mData;
    private final Activity mActivity;

    public SimCardRenewalAdapter(List<SimCardRenewalEntry.RecordBean> data, Activity activity) {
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
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_item_simcard_renewal, parent, false);
        }
        // The amount below is joined to "" so setText gets text; an int passed on its own would be
        // read as a string resource id.
        SimCardRenewalEntry.RecordBean bean = mData.get(position);
        ((TextView) convertView.findViewById(R.id.tv_renewal_name)).setText(bean.getShowname());
        ((TextView) convertView.findViewById(R.id.tv_renewal_amount)).setText("" + bean.getAmount());
        return convertView;
    }
}
