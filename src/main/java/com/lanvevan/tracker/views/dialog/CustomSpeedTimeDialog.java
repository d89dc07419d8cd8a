/*
 * A centered dialog for choosing a time range from four rows: index 0 is today from midnight until
 * now, 1 is yesterday, 2 is the last hour, and 3 is a custom range. The selected row is tracked by
 * the rows' selected state, which getIndex reads. For presets, changedTime shows the range on the
 * start and end labels. On done, the range is recomputed from the clock and sent to
 * CustomDialogLisTener with type 1. Other type codes report cancel (0), touch outside (-2), or a
 * request to pick the custom start (4) or end (5). The caller supplies those times through
 * setStartTime and setEndTime.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

import java.util.Calendar;

public class CustomSpeedTimeDialog extends BaseCustomDialog implements View.OnClickListener {
    private Context context;
    private LinearLayout mContentView;
    private TextView mTitleTv,mStart,mEnd;
    private TextView mDoneTv,mUnDoneTv;
    private View dialogView;
    private int mWidth=0;
    private boolean noDismiss=false;
    /**
     * Each row's array index is also its tag and its mode number.
     */
    private LinearLayout mItemLLYs[];
    private boolean canChick=true;
    /**
     * These are epoch milliseconds, shown on mStart and mEnd. They start as today's midnight and
     * the current time, and 0 means unset for the custom-range check.
     */
    private long startTime=0;
    private long endTime=0;
    public CustomSpeedTimeDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context=context;
        iniData();
    }

    public CustomSpeedTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context=context;
        iniData();
    }
    public CustomSpeedTimeDialog(Context context,boolean noDismiss) {
        super(context, R.style.mbasedialog_style);
        this.context=context;
        this.noDismiss=noDismiss;
        iniData();
    }
    protected CustomSpeedTimeDialog(Context context, boolean cancelable,
                                    DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context=context;
        iniData();
    }

    public void setCanChick(boolean canChick) {
        this.canChick = canChick;
    }

    void iniData(){
        mWidth= DipUtil.getWindowWidth(context);
        dialogView= LayoutInflater.from(context).inflate(R.layout.dialog_speed_time, null);
        mDoneTv=(TextView)dialogView.findViewById(R.id.tv_done);
        mUnDoneTv=(TextView)dialogView.findViewById(R.id.tv_undone);
        mTitleTv=(TextView)dialogView.findViewById(R.id.tv_title);
        mStart=(TextView)dialogView.findViewById(R.id.tv_start);
        mEnd=(TextView)dialogView.findViewById(R.id.tv_end);
        mContentView=(LinearLayout)dialogView.findViewById(R.id.content_view);
        mDoneTv.setOnClickListener(this);
        mUnDoneTv.setOnClickListener(this);
        mStart.setOnClickListener(this);
        mEnd.setOnClickListener(this);
        // Zeroing the hour, minute, second and millisecond fields gives today's midnight in the
        // default time zone.
        Calendar calendar=Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        startTime=calendar.getTimeInMillis();
        endTime= System.currentTimeMillis();
        mStart.setText(DateUtil.getStringTimeByLong(calendar.getTimeInMillis(),context));
        // The labels read the clock again, so they can differ by a few milliseconds from the
        // stored startTime and endTime.
        mEnd.setText(DateUtil.getStringTimeByLong(System.currentTimeMillis(),context));
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        mItemLLYs=new LinearLayout[4];
        mItemLLYs[0]=(LinearLayout)dialogView.findViewById(R.id.speed_time1);
        mItemLLYs[1]=(LinearLayout)dialogView.findViewById(R.id.speed_time2);
        mItemLLYs[2]=(LinearLayout)dialogView.findViewById(R.id.speed_time3);
        mItemLLYs[3]=(LinearLayout)dialogView.findViewById(R.id.speed_time4);
        for (int i=0;i<mItemLLYs.length;i++){
            // The shared listener recovers the row index from the tag; the int cast unboxes the
            // stored Integer.
            mItemLLYs[i].setTag(i);
            mItemLLYs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int tag= (int) view.getTag();
                    Log.i("CustomSpeedTime", "------onClick: "+tag);
                    // The times are updated before the selection moves. For tag 3, changedTime
                    // changes nothing, so the custom range starts from whatever range was last
                    // shown.
                    changedTime(tag);
                    for (int j=0;j<mItemLLYs.length;j++){
                        if (j==tag){
                            mItemLLYs[j].setSelected(true);
                        }else {
                            mItemLLYs[j].setSelected(false);
                        }
                    }
                }
            });

        }
        // Row 0 is preselected to match the initial today range set above, so getIndex returns 0
        // by default.
        mItemLLYs[0].setSelected(true);
    }

    /**
     * For example, at 15:30 i=2 shows 14:30 to 15:30, and i=1 shows yesterday 00:00:00.000 to
     * 23:59:59.999. Any other value, including 3, leaves both times as they are.
     */
    public void changedTime(int i){
        Calendar calendar=Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        if (i==0){
            setStartTime(calendar.getTimeInMillis());
            setEndTime(System.currentTimeMillis());
        }else if (i==1){
            // Yesterday runs from yesterday's midnight to 1 ms before today's midnight.
            long todayStart=calendar.getTimeInMillis();
            // Adding -1 to the day field rolls back across month and year boundaries, for example
            // from March 1 to the last day of February.
            calendar.add(Calendar.DAY_OF_MONTH,-1);
            setStartTime(calendar.getTimeInMillis());
            setEndTime(todayStart-1);
        }else if (i==2){
            // 60*60*1000 is 3,600,000 ms, one hour, which fits in an int before it is widened to
            // long.
            setStartTime(System.currentTimeMillis()-60*60*1000);
            setEndTime(System.currentTimeMillis());
        }

    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the first selected row, or 0 when none is selected, which then counts as today.
     */
    public int getIndex(){
        for (int i=0;i<mItemLLYs.length;i++){
            if (mItemLLYs[i].isSelected()){
                return i;
            }
        }
        return 0;
    }

    public void showDialog(){
        // For example, a window 1080 px wide gives a dialog 864 px wide.
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(mWidth*4/5,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView,mParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.show();
        if (noDismiss){
            setCanceledOnTouchOutside(false);
        }
    }




    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.tv_done){
            // Preset ranges are rebuilt from the clock at the moment done is pressed, so a dialog
            // left open reports an up-to-date range rather than the displayed one.
            Calendar calendar=Calendar.getInstance();
            // Without a listener, done only dismisses the dialog.
            if (mDialogLisTener!=null){
                if (getIndex()==0){
                    calendar.set(Calendar.HOUR_OF_DAY,0);
                    calendar.set(Calendar.MINUTE,0);
                    calendar.set(Calendar.SECOND,0);
                    calendar.set(Calendar.MILLISECOND,0);
                    mDialogLisTener.onClick(1,calendar.getTimeInMillis(), System.currentTimeMillis());
                }else if (getIndex()==1){
                    calendar.set(Calendar.HOUR_OF_DAY,0);
                    calendar.set(Calendar.MINUTE,0);
                    calendar.set(Calendar.SECOND,0);
                    calendar.set(Calendar.MILLISECOND,0);
                    // This range ends exactly at today's midnight, while changedTime shows
                    // midnight minus 1 ms.
                    long todayStart=calendar.getTimeInMillis();
                    calendar.add(Calendar.DAY_OF_MONTH,-1);
                    mDialogLisTener.onClick(1,calendar.getTimeInMillis(),todayStart);
                }else if(getIndex()==2){
                    mDialogLisTener.onClick(1,System.currentTimeMillis()-60*60*1000, System.currentTimeMillis());
                }else {
                    // 自定义时间 start、end时间指代表
                    if (startTime==0||endTime==0){
                        Toast.makeText(context,context.getString(R.string.inputBeginEndTime),Toast.LENGTH_SHORT).show();
                        return;
                    }else if(endTime<=startTime) {
                        Toast.makeText(context,context.getString(R.string.endTimeError),Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mDialogLisTener.onClick(1,startTime, endTime);
                }
            }
            this.dismiss();
        }else if (v.getId()==R.id.tv_start){
            // The start and end labels react only in custom mode. Their listener call has no null
            // check, so a listener is needed before custom mode is used.
            if (getIndex()==3) {
                // 选择时间
                mDialogLisTener.onClick(4, 0, 0);
            }
        }else if (v.getId()==R.id.tv_end){
            if (getIndex()==3) {
                // 选择时间 end时间
                mDialogLisTener.onClick(5, 0, 0);
            }
        }else if (v.getId()==R.id.tv_undone){
            // Type 0 tells the caller the dialog was cancelled with the left button.
            if (mDialogLisTener!=null){
                mDialogLisTener.onClick(0,0, 0);
            }
            this.dismiss();
        }
    }
    @Override
    protected void onTouchOutside() {
        super.onTouchOutside();
        // Type -2 reports a touch outside the dialog, after the base class has handled it.
        if (mDialogLisTener!=null){
            mDialogLisTener.onClick(-2,0, 0);
        }
    }

    public CustomSpeedTimeDialog setTitle(String title){
        mTitleTv.setText(ItStringUtil.safeToString(title));
        return this;
    }
    public CustomSpeedTimeDialog addViewToContentView(View view){
        mContentView.addView(view);
        return this;
    }

    public CustomSpeedTimeDialog addTextViewToContentView(String content){
        TextView mTextView=new TextView(context);
        mTextView.setTextColor(ContextCompat.getColor(context,R.color.text_black));
        mTextView.setText(content);
        mContentView.addView(mTextView);
        LinearLayout.LayoutParams mParams=(LinearLayout.LayoutParams) mTextView.getLayoutParams();
        mParams.topMargin= DipUtil.dip2px(context,10);
        return this;
    }

    public CustomSpeedTimeDialog setRightBtnText(String text){
        mDoneTv.setText(ItStringUtil.safeToString(text));
        return this;
    }

    public TextView getmDoneTv() {
        return mDoneTv;
    }

    public CustomSpeedTimeDialog setLeftBtn(String text){
        mUnDoneTv.setText(ItStringUtil.safeToString(text));
        return this;
    }

    public CustomSpeedTimeDialog setLeftBtnGone(){
        mUnDoneTv.setVisibility(View.GONE);

        return this;
    }


    private CustomDialogLisTener mDialogLisTener;
    /**
     * type is 1 for a chosen range; 0, -2, 4 and 5 carry no times and pass 0 for both.
     */
    public interface CustomDialogLisTener{
        public void onClick(int type,long startTime,long endTime);
    }

    public void setmDialogLisTener(CustomDialogLisTener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * This updates the label as well as the field but does not change the selected row. A caller
     * answering type 4 sets the custom start this way.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        mStart.setText(DateUtil.getStringTimeByLong(startTime,context));
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * A caller answering type 5 sets the custom end this way, and the next done press checks it
     * against startTime.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        mEnd.setText(DateUtil.getStringTimeByLong(endTime,context));
    }
}
