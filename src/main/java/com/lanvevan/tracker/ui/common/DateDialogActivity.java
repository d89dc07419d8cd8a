package com.lanvevan.tracker.ui.common;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.base.BaseActivity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date and time, or a time of day, for the screen that opened it, shown as a dialog.
 * Extras: "title"; "timeFormat": "HH:MM" or "HH:MM:SS" pick a time of day, handed as text
 * ("08:30", "08:30:00") to the DateChooseListener1; any other value picks a date and time,
 * handed as epoch milliseconds to the DateChooseListener ("Y-M-D HH:MM:SS" keeps the seconds of
 * the initial time, otherwise they are 0); "initialtime": the Calendar to start from (now by
 * default). The listeners are static: the opener sets one right after starting this screen,
 * and the one set last gets the choice.
 */
public class DateDialogActivity extends BaseActivity implements View.OnClickListener {
    private static DateChooseListener mDateChooseListener;
    private static DateChooseListener1 mDateChooseListener1;
    private String timeFormat;
    private Calendar initialTime;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public interface DateChooseListener {
        void onUpdata(long time);
    }

    public interface DateChooseListener1 {
        void onUpdata(String time);
    }

    public static void setmDateChooseListener(DateChooseListener listener) {
        mDateChooseListener = listener;
    }

    public static void setmDateChooseListener1(DateChooseListener1 listener) {
        mDateChooseListener1 = listener;
    }

    @Override
    protected void iniData() {
        timeFormat = getIntent().getStringExtra("timeFormat");
        Serializable initial = getIntent().getSerializableExtra("initialtime");
        initialTime = initial instanceof Calendar ? (Calendar) initial : Calendar.getInstance();
    }

    @Override
    protected void iniView() {
        setContentView(R.layout.date_picker_dialog);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tv_title)).setText(title == null ? "" : title);
        datePicker = findViewById(R.id.date_picker);
        timePicker = findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        datePicker.updateDate(initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH), initialTime.get(Calendar.DAY_OF_MONTH));
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(initialTime.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(initialTime.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(initialTime.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(initialTime.get(Calendar.MINUTE));
        }
        // A time of day needs no date.
        datePicker.setVisibility(isTimeOfDay() ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_done).setOnClickListener(this);
        findViewById(R.id.tv_undone).setOnClickListener(this);
    }

    private boolean isTimeOfDay() {
        return "HH:MM".equals(timeFormat) || "HH:MM:SS".equals(timeFormat);
    }

    private boolean withSeconds() {
        return !TextUtils.isEmpty(timeFormat) && timeFormat.endsWith("SS");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            int hour = Build.VERSION.SDK_INT >= 23 ? timePicker.getHour() : timePicker.getCurrentHour();
            int minute = Build.VERSION.SDK_INT >= 23 ? timePicker.getMinute() : timePicker.getCurrentMinute();
            int second = withSeconds() ? initialTime.get(Calendar.SECOND) : 0;
            if (isTimeOfDay()) {
                if (mDateChooseListener1 != null) {
                    mDateChooseListener1.onUpdata(withSeconds()
                            ? String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second)
                            : String.format(Locale.US, "%02d:%02d", hour, minute));
                }
            } else if (mDateChooseListener != null) {
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), hour, minute, second);
                mDateChooseListener.onUpdata(chosen.getTimeInMillis());
            }
            finish();
        } else if (v.getId() == R.id.tv_undone) {
            finish();
        }
    }
}
