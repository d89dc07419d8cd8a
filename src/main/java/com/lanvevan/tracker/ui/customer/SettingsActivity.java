/*
 * Shows and edits the account's display settings: refresh intervals, drift filter threshold,
 * timezone, measurement units, date format, map, map theme and four on/off switches. Values are
 * kept in local storage through SettingsUtil, and showInformation copies them into the int fields
 * and labels on each resume, after each dialog choice and after the server's settings arrive.
 * Opening the screen asks the server for the customer's settings. Unit, date format and switch
 * changes are written locally first and then sent to the server by saveMetrics, one key per
 * request, and every reply comes back through onResponse.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.CustomSettingsEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.SettingsUtil;
import com.lanvevan.tracker.utils.TimezoneUtil;
import com.lanvevan.tracker.views.SwitchView;
import com.lanvevan.tracker.views.dialog.CustomDateFormatDialog;
import com.lanvevan.tracker.views.dialog.CustomDialog;
import com.lanvevan.tracker.views.dialog.CustomMapDialog;
import com.lanvevan.tracker.views.dialog.DriftFilterThresholdDialog;
import com.lanvevan.tracker.views.dialog.MapThemeDialog;
import com.lanvevan.tracker.views.dialog.MileageUnitDialog;
import com.lanvevan.tracker.views.dialog.PressureUnitDialog;
import com.lanvevan.tracker.views.dialog.RefreshTimeIntervalDialog;
import com.lanvevan.tracker.views.dialog.TemperatureUnitDialog;
import com.lanvevan.tracker.views.dialog.VolumeUnitDialog;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 系统设置
 */

public class SettingsActivity extends BaseActivity implements View.OnClickListener{

    //刷新频率设置
    private TextView tvMonitorInterval;
    /**
     * Label for the tracking refresh interval, filled by showInformation through getTimeShow.
     */
    private TextView tvTrackingInterval;
    /**
     * Monitor refresh interval in seconds, as getTimeShow reads it; mirrors local storage and
     * seeds the interval dialog's current choice.
     */
    private int monitorInterval;
    /**
     * Tracking refresh interval in seconds, kept in step with storage in the same way as
     * monitorInterval.
     */
    private int trackingInterval;
    /**
     * Date format code; it seeds CustomDateFormatDialog and is the value sent under
     * "datetimeformat".
     */
    private int dateFormatInterval;
    /**
     * Mileage unit code: 2 shows the mile string, any other value shows km.
     */
    private int mileageUnit;
    /**
     * Map theme code: 2 is dark, 1 is light, any other value is the same-as-device theme.
     */
    private int mapThemeUnit;
    // 轨迹距离超速阀值
    private TextView tvDriftFilterThreshold;

    //时区设置
    private TextView tvTimezone;

    //里程单位，压力单位，温度单位，容积单位
    private TextView tvMileageUnit;
    /**
     * Pressure, temperature, volume, date format and map theme labels are all refreshed together
     * by showInformation.
     */
    private TextView tvPressureUnit;
    private TextView tvTemperatureUnit;
    private TextView tvVolumeUnit;
    private TextView tvDateFormat;
    private TextView tvMapTheme;
    /**
     * Pressure unit code: 2 is bar, 3 is kPa, anything else is psi.
     */
    private int pressureUnit;
    /**
     * Temperature unit code: 2 is Fahrenheit, anything else is Celsius.
     */
    private int temperatureUnit;
    /**
     * Volume unit code: 2 is US gallons, 3 is UK gallons, anything else is litres.
     */
    private int volumeUnit;

    //默认地图
    private TextView tvMapType;

    //发动机熄匙
    private SwitchView mSwitchEngineidle;
    /**
     * Switch for the POI address setting; its state is stored and sent under "addressusepoi".
     */
    private SwitchView mSwitchPoiAddress;
    /**
     * Switch for the command password setting, stored and sent under "cmdneeddydpwd".
     */
    private SwitchView mSwitchCmdPassword;
    /**
     * Switch for the IMEI login setting, stored and sent under "enableimeilogin".
     */
    private SwitchView mSwitchImeiLogin;



    /**
     * Log tag, used only by the date format dialog's log line.
     */
    private final String TAG="--SettingsActivity--";

    @Override
    protected void iniData() {
        super.iniData();
        // The layout has to be set here, before iniView runs, because every findViewById call
        // there looks up views in this layout.
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void iniView() {
        super.iniView();

        TextView tvTitle=(TextView)findViewById(R.id.tabs_title);
        // Reuses the shared tab header: it sets the title and hides the right-hand button, which
        // this screen does not use.
        tvTitle.setText(getString(R.string.setting));

        TextView tvRightBtn=(TextView)findViewById(R.id.tabs_right_tv);
        tvRightBtn.setVisibility(View.GONE);

        RelativeLayout armSettingsBtn=(RelativeLayout)findViewById(R.id.armsetting_rly);
        armSettingsBtn.setOnClickListener(this);
        //根据用户类型决定是否显示
        if(mShareDataUser.getInt("customertype",2)==2){
            armSettingsBtn.setVisibility(View.VISIBLE);
        }else{
            armSettingsBtn.setVisibility(View.GONE);
        }




        findViewById(R.id.language_setting_rly).setOnClickListener(this);
        findViewById(R.id.map_setting_rly).setOnClickListener(this);
        // The map row gets a click listener but is hidden, so chooseMap is reached only if this
        // visibility is changed.
        findViewById(R.id.map_setting_rly).setVisibility(View.GONE);

        //刷新时间
        findViewById(R.id.rly_refresh_monitor).setOnClickListener(this);
        findViewById(R.id.rly_refresh_tracking).setOnClickListener(this);
        findViewById(R.id.rly_mileage_unit).setOnClickListener(this);
        findViewById(R.id.rly_timezone_setting).setOnClickListener(this);
        findViewById(R.id.rly_pressure_unit).setOnClickListener(this);
        findViewById(R.id.rly_temperature_unit).setOnClickListener(this);
        findViewById(R.id.rly_volume_unit).setOnClickListener(this);
        findViewById(R.id.rly_clearfiles).setOnClickListener(this);
        findViewById(R.id.rly_driftfilter).setOnClickListener(this);
        findViewById(R.id.rly_date_format).setOnClickListener(this);
        findViewById(R.id.rly_map_theme).setOnClickListener(this);

        // Switch references must be assigned before the listeners below are attached and before
        // onResume calls showInformation, which sets their states.
        mSwitchEngineidle = (SwitchView) findViewById(R.id.engineidle_switch_view);
        mSwitchPoiAddress=(SwitchView) findViewById(R.id.poi_address_switch_view);
        mSwitchCmdPassword=(SwitchView)findViewById(R.id.command_switch_view);
        mSwitchImeiLogin=(SwitchView)findViewById(R.id.imei_login_switch_view);

        //获取用户请求地图类型
        tvMapType=(TextView)findViewById(R.id.app_map);
        // Map name defaults to GOOGLE when none has been stored; getMapDescription matches it
        // case-insensitively.
        String mapName=mShareData.getString("AppMap",  "GOOGLE");
        tvMapType.setText(getMapDescription(mapName));

        tvMonitorInterval=(TextView)findViewById(R.id.tv_refreshmonitorinterval);
        tvTrackingInterval=(TextView)findViewById(R.id.tv_refreshtrackinterval);
        tvMileageUnit=(TextView)findViewById(R.id.tv_mileageunit);
        tvDateFormat=(TextView)findViewById(R.id.tv_date_format);
        tvMapTheme=(TextView)findViewById(R.id.tv_map_theme);
        tvTimezone=  (TextView)findViewById(R.id.tv_timezone);
        tvPressureUnit=(TextView)findViewById(R.id.tv_pressureunit);
        tvTemperatureUnit=(TextView)findViewById(R.id.tv_temperatureunit);
        tvVolumeUnit=(TextView)findViewById(R.id.tv_volumeunit);
        tvDriftFilterThreshold=(TextView)findViewById(R.id.tv_gpsdriftthreshold);
        // The drift filter label is filled once here and again after each dialog choice;
        // showInformation does not touch it.
        showDriftFilter();
        findViewById(R.id.iv_tips).setOnClickListener(this);


        mSwitchEngineidle.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(SwitchView view) {
                // Each switch listener first moves the switch to the new state and then persists
                // it, storing 1 for on and 0 for off. If the server save fails, onResponse only
                // shows a toast, and the local value and switch keep the new state.
                mSwitchEngineidle.toggleSwitch(true);
                saveEngineidle(1);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchEngineidle.toggleSwitch(false);
                saveEngineidle(0);
            }
        });


        mSwitchPoiAddress.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchPoiAddress.toggleSwitch(true);
                savePoiAddress(1);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchPoiAddress.toggleSwitch(false);
                savePoiAddress(0);
            }
        });


        mSwitchCmdPassword.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchCmdPassword.toggleSwitch(true);
                saveCmdPassword(1);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchCmdPassword.toggleSwitch(false);
                saveCmdPassword(0);
            }
        });


        mSwitchImeiLogin.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {

            @Override
            public void toggleToOn(SwitchView view) {
                mSwitchImeiLogin.toggleSwitch(true);
                saveImeiLogin(1);
            }

            @Override
            public void toggleToOff(SwitchView view) {
                mSwitchImeiLogin.toggleSwitch(false);
                saveImeiLogin(0);
            }
        });


        // The server settings are fetched once per creation. When the reply arrives, onResponse
        // overwrites the local values and redraws, so any value shown before then may change.
        queryCustomerSettings();
    }


    /**
     * A threshold above zero is shown as a speed, so 120 becomes "120KM/H". Zero or a negative
     * value shows the disable string, and in that case the visibility is left as the layout
     * defines it.
     */
    private void showDriftFilter(){
        int driftFilterThreshold=SettingsUtil.getDriftFilterThreshold(mShareData);
        if(driftFilterThreshold>0){
            tvDriftFilterThreshold.setVisibility(View.VISIBLE);
            tvDriftFilterThreshold.setText(String.format("%sKM/H",driftFilterThreshold));
        }else{
            tvDriftFilterThreshold.setText(getStrByResId(R.string.disable));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in the timezone, language or other
        // screens opened from here.
        showInformation();
    }

    private void showInformation(){
        // Every value is read back from storage instead of trusted from the fields, so the fields
        // always match what was last saved.
        monitorInterval= SettingsUtil.getMonitorInterval(mShareData);
        trackingInterval= SettingsUtil.getTrackingInterval(mShareData);
        dateFormatInterval=SettingsUtil.getDateFormat(mShareData);
        mileageUnit=SettingsUtil.getMileageUnit(mShareData);
        mapThemeUnit=SettingsUtil.getMapTheme(mShareData);

        int userTimezone=SettingsUtil.getUserTimezone(mShareData);
        pressureUnit=SettingsUtil.getPressureUnit(mShareData);
        temperatureUnit=SettingsUtil.getTemperatureUnit(mShareData);
        volumeUnit=SettingsUtil.getVolumeUnit(mShareData);
        // The date format row shows the current date as CalculateUtil formats it, giving a live
        // example rather than the name of the stored code.
        tvDateFormat.setText(CalculateUtil.getDateDisplayByDate(new Date(),this,""));
        tvMonitorInterval.setText(getTimeShow(monitorInterval) );
        tvTrackingInterval.setText(getTimeShow(trackingInterval));
        tvTimezone.setText(TimezoneUtil.getTimezoneDesplay(userTimezone));


        tvMileageUnit.setText(getMileageUnitShowName(mileageUnit));

        tvTemperatureUnit.setText(getTemperatureShow());
        tvPressureUnit.setText(getPressureShow());
        tvVolumeUnit.setText(getVolumeShow());
        tvMapTheme.setText(getMapThemeShowName(mapThemeUnit));

        //发动机熄匙
        int engineIdle= SettingsUtil.getEngineIdle(mShareData);
        // Each stored flag counts as on only when it equals exactly 1; any other value shows the
        // switch off.
        mSwitchEngineidle.setOpened(engineIdle==1);
        //poi地理反编译
        int poiAddress=SettingsUtil.getPoiAddress(mShareData);
        mSwitchPoiAddress.setOpened(poiAddress==1);
        //指令密码
        int cmdPassword=SettingsUtil.getCmdPassword(mShareData);
        mSwitchCmdPassword.setOpened(cmdPassword==1);
        //允许IMEI号登录
        int imeiLogin=SettingsUtil.getImeiLogin(mShareData);
        mSwitchImeiLogin.setOpened(imeiLogin==1);


    }

    /**
     * Maps the temperatureUnit field, not a parameter, to its display string, so the field must be
     * loaded first.
     */
    private String getTemperatureShow(){
        if(temperatureUnit==2)
            return getString(R.string.fahrenheit);
        else
            return getString(R.string.celsius);
    }

    /**
     * Any code other than 2 or 3, including 0 or an unknown value, falls back to litres.
     */
    private String getVolumeShow(){
        if(volumeUnit==2)
            return getString(R.string.usGallons);
        else if(volumeUnit==3)
            return getString(R.string.ukGallons);
        else
            return getString(R.string.Litres);
    }

    /**
     * Any code other than 2 or 3 falls back to psi.
     */
    private String getPressureShow(){
        if(pressureUnit==2)
            return getString(R.string.bar);
        else if(pressureUnit==3)
            return getString(R.string.KPa);
        else
            return getString(R.string.psi);


    }

    /**
     * Interval is in seconds: 0 shows the refresh-off text, 1 to 59 shows seconds, so 30 becomes
     * "30" plus the seconds suffix. Anything else, including negative values, takes the minutes
     * branch with integer division, so 120 gives "2" and 90 also gives "1", because the remainder
     * is dropped.
     */
    private String getTimeShow(int refreshTime){
        if( refreshTime==0){
            return getStrByResId(R.string.refreshClose);
        }else if( refreshTime>0&&refreshTime<60){
            return refreshTime+getStrByResId(R.string.s);
        }else{
            return (refreshTime/60)+getStrByResId(R.string.m);
        }
    }

    /**
     * Only code 2 selects miles; every other value, including an unset one, shows km.
     */
    private String getMileageUnitShowName(int mileageUnit){
        if(mileageUnit==2){
            return getStrByResId(R.string.mileUnit);
        }else{
            return getStrByResId(R.string.kmUnit);
        }
    }


    /**
     * Checks 2 (dark) before 1 (light); 0 or any other code shows the same-as-device theme string.
     */
    private String getMapThemeShowName(int themeUnit){
        if(themeUnit==2){
            return getStrByResId(R.string.darkTheme);
        }else if(themeUnit==1){
            return getStrByResId(R.string.ligthTheme);
        }
        return getStrByResId(R.string.sameDeviceTheme);
    }

    /**
     * Returns an empty description for any map name other than BAIDU or GOOGLE, so the label is
     * blank in that case.
     */
    private String getMapDescription(String mapName) {
        String desc = "";
        if ("BAIDU".equalsIgnoreCase(mapName)) {
            desc = getString(R.string.baiduMap);
        } else if ("GOOGLE".equalsIgnoreCase(mapName)) {
            desc = getString(R.string.googleMap);
        }

        return desc;
    }



    @Override
    public void onClick(View v) {
        // Rows are told apart by view id; a click from a view not listed here does nothing.
        int viewId=v.getId();
        if(viewId==R.id.armsetting_rly){
            startActivity(new Intent(SettingsActivity.this,ArmSettingActivity.class));
        }else if(viewId==R.id.language_setting_rly){
            startActivity(new Intent(SettingsActivity.this,LanguageSettingActivity.class));
        }else if(viewId==R.id.map_setting_rly){
            chooseMap();
        }else if(viewId==R.id.rly_timezone_setting){
            startActivity(new Intent(this,TimezoneSettingActivity.class));
        }else if(viewId==R.id.rly_refresh_monitor){//监控刷新时间
            chooseMonitorInterval();
        }else if(viewId==R.id.rly_refresh_tracking){//轨迹记录时间
            chooseTrackingInterval();

        }else if(viewId==R.id.rly_driftfilter){//gps数据漂移过滤
            chooseDriftFilter();

        }else if(viewId==R.id.rly_mileage_unit){//里程单位
            chooseMileageUnit();
        }else if(viewId==R.id.rly_pressure_unit){//压力单位
            choosePressureUnit();
        }else if(viewId==R.id.rly_temperature_unit){//温度单位
            chooseTemperatureUnit();
        }else if(viewId==R.id.rly_volume_unit){//容量单位
            chooseVolumeUnit();
        }else if(viewId==R.id.rly_clearfiles){//下载文件列表
            startActivity(new Intent(this,DownloadFileListActivity.class));
        }else if(viewId==R.id.iv_tips){//轨迹超速文字提示
            showDriftFilterTips();
        }else if(viewId==R.id.rly_date_format){
            showDateFormat();
        }else if(viewId==R.id.rly_map_theme){
            chooseMapTheme();
        }

    }

    private void showDriftFilterTips(){
        // Information-only dialog: the left button is hidden, leaving a single button to close it.
        new CustomDialog(this).setTitle(getStrByResId(R.string.tips)).setContent(getString(R.string.driftFilterTips)).setLeftBtnGone().showDialog();
    }

    private void showDateFormat(){

        CustomDateFormatDialog mDateFormatDialog=new CustomDateFormatDialog(this);
        // The dialog is seeded with the cached code, so the current format is preselected.
        Log.i(TAG,"showDateFormat: "+dateFormatInterval);
        mDateFormatDialog.setInterval(dateFormatInterval);
        mDateFormatDialog.setmDialogLisTener(new CustomDateFormatDialog.IntervalDialogListener() {
            @Override
            public void onClick(int interval) {
                // The order matters: storage is updated before showInformation re-reads it, and
                // the field is set before saveDateFormatMetrics sends it to the server.
                SettingsUtil.setDateFormat(mShareData,interval);
                dateFormatInterval=interval;
                saveDateFormatMetrics();
                showInformation();
            }
        });
        mDateFormatDialog.showDialog();
    }

    private void chooseMap(){
        // Read from storage each time, so the dialog preselects the last saved map even if the
        // label is stale.
        String mapName = mShareData.getString("AppMap",  "GOOGLE");
        CustomMapDialog dialog=new CustomMapDialog(this);
        dialog.setMap(mapName );
        dialog.setmDialogLisTener(new CustomMapDialog.MapDialogListener() {
            @Override
            public void onClick(String defaultMap) {
                // The map choice is stored locally only; no server request is made before the
                // restart below.
                mShareData.setString("AppMap",  defaultMap);
                tvMapType.setText(getMapDescription(defaultMap));

                // This screen is finished, the welcome screen is started in a fresh cleared task,
                // and then the process is killed and exited. The whole app therefore starts over
                // with the new map; any code placed after these calls never runs.
                finish();
                Intent intent = new Intent(SettingsActivity.this, com.lanvevan.tracker.ui.common.WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        dialog.showDialog();
    }

    private void chooseMonitorInterval(){
        // The monitor and tracking interval dialogs share one class and differ only in title,
        // starting value and storage setter.
        RefreshTimeIntervalDialog mDialog=new RefreshTimeIntervalDialog(this,getStrByResId(R.string.monitorRefreshTime));
        mDialog.setInterval(monitorInterval);
        mDialog.setmDialogLisTener(new RefreshTimeIntervalDialog.IntervalDialogListener() {
            @Override
            public void onClick(int interval) {
                // Intervals are saved locally only and are not sent to the server.
                SettingsUtil.setMonitorInterval(mShareData,interval);
                monitorInterval= interval;
                showInformation();
            }
        });
        mDialog.showDialog();
    }
    private void chooseTrackingInterval(){
        RefreshTimeIntervalDialog mDialog=new RefreshTimeIntervalDialog(this,getStrByResId(R.string.trackRefreshTime));
        mDialog.setInterval(trackingInterval );
        mDialog.setmDialogLisTener(new RefreshTimeIntervalDialog.IntervalDialogListener() {
            @Override
            public void onClick(int interval) {
                SettingsUtil.setTrackingInterval(mShareData,interval);
                trackingInterval= interval;
                showInformation();
            }
        });
        mDialog.showDialog();
    }

    private void chooseDriftFilter(){
        DriftFilterThresholdDialog dialog=new DriftFilterThresholdDialog(this,getStrByResId(R.string.titleDriftFilter));
        // The dialog is seeded from storage rather than a field, because no field caches the
        // threshold.
        dialog.setInterval(SettingsUtil.getDriftFilterThreshold(mShareData));
        dialog.setmDialogLisTener(new DriftFilterThresholdDialog.IntervalDialogListener() {
            @Override
            public void onClick(int interval) {
                // The threshold is saved locally only; only the drift filter label is redrawn, not
                // the whole screen.
                SettingsUtil.setDriftFilterThreshold(mShareData,interval);
                showDriftFilter();
            }
        });
        dialog.showDialog();
    }
    private void chooseMileageUnit(){
        MileageUnitDialog dialog=new MileageUnitDialog(this);
        dialog.setUnit(mileageUnit);
        dialog.setmDialogLisTener(new MileageUnitDialog.MileageUnitDialogListener() {
            @Override
            public void onClick(int unit) {
                // Store, cache, send, redraw: the field must hold the new unit before
                // saveDistanceMetrics, because that method sends the field and not the dialog's
                // argument.
                SettingsUtil.setMileageUnit(mShareData,unit);
                mileageUnit=unit;
                saveDistanceMetrics();
                showInformation();
            }
        });
        dialog.showDialog();
    }
    private void choosePressureUnit(){
        PressureUnitDialog dialog=new PressureUnitDialog(this);
        dialog.setUnit(pressureUnit);
        dialog.setmDialogLisTener(new PressureUnitDialog.PressureUnitDialogListener() {
            @Override
            public void onClick(int unit) {
                // Same sequence as mileage; savePressureMetrics reads pressureUnit, so the
                // assignment has to come first.
                SettingsUtil.setPressureUnit(mShareData,unit);
                pressureUnit=unit;
                savePressureMetrics();
                showInformation();
            }
        });
        dialog.showDialog();
    }
    private void chooseTemperatureUnit(){
        TemperatureUnitDialog dialog=new TemperatureUnitDialog(this);
        dialog.setUnit(temperatureUnit);
        dialog.setmDialogLisTener(new TemperatureUnitDialog.TemperatureUnitDialogListener() {
            @Override
            public void onClick(int unit) {
                // Same sequence; saveTemperatureMetrics sends the freshly assigned
                // temperatureUnit.
                SettingsUtil.setTemperatureUnit(mShareData,unit);
                temperatureUnit=unit;
                saveTemperatureMetrics();
                showInformation();
            }
        });
        dialog.showDialog();
    }

    private void chooseVolumeUnit(){
        VolumeUnitDialog dialog=new VolumeUnitDialog(this);
        dialog.setUnit(volumeUnit);
        dialog.setmDialogLisTener(new VolumeUnitDialog.VolumeUnitDialogListener() {
            @Override
            public void onClick(int unit) {
                // Same sequence; the volume code goes to the server under "capacity".
                SettingsUtil.setVolumeUnit(mShareData,unit);
                volumeUnit=unit;
                saveVolumeMetrics();
                showInformation();
            }
        });
        dialog.showDialog();
    }


    private void chooseMapTheme(){
        MapThemeDialog dialog=new MapThemeDialog(this);
        dialog.setSelected(mapThemeUnit);
        dialog.setmDialogLisTener(new MapThemeDialog.mapThemeDialogListener() {
            @Override
            public void onClick(int unit) {
                // The theme is stored locally and then the app restarts exactly as after a map
                // change, so the theme is only sent to the server if it is part of the settings
                // the next launch sends.
                SettingsUtil.setMapTheme(mShareData,unit);
                mapThemeUnit=unit;
               // Nothing after this restart sequence runs, because the process is killed.
               finish();
                Intent intent = new Intent(SettingsActivity.this, com.lanvevan.tracker.ui.common.WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        dialog.showDialog();
    }


    private void savePressureMetrics(){
        // Each of these helpers sends one cached field under a fixed server key through
        // saveMetrics.
        saveMetrics("pressure",pressureUnit);
    }

    private void saveDistanceMetrics(){
        saveMetrics("distance",mileageUnit);
    }

    private void saveDateFormatMetrics(){
        saveMetrics("datetimeformat",dateFormatInterval);
    }
    private void saveEngineidle(int idleState){
        // The switch helpers store the flag locally first and then send the same 0 or 1 to the
        // server.
        SettingsUtil.setEngineIdle(mShareData,idleState);
        saveMetrics("accidle",idleState);
    }
    private void savePoiAddress(int poiState){
        SettingsUtil.setPoiAddress(mShareData,poiState);
        saveMetrics("addressusepoi",poiState);
    }
    private void saveCmdPassword(int cmdPassword){
        SettingsUtil.setCmdPassword(mShareData,cmdPassword);
        saveMetrics("cmdneeddydpwd",cmdPassword);
    }
    private void saveImeiLogin(int loginState){
        SettingsUtil.setImeiLogin(mShareData,loginState);
        saveMetrics("enableimeilogin",loginState);
    }

    private void saveTemperatureMetrics(){
        saveMetrics("temperature",temperatureUnit);
    }

    private void saveVolumeMetrics(){
        saveMetrics("capacity",volumeUnit);
    }


    private void saveMetrics(String code,int value){
        // Shows the progress dialog, which onResponse hides when the reply arrives. Sends a map
        // with one entry, the value as a decimal string, so 3 becomes "3". This activity is passed
        // as the receiver, so the result comes back through onResponse.
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        map.put(code, value+"");
        //保存客户设置
        mOkgoUtil.loadData(this,new HttpPackageParams(Constants.Urls.urlSaveCustomerSettings,map) );
    }

    //获取客户设置
    private void queryCustomerSettings(){
        // Sends an empty parameter map; the server works out the customer on its own, and the
        // reply is handled in onResponse.
        mProssDialog.show();
        HashMap<String, String> map = new HashMap<>();
        mOkgoUtil.loadData(this,new HttpPackageParams(Constants.Urls.urlGetCustomerSettings,map) );
    }

    @Override
    public void onResponse(String data, Call call, Response response, HttpPackageParams  params) {
        super.onResponse(data, call, response, params);
        // The progress dialog is hidden before the result code is checked, so it closes even when
        // the request reports an error.
        hideProssDialog();
        // A nonzero result code shows the matching error text and stops there. The save URL has no
        // branch of its own, so a successful save ends here without redrawing.
        if (HttpUtils.getResultByJson(data) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(data), this));
            return;
        }
        // For the settings query, the whole JSON reply is mapped to CustomSettingsEntry. Only a
        // non-null record is written to storage, and then the screen is redrawn from it.
        if(params.getUrl().equals(Constants.Urls.urlGetCustomerSettings) ){
            CustomSettingsEntry entry=mGson.fromJson(data,CustomSettingsEntry.class);
            if(entry!=null&&entry.getRecord()!=null) {
                SettingsUtil.saveUserUnitSettings(entry,mShareData);
                showInformation();
            }
        }
        // A reply for the timezone edit URL closes this screen.
        if(params.getUrl().equals(Constants.Urls.urlEditTimezone) ){
            finish();
        }
    }

}
