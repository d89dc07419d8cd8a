/*
 * Hosts MessageListFragment in its layout and shows the unread count in the title. The fragment
 * calls updateMessageCount through the messageCallback interface. That sends the unread-count
 * request, and onResponse rewrites the title from the reply.
 */
package com.lanvevan.tracker.ui.customer;

import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.MessageUnreadCountEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.fragment.MessageListFragment;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The account's messages (Me, messages): hosts MessageListFragment and shows the unread count in
 * its title, asked again whenever the fragment reports a first page or a message read.
 */
public class MessageListActivity extends BaseActivity implements MessageListFragment.messageCallback {
    private TextView mTitleTv;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_message_list);
    }

    @Override
    protected void iniView() {
        super.iniView();
        mTitleTv = (TextView) findViewById(R.id.tabs_title);
        mTitleTv.setText(getStrByResId(R.string.messages));
    }

    @Override
    public void updateMessageCount() {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        // The request has no parameters; the server decides which account's count is returned.
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMessageUnreadCount, paramMap));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        // This screen does not show the progress dialog, so none is hidden. On an error the title
        // keeps its last text.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlMessageUnreadCount)) {
            MessageUnreadCountEntry entry = mGson.fromJson(body, MessageUnreadCountEntry.class);
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            int count = entry.getRecord().getCount();
            // For example, a count of 3 is filled into messagesUnread, while 0 or less restores
            // the plain title.
            if (count > 0) {
                mTitleTv.setText(String.format(getStrByResId(R.string.messagesUnread), count));
            } else {
                mTitleTv.setText(getStrByResId(R.string.messages));
            }
        }
    }
}
