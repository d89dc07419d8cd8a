package com.lanvevan.tracker.model;

import java.util.ArrayList;
import java.util.List;

// TODO H15
public class SupportCallEntry {

    public List<RecordBean> getRecord() {
        return new ArrayList<>();
    }

    public static class RecordBean {
    }
}
