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
 * Dialog for picking how often a map screen refreshes, under the caller's title. Done reports the
 * interval in seconds, 0 meaning no automatic refresh. Its rows are made from a list of values,
 * which a subclass may replace with its own values, layout and labels.
 */
public class RefreshTimeIntervalDialog extends BaseCustomDialog implements View.OnClickListener {
    /** The intervals offered, in seconds; 0 turns the refresh off. */
    private static final int[] VALUES = {10, 15, 30, 60, 120, 300, 0};

    private Context context;
    private View dialogView;
    private int mWidth = 0;
    private View[] options;
    private IntervalDialogListener mDialogLisTener;

    private final int[] values;

    public RefreshTimeIntervalDialog(Context context, String title) {
        this(context, title, VALUES, R.layout.dialog_time_interval, R.id.tv_timeintervaltitle);
    }

    /** A dialog of rows for the values, in the layout whose titleId view shows the title. */
    protected RefreshTimeIntervalDialog(Context context, String title, int[] values, int layoutId, int titleId) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        this.values = values;
        iniData(title, layoutId, titleId);
    }

    void iniData(String title, int layoutId, int titleId) {
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(layoutId, null);
        ((TextView) dialogView.findViewById(titleId)).setText(title);
        LinearLayout contentView = dialogView.findViewById(R.id.content_view);
        options = new View[values.length];
        for (int i = 0; i < values.length; i++) {
            View row = LayoutInflater.from(context).inflate(R.layout.layout_item_check_option, contentView, false);
            ((TextView) row.findViewById(R.id.tv_option_title)).setText(getLabel(values[i]));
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

    /** The row's text for the value. */
    protected String getLabel(int value) {
        // 30 reads "30 s", 120 "2 min".
        if (value == 0) {
            return context.getString(R.string.refreshClose);
        } else if (value < 60) {
            return value + " " + context.getString(R.string.s);
        }
        return (value / 60) + " " + context.getString(R.string.m);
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
                    mDialogLisTener.onClick(values[i]);
                }
            }
        }
        dismiss();
    }

    /**
     * Selects the row of the value (here an interval in seconds); a value that is not offered
     * selects none.
     */
    public RefreshTimeIntervalDialog setInterval(int interval) {
        for (int i = 0; i < values.length; i++) {
            options[i].setSelected(values[i] == interval);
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
