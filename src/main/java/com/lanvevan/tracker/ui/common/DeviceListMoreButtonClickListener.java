package com.lanvevan.tracker.ui.common;

import com.lanvevan.tracker.model.CustomerDeviceAdnGpsEntry;

/**
 * Told when the "more" button of a device row is tapped.
 */
public interface DeviceListMoreButtonClickListener {
    void onMoreButtonClick(CustomerDeviceAdnGpsEntry.RecordBean.DataBean recordBean);
}
