/*
 * Shows a paged, searchable list of SIM recharge records and opens one record's detail screen when
 * a row is tapped, passing the whole record object. Paging and search state (start, keyword) work
 * as in the SIM card list: pull-down resets start to 0, pull-up moves it on by count, and search
 * and clear reset both. querySimRechargeDetails sends that state. onResponse replaces or appends
 * to mData, which backs the adapter, and updates the load-more flag and the empty view. The rows
 * come from the reply's record list.
 */
package com.lanvevan.tracker.ui.simcard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.SimCardRechargeDetailsAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardRechargeDetailEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.views.pulltorefresh.OnDownUpListener;
import com.lanvevan.tracker.views.pulltorefresh.PullToRefreshHelper;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/*
 * sim卡充值记录列表
 */
public class SimCardRechargeDetailsActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "SimCardRechargeDetailsActivity";
    private PullToRefreshHelper mPullToRefreshHelper;


    private EditText etSearch;
    /**
     * Current search text; empty means no cardno filter is sent. Pull-down refresh keeps it.
     */
    private String keyword;
    //列表数据
    private int start = 0;
    /**
     * Page size; a reply with fewer rows than this ends paging.
     */
    private final int count = 20;
    private List<SimCardRechargeDetailEntry.ListBean> mData = null;
    private SimCardRechargeDetailsAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_recharge_details);
        ((TextView) findViewById(R.id.tabs_title)).setText(getString(R.string.rechargeDetails));
        // mData and the adapter must exist before iniPullToRefresh, which attaches the adapter and
        // whose click handler reads mData.
        mData = new ArrayList<>();
        adapter = new SimCardRechargeDetailsAdapter(mData, SimCardRechargeDetailsActivity.this);
        iniPullToRefresh();
        etSearch = findViewById(R.id.sim_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a query; returning true consumes it.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    // iniData resets start to 0 and clears keyword, so it must run before the new
                    // text is read.
                    iniData();
                    keyword = textView.getText().toString().trim();
                    querySimRechargeDetails();
                    return true;
                }
                return false;
            }
        });
        setOnClickByView(findViewById(R.id.tv_clear));
    }

    @Override
    protected void iniData() {
        super.iniData();
        start = 0;
        keyword="";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return to the screen, for example from a record's detail page; this
        // needs mPullToRefreshHelper, which iniView creates.
        mPullToRefreshHelper.autoRefresh();
    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }


    /**
     * 下拉刷新
     */
    private void iniPullToRefresh() {
        PtrClassicFrameLayout mPtrframe = findViewById(R.id.rotate_header_list_view_frame);
        mPtrframe.setLastUpdateTimeRelateObject(this);
        ListView listView_sim_card_list =  findViewById(R.id.listview_simcard);
        listView_sim_card_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped record is passed whole as the serializable "bean" extra, the key that
                // SimCardRechargeDetailActivity reads.
                SimCardRechargeDetailEntry.ListBean bean = mData.get(i);
                Intent intent = new Intent(SimCardRechargeDetailsActivity.this, SimCardRechargeDetailActivity.class);
                intent.putExtra("bean", bean);
                startActivity(intent);
            }
        });
        mPullToRefreshHelper = new PullToRefreshHelper(mPtrframe, new OnDownUpListener() {
            @Override
            public void onDown() {
                Log.e(TAG, "进入下拉刷新......");
                // A pull-down reloads from the first page and keeps the current keyword.
                start = 0;
                querySimRechargeDetails();
            }

            @Override
            public void onUp() {
                Log.e(TAG, "进入上滑加载......");
                // Paging stops when nothing is loaded or when the list is shorter than the offset
                // already requested.
                if (mData.isEmpty() || mData.size() < start) {
                    mPullToRefreshHelper.showMore(false);
                    return;
                }
                // The offset moves on only once the page at it has added rows, so a page that
                // returned an error or failed is asked for again.
                if (mData.size() > start) {
                    // Example: 20 rows at start 0 give start 20; if page 20 then fails, 20 rows
                    // remain, so start stays at 20 and the same page is asked for again.
                    start = start + count;
                }
                querySimRechargeDetails();
            }
        });
        listView_sim_card_list.setAdapter(adapter);
        mPullToRefreshHelper.showMore(false);
    }

    void querySimRechargeDetails() {
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        // Unlike the card list, no customerId is sent, and the search key is cardno in lower case.
        map.put("start", start + "");
        map.put("count", count + "");
// 加入搜索条件
        if (!TextUtils.isEmpty(keyword)) {
            map.put("cardno", keyword);
        }
        // onResponse recognizes the reply by this URL.
        mOkgoUtil.loadData(SimCardRechargeDetailsActivity.this, new HttpPackageParams(Constants.Urls.urlSimCardRechargeDetails, map));
    }

    @Override
    public void onResponse(String response, Call call, Response response1, HttpPackageParams httpPackageParams) {
        super.onResponse(response, call, response1, httpPackageParams);
        hideProssDialog();
        // The dialog and spinner stop before the result check, so they also end on an error.
        mPullToRefreshHelper.refreshComplete();
        if (HttpUtils.getResultByJson(response)!=0){
            // A non-zero result code leaves the list, the offset and the empty view unchanged.
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardRechargeDetails)) {
            mPullToRefreshHelper.showMore(true);
            SimCardRechargeDetailEntry info = mGson.fromJson(response, SimCardRechargeDetailEntry.class);
            if (info != null && info.getRecord() != null) {
                // start 0 replaces the rows; later pages append, and an empty page adds nothing.
                if (start == 0) {
                    mData.clear();
                    mData.addAll(info.getRecord().getList());
                    adapter.notifyDataSetChanged();
                } else {
                    if (!info.getRecord().getList().isEmpty()) {
                        mData.addAll(info.getRecord().getList());
                        adapter.notifyDataSetChanged();
                    }
                }
                // Load-more stays on only after a full page of 20 rows.
                mPullToRefreshHelper.setMore(info.getRecord().getList().size() < count ? false : true);
                if (mData.isEmpty()) {
                    findViewById(R.id.tv_nodata).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.tv_nodata).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                myFinish(etSearch, this);
                break;
            case R.id.tv_clear:
                // Nothing happens if the field is already empty.
                if (!etSearch.getText().toString().isEmpty()) {
                    controlSoftInputPanel();
                    etSearch.setText("");
                    keyword = "";
                    // Filter and offset are reset here by hand, and the full record list is
                    // reloaded.
                    start = 0;
                    querySimRechargeDetails();
                }
                break;
        }
    }

    /**
     * 展开或收起软键盘
     */
    private void controlSoftInputPanel() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
    }
}
