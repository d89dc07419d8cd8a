/*
 * Builds the main screen as four tabs, each showing one of four fragments that already live in the
 * layout, and can check the server for a newer app version. onCreate fills the label and icon
 * arrays, builds the tabs and shows the first fragment. Selecting a tab calls setfragment, which
 * shows the matching fragment and hides the other three in one transaction. When the intent flag
 * "checkversion" is set, the latest-version request is sent and its answer arrives in onResponse,
 * which may start a download. A locale-change receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.lanvevan.tracker.ui.common;

import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.LocaleChangeReceiver;
import com.lanvevan.tracker.model.AppUpdataEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragmentActivity;
import com.lanvevan.tracker.ui.fragment.MonitorFragment;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.VersionUtils;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class MainBaiduActivity extends BaseFragmentActivity {
    // 标题文字
    private int[] title = null;
    /**
     * Icons by tab position, matched index for index with title and with the fragment order in
     * setfragment.
     */
    private int[] tabImg = null;
    private TabLayout mTabLayout;
    private long mDownloadId = 0;
    private String mPath = "";
    private LocaleChangeReceiver receiver;
    private FragmentTransaction mTransaction = null;
    private FragmentManager mManager = null;
    private IntentFilter filter = new IntentFilter("android.intent.action.LOCALE_CHANGED");
    /**
     * Stays null until a newer version is found, so at most one VersionUtils is created per
     * activity instance.
     */
    private VersionUtils versionUtils = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_baidu);
        mManager = getSupportFragmentManager();
        // The arrays must be filled before iniView, because getTabView reads them by index.
        iniData();
        iniView();
        receiver = new LocaleChangeReceiver();
        registerReceiver(receiver, filter);
    }

    private void iniData() {
        title = new int[]{R.string.monitor, R.string.device,
                R.string.alarm, R.string.me};
        tabImg = new int[]{R.drawable.selector_tab_jiankong, R.drawable.selector_tab_device,
                R.drawable.selector_tab_baojing, R.drawable.selector_tab_me};
    }

    private void iniView() {
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        // The count of 4 matches the four entries in title, tabImg and the fragment array in
        // setfragment.
        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setCustomView(getTabView(i));
            if (i == 0) {
                mTabLayout.addTab(tab, true);
            } else {
                mTabLayout.addTab(tab, false);
            }
        }
        // The listener is attached after the tabs are added, so selecting tab 0 above does not
        // reach setfragment; the explicit call below shows the first fragment instead.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setfragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        setfragment(0);
        boolean hasCheckedVersion = getIntent().getBooleanExtra("checkversion", false);
        if (hasCheckedVersion) {
            checkVersion();
        }
    }

    /**
     * Inflates a fresh tab view each time and fills it from title and tabImg; a position outside 0
     * to 3 is out of range for both arrays.
     */
    public View getTabView(int position) {
        View v = LayoutInflater.from(this).inflate(R.layout.view_main_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.tv_tab);
        tv.setText(title[position]);
        ImageView img = (ImageView) v.findViewById(R.id.iv_tab);
        img.setImageResource(tabImg[position]);
        return v;
    }

    /**
     * 设置Fragment
     */
    public void setfragment(int id) {
        // The order here is the tab order: position 0 is monitor, 1 device list, 2 alarm list, 3
        // me.
        Fragment[] fragments = {mManager.findFragmentById(R.id.fragment_monitor), mManager.findFragmentById(R.id.fragment_devicelist), mManager.findFragmentById(R.id.fragment_alarmlist), mManager.findFragmentById(R.id.fragment_me)};
        mTransaction = mManager.beginTransaction();
        // For id 2, the alarm list fragment is shown and the monitor, device list and me fragments
        // are hidden, all in one commit.
        for (int j = 0; j < fragments.length; j++) {
            if (j == id) {
                mTransaction.show(fragments[j]);
            } else {
                mTransaction.hide(fragments[j]);
            }
        }
        mTransaction.commit();
    }

    private void checkVersion() {
        HashMap<String, String> params = new HashMap<String, String>();
        mOkgoUtil.loadData(MainBaiduActivity.this, new HttpPackageParams("https://api.gps-service.example/App2Service?method=latestversion", params));
    }

    public void onTitleRightListener(View v) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams packageParams) {
        super.onResponse(result, call, response, packageParams);
        hideProssDialog();
        // A non-zero result code is shown as a toast with the matching error text; only code 0
        // goes on to parse the body.
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), MainBaiduActivity.this));
        } else {
            if (packageParams.getUrl().equals("https://api.gps-service.example/App2Service?method=latestversion")) {
                AppUpdataEntry entry = mGson.fromJson(result, AppUpdataEntry.class);
                if (entry != null && entry.getRecord() != null) {
                    // A download starts only when the server's version code is higher than the
                    // installed one, and only if no VersionUtils exists yet.
                    if (entry.getRecord().getVersioncode() > CommonUtils.getAppVersionCode(MainBaiduActivity.this) && versionUtils == null) {
                        versionUtils = new VersionUtils(MainBaiduActivity.this, entry.getRecord().getDownloadurl(), entry.getRecord().getUpdateshow());
                        versionUtils.downloadNewVersion(entry);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (versionUtils != null) {
            versionUtils.setCancle(false);
        }
        // This pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    public void onTitleLeftListener(View v) {
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted CALL_PHONE request is acted on; the fragment in the fragment_monitor slot
        // is cast to MonitorFragment so it can place the call.
        if (requestCode == Constants.PermissionRequestCode.CALL_PHONE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((MonitorFragment) mManager.findFragmentById(R.id.fragment_monitor)).call();
        }
    }
}
