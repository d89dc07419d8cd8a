package com.lanvevan.tracker.ui.common;

/**
 * Tells a device-select popup's host which device was chosen in the list.
 */
public interface OnPopupDeviceListClick {
    void onPopupDeviceListItemClick(int deviceid, String devicename);
}
