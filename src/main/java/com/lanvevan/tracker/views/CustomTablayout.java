/*
 * A tab strip that wraps a Material TabLayout inside a RelativeLayout and sets its tabs from a
 * single string of titles separated by ",,". init builds and styles the inner TabLayout in every
 * constructor. setTitles either renames the existing tabs or rebuilds them, each tab using an
 * inflated custom view. Selection events from the inner TabLayout are forwarded to whatever
 * listener is held at the time of the event. The parent's gray background shows through a 1-pixel
 * bottom margin under the tabs.
 */
package com.lanvevan.tracker.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

public class CustomTablayout extends RelativeLayout {
    private Context mContext;
    private TabLayout mTabLayout = null;
    private TabLayout.OnTabSelectedListener mListener = null;

    public CustomTablayout(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public CustomTablayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
        // Only the two-argument constructor reads titles from XML, taking the first attribute of
        // the CustomTablayout styleable. The three-argument constructor leaves the tabs empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTablayout);
        String title = typedArray.getString(0);
        typedArray.recycle();
        setTitles(title);
    }

    public CustomTablayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    public void setTitles(String mtitles) {
        if (ItStringUtil.isEmpty(mtitles)) {
            return;
        }
        // For example, "Day,,Week,,Month" gives three titles. An empty or null string returns
        // above and leaves the tabs unchanged.
        String[] titles = mtitles.split(",,");
        int numberOfTitles = titles.length;
        int numberOfTabs = mTabLayout.getTabCount();
        // Reuse only works when the counts match, because each existing tab's custom view must
        // contain R.id.tv_title from getTabView.
        if (numberOfTitles == numberOfTabs) {
            // Adjust the existing tab count only and change tab names
            for (int i = 0; i < titles.length; i++) {
                View tabView = mTabLayout.getTabAt(i).getCustomView();
                TextView titllename = (TextView) tabView.findViewById(R.id.tv_title);
                titllename.setText(titles[i]);
            }
        } else {
            // Cannot reuse the existing views, create new tabs
            mTabLayout.removeAllTabs();
            for (int i = 0; i < titles.length; i++) {
                // New tabs replace any existing ones; passing (i == 0) selects the
                // first one added.
                mTabLayout.addTab(mTabLayout.newTab().setCustomView(getTabView(i, titles[i])), (i == 0));
            }
        }
        //  Force refresh selection
        mTabLayout.refreshDrawableState();
        mTabLayout.invalidate();
    }

    /**
     * Returns 0 both for the first tab and when no tab is selected, so callers cannot tell those
     * cases apart.
     */
    public int getSelectIndex() {
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            if (mTabLayout.getTabAt(i).isSelected()) {
                return i;
            }
        }
        return 0;
    }

    public void setSelect(int i) {
        mTabLayout.getTabAt(i).select();
    }

    public void setBottomHeight(int height) {
        // This replaces the 1-pixel margin set in init, so it changes the height of the gray strip
        // under the tabs.
        LayoutParams layoutParams = (LayoutParams) mTabLayout.getLayoutParams();
        layoutParams.bottomMargin = height;
        mTabLayout.setLayoutParams(layoutParams);
    }

    public View getTabView(int index, String title) {
        // Customize the tab view
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_custom_tablayout, null);
        TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
        tv_title.setText(title);
        return v;
    }

    void init() {
        this.setBackgroundResource(R.color.grayddd);
        mTabLayout = new TabLayout(mContext);
        // The view is added before its layout params are read, because addView gives it
        // RelativeLayout.LayoutParams. Before that call getLayoutParams is null, and the casts
        // here and in setBottomHeight depend on this.
        addView(mTabLayout);
        mTabLayout.getLayoutParams().height = DipUtil.dip2px(mContext, 50);
        mTabLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        LayoutParams layoutParams = (LayoutParams) mTabLayout.getLayoutParams();
        // This margin is in raw pixels, not dp.
        layoutParams.bottomMargin = 1;
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.panel_bg_color));
        //Bottom small strip height
        mTabLayout.setSelectedTabIndicatorHeight(DipUtil.dip2px(mContext, 2));
        // underlined color
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(mContext, R.color.main_color));
        mTabLayout.setTabTextColors(ContextCompat.getColor(mContext, R.color.gray999), ContextCompat.getColor(mContext, R.color.main_color));
        // The listener is registered once and reads mListener at event time, so
        // setOnCusTabChangeListener may be called before or after the tabs are set.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (mListener != null) {
                    mListener.onTabUnselected(tab);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (mListener != null) {
                    mListener.onTabSelected(tab);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (mListener != null) {
                    mListener.onTabReselected(tab);
                }
            }
        });
    }

    public void setOnCusTabChangeListener(TabLayout.OnTabSelectedListener listener) {
        mListener = listener;
    }
}
