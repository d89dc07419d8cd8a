/*
 * Binds customer records in holder-cached rows. Each row shows the name, the account and kind
 * joined by a middle dot, and an optional arrow. The arrow is shown and clickable only when an
 * arrow listener is set and the customer reports children. The listener receives the arrow view,
 * whose tag holds the row position, which getItem turns into the customer.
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
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * Customers of the tree or of a search: name, account and kind (dealer or customer). With an
 * arrow listener set, a customer with customers below it shows an arrow that opens them; the
 * arrow's tag is the row's position.
 */
public class SubCustomerAdapter extends BaseAdapter {
    private final List<SubCustomerEntry.RecordBean> mList;
    private final Context mContext;
    /**
     * While this is null, no row shows an arrow.
     */
    private View.OnClickListener mArrowListener;

    public SubCustomerAdapter(List<SubCustomerEntry.RecordBean> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    public void setOnArrowClickListener(View.OnClickListener listener) {
        mArrowListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public SubCustomerEntry.RecordBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The customer id serves as the row id.
        return mList.get(position).getCustomerid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_subcustomer, parent, false);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tv_customername);
            holder.tvAccount = convertView.findViewById(R.id.tv_account);
            holder.ivArrow = convertView.findViewById(R.id.iv_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SubCustomerEntry.RecordBean customer = mList.get(position);
        holder.tvName.setText(ItStringUtil.safeToString(customer.getName()));
        // Customer type 1 shows as a dealer; any other value shows as a customer.
        String kind = mContext.getString(customer.getCustomertype() == 1 ? R.string.dealer : R.string.customer);
        holder.tvAccount.setText(String.format("%s · %s", ItStringUtil.safeToString(customer.getAccount()), kind));
        // Haschild is a Boolean; the null check keeps a missing value from throwing on unboxing
        // and treats it as having no children.
        boolean canOpen = mArrowListener != null && customer.getHaschild() != null && customer.getHaschild();
        holder.ivArrow.setVisibility(canOpen ? View.VISIBLE : View.GONE);
        // The tag is refreshed on every bind, so a recycled arrow reports its current position.
        holder.ivArrow.setTag(position);
        // When the arrow is hidden, its listener is cleared, so a recycled row drops the handler
        // from its previous use.
        holder.ivArrow.setOnClickListener(canOpen ? mArrowListener : null);
        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvAccount;
        ImageView ivArrow;
    }
}
