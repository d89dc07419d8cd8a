/*
 * Fetches the support contacts once, when the view is built, and replaces the list in place with
 * the answer's records. A tap hands the row to contact(), which builds an Intent from the trimmed
 * contact text by the row's type. Phone, SMS and e-mail get the tel:, smsto: and mailto: schemes
 * prefixed. A link is parsed as a whole URI. Any other type copies the text to the clipboard and
 * returns before any activity is started.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.SupportCallAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SupportCallEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The ways to reach support (supportcallList). A tap uses the contact by its type: a phone number
 * opens the dialler, an SMS number the messages app, an e-mail address the mail app, a link the
 * browser; any other contact text is copied.
 */
public class SupportCallActivity extends BaseActivity {
    /**
     * Backing list of the adapter; a tapped position indexes it directly.
     */
    private final List<SupportCallEntry.RecordBean> supportCalls = new ArrayList<>();
    private SupportCallAdapter adapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_supportcall);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.supportcall));
        ListView listView = (ListView) findViewById(R.id.lv_supportcall);
        adapter = new SupportCallAdapter(supportCalls, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                contact(supportCalls.get(position));
            }
        });
        // One request with no parameters; onResponse hides the dialog on both error and success.
        mProssDialog.show();
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSupportCall, new HashMap<String, String>()));
    }

    private void contact(SupportCallEntry.RecordBean item) {
        // Trimmed so spaces around the contact do not enter the URI; for example " 12345 " becomes
        // "tel:12345".
        String contact = ItStringUtil.safeToString(item.getContact()).trim();
        Intent intent;
        switch (item.getType()) {
            case Constants.SupportCallType.PHONE:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact));
                break;
            case Constants.SupportCallType.SMS:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact));
                break;
            case Constants.SupportCallType.EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact));
                break;
            case Constants.SupportCallType.LINK:
                // The link text is parsed as the whole URI, with no scheme added.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contact));
                break;
            default:
                CommonUtils.setClipboard(this, contact);
                showShortToast(getStrByResId(R.string.clipboard));
                // No Intent was built for this type, so it returns before startActivity.
                return;
        }
        // A device with no app for the Intent, such as one with no dialler, raises
        // ActivityNotFoundException; it is caught and shown as the code10007 message.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showShortToast(getStrByResId(R.string.code10007));
        }
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }
        SupportCallEntry entry = mGson.fromJson(response, SupportCallEntry.class);
        // Cleared before the null check, so an answer without a record leaves the list empty
        // rather than stale.
        supportCalls.clear();
        if (entry != null && entry.getRecord() != null) {
            supportCalls.addAll(entry.getRecord());
        }
        adapter.notifyDataSetChanged();
    }
}
