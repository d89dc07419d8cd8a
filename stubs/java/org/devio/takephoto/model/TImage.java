// Stand-in for the takephoto library (org.devio.takephoto, not served here).
package org.devio.takephoto.model;

/**
 * A picture the library handed back: the path of its file.
 */
public class TImage {
    private final String originalPath;

    private TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public static TImage of(String path) {
        return new TImage(path);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    @Override
    public String toString() {
        return "TImage{" + originalPath + "}";
    }
}
