/*
 * Two rows act as a radio pair: setUnit leaves exactly one of them selected, so done can read the
 * run type from whether the "once" row is selected. The constructor selects the schedule row, a
 * tap on a row calls setUnit, done reports and then dismisses, and cancel only dismisses.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * Picks how a report task runs: on a schedule (Constants.ReportTaskRunType.Schedule, 1) or once
 * (Single, 2). Done tells the listener the chosen one; cancel or a tap outside tells nothing.
 */
public class ReportTaskRunTypeDialog extends BaseCustomDialog implements View.OnClickListener {
    private final View dialogView;
    private final int mWidth;
    private final RelativeLayout rlySchedule;
    private final RelativeLayout rlySingle;
    private ReportTaskTypeDialogListener mDialogLisTener;

    public ReportTaskRunTypeDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        // Window width in pixels; showDialog makes the dialog four fifths of it.
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_reporttask_runtype, null);
        rlySchedule = dialogView.findViewById(R.id.rly_dialog_schedule);
        rlySingle = dialogView.findViewById(R.id.rly_dialog_single);
        rlySchedule.setOnClickListener(this);
        rlySingle.setOnClickListener(this);
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        // Schedule is the default; to show a stored run type, callers call setUnit before
        // showDialog.
        setUnit(Constants.ReportTaskRunType.Schedule);
    }

    /**
     * Selects "once" for 2 and "schedule" for any other value.
     */
    public ReportTaskRunTypeDialog setUnit(int runType) {
        // Any value other than 2 selects the schedule row, e.g. 0 or 3.
        rlySingle.setSelected(runType == Constants.ReportTaskRunType.Single);
        rlySchedule.setSelected(runType != Constants.ReportTaskRunType.Single);
        return this;
    }

    public void showDialog() {
        setContentView(dialogView, new ViewGroup.LayoutParams(mWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rly_dialog_schedule) {
            setUnit(Constants.ReportTaskRunType.Schedule);
        } else if (id == R.id.rly_dialog_single) {
            setUnit(Constants.ReportTaskRunType.Single);
        } else if (id == R.id.tv_done) {
            if (mDialogLisTener != null) {
                // A selected "once" row gives 2; otherwise the schedule row is selected and 1 is
                // reported.
                mDialogLisTener.onClick(rlySingle.isSelected() ? Constants.ReportTaskRunType.Single
                        : Constants.ReportTaskRunType.Schedule);
            }
            // The listener runs before dismiss; without one, done only closes the dialog.
            dismiss();
        } else if (id == R.id.tv_undone) {
            dismiss();
        }
    }

    public void setmDialogLisTener(ReportTaskTypeDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface ReportTaskTypeDialogListener {
        void onClick(int runType);
    }
}
