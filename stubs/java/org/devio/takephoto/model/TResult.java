// Stand-in for the takephoto library (org.devio.takephoto, not served here).
package org.devio.takephoto.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one take (none when it failed).
 */
public class TResult {
    private final List<TImage> images = new ArrayList<>();

    private TResult(TImage image) {
        if (image != null) {
            images.add(image);
        }
    }

    public static TResult of(TImage image) {
        return new TResult(image);
    }

    public TImage getImage() {
        return images.isEmpty() ? null : images.get(0);
    }

    public List<TImage> getImages() {
        return images;
    }

    @Override
    public String toString() {
        return "TResult" + images;
    }
}
