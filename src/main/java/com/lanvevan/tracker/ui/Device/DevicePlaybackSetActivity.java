/*
 * Lets the user pick two playback options from fixed lists, and saves each pick on the phone at
 * once. Each row opens a single-choice dialog built from its array, with the stored value checked.
 * A choice writes the value, redraws both texts through showValues and closes the dialog. The stop
 * time is kept in mShareData under ParkingMarkerTime, while the drift filter goes through
 * SettingsUtil's getter and setter.
 */
package com.lanvevan.tracker.ui.Device;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.SettingsUtil;

/**
 * The playback settings, kept on the phone: how long a device must stand still before the
 * playback marks a stop ("ParkingMarkerTime", seconds, 180 by default), and the drift filter
 * (points up to this speed between the ends of a route are left out; 0 turns it off).
 */
public class DevicePlaybackSetActivity extends BaseActivity implements View.OnClickListener {
    /** Choices of the stop time, in seconds. */
    static final int[] PARKING_TIMES = {60, 180, 300, 600, 1800, 3600};
    /** Choices of the drift filter, in km/h. */
    static final int[] DRIFT_THRESHOLDS = {0, 5, 10, 20};

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_playback_set);
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.playbackSettings));
        findViewById(R.id.rly_parking_time).setOnClickListener(this);
        findViewById(R.id.rly_drift_filter).setOnClickListener(this);
        showValues();
    }

    /**
     * Read fresh on each call, so the texts and the checked row follow the latest saved choice.
     * The default comes from Constants.Config.ParkingDefaultTime.
     */
    private int getParkingTime() {
        return mShareData.getInt("ParkingMarkerTime", Constants.Config.ParkingDefaultTime);
    }

    /**
     * Seconds are turned into milliseconds for DateUtil; for example, 300 s becomes 300000 ms.
     */
    private void showValues() {
        ((TextView) findViewById(R.id.tv_parking_time)).setText(DateUtil.getTimeDescription(getParkingTime() * 1000L, this));
        ((TextView) findViewById(R.id.tv_drift_filter)).setText(driftText(SettingsUtil.getDriftFilterThreshold(mShareData)));
    }

    private String driftText(int threshold) {
        // A threshold of 0 or less shows the off text. Any other value, such as 10, is shown as a
        // speed with its unit through CalculateUtil.
        return threshold <= 0 ? getStrByResId(R.string.off) : CalculateUtil.getSpeedDisplayWithUnit(this, threshold, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rly_parking_time) {
            String[] names = new String[PARKING_TIMES.length];
            // -1 leaves no row checked, which happens when the stored value is not among the
            // choices.
            int checked = -1;
            for (int i = 0; i < names.length; i++) {
                // The 1000L makes the product a long; 3600 s gives 3600000 ms.
                names[i] = DateUtil.getTimeDescription(PARKING_TIMES[i] * 1000L, this);
                if (PARKING_TIMES[i] == getParkingTime()) checked = i;
            }
            new AlertDialog.Builder(this).setTitle(getStrByResId(R.string.parkingMarkerTime))
                    .setSingleChoiceItems(names, checked, (dialog, which) -> {
                        // which is the tapped index, so the stored value is one of PARKING_TIMES
                        // after any choice here.
                        mShareData.setInt("ParkingMarkerTime", PARKING_TIMES[which]);
                        showValues();
                        dialog.dismiss();
                    }).show();
        } else if (v.getId() == R.id.rly_drift_filter) {
            String[] names = new String[DRIFT_THRESHOLDS.length];
            // As for the stop time, -1 checks no row when the stored threshold is not in
            // DRIFT_THRESHOLDS.
            int checked = -1;
            for (int i = 0; i < names.length; i++) {
                names[i] = driftText(DRIFT_THRESHOLDS[i]);
                if (DRIFT_THRESHOLDS[i] == SettingsUtil.getDriftFilterThreshold(mShareData)) checked = i;
            }
            new AlertDialog.Builder(this).setTitle(getStrByResId(R.string.driftFilter))
                    .setSingleChoiceItems(names, checked, (dialog, which) -> {
                        SettingsUtil.setDriftFilterThreshold(mShareData, DRIFT_THRESHOLDS[which]);
                        showValues();
                        dialog.dismiss();
                    }).show();
        }
    }
}
