package com.lanvevan.tracker.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.common.ShareDataUser;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.OkgoUtil;
import com.lanvevan.tracker.net.OnStringCallback;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.views.dialog.WaitingDialog;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Base of the app's screens: onCreate sets up the shared helpers, then runs iniData() and iniView().
 * Requests sent with {@code mOkgoUtil.loadData(this, ...)} are answered in onResponse/onError.
 */
public class BaseActivity extends AppCompatActivity implements OnStringCallback {
    protected ShareData mShareData;
    protected ShareDataUser mShareDataUser;
    protected OkgoUtil mOkgoUtil;
    protected Gson mGson;
    protected WaitingDialog mProssDialog;
    protected ApiNetwork apiNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareData = new ShareData(this);
        mShareDataUser = new ShareDataUser(this);
        mOkgoUtil = new OkgoUtil();
        mGson = new Gson();
        mProssDialog = new WaitingDialog(this);
        apiNetwork = new ApiNetwork(mOkgoUtil, this, mProssDialog);
        iniData();
        iniView();
    }

    protected void iniData() {
    }

    protected void iniView() {
    }

    public String getStrByResId(int resId) {
        return getString(resId);
    }

    public void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void hideProssDialog() {
        if (mProssDialog != null && mProssDialog.isShowing()) {
            mProssDialog.dismiss();
        }
    }

    /**
     * Hides the keyboard of the edit field, then closes the screen.
     */
    public void myFinish(EditText editText, Activity activity) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        activity.finish();
    }

    public void onTitleLeftListener(View v) {
        finish();
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        if (isDestroyed()) {
            return;
        }
        hideProssDialog();
        showShortToast(getStrByResId(R.string.netError));
    }

    @Override
    protected void onDestroy() {
        hideProssDialog();
        super.onDestroy();
    }
}
