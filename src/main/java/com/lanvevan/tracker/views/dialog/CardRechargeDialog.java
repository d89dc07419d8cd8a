package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * Picks the recharge card a recharge uses: the annual card (Constants.CardType.rechargeOneYear,
 * 2) or the lifelong card (rechargeLifelong, 3). The current type is checked; tapping a row tells
 * the listener its type and closes the dialog.
 */
public class CardRechargeDialog extends BaseCustomDialog implements View.OnClickListener {
    private final Context context;
    private View dialogView;
    private View rlyAnnual, rlyLifelong;
    private CustomerTypeDialogListener mDialogLisTener;

    public CardRechargeDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_recharge_cardtype, null);
        rlyAnnual = dialogView.findViewById(R.id.rly_annualcard);
        rlyLifelong = dialogView.findViewById(R.id.rly_lifelongcard);
        rlyAnnual.setOnClickListener(this);
        rlyLifelong.setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        setCardType(Constants.CardType.rechargeOneYear);
    }

    /** Checks the row of this card type; any type but lifelong checks the annual card. */
    public void setCardType(int cardType) {
        boolean lifelong = cardType == Constants.CardType.rechargeLifelong;
        rlyAnnual.setSelected(!lifelong);
        rlyLifelong.setSelected(lifelong);
    }

    public void setmDialogLisTener(CustomerTypeDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public void showDialog() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(DipUtil.getWindowWidth(context) * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View v) {
        int type = v.getId() == R.id.rly_lifelongcard ? Constants.CardType.rechargeLifelong
                : Constants.CardType.rechargeOneYear;
        setCardType(type);
        if (mDialogLisTener != null) {
            mDialogLisTener.onClick(type);
        }
        dismiss();
    }

    public interface CustomerTypeDialogListener {
        void onClick(int type);
    }
}
