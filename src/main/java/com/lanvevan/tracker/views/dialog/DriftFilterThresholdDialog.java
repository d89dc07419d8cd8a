package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * Dialog for picking the drift filter of the track and playback screens, under the caller's
 * title: points reported at or below the chosen speed (km/h) are left out. Done reports the
 * speed, 0 meaning no filter.
 */
public class DriftFilterThresholdDialog extends BaseCustomDialog implements View.OnClickListener {
    /** The thresholds offered, in km/h; 0 turns the filter off. */
    private static final int[] VALUES = {0, 3, 5, 10, 15, 20};

    private Context context;
    private View dialogView;
    private int mWidth = 0;
    private View[] options;
    private IntervalDialogListener mDialogLisTener;

    public DriftFilterThresholdDialog(Context context, String title) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData(title);
    }

    void iniData(String title) {
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_drift_filter_threshold, null);
        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(title);
        LinearLayout contentView = dialogView.findViewById(R.id.content_view);
        options = new View[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            View row = LayoutInflater.from(context).inflate(R.layout.layout_item_check_option, contentView, false);
            ((TextView) row.findViewById(R.id.tv_option_title)).setText(getLabel(VALUES[i]));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped row is selected and every other row cleared.
                    for (View other : options) {
                        other.setSelected(other == view);
                    }
                }
            });
            contentView.addView(row);
            options[i] = row;
        }
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
    }

    private String getLabel(int value) {
        if (value == 0) {
            return context.getString(R.string.disable);
        }
        return value + " " + context.getString(R.string.kPerH);
    }

    public void showDialog() {
        // 90% of the window width.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWidth * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View view) {
        // Done with no row selected (a stored value that is not one of the rows) changes nothing.
        if (view.getId() == R.id.tv_done && mDialogLisTener != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].isSelected()) {
                    mDialogLisTener.onClick(VALUES[i]);
                }
            }
        }
        dismiss();
    }

    /**
     * Selects the row of the threshold (km/h); a value that is not offered selects none.
     */
    public DriftFilterThresholdDialog setInterval(int interval) {
        for (int i = 0; i < VALUES.length; i++) {
            options[i].setSelected(VALUES[i] == interval);
        }
        return this;
    }

    public void setmDialogLisTener(IntervalDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface IntervalDialogListener {
        void onClick(int interval);
    }
}
