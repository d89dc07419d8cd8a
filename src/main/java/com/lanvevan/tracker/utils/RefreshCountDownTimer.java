/*
 * Shows a countdown on a TextView: the constructor makes it visible and keeps the total duration,
 * and each tick writes the remaining seconds into a format string resource, or a fixed resource
 * text when the duration is under 2000 ms.
 */
package com.lanvevan.tracker.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.lanvevan.tracker.R;

public class RefreshCountDownTimer extends CountDownTimer {
    private TextView tv;
    private Context context;
    private long refreshInterval;

    public RefreshCountDownTimer(Context ctx, TextView view,long startTime, long interval) {
        super(startTime, interval);
        tv = view;
        context = ctx;
        tv.setVisibility(View.VISIBLE);
        // Holds the total countdown length, not the tick interval, so the two-second check tests
        // the whole duration.
        refreshInterval = startTime;
        // an interval under two seconds shows the "refresh closed" text instead of a countdown
        if ((refreshInterval < 2000) && (null != context)) {
            tv.setText(context.getResources().getString(R.string.refreshclosed));
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (null != context) {
            if (refreshInterval < 2000) {
                tv.setText(context.getResources().getString(R.string.refreshclosed));
            } else {
                // Integer division truncates, so 4999 ms remaining shows 4.
                int seconds = (int)(millisUntilFinished/1000);
                tv.setText(String.format(context.getResources().getString(
                        R.string.refreshtimer), "" + seconds));
            }
        }

    }
}
