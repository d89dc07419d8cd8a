package com.lanvevan.tracker.ui.common;

import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;

// TODO H10
public interface DeviceListMoreButtonClickListener {
    void onMoreButtonClick(CustomerDeviceAdnGpsEntry.RecordBean.DataBean recordBean);
}
