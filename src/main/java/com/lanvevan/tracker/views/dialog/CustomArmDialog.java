package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.ItStringUtil;

/**
 * Asks for one alarm value: a title, a number field with its unit, cancel and OK. OK reports
 * state 1 with the entered text and leaves the dialog open, so that the caller can refuse a bad
 * value; the caller dismisses it once it takes the value. Cancel, a tap outside and the back key
 * close it and report -1.
 */
public class CustomArmDialog extends BaseCustomDialog implements View.OnClickListener {
    private final Context context;
    private View dialogView;
    private TextView mTitleTv;
    private EditText mEditText;
    private TextView mUnitTv;
    private CustomDialogLisTener mDialogLisTener;

    public CustomArmDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_arm, null);
        mTitleTv = dialogView.findViewById(R.id.tv_title);
        mEditText = dialogView.findViewById(R.id.et_content);
        mUnitTv = dialogView.findViewById(R.id.tv_unit);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mDialogLisTener != null) {
                    mDialogLisTener.onClick(-1, mEditText.getText().toString().trim());
                }
            }
        });
        getWindow().setGravity(Gravity.CENTER);
    }

    public CustomArmDialog setTitle(String title) {
        mTitleTv.setText(ItStringUtil.safeToString(title));
        return this;
    }

    /** The value the field starts with. */
    public CustomArmDialog setEditTxt(String text) {
        mEditText.setText(ItStringUtil.safeToString(text));
        mEditText.setSelection(mEditText.getText().length());
        return this;
    }

    public CustomArmDialog setUnitTextView(String unit) {
        mUnitTv.setText(ItStringUtil.safeToString(unit));
        return this;
    }

    public void showDialog() {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        setContentView(dialogView, new ViewGroup.LayoutParams(width * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            if (mDialogLisTener != null) {
                mDialogLisTener.onClick(1, mEditText.getText().toString().trim());
            }
        } else if (v.getId() == R.id.tv_undone) {
            cancel();
        }
    }

    public interface CustomDialogLisTener {
        void onClick(int state, String msg);
    }

    public CustomArmDialog setmDialogLisTener(CustomDialogLisTener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
        return this;
    }
}
