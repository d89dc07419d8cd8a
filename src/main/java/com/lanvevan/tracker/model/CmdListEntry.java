package com.lanvevan.tracker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands a device takes (cmdlist2): each with its code, its name and the names of the
 * values it needs, if any.
 */
public class CmdListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private String cmdcode;
        private String cmdname;
        private List<String> params;

        public String getCmdcode() {
            return cmdcode;
        }

        public String getCmdname() {
            return cmdname;
        }

        public List<String> getParams() {
            if (params == null) {
                params = new ArrayList<>();
            }
            return params;
        }
    }
}
