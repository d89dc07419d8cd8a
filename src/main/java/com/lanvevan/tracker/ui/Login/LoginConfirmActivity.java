/*
 * Reads the ticket and temporary token from the extras into two fields, then sends both to one of
 * two server methods depending on the button pressed. Reading happens in iniData and button wiring
 * in iniView; BaseActivity.onCreate calls them in that order. Both answers come back to the single
 * onResponse, which tells them apart by the request URL and closes the screen only when the
 * server's result code is 0.
 */
package com.lanvevan.tracker.ui.Login;

import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Opened after the monitor's scanner read a web-login QR code: asks whether to let the account
 * log in on that web page. Allowing sends the ticket and the temporary token to the confirm
 * method, cancelling sends them to the cancel method; the screen closes once the server agrees.
 * Extras: "qrcodeTicket", "tmpToken".
 */
public class LoginConfirmActivity extends BaseActivity {

    /**
     * Both start empty, so without an intent the request still carries a value for each key.
     */
    private String qrcodeTicket = "";
    private String tmpToken = "";

    @Override
    protected void iniData() {
        super.iniData();
        // The layout is set here because BaseActivity.onCreate calls iniView after iniData, and
        // iniView looks up this layout's buttons.
        setContentView(R.layout.activity_login_confirm);
        if (getIntent() != null) {
            qrcodeTicket = ItStringUtil.safeToString(getIntent().getStringExtra("qrcodeTicket"));
            tmpToken = ItStringUtil.safeToString(getIntent().getStringExtra("tmpToken"));
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.webLogin));
        findViewById(R.id.btn_confirm_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnswer(Constants.Urls.urlScanLoginConfirm);
            }
        });
        findViewById(R.id.btn_cancel_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnswer(Constants.Urls.urlScanLoginCancel);
            }
        });
    }

    private void sendAnswer(String url) {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("qrcodeTicket", qrcodeTicket);
        // The server key is the lowercase "tmptoken", unlike the extra's name "tmpToken".
        params.put("tmptoken", tmpToken);
        // This screen is the callback, so the answer reaches onResponse below; on a network
        // failure BaseActivity.onError hides the dialog shown above.
        mOkgoUtil.loadData(this, new HttpPackageParams(url, params));
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();
        // A nonzero code shows the matching error and leaves the screen open, so either button can
        // be pressed again.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), LoginConfirmActivity.this));
            return;
        }
        // Both buttons share this callback, so the URL of the finished request tells confirm from
        // cancel.
        if (packageParams.getUrl().equals(Constants.Urls.urlScanLoginConfirm)) {
            showShortToast(getStrByResId(R.string.webLoginConfirmed));
            finish();
        } else if (packageParams.getUrl().equals(Constants.Urls.urlScanLoginCancel)) {
            showShortToast(getStrByResId(R.string.webLoginCancelled));
            finish();
        }
    }
}
