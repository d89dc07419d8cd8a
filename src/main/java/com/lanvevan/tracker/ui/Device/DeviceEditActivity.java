/*
 * Lets the user change a device's name, plate number, SIM number and map icon, and saves them to
 * the server. The icon choice is held in iconType and changes only through setIconType, which also
 * updates the preview image. Saving sends the trimmed fields with editdevice. onResponse reads the
 * new name back out of the request's own params to return it to the caller.
 */
package com.lanvevan.tracker.ui.Device;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.model.DeviceAndGpsoneEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.MarkerIconUtil;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Edits a device's name, plate number, SIM number and icon (extra "bean", the device's
 * DeviceAndGpsoneEntry.RecordBean) and saves them with editdevice. A saved edit ends the screen
 * with result code 11 and the new "devicename", which the device detail answers by reloading.
 */
public class DeviceEditActivity extends BaseActivity implements View.OnClickListener {
    /** The result code of a saved edit. */
    public static final int RESULT_EDITED = 11;
    /** The icon types offered, with their names (same order). */
    private static final int[] ICON_TYPES = {Constants.IconType.IconTypeDefault, Constants.IconType.IconTypePersion,
            Constants.IconType.IconTypePet, Constants.IconType.IconTypeArrow, Constants.IconType.IconTypeCar,
            Constants.IconType.IconTypeSmallHc, Constants.IconType.IconTypeShip};
    /**
     * ICON_NAMES[i] labels ICON_TYPES[i]. Both arrays must keep the same length, or a choice in
     * the dialog sets the wrong type or runs past the end of ICON_TYPES.
     */
    private static final int[] ICON_NAMES = {R.string.iconPin, R.string.iconPerson, R.string.iconPet,
            R.string.iconArrow, R.string.iconCar, R.string.iconTruck, R.string.iconShip};

    private DeviceAndGpsoneEntry.RecordBean mDevice;
    private EditText etDeviceName, etCarNumber, etSimCard;
    private ImageView ivIcon;
    /**
     * The icon type to be saved. It starts from the bean's icontype and changes only in
     * setIconType.
     */
    private int iconType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // iniView fills the fields from the bean, so it is read first.
        mDevice = (DeviceAndGpsoneEntry.RecordBean) getIntent().getSerializableExtra("bean");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void iniView() {
        setContentView(R.layout.activity_device_edit);
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.editDevice));
        TextView rightTv = findViewById(R.id.tabs_right_tv);
        rightTv.setText(getStrByResId(R.string.save));
        rightTv.setVisibility(View.VISIBLE);
        etDeviceName = findViewById(R.id.et_device_name);
        etCarNumber = findViewById(R.id.et_car_number);
        etSimCard = findViewById(R.id.et_sim_card);
        ivIcon = findViewById(R.id.iv_device_icon);
        // The icon row gets its listener even without a device; onClick then ignores the tap.
        findViewById(R.id.rly_device_icon).setOnClickListener(this);
        if (mDevice == null) {
            // Nothing to edit: the screen only offers back.
            rightTv.setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.tv_device_imei)).setText(ItStringUtil.safeToString(mDevice.getImei()));
        etDeviceName.setText(ItStringUtil.safeToString(mDevice.getDevicename()));
        etCarNumber.setText(ItStringUtil.safeToString(mDevice.getCarnumber()));
        etSimCard.setText(ItStringUtil.safeToString(mDevice.getSimcard()));
        // Shows the current icon and makes it the value to save, so saving without a new choice
        // keeps the type.
        setIconType(mDevice.getIcontype());
    }

    private void setIconType(int type) {
        iconType = type;
        // The preview image and iconType always change together here.
        ivIcon.setImageResource(MarkerIconUtil.getStatusImgId(type));
    }

    @Override
    public void onClick(View v) {
        // Checking mDevice keeps the dialog closed on a screen with nothing to edit.
        if (v.getId() == R.id.rly_device_icon && mDevice != null) {
            // The names are looked up from resources each time the row is tapped.
            String[] names = new String[ICON_NAMES.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = getStrByResId(ICON_NAMES[i]);
            }
            // which is the tapped row's index. For example, the fifth row (index 4) picks
            // ICON_TYPES[4], the car type.
            new AlertDialog.Builder(this).setTitle(getStrByResId(R.string.deviceIcon))
                    .setItems(names, (dialog, which) -> setIconType(ICON_TYPES[which]))
                    .show();
        }
    }

    /** Save, the title's right text. */
    public void onTitleRightTextListener(View view) {
        // Matches the hidden save text: without a bean there is no deviceid to send.
        if (mDevice == null) {
            return;
        }
        // Trimmed, so a name of only spaces counts as empty and is refused with a toast before any
        // request.
        String name = etDeviceName.getText().toString().trim();
        if (ItStringUtil.isEmpty(name)) {
            showShortToast(getStrByResId(R.string.deviceNameNull));
            return;
        }
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceid", ItStringUtil.safeToString(mDevice.getDeviceid()));
        params.put("devicename", name);
        // Plate and SIM may be empty; they are then sent as empty strings.
        params.put("carnumber", etCarNumber.getText().toString().trim());
        params.put("simcard", etSimCard.getText().toString().trim());
        params.put("icontype", ItStringUtil.safeToString(iconType));
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlEditdevice, params));
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        hideProssDialog();
        // On an error code the screen stays open with the edits in place.
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        if (params.getUrl().equals(Constants.Urls.urlEditdevice)) {
            showShortToast(getStrByResId(R.string.saveSuccess));
            Intent intent = new Intent();
            // The name is taken from the sent params, not from the reply, so the caller gets
            // exactly what was sent.
            intent.putExtra("devicename", params.getParams().get("devicename"));
            // The result code is RESULT_EDITED (11), not RESULT_OK, so the caller must test for
            // 11.
            setResult(RESULT_EDITED, intent);
            finish();
        }
    }
}
