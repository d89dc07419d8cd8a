/*
 * In onCreate it builds only the request helper, a Gson and the waiting dialog; unlike
 * BaseActivity it has no iniData or iniView hooks, so subclasses run their own setup after calling
 * super.onCreate. Responses reach an empty onResponse for subclasses to override.
 */
package com.lanvevan.tracker.ui.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.OkgoUtil;
import com.lanvevan.tracker.net.OnStringCallback;
import com.lanvevan.tracker.views.dialog.WaitingDialog;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Base of the screens that host fragments and set themselves up in onCreate.
 */
public class BaseFragmentActivity extends AppCompatActivity implements OnStringCallback {
    protected OkgoUtil mOkgoUtil;
    protected Gson mGson;
    protected WaitingDialog mProssDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOkgoUtil = new OkgoUtil();
        mGson = new Gson();
        mProssDialog = new WaitingDialog(this);
    }

    public void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void hideProssDialog() {
        if (mProssDialog != null && mProssDialog.isShowing()) {
            mProssDialog.dismiss();
        }
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        // A failure arriving after the screen closed is ignored; otherwise the dialog is hidden
        // and a network error is shown.
        if (isDestroyed()) {
            return;
        }
        hideProssDialog();
        showShortToast(getString(R.string.netError));
    }
}
