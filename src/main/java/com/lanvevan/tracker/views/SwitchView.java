package com.lanvevan.tracker.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lanvevan.tracker.R;

/**
 * An on/off switch: a rounded track, filled with the primary colour while on and grey while off,
 * and a white knob at the right (on) or the left (off).
 * <p>
 * A tap does not change the state by itself when a listener is set: it asks the listener
 * (toggleToOn from off, toggleToOff from on), and the listener decides with
 * {@link #toggleSwitch(boolean)}, so a screen can turn a switch back when its request fails.
 * Without a listener a tap just flips it. {@link #setOpened(boolean)} shows a stored state
 * without telling the listener.
 */
public class SwitchView extends View {

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean opened;
    private boolean hasShadow;
    private int primaryColor;
    private int primaryColorDark;
    private final int offColor;
    private final int offBorderColor;
    private OnStateChangedListener listener;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchView);
        primaryColor = a.getColor(R.styleable.SwitchView_primaryColor, ContextCompat.getColor(context, R.color.main_color));
        primaryColorDark = a.getColor(R.styleable.SwitchView_primaryColorDark, ContextCompat.getColor(context, R.color.main_color_dark));
        opened = a.getBoolean(R.styleable.SwitchView_isOpened, false);
        hasShadow = a.getBoolean(R.styleable.SwitchView_hasShadow, true);
        a.recycle();
        offColor = ContextCompat.getColor(context, R.color.grayddd);
        offBorderColor = ContextCompat.getColor(context, R.color.graybbb);
        setClickable(true);
        setFocusable(true);
        updateStateDescription();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Shows the state without asking the listener.
     */
    public void setOpened(boolean opened) {
        this.opened = opened;
        updateStateDescription();
        invalidate();
    }

    /**
     * Turns the switch to the state a listener decided on.
     */
    public void toggleSwitch(boolean open) {
        setOpened(open);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener == null) {
            toggleSwitch(!opened);
        } else if (opened) {
            listener.toggleToOff(this);
        } else {
            listener.toggleToOn(this);
        }
        return true;
    }

    private void updateStateDescription() {
        setSelected(opened);
        ViewCompat.setStateDescription(this, getContext().getString(opened ? R.string.switchOn : R.string.switchOff));
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return Switch.class.getName();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        float radius = height / 2;
        float border = Math.max(1, density);

        rect.set(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(opened ? primaryColor : offColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(opened ? primaryColorDark : offBorderColor);
        rect.inset(border / 2, border / 2);
        canvas.drawRoundRect(rect, radius, radius, paint);

        float knobRadius = radius - 2 * border;
        float cx = opened ? right - radius : left + radius;
        float cy = top + radius;
        paint.setStyle(Paint.Style.FILL);
        if (hasShadow) {
            paint.setColor(Color.argb(48, 0, 0, 0));
            canvas.drawCircle(cx, cy + border, knobRadius, paint);
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, knobRadius, paint);
    }
}
