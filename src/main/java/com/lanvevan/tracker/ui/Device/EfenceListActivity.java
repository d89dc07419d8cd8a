/*
 * Lists a device's geofences and sends the switch and delete actions to the server; tapping a
 * fence or the add text opens the detail screen. The device bean from the intent is held in
 * mDevicebean and supplies the deviceid of every request. onResume reloads the list, so returning
 * from the detail screen shows its changes. Switch and delete replies are matched back to a row
 * through the efenceid in the request's own params, and the row is updated in place instead of
 * reloading. After an error code or a network error, the adapter is redrawn from the states held
 * in mList.
 */
package com.lanvevan.tracker.ui.Device;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.EfenceListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.model.EfenceListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The geofences of one device ("bean", the device): a tap edits one, a long press deletes it, its
 * switch turns it on or off, and the title's right text draws a new one. The list is loaded again
 * whenever the screen shows.
 */
public class EfenceListActivity extends BaseActivity {
    private DeviceAndGpsoneEntry.RecordBean mDevicebean;
    /**
     * Shared with the adapter and only changed in place; click positions index it directly.
     */
    private final List<EfenceListEntry.RecordBean> mList = new ArrayList<>();
    private EfenceListAdapter mAdapter;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_ef_list);
        mDevicebean = (DeviceAndGpsoneEntry.RecordBean) getIntent().getSerializableExtra("bean");
        if (mDevicebean == null) {
            // Ends the screen when no device was passed; onResume also checks for null before
            // loading.
            finish();
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.fenceList));
        TextView add = findViewById(R.id.tabs_right_tv);
        add.setText(getStrByResId(R.string.toAdd));
        add.setVisibility(View.VISIBLE);
        ListView listView = findViewById(R.id.listview);
        mAdapter = new EfenceListAdapter(mList, this);
        // The adapter reports the switch's new state. mList is only updated once the server
        // accepts it.
        mAdapter.setOnEfenceSwitchListener(new EfenceListAdapter.OnEfenceSwitchListener() {
            @Override
            public void onSwitch(EfenceListEntry.RecordBean bean, boolean open) {
                switchEfence(bean, open);
            }
        });
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.tv_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is used directly as the index into mList.
                openDetail(mList.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(mList.get(position));
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDevicebean != null) {
            // Runs on first show as well as on return, so iniView starts no load itself.
            loadEfences();
        }
    }

    /** The title's right text: a new fence. */
    public void onTitleRightTextListener(View view) {
        // A null bean means no recordBean extra, so the detail screen receives only the device.
        openDetail(null);
    }

    private void openDetail(EfenceListEntry.RecordBean bean) {
        Intent intent = new Intent(this, EfenceDetialActivity.class);
        intent.putExtra("mDevicebean", mDevicebean);
        if (bean != null) {
            intent.putExtra("recordBean", bean);
        }
        startActivity(intent);
    }

    private void confirmDelete(final EfenceListEntry.RecordBean bean) {
        new CustomDialog(this).setContent(getStrByResId(R.string.deleteFenceTip))
                .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int position) {
                        // Only button 1 deletes; any other button closes the dialog without a
                        // request.
                        if (position == 1) {
                            deleteEfence(bean);
                        }
                    }
                }).showDialog();
    }

    /**
     * Builds the two ids that switch and delete share; switchEfence adds isopen on top.
     */
    private HashMap<String, String> fenceParams(EfenceListEntry.RecordBean bean) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", mDevicebean.getDeviceid() + "");
        params.put("efenceid", bean.getEfenceid() + "");
        return params;
    }

    private void loadEfences() {
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", mDevicebean.getDeviceid() + "");
        params.put("maptype", "GOOGLE");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlEfencelist, params));
    }

    private void switchEfence(EfenceListEntry.RecordBean bean, boolean open) {
        mProssDialog.show();
        HashMap<String, String> params = fenceParams(bean);
        // The wanted state travels in the params so onResponse can apply it after success.
        params.put("isopen", open ? "1" : "0");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSwitchefence, params));
    }

    private void deleteEfence(EfenceListEntry.RecordBean bean) {
        mProssDialog.show();
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeleteefence, fenceParams(bean)));
    }

    private EfenceListEntry.RecordBean findFence(String efenceid) {
        for (EfenceListEntry.RecordBean bean : mList) {
            // Compared as text because the params hold strings; for example, efenceid 7 matches
            // "7".
            if (String.valueOf(bean.getEfenceid()).equals(efenceid)) {
                return bean;
            }
        }
        // Null when the fence is no longer listed, for example after a reload in between.
        return null;
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            // a refused switch goes back to the fence's state
            mAdapter.notifyDataSetChanged();
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlEfencelist)) {
            EfenceListEntry entry = mGson.fromJson(body, EfenceListEntry.class);
            mList.clear();
            if (entry != null && entry.getRecord() != null) {
                mList.addAll(entry.getRecord());
            }
            mAdapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(Constants.Urls.urlSwitchefence)) {
            EfenceListEntry.RecordBean bean = findFence(params.getParams().get("efenceid"));
            if (bean != null) {
                // Set from the value sent: "1" opens the fence, anything else closes it.
                bean.setIsopen("1".equals(params.getParams().get("isopen")) ? 1 : 0);
            }
            mAdapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(Constants.Urls.urlDeleteefence)) {
            // The row is then removed from mList without a reload.
            showShortToast(getStrByResId(R.string.fenceDelSuccess));
            mList.remove(findFence(params.getParams().get("efenceid")));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        super.onError(call, response, e, params);
        // A network failure also redraws, so a switch flipped on screen shows the stored state
        // again.
        mAdapter.notifyDataSetChanged();
    }
}
