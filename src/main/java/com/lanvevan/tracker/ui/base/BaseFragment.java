package com.lanvevan.tracker.ui.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.common.ShareDataUser;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.ObdDataEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.OkgoUtil;
import com.lanvevan.tracker.net.OnStringCallback;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.views.dialog.WaitingDialog;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Base of the app's fragments: the shared helpers, the title bar views of the fragment's layout
 * (tabs_title, tabs_back, tabs_right, tabs_right1, tabs_scan) and the request answers.
 */
public class BaseFragment extends Fragment implements OnStringCallback, View.OnClickListener {
    protected View mView;
    protected Activity mActivity;
    protected ShareData mShareData;
    protected ShareDataUser mShareDataUser;
    protected OkgoUtil mOkgoUtil;
    protected Gson mGson;
    protected WaitingDialog mProssDialog;
    protected ApiNetwork apiNetwork;
    protected TextView mTabsTitleTv;
    protected View mTabsBackView;
    protected View mTabsRightView;
    protected View mTabsRightView1;
    protected View mTabsRightScanView;
    /** The title bar's right text button (tabs_right_tv), when the layout has one. */
    protected View mTabsRightTextView;
    /** The share-location popup's view, while one is open. */
    protected View shareLocationPopupView;
    /** The device a device page of the fragment shows, when it has one. */
    protected DeviceAndGpsoneEntry mDeviceEntry;
    /** The OBD data an OBD page of the fragment shows, once its host hands it over. */
    protected ObdDataEntry mObdEntry;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
        mShareData = new ShareData(context);
        mShareDataUser = new ShareDataUser(context);
        mOkgoUtil = new OkgoUtil();
        mGson = new Gson();
        mProssDialog = new WaitingDialog(context);
        apiNetwork = new ApiNetwork(mOkgoUtil, this, mProssDialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        iniTitleViews();
    }

    /**
     * Finds the title bar views of the layout; a layout without a title bar leaves them null.
     */
    public void iniTitleViews() {
        mTabsTitleTv = findView(R.id.tabs_title);
        mTabsBackView = findView(R.id.tabs_back);
        mTabsRightView = findView(R.id.tabs_right);
        mTabsRightView1 = findView(R.id.tabs_right1);
        mTabsRightScanView = findView(R.id.tabs_scan);
        mTabsRightTextView = findView(R.id.tabs_right_tv);
    }

    public void setTitle(String title) {
        if (mTabsTitleTv != null) {
            mTabsTitleTv.setText(title);
        }
    }

    public void hideBackView() {
        if (mTabsBackView != null) {
            mTabsBackView.setVisibility(View.GONE);
        }
    }

    /** Hands the OBD data to the fragment; OBD pages override it to show the data. */
    public void setObdEntry(ObdDataEntry obdEntry) {
        mObdEntry = obdEntry;
    }

    /** Sets the text of the layout's view with this id, if it has one. */
    public void setTextById(int id, String text) {
        TextView textView = findView(id);
        if (textView != null) {
            textView.setText(text == null ? "" : text);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return mView == null ? null : (T) mView.findViewById(id);
    }

    public void setOnClickById(int id) {
        View view = findView(id);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    public String getStrByResId(int resId) {
        return mActivity.getString(resId);
    }

    public void showShortToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    public void hideProssDialog() {
        if (mProssDialog != null && mProssDialog.isShowing()) {
            mProssDialog.dismiss();
        }
    }

    public void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showShortToast(getStrByResId(R.string.code10007));
        }
    }

    /** Opens a screen of the app with no extras. */
    public void skipActivity(Class<?> screen) {
        startActivitySafely(new Intent(mActivity, screen));
    }

    /** Hands the device to the fragment; device pages override it to show the device. */
    public void setDeviceEntry(DeviceAndGpsoneEntry deviceEntry) {
        mDeviceEntry = deviceEntry;
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        if (!isAdded()) {
            return;
        }
        hideProssDialog();
        showShortToast(getStrByResId(R.string.netError));
    }
}
