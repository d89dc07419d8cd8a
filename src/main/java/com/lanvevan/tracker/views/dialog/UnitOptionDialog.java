package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * A dialog of unit rows of which one is selected; done reports the selected row's unit to
 * {@link #onDone(int)}. The unit dialogs give their layout, its row ids and each row's unit.
 */
public abstract class UnitOptionDialog extends BaseCustomDialog implements View.OnClickListener {
    protected final View dialogView;
    private final int mWidth;
    private final View[] rlyOptions;
    private final int[] values;

    protected UnitOptionDialog(Context context, int layoutId, int[] rowIds, int[] values) {
        super(context, R.style.mbasedialog_style);
        this.values = values;
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(layoutId, null);
        TextView mDoneTv = dialogView.findViewById(R.id.tv_done);
        TextView mUnDoneTv = dialogView.findViewById(R.id.tv_undone);
        rlyOptions = new View[rowIds.length];
        for (int i = 0; i < rowIds.length; i++) {
            rlyOptions[i] = dialogView.findViewById(rowIds[i]);
            rlyOptions[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped row is selected and every other row cleared.
                    for (View other : rlyOptions) {
                        other.setSelected(other == view);
                    }
                }
            });
        }
        mDoneTv.setOnClickListener(this);
        mUnDoneTv.setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        selectUnit(values[0]);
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
        if (view.getId() == R.id.tv_done) {
            onDone(getUnit());
        }
        dismiss();
    }

    /** Tells the caller the unit chosen. */
    protected abstract void onDone(int unit);

    /**
     * Selects the row of the unit; an unknown unit selects the first row.
     */
    protected void selectUnit(int unit) {
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == unit) {
                index = i;
            }
        }
        for (int i = 0; i < rlyOptions.length; i++) {
            rlyOptions[i].setSelected(i == index);
        }
    }

    private int getUnit() {
        for (int i = 0; i < rlyOptions.length; i++) {
            if (rlyOptions[i].isSelected()) {
                return values[i];
            }
        }
        return values[0];
    }
}
