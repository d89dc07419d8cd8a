package com.lanvevan.tracker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;

/**
 * An image button with its word under the picture: the view's contentDescription, drawn in grey,
 * or in the main colour while the view is selected (a tool that is on). The screens use it where
 * the code finds the button as an ImageView and shows, hides or selects it: the word goes with
 * the button.
 */
public class LabelImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    private int labelHeight;

    public LabelImageView(Context context) {
        this(context, null);
    }

    public LabelImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Room for the word under the picture.
        labelHeight = TextUtils.isEmpty(getContentDescription()) ? 0 : (int) (textSize * 1.3f);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + labelHeight);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = getContentDescription();
        if (labelHeight == 0 || TextUtils.isEmpty(label)) {
            return;
        }
        String text = label.toString();
        paint.setColor(ContextCompat.getColor(getContext(), isSelected() ? R.color.main_color : R.color.gray666));
        // A word wider than the button is drawn smaller.
        paint.setTextSize(textSize);
        float room = getWidth() - 4;
        float width = paint.measureText(text);
        if (width > room && room > 0) {
            paint.setTextSize(textSize * room / width);
        }
        float baseline = getHeight() - getPaddingBottom() + labelHeight - paint.descent() - 1;
        canvas.drawText(text, getWidth() / 2f, baseline, paint);
    }
}
