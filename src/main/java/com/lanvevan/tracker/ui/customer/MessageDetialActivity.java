/*
 * Loads one message by the id in the "messageId" extra and shows its time and text. If the message
 * is still unread, it tells the server the message has been read.
 */
package com.lanvevan.tracker.ui.customer;

import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.MessageDetailEntry;
import com.lanvevan.tracker.model.MessageListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * One message, opened from its push notification (WelcomeActivity, extra "messageId"). An unread
 * message is marked read once shown.
 */
public class MessageDetialActivity extends BaseActivity {
    /**
     * Stays 0 when the extra is missing, and the detail request is then sent with "0".
     */
    private long messageId = 0;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_message_detail);
        messageId = getIntent().getLongExtra("messageId", 0);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.info));
        queryMessageDetail();
    }

    private void queryMessageDetail() {
        // The progress dialog is hidden in onResponse, whatever the result.
        mProssDialog.show();
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("messageid", "" + messageId);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMessageDetail, paramMap));
    }

    /**
     * Sent without the progress dialog. Its reply also passes through onResponse, where an error
     * shows a toast and a success matches no branch.
     */
    private void messageRead(long messageid) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("messageid", "" + messageid);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMessageRead, paramMap));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlMessageDetail)) {
            MessageDetailEntry entry = mGson.fromJson(body, MessageDetailEntry.class);
            // A reply without a record leaves the time and text empty.
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            MessageListEntry.RecordBean record = entry.getRecord();
            ((TextView) findViewById(R.id.tv_message_time)).setText(DateUtil.getStringTimeByLong(record.getCreatetime(), this));
            ((TextView) findViewById(R.id.tv_message_content)).setText(ItStringUtil.safeToString(record.getContent()));
            if (record.getReadstatus() == 0) {
                // Uses the record's own id and runs only while readstatus is 0. Opening a message
                // that has already been read sends nothing.
                messageRead(record.getMessageid());
            }
        }
    }
}
