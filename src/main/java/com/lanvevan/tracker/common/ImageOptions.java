package com.lanvevan.tracker.common;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * How the image loader shows pictures.
 */
public class ImageOptions {
    /**
     * A device or profile picture with rounded corners of the given radius in pixels.
     */
    public static DisplayImageOptions getHeaderOptions(int cornerRadiusPixels) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))
                .build();
    }
}
