/*
 * Lets the user switch a device's restricted-driving alarm on or off and edit up to three daily
 * time ranges, then posts them to the server. The device id, switch state and range string arrive
 * as intent extras. initTime parses the ranges into paired start/end strings shown in three rows,
 * and the add and delete buttons show or hide rows 2 and 3. Row visibility decides which ranges
 * are validated and saved. Start and end times come back from DateDialogActivity through a static
 * listener; onResponse hands the saved values back with RESULT_OK and finishes.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.SwitchView;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Implements OnClickListener so the save, add and both delete buttons share one onClick dispatch,
 * registered through setOnClickByView.
 */
public class SetRestrictedDrivingAlarmActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "--RestrictedAlarm--";

    private String deviceId;
    /**
     * alarmswitch holds "1" or "0" as text and is parsed with Integer.parseInt in updateUI;
     * restricteddrivingtime holds the joined range string, rebuilt in saveSettings and returned in
     * the result intent.
     */
    private String alarmswitch, restricteddrivingtime;
    private SwitchView mSwitch;

    private LinearLayout llyTime, llyDuration2, llyDuration3;
    private TextView mStartTime1, mStartTime2, mStartTime3;
    private TextView mEndTime1, mEndTime2, mEndTime3;
    private TextView mAddDuration;

    private String defaultTime = "00:00";
    /**
     * Range 1 starts at "00:00", while ranges 2 and 3 start empty and only get values from
     * initTime or from showDurationView when their row is shown.
     */
    private String sStartTime1 = "00:00", sStartTime2 = "", sStartTime3 = "";
    private String sEndTime1 = "00:00", sEndTime2 = "", sEndTime3 = "";

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_customer_restricteddrivingalarm);
        // These extras must be read before iniView, because updateUI parses both alarmswitch and
        // restricteddrivingtime.
        deviceId = getIntent().getStringExtra("deviceid");
        alarmswitch = getIntent().getStringExtra("alarmswitch");
        restricteddrivingtime = getIntent().getStringExtra("restricteddrivingtime");
    }

    @Override
    protected void iniView() {
        super.iniView();

        ((TextView) findViewById(R.id.tabs_title)).setText(getString(R.string.restrictedDrivingAlert));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getString(R.string.save));
        ((TextView) findViewById(R.id.tabs_right_tv)).setVisibility(View.VISIBLE);

        mSwitch = findViewById(R.id.switch_view2);
        llyTime = findViewById(R.id.time_lly);
        mStartTime1 = findViewById(R.id.tv_start1);
        mStartTime2 = findViewById(R.id.tv_start2);
        mStartTime3 = findViewById(R.id.tv_start3);
        mEndTime1 = findViewById(R.id.tv_end1);
        mEndTime2 = findViewById(R.id.tv_end2);
        mEndTime3 = findViewById(R.id.tv_end3);
        mAddDuration = findViewById(R.id.tv_addDuration);
        llyDuration2 = findViewById(R.id.lly_duration2);
        llyDuration3 = findViewById(R.id.lly_duration3);
        // The title bar's right-hand text acts as the save button.
        setOnClickByView(findViewById(R.id.tabs_right_tv));
        setOnClickByView(findViewById(R.id.tv_delete2));
        setOnClickByView(findViewById(R.id.tv_delete3));
        setOnClickByView(findViewById(R.id.tv_addDuration));

        // Runs after every row view is looked up, since setSwitchByInt and initTime write to those
        // views.
        updateUI();
        // Each toggle updates the alarmswitch string that saveSettings sends, calls setOpened on
        // the view and shows or hides the whole time section.
        mSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                alarmswitch = "1";
                view.setOpened(true);
                llyTime.setVisibility(View.VISIBLE);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                alarmswitch = "0";
                view.setOpened(false);
                llyTime.setVisibility(View.GONE);
            }
        });

    }

    private void saveSettings() {
        // Validation runs only when the alarm is on; when it is off, the ranges are still joined
        // and sent unchecked.
        if (alarmswitch.equals("1")) {
            // The first invalid visible row aborts the save and is reset to 00:00–00:00, so the
            // user must press save again. For example, row 1 set to 18:00–08:00 gives the toast "…
            // 1: …" and both row 1 fields become "00:00".
            if (ItStringUtil.isStartTimeLargerThanEndTime(sStartTime1, sEndTime1)) {
                showShortToast(getString(R.string.durationTime) + " 1: " + getStrByResId(R.string.distimeError));
                sStartTime1 = "00:00";
                sEndTime1 = "00:00";
                mStartTime1.setText("00:00");
                mEndTime1.setText("00:00");
                return;
            }
            // Hidden rows are skipped, because the joining step below leaves them out as well.
            if (llyDuration2.getVisibility() == View.VISIBLE && ItStringUtil.isStartTimeLargerThanEndTime(sStartTime2, sEndTime2)) {
                showShortToast(getString(R.string.durationTime) + " 2: " + getStrByResId(R.string.distimeError));
                sStartTime2 = "00:00";
                sEndTime2 = "00:00";
                mStartTime2.setText("00:00");
                mEndTime2.setText("00:00");
                return;
            }
            if (llyDuration3.getVisibility() == View.VISIBLE && ItStringUtil.isStartTimeLargerThanEndTime(sStartTime3, sEndTime3)) {
                showShortToast(getString(R.string.durationTime) + " 3: " + getStrByResId(R.string.distimeError));
                sStartTime3 = "00:00";
                sEndTime3 = "00:00";
                mStartTime3.setText("00:00");
                mEndTime3.setText("00:00");
                return;
            }
        }

        // Ranges are joined with "," inside a pair and ";" between pairs. For example, row 1 as
        // 08:00–12:00 plus a visible row 2 as 14:00–18:00 gives "08:00,12:00;14:00,18:00".
        StringBuilder builder = new StringBuilder();
        builder.append(sStartTime1).append(",").append(sEndTime1);
        if (llyDuration2.getVisibility() == View.VISIBLE) {
            builder.append(";").append(sStartTime2).append(",").append(sEndTime2);
        }
        if (llyDuration3.getVisibility() == View.VISIBLE) {
            builder.append(";").append(sStartTime3).append(",").append(sEndTime3);
        }
        restricteddrivingtime = builder.toString();

        // The progress dialog may be null here; onResponse hides it again.
        if (mProssDialog != null) {
            mProssDialog.show();
        }
        HashMap<String, String> maps = new HashMap<>();
        maps.put("alarmswitch", alarmswitch);
        maps.put("deviceid", deviceId);
        maps.put("restricteddrivingtime", restricteddrivingtime);
        Log.i(TAG, "saveSettings: " + maps);
        // The reply is handled by onResponse, which matches on this same URL.
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlEditIllegaldrivingSwitch, maps));
    }

    /**
     * Opens the time picker for a start time; the clicked view's id (rly_start1, 2 or 3) decides
     * which row receives the chosen time.
     */
    public void onStartListener(final View view) {
        final int vId = view.getId();
        Intent intent = new Intent(SetRestrictedDrivingAlarmActivity.this, DateDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.beginTime));
        intent.putExtra("timeFormat", "HH:MM");
        startActivity(intent);
        // The listener is set through a static setter after the picker starts, so each call
        // replaces the listener of any picker opened earlier.
        DateDialogActivity.setmDateChooseListener1(new DateDialogActivity.DateChooseListener1() {
            @Override
            public void onUpdata(String time) {
                if (vId == R.id.rly_start1) {
                    mStartTime1.setText(time);
                    sStartTime1 = time;
                    // The time is stored even when the check fails, since only a toast follows. An
                    // end still at "00:00" is treated as unset, so no error is shown for it.
                    if (ItStringUtil.isStartTimeLargerThanEndTime(sStartTime1, sEndTime1) && !sEndTime1.equals("00:00")) {
                        showShortToast(getStrByResId(R.string.distimeError));
                        return;
                    }
                }
                if (vId == R.id.rly_start2) {
                    mStartTime2.setText(time);
                    sStartTime2 = time;
                    if (ItStringUtil.isStartTimeLargerThanEndTime(sStartTime2, sEndTime2) && !sEndTime2.equals("00:00")) {
                        showShortToast(getStrByResId(R.string.distimeError));
                        return;
                    }
                }
                if (vId == R.id.rly_start3) {
                    mStartTime3.setText(time);
                    sStartTime3 = time;
                    if (ItStringUtil.isStartTimeLargerThanEndTime(sStartTime3, sEndTime3) && !sEndTime3.equals("00:00")) {
                        showShortToast(getStrByResId(R.string.distimeError));
                    }
                }
            }
        });
    }

    public void onEndListener(final View view) {
        final int vId = view.getId();
        Intent intent = new Intent(SetRestrictedDrivingAlarmActivity.this, DateDialogActivity.class);
        intent.putExtra("title", getStrByResId(R.string.endTime));
        intent.putExtra("timeFormat", "HH:MM");
        startActivity(intent);
        DateDialogActivity.setmDateChooseListener1(new DateDialogActivity.DateChooseListener1() {
            @Override
            public void onUpdata(String time) {
                if (vId == R.id.rly_end1) {
                    mEndTime1.setText(time);
                    sEndTime1 = time;
                    // Unlike the start picker, there is no "00:00" exemption here: the new end is
                    // always checked against the row's current start.
                    if (ItStringUtil.isStartTimeLargerThanEndTime(sStartTime1, sEndTime1)) {
                        showShortToast(getStrByResId(R.string.distimeError));
                        return;
                    }
                }
                if (vId == R.id.rly_end2) {
                    mEndTime2.setText(time);
                    sEndTime2 = time;
                    if (ItStringUtil.isStartTimeLargerThanEndTime(sStartTime2, sEndTime2)) {
                        showShortToast(getStrByResId(R.string.distimeError));
                        return;
                    }
                }
                if (vId == R.id.rly_end3) {
                    mEndTime3.setText(time);
                    sEndTime3 = time;
                    if (ItStringUtil.isStartTimeLargerThanEndTime(sStartTime3, sEndTime3)) {
                        showShortToast(getStrByResId(R.string.distimeError));
                    }
                }
            }
        });
    }

    @Override
    public void onResponse(String json, Call call, Response response, HttpPackageParams formBody) {
        super.onResponse(json, call, response, formBody);
        hideProssDialog();
        // A nonzero result code shows the message ErrorUtil maps for that code, and the screen
        // stays open with its edits.
        if (HttpUtils.getResultByJson(json) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(json), this));
            return;
        }
        if (formBody.getUrl().equals(Constants.Urls.urlEditIllegaldrivingSwitch)) {
            showShortToast(getString(R.string.saveSuccess));
            // The new values are written into the launch intent so the caller gets them back with
            // RESULT_OK.
            Intent intent = getIntent();
            intent.putExtra("alarmswitch", alarmswitch);
            intent.putExtra("restricteddrivingtime", restricteddrivingtime);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Any value other than 1, including 0, is treated as off.
     */
    private void setSwitchByInt(SwitchView mSwitch, int value) {
        if (value == 1) {
            mSwitch.setOpened(true);
            llyTime.setVisibility(View.VISIBLE);
        } else {
            mSwitch.setOpened(false);
            llyTime.setVisibility(View.GONE);
        }
    }

    private void updateUI() {
        ((TextView) findViewById(R.id.tv_duration1)).setText(getString(R.string.durationTime) + " 1:");
        ((TextView) findViewById(R.id.tv_duration2)).setText(getString(R.string.durationTime) + " 2:");
        ((TextView) findViewById(R.id.tv_duration3)).setText(getString(R.string.durationTime) + " 3:");

        // Integer.parseInt throws NumberFormatException if the "alarmswitch" extra is missing or
        // not numeric.
        setSwitchByInt(mSwitch, Integer.parseInt(alarmswitch));

        initTime();
    }

    // Parses "start,end;start,end;..." into up to three durations.
    private void initTime() {
        // Each non-empty segment must contain a comma, or the time[1] read throws
        // ArrayIndexOutOfBoundsException. For example, "08:00,12:00;14:00,18:00" fills rows 1 and
        // 2, makes row 2 visible and leaves row 3 untouched.
        if (!ItStringUtil.isEmpty(restricteddrivingtime)) {
            String[] times = restricteddrivingtime.split(";");
            if (times.length > 0) {
                if (times[0] != null && !ItStringUtil.isEmpty(times[0])) {
                    String[] time = times[0].split(",");
                    sStartTime1 = time[0];
                    sEndTime1 = time[1];
                }
            }
            if (times.length > 1) {
                if (times[1] != null && !ItStringUtil.isEmpty(times[1])) {
                    String[] time = times[1].split(",");
                    sStartTime2 = time[0];
                    sEndTime2 = time[1];
                    llyDuration2.setVisibility(View.VISIBLE);
                }
            }
            if (times.length > 2) {
                if (times[2] != null && !ItStringUtil.isEmpty(times[2])) {
                    String[] time = times[2].split(",");
                    sStartTime3 = time[0];
                    sEndTime3 = time[1];
                    llyDuration3.setVisibility(View.VISIBLE);
                    // With all three slots filled there is no free slot, so the add button is
                    // hidden.
                    mAddDuration.setVisibility(View.GONE);
                }
            }
        }

        // Text is set on hidden rows too; rows that were not loaded show their empty defaults.
        mStartTime1.setText(sStartTime1);
        mStartTime2.setText(sStartTime2);
        mStartTime3.setText(sStartTime3);

        mEndTime1.setText(sEndTime1);
        mEndTime2.setText(sEndTime2);
        mEndTime3.setText(sEndTime3);
    }

    /**
     * Returns the unchanged launch intent with RESULT_CANCELED; onDestroy calls it.
     */
    private void setResult() {
        Intent intent = getIntent();
        setResult(RESULT_CANCELED, intent);
    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The save, add and delete actions all come through this method, using ids registered in
        // iniView.
        int id = v.getId();
        if (id == R.id.tabs_right_tv) {
            saveSettings();
        } else if (id == R.id.tv_addDuration) {
            showDurationView();
        } else if (id == R.id.tv_delete2) {
            // Duration 3 moves up into slot 2 before the last slot is hidden
            if (llyDuration3.getVisibility() == View.VISIBLE) {
                sStartTime2 = sStartTime3;
                sEndTime2 = sEndTime3;
                mStartTime2.setText(sStartTime3);
                mEndTime2.setText(sEndTime3);
            }
            // Row 3 is the one hidden when it is visible, so after the copy above, row 2 holds the
            // former row 3. When only row 2 was visible, row 2 is hidden and its fields keep their
            // text, but saveSettings drops it.
            hideDurationView();
        } else if (id == R.id.tv_delete3) {
            // hideDurationView hides row 3 first whenever it is visible.
            hideDurationView();
        }
    }

    /**
     * Fills the first hidden slot, row 2 before row 3, and resets that slot to defaultTime so no
     * old values reappear.
     */
    public void showDurationView() {
        if (llyDuration2.getVisibility() == View.GONE) {
            llyDuration2.setVisibility(View.VISIBLE);
            sStartTime2 = defaultTime;
            sEndTime2 = defaultTime;
            mStartTime2.setText(sStartTime2);
            mEndTime2.setText(sEndTime2);
        } else if (llyDuration3.getVisibility() == View.GONE) {
            llyDuration3.setVisibility(View.VISIBLE);
            mAddDuration.setVisibility(View.GONE);
            sStartTime3 = defaultTime;
            sEndTime3 = defaultTime;
            mStartTime3.setText(sStartTime3);
            mEndTime3.setText(sEndTime3);
        }
    }

    /**
     * Hides the highest visible row, then shows the add button again because a slot is now free;
     * with neither row visible, only the add button changes.
     */
    public void hideDurationView() {
        if (llyDuration3.getVisibility() == View.VISIBLE) {
            llyDuration3.setVisibility(View.GONE);
        } else if (llyDuration2.getVisibility() == View.VISIBLE) {
            llyDuration2.setVisibility(View.GONE);
        }
        mAddDuration.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets RESULT_CANCELED with the launch intent through the no-argument setResult.
        setResult();
    }
}
