package com.lanvevan.tracker.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvevan.tracker.R;

import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.permission.PermissionManager;

import java.lang.reflect.Method;

/**
 * Runtime permissions: checks them and asks for the missing ones.
 */
public class PermissionUtil {
    public static boolean checkPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkLocationPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return checkPermission(activity, new String[]{permission});
    }

    /**
     * Tells that a permission was refused; Settings opens the app's page, where it can be granted.
     */
    public static void showMissingPermissionDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.permissionhint))
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setPositiveButton(activity.getString(R.string.setting), (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .show();
    }

    /**
     * Whether a TakePhoto call may go on: picking from the gallery needs the storage (or, from
     * Android 13, the images) permission; when it is missing it is asked for and the call waits
     * (PermissionManager.handlePermissionsResult resumes it). Other calls need nothing.
     */
    public static PermissionManager.TPermissionType getPermissionStatus(TContextWrap contextWrap, Method method) {
        if (!method.getName().startsWith("onPick")) {
            return PermissionManager.TPermissionType.NOT_NEED;
        }
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (checkPermission(contextWrap.getActivity(), permissions)) {
            return PermissionManager.TPermissionType.GRANTED;
        }
        askPermissions(contextWrap.getActivity(), PermissionManager.TAKE_PHOTO_PERMISSION_REQUEST, permissions);
        return PermissionManager.TPermissionType.WAIT;
    }
}
