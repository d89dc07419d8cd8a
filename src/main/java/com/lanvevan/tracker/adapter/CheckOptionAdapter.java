package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvevan.tracker.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of names with a tick on the checked ones (layout_item_check_option), for the screens that pick
 * one or several options from a list: alarm types, language, timezone.
 */
public class CheckOptionAdapter extends BaseAdapter {
    private final List<String> mData;
    private final Context context;
    private final Set<Integer> checked = new HashSet<>();

    public CheckOptionAdapter(List<String> mData, Context context) {
        this.mData = mData;
        this.context = context;
    }

    public boolean isChecked(int position) {
        return checked.contains(position);
    }

    public void setChecked(int position, boolean isChecked) {
        if (isChecked) {
            checked.add(position);
        } else {
            checked.remove(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Checks this row alone.
     */
    public void setSingleChecked(int position) {
        checked.clear();
        setChecked(position, true);
    }

    @Override
    public int getCount() {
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
        // The row sits in a frame because ListView sets its own selection on the views it holds,
        // which would clear the tick.
        if (convertView == null) {
            FrameLayout frame = new FrameLayout(context);
            frame.addView(LayoutInflater.from(context).inflate(R.layout.layout_item_check_option, frame, false));
            convertView = frame;
        }
        View row = ((FrameLayout) convertView).getChildAt(0);
        ((TextView) row.findViewById(R.id.tv_option_title)).setText(mData.get(position));
        row.setSelected(isChecked(position));
        return convertView;
    }
}
