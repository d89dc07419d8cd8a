/*
 * Holds the app's fixed settings as static constants grouped into nested classes. These cover the
 * service host and the endpoint URLs built from it, numeric codes for reports, icons, cards, SIM
 * states, units and pages, and a few shared intervals and reference dates. Nearly every endpoint
 * is the service root followed by a method selector, so changing the host in Config moves every
 * URL derived from it. There are no methods, and other code reads these values directly. Each
 * nested class is initialized on its own first use; the outer class's array and Date fields are
 * set only when the outer class itself is first touched.
 */
package com.lanvevan.tracker.common;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DateUtil;

import java.util.Date;

/**
 * Only a namespace: every member is static, so values are reached as Constants.Config.HOST and
 * similar without an instance. Reading a nested class does not initialize this outer class, so
 * DateUtil runs only when an outer field such as LIFELONG_TIME or SIM_STATUS_TXT is first read.
 */
public class Constants {
    /**
     * Host, base URLs and app-wide switches. Fields that are compile-time constants (final
     * primitives or Strings built only from literals and other such constants, such as HOST and
     * RootUrl) are copied into each class that reads them. Classes using them must be rebuilt when
     * a value here changes.
     */
    public static class Config {
        /**
         * Has the same literal value as STORE_FOLDER below, but the two are separate constants, so
         * one can change without the other.
         */
        public static final String HTTP_HEADER = "TrackerApp";
        public static final int NET_SUCCESS_CODE = 0; //网络返回标志码。 0: 操作成功
        public static final String STORE_FOLDER = "TrackerApp";

        /**
         * A final boolean constant, so every check against it is fixed when the code is built and
         * cannot be switched at run time.
         */
        public static final boolean DEBUG = false;
        /**
         * Single source for the server name. RootUrl, REPORTDOWNLOAD_URL, urlConfiguration, the
         * String.format endpoints in Urls and the second entry of VALDATE_HOSTS are all derived
         * from it.
         */
        public static final String HOST = "app2.service.example";

        /**
         * Holds only HOST. The array reference is final, but its elements can still be reassigned
         * by any caller.
         */
        public static final String[] DNS_IP_DOMAIN_ARRAY = {HOST};
        /**
         * Not final, so both the reference and its elements can be replaced at run time. The
         * second entry drops HOST's first label: indexOf finds the first dot and substring starts
         * just past it, so a host "a.b.c" yields "b.c". If HOST had no dot, indexOf returns -1,
         * the start becomes 0, and the whole host is kept.
         */
        public static String[] VALDATE_HOSTS = {"platform.example",
                HOST.substring(HOST.indexOf('.') + 1),
                "google.com",
                "baidu.com",
                "statkart.no",
                "development.com",
                "service.example"};

        /**
         * Ends in "?" so each endpoint in Urls can append "method=..." directly as the first query
         * parameter. Any further parameters must then be joined with "&".
         */
        public static final String RootUrl = "https://" + HOST + "/App2Service?";

        /**
         * Also ends in "?" and uses a different path from RootUrl, so its first parameter follows
         * without "&".
         */
        public static final String REPORTDOWNLOAD_URL = "https://" + HOST + "/download/report/file?";

        /**
         * Same base as RootUrl with the config method selector already attached. Further
         * parameters need "&".
         */
        public static final String urlConfiguration = "https://" + HOST + "/App2Service?method=config";

        /**
         * Map-provider identifiers compared as strings. MAP_TYPE_GOOGLE and MAP_TYPE_BAIDU hold
         * the same text as the matching GEOCODING_ values below, so a string that equals one also
         * equals the other.
         */
        public static final String MAP_TYPE_MAPBOX = "MapBox";
        public static final String MAP_TYPE_GOOGLE = "GOOGLE";
        public static final String MAP_TYPE_BAIDU = "BAIDU";

        /**
         * Upper bound in days for a playback time range.
         */
        public static final int PlaybackTimeRangeMaxDays = 31;

        //BAIDU 百度  GOOGLE 谷歌
        public static final String GEOCODING_GOOGLE = "GOOGLE";
        /**
         * Same string as MAP_TYPE_BAIDU, but kept separate so the geocoding choice can differ from
         * the map choice.
         */
        public static final String GEOCODING_BAIDU = "BAIDU";

        /**
         * Upper bound on the number of login accounts; shares its value of 3 with
         * DEFAULT_RETRY_COUNT only by coincidence.
         */
        public static final int MaxLoginAccount = 3;
        public static final int PlayBackMinSpeed = 5;
        /**
         * The value 180 is also the third entry of PARKINGTIMEARR, so a default chosen from that
         * list lines up with one of its options.
         */
        public static final int ParkingDefaultTime=180;

        /**
         * Compares two fixed literals case-insensitively. They differ, so this is always false and
         * cannot change at run time.
         */
        public static final boolean isNordicGPSMap = "PartnerMap".equalsIgnoreCase("TrackerApp");
        /**
         * Two separate caps, 20000 and 1000. Which one applies is decided by callers.
         */
        public static final int MAX_INFOWINDOW_SHOW_NUMBER = 20000;
        public static final int MAX_INFOWINDOW_SHOW_NUMBER_HINDI = 1000;

        /**
         * Shared retry count, 3.
         */
        public static final int DEFAULT_RETRY_COUNT = 3;


    }

    public static class H5Urls{

    }

    /**
     * Endpoint URLs. Most are RootUrl plus "method=name", so the method selector is the first
     * query parameter and callers add the rest with "&". Those built with String.format against
     * HOST use other paths ending in "?", so their first parameter follows directly. Those
     * String.format results are not compile-time constants; they are built when Urls is first
     * initialized.
     */
    public static class Urls {
        /**
         * Already carries query parameters, so any extra parameter must start with "&", not "?".
         */
        public static final String urlBaiduAddress = "http://api.map.baidu.com/geocoder/v2/?output=json&pois=1";
        /**
         * Like the URL above, its query string is already open, so callers append with "&".
         */
        public static final String urlGoogleAddress = "https://maps.google.com/maps/api/geocode/json?language=en&sensor=true";

        /**
         * 用户登录
         */
        public final static String urlUserLogin = Config.RootUrl + "method=login";
        /**
         * 获取最新的App版本信息
         */
        public final static String urlCheckAppVersion = Config.RootUrl + "method=latestversion";
        /**
         * 拉取首页设备列表
         */
        public final static String urlCustomerDeviceAndGpsone = Config.RootUrl + "method=customerDeviceAndGpsone";
        /**
         * 分页拉取首页设备列表
         */
        public final static String urlMonitor = Config.RootUrl + "method=monitor";
        /**
         * 根据设备Id搜索设备
         */
        public final static String urlDeviceAndGpsone = Config.RootUrl + "method=deviceAndGpsone";
        /**
         * 得到历史轨迹
         */
        public final static String urlDeviceTrack = Config.RootUrl + "method=track";

        /**
         * 修改密码
         */
        public final static String urlModifypwd = Config.RootUrl + "method=modifypwd";

        /**
         * 找回密码-发送邮件
         */
        public final static String urlFindPwdSend = String.format("https://%s/api/retrieve/code/send?", Config.HOST);

        /**
         * 找回密码-修改密码
         */
        public final static String urlFindPwdSet = String.format("https://%s/api/retrieve/password/set?", Config.HOST);

        /**
         * 轨迹回放
         */
        public static final String urlPlayBack = Config.RootUrl + "method=playback";
        /***
         * 获取我的服务提供商信息
         */
        public static final String urlMyProviderInfo = Config.RootUrl + "method=myProviderInfo";
        /**
         * 保存超速报警信息
         */
        public static final String urlSaveOverspeedAlarmInfo = Config.RootUrl + "method=saveOverspeedAlarmInfo";
        /**
         * 编辑超速开关
         */
        public static final String urlEditOverspeedSwitch = Config.RootUrl + "method=editOverspeedSwitch";
        /**
         * 编辑超速值
         */
        public static final String urlEditOverspeedValue = Config.RootUrl + "method=editOverspeedValue";
        /**
         * 保存ACC 报警相关信息
         */
        public static final String urlSaveAccAlarmInfo = Config.RootUrl + "method=editAccSwitch";

        /**
         * 编辑设备
         */
        public static final String urlEditdevice = Config.RootUrl + "method=editdevice";

        /**
         * 上传设备图标
         */
        public static final String urlUploadDeviceImage = Config.RootUrl + "method=uploadVehiclePicture";

        /**
         * 获得设备安装信息
         */
        public static final String urlDeviceInstallInfo = Config.RootUrl + "method=getInstallInfo";

        /**
         * 更新设备安装信息
         */
        public static final String urlDeviceUpdateInstallInfo = Config.RootUrl + "method=editInstallInfo";

        /**
         * 上传安装图
         */
        public static final String urlUploadInstallImages = Config.RootUrl + "method=uploadInstallationPictures";

        /**
         * 删除安装图片
         */
        public static final String urlDeleteInstallImages = Config.RootUrl + "method=removeInstallImage";

        /**
         * 设备命令列表
         */
        public static final String urlCmdlist = Config.RootUrl + "method=cmdlist";

        /**
         * 发送设备命令
         */
        public static final String urlSendcmd = Config.RootUrl + "method=sendcmd";

        /**
         * 查询命令状态
         */
        public static final String urlCmdStatus = Config.RootUrl + "method=cmdstatus";

        /**
         * 获取SOS电话
         */
        public static final String urlGetsos = Config.RootUrl + "method=getsos";

        /**
         * 设置SOS电话
         */
        public static final String urlSetsos = Config.RootUrl + "method=setsos";

        /**
         * 电子栅栏列表
         */
        public static final String urlEfencelist = Config.RootUrl + "method=efencelist";
        /**
         * 新增电子栅栏
         */
        public static final String urlewefence = Config.RootUrl + "method=newefence";
        /**
         * 编辑电子栅栏
         */
        public static final String urlEditefence = Config.RootUrl + "method=editefence";
        /**
         * 启用/禁用电子栅栏
         */
        public static final String urlSwitchefence = Config.RootUrl + "method=switchefence";


        /**
         * 删除电子栅栏
         */
        public static final String urlDeleteefence = Config.RootUrl + "method=deleteefence";

        /**
         * 获取我的信息
         */
        public static final String urlMyprofile = Config.RootUrl + "method=myprofile";

        /**
         * 编辑我的信息
         */
        public static final String urlEditMyprofile = Config.RootUrl + "method=editprofile";

        /**
         * 上传我的头像
         */
        public static final String urlEditPratrait = Config.RootUrl + "method=editPortrait";

        /**
         * 查询报警列表
         */
        public static final String urlAlarmList = Config.RootUrl + "method=alarmList";

        /**
         * 清理报警
         */
        public static final String urlClearallalarm = Config.RootUrl + "method=clearallalarm";

        /**
         * 查询报警设置
         */
        public static final String urlAlarmsettings = Config.RootUrl + "method=alarmsettings";

        /**
         * 保存报警设置项
         */
        public static final String urlSaveAlarmSettings = Config.RootUrl + "method=saveAlarmSettings";

        /**
         * 查询报警详情
         */
        public static final String urlAlarmdetail = Config.RootUrl + "method=alarmDetail";

        /**
         * 未读报警
         */
        public static final String urlUnreadAlarmNumber = Config.RootUrl + "method=unreadAlarmNumber";

        /**
         * 获得拥有当前设备的客户列表
         */
        public static final String urlDeviceCustomerList = Config.RootUrl + "method=relationshipByDeviceId";

        /**
         * 下级客户列表
         */
        public static final String urlSubCustomer = Config.RootUrl + "method=subCustomerList";
        /**
         * A separate method name from urlSubCustomer. The two are distinct endpoints, not aliases.
         */
        public static final String urlSubCustomer2 = Config.RootUrl + "method=subCustomerList2";

        /**
         * 查询逆向地址地址
         */
        public static final String urlProtrackAddress = String.format("https://%s/api/geocode?", Config.HOST);
        /**
         * A separate method from urlCmdlist, which stays defined above. Both are kept.
         */
        public static final String urlCmdlist2 = Config.RootUrl + "method=cmdlist2";
        /**
         * Command history, alongside urlCmdStatus and urlSendcmd for the same command feature.
         */
        public static final String urlCmdhistory = Config.RootUrl + "method=cmdhistory";

        /**
         * Tyre pressure detail endpoint.
         */
        public static final String urlTirePressure = Config.RootUrl + "method=tirepressuredetail";
        /**
         * Generic search endpoint. It is separate from the IMEI and SIM card searches further
         * down.
         */
        public static final String urlSearch = Config.RootUrl + "method=search";

        /**
         * 链接共享历史
         */
        public static final String urlShareList = Config.RootUrl + "method=sharelinkhistory";

        /**
         * 新链接共享
         */
        public static final String urlNewShareLink = Config.RootUrl + "method=buildsharelink";

        /**
         * 删除链接共享
         */
        public static final String urlDelhareLink = Config.RootUrl + "method=removeShareLocation";

        /**
         *  更新链接共享状态(有效/无效)
         */
        public static final String urlUpdateShareLinkStatus = Config.RootUrl + "method=updatesharelinkstatus";

        /**
         * 删除指定告警
         */
        public static final String urlDeleteAlarm = Config.RootUrl + "method=deletealarm";
        /**
         * Timezone and customer settings endpoints. Get and set use different method names,
         * getCustomerSettings and setCustomerSettings.
         */
        public static final String urlEditTimezone = Config.RootUrl + "method=edittimezone";
        public static final String urlGetCustomerSettings = Config.RootUrl + "method=getCustomerSettings";
        public static final String urlSaveCustomerSettings = Config.RootUrl + "method=setCustomerSettings";
        /**
         * Geofence creation by a shortcut method name, separate from urlewefence in the fence
         * group above.
         */
        public static final String urlQuicklySetGeoFence = Config.RootUrl + "method=quicklyNewGeofence";
        /**
         * Fetches one OBD data record, going by the method name getObdDataOne.
         */
        public static final String urlGetObdData = Config.RootUrl + "method=getObdDataOne";
        /**
         * Customer tree search, a different method from urlSubCustomer and urlSubCustomer2.
         */
        public static final String urlSearchCustomerTree = Config.RootUrl + "method=searchcustomertree";
        /**
         * List, add, edit and delete for points of interest. Each one differs only in the method
         * selector.
         */
        public static final String urlPoiList = Config.RootUrl + "method=poiList";
        public static final String urlPoiAdd = Config.RootUrl + "method=addPoi";
        public static final String urlPoiEdit = Config.RootUrl + "method=editPoi";
        public static final String urlPoiDelete = Config.RootUrl + "method=deletePoi";

        /***
         * 消息相关
         */
        public static final String urlHasUnreadMessage = Config.RootUrl + "method=hasUnreadMessages";
        /**
         * hasUnreadMessages above and unreadMessageCount here are separate calls.
         */
        public static final String urlMessageUnreadCount = Config.RootUrl + "method=unreadMessageCount";
        /**
         * Message list, delete, read and detail endpoints, each with its own method selector on
         * RootUrl.
         */
        public static final String urlMessageList = Config.RootUrl + "method=messageList";
        public static final String urlMessageDelete = Config.RootUrl + "method=deleteMessage";
        public static final String urlMessageRead = Config.RootUrl + "method=readMessage";
        public static final String urlMessageDetail = Config.RootUrl + "method=messageDetail";


        /***
         * 反馈
         */
        public static final String urlFeedbackList = Config.RootUrl + "method=listFeedback";
        /**
         * Feedback endpoints. The method names put the verb first (countUnreadFeedback,
         * readFeedback, removeFeedback), unlike the message group.
         */
        public static final String urlFeedbackUnreadCount = Config.RootUrl + "method=countUnreadFeedback";
        public static final String urlFeedbackRead = Config.RootUrl + "method=readFeedback";
        public static final String urlFeedbackDelete = Config.RootUrl + "method=removeFeedback";

        /**
         * Door alert switch, sitting apart from the other switch endpoints near the end of Urls.
         */
        public static final String urlSaveDoorAlertSettings = Config.RootUrl + "method=editDoorAlertSwitch";

        /**
         * 积分历史记录
         */
        public static final String urlPointHistory=Config.RootUrl+"method=pointhistory";

        /**
         * 积分历史记录详情
         */
        public static final String urlPointHistoryDetail=Config.RootUrl+"method=pointhistorydetail";

        /**
         * 积分转充值卡
         */
        public static final String urlMoveRechargePoint=Config.RootUrl+"method=moverechargepoint";

        /**
         * 积分转导入卡
         */
        public static final String urlMoveImportPoint=Config.RootUrl+"method=moveimportpoint";

        /**
         * 积分全部转出
         */
        public static final String urlMovePointAllType=Config.RootUrl+"method=pointMoveAll";

        /**
         * 摘要信息
         */
        public static final String urlSummaryInfo=Config.RootUrl+"method=summaryinfo";

        /**
         * 创建新客户
         */
        public static final String urlNewCustomer=Config.RootUrl+"method=newcustomer";

        /**
         * 设备类型列表
         */
        public static final String urlDeviceTypes=Config.RootUrl+"method=devicetypesV2";

        /**
         * 导入设备
         */
        public static final String urlImportDevice=Config.RootUrl+"method=importdevice";

        /**
         * 重置设备密码
         */
        public static final String urlResetDevicePasswd=Config.RootUrl+"method=resetdevicepasswd";

        /**
         * 为指定客户重置密码
         */
        public static final String urlResetCustomerPasswd=Config.RootUrl+"method=resetcustomerpasswd";

        /**
         * 设备续费
         */
        public static final String urlRecharge=Config.RootUrl+"method=recharge";

        /**
         * 转移设备
         */
        public static final String urlMoveDevice=Config.RootUrl+"method=movedevice";

        /**
         * 销售设备
         */
        public static final String urlSellDevice=Config.RootUrl+"method=selldevice";

        /**
         * 转移客户
         */
        public static final String urlMoveCustomer=Config.RootUrl+"method=movecustomer";

        /**
         * 批量转移设备
         */
        public static final String urlBatchMoveDevices=Config.RootUrl+"method=batchmovedevices";

        /**
         * 批量销售设备
         */
        public static final String urlBatchSellDevices=Config.RootUrl+"method=batchselldevices";

        /**
         * 删除指定虚拟用户下的设备
         */
        public static final String urlDeleteVitrualAccountDevices=Config.RootUrl+"method=deletevirtualcustomerdevice";

        /**
         * 根据IMEI搜索设备
         */
        public static final String urlSearchDeviceByImei=Config.RootUrl+"method=searchdevicebyimei";

        /**
         * Detail lookup by IMEI, distinct from urlSearchDeviceByImei above, which uses the
         * searchdevicebyimei method.
         */
        public static final String urlDeviceDetailByImei=Config.RootUrl+"method=devicedetailbyimei";


        /**
         * 根据设备Id，获取设备详情
         */
        public static final String urlDeviceDetailById=Config.RootUrl+"method=devicedetailbyid";


        /**
         * 创建设备拥有者账号
         */
        public static final String urlCreateDeviceCustomer=Config.RootUrl+"method=createDeviceAccount";


        /**
         * 查询卡余额
         */
        public static final String urlCardBalance=Config.RootUrl+"method=cardbalance";

        /**
         * 批量续费设备
         */
        public static final String urlBatchRechargeDevices=Config.RootUrl+"method=batchrechargedevice";


        /**
         * 批量更换终生卡IMEI
         */
        public static final String urlChangeLifelongImei=Config.RootUrl+"method=changelifelongimei";

        /***
         * 用户自己主动修改密码
         */
        public static final String urlSetPassword = Config.RootUrl + "method=setPassword";

        /**
         * 经销商编辑设备名称和IMEI
         */
        public static final String urlDealerEditDevice = Config.RootUrl + "method=editdevicebydealer";

        /**
         * 经销商删除客户，虚拟客户和拥有者
         */
        public static final String urlDeleteCustomer = Config.RootUrl + "method=deletecustomer";

        /**
         * 智能警报参数
         */
        public static final String urlAlertMeta = Config.RootUrl + "method=alertmeta";

        /**
         * 反馈
         */
        public static final String urlFeedback = Config.RootUrl + "method=feedback";
        /**
         * Customer-keyed membership, the counterpart of urlDeviceCustomerList, which uses
         * relationshipByDeviceId.
         */
        public static final String urlMembershipByCustomerId = Config.RootUrl + "method=relationshipByCustomerId";;
        /**
         * Support call list. SUPPORT_CALL_EXPIRE_SECONDS and SupportCallType are defined further
         * down.
         */
        public static final String urlSupportCall = Config.RootUrl + "method=supportcallList";

        /**
         * Per-alert switch endpoints, each a single method selector on RootUrl. The overspeed and
         * ACC switches are defined higher up.
         */
        public static final String urlEditFuelSwitch = Config.RootUrl + "method=editFuelSwitch";
        public static final String urlEditLowOilSwitch = Config.RootUrl + "method=editLowOilSwitch";
        public static final String urlEditAccIdleSwitch = Config.RootUrl + "method=editAccIdleSwitch";
        public static final String urlEditParkingSwitch = Config.RootUrl + "method=editParkingSwitch";
        public static final String urlEditOfflineSwitch = Config.RootUrl + "method=editOfflineSwitch";
        public static final String urlEditIllegaldrivingSwitch = Config.RootUrl + "method=editIllegaldrivingSwitch";

        /**
         * Reads a device's alert settings. It is a separate method from alarmsettings and
         * saveAlarmSettings.
         */
        public static final String urlGetDeviceAlertSettings = Config.RootUrl + "method=getDeviceAlertSettings";

        /**
         * 二维码登陆验证
         */
        public static final String urlScanLoginVerify = Config.RootUrl;

        /**
         *二维码登陆确认
         */
        public static final String urlScanLoginConfirm = Config.RootUrl + "method=confirmQrcodeLogin";

        /**
         *二维码登陆取消
         */
        public static final String urlScanLoginCancel = Config.RootUrl + "method=cancalQrcodeLogin";

        /**
         *  根据经销商或者客户cid获取sim卡列表
         */
        public static final String urlSimCardList = Config.RootUrl + "method=listSimCardByCid";

        /**
         *  搜索SIM卡（旧）
         */
        public static final String urlSearchSimCard = Config.RootUrl + "method=searchSimCard";

        /**
         *  获取SIM卡信息
         */
        public static final String urlSimCardDetail = Config.RootUrl + "method=getSimCardInfo";

        /**
         *  编辑Sim卡
         */
        public static final String urlSimCardEdit = Config.RootUrl + "method=editSimCardInfo";

        /**
         *  销售Sim卡
         */
        public static final String urlSimCardSale = Config.RootUrl + "method=sellSimCard2";

        /**
         *  返回指定customerId相关的Sim卡数量
         */
        public static final String urlSimCardCount = Config.RootUrl + "method=getSimCardCount";

        /**
         *  获得充值卡余额
         */
        public static final String urlSimCardRenewal = Config.RootUrl + "method=getRechargeCardBalance";

        /**
         *  搜索SIM卡（新）
         */
        public static final String urlSimCardSearch = Config.RootUrl + "method=searchSimCard2";

        /**
         *  获取指定SIM卡信息
         */
        public static final String urlSimCardDetailById = Config.RootUrl + "method=getSimCardInfo2";

        /**
         *  批量续费SIM卡
         */
        public static final String urlSimCardRecharge = Config.RootUrl + "method=batchRechargeSimCard";

        /**
         *  列出SIM卡续费历史明细
         */
        public static final String urlSimCardRechargeDetails = Config.RootUrl + "method=listRechargeTask";

        /**
         * 得到 Trip 列表
         */
        public static final String urlTripList = Config.RootUrl + "method=listTrip";

    }

    /**
     * Three theme codes, 0 to 2. Zero is a real choice here, sameDevice, not an unset marker.
     */
    public static class MapTheme {
        public static final int sameDevice = 0;

        public static final int light = 1;

        public static final int dark = 2;
    }

    /**
     * Distinct codes from 100 to 104 plus 900. None of them collide with the 1 to 4 range of
     * PermissionRequestCode.
     */
    public static class RequestCode {
        public static final int ReportType = 100;
        public static final int AlertType = 101;
        public static final int Devices = 102;
        public static final int DriveBehavior = 103;
        public static final int DeviceDetail = 104;
        public static final int PushNotification = 900;
    }

    /**
     * Only two run types, 1 and 2.
     */
    public static class ReportTaskRunType {
        public static final int Schedule = 1;
        public static final int Single = 2;
    }

    /**
     * Seventeen report codes numbered 1 to 17 without gaps. REPORT_TYPE_SEARCH_ALL is -1, outside
     * this range, so it cannot be mistaken for a real type.
     */
    public static class ReportType {
        public static final int runOverview = 1;
        public static final int mileageReport = 2;
        public static final int stayStat = 3;
        public static final int accOverview = 4;
        public static final int accReport = 5;
        public static final int accIdleReport = 6;
        public static final int tripReport = 7;
        public static final int overspeedTimeReport = 8;
        public static final int dtcReport = 9;
        public static final int tripFuelOverview = 10;
        public static final int tripFuelDetail = 11;
        public static final int drivingOverview = 12;
        public static final int drivingReport = 13;
        public static final int drivingDetails = 14;
        public static final int alarmTotal = 15;
        public static final int alarmReport = 16;
        public static final int alarmDetail = 17;
    }

    /**
     * Report file formats, 1 and 2. They are declared on the outer class, so reading them
     * initializes Constants itself.
     */
    public static final int ReportFile_EXCEL = 1;
    public static final int ReportFile_PDF = 2;

    /**
     * Icon codes are not contiguous. They run 0x0b to 0x0d, 0x14 to 0x1e, then 0x21 to 0x2b.
     * Looping over a numeric range would hit values that name no icon here, so match codes one by
     * one.
     */
    public static class IconType {
        public static final int IconTypePersion = 0x0b;
        public static final int IconTypeDefault = 0x0c;
        public static final int IconTypePet = 0x0d;
        public static final int IconTypeArrow = 0x14;
        public static final int IconTypeCzc = 0x15;
        public static final int IconTypeCar = 0x16;
        public static final int IconTypeMoto = 0x17;
        public static final int IconTypeSmallHc = 0x18;
        public static final int IconTypeBigHc = 0x19;
        public static final int IconTypeDb = 0x1a;
        public static final int IconTypeJbc = 0x1b;
        public static final int IconTypeChache = 0x1c;
        public static final int IconTypeShengjiangji = 0x1d;
        public static final int IconTypeWajueji = 0x1e;
        public static final int IconTypeShip = 0x21;
        public static final int IconTypeSuv = 0x22;
        public static final int IconTypePika = 0x23;
        public static final int IconTypeMianbaoche = 0x24;
        public static final int IconTypeVan = 0x25;
        public static final int IconTypeTuoche = 0x26;
        public static final int IconTypeTuktuk = 0x27;
        public static final int IconTypeDumpTruck = 0x28;
        public static final int IconTypeTractor = 0x29;
        public static final int IconTypeOilTruck = 0x2a;
        public static final int IconTypeCrane = 0x2b;
    }

    /**
     * Twelve POI categories numbered 1 to 12 without gaps.
     */
    public static class PoiType {
        public static final int Default = 1;
        public static final int Home = 2;
        public static final int Company = 3;
        public static final int Oil = 4;
        public static final int Fix = 5;
        public static final int Parking = 6;
        public static final int Restarea = 7;
        public static final int Flag1 = 8;
        public static final int Flag2 = 9;
        public static final int Warning = 10;
        public static final int Danger = 11;
        public static final int Safety = 12;
    }

    /**
     * Fence and list limits. The circle default radius of 200 is below the 5000 maximum, and
     * GeoFenceDefaultRadius further down is a separate default of 300.
     */
    public static class DeviceConfig {
        /**
         * Cap for an unread count, 99.
         */
        public static final int ArmUnreadCount = 99;
        public static final int EfenceCircleRMax = 5000;
        public static final int EfenceCircleRDefault = 200;
        /**
         * Fence shape codes are 2 and 3; no 1 is defined in this class.
         */
        public static final int EfenceTypeCircle = 2;
        public static final int EfenceTypeDbx = 3;
        /**
         * Two separators. The comma and semicolon are kept apart so values split on one are not
         * cut by the other.
         */
        public static final String SplitStr = ",";
        public static final String SplitStrM = ";";
    }

    /**
     * Only two account types are named, 2 and 9.
     */
    public static class ConfigUser {
        public static final int AccountTypeAccs = 2;
        public static final int AccountTypeDevice = 9;
    }

    /**
     * Server status codes that differ from NET_SUCCESS_CODE 0, so a response carrying any of them
     * is not a success.
     */
    public static class NetCode {
        public static final int LOGIN_TIMEOUT = 10002;
        public static final int NOT_LOGIN_YET = 10003;
        public static final int PWD_CHANAGED = 10015;
    }

    /**
     * All unit classes from here to TemperatureUnit start at 1, so 0 is not a valid selection in
     * any of them.
     */
    public static class MileageUnit {
        public final static int KM = 1;
        public final static int MILE = 2;
    }

    /**
     * Three fuel efficiency unit choices, 1 to 3.
     */
    public static class FuelEfficiencyUnit {
        public static final int L100km = 1;
        public static final int MileUsGal = 2;
        public static final int MileUkGal = 3;
    }

    /**
     * Three pressure unit choices, 1 to 3.
     */
    public static class PressureUnit {
        public static final int PSI = 1;
        public static final int BAR = 2;
        public static final int KPA = 3;
    }

    /**
     * Two date order choices: year-month-day and day-month-year.
     */
    public static class DateFormatUnit {
        public static final int YMD = 1;
        public static final int DMY = 2;
    }

    /**
     * Three volume unit choices, 1 to 3.
     */
    public static class VolumeUnit {
        public static final int L = 1;
        public static final int US_GAL = 2;
        public static final int UK_GAL = 3;
    }

    /**
     * Two temperature unit choices, 1 and 2.
     */
    public static class TemperatureUnit {
        public static final int C = 1;
        public static final int F = 2;
    }

    /**
     * Three search scopes numbered 1 to 3.
     */
    public static class SearchType {
        public static final int Customer = 1;
        public static final int Device = 2;
        public static final int Simcard = 3;
    }

    /**
     * Three customer kinds numbered 1 to 3.
     */
    public static class CustomerType {
        /**
         * 经销商
         */
        public static final int Dealer = 1;

        /**
         * 终端用户
         */
        public static final int EndUser = 2;

        /**
         * 虚拟用户
         */
        public static final int Virtual = 3;
    }

    /**
     * Codes 1 to 4, written in hex but equal to the small decimals.
     */
    public static class PermissionRequestCode
    {
        /**
         * 系统权限_拨打电话
         */
        public static final int CALL_PHONE = 0x01;

        /**
         * 系统权限_定位
         */
        public static final int LOCATION = 0x02;

        /**
         * 系统权限_存储
         */
        public static final int STORAGE = 0x03;
        /**
         * 系统权限_照相
         */
        public static final int CAMERA = 0x04;
    }

    /**
     * Two push message kinds, 1 and 2.
     */
    public static class PushMessageType
    {
        /**
         * 报警
         */
        public static final int ALARM = 0x01;

        /**
         * 消息
         */
        public static final int MESSAGE = 0x02;
    }

    /**
     * Card kinds 1 to 4, written in hex.
     */
    public static class CardType
    {
        /**
         * 普通卡
         */
        public static final int importNormal = 0x01;

        /**
         * 1年充值卡
         */
        public static final int rechargeOneYear = 0x02;

        /**
         * 终身充值卡
         */
        public static final int rechargeLifelong = 0x03;

        /**
         * 终身导入卡
         */
        public static final int importLifelong = 0x04;
    }

    /**
     * Card operation codes 1 to 6, written in hex.
     */
    public static class CardOperation
    {
        /**
         * 导入新卡(创建卡)
         */
        public static final int Create = 0x01;

        /**
         * 转出
         */
        public static final int TransferOut = 0x02;

        /**
         * 使用卡
         */
        public static final int Use = 0x03;

        /**
         * 转入
         */
        public static final int TransferIn = 0x04;

        /**
         * 转回
         */
        public static final int ReturnIn = 0x05;

        /**
         * 转回目标
         */
        public static final int ReturnOut = 0x06;
    }

    /**
     * Page codes run 1 to 11 without gaps. The change from hex to decimal after 0x09 does not skip
     * or repeat any value.
     */
    public static class PageCode
    {
        /**
         *  设备大类列表
         */
        public static final int ImportDevices = 0x01;

        /**
         *  设备类型列表
         */
        public static final int DeviceTypes = 0x02;

        /**
         *  设备详情
         */
        public static final int DeviceDetail = 0x03;

        /**
         * 图标列表
         */
        public static final int DeviceIcons = 0x04;

        /**
         * 客户详情
         */
        public static final int CustomerDetail = 0x05;
        /**
         *  时区选择
         */
        public static final int TimezoneSelect = 0x06;
        /**
         * 创建客户
         */
        public static final int AddCustomer = 0x07;
        /**
         * 下级客户列表
         */
        public static final int SubCustomerList = 0x08;
        /**
         *  续费卡，导入卡，充值卡的续费，转入转出
         */
        public static final int MoveImportCard = 0x09;

        /**
         *  业务卡
         */
        public static final int Business = 10;
        /**
         *  设备编辑
         */
        public static final int DeviceEdit = 11;
    }

    /**
     * Off is 0 and on is 1.
     */
    public static class SwitchState {
        public static final int OFF = 0x00;
        public static final int ON = 0x01;
    }

    /**
     * Dialog outcome codes on the outer class. The click-outside code is -2, so it cannot equal
     * cancel (0) or done (1).
     */
    public static final int DialogOperationCancel = 0x00;
    public static final int DialogOperationDone = 0x01;
    public static final int DialogOperationClickSpace = -2;

    /**
     * SIM states 0 to 3 and 6; no 4 or 5 is defined here.
     */
    public static class SIM_STATUS {
        public static final int NORMAL = 0;
        public static final int EMPTY = 1;
        public static final int STOP = 2;
        public static final int HALT= 3;
        public static final int WAITING = 6;
    }

    /**
     * Recharge status codes are not ordered by progress: fail is 99, in process is 2, success is
     * 3, and return-in is 999.
     */
    public static class SIM_RECHARGE_STATUS {
        public static final int FAIL = 99;
        public static final int IN_PROCESS = 2;
        public static final int SUCCESS = 3;
        public static final int RETURN_IN = 999;
    }

    // 支持拨号的拨号类型
    public static class SupportCallType {
        /**
         * Contact kinds numbered 1 to 5.
         */
        public static final int PHONE = 1;
        public static final int SMS = 2;
        public static final int EMAIL= 3;
        public static final int OTHER_CONTACT_INFO= 4;
        public static final int LINK = 5;
    }

    /**
     * Prompt options 0 to 2, where 0 is the default.
     */
    public static class ShowNullContactType {
        public static final int DEFAULT = 0;
        public static final int NERVER = 1;
        public static final int LATER= 2;
    }

    // 故障码状态 1:已确认 2:未确认
    public static final int DTC_CONFIRMED = 1;
    /**
     * Paired with DTC_CONFIRMED as 1 and 2. Neither is 0, so 0 matches neither state.
     */
    public static final int DTC_UNCONFIRMED = 2;

    /**
     * Seven entries at positions 0 to 6, so every SIM_STATUS value, including WAITING at 6, is a
     * valid index. Positions 4 and 5 hold the same string resource. Any index below 0 or above 6
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] SIM_STATUS_TXT = new int[]{
            R.string.simCardStatus0,
            R.string.simCardStatus1,
            R.string.simCardStatus2,
            R.string.simCardStatus3,
            R.string.simCardStatus5,
            R.string.simCardStatus5,
            R.string.simCardStatus6
    };

    /**
     * Map display types 1 to 4, written in hex.
     */
    public static class GoogleMapType {
        public static final int STREET = 0x01;
        public static final int HYBRID = 0x02;
        public static final int TERRAIN= 0x03;
        public static final int NorskTopokart = 0x04;
    }

    /**
     * Twelve choices in ascending order from 60 to 43200. ParkingDefaultTime's 180 is at index 2.
     */
    public static final int[] PARKINGTIMEARR = new int[]{60,120,180,300,600,900,1200,1800,2700,3600,21600,43200};

    /**
     * Four hours in milliseconds: 4*60*60 is 14400 as an int, and multiplying by 1000L makes the
     * result the long 14,400,000.
     */
    public static final long CONFIG_RELOAD_INTERVAL = 4 * 60 * 60 * 1000L;

    /**
     * One hour in milliseconds, 3,600,000, as a long.
     */
    public static final long CHECK_APP_VERSION_RELOAD_INTERVAL = 1 * 60 * 60 * 1000L;

    /**
     * A threshold of 30 days, compared by callers against time left before expiry.
     */
    public static final int SHOW_EXPIRE_TIPS_DAYS = 30;

    /**
     * Built by DateUtil from a fixed timestamp string when Constants is first initialized.
     * java.util.Date is mutable and this one object is shared, so a caller that calls setTime on
     * it changes it everywhere.
     */
    public static final Date LIFELONG_TIME = DateUtil.getDateByStringTime("2099-12-31 12:00:00");
    /**
     * Android application package name.
     */
    public static final String PACKAGE_GOOGLEMAP = "com.google.android.apps.maps";
    /**
     * The value "all".
     */
    public static final String GEOCODING_AREA_ALL = "all";

    //MD5-from 123456
    public static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

    /**
     * Outside the 1 to 17 ReportType range, so it cannot collide with a real report type.
     */
    public static final int REPORT_TYPE_SEARCH_ALL = -1;

    // 公里换算英里
    public static final double kmToMileUnit = 0.621371;
    /**
     * A default radius of 300. DeviceConfig.EfenceCircleRDefault is a separate default of 200.
     */
    public static final int GeoFenceDefaultRadius = 300;

    /**
     * Two hours expressed in seconds, 7200. It is not in milliseconds like the reload intervals
     * above.
     */
    public static final long SUPPORT_CALL_EXPIRE_SECONDS = 2 * 60 * 60;

    /**
     * Parsed once by DateUtil when Constants is initialized, in the same way as LIFELONG_TIME, and
     * shared as a single mutable Date object.
     */
    public static final Date ONLINE_BASETIME = DateUtil.getDateByStringTime("2014-01-02 00:00:00");
}
