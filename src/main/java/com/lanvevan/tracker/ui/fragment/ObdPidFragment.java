/*
 * Shows the PID readings of an OBD data entry as a list and shows one reading in a toast when it
 * is tapped. Setup after the view exists builds an empty list that it shares with a
 * PidListAdapter. Each later setObdEntry call refills that same list in place and tells the
 * adapter to redraw, so setup must run before the first entry arrives.
 */
package com.lanvevan.tracker.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.PidListAdapter;
import com.lanvevan.tracker.model.ObdDataEntry;
import com.lanvevan.tracker.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ObdPidFragment extends BaseFragment {
    private static final String TAG = "ObdPidFragment";
    /**
     * The adapter holds this same list; setObdEntry only changes its contents and never assigns a
     * new list.
     */
    private List<ObdDataEntry.PiddataBean> mData;
    private PidListAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_obd_pid, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, getClass().getName() + "返回值" + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void iniView() {
        // Title views are set up only when the base field mTabsTitleTv is non-null.
        if (mTabsTitleTv != null) {
            iniTitleViews();
        }
        mData = new ArrayList<>();
        mAdapter = new PidListAdapter(mData, getActivity());
        ListView listView = (ListView) findView(R.id.lv_pidlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mData directly because the adapter was built on this list;
                // the toast reads pid=value, with the name on a second line.
                ObdDataEntry.PiddataBean bean = mData.get(position);

                showShortToast(bean.getPid() + "=" + bean.getValue() + "\n" + bean.getName());
            }
        });
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.tabs_right) {
            mOkgoUtil.cancleByTag("loadDataTrack");
        }
    }

    @Override
    public void setObdEntry(ObdDataEntry obdDataEntry) {
        super.setObdEntry(obdDataEntry);
        // The check reads the base field mObdEntry after the super call, so a null entry, or one
        // without PID data, leaves the current rows unchanged.
        if (mObdEntry == null || mObdEntry.getPiddata() == null) {
            return;
        }
        // Clearing and adding keeps the list object the adapter holds; assigning a new list here
        // would leave the adapter drawing stale rows.
        mData.clear();
        mData.addAll(mObdEntry.getPiddata());
        mAdapter.notifyDataSetChanged();
    }
}
