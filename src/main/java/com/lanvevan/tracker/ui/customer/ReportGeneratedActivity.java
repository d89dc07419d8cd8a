/*
 * Lists the customer's generated report files in pages, and lets the user search, download and
 * delete them. queryReports sends a page request, and onResponse appends the page, or replaces the
 * list when the request started from 0. The scroll listener asks for the next page, older than the
 * last row, while hasMore is true and no request is pending. The search dialog collects a type
 * through OptionCheckActivity and times through DateDialogActivity, then search resets the list.
 * Downloads and deletes come back through onResponse and onError too, which tell the replies apart
 * by URL.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.ReportFileListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.OptionCheckEntry;
import com.lanvevan.tracker.model.ReportFileListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.ReportFileSearchCriteriaDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The reports the customer's tasks made (listReport), newest first, a page at a time as the list
 * is scrolled to its end. Search sets the criteria: a report type and when they were made. A tap
 * downloads a report into the downloaded files (Config.REPORTDOWNLOAD_URL), a long press asks to
 * delete it (deleteReport).
 */
public class ReportGeneratedActivity extends BaseActivity {
    /**
     * Also the threshold for hasMore: a page with fewer rows than this is taken as the last one.
     */
    private static final int PAGE_SIZE = 20;
    private final List<ReportFileListEntry.RecordBean> mData = new ArrayList<>();
    private ReportFileListAdapter adapter;
    private TextView tvCriteria;
    /**
     * Times of 0 mean no bound; they are left out of the dialog and of the criteria text.
     */
    private int reportType = Constants.REPORT_TYPE_SEARCH_ALL;
    private long startTime = 0;
    private long endTime = 0;
    private boolean hasMore = false;
    /**
     * Set while a page request is pending, so the many onScroll calls at the list's end send only
     * one request. It is cleared in onResponse and onError.
     */
    private boolean loading = false;
    private ReportFileSearchCriteriaDialog criteriaDialog;
    private ActivityResultLauncher<Intent> reportTypeLauncher;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_report_filelist);
        // The launcher is registered in iniData, before the activity starts, which
        // registerForActivityResult requires.
        reportTypeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // OptionCheckActivity uses pageCode as its result code, so backing out of it
            // (RESULT_CANCELED) changes nothing. The pick goes into the open dialog, not into
            // reportType.
            if (result.getResultCode() == Constants.RequestCode.ReportType && result.getData() != null
                    && criteriaDialog != null) {
                criteriaDialog.setReportType(result.getData().getIntExtra("checkedId", Constants.REPORT_TYPE_SEARCH_ALL));
            }
        });
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.generatedReports));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.search));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        tvCriteria = findViewById(R.id.tv_criteria);
        showCriteria();

        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter = new ReportFileListAdapter(mData, this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                download(mData.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ReportFileListEntry.RecordBean item = mData.get(position);
                new CustomDialog(ReportGeneratedActivity.this)
                        .setContent(getStrByResId(R.string.deleteReportTip))
                        .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                            @Override
                            public void onClick(int position) {
                                if (position == 1) {
                                    apiNetwork.deleteReportFile(item.getReportfileid());
                                }
                            }
                        }).showDialog();
                // Returning true consumes the long press, so the tap handler does not also start a
                // download.
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with 20 rows and rows 13 to 19 visible, 13 + 7 = 20 reaches the
                // total. totalItemCount > 0 keeps mData.get(-1) from being called on an empty
                // list.
                if (hasMore && !loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    queryReports(mData.get(mData.size() - 1).getReportfileid());
                }
            }
        });
        queryReports(0);
    }

    /**
     * A page of reports older than fromid (0: the newest).
     */
    private void queryReports(long fromid) {
        // loading is set before the call, so a scroll event that arrives before the reply cannot
        // send a second request.
        loading = true;
        apiNetwork.queryReportFileList(mShareDataUser.getLong("customerid", 0L), reportType, startTime, endTime, fromid, PAGE_SIZE);
    }

    private void showCriteria() {
        // A type above 0 is one of the MarkerIconUtil.ReportType entries, numbered from 1 by
        // chooseReportType.
        String type = reportType > 0 ? getStrByResId(MarkerIconUtil.getReportTypeDisplay(reportType)) : getStrByResId(R.string.all);
        String from = startTime > 0 ? DateUtil.getStringTimeByLong(startTime, this) : "";
        String to = endTime > 0 ? DateUtil.getStringTimeByLong(endTime, this) : "";
        // The plain type is shown only when neither time is set. Otherwise reportCriteria gets an
        // empty string for a missing bound.
        tvCriteria.setText(from.isEmpty() && to.isEmpty() ? type : getString(R.string.reportCriteria, type, from, to));
    }

    private void download(ReportFileListEntry.RecordBean item) {
        mProssDialog.show();
        // The id is appended straight onto REPORTDOWNLOAD_URL. onResponse and onError recognise
        // this call with startsWith because the URL differs for each report.
        mOkgoUtil.downloadFile(this, new HttpPackageParams(Constants.Config.REPORTDOWNLOAD_URL
                + "reportfileid=" + item.getReportfileid(), new HashMap<String, String>()),
                ReportFileListAdapter.getDownloadedFile(item));
    }

    /**
     * Search: the criteria dialog asks this screen for the report type (OptionCheckActivity) and
     * the times (DateDialogActivity); done searches with them.
     */
    public void onTitleRightTextListener(View view) {
        // A new dialog is made on each search and primed with the current criteria. Its changes
        // reach the fields only through search.
        criteriaDialog = new ReportFileSearchCriteriaDialog(this);
        criteriaDialog.setReportType(reportType);
        if (startTime > 0) {
            criteriaDialog.setStartTime(startTime);
        }
        if (endTime > 0) {
            criteriaDialog.setEndTime(endTime);
        }
        criteriaDialog.setmDialogLisTener(new ReportFileSearchCriteriaDialog.CustomDialogListener() {
            @Override
            public void onClick(int operation, long start, long end, int type) {
                if (operation == ReportFileSearchCriteriaDialog.OPERATION_REPORTTYPE) {
                    chooseReportType(type);
                } else if (operation == ReportFileSearchCriteriaDialog.OPERATION_BEGINTIME
                        || operation == ReportFileSearchCriteriaDialog.OPERATION_ENDTIME) {
                    chooseTime(operation == ReportFileSearchCriteriaDialog.OPERATION_BEGINTIME);
                } else if (operation == ReportFileSearchCriteriaDialog.OPERATION_DONE) {
                    search(start, end, type);
                }
            }
        });
        criteriaDialog.showDialog();
    }

    private void chooseReportType(int selected) {
        ArrayList<OptionCheckEntry> list = new ArrayList<>();
        list.add(new OptionCheckEntry(Constants.REPORT_TYPE_SEARCH_ALL, getStrByResId(R.string.all), false));
        for (int i = 0; i < MarkerIconUtil.ReportType.length; i++) {
            // Ids are the array index plus 1, so they match the type numbers that showCriteria and
            // the list request use.
            list.add(new OptionCheckEntry(i + 1, getStrByResId(MarkerIconUtil.ReportType[i]), false));
        }
        Intent intent = new Intent(this, OptionCheckActivity.class);
        intent.putExtra("optionList", list);
        intent.putExtra("multiChecked", false);
        intent.putExtra("title", getStrByResId(R.string.reportType));
        intent.putExtra("pageCode", Constants.RequestCode.ReportType);
        intent.putExtra("selectedId", selected);
        reportTypeLauncher.launch(intent);
    }

    private void chooseTime(final boolean isStart) {
        Intent intent = new Intent(this, DateDialogActivity.class);
        intent.putExtra("title", getStrByResId(isStart ? R.string.startTime : R.string.endTime));
        // The picked time is sent to the open dialog, not to startTime or endTime, until the user
        // presses done.
        intent.putExtra("timeFormat", "Y-M-D HH:MM:SS");
        startActivity(intent);
        DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
            @Override
            public void onUpdata(long time) {
                // The callback may arrive when no dialog has been made, and is then ignored.
                if (criteriaDialog == null) {
                    return;
                }
                if (isStart) {
                    criteriaDialog.setStartTime(time);
                } else {
                    criteriaDialog.setEndTime(time);
                }
            }
        });
    }

    private void search(long start, long end, int type) {
        // The range is rejected only when both bounds are set; equal times pass. For example,
        // start 1000 and end 900 are refused and the old criteria stay.
        if (start > 0 && end > 0 && end < start) {
            showShortToast(getStrByResId(R.string.distimeError));
            return;
        }
        startTime = start;
        endTime = end;
        reportType = type;
        showCriteria();
        // The old rows are cleared at once, so none stay on screen under the new criteria. The
        // empty list also stops onScroll until the new first page arrives.
        mData.clear();
        adapter.notifyDataSetChanged();
        queryReports(0);
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // This check comes before the JSON result check because a download reply carries the
        // file's path, not a result code.
        if (params.getUrl().startsWith(Constants.Config.REPORTDOWNLOAD_URL)) {   // the body is the file's path
            showShortToast(getStrByResId(R.string.reportDownloaded));
            adapter.notifyDataSetChanged();
            return;
        }
        if (params.getUrl().equals(ApiNetwork.urlReportFileList)) {
            // loading is cleared before the result check, so a failed page does not block later
            // scroll loads.
            loading = false;
        }
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(ApiNetwork.urlReportFileList)) {
            ReportFileListEntry entry = mGson.fromJson(body, ReportFileListEntry.class);
            List<ReportFileListEntry.RecordBean> page = entry == null || entry.getRecord() == null
                    ? new ArrayList<>() : entry.getRecord();
            // The request's fromid decides it: "0" means a fresh list, and any other value means a
            // page to append.
            if ("0".equals(params.getParams().get("fromid"))) {   // the first page starts the list
                mData.clear();
            }
            mData.addAll(page);
            // For example, a page of 20 allows another load, while a page of 7 ends paging.
            hasMore = page.size() >= PAGE_SIZE;
            // tv_title appears only when no reports are listed.
            findViewById(R.id.tv_title).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        } else if (params.getUrl().equals(ApiNetwork.urlReportFileDelete)) {
            showShortToast(getStrByResId(R.string.delSuccess));
            String id = params.getParams().get("reportfileid");
            for (int i = 0; i < mData.size(); i++) {
                // The row is matched by comparing its id as text with the request's reportfileid,
                // and only the first match is removed.
                if (String.valueOf(mData.get(i).getReportfileid()).equals(id)) {
                    mData.remove(i);
                    break;
                }
            }
            findViewById(R.id.tv_title).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        if (params.getUrl().equals(ApiNetwork.urlReportFileList)) {
            loading = false;
        }
        // A failed download hides the dialog and shows its own message while the screen still
        // exists. After the screen is destroyed, and for every other call, the base class handles
        // the error.
        if (params.getUrl().startsWith(Constants.Config.REPORTDOWNLOAD_URL) && !isDestroyed()) {
            hideProssDialog();
            showShortToast(getStrByResId(R.string.filefailtips));
            return;
        }
        super.onError(call, response, e, params);
    }
}
