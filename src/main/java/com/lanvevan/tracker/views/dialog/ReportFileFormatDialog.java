/*
 * Two rows act as a radio pair: setFileType leaves exactly one of them selected, so done can read
 * the format from whether the PDF row is selected. The constructor selects Excel, a tap on a row
 * calls setFileType, done reports and then dismisses, and cancel only dismisses.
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
 * Picks a report task's file format: Excel (Constants.ReportFile_EXCEL, 1) or PDF
 * (Constants.ReportFile_PDF, 2). Done tells the listener the chosen one; cancel or a tap outside
 * tells nothing.
 */
public class ReportFileFormatDialog extends BaseCustomDialog implements View.OnClickListener {
    private final View dialogView;
    private final int mWidth;
    private final RelativeLayout rlyExcel;
    private final RelativeLayout rlyPdf;
    private ReportFileTypeDialogListener mDialogLisTener;

    public ReportFileFormatDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        // Window width in pixels; showDialog makes the dialog four fifths of it.
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_report_filetype, null);
        rlyExcel = dialogView.findViewById(R.id.rly_dialog_excel);
        rlyPdf = dialogView.findViewById(R.id.rly_dialog_pdf);
        rlyExcel.setOnClickListener(this);
        rlyPdf.setOnClickListener(this);
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        // Excel is the default; to show a stored format, callers call setFileType before
        // showDialog.
        setFileType(Constants.ReportFile_EXCEL);
    }

    /**
     * Selects PDF for 2 and Excel for any other value.
     */
    public ReportFileFormatDialog setFileType(int fileType) {
        // Any value other than 2 selects Excel, e.g. 0 or 3.
        rlyPdf.setSelected(fileType == Constants.ReportFile_PDF);
        rlyExcel.setSelected(fileType != Constants.ReportFile_PDF);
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
        if (id == R.id.rly_dialog_excel) {
            setFileType(Constants.ReportFile_EXCEL);
        } else if (id == R.id.rly_dialog_pdf) {
            setFileType(Constants.ReportFile_PDF);
        } else if (id == R.id.tv_done) {
            if (mDialogLisTener != null) {
                // A selected PDF row gives 2; otherwise the Excel row is selected and 1 is
                // reported.
                mDialogLisTener.onClick(rlyPdf.isSelected() ? Constants.ReportFile_PDF : Constants.ReportFile_EXCEL);
            }
            // The listener runs before dismiss; without one, done only closes the dialog.
            dismiss();
        } else if (id == R.id.tv_undone) {
            dismiss();
        }
    }

    public void setmDialogLisTener(ReportFileTypeDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface ReportFileTypeDialogListener {
        void onClick(int fileType);
    }
}
