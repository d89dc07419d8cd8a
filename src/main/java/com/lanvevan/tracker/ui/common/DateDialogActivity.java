package com.lanvevan.tracker.ui.common;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.Calendar;

/**
 * A date and time picker shown as a dialog. Extras: title; timeFormat, which fields it asks for:
 * "HH:MM", "HH:MM:SS", "Y-M-D", "Y-M-D HH:MM:SS" or, when absent, "Y-M-D HH:MM"; initialtime (a
 * Calendar, now when absent) and initialday (the caller's flag for a day that starts the range, 1,
 * or ends it, 0; the picker starts at initialtime either way). Done tells the listeners the
 * caller set: setmDateChooseListener the time in ms (fields not asked for are those of
 * initialtime, seconds 0 when not asked for), setmDateChooseListener1 the text in the format
 * asked for ("08:30", "2024-05-01 08:30:00"). The listeners are dropped when the picker closes.
 */
public class DateDialogActivity extends BaseActivity implements View.OnClickListener {
    private static DateChooseListener mDateChooseListener;
    private static DateChooseListener1 mDateChooseListener1;

    private NumberPicker mYearPicker, mMonthPicker, mDayPicker, mHourPicker, mMinutePicker, mSecondPicker;
    private boolean hasDate, hasTime, hasSeconds;
    private Calendar initialTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_picker_dialog);
        String timeFormat = getIntent().getStringExtra("timeFormat");
        if (ItStringUtil.isEmpty(timeFormat)) {
            timeFormat = "Y-M-D HH:MM";
        }
        hasDate = timeFormat.contains("Y-M-D");
        hasTime = timeFormat.contains("HH:MM");
        hasSeconds = timeFormat.contains("HH:MM:SS");
        initialTime = (Calendar) getIntent().getSerializableExtra("initialtime");
        if (initialTime == null) {
            initialTime = Calendar.getInstance();
        }
        String title = getIntent().getStringExtra("title");
        if (!ItStringUtil.isEmpty(title)) {
            ((TextView) findViewById(R.id.tv_time)).setText(title);
        }
        findViewById(R.id.tv_done).setOnClickListener(this);
        findViewById(R.id.tv_undone).setOnClickListener(this);

        mYearPicker = iniPicker(R.id.year_picker, initialTime.get(Calendar.YEAR) - 10, initialTime.get(Calendar.YEAR) + 10,
                initialTime.get(Calendar.YEAR), hasDate);
        mMonthPicker = iniPicker(R.id.month_picker, 1, 12, initialTime.get(Calendar.MONTH) + 1, hasDate);
        mDayPicker = iniPicker(R.id.day_picker, 1, initialTime.getActualMaximum(Calendar.DAY_OF_MONTH),
                initialTime.get(Calendar.DAY_OF_MONTH), hasDate);
        mHourPicker = iniPicker(R.id.hour_picker, 0, 23, initialTime.get(Calendar.HOUR_OF_DAY), hasTime);
        mMinutePicker = iniPicker(R.id.minute_picker, 0, 59, initialTime.get(Calendar.MINUTE), hasTime);
        mSecondPicker = iniPicker(R.id.second_picker, 0, 59, initialTime.get(Calendar.SECOND), hasSeconds);
        // The days follow the month: 1 to 28..31.
        NumberPicker.OnValueChangeListener monthChanged = (picker, oldVal, newVal) -> updateDays();
        mYearPicker.setOnValueChangedListener(monthChanged);
        mMonthPicker.setOnValueChangedListener(monthChanged);
    }

    private NumberPicker iniPicker(int id, int min, int max, int value, boolean shown) {
        NumberPicker picker = findViewById(id);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        if (id != R.id.year_picker) {
            picker.setFormatter(v -> DeviceUtil.leftPadding("" + v, '0', 2));
        }
        picker.setVisibility(shown ? View.VISIBLE : View.GONE);
        return picker;
    }

    private void updateDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
        mDayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * The picked time: the asked fields from the pickers, the others from initialtime.
     */
    private Calendar getPickedTime() {
        Calendar time = (Calendar) initialTime.clone();
        if (hasDate) {
            time.set(Calendar.DAY_OF_MONTH, 1);
            time.set(Calendar.YEAR, mYearPicker.getValue());
            time.set(Calendar.MONTH, mMonthPicker.getValue() - 1);
            time.set(Calendar.DAY_OF_MONTH, mDayPicker.getValue());
        }
        if (hasTime) {
            time.set(Calendar.HOUR_OF_DAY, mHourPicker.getValue());
            time.set(Calendar.MINUTE, mMinutePicker.getValue());
            time.set(Calendar.SECOND, hasSeconds ? mSecondPicker.getValue() : 0);
        }
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private String getPickedText(Calendar time) {
        StringBuilder text = new StringBuilder();
        if (hasDate) {
            text.append(time.get(Calendar.YEAR)).append('-').append(two(time.get(Calendar.MONTH) + 1))
                    .append('-').append(two(time.get(Calendar.DAY_OF_MONTH)));
        }
        if (hasTime) {
            if (hasDate) {
                text.append(' ');
            }
            text.append(two(time.get(Calendar.HOUR_OF_DAY))).append(':').append(two(time.get(Calendar.MINUTE)));
            if (hasSeconds) {
                text.append(':').append(two(time.get(Calendar.SECOND)));
            }
        }
        return text.toString();
    }

    private static String two(int value) {
        return DeviceUtil.leftPadding("" + value, '0', 2);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_done) {
            Calendar time = getPickedTime();
            if (mDateChooseListener != null) {
                mDateChooseListener.onUpdata(time.getTimeInMillis());
            }
            if (mDateChooseListener1 != null) {
                mDateChooseListener1.onUpdata(getPickedText(time));
            }
        }
        finish();
    }

    /**
     * Done, cancel and back all end here: the listeners are dropped, so the next caller's picker
     * tells only the listener that caller sets (each caller sets its own after opening it).
     */
    @Override
    public void finish() {
        super.finish();
        mDateChooseListener = null;
        mDateChooseListener1 = null;
    }

    public static void setmDateChooseListener(DateChooseListener listener) {
        mDateChooseListener = listener;
    }

    public static void setmDateChooseListener1(DateChooseListener1 listener) {
        mDateChooseListener1 = listener;
    }

    public interface DateChooseListener {
        void onUpdata(long time);
    }

    public interface DateChooseListener1 {
        void onUpdata(String time);
    }
}
