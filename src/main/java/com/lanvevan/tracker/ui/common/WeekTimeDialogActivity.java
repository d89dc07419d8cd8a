/*
 * Shows a week-day and time picker screen and reports the chosen value through a static listener
 * that callers must register with setmDateChooseListener before launching it, because onDestroy
 * clears it. An optional "defaultWeekTimes" extra seeds the four pickers, and each picker's change
 * listener copies its value into a matching field. The done button reads those fields, sends the
 * day index and an "HH:mm:ss" string to the listener, and closes the screen. Cancel closes without
 * calling back.
 */
package com.lanvevan.tracker.ui.common;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.lang.reflect.Field;

public class WeekTimeDialogActivity  extends BaseActivity implements View.OnClickListener{
	private NumberPicker mWeekPicker;
	private NumberPicker mHourDayPicker;
	private NumberPicker mMinuteDayPicker;
	private NumberPicker mSecondDayPicker;

	/**
	 * Day of week as a 0-based picker index, where 0 is Monday and 6 is Sunday.
	 */
	private int mDay;
	private int mHour;
	private int mMinute;
	private int mSecond;
	private TextView okButtonLH;
	private TextView cancelButtonLH;

	/**
	 * Static, so it outlives any one instance; it is reset to null in onDestroy.
	 */
	private static DateWeekChooseListener mDateChooseListener;

	private String[] weeks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_picker_dialog);
		// Expected format is "day:hour:minute:second" with a 1-based day, e.g. "3:08:05:00" gives
		// mDay 2 (Wednesday), mHour 8, mMinute 5, mSecond 0.
		String defaultWeekTimes = getIntent().getStringExtra("defaultWeekTimes");
		if (!ItStringUtil.isEmpty(defaultWeekTimes)){
			String[] times = defaultWeekTimes.split(":");
			// With any other part count, or no extra, every field stays 0, so the pickers open on
			// Monday 00:00:00.
			if (times.length ==4){
				mDay = Integer.parseInt(times[0])-1;
				mHour = Integer.parseInt(times[1]);
				mMinute = Integer.parseInt(times[2]);
				mSecond = Integer.parseInt(times[3]);
			}
		}
		okButtonLH= (TextView) findViewById(R.id.tv_done);
		cancelButtonLH= (TextView) findViewById(R.id.tv_undone);

		okButtonLH.setOnClickListener(this);
		cancelButtonLH.setOnClickListener(this);
		mWeekPicker = (NumberPicker) findViewById(R.id.day_picker);
		setNumberPickerDividerColor(mWeekPicker);
		mHourDayPicker = (NumberPicker) findViewById(R.id.hour_picker);
		mMinuteDayPicker = (NumberPicker) findViewById(R.id.minute_picker);
		setNumberPickerDividerColor(mHourDayPicker);
		mSecondDayPicker = (NumberPicker) findViewById(R.id.second_picker);
		setNumberPickerDividerColor(mSecondDayPicker);
		// Blocking descendant focus keeps the pickers' inner text fields from taking keyboard
		// input, so values change only by scrolling.
		mWeekPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可编辑
		mHourDayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可编辑
		mMinuteDayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可编辑
		mSecondDayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 不可编辑
		mSecondDayPicker.setVisibility(View.VISIBLE);

		// The order here fixes the index mapping: position 0 is Monday and position 6 is Sunday.
		weeks = new String[] {
				getStrByResId(R.string.monday),
				getStrByResId(R.string.tuesday),
				getStrByResId(R.string.wednesday),
				getStrByResId(R.string.thursday),
				getStrByResId(R.string.friday),
				getStrByResId(R.string.saturday),
				getStrByResId(R.string.sunday),
		};

		mWeekPicker.setWrapSelectorWheel(false);
		mWeekPicker.setDisplayedValues(weeks);
		mWeekPicker.setMinValue(0);
		mWeekPicker.setMaxValue(weeks.length - 1);
		// The value is set after the range so that mDay falls inside 0..6.
		mWeekPicker.setValue(mDay);

		mHourDayPicker.setMaxValue(23);
		mHourDayPicker.setMinValue(0);
		mHourDayPicker.setValue(mHour);


		mMinuteDayPicker.setMaxValue(59);
		mMinuteDayPicker.setMinValue(0);
		mMinuteDayPicker.setValue(mMinute);

		mSecondDayPicker.setMaxValue(59);
		mSecondDayPicker.setMinValue(0);
		mSecondDayPicker.setValue(mSecond);
		initListener();
		String title = getIntent().getStringExtra("title");
		if (!ItStringUtil.isEmpty(title)){
			TextView timeTV = (TextView) findViewById(R.id.tv_time);
			timeTV.setText(title);
		}
	}

	/**
	 * Uses reflection to find the private "mSelectionDivider" field and swap in a solid drawable
	 * in the text_black color. If no field has that name, the loop ends and the picker is left
	 * unchanged. Failures are only printed and never thrown.
	 */
	private void setNumberPickerDividerColor(NumberPicker numberPicker) {
		Field[] fields = NumberPicker.class.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals("mSelectionDivider")) {
				field.setAccessible(true);
				try {
					field.set(numberPicker, new ColorDrawable(ContextCompat.getColor(this,R.color.text_black)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

				break;
			}
		}
	}


	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.tv_done) {
			if (null != mDateChooseListener) {
				// Sends the 0-based day index as is and zero-pads each time part to two digits,
				// e.g. hour 8, minute 5, second 0 gives "08:05:00".
				mDateChooseListener.onUpdata(mDay,
						DeviceUtil.leftPadding("" + mHour, '0', 2) +":"+
						DeviceUtil.leftPadding("" + mMinute, '0', 2) +":"+
						DeviceUtil.leftPadding("" + mSecond, '0', 2));
			}
			this.finish();
		} else if (v.getId() == R.id.tv_undone){
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference means each launch needs a fresh registration.
		mDateChooseListener = null;
	}

	/**
	 * 初始化监听
	 */
	private void initListener() {

		mWeekPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				// Only values stored in these fields reach the callback; the pickers themselves
				// are not read when done is pressed.
				mDay = mWeekPicker.getValue();

			}
		});

		mHourDayPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				String tmpStr = String.valueOf(value);
				// Pads single digits for display, e.g. 7 shows as "07".
				if (value < 10) {
					tmpStr = "0" + tmpStr;
				}
				return tmpStr;
			}
		});
		mHourDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				mHour = mHourDayPicker.getValue();

			}
		});


		mMinuteDayPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				String tmpStr = String.valueOf(value);
				if (value < 10) {
					tmpStr = "0" + tmpStr;
				}
				return tmpStr;
			}
		});
		mMinuteDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				mMinute = mMinuteDayPicker.getValue();

			}
		});



		mSecondDayPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				String tmpStr = String.valueOf(value);
				if (value < 10) {
					tmpStr = "0" + tmpStr;
				}
				return tmpStr;
			}
		});
		mSecondDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				mSecond = mSecondDayPicker.getValue();

			}
		});


	}

	public static void setmDateChooseListener(DateWeekChooseListener mDateChooseListener) {
		WeekTimeDialogActivity.mDateChooseListener = mDateChooseListener;
	}

	public interface DateWeekChooseListener {
			void onUpdata(int weektime, String times);
	}
}
