package com.lanvevan.tracker.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanvevan.tracker.R;

/**
 * An on/off switch: a rounded track with a round knob, coloured primaryColor while on. A tap does
 * not move it by itself: it asks the listener (toggleToOn / toggleToOff), which moves it with
 * toggleSwitch (animated) or setOpened once the change is accepted. Without a listener a tap just
 * moves it. Attributes: isOpened, primaryColor, primaryColorDark (the knob's rim while on),
 * hasShadow (a shadow under the knob).
 */
public class SwitchView extends View {
    private static final int OFF_TRACK_COLOR = 0xFFE0E0E0;
    private static final int KNOB_COLOR = Color.WHITE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean opened;
    private boolean hasShadow;
    private int primaryColor;
    private int primaryColorDark;
    /** 0 = knob at the left (off) ... 1 = at the right (on). */
    private float knobFraction;
    private ValueAnimator animator;
    private OnStateChangedListener listener;

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchView);
        primaryColor = a.getColor(R.styleable.SwitchView_primaryColor, 0xFF4CD964);
        primaryColorDark = a.getColor(R.styleable.SwitchView_primaryColorDark, 0xFF3AAB4F);
        hasShadow = a.getBoolean(R.styleable.SwitchView_hasShadow, true);
        opened = a.getBoolean(R.styleable.SwitchView_isOpened, false);
        a.recycle();
        knobFraction = opened ? 1f : 0f;
        setClickable(true);
        if (hasShadow) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    toggleSwitch(!opened);
                } else if (opened) {
                    listener.toggleToOff(SwitchView.this);
                } else {
                    listener.toggleToOn(SwitchView.this);
                }
            }
        });
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /** Moves the switch at once. */
    public void setOpened(boolean isOpened) {
        if (animator != null) {
            animator.cancel();
        }
        opened = isOpened;
        knobFraction = isOpened ? 1f : 0f;
        setContentDescription(getContext().getString(isOpened ? R.string.on : R.string.off));
        invalidate();
    }

    /** Moves the switch with a short slide of the knob. */
    public void toggleSwitch(boolean isOpened) {
        float from = knobFraction;
        setOpened(isOpened);
        animator = ValueAnimator.ofFloat(from, isOpened ? 1f : 0f).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                knobFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (52 * density), widthMeasureSpec);
        int height = resolveSize((int) (32 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 2 * getResources().getDisplayMetrics().density;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft(), top = getPaddingTop();
        float radius = h / 2;
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(OFF_TRACK_COLOR, primaryColor, knobFraction));
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float knobRadius = radius - pad;
        float cx = left + radius + (w - 2 * radius) * knobFraction;
        float cy = top + radius;
        paint.setColor(KNOB_COLOR);
        if (hasShadow) {
            paint.setShadowLayer(pad, 0, pad / 2, 0x55000000);
        }
        canvas.drawCircle(cx, cy, knobRadius, paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(pad / 2);
        paint.setColor(blend(0xFFBDBDBD, primaryColorDark, knobFraction));
        canvas.drawCircle(cx, cy, knobRadius, paint);
    }

    private static int blend(int from, int to, float fraction) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
