package com.lanvevan.tracker.model;

/**
 * One sent command as it stands now (sendcmd, cmdstatus).
 */
public class CmdStatusEntry {
    private int code;
    private CmdHistoryEntry.RecordBean record;

    public CmdHistoryEntry.RecordBean getRecord() {
        return record;
    }
}
