// Stand-in for TakePhoto (org.devio.takephoto, not served here): the outcome of a pick.
package org.devio.takephoto.model;

import java.io.File;

/** The picture file a pick wrote (or was to write). */
public class TResult {
    private final File file;

    private TResult(File file) {
        this.file = file;
    }

    public static TResult of(File file) {
        return new TResult(file);
    }

    @Override
    public String toString() {
        return "TResult{" + (file == null ? "" : file.getPath()) + "}";
    }
}
