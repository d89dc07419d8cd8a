// Stand-in for TakePhoto (org.devio.takephoto, not served here): picks and crops through Android intents.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The gallery is asked with ACTION_PICK, the picture then goes to the phone's crop screen
 * ("com.android.camera.action.CROP"), which writes it to the output file through the app's
 * FileProvider ("<package>.fileprovider"). Where no crop screen is installed the picked picture
 * is copied to the output file uncropped. The listener hears takeSuccess with the output file,
 * takeCancel when the user backs out, takeFail when the picture can't be had.
 */
public class TakePhotoImpl implements TakePhoto {
    static final int REQUEST_PICK = 0x7101;
    static final int REQUEST_CROP = 0x7102;
    private static final String KEY_OUTPUT = "takephoto_output";
    private static final String KEY_CROP = "takephoto_crop";

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable(KEY_OUTPUT);
            cropOptions = (CropOptions) savedInstanceState.getSerializable(KEY_CROP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUTPUT, outPutUri);
        outState.putSerializable(KEY_CROP, cropOptions);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        try {
            activity.startActivityForResult(pick, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(TResult.of(outputFile()), "No gallery app");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_CROP) {
            return;   // a result of the screen's own requests
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        if (requestCode == REQUEST_CROP) {
            finish();
            return;
        }
        Uri picked = data == null ? null : data.getData();
        if (picked == null) {
            listener.takeFail(TResult.of(outputFile()), "No picture chosen");
            return;
        }
        crop(picked);
    }

    private void crop(Uri picked) {
        File out = outputFile();
        Uri shared = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", out);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(picked, "image/*");
        intent.putExtra("crop", "true");
        if (cropOptions != null) {
            intent.putExtra("aspectX", cropOptions.getAspectX());
            intent.putExtra("aspectY", cropOptions.getAspectY());
            intent.putExtra("outputX", cropOptions.getOutputX());
            intent.putExtra("outputY", cropOptions.getOutputY());
        }
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shared);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            activity.grantUriPermission(info.activityInfo.packageName, shared,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CROP);
            return;
        }
        // No crop screen: the picture is kept as picked.
        try (InputStream in = activity.getContentResolver().openInputStream(picked);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new IOException("no picture");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) os.write(buffer, 0, n);
        } catch (IOException | RuntimeException e) {
            listener.takeFail(TResult.of(out), "The picture can't be read");
            return;
        }
        finish();
    }

    private void finish() {
        File out = outputFile();
        if (out.exists() && out.length() > 0) {
            listener.takeSuccess(TResult.of(out));
        } else {
            listener.takeFail(TResult.of(out), "No picture was written");
        }
    }

    private File outputFile() {
        return new File(outPutUri.getPath());
    }
}
