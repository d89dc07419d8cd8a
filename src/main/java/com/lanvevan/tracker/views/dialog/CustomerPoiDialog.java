/*
 * Holds a form with a name field, a remark field and twelve type cells, of which only one is
 * selected. Each cell's listener clears the others, and setPoiType and getPoiType map between the
 * 1-based type and the cell index. Done checks the trimmed name, closes the form and reports 1
 * with name, type and remark. Cancel closes it and reports 0 with nulls and type 0.
 */
package com.lanvevan.tracker.views.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.utils.DipUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

/**
 * The POI form of the POI map screen: a name, one of the twelve POI types (Constants.PoiType,
 * shown by their icons) and a remark. The listener gets 1 with the values when the user saves
 * (only with a name), 0 when the user cancels.
 */
public class CustomerPoiDialog extends BaseCustomDialog implements View.OnClickListener {
    /** The type cells, in the order of Constants.PoiType (1 Default to 12 Safety). */
    private static final int[] TYPE_CELLS = {R.id.lly_poi_default, R.id.lly_poi_home, R.id.lly_poi_company,
            R.id.lly_poi_oil, R.id.lly_poi_fix, R.id.lly_poi_parking, R.id.lly_poi_restarea, R.id.lly_poi_flag1,
            R.id.lly_poi_flag2, R.id.lly_poi_warning, R.id.lly_poi_danger, R.id.lly_poi_safety};

    /**
     * Kept for the toast and the string lookup in onClick.
     */
    private Context context;
    private View dialogView;
    /**
     * Window width in pixels, set in iniData; showDialog uses nine tenths of it.
     */
    private int mWidth = 0;
    private EditText etName, etRemark;
    /**
     * Parallel to TYPE_CELLS: index i holds the cell of type i + 1.
     */
    private View[] typeCells;
    private PoiDialogListener mDialogLisTener;

    public CustomerPoiDialog(Context context) {
        super(context, R.style.mbasedialog_style);
        this.context = context;
        iniData();
    }

    void iniData() {
        mWidth = DipUtil.getWindowWidth(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_customer_poi, null);
        etName = dialogView.findViewById(R.id.et_name);
        etRemark = dialogView.findViewById(R.id.et_remark);
        typeCells = new View[TYPE_CELLS.length];
        for (int i = 0; i < TYPE_CELLS.length; i++) {
            // Every id in TYPE_CELLS must exist in the layout, or the next call fails on a null
            // view.
            typeCells[i] = dialogView.findViewById(TYPE_CELLS[i]);
            typeCells[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exclusive selection: only the tapped cell stays selected.
                    for (View other : typeCells) {
                        other.setSelected(other == view);
                    }
                }
            });
        }
        dialogView.findViewById(R.id.tv_done).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_undone).setOnClickListener(this);
        getWindow().setGravity(Gravity.CENTER);
        // Needs typeCells filled first; the form opens with the Default cell selected.
        setPoiType(Constants.PoiType.Default);
    }

    public void showDialog() {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWidth * 9 / 10,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        show();
    }

    public CustomerPoiDialog setName(String name) {
        // Chainable with setRemark and setPoiType before showDialog to prefill an existing POI.
        etName.setText(ItStringUtil.safeToString(name));
        return this;
    }

    public CustomerPoiDialog setRemark(String remark) {
        etRemark.setText(ItStringUtil.safeToString(remark));
        return this;
    }

    /**
     * Selects the cell of the type (1 to 12); another value selects the default type.
     */
    public CustomerPoiDialog setPoiType(int type) {
        // Maps the type to an index: type 5 gives index 4 (the fix cell); 0 or 13 give index 0.
        int index = type >= 1 && type <= TYPE_CELLS.length ? type - 1 : 0;
        for (int i = 0; i < typeCells.length; i++) {
            typeCells[i].setSelected(i == index);
        }
        return this;
    }

    private int getPoiType() {
        // The first selected cell wins; cell index 6 gives type 7.
        for (int i = 0; i < typeCells.length; i++) {
            if (typeCells[i].isSelected()) {
                return i + 1;
            }
        }
        // Reached only if no cell is selected.
        return Constants.PoiType.Default;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_done) {
            // Trimmed, so a name of only spaces counts as empty.
            String name = etName.getText().toString().trim();
            // A POI needs a name: the form stays open until it has one.
            if (name.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.poiNameNull), Toast.LENGTH_SHORT).show();
                return;
            }
            // The text fields are read after dismiss; they keep their content.
            dismiss();
            if (mDialogLisTener != null) {
                // 1 marks a save.
                mDialogLisTener.onClick(1, name, getPoiType(), etRemark.getText().toString().trim());
            }
        } else if (view.getId() == R.id.tv_undone) {
            dismiss();
            if (mDialogLisTener != null) {
                // 0 marks a cancel; name and remark are null and type is 0.
                mDialogLisTener.onClick(0, null, 0, null);
            }
        }
    }

    public void setmDialogLisTener(PoiDialogListener mDialogLisTener) {
        this.mDialogLisTener = mDialogLisTener;
    }

    public interface PoiDialogListener {
        void onClick(int param, String name, int type, String remark);
    }
}
