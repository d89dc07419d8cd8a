/*
 * Shows a centered dialog for choosing a pressure unit among psi, bar and kPa, and passes the
 * chosen code to a listener when confirm is tapped. iniData inflates the layout and labels each
 * row as name(unit) from string resources. It also wires the rows so that a tap selects that row
 * and clears the others, with psi selected by default. setUnit presets a row, and getUnit reads it
 * back as 1 for psi, 2 for bar or 3 for kPa. showDialog sizes and shows the window, and noDismiss
 * controls whether a button tap or an outside touch closes it.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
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

public class PressureUnitDialog extends BaseCustomDialog implements View.OnClickListener{
    private Context context;

    private View dialogView;

    private LinearLayout mContentView;

    private TextView mDoneTv;

    private TextView mUnDoneTv;

    private int mWidth = 0;

    private RelativeLayout rlyPsi;
    private TextView tvPsi;
    private RelativeLayout rlyBar;
    private TextView tvBar;
    private RelativeLayout rlyKpa;
    private TextView tvKpa;

    /**
     * Holds the option rows in the order psi, bar, kPa; the per-row click handler walks this array
     * to keep a single row selected.
     */
    private RelativeLayout [] rlyOptions;

    private PressureUnitDialogListener mDialogLisTener;

    /**
     * no dismiss
     */
    private boolean noDismiss = false;

    /**
     * When false, the confirm button does nothing: there is no listener call and no dismissal,
     * even if noDismiss is false.
     */
    private boolean canChick = true;

    public PressureUnitDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    /**
     * Uses the caller's theme instead of the default dialog style; like every constructor, it ends
     * in iniData so the views are ready for the setters.
     */
    public PressureUnitDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        iniData();
    }

    public PressureUnitDialog(Context context, boolean noDismiss) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        this.noDismiss = noDismiss;
        iniData();
    }

    /**
     * showDialog later calls setCancelable(true), whatever cancelable value is passed here.
     */
    protected PressureUnitDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        iniData();
    }

    public void setNoDismiss(boolean noDismiss) {
        this.noDismiss = noDismiss;
    }

    public void setCanChick(boolean flag) {
        canChick = flag;
    }

    /**
     * Every constructor ends here; it binds all views and reads the window width used later by
     * showDialog.
     */
    void iniData() {
        mWidth = DipUtil.getWindowWidth(context);

        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_pressureunit, null);
        mDoneTv = dialogView.findViewById(R.id.tv_done);
        mUnDoneTv = dialogView.findViewById(R.id.tv_undone);
        mContentView = dialogView.findViewById(R.id.content_view);

        rlyPsi = dialogView.findViewById(R.id.rly_dialog_psi);
        rlyBar = dialogView.findViewById(R.id.rly_dialog_bar);
        rlyKpa = dialogView.findViewById(R.id.rly_dialog_kpa);

        tvPsi = dialogView.findViewById(R.id.tv_title_psi);
        tvBar = dialogView.findViewById(R.id.tv_title_barbar);
        tvKpa = dialogView.findViewById(R.id.tv_title_kpa);

        // Each label is a name string followed by its unit string in parentheses, formatted with
        // the current context's resources.
        tvPsi.setText(String.format("%s(%s)", context.getString(R.string.psi), context.getString(R.string.psiUnit)));
        tvBar.setText(String.format("%s(%s)", context.getString(R.string.bar), context.getString(R.string.barUnit)));
        tvKpa.setText(String.format("%s(%s)", context.getString(R.string.KPa), context.getString(R.string.kpaUnit)));


        rlyOptions = new RelativeLayout[] {rlyPsi, rlyBar, rlyKpa};

        for (int i = 0; i < rlyOptions.length; i++) {
            rlyOptions[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Matches by view id; the tapped row is selected and each other row is
                    // cleared, giving radio-group behaviour.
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

        // Psi is the default row, so an untouched dialog reports 1 from getUnit.
        rlyPsi.setSelected(true);

    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void showDialog() {
        // The dialog width is nine tenths of the window width, e.g. 1080 px gives 972 px.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWidth * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置布局
        setContentView(dialogView, layoutParams);
        // 设置当点击对话框以外区域是否响应取消事件，true取消，false不取消
        setCanceledOnTouchOutside(true);
        // 设置当点击返回键时是否响应，true响应，false不响应
        setCancelable(true);

        show();

        // Outside touches are disabled only after show(), so with noDismiss true an outside tap is
        // ignored while the back key still cancels.
        if (noDismiss) {
            // 制止点击外部使消失
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onClick(View view) {
        int iId = view.getId();
        if (iId == R.id.tv_done) {
            // Returning here also skips the dismissal below, so a blocked confirm keeps the dialog
            // open.
            if (!canChick) {
                return;
            }
            // The listener must be set before confirm is tapped; it receives the code computed by
            // getUnit.
            mDialogLisTener.onClick(getUnit());
        } else if (iId == R.id.tv_undone) {
            dismiss();
        }

        // Runs after either button: with noDismiss false, confirm closes the dialog here, and
        // cancel has already dismissed it in both cases.
        if (!noDismiss) {
            dismiss();
        }
    }

    @Override
    protected void onTouchOutside() {
        super.onTouchOutside();
    }


    public PressureUnitDialog addViewToContentView(View view) {
        mContentView.addView(view);

        return this;
    }


    // 1 = psi, 2 = bar, anything else = kPa
    public PressureUnitDialog setUnit(int unit) {
        // Each branch sets all three rows, so exactly one row is selected afterwards. getUnit
        // reports kPa as 3, which falls into the else branch here, so setUnit(getUnit()) restores
        // the same row.
        if (1 == unit) {
            rlyBar.setSelected(false);
            rlyPsi.setSelected(true);
            rlyKpa.setSelected(false);
        } else if (2 == unit) {
            rlyBar.setSelected(true);
            rlyPsi.setSelected(false);
            rlyKpa.setSelected(false);
        } else {
            rlyBar.setSelected(false);
            rlyPsi.setSelected(false);
            rlyKpa.setSelected(true);
        }

        return this;
    }


    /**
     * Bar is checked before kPa, with psi as the fallback; for example, after setUnit(7) the kPa
     * row is selected and this returns 3.
     */
    private int getUnit() {
        if (rlyBar.isSelected()) return 2;
        if (rlyKpa.isSelected()) return 3;
        return 1;
    }

    public PressureUnitDialog addTextViewToContentView(String tip) {

        TextView tv = new TextView(context);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        tv.setText(tip);

        mContentView.addView(tv);

        // The params are read after addView because the LinearLayout assigns them at that point;
        // the top margin is 10 dp converted to pixels.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
        layoutParams.topMargin = DipUtil.dip2px(context, 10);

        return this;
    }

    public PressureUnitDialog setRightBtnText(String rightBtnText) {

        mDoneTv.setText(ItStringUtil.safeToString(rightBtnText));

        return this;
    }

    public TextView getmDoneTv() {
        return mDoneTv;
    }

    public PressureUnitDialog setLeftBtn(String leftBtnText) {

        mUnDoneTv.setText(ItStringUtil.safeToString(leftBtnText));

        return this;
    }

    public PressureUnitDialog setLeftBtnGone() {
        mUnDoneTv.setVisibility(View.GONE);

        return this;
    }

    public void setmDialogLisTener(PressureUnitDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    /**
     * Confirm callback; unit is 1 for psi, 2 for bar or 3 for kPa, as computed by getUnit.
     */
    public interface PressureUnitDialogListener {
         void onClick(int unit);
    }
}
