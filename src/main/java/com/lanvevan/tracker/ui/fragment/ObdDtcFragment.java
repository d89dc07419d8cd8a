/*
 * Shows the diagnostic trouble codes of an OBD data entry in a list. iniView creates mData and
 * mAdapter over the same list during onViewCreated. setObdEntry later refills that list whenever
 * the base class is handed new OBD data, so the view redraws without a new adapter.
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
import com.lanvevan.tracker.adapter.DtcListAdapter;
import com.lanvevan.tracker.model.ObdDataEntry;
import com.lanvevan.tracker.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ObdDtcFragment extends BaseFragment{
    private final static String  TAG ="ObdDtcFragment";
    private DtcListAdapter mAdapter=null;
    /**
     * Same list object the adapter reads; after iniView only its contents change and it is never
     * reassigned.
     */
    private List<ObdDataEntry.DtcdataBean> mData;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取绘制的布局文件
        mView = inflater.inflate(R.layout.fragment_obd_dtc, container, false);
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

    private  void  iniView(){
        // Title views are set up only when the base class provides a tab title view.
        if (mTabsTitleTv!=null) {
            iniTitleViews();
        }
        mData=new ArrayList<>();
        mAdapter=new DtcListAdapter(mData,getActivity());
        ListView listView = (ListView) findView(R.id.lv_pidlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ObdDataEntry.DtcdataBean pidDataEntry = mData.get(position);
            }
        });
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The right tab button cancels requests tagged "loadDataTrack".
        if (v.getId() == R.id.tabs_right) {//取消加载
            mOkgoUtil.cancleByTag("loadDataTrack");
        }
    }

    @Override
    public void setObdEntry(ObdDataEntry obdEntry) {
        super.setObdEntry(obdEntry);
        // Expects iniView to have run, since it fills mData in place; an entry with no DTC data
        // leaves the current list unchanged.
        if (mObdEntry!=null && mObdEntry.getDtcdata()!=null ){
            mData.clear();
            mData.addAll( mObdEntry.getDtcdata());
            mAdapter.notifyDataSetChanged();
        }
    }
}
