/*
 * Gives UnitOptionDialog the layout, the kilometre and mile row ids and the units 1 and 2, so the
 * base class handles row selection, sizing, done and cancel. This class adds only a listener,
 * which onDone forwards the chosen unit to.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;

import com.lanvevan.tracker.R;

/**
 * Dialog for picking the mileage unit, which distances and speeds follow. Done reports 1
 * (kilometres) or 2 (miles).
 */
public class MileageUnitDialog extends UnitOptionDialog {
    private MileageUnitDialogListener mDialogLisTener;

    public MileageUnitDialog(Context context) {
        super(context, R.layout.dialog_mileageunit, new int[]{R.id.rly_dialog_km, R.id.rly_dialog_mile},
                new int[]{1, 2});
    }

    public MileageUnitDialog setUnit(int unit) {
        // A unit other than 1 or 2 selects the kilometre row.
        selectUnit(unit);
        return this;
    }

    @Override
    protected void onDone(int unit) {
        if (mDialogLisTener != null) {
            mDialogLisTener.onClick(unit);
        }
    }

    public void setmDialogLisTener(MileageUnitDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface MileageUnitDialogListener {
        void onClick(int unit);
    }
}
