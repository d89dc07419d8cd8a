/*
 * Shows a row of round colour swatches built from COLORS, plus done and cancel buttons. A tap on a
 * swatch goes through onClick to setColor, which records the colour and rings the matching swatch.
 * Done passes the recorded colour to the listener and closes the dialog; cancel only closes it.
 * The constructor builds everything and selects the first colour; showDialog sets the width and
 * shows it.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * Picks the colour a customer geofence is drawn in, from the platform's colours ("#RRGGBB"). A
 * tap on a colour selects it; done tells the listener the selected one.
 */
public class CustomerEfenceDialog extends BaseCustomDialog implements View.OnClickListener {
    /**
     * The colours offered, in the order shown.
     */
    public static final String[] COLORS = {"#1E88E5", "#43A047", "#FB8C00", "#E53935", "#8E24AA"};

    private final View dialogView;
    private final int mWidth;
    private final View[] colorViews;
    /**
     * Starts as the first colour; the constructor's setColor call sets it again and also draws the
     * ring.
     */
    private String mColor = COLORS[0];
    private CustomDialogLisTener mDialogLisTener;

    public CustomerEfenceDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        // Window width in pixels; showDialog makes the dialog four fifths of it, e.g. 1080 gives
        // 864.
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_customer_efence, null);
        LinearLayout colorsLly = dialogView.findViewById(R.id.lly_colors);
        colorViews = new View[COLORS.length];
        // Each swatch is a 36 dp square with size/6 on each side, e.g. 108 px gives 18 px margins.
        int size = DipUtil.dip2px(context, 36);
        for (int i = 0; i < COLORS.length; i++) {
            View swatch = new View(context);
            GradientDrawable normal = new GradientDrawable();
            normal.setShape(GradientDrawable.OVAL);
            normal.setColor(Color.parseColor(COLORS[i]));
            swatch.setBackground(normal);
            // The tag carries the colour string: onClick uses a String tag to recognise a swatch,
            // and setColor matches against it.
            swatch.setTag(COLORS[i]);
            swatch.setContentDescription(COLORS[i]);
            swatch.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 6, 0, size / 6, 0);
            colorsLly.addView(swatch, params);
            colorViews[i] = swatch;
        }
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        // Must run after colorViews is filled, since it strokes every swatch's drawable.
        setColor(COLORS[0]);
    }

    /**
     * Selects the colour (case ignored); one not offered selects none, and done then keeps it.
     */
    public CustomerEfenceDialog setColor(String color) {
        mColor = color;
        // A 3 dp ring marks the selected swatch; stroke width 0 removes it, so one pass redraws
        // every swatch.
        int ring = DipUtil.dip2px(getContext(), 3);
        for (View swatch : colorViews) {
            boolean selected = ((String) swatch.getTag()).equalsIgnoreCase(color);
            swatch.setSelected(selected);
            ((GradientDrawable) swatch.getBackground()).setStroke(selected ? ring : 0, Color.BLACK);
        }
        return this;
    }

    public void showDialog() {
        setContentView(dialogView, new ViewGroup.LayoutParams(mWidth * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View view) {
        // Swatches are recognised by their String tag before the button ids are checked.
        if (view.getTag() instanceof String) {
            setColor((String) view.getTag());
        } else if (view.getId() == R.id.tv_done) {
            if (mDialogLisTener != null) {
                // The listener runs before dismiss; without one, done only closes the dialog.
                mDialogLisTener.onClick(mColor);
            }
            dismiss();
        } else if (view.getId() == R.id.tv_undone) {
            dismiss();
        }
    }

    public CustomerEfenceDialog setmDialogLisTener(CustomDialogLisTener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
        return this;
    }

    public interface CustomDialogLisTener {
        void onClick(String color);
    }
}
