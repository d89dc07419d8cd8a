/*
 * Fills a profile form from the passed record and sends two independent requests through
 * mOkgoUtil: a profile save from the title bar, and a portrait upload started by the photo picker.
 * The picker result arrives in the launcher callback registered during setup, which copies the
 * chosen picture to a cache file before posting it. Both requests report back to the single
 * onResponse, which tells them apart by URL: an upload refreshes the portrait in place, while a
 * save closes the screen. When the extra or its record is missing the form stays empty, yet both
 * actions still work.
 */
package com.lanvevan.tracker.ui.customer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.ImageOptions;
import com.lanvevan.tracker.model.UserInfoEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Edits the account's profile (extra "UserInfoEntry", the Me tab's profile): name, contact, phone,
 * telephone and e-mail are saved with editprofile, which closes the screen. A tap on the portrait
 * row picks a picture with the photo picker and uploads it at once (editPortrait).
 */
public class CustomerEditActivity extends BaseActivity {
    /**
     * May be null when the extra is missing; iniView then leaves the form blank.
     */
    private UserInfoEntry userInfoEntry;
    private EditText etCustomername, etContact, etPhone, etTelphone, etEmail;
    private ImageView ivHeader;
    /**
     * Registered in iniData and launched by the portrait row; its callback hands the chosen Uri to
     * uploadPortrait.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> launcher;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_customer_edit);
        userInfoEntry = (UserInfoEntry) getIntent().getSerializableExtra("UserInfoEntry");
        // registerForActivityResult must run before the activity reaches the STARTED state, so the
        // launcher is created during setup rather than inside the click handler.
        launcher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // null when the picker is closed without a choice
            if (uri != null) {
                uploadPortrait(uri);
            }
        });
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.customerInfo));
        TextView tvSave = (TextView) findViewById(R.id.tabs_right_tv);
        tvSave.setText(getStrByResId(R.string.done));
        tvSave.setVisibility(View.VISIBLE);
        ivHeader = (ImageView) findViewById(R.id.iv_header);
        etCustomername = (EditText) findViewById(R.id.et_customername);
        etContact = (EditText) findViewById(R.id.et_contact);
        etPhone = (EditText) findViewById(R.id.et_phone);
        etTelphone = (EditText) findViewById(R.id.et_telphone);
        etEmail = (EditText) findViewById(R.id.et_email);
        findViewById(R.id.rly_portrait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launcher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        });
        // The views and the portrait listener are already bound, so an absent profile only skips
        // filling the fields.
        if (userInfoEntry == null || userInfoEntry.getRecord() == null) {
            return;
        }
        UserInfoEntry.RecordBean record = userInfoEntry.getRecord();
        ((TextView) findViewById(R.id.tv_account)).setText(ItStringUtil.safeToString(record.getAccount()));
        etCustomername.setText(ItStringUtil.safeToString(record.getCustomername()));
        etContact.setText(ItStringUtil.safeToString(record.getContact()));
        etPhone.setText(ItStringUtil.safeToString(record.getPhone()));
        etTelphone.setText(ItStringUtil.safeToString(record.getTelephone()));
        etEmail.setText(ItStringUtil.safeToString(record.getEmail()));
        showPortrait(record.getPortrait());
    }

    /** Without a portrait the layout's default picture stays. */
    private void showPortrait(String portrait) {
        if (!TextUtils.isEmpty(portrait)) {
            ImageLoader.getInstance().displayImage(portrait, ivHeader, ImageOptions.getHeaderOptions(20));
        }
    }

    /** The title bar's right text: saves the profile. */
    public void onTitleRightTextListener(View view) {
        String customername = etCustomername.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        // Name is the only required field, and it is checked after trimming, so a name of spaces
        // alone is rejected.
        if (TextUtils.isEmpty(customername)) {
            showShortToast(getStrByResId(R.string.customerNameNull));
            return;
        }
        // E-mail is optional: an empty value passes, while a non-empty one must match the whole of
        // Patterns.EMAIL_ADDRESS, since matches() is used rather than find().
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showShortToast(getStrByResId(R.string.emailFormatError));
            return;
        }
        // onResponse hides this dialog before it checks the result code.
        mProssDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("customername", customername);
        params.put("contact", etContact.getText().toString().trim());
        params.put("phone", etPhone.getText().toString().trim());
        params.put("telephone", etTelphone.getText().toString().trim());
        // The e-mail key is sent even when empty, so clearing the field sends an empty value
        // rather than leaving the key out.
        params.put("email", email);
        mOkgoUtil.loadData(this, new HttpPackageParams(Constants.Urls.urlEditMyprofile, params));
    }

    /** Copies the picked picture into the cache folder and uploads that file. */
    private void uploadPortrait(Uri uri) {
        // The extension comes from the picked item's MIME type, so image/png gives portrait.png;
        // when no extension is known the copy is named portrait.jpg.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // The name is fixed inside the cache folder, so each upload overwrites the previous copy.
        File file = new File(getCacheDir(), "portrait." + (TextUtils.isEmpty(extension) ? "jpg" : extension));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // openInputStream can return null; turning that into an IOException lets the same
            // catch show the error toast and stop before any request.
            if (in == null) {
                throw new IOException("no content at " + uri);
            }
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream; try-with-resources
            // closes both streams before the upload starts.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            showShortToast(getStrByResId(R.string.code10000));
            return;
        }
        // The dialog is shown only after a successful copy, so a failed copy leaves no dialog
        // open.
        mProssDialog.show();
        // The empty map adds no form fields; the picture travels as the file part named portrait.
        mOkgoUtil.sendPostPhotoRequest(this, file, new HttpPackageParams(Constants.Urls.urlEditPratrait, new HashMap<String, String>()), "portrait");
    }

    @Override
    public void onResponse(String response, Call call, Response cache, HttpPackageParams packageParams) {
        super.onResponse(response, call, cache, packageParams);
        hideProssDialog();
        // A result code other than 0 is shown as text from ErrorUtil, and neither branch below
        // runs.
        if (HttpUtils.getResultByJson(response) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(response), this));
            return;
        }
        // Both requests share this callback, so the request URL decides which result this is.
        if (packageParams.getUrl().equals(Constants.Urls.urlEditPratrait)) {
            try {
                // Shows the portrait URL the server returns under record.portrait; when that JSON
                // path is absent the stack trace is printed, the old picture stays, and the
                // success toast still follows.
                showPortrait(new JSONObject(response).getJSONObject("record").getString("portrait"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showShortToast(getStrByResId(R.string.uploadSuccess));
        } else if (packageParams.getUrl().equals(Constants.Urls.urlEditMyprofile)) {
            showShortToast(getStrByResId(R.string.success));
            // Only a profile save closes the screen; an upload keeps the user on the form.
            finish();
        }
    }
}
