package com.lanvevan.tracker.common;

import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;

import java.util.List;

// TODO H11
public class ShareDataHolder {
    public static void setData(String key, List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> data) {
    }
}
