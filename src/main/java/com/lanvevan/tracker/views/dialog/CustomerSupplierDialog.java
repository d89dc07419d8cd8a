package com.lanvevan.tracker.views.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.ServerInfoEntry;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.PermissionUtil;

/**
 * The supplier of the customer's devices (name, phone, e-mail), shown from the expiry tip, with a
 * button that calls the phone. Calling needs CALL_PHONE: without it the dialog asks for it with
 * request code {@link Constants.PermissionRequestCode#CALL_PHONE}, and the activity calls
 * {@link #realCall()} once it is granted.
 */
public class CustomerSupplierDialog extends BaseCustomDialog implements View.OnClickListener {
    private Context context;
    private Activity activity;
    private View dialogView;
    private TextView mCallTv;
    private int mWidth = 0;
    private String phone = "";

    public CustomerSupplierDialog(Context context, Activity activity, ServerInfoEntry entry) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        this.activity = activity;
        iniData(entry);
    }

    void iniData(ServerInfoEntry entry) {
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_customer_supplier, null);
        String name = "";
        String email = "";
        if (entry != null && entry.getRecord() != null) {
            name = ItStringUtil.safeToString(entry.getRecord().getName());
            phone = ItStringUtil.safeToString(entry.getRecord().getPhone()).trim();
            // A supplier with no mobile number may still have a landline.
            if (TextUtils.isEmpty(phone)) {
                phone = ItStringUtil.safeToString(entry.getRecord().getTelephone()).trim();
            }
            email = ItStringUtil.safeToString(entry.getRecord().getEmail());
        }
        setRow(R.id.lly_supplier_name, R.id.tv_supplier_name, name);
        setRow(R.id.lly_supplier_phone, R.id.tv_supplier_phone, phone);
        setRow(R.id.lly_supplier_email, R.id.tv_supplier_email, email);
        dialogView.findViewById(R.id.tv_supplier_empty).setVisibility(
                TextUtils.isEmpty(name) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);

        mCallTv = (TextView) dialogView.findViewById(R.id.tv_done);
        // Without a phone number there is nothing to call: only the close button is left.
        if (TextUtils.isEmpty(phone)) {
            mCallTv.setVisibility(View.GONE);
            dialogView.findViewById(R.id.line_btn).setVisibility(View.GONE);
        }
        mCallTv.setOnClickListener(this);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
    }

    private void setRow(int rowId, int textId, String text) {
        ((TextView) dialogView.findViewById(textId)).setText(text);
        dialogView.findViewById(rowId).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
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
            call();
        } else if (v.getId() == R.id.tv_undone) {
            dismiss();
        }
    }

    /**
     * Calls at once when CALL_PHONE is granted, otherwise asks for it; the dialog stays open
     * until the call starts.
     */
    private void call() {
        String[] permissions = {Manifest.permission.CALL_PHONE};
        if (PermissionUtil.checkPermission(activity, permissions)) {
            realCall();
        } else {
            PermissionUtil.askPermissions(activity, Constants.PermissionRequestCode.CALL_PHONE, permissions);
        }
    }

    /**
     * Dials the supplier's phone (ACTION_CALL) and closes the dialog. The host calls it after
     * CALL_PHONE has been granted.
     */
    public void realCall() {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        try {
            activity.startActivity(intent);
            dismiss();
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(context, context.getString(R.string.callFailed), Toast.LENGTH_SHORT).show();
        }
    }
}
