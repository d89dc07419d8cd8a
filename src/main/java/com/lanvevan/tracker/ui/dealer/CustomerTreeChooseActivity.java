package com.lanvevan.tracker.ui.dealer;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.ui.customer.CustomerTreeActivity;

import java.util.HashMap;

/**
 * Picks the target customer of a dealer or SIM-card operation from the customer tree, which it
 * walks as CustomerTreeActivity does, from the customer in the extra "bean" down; the customers
 * below one come from subCustomerList2, of the tree in the optional int extra "treetype". Tapping
 * the header or a row picks that customer: it goes to GpsApplication.setChoosedCustomer, which
 * the opening screen reads in onResume, and the tree closes.
 */
public class CustomerTreeChooseActivity extends CustomerTreeActivity {
    private int mTreeType;

    @Override
    protected void iniData() {
        super.iniData();
        mTreeType = getIntent().getIntExtra("treetype", 0);
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_choose_customertree;
    }

    @Override
    protected int titleId() {
        return R.string.selectCustomer;
    }

    @Override
    protected String subCustomersUrl() {
        return Constants.Urls.urlSubCustomer2;
    }

    @Override
    protected HashMap<String, String> subCustomersParams(HashMap<String, String> params) {
        if (mTreeType > 0) {
            params.put("treetype", String.valueOf(mTreeType));
        }
        return params;
    }

    @Override
    protected void pickCustomer(SubCustomerEntry.RecordBean bean) {
        GpsApplication.getInstance().setChoosedCustomer(bean.getCustomerid(), bean.getName());
        finish();
    }
}
