/*
 * Shows a paged, searchable list of one customer's SIM cards and opens a card's main screen when a
 * row is tapped. Paging and search state live in start and keyword: pull-down resets start to 0,
 * pull-up moves it on by count, and search and clear reset both. querySimCardList sends that state
 * as request parameters. onResponse either replaces mData (start 0) or appends to it, then updates
 * the adapter, the load-more flag and the empty view. mData backs the adapter, so it is changed in
 * place with clear and addAll rather than reassigned.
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
import com.lanvevan.tracker.adapter.SimCardListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.SimCardListEntry;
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
 * sim卡列表
 */
public class SimCardListActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "SimCardListActivity";
    private PullToRefreshHelper mPullToRefreshHelper;

    /**
     * Customer whose cards are listed, taken from the "customerId" extra; it is 0 when the extra
     * is missing and is sent as the customerId parameter on every query.
     */
    private int mcustimerid;

    private EditText etSearch;
    /**
     * Current search text; empty means no cardNo filter is sent. Pull-down refresh keeps it, so a
     * refresh reloads the filtered list.
     */
    private String keyword;
    //列表数据
    private int start = 0;
    /**
     * Page size; a reply with fewer rows than this marks the end of the list.
     */
    private final int count = 20;
    private List<SimCardListEntry.RecordBean> mData = null;
    private SimCardListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mcustimerid=getIntent().getIntExtra("customerId",0);
        iniData();
        iniView();
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_list);
        ((TextView) findViewById(R.id.tabs_title)).setText(getString(R.string.simCardList));
        // mData and the adapter must exist before iniPullToRefresh, which attaches the adapter to
        // the ListView and whose click handler reads mData.
        mData = new ArrayList<>();
        adapter = new SimCardListAdapter(mData, SimCardListActivity.this);
        iniPullToRefresh();
        etSearch = findViewById(R.id.sim_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a query; returning true consumes it, and
                // other actions fall through.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    // iniData clears keyword, so it has to run before keyword is read from the
                    // field, or the new search text would be wiped.
                    iniData();
                    keyword = textView.getText().toString().trim();
                    querySimCardList();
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
        // Reloads the list each time the screen comes back to the front, for example after
        // returning from a card's page; mPullToRefreshHelper was already created by iniView in
        // onCreate.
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
                SimCardListEntry.RecordBean data = mData.get(i);
                Intent intent = new Intent(SimCardListActivity.this, SimCardMainActivity.class);
                intent.putExtra("simcard", data.getCardno());
                intent.putExtra("iccid", data.getIccid());
                intent.putExtra("simid", data.getId());
                startActivity(intent);
            }
        });
        mPullToRefreshHelper = new PullToRefreshHelper(mPtrframe, new OnDownUpListener() {
            @Override
            public void onDown() {
                Log.e(TAG, "进入下拉刷新......");
                // A pull-down always reloads from the first page with the current keyword.
                start = 0;
                querySimCardList();
            }

            @Override
            public void onUp() {
                Log.e(TAG, "进入上滑加载......");
                // Paging stops when nothing has loaded yet or when the list is shorter than the
                // offset already asked for.
                if (mData.isEmpty() || mData.size() < start) {
                    mPullToRefreshHelper.showMore(false);
                    return;
                }
                // The offset moves on only once the page at it has added rows, so a page that
                // returned an error or failed is asked for again.
                if (mData.size() > start) {
                    // Example: with 40 rows loaded and start at 20, start becomes 40 and rows 40
                    // to 59 are requested next.
                    start = start + count;
                }
                querySimCardList();
            }
        });
        listView_sim_card_list.setAdapter(adapter);
        mPullToRefreshHelper.showMore(false);
    }

    void querySimCardList() {
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        // Parameters are sent as strings: the offset, the page size, the customer and, only while
        // a search is active, cardNo.
        map.put("start", start + "");
        map.put("count", count + "");
        map.put("customerId", mcustimerid + "");
// 加入搜索条件
        Log.i(TAG, "keyword: "+keyword);
        if (!TextUtils.isEmpty(keyword)) {
            map.put("cardNo", keyword);
        }
        // The reply arrives in onResponse, which picks this request out by its URL.
        mOkgoUtil.loadData(SimCardListActivity.this, new HttpPackageParams(Constants.Urls.urlSimCardList, map));
    }

    @Override
    public void onResponse(String response, Call call, Response response1, HttpPackageParams httpPackageParams) {
        super.onResponse(response, call, response1, httpPackageParams);
        // The dialog and the refresh spinner are stopped before the result check, so they also end
        // on an error reply.
        hideProssDialog();
        mPullToRefreshHelper.refreshComplete();
        if (HttpUtils.getResultByJson(response) != 0) {
            // On a non-zero result code, the list, start and the empty view are left as they were.
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }
        if (httpPackageParams.getUrl().equals(Constants.Urls.urlSimCardList)) {
            mPullToRefreshHelper.showMore(true);
            SimCardListEntry info = mGson.fromJson(response, SimCardListEntry.class);
            if (info != null && info.getRecord() != null) {
                // start 0 means a fresh load (refresh, search or clear), so earlier rows are
                // replaced; any other start appends, and an empty page changes nothing.
                if (start == 0) {
                    mData.clear();
                    mData.addAll(info.getRecord());
                    adapter.notifyDataSetChanged();
                } else {
                    if (!info.getRecord().isEmpty()) {
                        mData.addAll(info.getRecord());
                        adapter.notifyDataSetChanged();
                    }
                }
                // More pages are offered only after a full page: 20 rows keep load-more on, while
                // 0 to 19 rows turn it off.
                mPullToRefreshHelper.setMore(info.getRecord().size() < count ? false : true);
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
                // Clearing a field that is already empty does nothing, so no extra reload is sent.
                if (!etSearch.getText().toString().isEmpty()) {
                    controlSoftInputPanel();
                    etSearch.setText("");
                    keyword = "";
                    // Paging and filter are reset here by hand, then every card of the customer is
                    // reloaded.
                    start = 0;
                    querySimCardList();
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
