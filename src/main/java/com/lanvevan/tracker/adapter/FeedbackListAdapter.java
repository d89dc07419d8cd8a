/*
 * Binds feedback records to rows showing the sending time, the text and, under them, a reply
 * block. The reply block is hidden when the reply is null or empty. Otherwise it is filled with
 * the reply's time and text.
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
import com.lanvevan.tracker.model.FeedbackListEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.Date;
import java.util.List;

/**
 * The rows of the feedback list: the time and text sent, and the reply with its time once the
 * supplier has answered (hidden until then).
 */
public class FeedbackListAdapter extends BaseAdapter {
    private List<FeedbackListEntry.RecordBean> list;
    private Context context;

    public FeedbackListAdapter(List<FeedbackListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public FeedbackListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_feedback_list, parent, false);
        }
        // Times are epoch milliseconds, wrapped in Date and formatted by DateUtil.getYyyyMMddHHmm
        // for the given context.
        FeedbackListEntry.RecordBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateUtil.getYyyyMMddHHmm(new Date(item.getCreatetime()), context));
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(ItStringUtil.safeToString(item.getContent()));
        View replyView = convertView.findViewById(R.id.lly_reply);
        // Visibility is set in both branches because a recycled row may carry the other state from
        // its last record. The reply texts are written only when shown, so a hidden block may
        // still hold old text.
        if (TextUtils.isEmpty(item.getReply())) {
            replyView.setVisibility(View.GONE);
        } else {
            replyView.setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.tv_reply_time)).setText(DateUtil.getYyyyMMddHHmm(new Date(item.getReplytime()), context));
            ((TextView) convertView.findViewById(R.id.tv_reply)).setText(item.getReply());
        }
        return convertView;
    }
}
