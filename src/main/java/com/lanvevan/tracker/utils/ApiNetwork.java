/*
 * Turns calls for geofences, device lists, report tasks, report files, logout and push-token
 * refresh into server requests, with one method per request. Each request method builds a fresh
 * HashMap of string parameters and pairs it with one of the static URLs in an HttpPackageParams.
 * It hands that to the injected OkgoUtil together with the single OnStringCallback given at
 * construction and a string label. Most methods first show the optional WaitingDialog, subject to
 * the showLoading flag, while logout and refreshFcmToken skip it. Apart from that flag, no state
 * changes between calls.
 */
package com.lanvevan.tracker.utils;

import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.ReportTaskListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.OkgoUtil;
import com.lanvevan.tracker.net.OnStringCallback;
import com.lanvevan.tracker.views.dialog.WaitingDialog;

import java.util.HashMap;

public class ApiNetwork {
    /**
     * Each URL is RootUrl with a method=... query appended directly, so any separator such as '?'
     * or '&' has to be part of RootUrl itself. The constants differ only in that method value.
     */
    public final static String urlCutomerFences = Constants.Config.RootUrl + "method=listGeofence";
    public final static String urlCutomerCreateFence = Constants.Config.RootUrl + "method=newefence";
    public final static String urlCutomerEditFence = Constants.Config.RootUrl + "method=editefence";
    public final static String urlCutomerDeleteFence = Constants.Config.RootUrl + "method=deleteefence";

    /**
     * urlEfenceBindDevices is used by queryGeofenceBindDevices and the Update variant by
     * updateGeofenceBindDevices. The device-side pair below follows the same read/write split.
     */
    public final static String urlEfenceBindDevices = Constants.Config.RootUrl + "method=geofenceDeviceAll";//区域绑定车辆
    public final static String urlEfenceBindDevicesUpdate = Constants.Config.RootUrl + "method=geofenceBindDevice";//区域绑定车辆

    public final static String urlDeviceBindFences = Constants.Config.RootUrl + "method=deviceGeofenceAll";//车辆绑定区域
    public final static String urlDeviceBindFencesUpdate = Constants.Config.RootUrl + "method=deviceBindGeofence";//车辆绑定区域

    public final static String urlReportTaskList = Constants.Config.RootUrl + "method=listTask";//报告任务列表
    public final static String urlReportTaskCreate = Constants.Config.RootUrl + "method=createTask";//创建任务
    public final static String urlReportTaskEdit = Constants.Config.RootUrl + "method=updateTask";//编辑任务
    public final static String urlReportTaskDelete = Constants.Config.RootUrl + "method=deleteTask";//删除任务

    public final static String urlDeviceList = Constants.Config.RootUrl + "method=deviceList";

    public final static String urlReportFileList = Constants.Config.RootUrl + "method=listReport";
    public final static String urlReportFileDelete = Constants.Config.RootUrl + "method=deleteReport";

    public final static String urlRefreshFcmToken = Constants.Config.RootUrl + "method=refreshFCMToken";
    public final static String urlLogout = Constants.Config.RootUrl + "method=logout";

    /**
     * Shared by every request, so all responses from one instance go to the one callback. The
     * label passed as loadData's second argument is the only per-request value handed along
     * besides the URL and parameters.
     */
    private OkgoUtil mOkgoUtil;
    private OnStringCallback callback;
    /**
     * Defaults to true. setShowLoading(false) stops later requests from showing the dialog but
     * does not hide one already shown.
     */
    private boolean showLoading = true;

    /**
     * May be null, in which case showLoading does nothing.
     */
    private WaitingDialog mProssDialog;

    /**
     * Stores the collaborators as given, with no checks, so a null mOkgoUtil only surfaces as a
     * NullPointerException when a request method calls loadData.
     */
    public ApiNetwork(OkgoUtil mOkgoUtil, OnStringCallback callback, WaitingDialog mProssDialog) {
        this.mOkgoUtil = mOkgoUtil;
        this.callback = callback;
        this.mProssDialog = mProssDialog;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /**
     * Converts customerid with ItStringUtil.safeToString, whereas several later methods convert
     * ids with + "". Either way the map only ever holds String values.
     */
    public void queryDeviceList(long customerid) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(customerid));
        mOkgoUtil.loadData(callback, "queryDeviceList", new HttpPackageParams(urlDeviceList, params));
    }

    /**
     * maptype is sent unchanged next to the customer id; the same key is also sent by newGeofence
     * and updateGeofence.
     */
    public void queryCustomerFences(long customerid, String maptype) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(customerid));
        params.put("maptype", maptype);
        mOkgoUtil.loadData(callback, "queryCustomerFences", new HttpPackageParams(urlCutomerFences, params));
    }

    /**
     * Creates a geofence for a customer. Only customerid and geofencetype are converted here;
     * every other value goes into the map exactly as the caller passed it, and HashMap keeps a
     * null as null.
     */
    public void newGeofence(long customerid, String geofencename, int geofencetype, String geofenceparam, String speed, String usetimes, String maptype) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(customerid));
        params.put("geofencename", geofencename);
        params.put("geofencetype", geofencetype + "");
        params.put("geofenceparam", geofenceparam);
        params.put("speed", speed);
        params.put("usetimes", usetimes);
        params.put("maptype", maptype);
        mOkgoUtil.loadData(callback, "newGeofence", new HttpPackageParams(urlCutomerCreateFence, params));
    }

    /**
     * Sends the same fields as newGeofence, but keyed by geofenceid instead of customerid and with
     * an extra color parameter.
     */
    public void updateGeofence(
            long geofenceid, String geofencename, int geofencetype,
            String geofenceparam, String color, String speed, String usetimes, String maptype) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("geofenceid", ItStringUtil.safeToString(geofenceid));
        params.put("geofencename", geofencename);
        params.put("geofencetype", geofencetype + "");
        params.put("geofenceparam", geofenceparam);
        params.put("color", color);
        params.put("speed", speed);
        params.put("usetimes", usetimes);
        params.put("maptype", maptype);
        mOkgoUtil.loadData(callback, "updateGeofence", new HttpPackageParams(urlCutomerEditFence, params));
    }

    public void deleteEfence(long geofenceid) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("geofenceid", ItStringUtil.safeToString(geofenceid));
        // force is always sent as "1"; nothing in this class sends another value.
        params.put("force", "1");
        mOkgoUtil.loadData(callback, "deleteEfence", new HttpPackageParams(urlCutomerDeleteFence, params));
    }

    /**
     * Only shows the dialog; nothing in this class hides it. It needs both a non-null dialog and
     * the showLoading flag, so a null dialog or setShowLoading(false) makes every request silent.
     */
    private void showLoading() {
        if (mProssDialog != null && showLoading) {
            mProssDialog.show();
        }
    }

    public void queryGeofenceBindDevices(long geofenceid) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("geofenceid", geofenceid + "");
        // The label here is "geofenceBindDevices", not the method name, so code that matches on
        // labels must use this exact string.
        mOkgoUtil.loadData(callback, "geofenceBindDevices", new HttpPackageParams(urlEfenceBindDevices, params));
    }

    /**
     * The four binding values go into the map exactly as the caller built them, so a null stays
     * null.
     */
    public void updateGeofenceBindDevices(long geofenceid, String geofencein, String geofenceout, String geofencespeed, String geofencerelaycommand) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("geofenceid", geofenceid + "");
        params.put("geofencein", geofencein);
        params.put("geofenceout", geofenceout);
        params.put("geofencespeed", geofencespeed);
        params.put("geofencerelaycommand", geofencerelaycommand);
        mOkgoUtil.loadData(callback, "updateGeofenceBindDevices", new HttpPackageParams(urlEfenceBindDevicesUpdate, params));
    }

    public void queryDeviceBindGeofences(long deviceid) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceid + "");
        mOkgoUtil.loadData(callback, "queryDeviceBindGeofences", new HttpPackageParams(urlDeviceBindFences, params));
    }

    public void updateDeviceBindGeofences(long deviceid, String geofencein, String geofenceout, String geofencespeed, String geofencerelaycommand) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", deviceid + "");
        // Appending "" to a String argument turns a null into the text "null" before sending.
        // updateGeofenceBindDevices keeps the null instead.
        params.put("geofencein", geofencein + "");
        params.put("geofenceout", geofenceout + "");
        params.put("geofencespeed", geofencespeed + "");
        params.put("geofencerelaycommand", geofencerelaycommand + "");
        mOkgoUtil.loadData(callback, "updateDeviceBindGeofences", new HttpPackageParams(urlDeviceBindFencesUpdate, params));
    }

    public void queryTaskReportList(long customerid) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", ItStringUtil.safeToString(customerid));
        mOkgoUtil.loadData(callback, "queryTaskReportList", new HttpPackageParams(urlReportTaskList, params));
    }

    /**
     * customerid comes from the argument, not from recordBean. Boolean flags are sent as "1" or
     * "0" and numeric getters are converted with + "". The two list fields go through
     * ItStringUtil.joinArray, and the remaining string getters pass through unchanged.
     */
    public void newReportTask(long customerid, ReportTaskListEntry.RecordBean recordBean) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", customerid + "");//客户编码
        params.put("runtype", recordBean.getRuntype() + "");//运行方式，0定时
        params.put("taskname", recordBean.getTaskname());//任务名称
        params.put("reporttype", recordBean.getReporttype() + "");//报运类型
        params.put("isrunbyday", recordBean.getIsrunbyday() + "");//日运行类，“*”即每日
        params.put("isrunbyweek", recordBean.getIsrunbyweek() + "");//周运行类型，“*”即每周
        params.put("starttime", recordBean.getStarttime() + "");//开始时间
        params.put("endtime", recordBean.getEndtime() + "");//结束时间
        params.put("isalldevice", recordBean.getIsalldevice() + "");//是否所有设备
        params.put("deviceids", recordBean.getDeviceids());//设备编码数组
        params.put("emails", recordBean.getEmails());//邮件地址
        params.put("filetype", recordBean.getFiletype() + "");//文件类型1pdf2excel3两种一起
        params.put("isdriftfilter", recordBean.isIsdriftfilter() ? "1" : "0");//是否漂移点过滤
        params.put("isaccon", recordBean.isIsaccon() ? "1" : "0");//是否ACC开
        params.put("isaccoff", recordBean.isIsaccoff() ? "1" : "0");//是否ACC关
        params.put("isgeofencename", recordBean.isIsgeofencename() ? "1" : "0");//是否围栏名称
        params.put("drivebehavior", ItStringUtil.joinArray(recordBean.getDrivebehavior()));//驾驶行为，列表如：[“1”,”3”]，空数组表示忽略
        params.put("alarmtype", ItStringUtil.joinArray(recordBean.getAlarmtype()));//告警报表，填例如： [“0”， “9”，“12”]
        params.put("daystarttime", recordBean.getDaystarttime());//日周期开始时间
        params.put("dayendtime", recordBean.getDayendtime());//日周期结束时间
        params.put("weekstarttime", recordBean.getWeekstarttime());//周周期开始日期
        params.put("weekendtime", recordBean.getWeekendtime());//周周期结束天期
        mOkgoUtil.loadData(callback, "newReportTask", new HttpPackageParams(urlReportTaskCreate, params));
    }

    /**
     * Builds the same parameters as newReportTask plus taskid taken from recordBean. A field added
     * to one of the two methods has to be added to the other to keep create and edit in step.
     */
    public void updateReportTask(long customerid, ReportTaskListEntry.RecordBean recordBean) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();

        params.put("taskid", recordBean.getTaskid() + "");//任务编码
        params.put("customerid", customerid + "");//客户编码
        params.put("runtype", recordBean.getRuntype() + "");//运行方式，0定时
        params.put("taskname", recordBean.getTaskname());//任务名称
        params.put("reporttype", recordBean.getReporttype() + "");//报运类型
        params.put("isrunbyday", recordBean.getIsrunbyday() + "");//日运行类，“*”即每日
        params.put("isrunbyweek", recordBean.getIsrunbyweek() + "");//周运行类型，“*”即每周
        params.put("starttime", recordBean.getStarttime() + "");//开始时间
        params.put("endtime", recordBean.getEndtime() + "");//结束时间
        params.put("isalldevice", recordBean.getIsalldevice() + "");//是否所有设备
        params.put("deviceids", recordBean.getDeviceids());//设备编码数组
        params.put("emails", recordBean.getEmails());//邮件地址
        params.put("filetype", recordBean.getFiletype() + "");//文件类型1pdf2excel3两种一起
        params.put("isdriftfilter", recordBean.isIsdriftfilter() ? "1" : "0");//是否漂移点过滤
        params.put("isaccon", recordBean.isIsaccon() ? "1" : "0");//是否ACC开
        params.put("isaccoff", recordBean.isIsaccoff() ? "1" : "0");//是否ACC关
        params.put("isgeofencename", recordBean.isIsgeofencename() ? "1" : "0");//是否围栏名称
        params.put("drivebehavior", ItStringUtil.joinArray(recordBean.getDrivebehavior()));//驾驶行为，列表如：[“1”,”3”]，空数组表示忽略
        params.put("alarmtype", ItStringUtil.joinArray(recordBean.getAlarmtype()));//告警报表，填例如： [“0”， “9”，“12”]
        params.put("daystarttime", recordBean.getDaystarttime());//日周期开始时间
        params.put("dayendtime", recordBean.getDayendtime());//日周期结束时间
        params.put("weekstarttime", recordBean.getWeekstarttime());//周周期开始日期
        params.put("weekendtime", recordBean.getWeekendtime());//周周期结束天期
        mOkgoUtil.loadData(callback, "updateReportTask", new HttpPackageParams(urlReportTaskEdit, params));
    }

    public void deleteReporttask(long taskid) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("taskid", taskid + "");//任务编码
        mOkgoUtil.loadData(callback, "deleteReporttask", new HttpPackageParams(urlReportTaskDelete, params));
    }

    public void queryReportFileList(long customerid, int reporttype, long starttime, long endtime, long fromid, int count) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", customerid + "");//客户编码
        params.put("reporttype", reporttype + "");//报表类型
        // starttime and endtime are left out when zero or negative, so 0 means no bound. For
        // example, starttime 0 with endtime 5000 sends only endtime=5000. fromid and count are
        // always sent, for paging.
        if (starttime > 0) {
            params.put("starttime", starttime + "");//开始时间
        }
        if (endtime > 0) {
            params.put("endtime", endtime + "");//结束时间
        }
        params.put("fromid", fromid + "");//起始id
        params.put("count", count + "");//每页记录数
        // The label is "urlReportFileList", the constant's name rather than the method name.
        mOkgoUtil.loadData(callback, "urlReportFileList", new HttpPackageParams(urlReportFileList, params));
    }

    public void deleteReportFile(long reportfileid) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("reportfileid", reportfileid + "");
        mOkgoUtil.loadData(callback, "deleteReportFile", new HttpPackageParams(urlReportFileDelete, params));
    }

    /**
     * Shows no loading dialog. version is fixed at "2", the same value refreshFcmToken sends.
     */
    public void logout() {
        HashMap<String, String> params = new HashMap<>();
        params.put("version", "2");
        mOkgoUtil.loadData(callback, "logout", new HttpPackageParams(urlLogout, params));
    }

    /**
     * Passes both tokens unchanged and, like logout, shows no dialog.
     */
    public void refreshFcmToken(String oldtoken, String newtoken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("oldfcmtoken", oldtoken);
        params.put("newfcmtoken", newtoken);
        params.put("version", "2");
        mOkgoUtil.loadData(callback, "refreshFcmToken", new HttpPackageParams(urlRefreshFcmToken, params));
    }


}
