/*
 * Shows a device's trips within a chosen time range and fills in the start and stop addresses of
 * each trip. onCreate reads the device id and range from the intent, and iniView either applies
 * the "today" preset or queries at once. queryTripList posts the range, and the reply comes back
 * through onResponse, which tells the two requests apart by URL. A trip reply refills mData, the
 * list the adapter also holds, then queryAddress asks for the coordinates that are not cached.
 * renderAddress writes the returned addresses into the trips and the cache. Date picks arrive
 * through a static listener on DateDialogActivity.
 */
package com.lanvevan.tracker.ui.Device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.TripListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.AddressListEntry;
import com.lanvevan.tracker.model.TripListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.AddressCache;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 行程页面
 */
public class TripActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read from the "deviceId" extra, defaulting to 0, sent as the deviceId request parameter and
     * passed on to TripMapActivity under the lowercase key "deviceid".
     */
    private int mdeviceid;
    private final String TAG = "TripActivity";

    /**
     * Both bounds are millisecond timestamps; 0 means the intent supplied none, which makes
     * iniView fall back to the "today" preset.
     */
    private long mstarttime = 0;// 开始选择的时间
    private long mendtime = 0;  // 结束选择的时间

    private TextView tvStarttime, tvEndtime, tvToday, tvYesterday, tvThisweek, tvLastweek;
    /**
     * The adapter is given this same list object, so it is cleared and refilled in place and then
     * notified, never replaced.
     */
    private List<TripListEntry.RecordBean> mData = null; // 外部数据源
    private TripListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before iniView because iniView uses these values to label the pickers
        // and to choose between the preset and an immediate query.
        mdeviceid = this.getIntent().getIntExtra("deviceId", 0);
        mstarttime = this.getIntent().getLongExtra("starttime", 0);
        mendtime = this.getIntent().getLongExtra("endtime", 0);
        iniData();
        iniView();
    }

    @Override
    protected void iniData() {
        super.iniData();

    }

    /**
     * After building the views, iniView applies changedTime(0) when either bound is 0, otherwise
     * it queries with the range passed in the intent.
     */
    @Override
    protected void iniView() {
        super.iniView();
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_trip);
        ((TextView) findViewById(R.id.tabs_title)).setText(getString(R.string.trip));

        mData = new ArrayList<TripListEntry.RecordBean>();
        adapter = new TripListAdapter(mData, this);

        // 列表
        ListView listview_trip = findViewById(R.id.listview_trip);
        listview_trip.setAdapter(adapter);
        listview_trip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes mData directly, which works because the adapter is built
                // over this same list.
                TripListEntry.RecordBean data = mData.get(position);
                // 跳转至详情
                Intent mIntent = new Intent(TripActivity.this, TripMapActivity.class);
                mIntent.putExtra("deviceid", mdeviceid);
                mIntent.putExtra("starttime", data.getBegintime());
                mIntent.putExtra("endtime", data.getEndtime());
                // Dividing by 1000.0 gives a double, so a distance of 12500 is passed as 12.5.
                mIntent.putExtra("summileage", data.getDistance() / 1000.0);
                startActivity(mIntent);


            }
        });

        // 日期选择器
        tvStarttime = findViewById(R.id.tv_starttime_choose);
        tvEndtime = findViewById(R.id.tv_endtime_choose);
        // With no times in the intent these labels first show timestamp 0, then changedTime(0)
        // overwrites them.
        tvStarttime.setText(DateUtil.getYyyyMMddHHmm(new Date(mstarttime), this));
        tvEndtime.setText(DateUtil.getYyyyMMddHHmm(new Date(mendtime), this));

        // 快捷方式
        tvToday = findViewById(R.id.tv_today);
        tvYesterday = findViewById(R.id.tv_yesterday);
        tvThisweek = findViewById(R.id.tv_thisweek);
        tvLastweek = findViewById(R.id.tv_lastweek);

        // 设置点击监听
        setOnClickById(R.id.tv_starttime_choose);
        setOnClickById(R.id.tv_endtime_choose);
        setOnClickById(R.id.tv_search);
        setOnClickById(R.id.tv_today);
        setOnClickById(R.id.tv_yesterday);
        setOnClickById(R.id.tv_thisweek);
        setOnClickById(R.id.tv_lastweek);

        // 初始化数据
        if (mstarttime == 0 || mendtime == 0) changedTime(0);
        else queryTripList();
    }

    /**
     * Unlike setOnClickById, this variant has no null check, so the view passed must exist.
     */
    public void setOnClickByView(View item) {
        item.setOnClickListener(this);
    }

    public void setOnClickById(int id) {
        View item = findViewById(id);
        // An id missing from the layout is skipped instead of throwing.
        if (item != null) item.setOnClickListener(this);
    }

    @Override
    public void onClick(View clickedView) {
        // Views with ids not listed here reach the switch but do nothing.
        switch (clickedView.getId()) {
            case R.id.tv_search:// 搜索
                queryTripList();
                break;

            case R.id.tv_today:
                changedTime(0);
                break;
            case R.id.tv_yesterday:
                changedTime(1);
                break;
            case R.id.tv_thisweek:
                changedTime(2);
                break;
            case R.id.tv_lastweek:
                changedTime(3);
                break;

            case R.id.tv_starttime_choose:// 开始时间
                Intent startDateIntent = new Intent(TripActivity.this, DateDialogActivity.class);
                // 传入标题内容
                startDateIntent.putExtra("title", getStrByResId(R.string.beginTime));
                // The listener is set on DateDialogActivity statically, so each pick replaces the
                // previous one and the latest tap decides which bound the chosen date updates.
                startActivity(startDateIntent);

                // 设置监听
                DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                    @Override
                    public void onUpdata(long starttime) {
                        // A manual pick only updates the bound and clears the preset highlight,
                        // since the range may no longer match a preset; no query runs until search
                        // is tapped.
                        mstarttime = starttime;
                        Date mDate = new Date(mstarttime);
                        tvStarttime.setText(DateUtil.getYyyyMMddHHmm(mDate, TripActivity.this));
                        clearBtnStyle();
                    }
                });

                break;
            case R.id.tv_endtime_choose:// 结束时间
                Intent endDateIntent = new Intent(TripActivity.this, DateDialogActivity.class);
                // 传入标题内容
                endDateIntent.putExtra("title", getStrByResId(R.string.endTime));
                startActivity(endDateIntent);

                // 设置监听
                DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                    @Override
                    public void onUpdata(long endttime) {
                        mendtime = endttime;
                        Date eDate = new Date(mendtime);
                        tvEndtime.setText(DateUtil.getYyyyMMddHHmm(eDate, TripActivity.this));
                        clearBtnStyle();
                    }
                });
                break;

        }
    }

    /**
     * 改变时间
     * 0：今天
     * 1：昨天
     * 2：本周
     * 3：上周
     *
     * @param btnID
     */
    public void changedTime(int btnID) {
        View curSelView = null;
        // The calendar uses the device's default time zone; the fields below truncate it to
        // midnight today, the base every preset works from.
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (btnID == 0) {//今天
            // Today runs from midnight to the current moment, not to the end of the day.
            setStartTime(c.getTimeInMillis());
            setEndTime(System.currentTimeMillis());
            curSelView = findViewById(R.id.tv_today);
        } else if (btnID == 1) {//昨天
            // Yesterday runs from yesterday's midnight to 1 ms before today's midnight.
            long todayStart = c.getTimeInMillis();
            // For example, if today starts at 00:00 on the 10th, start becomes 00:00 on the 9th
            // and end is 23:59:59.999 on the 9th.
            c.add(Calendar.DATE, -1);
            setStartTime(c.getTimeInMillis());
            setEndTime(todayStart - 1);
            curSelView = findViewById(R.id.tv_yesterday);
        } else if (btnID == 2) {// 本周，周一算起
            // Moves to Monday midnight of the current week, with weeks taken to start on Monday.
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            setStartTime(c.getTimeInMillis());
            setEndTime(System.currentTimeMillis());
            curSelView = findViewById(R.id.tv_thisweek);
        } else if (btnID == 3) {//上一周
            // Stepping back seven days first puts the calendar in the previous week, so setting
            // Monday lands on last week's Monday.
            c.add(Calendar.DATE, -7);
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            setStartTime(c.getTimeInMillis());
            // 604799999 ms is seven days of 86,400,000 ms less one, so the range ends at
            // 23:59:59.999 on the following Sunday.
            setEndTime(c.getTimeInMillis() + 604799999l);
            curSelView = findViewById(R.id.tv_lastweek);
        }

        // An id outside 0 to 3 leaves the view null, so the bounds and button styles stay as they
        // were.
        if (curSelView != null) {
            clearBtnStyle();
            // Every button is reset first so that only the chosen preset stays highlighted.
            curSelView.setBackgroundResource(R.drawable.radius_bg_main);
            ((TextView) curSelView).setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    // 恢复按钮样式
    private void clearBtnStyle() {
        // Resets all four preset buttons to the white background and gray text; called before
        // highlighting a preset and after a manual date pick.
        tvToday.setBackgroundResource(R.drawable.radius_bg_white);
        tvToday.setTextColor(ContextCompat.getColor(this, R.color.gray333));
        tvYesterday.setBackgroundResource(R.drawable.radius_bg_white);
        tvYesterday.setTextColor(ContextCompat.getColor(this, R.color.gray333));
        tvThisweek.setBackgroundResource(R.drawable.radius_bg_white);
        tvThisweek.setTextColor(ContextCompat.getColor(this, R.color.gray333));
        tvLastweek.setBackgroundResource(R.drawable.radius_bg_white);
        tvLastweek.setTextColor(ContextCompat.getColor(this, R.color.gray333));
    }

    /**
     * 设置开始时间及其显示文字
     *
     * @param timeMillis 毫秒时间戳
     */
    public void setStartTime(long timeMillis) {
        // Keeps the field and its label in step; changedTime goes through these setters for that
        // reason.
        mstarttime = timeMillis;
        tvStarttime.setText(DateUtil.getYyyyMMddHHmm(new Date(timeMillis), this));
    }

    /**
     * 设置结束时间及其显示文字
     *
     * @param timeMillis 毫秒时间戳
     */
    public void setEndTime(long timeMillis) {
        mendtime = timeMillis;
        tvEndtime.setText(DateUtil.getYyyyMMddHHmm(new Date(timeMillis), this));
    }

    // 查询行程列表数据
    private void queryTripList() {
        // 判断时间是否在七天内
        long validTime = mendtime - mstarttime;
        // 604800000 ms is exactly seven days, so a range of seven days passes while one
        // millisecond more is rejected; an end before the start gives a negative span and is not
        // stopped here.
        if (validTime > 604800000l) {
            showShortToast(getStrByResId(R.string.overTimeRange));
            return;
        }

        // The progress dialog stays up until onResponse hides it, whichever request replies.
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        // Numbers are sent as decimal strings, and mapType is always "GOOGLE".
        map.put("deviceId", mdeviceid + "");
        map.put("beginTime", mstarttime + "");
        map.put("endTime", mendtime + "");
        map.put("mapType", "GOOGLE");
        mOkgoUtil.loadData(TripActivity.this, new HttpPackageParams(Constants.Urls.urlTripList, map));
    }

    // 请求数据
    private void queryAddress() {
        // Builds a "lat,lng;" list with one entry for each start or stop point not cached, e.g.
        // "22.5,113.9;22.6,114.0;"; a point shared by several trips is listed once for each.
        String latlnglist = "";
        for (int i = 0; i < mData.size(); i++) {
            TripListEntry.RecordBean data = mData.get(i);
            String startLatLng = data.getStartlat() + "," + data.getStartlng();
            String stopLatLng = data.getStoplat() + "," + data.getStoplng();

            // The cache key is the trip's own "lat,lng" strings, the same form renderAddress
            // stores, so a hit needs matching text.
            String addr = AddressCache.get(startLatLng);
            // 如果出行起点地址已缓存
            if (!TextUtils.isEmpty(addr)) data.setStartAddress(addr);
            else latlnglist += startLatLng + ";";

            addr = AddressCache.get(stopLatLng);
            if (!TextUtils.isEmpty(addr)) data.setStopAddress(addr);
            else latlnglist += stopLatLng + ";";

        }

        Log.i(TAG, "##Loading address:" + latlnglist);
        HashMap<String, String> addparams = new HashMap<>();
        addparams.put("latlnglist", latlnglist);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlProtrackAddress, addparams));
    }

    // 渲染逆向查询出来的地址数据
    private void renderAddress(List<AddressListEntry.RecordBean> addressList) {
        Log.i("tripActivity", "addressList=" + addressList);
        for (int i = 0; i < mData.size(); i++) {
            TripListEntry.RecordBean data = mData.get(i);

            for (int a = 0; a < addressList.size(); a++) {
                AddressListEntry.RecordBean favData = addressList.get(a);
                // 保留 6 位小数
                DecimalFormat df = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
                String lng = df.format(favData.getLng());
                String lat = df.format(favData.getLat());

                // A trip's strings must equal the six-place text exactly to match, and one
                // returned address can fill the start of one trip and the stop of another.
                if (data.getStartlng().equals(lng) && data.getStartlat().equals(lat)) {
                    data.setStartAddress(favData.getAddr());
                    // The cache key is built from the formatted text, so later lookups in
                    // queryAddress hit when the trip strings use the same format.
                    AddressCache.put(lat + "," + lng, favData.getAddr());
                }
                if (data.getStoplat().equals(lat) && data.getStoplng().equals(lng)) {
                    data.setStopAddress(favData.getAddr());
                    AddressCache.put(lat + "," + lng, favData.getAddr());
                }
            }
        }

        // One notification after all trips are updated redraws the list with the new addresses.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(String s, Call call, Response response, HttpPackageParams params) {
        super.onResponse(s, call, response, params);
        // Hidden before the result check so the dialog also closes on error replies.
        hideProssDialog();
        // Any non-zero result code is shown as a toast and leaves the current list untouched.
        if (HttpUtils.getResultByJson(s) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(s), this));
        } else {
            if (params.getUrl().equals(Constants.Urls.urlTripList)) {
                TripListEntry events = mGson.fromJson(s, TripListEntry.class);
                // A reply with no record list returns without clearing, so the previous trips stay
                // shown.
                if (events == null || events.getRecord() == null) return;
                mData.clear();
                mData.addAll(events.getRecord());
                adapter.notifyDataSetChanged();

                // 根据是否有值显示空列表布局
                if (events.getRecord().isEmpty()) {
                    // With no trips the empty view replaces the list and no address lookup is
                    // made.
                    findViewById(R.id.tv_nodata).setVisibility(View.VISIBLE);
                    findViewById(R.id.listview_trip).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.tv_nodata).setVisibility(View.GONE);
                    findViewById(R.id.listview_trip).setVisibility(View.VISIBLE);

                    // The address reply re-enters onResponse and is routed by its URL to the
                    // branch below.
                    queryAddress();
                }

            } else if (params.getUrl().equals(Constants.Urls.urlProtrackAddress)) {
                Log.i("tripActivity", "address=" + s);
                AddressListEntry addressList = mGson.fromJson(s, AddressListEntry.class);
                // Any missing level of the address reply ends handling, leaving the trip rows
                // without addresses.
                if (addressList == null || addressList.getResult() == null || addressList.getResult().getList_address() == null)
                    return;
                renderAddress(addressList.getResult().getList_address());
            }

        }
    }

}
