package com.lanvevan.tracker.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

    /**
     * The permission state of a TakePhoto call: it may run (GRANTED, NOT_NEED) or waits for the
     * permissions just asked for (WAIT).
     */
    public static PermissionManager.TPermissionType getPermissionStatus(TContextWrap contextWrap, Method method) {
        return PermissionManager.checkPermission(contextWrap, method);
    }
}
