/*
 * Builds the geofence form from a layout, lets a caller prefill the name, phone and alarm type,
 * and shows it at four fifths of the screen width. The alarm type moves between the constants and
 * the radio buttons through setType and getType, and both map an unknown value to entering and
 * leaving. OK checks the name before it closes the dialog. Every other way out goes through
 * cancel(), so a single OnCancelListener reports the empty result.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.ItStringUtil;

/**
 * The details of a device geofence before it is saved: its name, a phone number to alert and
 * when to alarm (alarm type 0 on entering and leaving, 1 on entering, 2 on leaving). OK reports
 * type 1 with them and closes the dialog (a name is needed); cancel, a tap outside and the back key
 * report -1.
 */
public class CustomEfenceDialog extends BaseCustomDialog implements View.OnClickListener {
    /**
     * Alarm types as the listener receives them; setType turns them into radio ids and getType
     * turns the checked id back.
     */
    public static final int ALARM_INOUT = 0;
    public static final int ALARM_IN = 1;
    public static final int ALARM_OUT = 2;

    private final Context context;
    private View dialogView;
    private EditText mNameEt;
    private EditText mPhoneEt;
    private RadioGroup mTypeGroup;
    private CustomDialogLisTener mDialogLisTener;

    public CustomEfenceDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_efence, null);
        mNameEt = dialogView.findViewById(R.id.et_geofencename);
        mPhoneEt = dialogView.findViewById(R.id.et_phone);
        mTypeGroup = dialogView.findViewById(R.id.rg_alarmtype);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        // This is a cancel listener, not a dismiss listener, so OK, which dismisses, never also
        // reports -1.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mDialogLisTener != null) {
                    // Empty strings and type 0 fill the slots; only the first argument, -1, marks
                    // the result as cancelled.
                    mDialogLisTener.onClick(-1, "", "", 0);
                }
            }
        });
        getWindow().setGravity(Gravity.CENTER);
    }

    public void setName(String name) {
        mNameEt.setText(ItStringUtil.safeToString(name));
    }

    public void setPhone(String phone) {
        mPhoneEt.setText(ItStringUtil.safeToString(phone));
    }

    public void setType(int alarmType) {
        // Any value other than 1 or 2 checks in-and-out; for example, setType(5) checks rb_inout.
        mTypeGroup.check(alarmType == ALARM_IN ? R.id.rb_in : alarmType == ALARM_OUT ? R.id.rb_out : R.id.rb_inout);
    }

    private int getType() {
        int checked = mTypeGroup.getCheckedRadioButtonId();
        // With no button checked (id -1), this falls through to ALARM_INOUT, 0.
        return checked == R.id.rb_in ? ALARM_IN : checked == R.id.rb_out ? ALARM_OUT : ALARM_INOUT;
    }

    public void showDialog() {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // For example, a screen 1080 px wide gives a dialog 864 px wide.
        setContentView(dialogView, new ViewGroup.LayoutParams(width * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            String name = mNameEt.getText().toString().trim();
            // A name that is empty or only spaces keeps the dialog open with a toast and reports
            // nothing.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(context, context.getString(R.string.fenceNameNull), Toast.LENGTH_SHORT).show();
                return;
            }
            dismiss();
            if (mDialogLisTener != null) {
                // The phone is trimmed and may be empty; the alarm type is read from the radio
                // group at this moment.
                mDialogLisTener.onClick(1, name, mPhoneEt.getText().toString().trim(), getType());
            }
        } else if (v.getId() == R.id.tv_undone) {
            // Going through cancel() makes this button report -1, like the back key.
            cancel();
        }
    }

    public interface CustomDialogLisTener {
        void onClick(int type, String name, String number, int alarmType);
    }

    public void setmDialogLisTener(CustomDialogLisTener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }
}
