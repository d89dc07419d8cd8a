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
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.List;

/**
 * The new-version dialog: a title, the lines of what is new, a left (later) and a right (update)
 * button. The listener gets 1 for the right button, 0 for the left one and -2 when the dialog is
 * closed by a tap outside or the back key. A forced update can't be closed that way.
 */
public class VersionDialog extends BaseCustomDialog implements View.OnClickListener {
    private Context context;
    private View dialogView;
    private TextView mTitleTv;
    private LinearLayout mContentView;
    private TextView mDoneTv, mUnDoneTv;
    private int mWidth = 0;
    private boolean forceUpdate = false;

    public VersionDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_version, null);
        mTitleTv = (TextView) dialogView.findViewById(R.id.tv_title);
        mContentView = (LinearLayout) dialogView.findViewById(R.id.version_content);
        mDoneTv = (TextView) dialogView.findViewById(R.id.tv_done);
        mUnDoneTv = (TextView) dialogView.findViewById(R.id.tv_undone);
        mDoneTv.setOnClickListener(this);
        mUnDoneTv.setOnClickListener(this);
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

    public VersionDialog setTitle(String title) {
        mTitleTv.setText(ItStringUtil.safeToString(title));
        return this;
    }

    public VersionDialog setRightBtnText(String text) {
        mDoneTv.setText(ItStringUtil.safeToString(text));
        return this;
    }

    /**
     * One line of text for each entry.
     */
    public VersionDialog setContent(List<String> lines) {
        mContentView.removeAllViews();
        if (lines == null) {
            return this;
        }
        for (String line : lines) {
            TextView mTextView = new TextView(context);
            mTextView.setTextColor(ContextCompat.getColor(context, R.color.text_black));
            mTextView.setText(ItStringUtil.safeToString(line));
            mContentView.addView(mTextView);
            LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
            mParams.topMargin = (int) (6 * context.getResources().getDisplayMetrics().density + 0.5f);
        }
        return this;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public VersionDialog setLeftBtnGone() {
        mUnDoneTv.setVisibility(View.GONE);
        return this;
    }

    public void showDialog() {
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(mWidth * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, mParams);
        setCancelable(!forceUpdate);
        setCanceledOnTouchOutside(!forceUpdate);
        this.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            if (mDialogLisTener != null) {
                mDialogLisTener.onClick(1);
            }
            // A forced update stays on screen: the app can't be used before it is updated.
            if (!forceUpdate) {
                dismiss();
            }
        } else if (v.getId() == R.id.tv_undone) {
            if (mDialogLisTener != null) {
                mDialogLisTener.onClick(0);
            }
            dismiss();
        }
    }

    private CustomDialogLisTener mDialogLisTener;

    public interface CustomDialogLisTener {
        public void onClick(int button);
    }

    public void setmDialogLisTener(CustomDialogLisTener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }
}
