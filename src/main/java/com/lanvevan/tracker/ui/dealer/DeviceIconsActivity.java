/*
 * Lets the user pick a device's map icon type from a grid and returns the pick to the caller. The
 * static ICONS table drives everything: its length is the adapter's count, its rows give each
 * cell's image and name, and a tapped position indexes it for the value returned. The type passed
 * in is kept only to mark its cell as selected.
 */
package com.lanvevan.tracker.ui.dealer;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.utils.MarkerIconUtil;

/**
 * Picks a device's icon type (Constants.IconType) from a grid of the icons with their names; the
 * one in the extra "icontype" is marked. The pick goes back with result code 4
 * (Constants.PageCode.DeviceIcons) and the extra "icontype".
 */
public class DeviceIconsActivity extends BaseActivity {
    /** Each icon type and its name, in the order shown. */
    private static final int[][] ICONS = {
            {Constants.IconType.IconTypeDefault, R.string.deviceCommon},
            {Constants.IconType.IconTypePersion, R.string.devicePeople},
            {Constants.IconType.IconTypePet, R.string.devicePet},
            {Constants.IconType.IconTypeArrow, R.string.deviceArrow},
            {Constants.IconType.IconTypeCar, R.string.deviceCar},
            {Constants.IconType.IconTypeCzc, R.string.deviceTaxi},
            {Constants.IconType.IconTypeSuv, R.string.deviceSuv},
            {Constants.IconType.IconTypePika, R.string.devicePickup},
            {Constants.IconType.IconTypeMianbaoche, R.string.deviceMpv},
            {Constants.IconType.IconTypeVan, R.string.deviceVan},
            {Constants.IconType.IconTypeMoto, R.string.deviceMotobike},
            {Constants.IconType.IconTypeTuktuk, R.string.deviceTukTuk},
            {Constants.IconType.IconTypeDb, R.string.deviceBus},
            {Constants.IconType.IconTypeSmallHc, R.string.deviceLorry},
            {Constants.IconType.IconTypeBigHc, R.string.deviceTruck},
            {Constants.IconType.IconTypeDumpTruck, R.string.dumpTruck},
            {Constants.IconType.IconTypeOilTruck, R.string.deviceTanker},
            {Constants.IconType.IconTypeJbc, R.string.deviceMixer},
            {Constants.IconType.IconTypeTuoche, R.string.deviceTrailer},
            {Constants.IconType.IconTypeTractor, R.string.tractor},
            {Constants.IconType.IconTypeChache, R.string.deviceForklift},
            {Constants.IconType.IconTypeShengjiangji, R.string.deviceLifts},
            {Constants.IconType.IconTypeWajueji, R.string.deviceDigger},
            {Constants.IconType.IconTypeCrane, R.string.crane},
            {Constants.IconType.IconTypeShip, R.string.deviceShip},
    };

    /**
     * The type to mark. It defaults to IconTypeDefault when the caller passes none, so the first
     * cell is marked then.
     */
    private int iconType;

    @Override
    protected void iniData() {
        super.iniData();
        iconType = getIntent().getIntExtra("icontype", Constants.IconType.IconTypeDefault);
        setContentView(R.layout.activity_deviceicons);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.icon));
        GridView grid = findViewById(R.id.gridview);
        grid.setAdapter(new IconAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes ICONS directly, so tapping position 4 returns
                // IconTypeCar. The result code is this picker's page code, not RESULT_OK.
                setResult(Constants.PageCode.DeviceIcons, new Intent().putExtra("icontype", ICONS[position][0]));
                finish();
            }
        });
    }

    private class IconAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One cell per row of ICONS: 25.
            return ICONS.length;
        }

        @Override
        public Object getItem(int position) {
            return ICONS[position];
        }

        @Override
        public long getItemId(int position) {
            // The icon type doubles as the row id.
            return ICONS[position][0];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so every field below is set again on each call, not only when a
            // cell is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(DeviceIconsActivity.this).inflate(R.layout.layout_item_device_icon, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageResource(MarkerIconUtil.getStatusImgId(ICONS[position][0]));
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(ICONS[position][1]);
            // This is set to false as well as true, so a recycled cell that marked the current
            // type does not keep the mark at another position.
            convertView.setSelected(ICONS[position][0] == iconType);
            return convertView;
        }
    }
}
