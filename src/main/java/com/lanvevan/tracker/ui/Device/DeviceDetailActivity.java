/*
 * Shows the details of one tracked device and lets the user copy its fields, call its SIM, open
 * related pages and replace its photo. The device id, name and an optional serialized record come
 * from the launching intent; the record fills the text views, and it is fetched from the server
 * when absent on resume, after the editor returns code 11, and after a photo upload succeeds.
 * Server replies arrive in onResponse and are told apart by request URL. A new photo takes one of
 * two paths, chosen by CommonUtils.isPhotoPickerAvailable: the system picker then a system crop
 * intent sent through activityLauncher, or the TakePhoto library with its own crop. Both paths end
 * in uploadDeviceImage.
 */
package com.lanvevan.tracker.ui.Device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.common.ImageOptions;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.IDGenerator;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.permission.InvokeListener;
import org.devio.takephoto.permission.PermissionManager;
import org.devio.takephoto.permission.TakePhotoInvocationHandler;

import static com.lanvevan.tracker.common.Constants.ONLINE_BASETIME;
import static com.lanvevan.tracker.utils.ItStringUtil.safeToString;

public class DeviceDetailActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener, View.OnClickListener {

    private static final String TAG = "DeviceDetailActivity";
    /**
     * Record shown on screen; null until it comes from the extras or from the server, and most
     * click handlers do nothing while it is null.
     */
    private DeviceAndGpsoneEntry.RecordBean mDevice;
    /**
     * Zero means no id was passed, in which case queryDeviceIniInfo sends nothing.
     */
    private int deviceId = 0;
    private String deviceName;
    private TakePhoto takePhoto;
    /**
     * Destination of the cropped image: a FileProvider content URI on the picker path, a plain
     * file URI on the TakePhoto path.
     */
    private Uri photoUri;
    private InvokeParam invokeParam;
    private ImageView deviceImageView;
    /**
     * Path of the current temporary JPEG; takeSuccess uploads whatever file is at this path.
     */
    private String picPath;
    public static final int CROP_PHOTO_RESOULT = 111;
    /**
     * Shared by the crop intent and the edit screen; the handler in onCreate tells them apart by
     * result code.
     */
    private ActivityResultLauncher<Intent> activityLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without extras, deviceId stays 0, deviceName null and mDevice null, so the screen stays
        // empty because no query can be made.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getInt("deviceid");
            deviceName = bundle.getString("devicename");
            mDevice = (DeviceAndGpsoneEntry.RecordBean) bundle.getSerializable("entry");
        }
        super.onCreate(savedInstanceState);

        // Only one photo path is set up: on the TakePhoto path launcher stays null, and
        // onChoosePicClickListener makes the same check before using it.
        if (!CommonUtils.isPhotoPickerAvailable()) {
            getTakePhoto().onCreate(savedInstanceState);
        }else{
            launcher  = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    if (uri!=null){
                        // A picked image goes straight to the system crop step; cancelling the
                        // picker yields null and nothing happens.
                        startPhotoZoom(uri);
                    }
                }
            });
        }

        activityLauncher =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result->{
           switch ( result.getResultCode()){
               case RESULT_OK:
                   // RESULT_OK (-1) cannot collide with 11. The crop app has written into
                   // photoUri, and that image is decoded, saved again as a file and uploaded.
                   if (photoUri!=null) {
                       Bitmap bitmap = CommonUtils.convertUriToBitmap(photoUri, this);
                       if (bitmap != null) {
                           uploadDeviceImage(CommonUtils.saveImgFile(this, bitmap));
                       }
                   }
                   break;

               // returned by DeviceEditActivity after the device was changed
               case 11:
                   queryDeviceIniInfo();
                   break;
           }
        });
    }

    /**
     * Photo-picker launcher, registered in onCreate only when the picker is available.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher;


    @Override
    protected void iniData() {
        super.iniData();


    }

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_detail);
        TextView textView = findViewById(R.id.tabs_title);
        textView.setText(deviceName);
        deviceImageView = (ImageView) findViewById(R.id.iv_header);
        TextView rightTV = (TextView) findViewById(R.id.tabs_right_tv);
        rightTV.setVisibility(View.VISIBLE);
        rightTV.setText(getString(R.string.edit));
        // The edit label is handled by the tabs_right_tv case in onClick, which opens the editor
        // through activityLauncher.
        setOnClickById(rightTV.getId());

        setOnClickById(R.id.message_arm);
        setOnClickById(R.id.rly_message_tire);
        setOnClickById(R.id.rly_message_obd);
        setOnClickById(R.id.message_imei);
        setOnClickById(R.id.message_sim);
        setOnClickById(R.id.rly_iccid);
        setOnClickById(R.id.message_car_code);
        setOnClickById(R.id.rly_coordinate);
        setOnClickById(R.id.iv_header);

        // Does nothing while mDevice is null; then the record comes from the query started in
        // onResume.
        upDateUI();
    }

    /**
     * Ids missing from the layout are skipped instead of throwing.
     */
    public void setOnClickById(int id) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDevice == null) {
            queryDeviceIniInfo();
        }
    }

    /**
     * Starts the editor with startActivity, so its result never reaches activityLauncher and no
     * re-query follows.
     */
    public void onTitleRightTextListener(View view) {
        Intent intent = new Intent(this, DeviceEditActivity.class);
        intent.putExtra("bean", mDevice);
        startActivity(intent);
    }

    @Override
    public void onResponse(String content, Call call, Response response, HttpPackageParams params) {
        super.onResponse(content, call, response, params);
        hideProssDialog();
        if (HttpUtils.getResultByJson(content) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(content), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlDeviceAndGpsone)) {
            Log.i(TAG, content);
            DeviceAndGpsoneEntry entry = mGson.fromJson(content, DeviceAndGpsoneEntry.class);
            // An empty reply leaves the previous record and screen unchanged.
            if (entry == null || entry.getRecord() == null) {
                return;
            }
            mDevice = entry.getRecord();
            upDateUI();
        } else if (params.getUrl().equals(Constants.Urls.urlUploadDeviceImage)) {
            showShortToast(getStrByResId(R.string.saveSuccess));
            queryDeviceIniInfo();

        }

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tabs_right_tv:
                Intent intent = new Intent(this, DeviceEditActivity.class);
                intent.putExtra("bean", mDevice);
                activityLauncher.launch(intent);
                break;

            case R.id.message_car_code:
                if (mDevice == null) {
                    break;
                }
                // The clipboard copy actions write a blank string when the field is null, via
                // safeToString, and show the same toast.
                CommonUtils.setClipboard(this, safeToString(mDevice.getCarnumber()));
                showShortToast(getStrByResId(R.string.clipboard));
                break;
            case R.id.message_imei:
                if (mDevice == null) {
                    break;
                }
                CommonUtils.setClipboard(this, safeToString(mDevice.getImei()));
                showShortToast(getStrByResId(R.string.clipboard));
                break;

            case R.id.message_sim:
                if (mDevice == null) {
                    break;
                }
                // Dials the SIM number, asking for CALL_PHONE first if needed.
                call();
                break;
            case R.id.rly_iccid:
                if (mDevice == null) {
                    break;
                }
                CommonUtils.setClipboard(this, safeToString(mDevice.getIccid()));
                showShortToast(getStrByResId(R.string.clipboard));
                break;
            case R.id.rly_coordinate:
                if (mDevice == null) {
                    break;
                }
                // Same coordinate text that upDateUI shows in the latitude row.
                String str = CalculateUtil.buildCoordinate(mDevice.getLat(), mDevice.getLng());
                CommonUtils.setClipboard(this, str);
                showShortToast(getStrByResId(R.string.clipboard));

                break;
            case R.id.iv_header:
                if (mDevice == null) {
                    break;
                }
                // Tapping the header only opens a full-screen view of the existing picture, and
                // only when its path is non-empty.
                String path = mDevice.getVehiclepicture();
                if (TextUtils.isEmpty(path)) {
                    break;
                }
                intent = new Intent(this, ImageShowActivity.class);
                intent.putExtra("path", path);
                startActivity(intent);
                break;

            // The device's alarms, tire pressure and OBD data, as the detail tab opens them.
            case R.id.message_arm:
                toDevicePage(AlarmActivity.class);
                break;
            case R.id.rly_message_tire:
                toDevicePage(TirePressureActivity.class);
                break;
            case R.id.rly_message_obd:
                toDevicePage(DeviceObdActivity.class);
                break;

        }
    }

    /**
     * Passes the same deviceid and devicename extra keys that this activity reads in onCreate.
     */
    private void toDevicePage(Class<?> page) {
        Intent intent = new Intent(this, page);
        intent.putExtra("deviceid", deviceId);
        intent.putExtra("devicename", deviceName);
        startActivity(intent);
    }

    /**
     * Builds a square system crop intent for the picked image. Its output goes to a new temporary
     * file exposed through FileProvider, and its result comes back to activityLauncher with
     * RESULT_OK.
     */
    public void startPhotoZoom(Uri uri) {

        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            // Each crop gets a new random file name, so earlier crops are not overwritten.
            picPath = getPicPath();
            File file = new File(picPath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Authority is the package name plus ".fileprovider"; getUriForFile throws if the temp
            // directory is not covered by the provider, and the catch below then only logs it.
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // 1:1 aspect with a 300x300 pixel output.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // The crop app writes into a file this app owns, so each activity that matches the
            // intent gets read and write access to photoUri.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                int modeFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION;
                grantUriPermission(packageName, photoUri, modeFlags);
            }
            // When no crop activity exists the method returns quietly and no upload happens.
            if (intent.resolveActivity(getPackageManager()) != null) {
                activityLauncher.launch(intent);
            }

        }catch (Exception e){
            Log.i("startPhotoZoom", "startPhotoZoom: "+e.getMessage());
        }

    }

    /**
     * 获取TakePhoto实例
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also runs on the picker path, so the TakePhoto instance gets created there too.
        getTakePhoto().onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to TakePhoto first so its gallery and crop requests reach takeSuccess,
        // takeFail or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void onDeviceImageListener(View view) {
        onChoosePicClickListener();
    }

    /**
     * On the TakePhoto path, storage permissions are asked for under request code 3, which
     * onRequestPermissionsResult answers by calling choosePicture.
     */
    public void onChoosePicClickListener() {

        if (!CommonUtils.isPhotoPickerAvailable()) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtil.checkPermission(this, permissions)) {
                choosePicture();
            } else {
                ActivityCompat .requestPermissions(this, permissions, 3);
            }
            return;
        }

        launcher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());

    }

    private void choosePicture() {
        // TakePhoto crops into this file URI; takeSuccess then uploads the file at picPath.
        picPath = getPicPath();
        photoUri = Uri.fromFile(new File(picPath));
        CropOptions.Builder builder = new CropOptions.Builder();
        builder.setAspectX(1).setAspectY(1).setOutputX(300).setOutputY(300);
        // Uses TakePhoto's own crop screen, not the system one.
        builder.setWithOwnCrop(true);
        TakePhoto takePhoto = getTakePhoto();
        takePhoto.onPickFromGalleryWithCrop(photoUri, builder.create());
    }

    @NonNull
    private String getPicPath() {
        String id = IDGenerator.getDefaultUUID() + ".jpg";
        picPath = GpsApplication.getTempDataPath() + id;

        return GpsApplication.getTempDataPath() + id;
    }

    @Override
    public void takeSuccess(TResult result) {
        Log.d(TAG, "choosePicture: takeSuccess");
        LogUtil.e(result.toString());
        File file = new File(picPath);
        if (file.exists()) {
            uploadDeviceImage(file);
        }


    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Shown for any TakePhoto failure; the msg argument is not displayed.
        showShortToast("Open album failed, please check the album app.");
    }

    @Override
    public void takeCancel() {
        LogUtil.e("取消");
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionUtil.getPermissionStatus(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;

    }


    /**
     * Sends the image as the multipart field "files" with the device id. The reply goes to
     * onResponse, which shows a toast and queries again.
     */
    private void uploadDeviceImage(File file) {
        mProssDialog.show();
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("deviceid", ItStringUtil.safeToString(Integer.valueOf(deviceId)));
        mOkgoUtil.sendPostPhotoRequest(this, file, new HttpPackageParams(Constants.Urls.urlUploadDeviceImage, dataMap), "files");
    }

    private void call() {
        // mDevice is known to be non-null here because onClick checks it before calling; an empty
        // SIM number does nothing.
        if (TextUtils.isEmpty(mDevice.getSimcard())) {
            return;
        }
        if (PermissionUtil.checkPermission(this, Manifest.permission.CALL_PHONE)) {
            // ACTION_CALL dials at once without showing the dialer, which is why CALL_PHONE is
            // required; request code 1 leads back to realCall.
            realCall();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        }
    }

    public void realCall() {
        String phoneNum = mDevice.getSimcard();

        // Checked again because onRequestPermissionsResult calls this directly.
        if (ItStringUtil.isEmpty(phoneNum)) return;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + safeToString(phoneNum)));
        try {
            // Any launch failure is ignored, so the tap simply does nothing.
            startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result goes to TakePhoto's PermissionManager first so it can resume a stored
        // invokeParam; codes 1 and 3 are this activity's own requests.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
        switch (requestCode) {
            case 1:
                // Zero is PERMISSION_GRANTED; only the first permission's result is checked.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    realCall();

                } else {
                    showMissingPermissionDialog();
                }
                break;

            case 3:
                // For code 3 the first entry is WRITE_EXTERNAL_STORAGE, so only that grant decides
                // whether choosePicture runs.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    choosePicture();
                } else {
                    showMissingPermissionDialog();
                }
                break;

        }

    }

    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        builder.setMessage(getString(R.string.permissionhint));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // Lets the user open this app's system settings page to grant the permission by hand.
        builder.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings();
            }
        });
        builder.show();
    }

    public void startAppSettings() {
        // Opens the system details page for this app's own package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Shows "--" until the device has come online after ONLINE_BASETIME. Otherwise it shows the
     * earlier of the two expiry times; for example, platform 1000 and distributor 800 shows the
     * date for 800.
     */
    private String buildExpireTimeDisplay(long onLintTime, long time1, long time2) {
        if (onLintTime < ONLINE_BASETIME.getTime()) {
            return "--";
        }
        long time = Math.min(time2, time1);
        return CalculateUtil.getDateDisplayByDate(new Date(time), this, "");
    }

    /**
     * Returns early while mDevice is null, so it is safe to call from iniView before any data has
     * arrived.
     */
    public void upDateUI() {
        if (mDevice == null) {
            return;
        }
        // The server's name replaces the one from the extras, so the title, toDevicePage and
        // finish all use it.
        deviceName = mDevice.getDevicename();
        TextView textView = findViewById(R.id.tabs_title);
        textView.setText(deviceName);

        setTxtById(R.id.message_device_name_tv, safeToString(mDevice.getDevicename()));
        setTxtById(R.id.message_device_imei_tv, safeToString(mDevice.getImei()));
        setTxtById(R.id.message_device_sim_tv, safeToString(mDevice.getSimcard()));
        setTxtById(R.id.iccid_tv, safeToString(mDevice.getIccid()));

        setTxtById(R.id.message_device_car_code_tv, safeToString(mDevice.getCarnumber()));

        setTxtById(R.id.message_device_type_tv, safeToString(mDevice.getDevicetype()));
        setTxtById(R.id.message_device_starttime_tv, DeviceUtil.buildOnlineTimeDisplay(this, mDevice.getOnlinetime()));
        setTxtById(R.id.message_device_endtime_tv, buildExpireTimeDisplay(mDevice.getOnlinetime(), mDevice.getPlattime(), mDevice.getDistributortime()));
        setTxtById(R.id.message_device_gpstime_tv, getDeviceLocationTimeDisplay(mDevice.getGpstime()));
        setTxtById(R.id.message_device_lasttime_tv, getDeviceLocationTimeDisplay(mDevice.getHearttime()));
        setTxtById(R.id.message_device_speed_tv, CalculateUtil.getSpeedDisplayWithUnit(this, mDevice.getSpeed()));

        setTxtById(R.id.message_device_lat_tv, CalculateUtil.buildCoordinate(mDevice.getLat(), mDevice.getLng()));

        setTxtById(R.id.message_device_status_tv, safeToString(DeviceUtil.getStatusTxt(this, DeviceUtil.getStatus(mDevice.getSystime(), mDevice.getHearttime(),
                mDevice.getServertime(), mDevice.getSpeed(), mDevice.getOverspeed(),
                mDevice.isValidate(), mDevice.getEngineidlestatus(), mDevice.getIcontype()))));

        // Accessory power status 1 shows on and 0 shows off; any other value leaves the row blank.
        setTxtById(R.id.message_device_acc_tv, mDevice.getAccstatus() == 1 ? getStrByResId(R.string.on) :
                mDevice.getAccstatus() == 0 ? getStrByResId(R.string.off) : "");
        ImageView iconView = findViewById(R.id.message_device_icon_iv);
        // The status icon comes from the device's icon type alone.
        iconView.setImageResource(MarkerIconUtil.getStatusImgId(mDevice.getIcontype()));

        setDeviceImage(safeToString(mDevice.getVehiclepicture()));


    }

    private void setDeviceImage(String deviceImagePath) {
        // An empty path leaves the header image as it is.
        if (!deviceImagePath.isEmpty()) {
            ImageLoader.getInstance().displayImage(deviceImagePath, deviceImageView, ImageOptions.getHeaderOptions(20));

        }
    }

    void setTxtById(int id, String txt) {
        TextView view = (TextView) findViewById(id);
        if (view != null) {
            // Null text becomes the safe string, and ids missing from the layout are skipped.
            view.setText(safeToString(txt));
        }
    }


    private void queryDeviceIniInfo() {
        // Without an id there is nothing to query, so a screen opened with neither id nor record
        // stays blank.
        if (deviceId == 0) return;

        // The progress dialog is hidden again in onResponse.
        mProssDialog.show();
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("deviceid", ItStringUtil.safeToString(Integer.valueOf(deviceId)));

        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceAndGpsone, dataMap));
    }

    @Override
    public void finish() {
        // Hands the launching intent back with the current device name, so the caller can see a
        // rename; the result is RESULT_OK even when nothing changed.
        Intent intent = getIntent();
        if (mDevice != null) {
            intent.putExtra("devicename", mDevice.getDevicename());
        }
        setResult(RESULT_OK, intent);

        super.finish();


    }

    private String getDeviceLocationTimeDisplay(long time) {
        // Uses <= while buildExpireTimeDisplay uses <, so a time exactly equal to ONLINE_BASETIME
        // shows "--" here; for example, zero (no fix yet) also shows "--" if the base time is
        // later than the epoch.
        if (time <= ONLINE_BASETIME.getTime()) {
            return "--";
        }
        return safeToString(DateUtil.getStringTimeByLong(time, this));

    }

}
