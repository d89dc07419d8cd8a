// Stand-in for the takephoto library (org.devio.takephoto, not served here): a small working
// replacement that picks a picture through Android's intents, crops it and hands back the file.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks with ACTION_GET_CONTENT, then crops: with its own crop (a centred cut of the asked aspect,
 * scaled to the asked size, done here) or with the system crop activity, which writes the output
 * file through the app's FileProvider ({@code <package>.fileprovider}).
 */
public class TakePhotoImpl implements TakePhoto {
    static final int REQUEST_PICK = 1001;
    static final int REQUEST_CROP = 1002;
    private static final String KEY_OUT_URI = "takephoto.outUri";
    private static final String KEY_OPTIONS = "takephoto.cropOptions";

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(TResult.of(null), "No gallery to pick from");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable(KEY_OUT_URI);
            cropOptions = (CropOptions) savedInstanceState.getSerializable(KEY_OPTIONS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUT_URI, outPutUri);
        outState.putSerializable(KEY_OPTIONS, cropOptions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK && requestCode != REQUEST_CROP) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        if (requestCode == REQUEST_CROP) {
            success();
            return;
        }
        Uri picked = data == null ? null : data.getData();
        if (picked == null || outPutUri == null) {
            listener.takeFail(TResult.of(null), "No picture was picked");
            return;
        }
        CropOptions options = cropOptions == null ? new CropOptions.Builder().create() : cropOptions;
        if (options.isWithOwnCrop() || !systemCrop(picked, options)) {
            ownCrop(picked, options);
        }
    }

    /** Starts the system crop activity; false when there is none. */
    private boolean systemCrop(Uri picked, CropOptions options) {
        File out = new File(outPutUri.getPath());
        Uri target = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", out);
        Intent intent = new Intent("com.android.camera.action.CROP")
                .setDataAndType(picked, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .putExtra("crop", "true")
                .putExtra(MediaStore.EXTRA_OUTPUT, target)
                .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        if (options.getAspectX() > 0 && options.getAspectY() > 0) {
            intent.putExtra("aspectX", options.getAspectX()).putExtra("aspectY", options.getAspectY());
        }
        if (options.getOutputX() > 0 && options.getOutputY() > 0) {
            intent.putExtra("outputX", options.getOutputX()).putExtra("outputY", options.getOutputY());
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, REQUEST_CROP);
        return true;
    }

    /** Cuts the centre of the asked aspect out of the picture and scales it to the asked size. */
    private void ownCrop(Uri picked, CropOptions options) {
        Bitmap source;
        try (InputStream in = activity.getContentResolver().openInputStream(picked)) {
            source = in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            source = null;
        }
        if (source == null) {
            listener.takeFail(TResult.of(null), "The picture can't be read");
            return;
        }
        int w = source.getWidth(), h = source.getHeight();
        if (options.getAspectX() > 0 && options.getAspectY() > 0) {
            double aspect = (double) options.getAspectX() / options.getAspectY();
            if ((double) w / h > aspect) {
                w = Math.max(1, (int) Math.round(h * aspect));
            } else {
                h = Math.max(1, (int) Math.round(w / aspect));
            }
        }
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        if (options.getOutputX() > 0 && options.getOutputY() > 0) {
            cut = Bitmap.createScaledBitmap(cut, options.getOutputX(), options.getOutputY(), true);
        }
        try (OutputStream out = new FileOutputStream(outPutUri.getPath())) {
            cut.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            listener.takeFail(TResult.of(null), "The picture can't be saved");
            return;
        }
        success();
    }

    private void success() {
        listener.takeSuccess(TResult.of(TImage.of(outPutUri.getPath())));
    }
}
