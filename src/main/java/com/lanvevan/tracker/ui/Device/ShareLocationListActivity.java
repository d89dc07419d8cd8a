/*
 * Lists, switches and deletes the share links of one device. iniData reads the extras and sets the
 * layout, which iniView needs before it finds its views. onResume then fetches the list, so it
 * reloads each time the screen comes back, as after making a link. Every request goes through
 * mOkgoUtil with this activity as receiver, and onResponse tells the replies apart by request URL,
 * reading shareid and status back from the request's own params. mList is shared with the adapter,
 * so each change to it is followed by notifyDataSetChanged.
 */
package com.lanvevan.tracker.ui.Device;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.ShareLinkListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.ShareLinkListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The share links of one device ("deviceid" int, "devicename", "imei"): each can be turned on or
 * off and deleted, a tap copies it, and the title's right text makes a new one. The list is loaded
 * again whenever the screen shows.
 */
public class ShareLocationListActivity extends BaseActivity {
    private int deviceId;
    private String deviceName;
    /**
     * The adapter holds this same list object, so it is changed in place and never replaced; a new
     * list would leave the adapter drawing the old one.
     */
    private final List<ShareLinkListEntry.RecordBean> mList = new ArrayList<>();
    private ShareLinkListAdapter mAdapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_sharelocation_list);
        // A missing extra gives 0, which is still sent as the device id.
        deviceId = getIntent().getIntExtra("deviceid", 0);
        deviceName = getIntent().getStringExtra("devicename");
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.shareLinkManagement));
        ((TextView) findViewById(R.id.tv_devicename)).setText(ItStringUtil.safeToString(deviceName));
        TextView add = findViewById(R.id.tabs_right_tv);
        add.setText(getStrByResId(R.string.toAdd));
        add.setVisibility(View.VISIBLE);
        ListView listView = findViewById(R.id.listview);
        // Switch and delete taps come back here with the row's bean; a switch's new state reaches
        // the bean only once the server's reply succeeds.
        mAdapter = new ShareLinkListAdapter(mList, this);
        mAdapter.setOnShareLinkActionListener(new ShareLinkListAdapter.OnShareLinkActionListener() {
            @Override
            public void onSwitch(ShareLinkListEntry.RecordBean bean, boolean enable) {
                updateStatus(bean, enable);
            }

            @Override
            public void onDelete(ShareLinkListEntry.RecordBean bean) {
                confirmDelete(bean);
            }
        });
        listView.setAdapter(mAdapter);
        // When mList is empty, as after a reply with no records, the ListView shows tv_empty
        // instead.
        listView.setEmptyView(findViewById(R.id.tv_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mList directly, as no header rows are added to this list
                // view.
                CommonUtils.setClipboard(ShareLocationListActivity.this, mList.get(position).getSharelink());
                showShortToast(getStrByResId(R.string.copySuccess));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLinks();
    }

    /** The title's right text: a new link. */
    public void onTitleRightTextListener(View view) {
        Intent intent = new Intent(this, ShareLocationNewActivity.class);
        intent.putExtra("deviceid", deviceId);
        intent.putExtra("devicename", deviceName);
        startActivity(intent);
    }

    private void loadLinks() {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The id travels as text, so 15 is sent as "15".
        params.put("deviceid", deviceId + "");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlShareList, params));
    }

    private void updateStatus(ShareLinkListEntry.RecordBean bean, boolean enable) {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("shareid", bean.getShareid() + "");
        // The server gets 1 for on and 0 for off; onResponse reads this same value back from the
        // request to update the bean.
        params.put("status", enable ? "1" : "0");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlUpdateShareLinkStatus, params));
    }

    private void confirmDelete(final ShareLinkListEntry.RecordBean bean) {
        new CustomDialog(this).setContent(getStrByResId(R.string.deleteShareLinkTip))
                .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int position) {
                        // Only choice 1 of the dialog sends the delete; any other choice sends
                        // nothing and the link stays.
                        if (position == 1) {
                            mProssDialog.show();
                            HashMap<String, String> params = new HashMap<>();
                            params.put("shareid", bean.getShareid() + "");
                            mOkgoUtil.loadData(ShareLocationListActivity.this,
                                    new HttpPackageParams(Constants.Urls.urlDelhareLink, params));
                        }
                    }
                }).showDialog();
    }

    /**
     * Matches on the id as text, since request params hold strings: shareid 42 matches "42".
     * Returns null when no row has the id, for example when the list was reloaded between request
     * and reply.
     */
    private ShareLinkListEntry.RecordBean findLink(String shareid) {
        for (ShareLinkListEntry.RecordBean bean : mList) {
            if (String.valueOf(bean.getShareid()).equals(shareid)) {
                return bean;
            }
        }
        return null;
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // Any nonzero result code is a failure; the list data is left as it was.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            // a refused switch goes back to the link's state
            mAdapter.notifyDataSetChanged();
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlShareList)) {
            ShareLinkListEntry entry = mGson.fromJson(body, ShareLinkListEntry.class);
            mList.clear();
            // A null body or record leaves the list empty rather than failing.
            if (entry != null && entry.getRecord() != null) {
                mList.addAll(entry.getRecord());
            }
            mAdapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(Constants.Urls.urlUpdateShareLinkStatus)) {
            // The reply isn't parsed; the new status comes from the request that caused it, so "0"
            // sets status 0.
            ShareLinkListEntry.RecordBean bean = findLink(params.getParams().get("shareid"));
            if (bean != null) {
                bean.setStatus(ItStringUtil.safeToInt(params.getParams().get("status")));
            }
            mAdapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(Constants.Urls.urlDelhareLink)) {
            showShortToast(getStrByResId(R.string.delSuccess));
            // When findLink finds nothing it returns null, and removing null leaves the list
            // unchanged.
            mList.remove(findLink(params.getParams().get("shareid")));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        super.onError(call, response, e, params);
        // Redrawing after a failed request also puts a flipped switch back to the bean's state.
        mAdapter.notifyDataSetChanged();
    }
}
