/*
 * Shows the details of one SIM recharge record, which is handed over as the serializable "bean"
 * extra. iniData reads the record and iniView binds it, so iniData has to run first. If
 * rechargeInfo is still null, updateUI does nothing and the layout's default texts stay. updateUI
 * fills the text fields, and updateStatus maps the numeric recharge status to a label, a colour
 * and the failure tip.
 */
package com.lanvevan.tracker.ui.simcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardRechargeDetailEntry;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.DateUtil;

/*
 * sim卡充值记录详情
 */
public class SimCardRechargeDetailActivity extends BaseActivity {
    private final String TAG = "SimCardRechargeDetailActivity";
    private TextView tvSimCard,tvIccid,tvPackageName,tvStatus,tvBeforeRecharge,tvAfterRecharge,tvOrderNumber,tvCreateTime,tvRechargeFail;
    /**
     * Record set by iniData; it stays null when there are no extras.
     */
    private SimCardRechargeDetailEntry.ListBean rechargeInfo=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_recharge_detail);
        ((TextView) findViewById(R.id.tabs_title)).setText(R.string.detail);
        tvSimCard=findViewById(R.id.tv_sim_card);
        tvIccid=findViewById(R.id.tv_sim_iccid);
        tvPackageName=findViewById(R.id.tv_sim_name);
        tvStatus=findViewById(R.id.tv_sim_status);
        tvBeforeRecharge=findViewById(R.id.tv_sim_before_time);
        tvAfterRecharge=findViewById(R.id.tv_sim_after_time);
        tvOrderNumber=findViewById(R.id.tv_sim_order_number);
        tvCreateTime=findViewById(R.id.tv_sim_create_time);
        tvRechargeFail=findViewById(R.id.tv_recharge_fail_tips);
        // The failure tip is hidden first and shown again only by updateStatus, for status 99.
        tvRechargeFail.setVisibility(View.GONE);
        updateUI();
    }
    @Override
    protected void iniData() {
        super.iniData();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The key must match the extra set by the recharge record list screen.
            rechargeInfo = (SimCardRechargeDetailEntry.ListBean) bundle.getSerializable("bean");
        }
    }

    private void updateUI(){
        if(rechargeInfo!=null){
            tvSimCard.setText(rechargeInfo.getMsisdn());
            tvIccid.setText(rechargeInfo.getIccid());
            tvPackageName.setText(rechargeInfo.getPackagename());
            // Expiry times of 0 or less are shown as "-" instead of a date.
            tvBeforeRecharge.setText(rechargeInfo.getBeforeexpiretime()>0? DateUtil.getYMDByLongTime(rechargeInfo.getBeforeexpiretime(),this):"-");
            // The new expiry time is shown only when the status equals
            // SIM_RECHARGE_STATUS.SUCCESS; any other status shows "-".
            if(rechargeInfo.getRechargestatus()==Constants.SIM_RECHARGE_STATUS.SUCCESS){
                tvAfterRecharge.setText(rechargeInfo.getAfterexpiretime()>0? DateUtil.getYMDByLongTime(rechargeInfo.getAfterexpiretime(),this):"-");
            }else{
                tvAfterRecharge.setText("-");
            }
            tvOrderNumber.setText(rechargeInfo.getOrderserialnumber());
            tvCreateTime.setText(DateUtil.getStringTimeByLong(rechargeInfo.getCreatetime(),this));
            updateStatus();
        }
    }
    /**
     * Called only from updateUI after its null check, so rechargeInfo is non-null here.
     */
    private void updateStatus() {
        if (2 == (rechargeInfo.getRechargestatus())) {//2充值中
            tvStatus.setText(R.string.inProcess);
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.waiting));
        } else if (3 == (rechargeInfo.getRechargestatus())) {//3充值成功
            tvStatus.setText(R.string.success);
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.normal));
        } else if (99 == (rechargeInfo.getRechargestatus())) {//99 充值失败
            tvStatus.setText(R.string.fail);
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.fail));
            tvRechargeFail.setVisibility(View.VISIBLE);
        } else if (999 == (rechargeInfo.getRechargestatus())) {
            tvStatus.setText(R.string.simBalanceOptType5);
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.normal));
        } else {
            // Unknown codes show "-" and keep the layout's text colour.
            tvStatus.setText("-");
        }
    }
}
