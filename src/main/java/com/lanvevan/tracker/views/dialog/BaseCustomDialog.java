package com.lanvevan.tracker.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Base of the app's dialogs. A tap outside the window of a dialog that closes on such a tap
 * (cancelable and setCanceledOnTouchOutside(true)) goes through onTouchOutside(), which cancels
 * the dialog; subclasses override it with a super call and then tell their listener.
 */
public class BaseCustomDialog extends Dialog {
    private boolean mCancelable = true;
    private boolean mCanceledOnTouchOutside = false;

    public BaseCustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseCustomDialog(Context context, boolean cancelable,
                               DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mCancelable = cancelable;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        mCancelable = flag;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        // Dialog makes a dialog that closes on an outside tap cancelable too.
        if (cancel) {
            mCancelable = true;
        }
        mCanceledOnTouchOutside = cancel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isShowing() && mCancelable && mCanceledOnTouchOutside && isOutside(event)) {
            // The tap is handled when the finger lifts (or the system reports an outside touch),
            // so one tap closes the dialog once.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                onTouchOutside();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Called on a tap outside the window; cancels the dialog (its OnCancelListener runs).
     */
    protected void onTouchOutside() {
        cancel();
    }

    private boolean isOutside(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        }
        if (getWindow() == null) {
            return false;
        }
        View decorView = getWindow().peekDecorView();
        if (decorView == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(getContext()).getScaledWindowTouchSlop();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }
}
