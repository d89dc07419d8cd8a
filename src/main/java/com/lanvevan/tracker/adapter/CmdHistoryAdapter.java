/*
 * Turns a list of sent-command records into layout_item_cmd_history rows, finding the four text
 * views again on each bind instead of caching them. The static getStatusTxt maps a status code to
 * its label. It is public so other screens can show the same words.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.CmdHistoryEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The commands sent to a device: name and values, when sent, the status and the device's answer.
 */
public class CmdHistoryAdapter extends BaseAdapter {
    private List<CmdHistoryEntry.RecordBean> list;
    private Context context;

    /** The text of a command status (CmdHistoryEntry.STATUS_*). */
    public static String getStatusTxt(Context context, int status) {
        if (status == CmdHistoryEntry.STATUS_ANSWERED) {
            return context.getString(R.string.cmdStatusAnswered);
        } else if (status == CmdHistoryEntry.STATUS_TIMEOUT) {
            return context.getString(R.string.cmdStatusTimeout);
        }
        // Any status other than answered or timed out falls through to "sent", and that includes
        // codes the method does not know.
        return context.getString(R.string.cmdStatusSent);
    }

    public CmdHistoryAdapter(List<CmdHistoryEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public CmdHistoryEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_cmd_history, parent, false);
        }
        final CmdHistoryEntry.RecordBean item = getItem(position);
        String name = ItStringUtil.safeToString(item.getCmdname());
        // Params are appended in brackets only when they are not empty. For example, name
        // "SETTIME" with params "8" gives "SETTIME (8)", while empty params leave the bare name.
        if (!ItStringUtil.isEmpty(item.getParams())) {
            name += " (" + item.getParams() + ")";
        }
        ((TextView) convertView.findViewById(R.id.tv_cmdname)).setText(name);
        ((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(DateUtil.getStringTimeByLong(item.getSendtime(), context));
        ((TextView) convertView.findViewById(R.id.tv_status)).setText(getStatusTxt(context, item.getStatus()));
        TextView response = convertView.findViewById(R.id.tv_response);
        response.setText(ItStringUtil.safeToString(item.getResponse()));
        // Visibility is set both ways because a recycled row may have hidden the response view for
        // an earlier record.
        response.setVisibility(ItStringUtil.isEmpty(item.getResponse()) ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
