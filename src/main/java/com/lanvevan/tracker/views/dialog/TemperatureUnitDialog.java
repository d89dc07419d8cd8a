package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * Dialog for picking the temperature unit. Done reports 1 (Celsius) or 2 (Fahrenheit).
 */
public class TemperatureUnitDialog extends BaseCustomDialog implements View.OnClickListener {
    private Context context;
    private View dialogView;
    private TextView mDoneTv, mUnDoneTv;
    private int mWidth = 0;
    private RelativeLayout rlyCelsius;
    private RelativeLayout rlyFahrenheit;

    private RelativeLayout[] rlyOptions;
    /** The unit of each row: 1 Celsius, 2 Fahrenheit. */
    private static final int[] VALUES = {1, 2};

    private TemperatureUnitDialogListener mDialogLisTener;

    public TemperatureUnitDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_temperatureunit, null);
        mDoneTv = dialogView.findViewById(R.id.tv_done);
        mUnDoneTv = dialogView.findViewById(R.id.tv_undone);
        rlyCelsius = dialogView.findViewById(R.id.rly_dialog_celsius);
        rlyFahrenheit = dialogView.findViewById(R.id.rly_dialog_fahrenheit);
        // Each row reads "name(unit)", e.g. "Celsius(°C)".
        ((TextView) dialogView.findViewById(R.id.tv_title_C)).setText(String.format("%s(%s)",
                context.getString(R.string.celsius), context.getString(R.string.celsiusUnit)));
        ((TextView) dialogView.findViewById(R.id.tv_title_F)).setText(String.format("%s(%s)",
                context.getString(R.string.fahrenheit), context.getString(R.string.fahrenheitUnit)));

        rlyOptions = new RelativeLayout[]{rlyCelsius, rlyFahrenheit};
        for (RelativeLayout option : rlyOptions) {
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped row is selected and every other row cleared.
                    for (RelativeLayout other : rlyOptions) {
                        other.setSelected(other == view);
                    }
                }
            });
        }
        mDoneTv.setOnClickListener(this);
        mUnDoneTv.setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        setUnit(VALUES[0]);
    }

    public void showDialog() {
        // 90% of the window width.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWidth * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_done && mDialogLisTener != null) {
            mDialogLisTener.onClick(getUnit());
        }
        dismiss();
    }

    /**
     * Selects the row of the unit; an unknown unit selects the first row.
     */
    public TemperatureUnitDialog setUnit(int unit) {
        int index = 0;
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i] == unit) {
                index = i;
            }
        }
        for (int i = 0; i < rlyOptions.length; i++) {
            rlyOptions[i].setSelected(i == index);
        }
        return this;
    }

    private int getUnit() {
        for (int i = 0; i < rlyOptions.length; i++) {
            if (rlyOptions[i].isSelected()) {
                return VALUES[i];
            }
        }
        return VALUES[0];
    }

    public void setmDialogLisTener(TemperatureUnitDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface TemperatureUnitDialogListener {
        void onClick(int unit);
    }
}
