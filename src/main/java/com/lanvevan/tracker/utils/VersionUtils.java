/*
 * Shows a new-version dialog for an update-check result and sends the user to the app's market
 * page, keeping ignored versions and force-update info in SettingsUtil. A version the user
 * dismissed is skipped on later checks unless the server marks it forced. A DownloadManager path
 * also exists: downloadApk registers a completion receiver and enqueues the file, and that
 * receiver calls installApk when the matching download ID finishes. The cancel flag, set from
 * outside, stops the dialog, the receiver and installation.
 */
package com.lanvevan.tracker.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.ShareData;
import com.lanvevan.tracker.model.AppUpdataEntry;
import com.lanvevan.tracker.views.dialog.VersionDialog;

import java.io.File;
import java.util.List;

public class VersionUtils {

    private static final String TAG = "VersionUtils";
    private Context mContext;
    private String mUrlString;
    private List<String> mDetails;
    /**
     * Set by enqueue in downloadApk and compared against each completion broadcast, so that other
     * downloads are ignored.
     */
    private long mDownloadId;
    /**
     * A file name under the public Downloads directory. downloadApk sets it and installApk
     * rebuilds the file path from it.
     */
    private String mPath;
    /**
     * Checked by downloadNewVersion, the completion receiver and installApk, so setting it stops
     * any of these steps not yet reached.
     */
    private boolean isCancle = false;
    private DownLoadCompleteReceiver receiver;

    public VersionUtils(Context mContext, String mUrlString, List<String> mDetail) {
        this.mContext = mContext;
        this.mUrlString = mUrlString;
        this.mDetails = mDetail;
        // The receiver is created once here so that the same instance is later registered and
        // unregistered.
        receiver = new DownLoadCompleteReceiver();
    }

    /**
     * A null result or record clears the stored force-update entry and shows nothing. Otherwise
     * the method decides whether the update is forced, updates the stored entries, and shows the
     * dialog.
     */
    public void downloadNewVersion(AppUpdataEntry versionResult) {
        if (mContext == null || isCancle) return;
        ShareData shareData = new ShareData(mContext);
        if (versionResult == null || versionResult.getRecord() == null) {
            SettingsUtil.setForceUpdateVersionInfo(shareData, null);
            return;
        }
        boolean forceUpdate = versionResult.getRecord().getForceupdate() == 1;
        // For a non-forced update, a version equal to the ignored one returns early. Any other
        // version resets the ignored mark to "".
        if (!forceUpdate) {
            String ignoredNewVersion = SettingsUtil.getIgnoredNewVersion(shareData);
            if (versionResult.getRecord().getVersion().equals(ignoredNewVersion)) {
                Log.i(TAG, "User already ignored version:" + ignoredNewVersion);
                return;
            } else {
                SettingsUtil.setIgnoredNewVersion(shareData, "");
            }
        } else {
            // For a forced update, any previously saved force-update entry is cleared first.
            SettingsUtil.setForceUpdateVersionInfo(shareData, null);
        }
        AppUpdataEntry oldForceVersion = SettingsUtil.getForceUpdateVersionInfo(shareData);
        if (oldForceVersion != null) {
            // The version strings are compared with String.compareTo, which orders them character
            // by character. A saved "1.2" against a new "1.3" gives a negative result, so the
            // saved entry is cleared.
            if (oldForceVersion.getRecord().getVersion().compareTo(versionResult.getRecord().getVersion()) < 0) {
                SettingsUtil.setForceUpdateVersionInfo(shareData, null);
            }
        }
        VersionDialog dialog = new VersionDialog(mContext);
        dialog.setTitle(mContext.getString(R.string.newVersion))
                .setRightBtnText(mContext.getString(R.string.updateNow))
                .setContent(mDetails);
        dialog.setForceUpdate(forceUpdate);
        if (forceUpdate) {
            // A forced update hides the left button, so the update button is the only one left
            // visible.
            dialog.setLeftBtnGone();
        }
        dialog.setmDialogLisTener(new VersionDialog.CustomDialogLisTener() {
            @Override
            public void onClick(int button) {
                // Button 1 opens the market page. Codes -2 and 0 mark this version as ignored, and
                // for a forced update the whole result is also saved.
                if (button == 1) {
                    toGooglePlay();
                } else if (button == -2
                        || button == 0) {
                    SettingsUtil.setIgnoredNewVersion(shareData, versionResult.getRecord().getVersion());
                    if (forceUpdate) {
                        SettingsUtil.setForceUpdateVersionInfo(shareData, versionResult);
                    }
                }
            }
        });
        dialog.showDialog();
    }

    public void toGooglePlay() {
        try {
            String packageName = mContext.getPackageName();
            // open this app's page in the app market
            CommonUtils.showAppInMarket(mContext, packageName);
            // The hint toast is shown only after showAppInMarket returns. If that call throws
            // ActivityNotFoundException, the failure is only logged.
            Toast.makeText(mContext, mContext.getString(R.string.googleplayUpdateTips), Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException anfe) {
            Log.e(TAG, "GoogleMarket Intent not found");
        }
    }

    private void downloadApk() {
        // The receiver is registered before enqueueing so that the completion broadcast cannot
        // arrive unobserved.
        mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrlString));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(mContext.getString(R.string.it_app_name));
        request.setDescription("downloading...");
        request.setAllowedOverRoaming(false);

        // Prefixing the current milliseconds gives each download a distinct name, for example
        // "1700000000000myApp.apk".
        mPath = System.currentTimeMillis() + "myApp.apk";
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mPath);
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadId = manager.enqueue(request);
    }

    // 代码向系统发出安装
    private void installApk() {
        if (isCancle) return;
        // 获取下载地址并开启安装应用
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Rebuilds the path from the external storage root plus "/download/" and the name chosen
        // in downloadApk.
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + mPath)),
                "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    public boolean isCancle() {
        return isCancle;
    }

    public void setCancle(boolean cancle) {
        isCancle = cancle;
    }

    private class DownLoadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Acts only on this instance's download ID, and only when not cancelled. The -1
                // fallback cannot match an ID returned by enqueue.
                if (!isCancle && mDownloadId == downloadId) {
                    // Unregisters before installing, so later completion broadcasts no longer
                    // reach this receiver.
                    mContext.unregisterReceiver(receiver);
                    installApk();
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED
                    .equals(intent.getAction())) {

            }
        }
    }
}
