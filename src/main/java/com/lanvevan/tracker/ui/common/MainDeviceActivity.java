/*
 * Sets its layout, then builds three arrays indexed by tab position, adds one tab per fragment and
 * requests the device. Tab selection runs setfragment, which records the position in mCurrentTab
 * and shows only that tab's fragment; onTitleRightListener later uses the same index to send
 * title-bar clicks to that tab. The device response is handed to all four fragments through
 * BaseFragment.setDeviceEntry, whether or not they are visible.
 */
package com.lanvevan.tracker.ui.common;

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
import com.lanvevan.tracker.common.ShareDataUser;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.ui.base.BaseFragmentActivity;
import com.lanvevan.tracker.utils.ErrorUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The home of a device account (customertype 9): tracking, playback, detail and settings of the
 * account's one device, as tabs. Each tab's fragment is declared in the layout and is only shown
 * or hidden. The device saved at login is loaded here and handed to every tab; it is loaded again
 * whenever the home shows again, so the tabs show what other screens changed.
 */
public class MainDeviceActivity extends BaseFragmentActivity {
    /**
     * title, tabImg and fragmentIds are parallel: index i is tab i's label, icon and fragment.
     * They must stay the same length, since iniView loops over fragmentIds and getTabView indexes
     * the other two.
     */
    private int[] title = null;
    private int[] tabImg = null;
    private TabLayout mTabLayout;
    private FragmentManager mManager = null;
    private ShareDataUser mShareDataUser;
    /** The fragment of each tab, in tab order. */
    private int[] fragmentIds = null;
    /**
     * Position of the shown tab; setfragment updates it.
     */
    private int mCurrentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_device);
        mManager = getSupportFragmentManager();
        // iniData must run first, because iniView loops over the arrays it builds.
        iniData();
        iniView();
        // The fragments come from the layout set above, so they already exist when the device
        // arrives.
        loadDevice();
    }

    private void iniData() {
        mShareDataUser = new ShareDataUser(this);
        title = new int[]{R.string.track, R.string.playback, R.string.detail, R.string.setting};
        tabImg = new int[]{R.drawable.selector_tab_jiankong, R.drawable.selector_tab_playback,
                R.drawable.selector_tab_device, R.drawable.selector_tab_me};
        fragmentIds = new int[]{R.id.fragment_tracking, R.id.fragment_playback,
                R.id.fragment_device_detail, R.id.fragment_device_setting};
    }

    private void iniView() {
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        for (int i = 0; i < fragmentIds.length; i++) {
            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setCustomView(getTabView(i));
            // The first tab is selected as it is added, before any listener is set, so its
            // fragment is shown by the explicit setfragment(0) below.
            mTabLayout.addTab(tab, i == 0);
        }
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs were added in fragmentIds order, so the position is also the fragment's
                // index.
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
    }

    public View getTabView(int position) {
        View v = LayoutInflater.from(this).inflate(R.layout.view_main_device_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.tv_tab);
        tv.setText(title[position]);
        ImageView img = (ImageView) v.findViewById(R.id.iv_tab);
        img.setImageResource(tabImg[position]);
        return v;
    }

    /**
     * Shows the fragment of the tab and hides the others.
     */
    public void setfragment(int id) {
        mCurrentTab = id;
        FragmentTransaction transaction = mManager.beginTransaction();
        for (int j = 0; j < fragmentIds.length; j++) {
            // Every id must name a fragment declared in activity_main_device; for id 2 the detail
            // fragment is shown and tracking, playback and settings are hidden.
            Fragment fragment = mManager.findFragmentById(fragmentIds[j]);
            if (j == id) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        // commit schedules the transaction, so the fragment switch takes effect shortly after this
        // returns.
        transaction.commit();
    }

    /**
     * The account's device, as login saved it.
     */
    private void loadDevice() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Without a saved id the default 0 is sent; a saved 12345 goes out as "12345".
        params.put("deviceid", "" + mShareDataUser.getLong("deviceid", 0));
        params.put("maptype", "GOOGLE");
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceAndGpsone, params));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when the user comes back from another screen, so the first load
        // stays in onCreate and each return loads again.
        loadDevice();
    }

    /**
     * The title bars' right buttons declared with onClick go to the tab that shows them.
     */
    public void onTitleRightListener(View v) {
        ((BaseFragment) mManager.findFragmentById(fragmentIds[mCurrentTab])).onClick(v);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams packageParams) {
        super.onResponse(result, call, response, packageParams);
        hideProssDialog();
        // A response that arrives after the screen closed does not reach the fragments.
        if (isDestroyed()) {
            return;
        }
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), this));
        } else if (packageParams.getUrl().equals(Constants.Urls.urlDeviceAndGpsone)) {
            DeviceAndGpsoneEntry entry = mGson.fromJson(result, DeviceAndGpsoneEntry.class);
            // An empty or recordless reply leaves each tab with the device it already had.
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            // Hidden tabs get the entry too, so a tab already has current data when it is selected
            // later.
            for (int fragmentId : fragmentIds) {
                ((BaseFragment) mManager.findFragmentById(fragmentId)).setDeviceEntry(entry);
            }
        }
    }
}
