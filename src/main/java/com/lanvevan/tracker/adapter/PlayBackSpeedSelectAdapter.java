/*
 * Shows the given speed labels, one row each, and marks the row whose position equals index. The
 * owner sets index with setIndex and reads it back with getIndex; the adapter does not change it
 * on a tap.
 */
package com.lanvevan.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevan.tracker.R;

/**
 * The playback speeds ("×1" to "×8"); the chosen one (setIndex) is shown selected.
 */
public class PlayBackSpeedSelectAdapter extends BaseAdapter {
    private final Context context;
    private final String[] speeds;
    /**
     * Starts at 0, so the first label is marked until setIndex is called. A value outside the
     * array marks no row.
     */
    private int index = 0;

    public PlayBackSpeedSelectAdapter(Context context, String[] speeds) {
        this.context = context;
        this.speeds = speeds;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public int getCount() {
        // A null array gives no rows.
        return speeds == null ? 0 : speeds.length;
    }

    @Override
    public Object getItem(int position) {
        return speeds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_itme_speed_select, parent, false);
        }
        TextView tvSpeed = convertView.findViewById(R.id.tv_speed);
        tvSpeed.setText(speeds[position]);
        // The selector colours the chosen speed.
        tvSpeed.setSelected(position == index);
        return convertView;
    }
}
