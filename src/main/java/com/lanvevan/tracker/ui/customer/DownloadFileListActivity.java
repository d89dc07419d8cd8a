/*
 * Lists the files in the application's download folder and lets the user select and delete them
 * from disk. iniView wires up the list and buttons, then calls checkPermission; when access is
 * confirmed, realShowFileList loads the folder into mData, and otherwise the permission is
 * requested or the user is sent to app settings. Selection lives in each DownloadFileEntry's
 * selected flag, which the row tap, selectAll, setDeleteTextView and delete all read or write
 * through mData. After any change to mData, refreshUi switches between the no-data text and the
 * operation bar and updates the delete button's label. onResponse only turns error codes into
 * toasts.
 */
package com.lanvevan.tracker.ui.customer;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.DownloadFileListAdapter;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.DownloadFileEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.lanvevan.tracker.views.dialog.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadFileListActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "DownloadFileList";
    private ListView mListview;
    /**
     * Both stay null until iniView runs; the adapter wraps this same list, so changes to mData
     * show after notifyDataSetChanged.
     */
    private List<DownloadFileEntry> mData = null;
    private DownloadFileListAdapter adapter = null;
    private RelativeLayout rlyOperation, rlyDelete;
    private ImageView ivSelectAll;
    private TextView tvNodata, tvDelete;

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_cachedfile_list);
    }

    /**
     * A missing view id is logged and skipped, so a layout without that id does not throw a
     * NullPointerException here.
     */
    private void setOnclickEvent(int checkId) {
        View view = findViewById(checkId);
        if (view == null) {
            Log.e(TAG, "View not exist:" + checkId);
            return;
        }
        view.setOnClickListener(this);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.downloadfilelist));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.add));
        findViewById(R.id.tabs_right_tv).setVisibility(View.GONE);
        findViewById(R.id.tv_nodata).setVisibility(View.GONE);

        tvNodata = (TextView) findViewById(R.id.tv_nodata);
        tvNodata.setVisibility(View.GONE);

        ivSelectAll = (ImageView) findViewById(R.id.iv_header);
        tvDelete = (TextView) findViewById(R.id.tv_delete);
        rlyDelete = (RelativeLayout) findViewById(R.id.rly_delete);
        rlyOperation = (RelativeLayout) findViewById(R.id.rly_operation);

        // All four views route to this activity's onClick, which sorts them by id.
        setOnclickEvent(R.id.iv_header);
        setOnclickEvent(R.id.tv_selectall);
        setOnclickEvent(R.id.tv_delete);
        setOnclickEvent(R.id.rly_delete);

        mListview = (ListView) findViewById(R.id.listview);
        mData = new ArrayList<>();
        adapter = new DownloadFileListAdapter(mData, this);
        mListview.setAdapter(adapter);
        // A tap flips that row's selection; refreshUi then recounts, so selecting two rows makes
        // the delete label show (2).
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadFileEntry data = mData.get(position);
                data.setSelected(!data.getSelected());
                adapter.notifyDataSetChanged();
                refreshUi();
            }
        });
        // A long press offers to delete just this file. On position 1 the file is removed from
        // disk only if it exists and is a regular file, but its entry leaves the list either way.
        // Returning true consumes the long press, so the tap handler does not also toggle the row.
        mListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final DownloadFileEntry fileData = mData.get(position);
                final CustomDialog mNoticeDialog = new CustomDialog(DownloadFileListActivity.this);
                mNoticeDialog.setContent(getStrByResId(R.string.delRecord)
                        + "\n" + getStrByResId(R.string.filename) + ":"
                        + fileData.getFileName())
                                .setmDialogLisTener(new CustomDialog.CustomDialogLisTener() {
                                    @Override
                                    public void onClick(int position) {
                                        if (position == 1) {
                                            File file = new File(fileData.getAbsolutePath());
                                            if (file.exists() && file.isFile()) {
                                                file.delete();
                                            }
                                            mData.remove(fileData);
                                            adapter.notifyDataSetChanged();
                                            refreshUi();
                                        }
                                    }
                                });
                mNoticeDialog.showDialog();
                return true;
            }
        });
        // When access is already confirmed, checkPermission loads the files synchronously, so this
        // refreshUi sees them. When a request is pending, refreshUi shows the no-data text until
        // onRequestPermissionsResult loads the files and refreshes again.
        checkPermission();
        refreshUi();
    }

    /**
     * An empty or null mData shows the no-data text and hides the select/delete bar;
     * setDeleteTextView then syncs the label with the current selection.
     */
    private void refreshUi () {
        if (mData == null || mData.isEmpty()) {
            tvNodata.setVisibility(View.VISIBLE);
            rlyOperation.setVisibility(View.GONE);
        } else {
            tvNodata.setVisibility(View.GONE);
            rlyOperation.setVisibility(View.VISIBLE);
        }
        setDeleteTextView();
    }

    public void onTitleRightListener(View view) {
        Intent intent = new Intent(this, ReportTaskDetailActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResponse(String result, Call call, Response response, HttpPackageParams params) {
        super.onResponse(result, call, response, params);
        hideProssDialog();
        // Success codes do nothing here; only a non-zero code is shown as a toast.
        if (HttpUtils.getResultByJson(result) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(result), this));
        }
    }

    /**
     * File.listFiles returns null when the path is not a readable directory, which gives an empty
     * list. Subdirectories are not filtered out, and each entry starts unselected with its name,
     * path, last-modified time and length.
     */
    private List<DownloadFileEntry> listFileFolder () {
        List<DownloadFileEntry> list = new ArrayList<>();
        String path = GpsApplication.downloadFilePath;
        File file = new File(path);
        File[] array = file.listFiles();
        if (array == null) {
            Log.e(TAG, "空目录");
            return list;
        }
        for(int i = 0; i < array.length; i++){
                DownloadFileEntry downloadFileEntry = new DownloadFileEntry();
                downloadFileEntry.setFileName(array[i].getName());
                downloadFileEntry.setAbsolutePath(array[i].getAbsolutePath());
                downloadFileEntry.setSelected(false);
                downloadFileEntry.setCreatetime(array[i].lastModified());
                downloadFileEntry.setFileSize(array[i].length());
                list.add(downloadFileEntry);
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The select-all icon and its label act the same, as do the delete container and its text.
        if (id == R.id.iv_header || id == R.id.tv_selectall) {
            selectAll();
        } else if (id == R.id.rly_delete || id == R.id.tv_delete) {
            delete();
        }
    }

    /**
     * The new state comes from the icon's own selected flag, not from the rows. If every row was
     * tapped on by hand while the icon is off, the first press sets them all on again, and the
     * second clears them. refreshUi is not needed because the row count does not change.
     */
    private void selectAll () {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        boolean bSelect = true;
        if (!ivSelectAll.isSelected()) {
            ivSelectAll.setSelected(true);
        } else {
            ivSelectAll.setSelected(false);
            bSelect = false;
        }
        for (DownloadFileEntry fileModel : mData) {
            fileModel.setSelected(bSelect);
        }
        adapter.notifyDataSetChanged();
        setDeleteTextView();
    }

    /**
     * With no rows selected, the label is the plain delete string on a gray background; with three
     * selected, it reads that string followed by (3) on the main-color background.
     */
    private void setDeleteTextView () {
        int nSelectedNum = 0;
        for (DownloadFileEntry fileModel : mData) {
            if (fileModel.getSelected()) {
                nSelectedNum++;
            }
        }

        if (nSelectedNum == 0) {
            tvDelete.setText(String.format("%s", getStrByResId(R.string.delete)));
            rlyDelete.setBackgroundResource(R.drawable.round_grayd_r5_sgray);
        } else {
            rlyDelete.setBackgroundResource(R.drawable.round_main_zise_5);
            tvDelete.setText(String.format("%s(%s)", getStrByResId(R.string.delete), nSelectedNum + ""));
        }
    }

    /**
     * Rows are removed through the iterator, since removing from mData inside a for-each loop
     * throws ConcurrentModificationException. A selected entry leaves the list even when its path
     * is not a regular file or File.delete returns false. No confirmation is asked here.
     */
    private void delete () {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        Iterator<DownloadFileEntry> fileModelIterator = mData.iterator();
        while (fileModelIterator.hasNext()) {
            DownloadFileEntry fileModel = fileModelIterator.next();
            if (!fileModel.getSelected()) {
                continue;
            }
            File file = new File(fileModel.getAbsolutePath());
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            fileModelIterator.remove();
        }
        adapter.notifyDataSetChanged();
        refreshUi();
    }

    private void checkPermission () {
        // When this check returns true, the storage permission is neither checked nor requested,
        // and the folder is listed at once.
        if (CommonUtils.isPhotoPickerAvailable()) {
            permissionGranted();
            realShowFileList();
            return;
        }
        String[] mEntries = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean hasRequiredPermissions = PermissionUtil.checkPermission(this, mEntries);
        if (hasRequiredPermissions) {
            permissionGranted();
            realShowFileList();
        } else {
            // If a rationale is due (the user refused before), the user is sent to the settings
            // dialog. Otherwise the permission is requested with code 3, and the answer arrives in
            // onRequestPermissionsResult.
            boolean isRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, mEntries[0]);
            if (isRationale) {
                showMissingPermissionDialog();
            } else {
                PermissionUtil.askPermissions(this, 3, mEntries);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResult);
        // must match the request code passed to askPermissions in checkPermission
        if (reqCode == 3) {
            // An empty result array, which comes back when the request is interrupted, counts as a
            // denial and opens the settings dialog.
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted();
                realShowFileList();
                refreshUi();
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    /**
     * Files are appended to mData without clearing it first. This path does not call refreshUi
     * itself; its callers do.
     */
    private void realShowFileList () {
        // hasPermission is set only by permissionGranted, which every caller runs just before this
        // method.
        if (!hasPermission) {
            showMissingPermissionDialog();
            return;
        }

        List<DownloadFileEntry> list = listFileFolder();
        if (!list.isEmpty()) {
            mData.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean hasPermission;
    private void permissionGranted() {
        hasPermission = true;
    }

    /**
     * The positive button opens this app's settings page through startAppSettings, where the user
     * can grant storage access by hand.
     */
    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();

        builder.setMessage(getString(R.string.permissionhint));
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

    /**
     * Starts an activity to launch the application settings screen.
     */
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI makes the settings screen open the details page for this app's own
        // package rather than a general list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

}
