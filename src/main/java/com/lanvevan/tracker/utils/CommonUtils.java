package com.lanvevan.tracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.ScanOptions;
import com.lanvevan.tracker.R;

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
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(formats);
        options.setPrompt(activity.getString(R.string.scanTips));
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

    /**
     * Opens the app's page in the market app; throws ActivityNotFoundException when there is none.
     */
    public static void showAppInMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
