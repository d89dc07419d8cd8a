package com.lanvevan.tracker.common;

import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hands a device list from one screen to the next it opens, too long for an intent extra: the
 * first stores it under a key, the next reads it back.
 */
public class ShareDataHolder {
    private static final HashMap<String, List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>> mDataMap = new HashMap<>();

    /** Keeps a copy of the list, so later changes to the caller's list do not show through. */
    public static void setData(String key, List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> data) {
        mDataMap.put(key, data == null ? null : new ArrayList<>(data));
    }

    /** The list stored under the key; an empty one when none was stored. */
    public static List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> getData(String key) {
        List<CustomerDeviceAdnGpsEntry.RecordBean.DataBean> data = mDataMap.get(key);
        return data == null ? new ArrayList<CustomerDeviceAdnGpsEntry.RecordBean.DataBean>() : data;
    }
}
