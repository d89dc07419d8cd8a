/*
 * Inflates two map rows and keeps exactly one of them selected: a tap on a row selects it and
 * clears the other, and setMap chooses the starting row. Done reads which row is selected and
 * reports its name from MAPS. Cancel, an outside tap or the back key close the dialog without
 * telling the listener, since no cancel listener is set.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.utils.DipUtil;

/**
 * Dialog for picking the map the app shows, Google or Baidu. Done reports "GOOGLE" or "BAIDU",
 * the values of the "AppMap" setting.
 */
public class CustomMapDialog extends BaseCustomDialog implements View.OnClickListener {
    /**
     * Index 0 is the Google row and index 1 the Baidu row; rlyOptions keeps the same order.
     */
    private static final String[] MAPS = {"GOOGLE", "BAIDU"};

    private Context context;
    private View dialogView;
    private int mWidth = 0;
    private RelativeLayout[] rlyOptions;
    private MapDialogListener mDialogLisTener;

    public CustomMapDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_map, null);
        // Same order as MAPS, so the index of a row is also the index of its name.
        rlyOptions = new RelativeLayout[]{dialogView.findViewById(R.id.rly_dialog_google),
                dialogView.findViewById(R.id.rly_dialog_baidu)};
        for (RelativeLayout option : rlyOptions) {
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Compares by identity: the tapped row turns on and the other turns off.
                    for (RelativeLayout other : rlyOptions) {
                        other.setSelected(other == view);
                    }
                }
            });
        }
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        // Google is selected until a caller sets another map.
        setMap(MAPS[0]);
    }

    /**
     * Selects the row of the map name (any case); another name selects Google.
     */
    public CustomMapDialog setMap(String map) {
        // For example, "baidu" selects Baidu, while null or "GOOGLE" selects Google.
        boolean baidu = MAPS[1].equalsIgnoreCase(map);
        rlyOptions[0].setSelected(!baidu);
        rlyOptions[1].setSelected(baidu);
        return this;
    }

    public void showDialog() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWidth * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_done && mDialogLisTener != null) {
            // Only Done reports, and only when a listener is set; the Baidu row wins if it is
            // selected, else Google.
            mDialogLisTener.onClick(rlyOptions[1].isSelected() ? MAPS[1] : MAPS[0]);
        }
        // Both buttons close the dialog here, whether or not anything was reported.
        dismiss();
    }

    public void setmDialogLisTener(MapDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface MapDialogListener {
        void onClick(String map);
    }
}
