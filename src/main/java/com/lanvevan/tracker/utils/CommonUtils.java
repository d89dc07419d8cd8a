package com.lanvevan.tracker.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.maps.android.SphericalUtil;
import com.journeyapps.barcodescanner.ScanOptions;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.GoogleAddressEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class CommonUtils {
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getAppVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getAppVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /**
     * The version name with its code, as the login screen shows it.
     */
    public static String getWholeAppVersionName(Context context) {
        return getAppVersionName(context) + "(" + getAppVersionCode(context) + ")";
    }

    public static ScanOptions getScanOption(Activity activity, Collection<String> formats) {
        return getScanOption(formats, activity.getString(R.string.scanTips));
    }

    public static ScanOptions getScanOption(Collection<String> formats, String prompt) {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(formats);
        options.setPrompt(prompt);
        options.setBeepEnabled(true);
        options.setOrientationLocked(false);
        return options;
    }

    /**
     * Shows the strength of a password (see {@link ItStringUtil#checkPwdStrong}).
     */
    public static void setPasswordLevel(String password, ImageView imageView) {
        int[] levels = {R.drawable.password_security_level0, R.drawable.password_security_level1,
                R.drawable.password_security_level2, R.drawable.password_security_level3};
        imageView.setImageResource(levels[ItStringUtil.checkPwdStrong(password)]);
    }

    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Whether the Google Maps app, which navigation and street view open, is installed.
     */
    public static boolean checkGoogleMapExist(Context context) {
        try {
            context.getPackageManager().getPackageInfo(Constants.PACKAGE_GOOGLEMAP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The first address of the platform's geocoder reply ({"result":{"list_address":[{"addr":..}]}}),
     * or "".
     */
    public static String parseProtrackAddress(String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONObject("result").getJSONArray("list_address");
            return list.length() == 0 ? "" : list.getJSONObject(0).optString("addr", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The first formatted address of a Google geocoder reply, or "".
     */
    public static String parseGoogleAddress(String json) {
        try {
            GoogleAddressEntry entry = new Gson().fromJson(json, GoogleAddressEntry.class);
            if (entry == null || !"OK".equals(entry.getStatus()) || entry.getResults() == null
                    || entry.getResults().isEmpty()) {
                return "";
            }
            return ItStringUtil.safeToString(entry.getResults().get(0).getFormatted_address());
        } catch (JsonParseException e) {
            return "";
        }
    }

    /**
     * The great-circle distance between two points, in km.
     */
    public static double getDistance(LatLng from, LatLng to) {
        return SphericalUtil.computeDistanceBetween(from, to) / 1000;
    }

    /**
     * Opens the app's page in the market app; throws ActivityNotFoundException when there is none.
     */
    public static void showAppInMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Whether Android's photo picker is there (Android 13 on, or its back-port); without it the
     * screens pick pictures through TakePhoto.
     */
    public static boolean isPhotoPickerAvailable() {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable();
    }

    /** The picture at the uri, or null when it can't be read. */
    public static Bitmap convertUriToBitmap(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Saves the picture as a JPEG file in the app's temporary folder; null when that fails. */
    public static File saveImgFile(Context context, Bitmap bitmap) {
        File file = new File(GpsApplication.getTempDataPath() + IDGenerator.getDefaultUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /** The great-circle distance between two points, in kilometres. */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        return getDistance(new LatLng(lat1, lng1), new LatLng(lat2, lng2));
    }

    /** Opens the soft keyboard on the field. */
    public static void openKb(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
