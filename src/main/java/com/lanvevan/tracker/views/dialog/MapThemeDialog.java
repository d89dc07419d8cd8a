/*
 * Shows a centered dialog with three theme rows and reports the chosen row to a listener as 0, 1
 * or 2 when the confirm button is tapped. iniData inflates the layout and wires the rows so that a
 * tap selects that row and clears the others. setSelected presets a row, and getSelected reads it
 * back using the same numbering. showDialog must be called to size and display the window. The
 * noDismiss flag decides whether a button tap or an outside touch closes the dialog.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

public class MapThemeDialog extends BaseCustomDialog implements View.OnClickListener{
    private Context context;

    private View dialogView;

    private LinearLayout mContentView;

    private TextView mDoneTv;

    private TextView mUnDoneTv;

    private int mWidth = 0;

    private RelativeLayout rlyDevice;
    private RelativeLayout rlyLight;
    private RelativeLayout rlyDark;

    /**
     * Holds the option rows in index order device, light, dark; the per-row click handler walks
     * this array so that only the tapped row stays selected.
     */
    private RelativeLayout [] rlyOptions;

    private mapThemeDialogListener mDialogLisTener;

    /**
     * no dismiss
     */
    private boolean noDismiss = false;

    /**
     * When false, the confirm button does nothing: there is no listener call and no dismissal,
     * even if noDismiss is false.
     */
    private boolean canChick = true;

    public MapThemeDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    public MapThemeDialog(Context context, boolean noDismiss) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        this.noDismiss = noDismiss;
        iniData();
    }
    
    public void setNoDismiss(boolean noDismiss) {
        this.noDismiss = noDismiss;
    }
    
    public void setCanChick(boolean flag) {
        canChick = flag;
    }

    /**
     * Every constructor ends here, so all view fields are bound before any setter runs; the window
     * width read here later sizes the dialog in showDialog.
     */
    void iniData() {
        mWidth = DipUtil.getWindowWidth(context);

        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_map_theme, null);
        mDoneTv = dialogView.findViewById(R.id.tv_done);
        mUnDoneTv = dialogView.findViewById(R.id.tv_undone);
        mContentView = dialogView.findViewById(R.id.content_view);

        rlyDevice = dialogView.findViewById(R.id.rly_same_device);
        rlyLight = dialogView.findViewById(R.id.rly_light_theme);
        rlyDark = dialogView.findViewById(R.id.rly_dark_theme);

        rlyOptions = new RelativeLayout[] {rlyDevice, rlyLight, rlyDark};

        for (int i = 0; i < rlyOptions.length; i++) {
            rlyOptions[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Compares view ids rather than references; the tapped row is selected and
                    // every other row is cleared, so the rows behave like a radio group.
                    for (int i = 0; i < rlyOptions.length; i++) {
                        if (view.getId() == rlyOptions[i].getId()) {
                            view.setSelected(true);
                        } else {
                            rlyOptions[i].setSelected(false);
                        }
                    }
                }
            });
        }

        mDoneTv.setOnClickListener(this);
        mUnDoneTv.setOnClickListener(this);

        getWindow().setGravity(Gravity.CENTER);

        // The device row is the default until setSelected is called, so an untouched dialog
        // reports 0 from getSelected.
        rlyDevice.setSelected(true);

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // The dialog width is nine tenths of the window width, e.g. 1080 px gives 972 px, and the
        // height follows the content.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWidth * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置布局
        setContentView(dialogView, layoutParams);
        // 设置当点击对话框以外区域是否响应取消事件，true取消，false不取消
        setCanceledOnTouchOutside(true);
        // 设置当点击返回键时是否响应，true响应，false不响应
        setCancelable(true);

        show();

        // Outside touches are disabled only after show(), so with noDismiss true an outside tap
        // does nothing, while the back key still cancels because cancelable stays true.
        if (noDismiss) {
            // 制止点击外部使消失
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View view) {
        int iId = view.getId();
        if (iId == R.id.tv_done) {
            // Returning here also skips the dismissal below, so a blocked confirm leaves the
            // dialog open.
            if (!canChick) {
                return;
            }
            // The listener receives the index from getSelected, so it must be set through
            // setmDialogLisTener before confirm is tapped.
            mDialogLisTener.onClick(getSelected());
        } else if (iId == R.id.tv_undone) {
            dismiss();
        }

        // Runs after either button: with noDismiss false, confirm closes the dialog here; the
        // cancel branch has already dismissed it in both cases.
        if (!noDismiss) {
            dismiss();
        }
    }

    @Override
    protected void onTouchOutside() {
        super.onTouchOutside();
    }

    /**
     * Dark is checked first, then light, with device as the fallback; this mirrors setSelected, so
     * setSelected(2) followed by getSelected() yields 2.
     */
    private int getSelected() {
        if (rlyDark.isSelected()) return 2;
        if (rlyLight.isSelected()) return 1;
        return 0;
    }

    /**
     * Clears all three rows first so that only one ends up selected; any value other than 1 or 2,
     * e.g. 5 or -1, selects the device row, which later reads back as 0. Returns this for
     * chaining.
     */
    public MapThemeDialog setSelected(int theme) {
        rlyDark.setSelected(false);
        rlyLight.setSelected(false);
        rlyDevice.setSelected(false);

        if (2 == theme) {
            rlyDark.setSelected(true);
        } else if (1 == theme) {
            rlyLight.setSelected(true);
        } else {
            rlyDevice.setSelected(true);
        }

        return this;
    }

    public MapThemeDialog addViewToContentView(View view) {
        mContentView.addView(view);

        return this;
    }

    public MapThemeDialog addTextViewToContentView(String tip) {

        TextView tv = new TextView(context);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        tv.setText(tip);

        mContentView.addView(tv);

        // The layout params are read after addView because the LinearLayout assigns them at that
        // point; the top margin is 10 dp converted to pixels by DipUtil.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
        layoutParams.topMargin = DipUtil.dip2px(context, 10);

        return this;
    }

    public MapThemeDialog setRightBtnText(String rightBtnText) {

        mDoneTv.setText(ItStringUtil.safeToString(rightBtnText));

        return this;
    }

    public TextView getmDoneTv() {
        return mDoneTv;
    }

    public MapThemeDialog setLeftBtn(String leftBtnText) {

        mUnDoneTv.setText(ItStringUtil.safeToString(leftBtnText));

        return this;
    }

    public MapThemeDialog setLeftBtnGone() {
        mUnDoneTv.setVisibility(View.GONE);

        return this;
    }

    public void setmDialogLisTener(mapThemeDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    /**
     * Callback for the confirm button; selectedIdx is 0 for the device row, 1 for light and 2 for
     * dark.
     */
    public interface mapThemeDialogListener{
        abstract void onClick(int selectedIdx);
    }
}
