/*
 * Builds a new share link for one device from a name and a time window, then shows and copies the
 * link the server returns. The window starts now and ends a day later; tapping either time row
 * opens DateDialogActivity, whose chosen time comes back through a listener and is redrawn by
 * showTimes. The title's right text checks the name and the window before sending, and onResponse
 * reveals lly_result with the link. Because iniView calls showTimes, both times must already be
 * set by iniData.
 */
package com.lanvevan.tracker.ui.Device;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A new share link of one device ("deviceid" int, "devicename"): a name and the time it shows the
 * device (from now to a day later, unless chosen). The title's right text makes the link, which
 * is then shown and copied.
 */
public class ShareLocationNewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DEFAULT_DURATION = 24 * 3600 * 1000L;

    private int deviceId;
    private String deviceName;
    private EditText mNameEt;
    /**
     * Both times are epoch milliseconds, as System.currentTimeMillis gives, and are sent in that
     * form.
     */
    private long mBeginTime;
    private long mEndTime;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_sharelocation_new);
        deviceId = getIntent().getIntExtra("deviceid", 0);
        deviceName = getIntent().getStringExtra("devicename");
        mBeginTime = System.currentTimeMillis();
        mEndTime = mBeginTime + DEFAULT_DURATION;
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.createShareLink));
        TextView create = findViewById(R.id.tabs_right_tv);
        create.setText(getStrByResId(R.string.create));
        create.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_devicename)).setText(ItStringUtil.safeToString(deviceName));
        mNameEt = findViewById(R.id.et_sharename);
        final View clear = findViewById(R.id.iv_sharename_del);
        mNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the name has text, so it hides again once the
                // icon empties the field.
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        clear.setOnClickListener(this);
        findViewById(R.id.lly_begintime).setOnClickListener(this);
        findViewById(R.id.lly_endtime).setOnClickListener(this);
        findViewById(R.id.tv_copy).setOnClickListener(this);
        showTimes();
    }

    private void showTimes() {
        ((TextView) findViewById(R.id.tv_begintime)).setText(DateUtil.getStringTimeByLong(mBeginTime, this));
        ((TextView) findViewById(R.id.tv_endtime)).setText(DateUtil.getStringTimeByLong(mEndTime, this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_sharename_del) {
            mNameEt.setText("");
        } else if (id == R.id.lly_begintime || id == R.id.lly_endtime) {
            // One branch serves both rows; begin is final so the listener below knows which time
            // to change.
            final boolean begin = id == R.id.lly_begintime;
            Calendar initial = Calendar.getInstance();
            // The dialog opens at the time already held, for example the default end of now plus
            // one day.
            initial.setTimeInMillis(begin ? mBeginTime : mEndTime);
            Intent intent = new Intent(this, DateDialogActivity.class);
            intent.putExtra("title", getStrByResId(begin ? R.string.beginTime : R.string.endTime));
            intent.putExtra("initialtime", initial);
            startActivity(intent);
            // The listener is set through a static method of DateDialogActivity, so each tap
            // replaces it and the chosen time goes to the row tapped last.
            DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                @Override
                public void onUpdata(long time) {
                    if (begin) {
                        mBeginTime = time;
                    } else {
                        mEndTime = time;
                    }
                    showTimes();
                }
            });
        } else if (id == R.id.tv_copy) {
            // Copies whatever the link field shows, which onResponse fills with the created link.
            CommonUtils.setClipboard(this, ((TextView) findViewById(R.id.tv_sharelink)).getText().toString());
            showShortToast(getStrByResId(R.string.copySuccess));
        }
    }

    /** The title's right text: makes the link. */
    public void onTitleRightTextListener(View view) {
        // Spaces around the name are cut, so a name of only spaces counts as empty.
        String name = mNameEt.getText().toString().trim();
        if (name.isEmpty()) {
            showShortToast(getStrByResId(R.string.inputShareName));
            return;
        }
        // The end must be strictly later, so equal times are refused too; neither time is checked
        // against the current time.
        if (mEndTime <= mBeginTime) {
            showShortToast(getStrByResId(R.string.endTimeError));
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId + "");
        params.put("sharename", name);
        params.put("begintime", mBeginTime + "");
        params.put("endtime", mEndTime + "");
        // The remark is always sent empty.
        params.put("remark", "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlNewShareLink, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlNewShareLink)) {
            try {
                // If the body isn't a JSON object or has no "sharelink", the JSONException leads
                // to the generic error toast and no link is shown.
                String link = new JSONObject(body).getString("sharelink");
                ((TextView) findViewById(R.id.tv_sharelink)).setText(link);
                findViewById(R.id.lly_result).setVisibility(View.VISIBLE);
                // The new link is shown and put on the clipboard in the same step.
                CommonUtils.setClipboard(this, link);
                showShortToast(getStrByResId(R.string.shareLinkSuccess));
            } catch (JSONException e) {
                showShortToast(getStrByResId(R.string.code10000));
            }
        }
    }
}
