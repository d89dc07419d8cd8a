/*
 * Gives UnitOptionDialog the Celsius and Fahrenheit rows with units 1 and 2. After the base
 * constructor has inflated the layout and selected Celsius, it fills the two row titles from
 * string resources. onDone forwards the chosen unit to the listener when one is set.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.widget.TextView;

import com.lanvevan.tracker.R;

/**
 * Dialog for picking the temperature unit. Done reports 1 (Celsius) or 2 (Fahrenheit).
 */
public class TemperatureUnitDialog extends UnitOptionDialog {
    private TemperatureUnitDialogListener mDialogLisTener;

    public TemperatureUnitDialog(Context context) {
        // dialogView can be used only after this call returns, because the base constructor
        // inflates it.
        super(context, R.layout.dialog_temperatureunit,
                new int[]{R.id.rly_dialog_celsius, R.id.rly_dialog_fahrenheit}, new int[]{1, 2});
        // Each row reads "name(unit)", e.g. "Celsius(°C)".
        ((TextView) dialogView.findViewById(R.id.tv_title_C)).setText(String.format("%s(%s)",
                context.getString(R.string.celsius), context.getString(R.string.celsiusUnit)));
        ((TextView) dialogView.findViewById(R.id.tv_title_F)).setText(String.format("%s(%s)",
                context.getString(R.string.fahrenheit), context.getString(R.string.fahrenheitUnit)));
    }

    public TemperatureUnitDialog setUnit(int unit) {
        // A unit other than 1 or 2 selects the Celsius row.
        selectUnit(unit);
        return this;
    }

    @Override
    protected void onDone(int unit) {
        if (mDialogLisTener != null) {
            mDialogLisTener.onClick(unit);
        }
    }

    public void setmDialogLisTener(TemperatureUnitDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface TemperatureUnitDialogListener {
        void onClick(int unit);
    }
}
