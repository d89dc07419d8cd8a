/*
 * Lets the user pick the fuel volume unit through UnitOptionDialog, given this dialog's layout,
 * its three option rows and the codes 1, 2 and 3 in the same order. setUnit marks the current
 * unit, and onDone hands the chosen code to the listener.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;

import com.lanvevan.tracker.R;

/**
 * Dialog for picking the volume unit of fuel. Done reports 1 (litres), 2 (US gallons) or 3 (UK
 * gallons).
 */
public class VolumeUnitDialog extends UnitOptionDialog {
    private VolumeUnitDialogListener mDialogLisTener;

    public VolumeUnitDialog(Context context) {
        // The row ids and the codes line up by position: litre with 1, US gallon with 2, UK gallon
        // with 3. A new unit needs an entry at the same place in both arrays.
        super(context, R.layout.dialog_volumeunit,
                new int[]{R.id.rly_dialog_litre, R.id.rly_dialog_usgallon, R.id.rly_dialog_ukgallon},
                new int[]{1, 2, 3});
    }

    public VolumeUnitDialog setUnit(int unit) {
        selectUnit(unit);
        return this;
    }

    @Override
    protected void onDone(int unit) {
        // With no listener set, the choice is dropped.
        if (mDialogLisTener != null) {
            mDialogLisTener.onClick(unit);
        }
    }

    public void setmDialogLisTener(VolumeUnitDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface VolumeUnitDialogListener {
        void onClick(int unit);
    }
}
