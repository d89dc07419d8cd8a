package com.lanvevan.tracker.views.dialog;

import android.content.Context;

// TODO D6
public class CustomArmDialog {
    public CustomArmDialog(Context context) {
    }

    public CustomArmDialog setTitle(String title) {
        return this;
    }

    public CustomArmDialog setEditTxt(String text) {
        return this;
    }

    public void showDialog() {
    }

    public void dismiss() {
    }

    public void setmDialogLisTener(CustomDialogLisTener listener) {
    }

    public interface CustomDialogLisTener {
        void onClick(int btn, String content);
    }
}
