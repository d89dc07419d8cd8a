package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvevan.tracker.R;

/**
 * The small "loading" box shown while a request runs. The back key closes it; a tap outside
 * does not.
 */
public class WaitingDialog extends BaseCustomDialog {
    private Context context;
    private View dialogView;

    public WaitingDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        this.context = context;
        iniData();
    }

    void iniData() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_waiting, null);
        setContentView(dialogView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        getWindow().setGravity(Gravity.CENTER);
    }
}
