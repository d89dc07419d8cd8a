package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.ItStringUtil;

/**
 * The app's message dialog: a title, a text and two buttons, left (cancel) and right (OK). The
 * title is hidden until one is set. The listener gets:
 * <ul>
 * <li>1 for the right button while both buttons show (the caller's "yes"),</li>
 * <li>0 for the left button,</li>
 * <li>2 for the right button when it is the only one ({@link #setLeftBtnGone()}),</li>
 * <li>-2 when the dialog is closed by a tap outside or the back key.</li>
 * </ul>
 * Every button closes the dialog.
 */
public class CustomDialog extends BaseCustomDialog implements View.OnClickListener {
    private Context context;
    private View dialogView;
    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mLeftTv, mRightTv;
    private View mBtnLine;
    private int mWidth = 0;
    private boolean leftBtnGone = false;

    public CustomDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        mTitleTv = (TextView) dialogView.findViewById(R.id.tv_title);
        mContentTv = (TextView) dialogView.findViewById(R.id.tv_content);
        mLeftTv = (TextView) dialogView.findViewById(R.id.tv_undone);
        mRightTv = (TextView) dialogView.findViewById(R.id.tv_done);
        mBtnLine = dialogView.findViewById(R.id.line_btn);
        mLeftTv.setOnClickListener(this);
        mRightTv.setOnClickListener(this);
        // Both a tap outside (through BaseCustomDialog) and the back key cancel the dialog.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mDialogLisTener != null) {
                    mDialogLisTener.onClick(-2);
                }
            }
        });
        getWindow().setGravity(Gravity.CENTER);
    }

    public CustomDialog setTitle(String title) {
        mTitleTv.setText(ItStringUtil.safeToString(title));
        mTitleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public CustomDialog setContent(String content) {
        mContentTv.setText(ItStringUtil.safeToString(content));
        return this;
    }

    public CustomDialog setLeftBtnText(String text) {
        mLeftTv.setText(ItStringUtil.safeToString(text));
        return this;
    }

    public CustomDialog setRightBtnText(String text) {
        mRightTv.setText(ItStringUtil.safeToString(text));
        return this;
    }

    /**
     * Leaves only the right button; it then reports 2.
     */
    public CustomDialog setLeftBtnGone() {
        leftBtnGone = true;
        mLeftTv.setVisibility(View.GONE);
        mBtnLine.setVisibility(View.GONE);
        return this;
    }

    public void showDialog() {
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(mWidth * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, mParams);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            dismiss();
            if (mDialogLisTener != null) {
                mDialogLisTener.onClick(leftBtnGone ? 2 : 1);
            }
        } else if (v.getId() == R.id.tv_undone) {
            dismiss();
            if (mDialogLisTener != null) {
                mDialogLisTener.onClick(0);
            }
        }
    }

    private CustomDialogLisTener mDialogLisTener;

    public interface CustomDialogLisTener {
        public void onClick(int position);
    }

    public CustomDialog setmDialogLisTener(CustomDialogLisTener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
        return this;
    }
}
