// Stand-in for the takephoto library (org.devio.takephoto, not served here): a small working
// replacement that picks a picture through Android's intents, crops it and hands back the file.
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TResult;

/**
 * Picks a picture from the gallery and crops it into a file; the result goes to a
 * {@link TakeResultListener}. The host forwards its onCreate, onSaveInstanceState and
 * onActivityResult calls.
 */
public interface TakePhoto {
    /** Picks a picture, crops it as the options say and writes it to outPutUri (a file uri). */
    void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options);

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
