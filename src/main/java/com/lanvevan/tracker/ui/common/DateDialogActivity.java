package com.lanvevan.tracker.ui.common;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date and time picker shown as a dialog. Extras: "title"; "timeFormat" — "HH:MM" or
 * "HH:MM:SS" (a time of day, handed to the DateChooseListener1 as that text), "Y-M-D" (a day, its
 * midnight), "Y-M-D HH:MM:SS", and by default "Y-M-D HH:MM" (an instant in epoch milliseconds,
 * handed to the DateChooseListener); "initialtime", a Calendar to start from (default now).
 * The listeners are static: the opener sets the one it needs each time it opens the picker, and
 * OK hands the choice to it.
 */
public class DateDialogActivity extends BaseActivity implements View.OnClickListener {
    private static DateChooseListener mDateChooseListener;
    private static DateChooseListener1 mDateChooseListener1;

    private NumberPicker mYearPicker, mMonthPicker, mDayPicker, mHourPicker, mMinutePicker, mSecondPicker;
    private boolean hasDate = true;
    private boolean hasTime = true;
    private boolean hasSecond = false;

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
        super.iniData();
        setContentView(R.layout.date_picker_dialog);
        String format = getIntent().getStringExtra("timeFormat");
        if (format != null) {
            hasDate = format.startsWith("Y");
            hasTime = format.contains("HH");
            hasSecond = format.contains("SS");
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tv_title)).setText(ItStringUtil.safeToString(getIntent().getStringExtra("title")));
        Calendar start = (Calendar) getIntent().getSerializableExtra("initialtime");
        if (start == null) {
            start = Calendar.getInstance();
        }
        mYearPicker = picker(R.id.year_picker, start.get(Calendar.YEAR) - 20, start.get(Calendar.YEAR) + 20, start.get(Calendar.YEAR), hasDate);
        mMonthPicker = picker(R.id.month_picker, 1, 12, start.get(Calendar.MONTH) + 1, hasDate);
        mDayPicker = picker(R.id.day_picker, 1, start.getActualMaximum(Calendar.DAY_OF_MONTH), start.get(Calendar.DAY_OF_MONTH), hasDate);
        mHourPicker = picker(R.id.hour_picker, 0, 23, start.get(Calendar.HOUR_OF_DAY), hasTime);
        mMinutePicker = picker(R.id.minute_picker, 0, 59, start.get(Calendar.MINUTE), hasTime);
        mSecondPicker = picker(R.id.second_picker, 0, 59, start.get(Calendar.SECOND), hasSecond);
        findViewById(R.id.lly_date).setVisibility(hasDate ? View.VISIBLE : View.GONE);
        findViewById(R.id.lly_time).setVisibility(hasTime ? View.VISIBLE : View.GONE);
        // The days follow the month and year chosen.
        NumberPicker.OnValueChangeListener monthChanged = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar month = Calendar.getInstance();
                month.clear();
                month.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
                mDayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        mYearPicker.setOnValueChangedListener(monthChanged);
        mMonthPicker.setOnValueChangedListener(monthChanged);
        findViewById(R.id.tv_undone).setOnClickListener(this);
        findViewById(R.id.tv_done).setOnClickListener(this);
    }

    private NumberPicker picker(int id, int min, int max, int value, boolean shown) {
        NumberPicker picker = findViewById(id);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int v) {
                return String.format(Locale.US, "%02d", v);
            }
        });
        picker.setVisibility(shown ? View.VISIBLE : View.GONE);
        return picker;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            deliver();
        }
        finish();
    }

    private void deliver() {
        if (!hasDate) {
            String time = String.format(Locale.US, "%02d:%02d", mHourPicker.getValue(), mMinutePicker.getValue());
            if (hasSecond) {
                time += String.format(Locale.US, ":%02d", mSecondPicker.getValue());
            }
            if (mDateChooseListener1 != null) {
                mDateChooseListener1.onUpdata(time);
            }
            return;
        }
        Calendar chosen = Calendar.getInstance();
        chosen.clear();
        chosen.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, mDayPicker.getValue(),
                hasTime ? mHourPicker.getValue() : 0, hasTime ? mMinutePicker.getValue() : 0,
                hasSecond ? mSecondPicker.getValue() : 0);
        if (mDateChooseListener != null) {
            mDateChooseListener.onUpdata(chosen.getTimeInMillis());
        }
    }
}
