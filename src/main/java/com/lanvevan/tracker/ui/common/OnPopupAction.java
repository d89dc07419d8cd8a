package com.lanvevan.tracker.ui.common;

/**
 * Tells a popup's host that the popup is to close.
 */
public interface OnPopupAction {
    void onPopupWindowCancel();
}
