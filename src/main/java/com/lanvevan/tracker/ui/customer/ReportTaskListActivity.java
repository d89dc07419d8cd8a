/*
 * Keeps the list of report tasks and the screen that edits them fed from three requests, all
 * answered in onResponse and told apart by URL. iniView wires the list and asks for the alarm
 * types once; onResume reloads the tasks each time the screen shows. Every way into the task
 * screen goes through openTaskDetail, which parks the Intent in pendingIntent until alertMetaEntry
 * is loaded. The alertmeta answer then replays the parked Intent.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.ReportTaskListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.AlertMetaEntry;
import com.lanvevan.tracker.model.ReportTaskListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The customer's report tasks (listTask), loaded again each time the screen shows. Add opens a new
 * task, a tap the task to edit, a long press asks to delete it (deleteTask). The task screen needs
 * the alarm types an alarm report can hold (alertmeta): they are asked for once, and a tap that
 * comes before them opens its screen when they arrive.
 */
public class ReportTaskListActivity extends BaseActivity {
    /**
     * Backing list of the adapter, cleared and refilled in place so the adapter keeps the same
     * reference; row positions index into it.
     */
    private final List<ReportTaskListEntry.RecordBean> mData = new ArrayList<>();
    private ReportTaskListAdapter adapter;
    /**
     * Stays null until an alertmeta answer with a non-null record arrives; openTaskDetail reads
     * null as "not loaded yet".
     */
    private AlertMetaEntry alertMetaEntry;
    /**
     * The screen waiting for the alarm types: a task's, or a new one's (with no task).
     */
    private Intent pendingIntent;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_reporttask_list);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.schedule4report));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.toAdd));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter = new ReportTaskListAdapter(mData, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ReportTaskListActivity.this, ReportTaskDetailActivity.class);
                // The task bean goes in the "task" extra; the Intent built by the add button
                // carries none.
                intent.putExtra("task", mData.get(position));
                openTaskDetail(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is captured here because the dialog's own onClick parameter is also
                // named position and shadows this one.
                final ReportTaskListEntry.RecordBean task = mData.get(position);
                new CustomDialog(ReportTaskListActivity.this)
                        .setContent(getStrByResId(R.string.deleteTaskTip))
                        .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                            @Override
                            public void onClick(int position) {
                                // Only button index 1 deletes; any other index closes the dialog
                                // with the task kept.
                                if (position == 1) {
                                    // The answer arrives under urlReportTaskDelete, and that
                                    // branch of onResponse reloads the list.
                                    apiNetwork.deleteReporttask(task.getTaskid());
                                }
                            }
                        }).showDialog();
                // Returning true consumes the long press, so a normal item click is not also
                // delivered.
                return true;
            }
        });
        // Requested without a progress dialog; if this fails or has no record, alertMetaEntry
        // stays null and the next tap asks again.
        queryAlertMeta();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The customer id comes from shared data, 0 when absent; reloading on every resume shows
        // edits made on the task screen after returning.
        apiNetwork.queryTaskReportList(mShareDataUser.getLong("customerid", 0L));
    }

    private void queryAlertMeta() {
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlAlertMeta, new HashMap<String, String>()));
    }

    /**
     * Add.
     */
    public void onTitleRightTextListener(View view) {
        openTaskDetail(new Intent(this, ReportTaskDetailActivity.class));
    }

    private void openTaskDetail(Intent intent) {
        // Without alarm types the Intent is parked, and a later tap replaces an earlier parked
        // one; the alertmeta branch of onResponse calls back here.
        if (alertMetaEntry == null) {
            pendingIntent = intent;
            mProssDialog.show();
            queryAlertMeta();
            return;
        }
        // Once loaded, the same AlertMetaEntry is attached to every task Intent, new or edit.
        intent.putExtra("AlertMetaEntry", alertMetaEntry);
        startActivity(intent);
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        // Hidden before the result check so the dialog shown by openTaskDetail also closes on an
        // error answer.
        hideProssDialog();
        // A non-zero result ends handling for any of the three requests; a failed alertmeta answer
        // leaves pendingIntent set, and it is not replayed until a later answer succeeds.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(ApiNetwork.urlReportTaskList)) {
            ReportTaskListEntry entry = mGson.fromJson(body, ReportTaskListEntry.class);
            mData.clear();
            if (entry != null && entry.getRecord() != null) {
                mData.addAll(entry.getRecord());
            }
            // The tv_title hint shows only when there are no tasks, including when the answer had
            // no record.
            findViewById(R.id.tv_title).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(ApiNetwork.urlReportTaskDelete)) {
            showShortToast(getStrByResId(R.string.delSuccess));
            apiNetwork.queryTaskReportList(mShareDataUser.getLong("customerid", 0L));
        } else if (params.getUrl().equals(Constants.Urls.urlAlertMeta)) {
            AlertMetaEntry entry = mGson.fromJson(body, AlertMetaEntry.class);
            if (entry != null && entry.getRecord() != null) {
                alertMetaEntry = entry;
                if (pendingIntent != null) {
                    Intent intent = pendingIntent;
                    // Cleared before the call so that, with alertMetaEntry now set, openTaskDetail
                    // starts the screen once and never parks it again.
                    pendingIntent = null;
                    openTaskDetail(intent);
                }
            }
        }
    }
}
