/*
 * Binds share-link records to rows and forwards two actions, the switch toggle and the delete tap,
 * to an OnShareLinkActionListener. Each bind installs new handlers that capture that row's record.
 * A recycled row therefore reports the record it currently shows. The adapter itself never changes
 * a record: it only reports what the user did.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.ShareLinkListEntry;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.SwitchView;

import java.util.List;

/**
 * A device's share links: name, link, the time it shows, whether it is on (a switch) or expired,
 * and a delete button. The switch and the button go to the listener.
 */
public class ShareLinkListAdapter extends BaseAdapter {
    private List<ShareLinkListEntry.RecordBean> list;
    private Context context;
    /**
     * Null until setOnShareLinkActionListener is called; toggles and delete taps are ignored while
     * it is null.
     */
    private OnShareLinkActionListener mActionListener;

    public interface OnShareLinkActionListener {
        void onSwitch(ShareLinkListEntry.RecordBean bean, boolean enable);

        void onDelete(ShareLinkListEntry.RecordBean bean);
    }

    public ShareLinkListAdapter(List<ShareLinkListEntry.RecordBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Can be set after rows are shown, because the handlers read this field at tap time, not at
     * bind time.
     */
    public void setOnShareLinkActionListener(OnShareLinkActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public ShareLinkListEntry.RecordBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids change when the list's order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_sharelocation_list, parent, false);
        }
        final ShareLinkListEntry.RecordBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_sharename)).setText(ItStringUtil.safeToString(item.getSharename()));
        ((TextView) convertView.findViewById(R.id.tv_sharelink)).setText(ItStringUtil.safeToString(item.getSharelink()));
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(DateUtil.getStringTimeByLong(item.getBegintime(), context)
                + " - " + DateUtil.getStringTimeByLong(item.getEndtime(), context));
        // Expiry is judged against the phone clock at bind time, so a link that expires while on
        // screen keeps its old label until its row is bound again.
        boolean expired = item.getEndtime() < System.currentTimeMillis();
        ((TextView) convertView.findViewById(R.id.tv_sharestatus)).setText(context.getString(
                expired ? R.string.expired : item.getStatus() == 1 ? R.string.valid : R.string.invalid));
        // The label puts expiry first: a link with status 1 whose end time has passed reads
        // expired, while its switch below still shows on.
        SwitchView switchView = convertView.findViewById(R.id.switch_view);
        switchView.setOpened(item.getStatus() == 1);
        // The handler captures the final item, so the toggle reports this row's record even after
        // the row view is reused.
        switchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                if (mActionListener != null) {
                    mActionListener.onSwitch(item, true);
                }
            }

            @Override
            public void toggleToOff(SwitchView view) {
                if (mActionListener != null) {
                    mActionListener.onSwitch(item, false);
                }
            }
        });
        // The delete handler is replaced on every bind for the same reason, so a tap always refers
        // to the record shown.
        convertView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onDelete(item);
                }
            }
        });
        return convertView;
    }
}
