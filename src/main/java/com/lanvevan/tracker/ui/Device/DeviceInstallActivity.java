/*
 * Loads, edits and saves one device's installation record (person, company, position, address,
 * remark and date) and manages its installation photos. onCreate reads deviceid and devicename
 * from the extras and queries the record. onResponse dispatches every reply by its URL: the record
 * fills installInfo and the form, upload replies append images, delete replies remove one, and a
 * successful save ends the screen with RESULT_OK. A photo comes either from the system photo
 * picker plus a crop intent, read back through photoUri, or from TakePhoto's gallery-with-crop
 * into picPath. installInfo's image list is the shared state that the grid, item clicks and
 * deletions all index into.
 */
package com.lanvevan.tracker.ui.Device;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.GridImageAdapter;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DeviceInstallEntry;
import com.lanvevan.tracker.model.ImageEntry;
import com.lanvevan.tracker.model.ImageListEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.ui.common.FullyGridLayoutManager;
import com.lanvevan.tracker.ui.common.ImageShowActivity;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.IDGenerator;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.utils.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Implements TakeResultListener to receive TakePhoto's results, InvokeListener so TakePhoto can
 * ask this screen for permission status, and OnClickListener for the form rows.
 */
public class DeviceInstallActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener, View.OnClickListener {
    private final String TAG = DeviceInstallActivity.class.getSimpleName();
    /**
     * Stays 0 when the intent has no extras; it is sent as "deviceid" with every request this
     * screen makes.
     */
    private int deviceId = 0;
    private String deviceName;
    /**
     * Null until the record query answers with a non-null record. Item clicks and deletions look
     * up images by adapter position in its image list.
     */
    private DeviceInstallEntry.RecordBean installInfo;
    private TextView tvInstallTime;
    private EditText etInstallPerson;
    private EditText etInstallCompany;
    private EditText etInstallPosition;
    private EditText etInstallAddress;
    private EditText etRemark;
    private GridImageAdapter mAdapter;
    /**
     * Path of the temp file TakePhoto crops into. getPicPath overwrites it on each call, and
     * takeSuccess uploads from it.
     */
    private String picPath;
    /**
     * Crop output target: a FileProvider content Uri on the picker path, read back in
     * activityLauncher's callback, or a file Uri on the TakePhoto path.
     */
    private Uri photoUri;
    public static final int CROP_PHOTO_RESOULT = 0x006f;
    private TakePhoto takePhoto;
    /**
     * Kept only while TakePhoto waits for a permission, so handlePermissionsResult can resume the
     * interrupted call.
     */
    private InvokeParam invokeParam;
    /**
     * Backing list handed to the adapter; updateImageData refills it from installInfo.
     */
    private final List<ImageEntry> mImageData = new ArrayList<ImageEntry>();
    private ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Passed to the adapter as its selection cap; updateImageData compares the image count against
     * the adapter's cap.
     */
    private int MAX_UPLOAD_IMAGE = 6;
    /**
     * Registered only when the photo picker is available; openPicture repeats that check before
     * using it.
     */
    ActivityResultLauncher<PickVisualMediaRequest> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, whose iniView puts deviceName into the title.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deviceId = extras.getInt("deviceid");
            deviceName = extras.getString("devicename");
        }
        super.onCreate(savedInstanceState);

        // Only one picture source is set up here: the picker launcher or TakePhoto, never both.
        if(CommonUtils.isPhotoPickerAvailable()){
            // Registers a photo picker activity launcher in single-select mode.
            launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (result != null) {
                        startPhotoZoom(result);
                    }
                }
            });
        }else{
            // 获得TakePhoto实例
            getTakePhoto().onCreate(savedInstanceState);
        }

        // Until this query answers, installInfo is null and updateUI and updateImageData return
        // early.
        queryDeviceInstallInfo();

        // Registered in onCreate because AndroidX requires registration before the activity
        // reaches STARTED. The callback reads the crop output from the photoUri that
        // startPhotoZoom set just before launching, saves it to a file and uploads it.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                // Handle the Intent
                if (photoUri != null) {
                    Bitmap bitmap = CommonUtils.convertUriToBitmap(photoUri, DeviceInstallActivity.this);

                    if (bitmap != null) {
                        uploadInstallImages(CommonUtils.saveImgFile(this, bitmap));
                    }
                }
            }
        });

    }

    @Override
    protected void iniData() {
        super.iniData();

    }

    @Override
    protected void iniView() {
        super.iniView();
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_device_install);

        TextView tvTitle = findViewById(R.id.tabs_title);
        tvTitle.setText(deviceName);

        TextView tabsRightTv = findViewById(R.id.tabs_right_tv);
        tabsRightTv.setText(getString(R.string.save));
        ((TextView) findViewById(R.id.tabs_right_tv)).setVisibility(View.VISIBLE);

        etInstallPerson = findViewById(R.id.et_install_person);
        etInstallCompany = findViewById(R.id.et_install_company);
        etInstallPosition = findViewById(R.id.et_install_position);
        etInstallAddress = findViewById(R.id.et_install_address);
        etRemark = findViewById(R.id.et_install_remark);
        tvInstallTime = findViewById(R.id.tv_install_time);
        setOnClickByView(tvInstallTime);
        setOnClickByView(findViewById(R.id.rly_install_person));
        setOnClickByView(findViewById(R.id.rly_install_time));
        setOnClickByView(findViewById(R.id.rly_install_company));
        setOnClickByView(findViewById(R.id.rly_install_position));
        setOnClickByView(findViewById(R.id.rly_install_address));

        RecyclerView recyclerView = findViewById(R.id.upload_recycler);
        // Four columns per row.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        // Turning off change animations stops rows from cross-fading when they are refreshed.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        mAdapter = new GridImageAdapter(this, mImageData);
        mAdapter.setSelectMax(MAX_UPLOAD_IMAGE);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Positions match installInfo's images because updateImageData copies that list
                // into the adapter in the same order; an empty URL opens nothing.
                String originUrl = installInfo.getInstallimages().get(position).getInstallimage();

                if (originUrl.isEmpty()) {
                    return;
                }

                Intent i = new Intent(DeviceInstallActivity.this, ImageShowActivity.class);
                i.putExtra("path", originUrl);
                startActivity(i);
            }

            @Override
            public void onItemDelete(int position) {
                // Only sends the request; the image leaves the list when onResponse confirms the
                // delete.
                String originUrl = installInfo.getInstallimages().get(position).getInstallimage();
                delInstallImage(originUrl);
            }

            @Override
            public void openPicture() {
                // 判断是否可以选择照片时选择方式优先
                if (CommonUtils.isPhotoPickerAvailable()) {
                    launcher.launch(new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build());
                } else {
                    String[] writeArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

                    if (PermissionUtil.checkPermission(DeviceInstallActivity.this, writeArray)) {
                        choosePicture(); //调用takephone类
                    } else {
                        ActivityCompat.requestPermissions(DeviceInstallActivity.this, writeArray, 3);
                    }
                }
            }
        });
    }

    public void setOnClickByView(View view) {
        view.setOnClickListener(this);
    }

    /**
     * The progress dialog shown here is hidden in onResponse, whatever the outcome.
     */
    private void queryDeviceInstallInfo() {
        mProssDialog.show();

        Map<String, String> param = new HashMap<String, String>();
        param.put("deviceid", ItStringUtil.safeToString(deviceId));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceInstallInfo, param));
    }

    /**
     * Crops the picked image to a 1:1, 300x300 JPEG written to a fresh temp file. Every activity
     * that can handle the crop intent gets read and write grants on photoUri, because the crop app
     * must write its output there. If nothing resolves, nothing is launched; exceptions, such as
     * getUriForFile rejecting a path outside the provider's configured paths, are only logged.
     */
    public void startPhotoZoom(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");

            // getPicPath also updates picPath with this same new path.
            File file = new File(getPicPath());
            //通过FileProvider创建一个content类型的Uri
            photoUri = FileProvider.getUriForFile(this,  getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (intent.resolveActivity(getPackageManager()) != null) {
                activityLauncher.launch(intent);
            }
        } catch (Exception ex) {
            Log.i("startPhotoZoom", "startPhotoZoom: " + ex.getMessage());
        }
    }


    /**
     * Sends the file as the "originalimages" part together with deviceid; the ImageListEntry reply
     * is merged into installInfo in onResponse.
     */
    private void uploadInstallImages(File file) {
        mProssDialog.show();

        Map<String, String> param = new HashMap<String, String>();
        param.put("deviceid", ItStringUtil.safeToString(deviceId));
        mOkgoUtil.sendPostPhotoRequest(this, file, new HttpPackageParams(Constants.Urls.urlUploadInstallImages, param) , "originalimages");
    }

    /**
     * The imageurl placed in the params is read back from packageParams in onResponse to know
     * which entry to drop.
     */
    private void delInstallImage(String imageUrl){
        mProssDialog.show();

        Map<String, String> param = new HashMap<String, String>();
        param.put("deviceid", ItStringUtil.safeToString(deviceId));
        param.put("imageurl", imageUrl);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeleteInstallImages, param));
    }

    /**
     * Posts all text fields as they stand, so an emptied field is sent as empty. The progress
     * dialog is shown by the caller, onTitleRightTextListener.
     */
    private void saveInstallInfo() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("deviceid", ItStringUtil.safeToString(deviceId));
        param.put("installpersonnel", ItStringUtil.safeToString(etInstallPerson.getText()));
        param.put("installcompany", ItStringUtil.safeToString(etInstallCompany.getText()));
        param.put("installposition", ItStringUtil.safeToString(etInstallPosition.getText()));
        param.put("installaddress", ItStringUtil.safeToString(etInstallAddress.getText()));
        param.put("remark", ItStringUtil.safeToString(etRemark.getText()));

        String selectTime = ItStringUtil.safeToString(tvInstallTime.getText());
        // The field holds the year-month-day text from DateUtil.getYMDByLongTime; midnight is
        // appended so it can be parsed back to a timestamp. When no date was ever shown or picked,
        // installtime is left out of the request.
        if (!selectTime.isEmpty()) {
            long longInstallTime = CalculateUtil.getLongByStringTime(selectTime + " 00:00:00", this);
            param.put("installtime", "" + longInstallTime);
        }

        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlDeviceUpdateInstallInfo, param));
    }

    /*在activity里获得takePhoto实例*/
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * Crops to 1:1, 300x300 with TakePhoto's own cropper into a new temp file; the outcome arrives
     * in takeSuccess, takeFail or takeCancel.
     */
    private void choosePicture() {
        picPath = getPicPath();
        photoUri = Uri.fromFile(new File(picPath));
        CropOptions.Builder builder = new CropOptions.Builder();
        builder.setAspectX(1).setAspectY(1).setOutputX(300).setOutputY(300);
        builder.setWithOwnCrop(true);
        getTakePhoto().onPickFromGalleryWithCrop(photoUri, builder.create());//获取从相册选择的图片 , 裁剪
    }

    /**
     * 拿到我们文件夹中临时图片的路径
     */
    private String getPicPath() {
        String tempFileName = IDGenerator.getDefaultUUID()+".jpg";
        picPath = GpsApplication.getTempDataPath() + tempFileName;

        return GpsApplication.getTempDataPath() + tempFileName;
    }

    //实现TakePhoto.TakeResultListener接口中的方法，处理takePhoto成功/失败/取消的结果
    @Override
    public void takeSuccess(TResult result) {
        // The upload reads picPath rather than the TResult, and skips the upload when no file was
        // written there.
        Log.d(TAG, "choosePicture: takeSuccess");
        LogUtil.e(result.toString());

        File originFile = new File(picPath);
        if (originFile.exists()) {
            uploadInstallImages(originFile);
        }
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Any failure gets the same fixed message; msg is not shown.
        showShortToast("Open album failed, please check the album app.");
    }

    @Override
    public void takeCancel() {
        LogUtil.e("取消");
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionUtil.getPermissionStatus(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {   //重新赋值invokeParam，让TakePhoto获取到权限后继续之前的操作
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[]permissions, @NonNull int[]grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
        if (requestCode == 3) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choosePicture(); //调用takephone类
                } else {
                    showMissingPermissionDialog();
            }
        }
    }

    /**
     * 显示提示对话框
     */
    private void showMissingPermissionDialog() {
        // Offers Cancel or a Settings button that opens this app's details page, where the
        // permission can be granted.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        builder.setMessage(getString(R.string.permissionhint));

        // 拒绝
        builder.setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });

        builder.setPositiveButton(getString(R.string.setting),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startAppSettings();
                }
            });
            builder.show();
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Forwarded so TakePhoto's gallery and crop results reach takeSuccess, takeFail or
        // takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 启动应用的设置
     */
    public void startAppSettings(){
        // The package: URI selects this app's own details page in system settings.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Lets TakePhoto keep its pending pick or crop across recreation.
        getTakePhoto().onSaveInstanceState(outState);
    }

    /**
     * 右边点击
     */
    public void onTitleRightTextListener(View view) {
        // The dialog is hidden when the save reply arrives in onResponse.
        mProssDialog.show();
        saveInstallInfo();
    }

    @Override
    public void onResponse(String json, Call call, Response response, HttpPackageParams packageParams) {
        super.onResponse(json, call, response, packageParams);

        // Every reply hides the dialog. A non-zero result code shows the matching error text and
        // skips all handling below, for every URL.
        hideProssDialog();
        if (HttpUtils.getResultByJson(json) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(json),this ));
        }
        else {
            if (packageParams.getUrl().equals(Constants.Urls.urlDeviceInstallInfo)) {
                // The record, and with it the form, changes only when the reply holds a non-null
                // record.
                DeviceInstallEntry installEntry = mGson.fromJson(json, DeviceInstallEntry.class);
                if (installEntry != null && installEntry.getRecord() != null){
                    installInfo = installEntry.getRecord();
                    updateUI();
                }
            }else if (packageParams.getUrl().equals(Constants.Urls.urlUploadInstallImages)) {
                // Without the record (its query failed or has not answered) the record is asked
                // for again, and it comes with the new picture.
                if (installInfo == null) {
                    queryDeviceInstallInfo();
                    return;
                }
                // Appends each returned image that has a non-empty URL, then redraws the grid from
                // the grown list.
                ImageListEntry imageListEntry = mGson.fromJson(json, ImageListEntry.class);

                List<ImageEntry> recievedImages = imageListEntry.getImageurls();

                for (int i = 0; i < recievedImages.size(); i++) {
                    if (!"".equals(recievedImages.get(i).getInstallimage())){
                        installInfo.getInstallimages().add(recievedImages.get(i));
                    }
                }

                updateImageData();
            }
            else if (packageParams.getUrl().equals(Constants.Urls.urlDeleteInstallImages)) {
                // Uses the URL sent with the request, since the delete reply itself is not parsed.
                String imageUrl =  packageParams.getParams().get("imageurl");
                removeUploadImage(imageUrl);
            }
            else if(packageParams.getUrl().equals(Constants.Urls.urlDeviceUpdateInstallInfo)){
                // After a successful save it resets GpsApplication.mHasRefreshMo to 0, returns
                // RESULT_OK with the launching intent and closes the screen.
                GpsApplication.mHasRefreshMo = 0;

                showShortToast(getStrByResId(R.string.saveSuccess));

                 setResult(RESULT_OK, getIntent());
                 this.finish();
            }
        }
    }

    @Override
    public void onError(Call call, Response response, Throwable e, HttpPackageParams packageParams) {
        super.onError(call, response, e, packageParams);
        
        //如果图片上传失败，过一段时间后再重新请求下数据
        // Not once the screen has been left: the query's dialog would show on a closed window.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                if (!isFinishing() && packageParams.getUrl().equals(Constants.Urls.urlUploadInstallImages)) {
                    queryDeviceInstallInfo();
                }
            }
        }, 3000);
    }

    /**
     * Also works on the EditTexts, since EditText extends TextView; a null content is set as
     * safeToString's result.
     */
    private void setTxtById(int id, String content) {
        TextView tvText = (TextView) findViewById(id);
        if (tvText != null) {
            tvText.setText(ItStringUtil.safeToString(content));
        }
    }

    /**
     * Removes only the first entry with a matching URL; TextUtils.equals also matches when both
     * URLs are null.
     */
    private void removeUploadImage(String imageUrl) {
        for (int i = 0; i< installInfo.getInstallimages().size(); i++){
            if (TextUtils.equals(installInfo.getInstallimages().get(i).getInstallimage(), imageUrl)){
                installInfo.getInstallimages().remove(i);

                updateImageData();

                break;
            }
        }
    }

    private void updateUI() {
        if (installInfo == null) {
            return;
        }

        setTxtById(R.id.et_install_person, ItStringUtil.safeToString(installInfo.getInstallpersonnel()));

        // A time of 0 or less leaves the field as it is, so an unset date stays blank and
        // saveInstallInfo omits installtime.
        if (installInfo.getInstalltime() > 0) {
            String strInstallTime = DateUtil.getYMDByLongTime(installInfo.getInstalltime(), this);
            setTxtById(R.id.tv_install_time, strInstallTime);
        }

        setTxtById(R.id.et_install_company, ItStringUtil.safeToString(installInfo.getInstallcompany()));
        setTxtById(R.id.et_install_position, ItStringUtil.safeToString(installInfo.getInstallposition()));
        setTxtById(R.id.et_install_address, ItStringUtil.safeToString(installInfo.getInstalladdress()));
        setTxtById(R.id.et_install_remark, ItStringUtil.safeToString(installInfo.getRemark()));

        updateImageData();
    }

    /**
     * Rebuilds the adapter from installInfo's image list. The old items are reported removed
     * before the data is cleared, then the new list is reported inserted.
     */
    private void updateImageData() {
        if (installInfo == null) {
            return;
        }

        List<ImageEntry> selectList = installInfo.getInstallimages();

        // When the list is at or above the adapter's cap, the removal range is one larger. For
        // example, with a cap of 6, six images and six old items, it reports 7 removed.
        boolean isShowAdd = selectList.size() >= mAdapter.getSelectMax();
        int oldListSize = mAdapter.getData().size();
        mAdapter.notifyItemRangeRemoved(0, isShowAdd ? oldListSize + 1 : oldListSize);
        mAdapter.getData().clear();

        // mImageData and the adapter's own list are both cleared and refilled with the same
        // images.
        mImageData.clear();
        mImageData.addAll(installInfo.getInstallimages());
        mAdapter.getData().addAll(selectList);
        mAdapter.notifyItemRangeInserted(0, selectList.size());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the date dialog and registers a static listener. The picked time is written as
        // year-month-day text, which saveInstallInfo later parses.
        if (id == R.id.tv_install_time || id == R.id.rly_install_time) {
                Intent intent = new Intent(this, DateDialogActivity.class);
                intent.putExtra("title", getStrByResId(R.string.installTime));
                startActivity(intent);

                DateDialogActivity.setmDateChooseListener(new DateDialogActivity.DateChooseListener() {
                    @Override
                    public void onUpdata(long longTime) {
                        setTxtById(R.id.tv_install_time, DateUtil.getYMDByLongTime(longTime, DeviceInstallActivity.this));
                    }
                });
        } else if (id == R.id.rly_install_person) {
                // Focus must be on the field before openKb, so the keyboard types into it.
                etInstallPerson.requestFocus();//关键
                CommonUtils.openKb(this, etInstallPerson);
        } else if (id == R.id.rly_install_company) {
                etInstallCompany.requestFocus();//关键
                CommonUtils.openKb(this, etInstallCompany);
        } else if (id == R.id.rly_install_position) {
                etInstallPosition.requestFocus();//关键
                CommonUtils.openKb(this, etInstallPosition);
        } else if (id == R.id.rly_install_address) {
                etInstallAddress.requestFocus();//关键
                CommonUtils.openKb(this, etInstallAddress);
        }
    }

    @Override
    protected void onDestroy(){
        // Closing the dialog before super.onDestroy keeps it from outliving its window.
        if (mProssDialog != null) {
            mProssDialog.dismiss();
        }
        super.onDestroy();
    }
}
