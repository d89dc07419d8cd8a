/*
 * Binds message records to rows through a ViewHolder kept in the row's tag. The read status drives
 * two cues: a status of 0 shows the dot and bolds the text, while any other value hides the dot
 * and uses normal weight.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.MessageListEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * Rows of the message list: the time and the start of the text; an unread message has a red dot
 * and bold text.
 */
public class MessageListAdapter extends BaseAdapter {
    private List<MessageListEntry.RecordBean> mData;
    private Context mContext;

    public MessageListAdapter(List<MessageListEntry.RecordBean> data, Context context) {
        this.mData = data;
        this.mContext = context;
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
        // Uses the message id as the row id instead of the position, so the id follows the message
        // if the list order changes.
        return mData.get(position).getMessageid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_item_message_list, parent, false);
            holder = new ViewHolder();
            holder.unreadView = convertView.findViewById(R.id.v_message_unread);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.contentTv = (TextView) convertView.findViewById(R.id.tv_message_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MessageListEntry.RecordBean bean = mData.get(position);
        boolean unread = bean.getReadstatus() == 0;
        // INVISIBLE rather than GONE keeps the dot's space in the row whether or not it is shown.
        holder.unreadView.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
        holder.timeTv.setText(DateUtil.getStringTimeByLong(bean.getCreatetime(), mContext));
        holder.contentTv.setText(ItStringUtil.safeToString(bean.getContent()));
        // Both weights are set on every bind because a recycled row may still be bold from an
        // unread message.
        holder.contentTv.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }

    private static class ViewHolder {
        View unreadView;
        TextView timeTv;
        TextView contentTv;
    }
}
