// Stand-in for TakePhoto (org.devio.takephoto, not served here): the picture-taking helper a screen holds.
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TResult;

/**
 * Picks a picture from the gallery, crops it and hands back the file. The screen forwards its
 * onCreate, onSaveInstanceState and onActivityResult to it, and hears the outcome through its
 * TakeResultListener.
 */
public interface TakePhoto {
    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** Picks from the gallery, crops as asked and writes the result to outPutUri (a file uri). */
    void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
