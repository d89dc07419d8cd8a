/*
 * Edits one report task: a new one when the starting intent carries no "task" extra, otherwise the
 * task passed in. iniData builds or reads the task bean, and iniView binds the widgets and paints
 * them from that bean. Every picker, toggle and dialog then writes straight back into the same
 * bean, so it holds all shared state. The report type, alert type, drive behavior and device lists
 * go out through one result launcher and come back told apart by result code. Saving checks the
 * bean, the name and the email fields, then sends a create or update request whose reply arrives
 * in onResponse.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.AlertMetaEntry;
import com.lanvevan.tracker.model.DeviceListEntry;
import com.lanvevan.tracker.model.OptionCheckEntry;
import com.lanvevan.tracker.model.ReportTaskListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.ui.common.WeekTimeDialogActivity;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.ReportFileFormatDialog;
import com.lanvevan.tracker.views.dialog.ReportTaskRunTypeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

/**
 * One onClick handles every registered row and icon by switching on the view id, so each clickable
 * view only needs setOnclick and a branch there.
 */
public class ReportTaskDetailActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "ReportTaskListActivity";
    /**
     * The single working copy of the task: widgets read from it on start, every picker writes into
     * it, and the save handlers send it whole to the create or update call.
     */
    private ReportTaskListEntry.RecordBean task;
    /**
     * True only when no task came in the intent; it picks the create path on save and the defaults
     * and title used while building the screen.
     */
    private boolean isNew = false;
    private SwitchView mSwitchDaily, mSwitchWeekly;
    private RelativeLayout rlyAcc, rlyAlert, rlyDrivebehavior, rlyDriftFilter, rlyShowFenceName;
    private LinearLayout llyScheduleTypeSchedule, llyScheduleTypeSingle, llyDaily, llyWeekly;
    private TextView tvTaskType, tvBegintime, tvEndtime, tvReportType, tvDeviceNumber, tvFileFormat, tvAlertNumber,
            tvDriveBehavior, tvDailyStarttime, tvDailyEndtime, tvWeeklyStarttime, tvWeeklyEndtime;
    private EditText etReportName, etMail1, etMail2, etMail3;
    private ImageView ivDaily, ivWeekly, ivAccOn, ivAccOff, ivDriftFilter, ivShowFenceName;
    private AlertMetaEntry alertMetaEntry;

    /**
     * Filled in iniView in the order report name, email 1, email 2, email 3; initDeleteButton
     * pairs each entry with the delArray id at the same index, so both orders must match.
     */
    private final ArrayList<View> edittextArray = new ArrayList<>();
    private final int[] delArray = new int[]{R.id.iv_delreportname, R.id.iv_delemail1, R.id.iv_delemail2, R.id.iv_delemail3};
    private ActivityResultLauncher<Intent> launcherActivity;
    private TextView tvSave;
    /**
     * Count of devices in the last device list received; it stays 0 until handleDevices runs, and
     * the device result compares the number picked against it to decide "all devices".
     */
    private int deviceCount = 0;

    /**
     * Day names starting at Monday; a stored weekly value "N:hh:mm:ss" shows as weeks[N - 1], so
     * index 0 matches stored day 1.
     */
    private String[] weeks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the activity starts; every option picker launched below reports back here.
        launcherActivity = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Result codes match the pageCode put on each launch intent: 100 report type,
                    // 101 alert types, 102 devices, 103 drive behaviors.
                    if (result.getResultCode() == 100) {//report type
                        Intent data = result.getData();
                        if (data != null) {
                            // A missing "checkedId" gives 0, which getReportTypeShow shows as
                            // empty text and which the new-task save rejects as no report type.
                            int reportType = data.getIntExtra("checkedId", 0);
                            tvReportType.setText(getReportTypeShow(reportType));
                            task.setReporttype(reportType);
                            // Showing or hiding the option rows follows the new type at once, so
                            // the ACC, alert or behavior rows appear as soon as the type changes.
                            handleReportTypeUi(reportType);
                        }
                    } else if (result.getResultCode() == 103) {//driving behavior
                        Intent data = result.getData();
                        ArrayList<Integer> checkedIds = null;
                        if (data != null) {
                            checkedIds = data.getIntegerArrayListExtra("checkedIds");
                        }
                        // Picking every behavior is stored as null, the same as picking none; the
                        // summary text and the next picker both treat null as "all".
                        if (checkedIds != null && checkedIds.size() < MarkerIconUtil.DriveBehaviorType.length) {
                            task.setDrivebehavior(checkedIds);
                        } else {
                            task.setDrivebehavior(null);
                        }
                        setDriveBehaviorNumberTextView();
                    } else if (result.getResultCode() == 102) {//device
                        Intent data = result.getData();
                        ArrayList<Integer> checkedIds = null;
                        if (data != null) {
                            checkedIds = data.getIntegerArrayListExtra("checkedIds");
                        }
                        // A cancelled or empty result becomes an empty list, giving a device count
                        // of 0 and an empty id string, which the save checks then reject.
                        if (checkedIds == null) {
                            checkedIds = new ArrayList<>();
                        }
                        // For example, with 5 devices loaded and 5 picked the task is marked as
                        // all devices and the row reads "All(5)"; picking 3 stores 0 and shows
                        // "3".
                        if (checkedIds.size() == deviceCount) {
                            task.setIsalldevice(1);
                        } else {
                            task.setIsalldevice(0);
                        }
                        task.setDevicecount(checkedIds.size());
                        task.setDeviceids(ItStringUtil.joinArray(checkedIds));
                        setDeviceNumberTextView(checkedIds.size(), task.getIsalldevice() == 1);
                    } else if (result.getResultCode() == 101) {//alert type
                        Intent data = result.getData();
                        ArrayList<Integer> checkedIds = null;
                        if (data != null) {
                            checkedIds = data.getIntegerArrayListExtra("checkedIds");
                        }
                        // Same all-or-null rule as drive behaviors, but the full size comes from
                        // the alert metadata passed in the intent, so alertMetaEntry must not be
                        // null here.
                        if (checkedIds != null && checkedIds.size() < alertMetaEntry.getRecord().size()) {
                            task.setAlarmtype(checkedIds);
                        } else {
                            task.setAlarmtype(null);
                        }
                        setAlertNumberTextView();
                    }
                });
    }

    @Override
    protected void iniData() {
        super.iniData();
        // The layout is set here rather than in iniView, and iniView reads both this layout and
        // the task bean, so it expects iniData to have run first.
        setContentView(R.layout.activity_report_task_detail);
        task = (ReportTaskListEntry.RecordBean) getIntent().getSerializableExtra("task");
        alertMetaEntry = (AlertMetaEntry) getIntent().getSerializableExtra("AlertMetaEntry");
        // A new task starts from defaults: start and end time 0L mean "not chosen", report type 0
        // and null device ids mean "not picked", and the save checks rely on these markers.
        if (task == null) {
            isNew = true;
            task = new ReportTaskListEntry.RecordBean();
            task.setEmails("");
            task.setIsaccon(true);
            task.setIsaccoff(true);
            task.setIsrunbyday(0);
            task.setIsrunbyweek(0);
            task.setStarttime(0L);
            task.setEndtime(0L);
            task.setFiletype(1);
            task.setDrivebehavior(null);
            task.setAlarmtype(null);
            task.setIsdriftfilter(true);
            task.setIsgeofencename(false);
            task.setRuntype(Constants.ReportTaskRunType.Schedule);
            task.setReporttype(0);
            task.setDeviceids(null);
            task.setDevicecount(0);
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        // Builds and fills the whole form from the task bean, and wires every clickable row to
        // onClick.
        TextView tvTitle = findViewById(R.id.tabs_title);// top title
        tvSave = findViewById(R.id.tabs_right_tv);
        tvSave.setText(getStrByResId(R.string.save));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);

        RelativeLayout rly_reportname = findViewById(R.id.rly_reportname);
        RelativeLayout rly_reportnamenew = findViewById(R.id.rly_reportnamenew);
        rlyDrivebehavior = findViewById(R.id.rly_drivebehavior);
        rlyAlert = findViewById(R.id.rly_alerttype);
        rlyAcc = findViewById(R.id.rly_acc);
        llyScheduleTypeSchedule = findViewById(R.id.lly_scheduletype_schedule);
        llyScheduleTypeSingle = findViewById(R.id.lly_scheduletype_single);
        RelativeLayout rlyBegintime = findViewById(R.id.rly_begintime);
        RelativeLayout rlyEndtime = findViewById(R.id.rly_endtime);
        RelativeLayout rlyRunType = findViewById(R.id.rly_runtype);
        rlyShowFenceName = findViewById(R.id.rly_showgeofencename);
        rlyDriftFilter = findViewById(R.id.rly_driftfilter);
        llyDaily = findViewById(R.id.lly_daily_time);
        llyWeekly = findViewById(R.id.lly_weekly_time);

        tvDailyStarttime = findViewById(R.id.tv_day_starttime);
        tvDailyEndtime = findViewById(R.id.tv_day_endtime);
        tvWeeklyStarttime = findViewById(R.id.tv_weekly_starttime);
        tvWeeklyEndtime = findViewById(R.id.tv_weekly_endtime);
        mSwitchDaily = findViewById(R.id.switch_view_daily);
        mSwitchWeekly = findViewById(R.id.switch_view_weekly);
        // The switch listeners are attached before setScheduleTypeUi below sets the switches from
        // the bean.
        handleDailySwitch();
        handleWeeklySwitch();

        ivAccOn = findViewById(R.id.iv_on);
        ivAccOff = findViewById(R.id.iv_off);
        ivDriftFilter = findViewById(R.id.iv_driftfilter);
        ivShowFenceName = findViewById(R.id.iv_showgeofencename);

        findViewById(R.id.tv_fileformat_arrow).setVisibility(View.VISIBLE);

        setOnclick(R.id.iv_on);
        setOnclick(R.id.tv_accon);
        setOnclick(R.id.iv_off);
        setOnclick(R.id.tv_accoff);
        setOnclick(R.id.tv_fileformat);
        setOnclick(R.id.iv_driftfilter);
        setOnclick(R.id.tv_driftfilter);
        setOnclick(R.id.iv_showgeofencename);
        setOnclick(R.id.tv_showgeofencename);

        setOnclick(R.id.rly_daily_begintime);
        setOnclick(R.id.rly_daily_endtime);
        setOnclick(R.id.rly_weekly_begintime);
        setOnclick(R.id.rly_weekly_endtime);

        // All conditional rows start hidden; handleReportTypeUi at the end of this method shows
        // the ones that fit the current report type.
        rlyDrivebehavior.setVisibility(View.GONE);// drive behavior type
        rlyAlert.setVisibility(View.GONE);// alert type
        rlyAcc.setVisibility(View.GONE);// acc
        llyScheduleTypeSchedule.setVisibility(View.GONE);// schedule
        llyScheduleTypeSingle.setVisibility(View.GONE);// single task

        TextView tvReportname = findViewById(R.id.tv_reportname);
        tvReportType = findViewById(R.id.tv_reporttype);
        tvDeviceNumber = findViewById(R.id.tv_devicenumber);
        tvDriveBehavior = findViewById(R.id.tv_drivingbehavior);
        tvAlertNumber = findViewById(R.id.tv_alertnumber);
        tvTaskType = findViewById(R.id.tv_tasktype);
        tvBegintime = findViewById(R.id.tv_begintime);
        tvEndtime = findViewById(R.id.tv_endtime);
        tvFileFormat = findViewById(R.id.tv_fileformat);
        etReportName = findViewById(R.id.et_reportname);
        etMail1 = findViewById(R.id.et_email1);
        etMail2 = findViewById(R.id.et_email2);
        etMail3 = findViewById(R.id.et_email3);
        edittextArray.add(etReportName);
        edittextArray.add(etMail1);
        edittextArray.add(etMail2);
        edittextArray.add(etMail3);
        initDeleteButton();

        // A new task and an edited scheduled task show the editable name field; an edited task of
        // any other run type shows the read-only name text.
        if (isNew) {
            tvTitle.setText(getStrByResId(R.string.schedule4report));
            rly_reportname.setVisibility(View.GONE);
            rly_reportnamenew.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setText(task.getTaskname());
            tvReportname.setText(task.getTaskname());
            if (task.getRuntype() == Constants.ReportTaskRunType.Schedule) {
                rly_reportname.setVisibility(View.GONE);// schedule
                rly_reportnamenew.setVisibility(View.VISIBLE);
            } else {
                rly_reportname.setVisibility(View.VISIBLE);// single
                rly_reportnamenew.setVisibility(View.GONE);
            }
            tvReportname.setText(task.getTaskname());
            etReportName.setText(task.getTaskname());
            // Run type and the single-task begin and end times cannot change once a task exists;
            // onClick also ignores every click on an edited single task.
            rlyRunType.setEnabled(false);//not allow change task type
            rlyBegintime.setEnabled(false);
            rlyEndtime.setEnabled(false);
            handleSingleTaskUi();
        }

        tvReportType.setText(getReportTypeShow(task.getReporttype()));
        setOnclick(R.id.rly_reporttype);
        setOnclick(R.id.rly_alerttype);
        setOnclick(R.id.rly_devices);
        setOnclick(R.id.rly_drivebehavior);
        setOnclick(R.id.rly_runtype);
        setOnclick(R.id.rly_begintime);
        setOnclick(R.id.rly_endtime);
        setOnclick(R.id.rly_fileformat);
        // Only the stored "all devices" flag decides how the device count row is labelled on first
        // show.
        boolean isAllDevices = false;
        if (!isNew) {
            if (task.getIsalldevice() == 1) {
                isAllDevices = true;
            } else {
                String[] ids = task.getDeviceids().split(",");
                ArrayList<Integer> checkIds = new ArrayList<>();
                for (String id : ids) {
                    checkIds.add(Integer.parseInt(id));
                }
            }
        }
        setEmailsEditText(task.getEmails());
        setDeviceNumberTextView(task.getDevicecount(), isAllDevices);
        showTaskTypeUi();
        showFileTypeUi();
        setScheduleTypeUi();
        setAccUi();
        setDrifterFilterCheckedUi();
        setShowGeofenceUi();
        handleReportTypeUi(task.getReporttype());
        // Built here because formatterWeekTimeStr, called just below for edited tasks, and the
        // weekly dialogs index into it.
        weeks = new String[]{
                getStrByResId(R.string.monday), getStrByResId(R.string.tuesday),
                getStrByResId(R.string.wednesday), getStrByResId(R.string.thursday),
                getStrByResId(R.string.friday), getStrByResId(R.string.saturday),
                getStrByResId(R.string.sunday)
        };
        // Edited tasks show their stored times: single-task times are formatted from epoch values,
        // daily times are shown as stored, and weekly times go through formatterWeekTimeStr.
        if (!isNew) {
            tvBegintime.setText(DateUtil.getStringTimeByLong(task.getStarttime(), this));
            tvEndtime.setText(DateUtil.getStringTimeByLong(task.getEndtime(), this));
            tvDailyStarttime.setText(task.getDaystarttime());
            tvDailyEndtime.setText(task.getDayendtime());
            tvWeeklyStarttime.setText(formatterWeekTimeStr(task.getWeekstarttime()));
            tvWeeklyEndtime.setText(formatterWeekTimeStr(task.getWeekendtime()));
        } else {
            tvBegintime.setText("");
            tvEndtime.setText("");
        }
    }

    /**
     * Turns a stored "day:hh:mm:ss" value into display text; for example "3:08:30:00" becomes
     * weeks[2] followed by " 08:30:00". Empty input, or any value that does not split into four
     * parts, gives "".
     */
    private String formatterWeekTimeStr(String time) {
        if (ItStringUtil.isEmpty(time)) {
            return "";
        }
        String[] strs = time.split(":");
        if (strs.length != 4) {
            return "";
        }
        return weeks[Integer.parseInt(strs[0]) - 1] + " " + strs[1] + ":" + strs[2] + ":" + strs[3];
    }

    private void setDrifterFilterCheckedUi() {
        ivDriftFilter.setSelected(task.isIsdriftfilter());
    }

    private void setShowGeofenceUi() {
        ivShowFenceName.setSelected(task.isIsgeofencename());
    }

    private void setAccUi() {
        ivAccOn.setSelected(task.isIsaccon());
        ivAccOff.setSelected(task.isIsaccoff());
    }

    /**
     * Each switch and its time panel follow the bean's 1/0 flag; any value other than 1 counts as
     * off.
     */
    private void setScheduleTypeUi() {
        if (task.getIsrunbyday() == 1) {
            mSwitchDaily.setOpened(true);
            llyDaily.setVisibility(View.VISIBLE);
        } else {
            mSwitchDaily.setOpened(false);
            llyDaily.setVisibility(View.GONE);
        }
        if (task.getIsrunbyweek() == 1) {
            mSwitchWeekly.setOpened(true);
            llyWeekly.setVisibility(View.VISIBLE);
        } else {
            mSwitchWeekly.setOpened(false);
            llyWeekly.setVisibility(View.GONE);
        }
    }

    /**
     * Single task
     * 1.Can not modify any information
     * 2.Can not save
     */
    private void handleSingleTaskUi() {
        // Returns unless the run type is 2; otherwise all four text fields stop taking input and
        // the save button is hidden, leaving the form read-only.
        if (task.getRuntype() != 2) {
            return;
        }
        etReportName.setEnabled(false);// single disable all edittext
        etReportName.setFocusable(false);
        etMail1.setEnabled(false);
        etMail1.setFocusable(false);
        etMail2.setEnabled(false);
        etMail2.setFocusable(false);
        etMail3.setEnabled(false);
        etMail3.setFocusable(false);
        tvSave.setVisibility(View.GONE);// no save button
    }

    /**
     * Delete button on edittext list
     */
    private void initDeleteButton() {
        // A field's clear icon shows only while that field has focus and holds text. The focus
        // listener covers gaining and losing focus, the text watcher covers typing, and tapping
        // the icon empties the field, which in turn hides the icon through the watcher.
        for (int i = 0; i < edittextArray.size(); i++) {
            EditText editText = (EditText) edittextArray.get(i);
            ImageView delButton = findViewById(delArray[i]);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b && ((EditText) view).getText().length() > 0) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0 && editText.hasFocus()) {
                        delButton.setVisibility(View.VISIBLE);
                    } else {
                        delButton.setVisibility(View.GONE);
                    }
                }
            });
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.setText("");
                }
            });
        }
    }

    /**
     * show mails
     */
    private void setEmailsEditText(String string) {
        // Splits the stored comma list and fills the email fields in order, so "a@x,b@y" fills
        // email 1 and email 2 and leaves email 3 as it was; an empty string fills nothing.
        if (!TextUtils.isEmpty(string)) {
            String[] mails = string.split(",");
            EditText[] editTexts = new EditText[]{etMail1, etMail2, etMail3};
            for (int i = 0; i < mails.length; i++) {
                editTexts[i].setText(mails[i]);
            }
        }
    }

    /**
     * Report types are numbered from 1, so type 1 shows ReportType[0]; 0 or any number past the
     * table gives an empty label.
     */
    private String getReportTypeShow(int typeId) {
        if (typeId >= 1 && typeId <= MarkerIconUtil.ReportType.length) {
            return getStrByResId(MarkerIconUtil.ReportType[typeId - 1]);
        } else {
            return "";
        }
    }

    /**
     * A missing view id is logged and skipped instead of failing, so a layout without one of the
     * rows still opens.
     */
    private void setOnclick(int rid) {
        View view = findViewById(rid);
        if (view == null) {
            Log.e(TAG, "######################View id not exist:" + rid);
            return;
        }
        view.setOnClickListener(this);
    }

    /**
     * Save button
     */
    public void onTitleRightTextListener(View target) {
        // The customer id comes from the shared user preferences, falling back to 0 when none is
        // saved.
        long cid = mShareDataUser.getLong("customerid", 0L);
        if (isNew) {// create report task
            handleNewReportTask(cid);
        } else {// update report task
            handleUpdateReportTask(cid);
        }
    }

    /**
     * New report task save
     */
    private void handleNewReportTask(long cid) {
        // Checks run in this order and stop at the first failure with a toast: name, report type,
        // devices, ACC choice for the ACC report type, run type and its times, then the emails;
        // only when all pass is the create request sent.
        String taskName = etReportName.getText().toString();
        if (TextUtils.isEmpty(taskName)) {
            showShortToast(getStrByResId(R.string.inputReportName));
            return;
        }
        task.setTaskname(taskName);
        if (task.getReporttype() == 0) {
            showShortToast(getStrByResId(R.string.selectReportNull));
            return;
        }
        if (TextUtils.isEmpty(task.getDeviceids())) {
            showShortToast(getStrByResId(R.string.inputTargetName));
            return;
        }
        if (task.getReporttype() == Constants.ReportType.accReport) {
            if (!task.isIsaccon() && !task.isIsaccoff()) {
                showShortToast(getStrByResId(R.string.selectACCType));
                return;
            }
        }
        // Run type 0 means none chosen; a single task needs both times set and an end not before
        // its start, while a scheduled task needs daily or weekly running on with both times of
        // each enabled mode filled.
        if (task.getRuntype() == 0) {
            showShortToast(getStrByResId(R.string.scheduleTypeNull));
            return;
        } else if (task.getRuntype() == Constants.ReportTaskRunType.Single) {
            if (task.getStarttime() == 0L) {
                showShortToast(getStrByResId(R.string.inputStartTime));
                return;
            }
            if (task.getEndtime() == 0L) {
                showShortToast(getStrByResId(R.string.inputEndTime));
                return;
            }
            if (task.getEndtime() < task.getStarttime()) {
                showShortToast(getStrByResId(R.string.distimeError));
                return;
            }
        } else if (task.getRuntype() == Constants.ReportTaskRunType.Schedule) {
            if (task.getIsrunbyday() == 0 && task.getIsrunbyweek() == 0) {
                showShortToast(getStrByResId(R.string.selectRunWay));
                return;
            }
            if (task.getIsrunbyday() == 1 && (ItStringUtil.isEmpty(task.getDaystarttime())
                    || ItStringUtil.isEmpty(task.getDayendtime()))) {
                Log.i(TAG, "handleNewReportTask: ---1");
                showShortToast(getStrByResId(R.string.inputBeginEndTime));
                return;
            }
            if (task.getIsrunbyweek() == 1 && (ItStringUtil.isEmpty(task.getWeekstarttime())
                    || ItStringUtil.isEmpty(task.getWeekendtime()))) {
                Log.i(TAG, "handleNewReportTask: ---2");
                showShortToast(getStrByResId(R.string.inputBeginEndTime));
                return;
            }
        }
        // Each non-empty email is checked and added with a leading comma; for example "a@x" in the
        // first field and "c@z" in the third build ",a@x,c@z", which becomes "a@x,c@z" once the
        // first comma is dropped.
        String mail1 = etMail1.getText().toString().trim();
        String mail2 = etMail2.getText().toString().trim();
        String mail3 = etMail3.getText().toString().trim();
        StringBuilder mails = new StringBuilder();
        if (!TextUtils.isEmpty(mail1)) {
            if (!checkMail(mail1)) {
                showShortToast(getStrByResId(R.string.emailFormatError));
                return;
            }
            mails.append(",");
            mails.append(mail1);
        }
        if (!TextUtils.isEmpty(mail2)) {
            if (!checkMail(mail2)) {
                showShortToast(getStrByResId(R.string.emailFormatError));
                return;
            }
            mails.append(",");
            mails.append(mail2);
        }
        if (!TextUtils.isEmpty(mail3)) {
            if (!checkMail(mail3)) {
                showShortToast(getStrByResId(R.string.emailFormatError));
                return;
            }
            mails.append(",");
            mails.append(mail3);
        }
        // With no emails the bean keeps its current value, the empty string set in iniData for new
        // tasks.
        if (mails.length() > 0) {
            task.setEmails(mails.substring(1));
        }
        apiNetwork.newReportTask(cid, task);
    }

    private boolean checkMail(String mail) {
        if (TextUtils.isEmpty(mail)) {
            return false;
        }
        int ind = mail.indexOf("@");
        return ind > 0;
    }

    /**
     * Edit report task save
     */
    private void handleUpdateReportTask(long cid) {
        // Returns quietly for a single task, matching its hidden save button. Otherwise it checks
        // the schedule, name, ACC choice, emails and devices in that order before sending the
        // update.
        if (task.getRuntype() == Constants.ReportTaskRunType.Single) {// single task can not be saved
            return;
        } else if (task.getIsrunbyday() == 0 && task.getIsrunbyweek() == 0) {
            showShortToast(getStrByResId(R.string.selectRunWay));
            return;
        }
        if (task.getIsrunbyday() == 1 && (ItStringUtil.isEmpty(task.getDaystarttime())
                || ItStringUtil.isEmpty(task.getDayendtime()))) {
            showShortToast(getStrByResId(R.string.inputBeginEndTime));
            return;
        }
        if (task.getIsrunbyweek() == 1 && (ItStringUtil.isEmpty(task.getWeekstarttime())
                || ItStringUtil.isEmpty(task.getWeekendtime()))) {
            showShortToast(getStrByResId(R.string.inputBeginEndTime));
            return;
        }
        String taskName = etReportName.getText().toString();
        if (TextUtils.isEmpty(taskName)) {
            showShortToast(getStrByResId(R.string.inputReportName));
            return;
        }
        task.setTaskname(taskName);
        if (task.getReporttype() == Constants.ReportType.accReport) {
            if (!task.isIsaccon() && !task.isIsaccoff()) {
                showShortToast(getStrByResId(R.string.selectACCType));
                return;
            }
        }
        String mail1 = etMail1.getText().toString().trim();
        String mail2 = etMail2.getText().toString().trim();
        String mail3 = etMail3.getText().toString().trim();
        StringBuilder mails = new StringBuilder();
        if (!TextUtils.isEmpty(mail1)) {
            if (!checkMail(mail1)) {
                showShortToast(getStrByResId(R.string.emailFormatError));
                return;
            }
            mails.append(",");
            mails.append(mail1);
        }
        if (!TextUtils.isEmpty(mail2)) {
            if (!checkMail(mail2)) {
                showShortToast(getStrByResId(R.string.emailFormatError));
                return;
            }
            mails.append(",");
            mails.append(mail2);
        }
        if (!TextUtils.isEmpty(mail3)) {
            if (!checkMail(mail3)) {
                showShortToast(getStrByResId(R.string.emailFormatError));
                return;
            }
            mails.append(",");
            mails.append(mail3);
        }
        // Unlike the create path, the emails are always overwritten, so clearing all three fields
        // saves an empty list.
        task.setEmails(mails.length() > 0 ? mails.substring(1) : "");
        // A task marked as all devices may have no id list; any other task needs at least one id.
        if (task.getIsalldevice() == 0 && TextUtils.isEmpty(task.getDeviceids())) {
            showShortToast(getStrByResId(R.string.inputTargetName));
            return;
        }
        apiNetwork.updateReportTask(cid, task);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // The progress dialog is hidden first so it also goes away on error replies.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
        } else {
            if (params.getUrl().equals(ApiNetwork.urlDeviceList)) {// device list
                DeviceListEntry list = mGson.fromJson(body, DeviceListEntry.class);
                handleDevices(list);
            } else if (params.getUrl().equals(ApiNetwork.urlReportTaskCreate)) {// new report task success
                showShortToast(getStrByResId(R.string.saveSuccess));
                // After a create, the generated reports screen is opened before this screen
                // closes; after an update, the screen just closes.
                handleGeneratedList();
                finish();
            } else if (params.getUrl().equals(ApiNetwork.urlReportTaskEdit)) {// edit report task success
                showShortToast(getStrByResId(R.string.saveSuccess));
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // An edited single task ignores every click, which together with handleSingleTaskUi keeps
        // it fully read-only.
        if (!isNew) {// edit report task
            if (task.getRuntype() == Constants.ReportTaskRunType.Single) {// for single task
                return;
            }
        }
        int id = v.getId();
        if (id == R.id.rly_reporttype) {//report type
            // The report type can be chosen only while creating; for an edited task the row does
            // nothing.
            if (isNew) {// only if new report task
                handleReportType();
            }
        } else if (id == R.id.rly_drivebehavior) {//drive behavior select
            handleDriveBehavior();
        } else if (id == R.id.rly_alerttype) {//alert select
            handleAlertType();
        } else if (id == R.id.rly_devices) {//request devices
            requestDevices();
        } else if (id == R.id.rly_runtype) {//report run type select
            chooseTaskType();
        } else if (id == R.id.iv_on || id == R.id.tv_accon) {
            handleAcconCheck();
        } else if (id == R.id.iv_off || id == R.id.tv_accoff) {
            handleAccoffCheck();
        } else if (id == R.id.rly_begintime) {// input begin time for single report task
            inputBegintime();
        } else if (id == R.id.rly_endtime) {// input end time for single report task
            inputEndtime();
        } else if (id == R.id.rly_daily_begintime) {
            showDailyBeginTimeDialog();
        } else if (id == R.id.rly_daily_endtime) {
            showDailyEndTimeDialog();
        } else if (id == R.id.rly_weekly_begintime) {
            showWeeklyBeginTimeDialog();
        } else if (id == R.id.rly_weekly_endtime) {
            showWeeklyEndTimeDialog();
        } else if (id == R.id.rly_fileformat) {//select file format
            chooseFileType();
        } else if (id == R.id.iv_driftfilter || id == R.id.tv_driftfilter) {
            handleDriftFilterCheck();
        } else if (id == R.id.iv_showgeofencename || id == R.id.tv_showgeofencename) {
            handleShowGeofenceNameCheck();
        }
    }

    private void handleDriftFilterCheck() {
        // Each check toggle flips its icon's selected state and then copies that state into the
        // bean, so the icon and the task never differ.
        ivDriftFilter.setSelected(!ivDriftFilter.isSelected());
        task.setIsdriftfilter(ivDriftFilter.isSelected());
    }

    private void handleShowGeofenceNameCheck() {
        ivShowFenceName.setSelected(!ivShowFenceName.isSelected());
        task.setIsgeofencename(ivShowFenceName.isSelected());
    }

    private void handleAcconCheck() {
        ivAccOn.setSelected(!ivAccOn.isSelected());
        task.setIsaccon(ivAccOn.isSelected());
    }

    private void handleAccoffCheck() {
        ivAccOff.setSelected(!ivAccOff.isSelected());
        task.setIsaccoff(ivAccOff.isSelected());
    }

    private void handleDailyCheck() {
        ivDaily.setSelected(!ivDaily.isSelected());
        task.setIsrunbyday(ivDaily.isSelected() ? 1 : 0);
    }

    private void handleWeeklyCheck() {
        ivWeekly.setSelected(!ivWeekly.isSelected());
        task.setIsrunbyweek(ivWeekly.isSelected() ? 1 : 0);
    }

    /**
     * show daily begin time selection dialog
     */
    private void showDailyBeginTimeDialog() {
        // With no stored daily start time the picker opens at 00:00:00 of the day before today; a
        // stored "hh:mm:ss" value is applied onto that day instead, and values that do not split
        // into three parts leave it at midnight.
        Calendar startTime = Calendar.getInstance();
        if (ItStringUtil.isEmpty(task.getDaystarttime())) {
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            String[] ts = task.getDaystarttime().split(":");
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.add(Calendar.DAY_OF_MONTH, -1);
            if (ts.length == 3) {
                startTime.set(Calendar.HOUR, Integer.parseInt(ts[0]));
                startTime.set(Calendar.MINUTE, Integer.parseInt(ts[1]));
                startTime.set(Calendar.SECOND, Integer.parseInt(ts[2]));
            }
        }
        Intent intent = new Intent(this, DateDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.beginTime));
        // The "HH:MM:SS" format asks the picker for time only; the chosen time comes back as a
        // string through the static listener below, not through the result launcher.
        intent.putExtra("timeFormat", "HH:MM:SS");
        intent.putExtra("initialtime", startTime);
        startActivity(intent);
        // The listener is set right after startActivity; the new activity starts later on the main
        // thread, so the listener is already in place when it reports back.
        DateDialogActivity.setmDateChooseListener1(new DateDialogActivity.DateChooseListener1() {
            @Override
            public void onUpdata(String time) {
                task.setDaystarttime(time);
                tvDailyStarttime.setText(time);
            }
        });
    }

    /**
     * show daily end time selection dialog
     */
    private void showDailyEndTimeDialog() {
        // Mirrors the daily start dialog but reads and writes the daily end time and its label.
        Calendar endTime = Calendar.getInstance();
        if (ItStringUtil.isEmpty(task.getDayendtime())) {
            endTime.set(Calendar.HOUR_OF_DAY, 0);
            endTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.SECOND, 0);
            endTime.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            String[] ts = task.getDayendtime().split(":");
            endTime.set(Calendar.HOUR_OF_DAY, 0);
            endTime.add(Calendar.DAY_OF_MONTH, -1);
            if (ts.length == 3) {
                endTime.set(Calendar.HOUR, Integer.parseInt(ts[0]));
                endTime.set(Calendar.MINUTE, Integer.parseInt(ts[1]));
                endTime.set(Calendar.SECOND, Integer.parseInt(ts[2]));
            }
        }
        Intent intent = new Intent(this, DateDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.endTime));
        intent.putExtra("timeFormat", "HH:MM:SS");
        intent.putExtra("initialtime", endTime);
        startActivity(intent);
        DateDialogActivity.setmDateChooseListener1(new DateDialogActivity.DateChooseListener1() {
            @Override
            public void onUpdata(String time) {
                task.setDayendtime(time);
                tvDailyEndtime.setText(time);
            }
        });
    }

    /**
     * show weekly begin time selection dialog
     */
    private void showWeeklyBeginTimeDialog() {
        // With nothing stored, the picker opens at "1:00:00:00", which is day 1 (weeks[0]) at
        // 00:00:00.
        String times;
        if (!ItStringUtil.isEmpty(task.getWeekstarttime())) {
            times = task.getWeekstarttime();
        } else {
            times = "1:00:00:00";
        }
        Intent intent = new Intent(this, WeekTimeDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.beginTime));
        intent.putExtra("defaultWeekTimes", times);
        startActivity(intent);
        WeekTimeDialogActivity.setmDateChooseListener(new WeekTimeDialogActivity.DateWeekChooseListener() {
            @Override
            public void onUpdata(int week, String time) {
                // The dialog gives a 0-based week index, while the stored form is 1-based; week 0
                // with "08:00:00" is stored as "1:08:00:00" and shown as weeks[0] followed by "
                // 08:00:00".
                task.setWeekstarttime((week + 1) + ":" + time);
                tvWeeklyStarttime.setText(weeks[week] + " " + time);
            }
        });
    }

    /**
     * show weekly end time selection dialog
     */
    private void showWeeklyEndTimeDialog() {
        // Same as the weekly start dialog, but for the weekly end time and its label.
        String times;
        if (!ItStringUtil.isEmpty(task.getWeekendtime())) {
            times = task.getWeekendtime();
        } else {
            times = "1:00:00:00";
        }
        Intent intent = new Intent(this, WeekTimeDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.endTime));
        intent.putExtra("defaultWeekTimes", times);
        startActivity(intent);
        WeekTimeDialogActivity.setmDateChooseListener(new WeekTimeDialogActivity.DateWeekChooseListener() {
            @Override
            public void onUpdata(int week, String time) {
                task.setWeekendtime((week + 1) + ":" + time);
                tvWeeklyEndtime.setText(weeks[week] + " " + time);
            }
        });
    }

    /**
     * Request device list
     */
    private void requestDevices() {
        // Picking devices takes two steps: this request's reply reaches onResponse, which passes
        // the list to handleDevices, and that opens the picker.
        long cid = mShareDataUser.getLong("customerid", 0L);
        apiNetwork.queryDeviceList(cid);
    }

    /**
     * Report type select
     * Only for new report task
     */
    private void handleReportType() {
        // Options are numbered 1..n to match getReportTypeShow, and the picker allows only one
        // choice; the current type is sent as the preselected id when one is set.
        ArrayList<OptionCheckEntry> list = new ArrayList<>(MarkerIconUtil.ReportType.length);
        for (int i = 0; i < MarkerIconUtil.ReportType.length; i++) {
            OptionCheckEntry optionCheckEntry = new OptionCheckEntry((i + 1), getStrByResId(MarkerIconUtil.ReportType[i]), false);
            list.add(optionCheckEntry);
        }
        Intent intent = new Intent(this, OptionCheckActivity.class);
        intent.putExtra("optionList", list);
        intent.putExtra("multiChecked", false);
        intent.putExtra("title", getStrByResId(R.string.reportType));
        intent.putExtra("pageCode", 100);
        if (task.getReporttype() > 0) {
            intent.putExtra("selectedId", task.getReporttype());//单选设置默认值
        }
        launcherActivity.launch(intent);
    }

    /**
     * Drive behavior select
     */
    private void handleDriveBehavior() {
        ArrayList<OptionCheckEntry> list = new ArrayList<>(MarkerIconUtil.DriveBehaviorType.length);
        int selectId = 0;
        // Null, empty or full selections all open with every option ticked, because the result
        // handler stores "all" as null.
        boolean checkAll = task.getDrivebehavior() == null || task.getDrivebehavior().isEmpty()
                || task.getDrivebehavior().size() == MarkerIconUtil.DriveBehaviorType.length;
        for (int i = 0; i < MarkerIconUtil.DriveBehaviorType.length; i++) {
            OptionCheckEntry optionCheckEntry = new OptionCheckEntry((i + 1), getStrByResId(MarkerIconUtil.DriveBehaviorType[i]), checkAll);
            list.add(optionCheckEntry);
        }
        if (task.getDrivebehavior() != null && !task.getDrivebehavior().isEmpty()) {
            // Stored ids are ticked again one by one; selectId becomes the first stored id found,
            // so a stored list [4, 2] sends 4 as the preselected id.
            for (int i = 0; i < task.getDrivebehavior().size(); i++) {
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).getId() == task.getDrivebehavior().get(i)) {
                        list.get(j).setChecked(true);
                        if (selectId == 0) {
                            selectId = list.get(j).getId();
                        }
                    }
                }
            }
        }
        Intent intent = new Intent(this, OptionCheckActivity.class);
        intent.putExtra("optionList", list);
        intent.putExtra("multiChecked", true);
        intent.putExtra("title", getStrByResId(R.string.drivingBehavior));
        intent.putExtra("pageCode", 103);
        if (selectId > 0) {
            intent.putExtra("selectedId", selectId);
        }
        launcherActivity.launch(intent);
    }

    /**
     * Alert type select
     */
    private void handleAlertType() {
        // Alert options use the ids and labels from the alert metadata, so stored alert types must
        // match those ids rather than list positions.
        ArrayList<OptionCheckEntry> list = new ArrayList<>(alertMetaEntry.getRecord().size());
        int selectId = 0;
        boolean checkAll = task.getAlarmtype() == null || task.getAlarmtype().isEmpty()
                || task.getAlarmtype().size() == alertMetaEntry.getRecord().size();
        for (int i = 0; i < alertMetaEntry.getRecord().size(); i++) {
            AlertMetaEntry.RecordBean bean = alertMetaEntry.getRecord().get(i);
            OptionCheckEntry optionCheckEntry = new OptionCheckEntry(bean.getId(), bean.getValue(), checkAll);
            list.add(optionCheckEntry);
        }
        if (task.getAlarmtype() != null && !task.getAlarmtype().isEmpty()) {
            for (int i = 0; i < task.getAlarmtype().size(); i++) {
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).getId() == task.getAlarmtype().get(i)) {
                        list.get(j).setChecked(true);
                        if (selectId == 0) {
                            selectId = list.get(j).getId();
                        }
                    }
                }
            }
        }
        Intent intent = new Intent(this, OptionCheckActivity.class);
        intent.putExtra("optionList", list);
        intent.putExtra("multiChecked", true);
        intent.putExtra("title", getStrByResId(R.string.alarmType));
        intent.putExtra("pageCode", 101);
        if (selectId > 0) {
            intent.putExtra("selectedId", selectId);
        }
        launcherActivity.launch(intent);
    }

    /**
     * Device list select
     */
    private void handleDevices(DeviceListEntry list) {
        // An empty or missing list resets deviceCount to 0 and only shows a toast; no picker
        // opens.
        if (list == null || list.getRecord() == null || list.getRecord().isEmpty()) {
            deviceCount = 0;
            showShortToast(getStrByResId(R.string.noDevice));
            return;
        }
        deviceCount = list.getRecord().size();
        int selectId = 0;
        boolean checkAll;
        // For a new task every device starts ticked only when an id list exists and its count
        // equals the devices now loaded; an edited task uses its stored "all devices" flag.
        if (isNew) {// Default selected
            checkAll = task.getDeviceids() != null
                    && task.getDevicecount() == deviceCount;
        } else {
            checkAll = task.getIsalldevice() == 1;
        }
        Set<Integer> checkIds = new HashSet<>();
        // The stored comma list is parsed into a set so each device's check costs one lookup;
        // every part must be a plain integer for parseInt.
        if (task.getDeviceids() != null && !task.getDeviceids().isEmpty()) {
            String[] ids = task.getDeviceids().split(",");
            for (String id : ids) {
                checkIds.add(Integer.parseInt(id));
            }
        }
        List<DeviceListEntry.RecordBean> devList = list.getRecord();
        ArrayList<OptionCheckEntry> deviceList = new ArrayList<>(devList.size());
        for (int i = 0; i < devList.size(); i++) {
            DeviceListEntry.RecordBean bean = devList.get(i);
            OptionCheckEntry optionCheckEntry = new OptionCheckEntry(bean.getDeviceid(), bean.getDevicename(), checkAll);
            if (checkIds.contains(bean.getDeviceid())) {
                optionCheckEntry.setChecked(true);
                if (selectId == 0) {
                    selectId = optionCheckEntry.getId();
                }
            }
            deviceList.add(optionCheckEntry);
        }
        Intent intent = new Intent(this, OptionCheckActivity.class);
        intent.putExtra("optionList", deviceList);
        intent.putExtra("multiChecked", true);
        intent.putExtra("title", getStrByResId(R.string.targetList));
        intent.putExtra("pageCode", 102);
        if (selectId > 0) {
            intent.putExtra("selectedId", selectId);
        }
        launcherActivity.launch(intent);
    }

    /**
     * Go to report generated page
     */
    private void handleGeneratedList() {
        // Opened just before this screen finishes after a successful create.
        startActivity(new Intent(this, ReportGeneratedActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleReportTypeUi(int reportType) {
        // Each branch sets all five optional rows, so switching type never leaves an earlier
        // type's row showing: 3 shows drift filter, 5 ACC, 7 geofence name, 12 to 14 drive
        // behaviors, 15 to 17 alert types, and any other value hides them all.
        switch (reportType) {
            case 3:
                handleParkingReportUi();
                break;
            case 5:
                handleEngineReportUi();
                break;
            case 7:
                handleTripReportUi();
                break;
            case 12:
            case 13:
            case 14:
                handleDriveBehaviorReportUi();
                break;
            case 15:
            case 16:
            case 17:
                handleAlertReportUi();
                break;
            default:
                handleNewReportUi();
                break;
        }
    }

    private void handleTripReportUi() {
        rlyDriftFilter.setVisibility(View.GONE);
        rlyShowFenceName.setVisibility(View.VISIBLE);
        rlyAcc.setVisibility(View.GONE);
        rlyDrivebehavior.setVisibility(View.GONE);
        rlyAlert.setVisibility(View.GONE);
    }

    private void handleParkingReportUi() {
        rlyDriftFilter.setVisibility(View.VISIBLE);
        rlyShowFenceName.setVisibility(View.GONE);
        rlyAcc.setVisibility(View.GONE);
        rlyDrivebehavior.setVisibility(View.GONE);
        rlyAlert.setVisibility(View.GONE);
    }

    private void handleNewReportUi() {
        rlyAcc.setVisibility(View.GONE);
        rlyDrivebehavior.setVisibility(View.GONE);
        rlyAlert.setVisibility(View.GONE);
        rlyDriftFilter.setVisibility(View.GONE);
        rlyShowFenceName.setVisibility(View.GONE);
    }

    private void handleEngineReportUi() {
        rlyAcc.setVisibility(View.VISIBLE);
        rlyDrivebehavior.setVisibility(View.GONE);
        rlyAlert.setVisibility(View.GONE);
        rlyDriftFilter.setVisibility(View.GONE);
        rlyShowFenceName.setVisibility(View.GONE);
    }

    private void handleDriveBehaviorReportUi() {
        rlyAcc.setVisibility(View.GONE);
        rlyDrivebehavior.setVisibility(View.VISIBLE);
        rlyAlert.setVisibility(View.GONE);
        rlyDriftFilter.setVisibility(View.GONE);
        rlyShowFenceName.setVisibility(View.GONE);
        setDriveBehaviorNumberTextView();
    }

    private void handleAlertReportUi() {
        rlyAcc.setVisibility(View.GONE);
        rlyDrivebehavior.setVisibility(View.GONE);
        rlyAlert.setVisibility(View.VISIBLE);
        rlyDriftFilter.setVisibility(View.GONE);
        rlyShowFenceName.setVisibility(View.GONE);
        setAlertNumberTextView();
    }

    private void setAlertNumberTextView() {
        List<Integer> alarmtype = task.getAlarmtype();
        // Null, empty or full selections read "All(n)" with n from the alert metadata; a partial
        // pick shows just its count, for example "3".
        if (alarmtype == null || alarmtype.isEmpty() || alarmtype.size() == alertMetaEntry.getRecord().size()) {
            tvAlertNumber.setText(String.format("%s(%s)", getStrByResId(R.string.all), "" + alertMetaEntry.getRecord().size()));
        } else {
            tvAlertNumber.setText("" + alarmtype.size());
        }
    }

    private void setDriveBehaviorNumberTextView() {
        List<Integer> drivebehavior = task.getDrivebehavior();
        if (drivebehavior == null || drivebehavior.isEmpty() || drivebehavior.size() == MarkerIconUtil.DriveBehaviorType.length) {
            tvDriveBehavior.setText(String.format("%s(%s)", getStrByResId(R.string.all), "" + MarkerIconUtil.DriveBehaviorType.length));
        } else {
            tvDriveBehavior.setText("" + drivebehavior.size());
        }
    }

    /**
     * The count shown is the one passed in, so for all devices with 5 loaded the row reads
     * "All(5)".
     */
    private void setDeviceNumberTextView(int number, boolean checkAll) {
        if (checkAll) {
            tvDeviceNumber.setText(getStrByResId(R.string.all) + "(" + number + ")");
        } else {
            tvDeviceNumber.setText("" + number);
        }
    }

    /**
     * Select file format
     */
    private void chooseFileType() {
        // The dialog opens on the current file type and writes the new choice into the bean, then
        // refreshes the label.
        ReportFileFormatDialog dialog = new ReportFileFormatDialog(this);
        dialog.setFileType(task.getFiletype());
        dialog.setmDialogLisTener(new ReportFileFormatDialog.ReportFileTypeDialogListener() {
            @Override
            public void onClick(int filetype) {
                task.setFiletype(filetype);
                showFileTypeUi();
            }
        });
        dialog.showDialog();
    }

    private void showFileTypeUi() {
        // File type 1 shows "Excel", 2 shows "PDF", and any other value shows an empty label.
        if (task.getFiletype() == 1) {
            tvFileFormat.setText("Excel");
        } else if (task.getFiletype() == 2) {
            tvFileFormat.setText("PDF");
        } else {
            tvFileFormat.setText("");
        }
    }

    /**
     * select task run type (schedule or single)
     */
    private void chooseTaskType() {
        // The dialog opens on the current run type, and its choice updates both the bean and the
        // panels that depend on it.
        ReportTaskRunTypeDialog dialog = new ReportTaskRunTypeDialog(this);
        dialog.setUnit(task.getRuntype());
        dialog.setmDialogLisTener(new ReportTaskRunTypeDialog.ReportTaskTypeDialogListener() {
            @Override
            public void onClick(int units) {
                task.setRuntype(units);
                showTaskTypeUi();
            }
        });
        dialog.showDialog();
    }

    private void showTaskTypeUi() {
        // A run type that is neither single nor scheduled leaves both panels as they were and only
        // clears the label.
        if (task.getRuntype() == Constants.ReportTaskRunType.Single) {// Single
            llyScheduleTypeSingle.setVisibility(View.VISIBLE);
            llyScheduleTypeSchedule.setVisibility(View.GONE);
        } else if (task.getRuntype() == Constants.ReportTaskRunType.Schedule) {// every day every week
            llyScheduleTypeSingle.setVisibility(View.GONE);
            llyScheduleTypeSchedule.setVisibility(View.VISIBLE);
        }
        showTaskTypeTextView();
    }

    private void showTaskTypeTextView() {
        if (task.getRuntype() == Constants.ReportTaskRunType.Single) {
            tvTaskType.setText(getStrByResId(R.string.singTask));
        } else if (task.getRuntype() == Constants.ReportTaskRunType.Schedule) {
            tvTaskType.setText(getStrByResId(R.string.schedule));
        } else {
            tvTaskType.setText("");
        }
    }

    /**
     * Single report task input begin time
     */
    private void inputBegintime() {
        // With no stored begin time the picker opens at 00:00:00 of the day before today;
        // otherwise at the stored instant, and the chosen epoch value comes back through the
        // static listener.
        Calendar startTime = Calendar.getInstance();
        if (task.getStarttime() == 0L) {
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            startTime.setTime(new Date(task.getStarttime()));
        }
        Intent intent = new Intent(this, DateDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.beginTime));
        intent.putExtra("initialtime", startTime);
        intent.putExtra("initialday", 1);
        intent.putExtra("timeFormat", "Y-M-D HH:MM:SS");
        startActivity(intent);
        DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
            @Override
            public void onUpdata(long time) {
                task.setStarttime(time);
                tvBegintime.setText(DateUtil.getStringTimeByLong(task.getStarttime(), ReportTaskDetailActivity.this));
            }
        });
    }

    /**
     * Single report task input end time
     */
    private void inputEndtime() {
        // With no stored end time the picker opens at 00:00:00 today, one day after the begin
        // default, and passes an initialday of 0 instead of 1.
        Calendar endTime = Calendar.getInstance();
        if (task.getEndtime() == 0L) {
            endTime.set(Calendar.HOUR_OF_DAY, 0);
            endTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.SECOND, 0);
        } else {
            endTime.setTime(new Date(task.getEndtime()));
        }
        Intent intent = new Intent(this, DateDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.endTime));
        intent.putExtra("initialtime", endTime);
        intent.putExtra("initialday", 0);
        intent.putExtra("timeFormat", "Y-M-D HH:MM:SS");
        startActivity(intent);
        DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
            @Override
            public void onUpdata(long time) {
                task.setEndtime(time);
                tvEndtime.setText(DateUtil.getStringTimeByLong(task.getEndtime(), ReportTaskDetailActivity.this));
            }
        });
    }

    /**
     * Each toggle commits the switch's new state, shows or hides the daily time panel, and sets
     * the bean's daily flag to 1 or 0 to match.
     */
    private void handleDailySwitch() {
        mSwitchDaily.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchDaily.toggleSwitch(true);
                llyDaily.setVisibility(View.VISIBLE);
                task.setIsrunbyday(1);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchDaily.toggleSwitch(false);
                llyDaily.setVisibility(View.GONE);
                task.setIsrunbyday(0);
            }
        });
    }

    /**
     * Same as the daily switch, for the weekly time panel and the weekly flag.
     */
    private void handleWeeklySwitch() {
        mSwitchWeekly.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchWeekly.toggleSwitch(true);
                llyWeekly.setVisibility(View.VISIBLE);
                task.setIsrunbyweek(1);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchWeekly.toggleSwitch(false);
                llyWeekly.setVisibility(View.GONE);
                task.setIsrunbyweek(0);
            }
        });
    }

}
