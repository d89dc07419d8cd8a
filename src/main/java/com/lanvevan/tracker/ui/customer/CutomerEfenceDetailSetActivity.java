/*
 * Collects the settings of a customer geofence whose shape was drawn on the previous screen and
 * saves the fence through one of two server calls. iniData reads the shape, ids and current values
 * from the intent extras. iniView fills the form and wires the time, clear and colour rows to
 * onClick, which updates startTime, endTime and color and repaints them. The title's save button
 * runs onTitleRightTextListener, which checks the form and picks the create or the edit call by
 * isNewAdd. onResponse then opens the next screens on top of the fence list and closes this one.
 */
package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.CustomerEfenceListAdapter;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.common.DateDialogActivity;
import com.lanvevan.tracker.utils.ApiNetwork;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.LogUtil;
import com.lanvevan.tracker.views.dialog.CustomerEfenceDialog;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The second step of drawing a customer geofence: its name, speed limit (km/h, empty for none),
 * the time of day it is in use (a start and an end, or neither for all day) and, for a fence that
 * exists, its colour; save sends the shape drawn on the map with them (newefence or editefence).
 * A saved new fence goes on to its devices (EfenceDeviceBindActivity) and a saved edit back to
 * the list; either way the map screen closes with this one.
 */
public class CutomerEfenceDetailSetActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Defaults to true when the extra is missing, so a missing flag is treated as a new fence and
     * the create call is sent.
     */
    private boolean isNewAdd;
    private long loginCustomerId;
    private String fenceId;
    /**
     * Set to 2 when the extra is missing; it is passed unchanged to the shape text and to both
     * save calls.
     */
    private int geofenceType;
    private String geofenceParam;
    private String maptype;
    /**
     * Sent only by the edit call; the create call takes no colour.
     */
    private String color;
    private String fenceName;
    private EditText etName, etSpeed;
    private TextView tvStartTime, tvEndTime;
    /**
     * Both start empty, meaning no time range; onTitleRightTextListener only accepts both empty or
     * both set.
     */
    private String startTime = "", endTime = "";

    @Override
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_customer_efence_detial_set);
        Intent intent = getIntent();
        isNewAdd = intent.getBooleanExtra("isNewAdd", true);
        loginCustomerId = intent.getLongExtra("loginCustomerId", 0);
        fenceId = intent.getStringExtra("fenceId");
        geofenceType = intent.getIntExtra("geofenceType", 2);
        geofenceParam = intent.getStringExtra("geofenceParam");
        maptype = intent.getStringExtra("maptype");
        color = ItStringUtil.safeToString(intent.getStringExtra("color"));
        fenceName = ItStringUtil.safeToString(intent.getStringExtra("fenceName"));
        // usetimes is "HH:MM,HH:MM"; this screen sets one range.
        String[] times = ItStringUtil.safeToString(intent.getStringExtra("usetimes")).split(";")[0].split(",");
        if (times.length == 2) {
            startTime = times[0];
            endTime = times[1];
        }
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getStrByResId(R.string.fenceInfo));
        ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.save));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.tv_shape)).setText(CustomerEfenceListAdapter.getShapeText(this, geofenceType, geofenceParam));
        etName = findViewById(R.id.et_geofencename);
        etName.setText(fenceName);
        etSpeed = findViewById(R.id.et_speed);
        etSpeed.setText(ItStringUtil.safeToString(getIntent().getStringExtra("speed")));
        tvStartTime = findViewById(R.id.tv_starttime);
        tvEndTime = findViewById(R.id.tv_endtime);
        showTimes();
        findViewById(R.id.rly_starttime).setOnClickListener(this);
        findViewById(R.id.rly_endtime).setOnClickListener(this);
        findViewById(R.id.iv_deltimes).setOnClickListener(this);
        // A new fence gets the platform's first colour: newefence takes none.
        findViewById(R.id.rly_color).setVisibility(isNewAdd ? View.GONE : View.VISIBLE);
        findViewById(R.id.rly_color).setOnClickListener(this);
        showColor();
    }

    private void showTimes() {
        tvStartTime.setText(startTime);
        tvEndTime.setText(endTime);
        // The clear icon shows when at least one time is set, so a half-chosen range can also be
        // cleared.
        findViewById(R.id.iv_deltimes).setVisibility(startTime.isEmpty() && endTime.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showColor() {
        View colorView = findViewById(R.id.v_color);
        try {
            // Color.parseColor throws a RuntimeException for a string it cannot read, and the
            // swatch then falls back to efence_s_color.
            colorView.setBackgroundColor(Color.parseColor(color));
        } catch (RuntimeException e) {
            colorView.setBackgroundResource(R.color.efence_s_color);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rly_starttime || id == R.id.rly_endtime) {
            final boolean isStart = id == R.id.rly_starttime;
            Intent intent = new Intent(this, DateDialogActivity.class);
            intent.putExtra("title", getStrByResId(isStart ? R.string.startTime : R.string.endTime));
            intent.putExtra("timeFormat", "HH:MM");
            // The dialog reports its pick through a static listener, set just after it is started.
            // Each tap replaces the previous listener, so only the row tapped last receives the
            // time string, which is stored as given.
            startActivity(intent);
            DateDialogActivity.setmDateChooseListener1(new DateDialogActivity.DateChooseListener1() {
                @Override
                public void onUpdata(String time) {
                    if (isStart) {
                        startTime = time;
                    } else {
                        endTime = time;
                    }
                    showTimes();
                }
            });
        } else if (id == R.id.iv_deltimes) {
            startTime = "";
            endTime = "";
            showTimes();
        } else if (id == R.id.rly_color) {
            // The dialog opens on the current colour. A pick only changes the field and the
            // swatch; nothing is sent until save.
            new CustomerEfenceDialog(this).setColor(color).setmDialogLisTener(new CustomerEfenceDialog.CustomDialogLisTener() {
                @Override
                public void onClick(String newColor) {
                    color = newColor;
                    showColor();
                }
            }).showDialog();
        }
    }

    /**
     * Save: a name is needed, the speed must be a number (or empty), and the times come both or
     * not at all.
     */
    public void onTitleRightTextListener(View view) {
        fenceName = etName.getText().toString().trim();
        String speed = etSpeed.getText().toString().trim();
        if (fenceName.isEmpty()) {
            showShortToast(getStrByResId(R.string.fenceNameNull));
            return;
        }
        // The checks run in order and stop at the first failure. The speed accepts digits with an
        // optional decimal part, such as "60" or "60.5", and rejects "60." or "-5".
        if (!speed.isEmpty() && !speed.matches("\\d+(\\.\\d+)?")) {
            showShortToast(getStrByResId(R.string.fenceSpeedError));
            return;
        }
        if (startTime.isEmpty() != endTime.isEmpty()) {
            showShortToast(getStrByResId(R.string.inputBeginEndTime));
            return;
        }
        // For example 08:00 and 18:00 become "08:00,18:00", and no times become "".
        String usetimes = startTime.isEmpty() ? "" : startTime + "," + endTime;
        if (isNewAdd) {
            apiNetwork.newGeofence(loginCustomerId, fenceName, geofenceType, geofenceParam, speed, usetimes, maptype);
        } else {
            apiNetwork.updateGeofence(Long.parseLong(fenceId), fenceName, geofenceType, geofenceParam, color, speed, usetimes, maptype);
        }
    }

    @Override
    public void onResponse(String body, Call call, Response response, HttpPackageParams params) {
        super.onResponse(body, call, response, params);
        // This runs for both save calls. A non-zero result shows the matching error text and
        // leaves the form open, so the user can try again.
        hideProssDialog();
        if (HttpUtils.getResultByJson(body) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(body), this));
            return;
        }
        // Back to the list, closing the map screen below this one.
        Intent list = new Intent(this, CustomerEfenceListActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses the list already in the back stack and finishes every
        // screen above it, including the map screen.
        list.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (params.getUrl().equals(ApiNetwork.urlCutomerCreateFence)) {
            showShortToast(getStrByResId(R.string.fenceSetSuccess));
            long geofenceid = 0;
            try {
                // If the reply has no numeric geofenceid, the JSONException is logged and the id
                // stays 0, so only the list is opened.
                geofenceid = new JSONObject(body).getLong("geofenceid");
            } catch (JSONException e) {
                LogUtil.e("newefence gave no geofenceid: " + body);
            }
            if (geofenceid > 0) {
                Intent bind = new Intent(this, EfenceDeviceBindActivity.class);
                bind.putExtra("geofenceid", geofenceid);
                bind.putExtra("geofencename", fenceName);
                // The bind screen is started above the list, so going back from it lands on the
                // list.
                startActivities(new Intent[]{list, bind});
            } else {
                startActivity(list);
            }
        } else if (params.getUrl().equals(ApiNetwork.urlCutomerEditFence)) {
            showShortToast(getStrByResId(R.string.saveSuccess));
            startActivity(list);
        }
        // This screen closes after any successful reply.
        finish();
    }
}
