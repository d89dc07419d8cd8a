/*
 * Holds the sent feedback in a list backed by FeedbackListAdapter and loads it once when the view
 * is built. A send posts the trimmed text; its success answer clears the box and triggers a fresh
 * list request. Both answers arrive in onResponse, which tells them apart by URL.
 */
package com.lanvevan.tracker.ui.customer;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.FeedbackListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.FeedbackListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Feedback to the supplier: the text box sends a new one (feedback), the list below shows the ones
 * sent before with their replies (listFeedback) and is reloaded after each send.
 */
public class CustomerFeedbackActivity extends BaseActivity {
    /**
     * Refilled in place on each list answer, so the adapter keeps holding the same list.
     */
    private final List<FeedbackListEntry.RecordBean> feedbacks = new ArrayList<>();
    private FeedbackListAdapter adapter;
    private EditText etContent;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_customer_feedback);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.feedback));
        TextView tvSubmit = (TextView) findViewById(R.id.tabs_right_tv);
        tvSubmit.setText(getStrByResId(R.string.submit));
        tvSubmit.setVisibility(View.VISIBLE);
        etContent = (EditText) findViewById(R.id.et_problemcontent);
        adapter = new FeedbackListAdapter(feedbacks, this);
        ((ListView) findViewById(R.id.lv_feedback)).setAdapter(adapter);
        // This first load runs without the progress dialog, unlike a send.
        loadFeedbackList();
    }

    /** The title bar's right text: sends the feedback. */
    public void onTitleRightTextListener(View view) {
        String content = etContent.getText().toString().trim();
        // The text is trimmed first, so content made only of spaces or line breaks is rejected.
        if (TextUtils.isEmpty(content)) {
            showShortToast(getStrByResId(R.string.feedbackNull));
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlFeedback, params));
    }

    private void loadFeedbackList() {
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlFeedbackList, new HashMap<String, String>()));
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();
        // A code other than 0 stops here: for a failed send, the typed text stays in the box and
        // the list is not reloaded.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }
        if (packageParams.getUrl().equals(Constants.Urls.urlFeedback)) {
            // The box is cleared only after the server accepts the feedback.
            etContent.setText("");
            showShortToast(getStrByResId(R.string.feedbackSent));
            loadFeedbackList();
        } else if (packageParams.getUrl().equals(Constants.Urls.urlFeedbackList)) {
            FeedbackListEntry entry = mGson.fromJson(response, FeedbackListEntry.class);
            // The list is cleared before the null checks, so an answer without records shows an
            // empty list.
            feedbacks.clear();
            if (entry != null && entry.getRecord() != null) {
                feedbacks.addAll(entry.getRecord());
            }
            adapter.notifyDataSetChanged();
        }
    }
}
