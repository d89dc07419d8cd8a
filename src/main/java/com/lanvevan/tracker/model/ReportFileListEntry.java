package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The customer's generated reports (listReport), newest first: the file (filetype 1 Excel, 2 PDF),
 * the task and report type that made it, when (createtime) and over which time (starttime to
 * endtime), all times in ms.
 */
public class ReportFileListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long reportfileid;
        private long taskid;
        private String taskname;
        private int reporttype;
        private int filetype;
        private String filename;
        private long filesize;
        private long createtime;
        private long starttime;
        private long endtime;

        public long getReportfileid() {
            return reportfileid;
        }

        public long getTaskid() {
            return taskid;
        }

        public String getTaskname() {
            return taskname;
        }

        public int getReporttype() {
            return reporttype;
        }

        public int getFiletype() {
            return filetype;
        }

        public String getFilename() {
            return filename;
        }

        public long getFilesize() {
            return filesize;
        }

        public long getCreatetime() {
            return createtime;
        }

        public long getStarttime() {
            return starttime;
        }

        public long getEndtime() {
            return endtime;
        }
    }
}
