/*
 * A centered dialog with two date-format rows, each showing today's date as yyyy-MM-dd or
 * dd-MM-yyyy. The rows act as a radio group: clicking one selects it and clears the other. The
 * constructors build the views through iniData, showDialog attaches them at 90% of the window
 * width, and setInterval can preselect a row. Pressing done reports the 1-based index of the
 * selected row to IntervalDialogListener.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.SettingsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomDateFormatDialog extends BaseCustomDialog implements View.OnClickListener {
    private Context context;
    private LinearLayout mContentView;
    private TextView mDoneTv, mUnDoneTv;
    private View dialogView;
    private int mWidth = 0;
    /**
     * When true, pressing done leaves the dialog open and a touch outside does not cancel it.
     */
    private boolean noDismiss = false;
    private RelativeLayout dataFormat1, dataFormat2;
    /**
     * The order of this array defines the 1-based values used by setInterval and getInterval.
     */
    private RelativeLayout[] options;
    /**
     * When false, the done button is ignored entirely: nothing is reported and the dialog stays
     * open.
     */
    private boolean canChick = true;


    public CustomDateFormatDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    public CustomDateFormatDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        iniData();
    }

    public CustomDateFormatDialog(Context context, boolean noDismiss) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        this.noDismiss = noDismiss;
        iniData();
    }

    protected CustomDateFormatDialog(Context context, boolean cancelable,
                                     DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        iniData();
    }

    public void setNoDismiss(boolean noDismiss) {
        this.noDismiss = noDismiss;
    }

    public void setCanChick(boolean canChick) {
        this.canChick = canChick;
    }

    void iniData() {
        // Stored so that showDialog can size the dialog from it.
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_date_format, null);
        mDoneTv = (TextView) dialogView.findViewById(R.id.tv_done);
        mUnDoneTv = (TextView) dialogView.findViewById(R.id.tv_undone);
        mContentView = (LinearLayout) dialogView.findViewById(R.id.content_view);
        dataFormat1 = (RelativeLayout) dialogView.findViewById(R.id.date_format_rly1);
        dataFormat2 = (RelativeLayout) dialogView.findViewById(R.id.date_format_rly2);
        TextView tvYMD = (TextView) dialogView.findViewById(R.id.tv_date_ymd);
        TextView tvDMY = (TextView) dialogView.findViewById(R.id.tv_date_dmy);
        // Both rows show the current date, formatted with the locale from SettingsUtil, as samples
        // of each format.
        tvYMD.setText(DateUtil.getStringByDateFormat(new SimpleDateFormat("yyyy-MM-dd", SettingsUtil.getNumberLocale()), new Date()));
        tvDMY.setText(DateUtil.getStringByDateFormat(new SimpleDateFormat("dd-MM-yyyy", SettingsUtil.getNumberLocale()), new Date()));
        options = new RelativeLayout[]{dataFormat1, dataFormat2};
        for (int i = 0; i < options.length; i++) {
            options[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rows are matched by view ID, so the two rows must have distinct IDs for the
                    // selection to move correctly.
                    for (int j = 0; j < options.length; j++) {
                        if (view.getId() == options[j].getId()) {
                            view.setSelected(true);
                        } else {
                            options[j].setSelected(false);
                        }
                    }
                }
            });
        }
        mDoneTv.setOnClickListener(this);
        mUnDoneTv.setOnClickListener(this);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // For example, a window 1080 px wide gives a dialog 972 px wide, with its height wrapping
        // the content.
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(mWidth * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, mParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.show();
        // Outside-touch cancelling is turned off after show, but setCancelable(true) still lets
        // the back key cancel.
        if (noDismiss) {
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            if (!canChick) {
                return;
            }
            // mDialogListener is called without a null check, so it must be set before the user
            // can press done.
            mDialogListener.onClick(getInterval());
        } else if (v.getId() == R.id.tv_undone) {
            this.dismiss();
        }
        // This dismiss runs for either button when noDismiss is false, after the listener has run.
        if (!noDismiss) {
            this.dismiss();
        }
    }

    @Override
    protected void onTouchOutside() {
        super.onTouchOutside();
    }

    public CustomDateFormatDialog addViewToContentView(View view) {
        mContentView.addView(view);
        return this;
    }

    /**
     * Takes a 1-based value: setInterval(2) selects the dd-MM-yyyy row. A value above the option
     * count, such as 3, only clears the selection.
     */
    public CustomDateFormatDialog setInterval(int interval) {
        clearAll();
        if (options.length >= interval) {
            options[interval - 1].setSelected(true);
        }
        return this;
    }

    private void clearAll() {
        for (int i = 0; i < options.length; i++) {
            options[i].setSelected(false);
        }
    }

    /**
     * Returns 1 or 2 for the first selected row, or 10 when no row is selected, for example after
     * setInterval(3).
     */
    private int getInterval() {
        for (int i = 0; i < options.length; i++) {
            if (options[i].isSelected()) {
                return i + 1;
            }
        }
        return 10;
    }

    public CustomDateFormatDialog addTextViewToContentView(String content) {
        TextView mTextView = new TextView(context);
        mTextView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        mTextView.setText(content);
        mContentView.addView(mTextView);
        // The params exist only after addView, and LinearLayout supplies
        // LinearLayout.LayoutParams. Because the view holds this same object, the margin change
        // takes effect at the next layout.
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        mParams.topMargin = DipUtil.dip2px(context, 10);
        return this;
    }

    public CustomDateFormatDialog setRightBtnText(String text) {
        mDoneTv.setText(ItStringUtil.safeToString(text));
        return this;
    }

    public TextView getmDoneTv() {
        return mDoneTv;
    }

    public CustomDateFormatDialog setLeftBtn(String text) {
        mUnDoneTv.setText(ItStringUtil.safeToString(text));
        return this;
    }

    public CustomDateFormatDialog setLeftBtnGone() {
        mUnDoneTv.setVisibility(View.GONE);
        return this;
    }


    private IntervalDialogListener mDialogListener;

    public interface IntervalDialogListener {
        public void onClick(int interval);
    }


    public void setmDialogLisTener(IntervalDialogListener mDialogListener) {
        this.mDialogListener = mDialogListener;
    }


}
