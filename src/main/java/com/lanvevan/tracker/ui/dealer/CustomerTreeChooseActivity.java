package com.lanvevan.tracker.ui.dealer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Picks a target customer from the customer tree, one level per screen: the sub-customers of the
 * customer in the extra "bean". Tapping a name chooses it, tapping "sub-customers" opens that
 * customer's level. The choice goes back through {@link GpsApplication#setChoosedCustomer}, which
 * the opening screen reads in onResume; every level of the tree then closes.
 */
public class CustomerTreeChooseActivity extends BaseActivity {
    private SubCustomerEntry.RecordBean mParent;
    private final List<SubCustomerEntry.RecordBean> mData = new ArrayList<>();
    private ChooseAdapter adapter;

    @Override
    protected void iniData() {
        super.iniData();
        mParent = (SubCustomerEntry.RecordBean) getIntent().getSerializableExtra("bean");
        // Nothing is chosen while the tree is open.
        GpsApplication.getInstance().setChoosedCustomer(0, "");
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_choose_customertree);
        ((TextView) findViewById(R.id.tabs_title)).setText(mParent == null ? "" : mParent.getName());
        adapter = new ChooseAdapter();
        ((ListView) findViewById(R.id.listview_customer)).setAdapter(adapter);
        querySubCustomers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A customer chosen on a lower level closes this level too.
        if (GpsApplication.getInstance().getChoosedCustomer().getCustomerId() > 0) {
            finish();
        }
    }

    private void querySubCustomers() {
        if (mParent == null) {
            return;
        }
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put("customerid", "" + mParent.getCustomerid());
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlSubCustomer2, map));
    }

    @Override
    public void onResponse(String response, Call call, Response okHttpResponse, HttpPackageParams params) {
        super.onResponse(response, call, okHttpResponse, params);
        hideProssDialog();
        int errcode = HttpUtils.getResultByJson(response);
        if (errcode != 0) {
            showShortToast(ErrorUtil.getStrByCode(errcode, this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlSubCustomer2)) {
            SubCustomerEntry entry = mGson.fromJson(response, SubCustomerEntry.class);
            mData.clear();
            if (entry != null && entry.getRecord() != null) {
                mData.addAll(entry.getRecord());
            }
            adapter.notifyDataSetChanged();
            findViewById(R.id.tv_nodata).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void choose(SubCustomerEntry.RecordBean bean) {
        GpsApplication.getInstance().setChoosedCustomer(bean.getCustomerid(), bean.getName());
        finish();
    }

    private void openLevel(SubCustomerEntry.RecordBean bean) {
        Intent intent = new Intent(this, CustomerTreeChooseActivity.class);
        intent.putExtra("bean", bean);
        startActivity(intent);
    }

    private class ChooseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_item_customer_choose, parent, false);
            }
            final SubCustomerEntry.RecordBean bean = mData.get(position);
            TextView tvName = convertView.findViewById(R.id.tv_targetname);
            tvName.setText(bean.getName());
            tvName.setOnClickListener(v -> choose(bean));
            View tvSub = convertView.findViewById(R.id.tv_sub_customers);
            tvSub.setVisibility(bean.getHaschild() ? View.VISIBLE : View.GONE);
            tvSub.setOnClickListener(v -> openLevel(bean));
            return convertView;
        }
    }
}
