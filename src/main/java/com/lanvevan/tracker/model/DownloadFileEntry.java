package com.lanvevan.tracker.model;

/**
 * One downloaded report file of the download folder (GpsApplication.downloadFilePath), as the
 * downloaded-files screen lists it, with whether the user has selected it.
 */
public class DownloadFileEntry {
    private String fileName;
    private String absolutePath;
    private boolean selected;
    /** The file's last change, epoch milliseconds. */
    private long createtime;
    /** In bytes. */
    private long fileSize;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
