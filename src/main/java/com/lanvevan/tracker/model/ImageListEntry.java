package com.lanvevan.tracker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an installation picture upload: the URLs the server gave the pictures.
 */
public class ImageListEntry {
    private int code;
    private List<ImageEntry> imageurls;

    public List<ImageEntry> getImageurls() {
        if (imageurls == null) {
            imageurls = new ArrayList<>();
        }
        return imageurls;
    }
}
