package com.lanvevan.tracker.views.dialog;

import android.content.Context;

import com.lanvevan.tracker.R;

/**
 * Dialog for picking the drift filter of the track and playback screens, under the caller's
 * title: points reported at or below the chosen speed (km/h) are left out. Done reports the
 * speed, 0 meaning no filter.
 */
public class DriftFilterThresholdDialog extends RefreshTimeIntervalDialog {
    /** The thresholds offered, in km/h; 0 turns the filter off. */
    private static final int[] VALUES = {0, 3, 5, 10, 15, 20};

    public DriftFilterThresholdDialog(Context context, String title) {
        super(context, title, VALUES, R.layout.dialog_drift_filter_threshold, R.id.tv_title);
    }

    @Override
    protected String getLabel(int value) {
        if (value == 0) {
            return getContext().getString(R.string.disable);
        }
        return value + " " + getContext().getString(R.string.kPerH);
    }
}
