/*
 * Lets the user send a command to one device and follow its answer. loadCommands fills the list.
 * Tapping an item calls selectCommand, which sets mCmd and shapes the three input fields and the
 * password field, and the send button runs sendCommand, whose answer stores the command id in
 * mCmdId. From there showStatus keeps polling through mStatusQuery, queryStatus and mHandler until
 * the status leaves the sent state or the polls run out, and onError keeps polling after a failed
 * status request. onResponse picks its branch by request url, and onDestroy removes any pending
 * poll.
 */
package com.lanvevan.tracker.ui.Device;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CmdHistoryAdapter;
import com.lanvevan.tracker.adapter.CmdListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CmdHistoryEntry;
import com.lanvevan.tracker.model.CmdListEntry;
import com.lanvevan.tracker.model.CmdStatusEntry;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MD5Util;
import com.lanvevan.tracker.utils.SettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The commands of one device: pick one, fill in its values (and the account password when the
 * settings ask for it before a command), send it, and follow its status until the device answers.
 * Extras: "deviceid" (int) and "devicename", or "bean" (the device). The title's right text opens
 * the command history.
 */
public class DeviceCmdActivity extends BaseActivity implements View.OnClickListener {
    /** The status is asked for every STATUS_INTERVAL ms, at most STATUS_POLLS times. */
    private static final long STATUS_INTERVAL = 3000;
    /**
     * With 3000 ms and 10 polls, a command is followed for about half a minute after it is sent.
     */
    private static final int STATUS_POLLS = 10;

    private int deviceId;
    private String deviceName;
    private final List<CmdListEntry.RecordBean> mCmdList = new ArrayList<>();
    private CmdListAdapter mAdapter;
    /**
     * Null until a command is tapped; onClick ignores the send button until then.
     */
    private CmdListEntry.RecordBean mCmd;
    private EditText[] mInputs;
    private EditText mPasswordEt;
    private TextView mStatusTv;
    /**
     * Id of the last command sent; status answers for any other id are ignored.
     */
    private long mCmdId;
    /**
     * Status requests made for the current command; queryStatus counts each one before sending it,
     * so failed requests count too.
     */
    private int mPolls;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper, so queryStatus runs on the main thread.
     */
    private final Runnable mStatusQuery = new Runnable() {
        @Override
        public void run() {
            queryStatus();
        }
    };

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_cmd_list);
        deviceId = getIntent().getIntExtra("deviceid", 0);
        deviceName = getIntent().getStringExtra("devicename");
        // A "bean" extra overrides the deviceid and devicename extras when both are given.
        DeviceAndGpsoneEntry.RecordBean bean = (DeviceAndGpsoneEntry.RecordBean) getIntent().getSerializableExtra("bean");
        if (bean != null) {
            deviceId = bean.getDeviceid();
            deviceName = bean.getDevicename();
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(ItStringUtil.safeToString(deviceName));
        TextView history = findViewById(R.id.tabs_right_tv);
        history.setText(getStrByResId(R.string.history));
        history.setVisibility(View.VISIBLE);
        // There are only three fields, so a command with more than three params gets fields for
        // the first three only.
        mInputs = new EditText[]{findViewById(R.id.et_cmd_input1), findViewById(R.id.et_cmd_input2), findViewById(R.id.et_cmd_input3)};
        mPasswordEt = findViewById(R.id.et_password);
        mStatusTv = findViewById(R.id.tv_cmdstatus);
        findViewById(R.id.tv_send).setOnClickListener(this);
        ListView listView = findViewById(R.id.listview);
        mAdapter = new CmdListAdapter(mCmdList, this);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.tv_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCommand(mCmdList.get(position));
            }
        });
        loadCommands();
    }

    private void loadCommands() {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlCmdlist2, params));
    }

    /** Shows the command's form: a field per value it needs, the password field if asked for. */
    private void selectCommand(CmdListEntry.RecordBean cmd) {
        mCmd = cmd;
        findViewById(R.id.lly_command).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_cmdname)).setText(ItStringUtil.safeToString(cmd.getCmdname()));
        List<String> names = cmd.getParams();
        for (int i = 0; i < mInputs.length; i++) {
            mInputs[i].setText("");
            // Example: a command with params ["speed", "time"] shows two fields with those hints
            // and hides the third; every field is emptied first so values from the previous
            // command don't carry over.
            mInputs[i].setHint(i < names.size() ? names.get(i) : "");
            mInputs[i].setVisibility(i < names.size() ? View.VISIBLE : View.GONE);
        }
        mPasswordEt.setText("");
        // The setting is read at each selection, so a change to it shows on the next command
        // picked.
        mPasswordEt.setVisibility(needPassword() ? View.VISIBLE : View.GONE);
        mStatusTv.setText("");
    }

    private boolean needPassword() {
        return SettingsUtil.getCmdPassword(mShareData) == 1;
    }

    /** The title's right text. */
    public void onTitleRightTextListener(View view) {
        Intent intent = new Intent(this, DeviceCommandHistoryActivity.class);
        intent.putExtra("deviceid", deviceId);
        intent.putExtra("devicename", deviceName);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_send && mCmd != null) {
            sendCommand();
        }
    }

    private void sendCommand() {
        List<String> values = new ArrayList<>();
        // Both limits apply: the loop stops at the command's param count or at three fields,
        // whichever is smaller.
        for (int i = 0; i < mCmd.getParams().size() && i < mInputs.length; i++) {
            String value = mInputs[i].getText().toString().trim();
            if (value.isEmpty()) {
                // The first empty field stops the send, and its param name replaces {name} in the
                // message.
                showShortToast(getStrByResId(R.string.inputNull).replace("{name}", mCmd.getParams().get(i)));
                return;
            }
            values.add(value);
        }
        HashMap<String, String> params = new HashMap<>();
        if (needPassword()) {
            String password = mPasswordEt.getText().toString();
            if (password.isEmpty()) {
                showShortToast(getStrByResId(R.string.inputPwd));
                return;
            }
            // The value sent under cmdpwd is the MD5Util.getMD5 result of the typed password.
            params.put("cmdpwd", MD5Util.getMD5(password));
        }
        params.put("deviceid", deviceId + "");
        params.put("cmdcode", mCmd.getCmdcode());
        // Values are joined with commas, so "60" and "5" go out as "60,5"; a command with no
        // params sends "".
        params.put("params", android.text.TextUtils.join(",", values));
        // Stops a poll still pending for an earlier command before the new command goes out.
        mHandler.removeCallbacks(mStatusQuery);
        mProssDialog.show();
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSendcmd, params));
    }

    private void queryStatus() {
        mPolls++;
        HashMap<String, String> params = new HashMap<>();
        params.put("cmdid", mCmdId + "");
        HttpPackageParams packageParams = new HttpPackageParams(Constants.Urls.urlCmdStatus, params);
        // OkgoUtil doesn't retry this request, because onError posts the poll again anyway.
        packageParams.setNotRetry(true);
        mOkgoUtil.loadData(this, packageParams);
    }

    /** Shows the status; while the device has not answered, asks again a little later. */
    private void showStatus(CmdHistoryEntry.RecordBean record) {
        // Answers for any other command, such as a late poll for the previous one, are ignored.
        if (record == null || record.getCmdid() != mCmdId) {
            return;
        }
        String text = CmdHistoryAdapter.getStatusTxt(this, record.getStatus());
        if (!ItStringUtil.isEmpty(record.getResponse())) {
            text += "\n" + record.getResponse();
        }
        mStatusTv.setText(text);
        // Only the sent status keeps the polling going; any other status stops it here. Example:
        // if the 10th poll still returns sent, mPolls is 10, no new poll is posted and the history
        // hint is added.
        if (record.getStatus() == CmdHistoryEntry.STATUS_SENT) {
            if (mPolls < STATUS_POLLS) {
                // Once the activity is destroyed nothing more is scheduled, so no poll outlives
                // the screen.
                if (!isDestroyed()) {
                    mHandler.postDelayed(mStatusQuery, STATUS_INTERVAL);
                }
            } else {
                mStatusTv.setText(text + "\n" + getStrByResId(R.string.cmdSeeHistory));
            }
        }
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // A non-zero code ends here, so a status answer carrying an error code also stops the
        // polling.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlCmdlist2)) {
            CmdListEntry entry = mGson.fromJson(body, CmdListEntry.class);
            mCmdList.clear();
            if (entry != null && entry.getRecord() != null) {
                mCmdList.addAll(entry.getRecord());
            }
            mAdapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(Constants.Urls.urlSendcmd)) {
            CmdStatusEntry entry = mGson.fromJson(body, CmdStatusEntry.class);
            if (entry != null && entry.getRecord() != null) {
                showShortToast(getStrByResId(R.string.sendCmdSuccessTips));
                // The new id and a reset count start a fresh round of polling for this command.
                mCmdId = entry.getRecord().getCmdid();
                mPolls = 0;
                showStatus(entry.getRecord());
            }
        } else if (params.getUrl().equals(Constants.Urls.urlCmdStatus)) {
            CmdStatusEntry entry = mGson.fromJson(body, CmdStatusEntry.class);
            showStatus(entry == null ? null : entry.getRecord());
        }
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        super.onError(call, response, e, params);
        // a failed status question is asked again, as long as polls are left
        if (params.getUrl().equals(Constants.Urls.urlCmdStatus) && mPolls < STATUS_POLLS && !isDestroyed()) {
            mHandler.postDelayed(mStatusQuery, STATUS_INTERVAL);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending poll so that it can't fire after the screen is gone.
        mHandler.removeCallbacks(mStatusQuery);
        super.onDestroy();
    }
}
