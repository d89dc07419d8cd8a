/*
 * Shows the user's messages in a pull-to-refresh list, paged by creation time, and lets the user
 * open, copy, mark as read and delete them. iniView builds the shared mData list and its adapter,
 * then wires the list view and PullToRefreshHelper, whose pull-down and pull-up callbacks call
 * queryMessageList. Each request goes through mOkgoUtil with this fragment as receiver, and
 * onResponse tells replies apart by URL. List replies fill or extend mData, a delete reply reloads
 * the first page, and a read reply asks the host activity to refresh its unread count.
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
import com.lanvevan.tracker.adapter.MessageListAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.MessageListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.pulltorefresh.OnDownUpListener;
import com.lanvevan.tracker.views.pulltorefresh.PullToRefreshHelper;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MessageListFragment extends BaseFragment{
    private final static String  TAG ="MessageListFragment";
    /**
     * Backing list shared by reference with the adapter; it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<MessageListEntry.RecordBean> mData =null;
    private MessageListAdapter adapter=null;
    /**
     * Page size sent as count; a reply with fewer records than this marks the last page.
     */
    private final int mOnePageCount=30;
    /**
     * Implemented by a host activity that wants to refresh its unread count; it is checked with
     * instanceof, so hosts without it are skipped.
     */
    public interface messageCallback{
        void   updateMessageCount();
    }

    private PullToRefreshHelper mPullToRefreshHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 获取绘制的布局文件
        mView = inflater.inflate(R.layout.fragment_message_list, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iniView();
    }

    /**
     * Order matters: mData and adapter must exist before iniPullToRefresh wires them, and
     * autoRefresh runs last so the first load finds the helper built.
     */
    private void iniView() {
        iniTitleViews();
        mData =new ArrayList<>();
        adapter=new MessageListAdapter(mData,getContext());
        iniPullToRefresh();
        mPullToRefreshHelper.autoRefresh();
    }

    @Override
    public void iniTitleViews() {

    }

    private void  iniPullToRefresh(){
        PtrClassicFrameLayout ptrListView= (PtrClassicFrameLayout) findView(R.id.rotate_header_list_view_frame);
        ptrListView.setLastUpdateTimeRelateObject(this);
        ListView listView =  (ListView)findView(R.id.rotate_header_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessageListEntry.RecordBean recordBean = mData.get(position);
                // An unread item (readstatus 0) is marked read on the server and locally at once,
                // so opening it again sends no second read request.
                if (recordBean.getReadstatus()==0){
                    messageRead(recordBean.getMessageid());
                    mData.get(position).setReadstatus(1);
                    adapter.notifyDataSetChanged();
                }
                showMessageDialog(recordBean);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MessageListEntry.RecordBean recordBean = mData.get(position);
                CustomDialog customDialog =new CustomDialog(mActivity);
                // Button index 1 confirms; this only sends the delete request, and the list is
                // rebuilt when its reply reaches onResponse.
                customDialog.setContent(getStrByResId(R.string.deleteMessageTip)).setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                    @Override
                    public void onClick(int i) {
                        if(i==1){
                            deleteMessage(recordBean.getMessageid());
                        }
                    }
                });
                customDialog.showDialog();
                return true;
            }
        });
        mPullToRefreshHelper=new PullToRefreshHelper(ptrListView, new OnDownUpListener() {
            @Override
            public void onDown() {
                Log.e(TAG,"进入下拉刷新......");
                queryMessageList(0);
            }

            @Override
            public void onUp() {
                Log.e(TAG,"进入上滑加载......");
                // Pages by time: the next request asks from the createtime of the last loaded
                // item; an empty list falls back to 0, the same as a fresh pull-down.
                if (!mData.isEmpty()){
                    queryMessageList(mData.get(mData.size()-1).getCreatetime());
                }else{
                    queryMessageList(0);
                }

            }
        });
        listView.setAdapter(adapter);
        // The load-more footer stays hidden until the first list reply turns it on.
        mPullToRefreshHelper.showMore(false);
    }

    private  void showMessageDialog(MessageListEntry.RecordBean recordBean){
        CustomDialog customDialog =new CustomDialog(mActivity);
        customDialog.setTitle(getStrByResId(R.string.info)).setLeftBtnGone()
                .setContent(recordBean.getContent())
                .showDialog();
        // Button index 2, the right one, copies the message text; the left button is hidden and no
        // other index is handled.
        customDialog.setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
            @Override
            public void onClick(int i) {
                if (i==2){//右边，复制进剪贴板
                   CommonUtils.setClipboard(mActivity, ItStringUtil.safeToString(recordBean.getContent()));
                    showShortToast(getStrByResId(R.string.clipboard));
                }
            }
        });
    }

    private void messageRead(long messageid){
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("messageid", "" + messageid);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMessageRead, paramMap));

    }


    private void  deleteMessage(long messageid){
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("messageid", ""+messageid);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMessageDelete, paramMap));
    }
    /**
     * A fromtime of 0 requests the newest page; the progress dialog shown here is hidden in
     * onResponse.
     */
    private  void  queryMessageList(long fromtime){
        mProssDialog.show();
        Log.e(TAG,"queryMessageList, fromtime ="+fromtime);
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("fromtime", ""+fromtime);//首次时，传0，获取最新数据
        paramMap.put("count", ""+mOnePageCount);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlMessageList, paramMap));
    }

    @Override
    public void onResponse(String response, Call call, Response responseObj, HttpPackageParams hashMap) {
        super.onResponse(response, call, responseObj, hashMap);
        hideProssDialog();
        // A non-zero result code is treated as a server error: its message is shown, and for list
        // requests the refresh indicator is stopped so the list does not stay in the refreshing
        // state.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), mActivity));
            if (hashMap.getUrl().equals(Constants.Urls.urlMessageList)) {
                mPullToRefreshHelper.refreshComplete();
            }
            return;
        }

        if (hashMap.getUrl().equals(Constants.Urls.urlMessageList)) {
            mPullToRefreshHelper.refreshComplete();
            mPullToRefreshHelper.showMore(true);
            // The indicator is stopped and load-more is enabled before parsing, so a reply with no
            // record list still ends the refresh.
            MessageListEntry messageListEntry = mGson.fromJson(response, MessageListEntry.class);
            if (messageListEntry == null || messageListEntry.getRecord() == null) {
                return;
            }
            // The param was built as a string from the long, so a first-page request carries
            // exactly "0"; that page replaces mData and triggers an unread-count update, while
            // later pages append.
            if ("0".equals(hashMap.getParams().get("fromtime"))) {//如果是第一页，先清除旧数据
                mData.clear();
                mData.addAll(messageListEntry.getRecord());
                adapter.notifyDataSetChanged();
                if (getActivity() instanceof messageCallback) {
                    ((messageCallback) getActivity()).updateMessageCount();
                }
            }else{//add  data
                if (!messageListEntry.getRecord().isEmpty()){
                    mData.addAll(messageListEntry.getRecord());
                    adapter.notifyDataSetChanged();
                }
            }
            // Example: a full page of 30 records keeps load-more on and 12 records turns it off; a
            // full last page costs one more request, which then returns fewer records.
            boolean isHasMore = messageListEntry.getRecord().size()<mOnePageCount?false:true;//是否还有更多
            mPullToRefreshHelper.setMore(isHasMore);

            // The empty-state text shows only when nothing is loaded, including after a first page
            // with no records.
            if (mData.isEmpty()){
                findView(R.id.tv_nodata).setVisibility(View.VISIBLE);
            }else{
                findView(R.id.tv_nodata).setVisibility(View.GONE);
            }

        }else if (hashMap.getUrl().equals(Constants.Urls.urlMessageDelete)) {//删除成功后，重新加载列表
            queryMessageList(0);
        }else if (hashMap.getUrl().equals(Constants.Urls.urlMessageRead)) {//消息已读后，更新未读数量
            if (getActivity() instanceof messageCallback) {
                ((messageCallback) getActivity()).updateMessageCount();
            }
        }
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams params) {
        super.onError(call, response, e, params);
        // isAdded skips touching the refresh view once the fragment is detached; only list
        // requests own the refresh indicator.
        if (isAdded() && params.getUrl().equals(Constants.Urls.urlMessageList)) {
            mPullToRefreshHelper.refreshComplete();
        }
    }

}
