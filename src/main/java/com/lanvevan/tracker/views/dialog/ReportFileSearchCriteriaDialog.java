/*
 * Shows a centered search-criteria dialog with a report type field, begin and end time fields, and
 * confirm and cancel buttons, and sends every tap to one listener as an operation code. Taps on
 * the type and time fields only notify the listener and leave the dialog open. setReportType,
 * setStartTime and setEndTime store values and refresh the matching text. Confirm sends the stored
 * times and report type, then closes the dialog, while cancel and outside touches send zero times
 * with the current type. The report type uses -1 for all types, and the times stay 0 until they
 * are set.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.Calendar;

/**
 * 对话框页面
 */
public class ReportFileSearchCriteriaDialog extends BaseCustomDialog implements View.OnClickListener{
    /**
     * Operation codes passed as the first listener argument, one for each tap source: type field,
     * begin time, end time, confirm, cancel and outside touch.
     */
    public static final int OPERATION_REPORTTYPE = 101;
    public static final int OPERATION_BEGINTIME = 102;
    public static final int OPERATION_ENDTIME = 103;
    public static final int OPERATION_DONE = 104;
    public static final int OPERATION_CANCEL = 105;
    public static final int OPERATION_OUTSIDE = 106;

    private Context context;

    private View dialogView;

    private LinearLayout mContentView;

    private TextView tvUndone;
    private TextView tvTitle;
    private TextView tvReportType;
    private TextView tvBegintime;
    private TextView tvEndtime;
    private TextView tvDone;


    private int mWidth = 0;

    private LinearLayout [] mItemLLYs;

    private CustomDialogListener mDialogLisTener;

    /**
     * no dismiss
     */
    private boolean noDismiss = false;

    private boolean canChick = true;
    /**
     * The times stay 0 until setStartTime or setEndTime runs, so confirming an untouched dialog
     * reports 0 for both.
     */
    private long startTime = 0;
    private long endTime = 0;

    /**
     * The value -1 stands for all report types; setReportType maps any value of 0 or below to it.
     */
    private int reportType = -1;

    public ReportFileSearchCriteriaDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    public ReportFileSearchCriteriaDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        iniData();
    }

    public ReportFileSearchCriteriaDialog(Context context, boolean noDismiss) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        this.noDismiss = noDismiss;
        iniData();
    }

    protected ReportFileSearchCriteriaDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        iniData();
    }

    public void setReportType(int reportType) {
        // Zero and negative values collapse to -1, e.g. setReportType(0) shows the all label and
        // reports -1 in later callbacks.
        if (reportType <= 0) {
            this.reportType = -1;
        } else {
            this.reportType = reportType;
        }

        // Refreshes the field right away, so the shown label matches the value that the callbacks
        // send.
        setReportTypeTextView();
    }


    public void setCanChick(boolean canChick) {
        this.canChick = canChick;
    }

    private void setReportTypeTextView() {
        // For -1 it shows the all string; otherwise it shows the string resource that
        // MarkerIconUtil returns for the type.
        if (this.reportType == -1) {
            tvReportType.setText(context.getString(R.string.all));
        } else {
            tvReportType.setText(context.getString(MarkerIconUtil.getReportTypeDisplay(this.reportType)));
        }
    }

    void iniData() {
        mWidth = DipUtil.getWindowWidth(context);

        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_reportfile_search_criteria, null);
        tvDone = dialogView.findViewById(R.id.tv_done);
        tvUndone = dialogView.findViewById(R.id.tv_undone);

        tvTitle = dialogView.findViewById(R.id.tv_title);
        tvReportType = dialogView.findViewById(R.id.tv_reporttype);
        tvBegintime = dialogView.findViewById(R.id.tv_begintime);
        tvEndtime = dialogView.findViewById(R.id.tv_endtime);

        // Runs before any setter, so the type field starts with the all label because reportType
        // is still -1.
        setReportTypeTextView();

        mContentView = dialogView.findViewById(R.id.content_view);


        tvDone.setOnClickListener(this);
        tvUndone.setOnClickListener(this);
        // The type and time fields are clickable and go through the same onClick as the two
        // buttons.
        tvReportType.setOnClickListener(this);
        tvBegintime.setOnClickListener(this);
        tvEndtime.setOnClickListener(this);

        Calendar calStart = Calendar.getInstance();
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        // Both time fields start empty and are filled only by setStartTime and setEndTime.
        tvBegintime.setText("");
        tvEndtime.setText("");

        getWindow().setGravity(Gravity.CENTER);

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // The dialog width is four fifths of the window width, e.g. 1080 px gives 864 px.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWidth * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置布局
        setContentView(dialogView, layoutParams);
        // 设置当点击对话框以外区域是否响应取消事件，true取消，false不取消
        setCanceledOnTouchOutside(true);
        // 设置当点击返回键时是否响应，true响应，false不响应
        setCancelable(true);

        show();

        // Outside touches are disabled only after show(); this is the only effect of noDismiss
        // here, because confirm and cancel always dismiss.
        if (noDismiss) {
            // 制止点击外部使消失
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View view) {
        int iId = view.getId();
        if (iId == R.id.tv_done) {
            handleDone();
        } else if (iId == R.id.tv_undone) {
            // Cancel reports zero times and the current type; the null check lets cancel work even
            // when no listener is set.
            if (mDialogLisTener != null) mDialogLisTener.onClick(OPERATION_CANCEL, 0, 0, reportType);

            dismiss();

        } else if (iId == R.id.tv_reporttype) {
            // Field taps notify the listener with zero times and do not dismiss; this branch has
            // no null check, so a listener must be set first.
            mDialogLisTener.onClick(OPERATION_REPORTTYPE, 0, 0, reportType);

        } else if (iId == R.id.tv_begintime) {
            mDialogLisTener.onClick(OPERATION_BEGINTIME, 0, 0, reportType);

        } else if (iId == R.id.tv_endtime) {
            mDialogLisTener.onClick(OPERATION_ENDTIME, 0, 0, reportType);

        }
    }

    private void handleDone() {
        // Confirm is the only path that sends the stored start and end times; the dialog closes
        // afterwards even if no listener is set.
        if (mDialogLisTener != null) mDialogLisTener.onClick(OPERATION_DONE, startTime, endTime, reportType);

        dismiss();
    }

    @Override
    protected void onTouchOutside() {
        // Base handling runs first, and then the listener is told of the outside touch with zero
        // times and the current type.
        super.onTouchOutside();

        if (mDialogLisTener != null) mDialogLisTener.onClick(OPERATION_OUTSIDE, 0, 0, reportType);
    }

    public ReportFileSearchCriteriaDialog setTitle(String title) {
        tvTitle.setText(ItStringUtil.safeToString(title));

        return this;
    }

    public ReportFileSearchCriteriaDialog addViewToContentView(View view) {
        mContentView.addView(view);

        return this;
    }

    public ReportFileSearchCriteriaDialog addTextViewToContentView(String tip) {

        TextView tv = new TextView(context);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        tv.setText(tip);

        mContentView.addView(tv);

        // The params are read after addView because the LinearLayout assigns them at that point;
        // the top margin is 10 dp converted to pixels.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
        layoutParams.topMargin = DipUtil.dip2px(context, 10);

        return this;
    }

    public ReportFileSearchCriteriaDialog setRightBtnText(String rightBtnText) {

        tvDone.setText(ItStringUtil.safeToString(rightBtnText));

        return this;
    }

    public TextView getmDoneTv() {
        return tvDone;
    }

    public ReportFileSearchCriteriaDialog setLeftBtn(String leftBtnText) {

        tvUndone.setText(ItStringUtil.safeToString(leftBtnText));

        return this;
    }

    public ReportFileSearchCriteriaDialog setLeftBtnGone() {
        tvUndone.setVisibility(View.GONE);

        return this;
    }

    public void setmDialogLisTener(CustomDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    /**
     * The times carry stored values only for OPERATION_DONE and are 0 for every other operation;
     * reportType is sent with every operation.
     */
    public interface CustomDialogListener{
        abstract void onClick(int operation, long startTime, long endTime, int reportType);
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Stores the value and shows it formatted by DateUtil with the dialog's context, so the field
     * text matches what confirm will report.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        tvBegintime.setText(DateUtil.getStringTimeByLong(this.startTime, context));
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Same as setStartTime, but for the end field and the value that confirm sends as endTime.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        tvEndtime.setText(DateUtil.getStringTimeByLong(this.endTime, context));
    }
}
