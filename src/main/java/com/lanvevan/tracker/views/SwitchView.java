package com.lanvevan.tracker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * An on/off switch: a rounded track with a white thumb, in the main colour with the thumb on the
 * right when open, grey with the thumb on the left when closed. A tap does not switch it by
 * itself: it tells the listener (toggleToOn when closed, toggleToOff when open), which switches
 * it with toggleSwitch once the change is accepted; without a listener a tap switches it.
 * setOpened sets the state without telling the listener.
 */
public class SwitchView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean opened;
    private OnStateChangedListener mOnStateChangedListener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(DipUtil.dip2px(getContext(), 50), widthMeasureSpec),
                resolveSize(DipUtil.dip2px(getContext(), 30), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        paint.setColor(ContextCompat.getColor(getContext(), opened ? R.color.main_color : R.color.grayccc));
        canvas.drawRoundRect(track, height / 2, height / 2, paint);
        float radius = height / 2 - DipUtil.dip2px(getContext(), 2);
        float cx = opened ? track.right - height / 2 : track.left + height / 2;
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        canvas.drawCircle(cx, track.centerY(), radius, paint);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mOnStateChangedListener == null) {
            toggleSwitch(!opened);
        } else if (opened) {
            mOnStateChangedListener.toggleToOff(this);
        } else {
            mOnStateChangedListener.toggleToOn(this);
        }
        return true;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        setSelected(opened);
        invalidate();
    }

    /**
     * Switches to the state, as a tap the listener accepted does.
     */
    public void toggleSwitch(boolean open) {
        setOpened(open);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }
}
