package com.lanvevan.tracker.model;

import java.io.Serializable;

/**
 * One installation picture: its URL on the server.
 */
public class ImageEntry implements Serializable {
    private String installimage;

    public String getInstallimage() {
        return installimage;
    }

    public void setInstallimage(String installimage) {
        this.installimage = installimage;
    }
}
