/*
 * Fills a screen of OBD working values (fuel, battery, speed, mileage, temperatures, engine load,
 * rpm and voltage) from the working-data part of each entry passed to setObdEntry. Values that
 * carry units go through CalculateUtil with the activity as context. A few raw readings are set as
 * they arrive, and voltage and rpm get a fixed suffix. Nothing is cached, so every new entry
 * rewrites all fourteen text fields.
 */
package com.lanvevan.tracker.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.model.ObdDataEntry;
import com.lanvevan.tracker.ui.base.BaseFragment;
import com.lanvevan.tracker.utils.CalculateUtil;
import com.lanvevan.tracker.utils.DateUtil;
import com.lanvevan.tracker.utils.ItStringUtil;

public class ObdWorkingDataFragment extends BaseFragment {
    private static final String TAG = "ObdWorkingDataFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_obd_workingdata, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Logs the hidden flag at error level under this class's full name and changes no state.
        Log.e(TAG, getClass().getName() + "返回值" + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        // Title views are set up only when the base field mTabsTitleTv is non-null.
        if (mTabsTitleTv != null) {
            iniTitleViews();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

    }

    @Override
    public void setObdEntry(ObdDataEntry obdDataEntry) {
        super.setObdEntry(obdDataEntry);
        // The check reads the base field after the super call; a null entry returns here because
        // updateUi dereferences mObdEntry without checking it.
        if (mObdEntry == null) {
            return;
        }

        updateUi();
    }

    private void updateUi() {
        ObdDataEntry.WorkingdataBean workingdata = mObdEntry.getWorkingdata();
        // An entry without working data keeps the previously shown values on screen rather than
        // clearing them.
        if (workingdata == null) {
            return;
        }
        // The update time is formatted by DateUtil with mActivity and wrapped in
        // ItStringUtil.safeToString before it is displayed.
        setTextById(R.id.tv_obd_lastestupdate, ItStringUtil.safeToString(DateUtil.getStringTimeByLong(workingdata.getLastestupdatetime(), mActivity)));
        // Remaining fuel, battery and engine load are handed to setTextById as they come, with no
        // unit conversion here.
        setTextById(R.id.tv_obd_remainfuel, workingdata.getRemainfuel());
        setTextById(R.id.tv_obd_battery, workingdata.getRemainpower());
        setTextById(R.id.tv_obd_fuelconsumption, CalculateUtil.getVolumeDisplay(getActivity(), workingdata.getTotalfuelconsumer()));
        setTextById(R.id.tv_obd_temperature, CalculateUtil.getTemperatureUnitDisplay(getActivity(), workingdata.getEnvironmenttemperature()));
        setTextById(R.id.tv_obd_engineload, workingdata.getEngineload());
        setTextById(R.id.tv_obd_speed, CalculateUtil.getSpeedDisplayWithUnit(getActivity(), workingdata.getVehiclespeed()));
        // Total and trip mileage both go through getMileageDisplay, so they always use the same
        // display conversion.
        setTextById(R.id.tv_obd_odometer, CalculateUtil.getMileageDisplay(getActivity(), workingdata.getTotalmileage()));
        setTextById(R.id.tv_obd_instantfuelconsumer, CalculateUtil.getInstantFuelDisplay(getActivity(), workingdata.getInstantfuleconsumer()));
        // Plain string concatenation, so a voltage of 12.6 shows as 12.6V.
        setTextById(R.id.tv_obd_voltage, workingdata.getVoltage() + "V");
        setTextById(R.id.tv_obd_mileage, CalculateUtil.getMileageDisplay(getActivity(), workingdata.getTripmileage()));
        // The R.string.rpm text is appended straight after the number, with no separator added
        // here.
        setTextById(R.id.tv_obd_rpm, workingdata.getRpm() + getStrByResId(R.string.rpm));
        setTextById(R.id.tv_obd_coolanttemperature, CalculateUtil.getTemperatureUnitDisplay(getActivity(), workingdata.getCoolanttemperature()));
        setTextById(R.id.tv_obd_tripfuelconsumption, CalculateUtil.getVolumeDisplay(getActivity(), workingdata.getTripfuelconsumer()));
    }
}
