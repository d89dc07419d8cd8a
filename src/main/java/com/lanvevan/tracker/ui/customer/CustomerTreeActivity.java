package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.SubCustomerAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.dealer.DealerDeviceListActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The customer tree, from the customer in the extra "bean" (SubCustomerEntry.RecordBean) down:
 * the customer shown, the path to it from that root, and the customers directly below it
 * (subCustomerList). A row's arrow opens the customers below that row; back goes up one level.
 * Tapping the header or a row picks that customer: without an "action" extra the home tabs then
 * show its devices; with "gotoViewSubCustomer" (the dealer device list's tree) a dealer device
 * list of it opens; with another ("chooseSubCustomer", the SIM home's tree) the pick goes to
 * GpsApplication.setChoosedCustomer, which the opening screen reads in onResume.
 */
public class CustomerTreeActivity extends BaseActivity {
    private String mAction;
    /** The root first, the customer shown last. */
    private final ArrayList<SubCustomerEntry.RecordBean> mPath = new ArrayList<>();
    private final ArrayList<SubCustomerEntry.RecordBean> mSubCustomers = new ArrayList<>();
    private SubCustomerAdapter mAdapter;
    private TextView mNameTv;
    private TextView mPathTv;
    private View mEmptyView;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(layoutId());
        mAction = getIntent().getStringExtra("action");
        mPath.add((SubCustomerEntry.RecordBean) getIntent().getSerializableExtra("bean"));
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(titleId()));
        mNameTv = (TextView) findViewById(R.id.tv_customername);
        mPathTv = (TextView) findViewById(R.id.tv_path);
        mEmptyView = findViewById(R.id.lly_empty);
        findViewById(R.id.lly_customer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCustomer(mPath.get(mPath.size() - 1));
            }
        });

        ListView listView = (ListView) findViewById(R.id.listview_customer);
        mAdapter = new SubCustomerAdapter(mSubCustomers, this);
        mAdapter.setOnArrowClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPath.add(mSubCustomers.get((Integer) v.getTag()));
                showLevel();
            }
        });
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickCustomer(mSubCustomers.get(position));
            }
        });
        showLevel();
    }

    /** Shows the last customer of the path and asks for the customers below it. */
    private void showLevel() {
        SubCustomerEntry.RecordBean current = mPath.get(mPath.size() - 1);
        mNameTv.setText(ItStringUtil.safeToString(current.getName()));
        StringBuilder path = new StringBuilder();
        for (SubCustomerEntry.RecordBean bean : mPath) {
            if (path.length() > 0) {
                path.append(" > ");
            }
            path.append(ItStringUtil.safeToString(bean.getName()));
        }
        mPathTv.setText(path.toString());
        mSubCustomers.clear();
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(View.GONE);

        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", String.valueOf(current.getCustomerid()));
        mOkgoUtil.loadData(this, new HttpPackageParams(subCustomersUrl(), subCustomersParams(params)));
    }

    protected int layoutId() {
        return R.layout.activity_customer_tree;
    }

    protected int titleId() {
        return R.string.customers;
    }

    /** The method that lists the customers directly below one. */
    protected String subCustomersUrl() {
        return Constants.Urls.urlSubCustomer;
    }

    /** The parameters of that request, from those naming the customer. */
    protected HashMap<String, String> subCustomersParams(HashMap<String, String> params) {
        return params;
    }

    protected void pickCustomer(SubCustomerEntry.RecordBean bean) {
        if (mAction == null) {
            showCustomerOnHome(bean);
        } else if (mAction.equals("gotoViewSubCustomer")) {
            startActivity(new Intent(this, DealerDeviceListActivity.class)
                    .putExtra("customerId", (long) bean.getCustomerid()).putExtra("customerName", bean.getName()));
        } else {
            GpsApplication.getInstance().setChoosedCustomer(bean.getCustomerid(), bean.getName());
        }
        finish();
    }

    /** The home tabs show this customer's devices from their next resume on. */
    public static void showCustomerOnHome(SubCustomerEntry.RecordBean bean) {
        GpsApplication.getInstance().setCustomAccInfo(bean.getCustomerid(), bean.getName(),
                bean.getHaschild() != null && bean.getHaschild());
    }

    @Override
    public void onTitleLeftListener(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (mPath.size() > 1) {
            mPath.remove(mPath.size() - 1);
            showLevel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(subCustomersUrl())) {
            // An answer for a level the user has already left is dropped.
            String shown = String.valueOf(mPath.get(mPath.size() - 1).getCustomerid());
            if (!shown.equals(params.getParams().get("customerid"))) {
                return;
            }
            SubCustomerEntry entry = mGson.fromJson(body, SubCustomerEntry.class);
            mSubCustomers.clear();
            if (entry != null && entry.getRecord() != null) {
                mSubCustomers.addAll(entry.getRecord());
            }
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(mSubCustomers.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
