/*
 * Sells a batch of SIM cards to a chosen customer. The target customer comes from the intent
 * extras or, when absent, from a customer choice held in GpsApplication, which onResume reads back
 * after the tree chooser. That shared choice is reset on entry and in finish. Card numbers are
 * typed or scanned into one text field, normalised and checked by checkSim, then sent by
 * queryBatchSellSimCard with the customer id and remark. A successful reply flags the home screen
 * for refresh and closes the screen.
 */
package com.lanvevan.tracker.ui.simcard;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.common.Constants;
import com.lanvevan.tracker.common.GpsApplication;
import com.lanvevan.tracker.model.SubCustomerEntry;
import com.lanvevan.tracker.net.HttpPackageParams;
import com.lanvevan.tracker.net.HttpUtils;
import com.lanvevan.tracker.ui.base.BaseActivity;
import com.lanvevan.tracker.ui.dealer.CustomerTreeChooseActivity;
import com.lanvevan.tracker.utils.CommonUtils;
import com.lanvevan.tracker.utils.DeviceUtil;
import com.lanvevan.tracker.utils.ErrorUtil;
import com.lanvevan.tracker.utils.ItStringUtil;
import com.lanvevan.tracker.utils.PermissionUtil;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

public class SimCardSaleActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = SimCardSaleActivity.class.getSimpleName();

    /**
     * 0 means no customer is chosen; queryBatchSellSimCard refuses to send while it is 0.
     */
    private long targetCustomerId = 0;
    private String targetCustomerName;
    /**
     * The normalised comma-separated card list that checkSim sets and the sale request sends as
     * cardnos.
     */
    private String simStr;
    /**
     * Optional card number from the intent, used to prefill the card field.
     */
    private String cardno;

    private TextView tvTargetCustomer;
    private EditText etSims;
    private EditText etRemark;

    private ActivityResultLauncher<ScanOptions> scanLauncher;

    private final TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Pressing the search key in the card field validates it; returning false leaves the
            // key's default handling in place.
            if (v.getId() == R.id.et_simcards && actionId == EditorInfo.IME_ACTION_SEARCH) {
                checkSim();
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Read with getInt, so the extra must be an int; any other type yields the default 0,
            // and the shared choice below then applies.
            targetCustomerId = b.getInt("customerid", 0);
            targetCustomerName = b.getString("customername", "");
            cardno = b.getString("cardno");
        }

        // Resets the shared choice to id 0 and an empty name before the fallback below reads it.
        GpsApplication.getInstance().setChoosedCustomer(0, "");

        if (targetCustomerId == 0) {
            // The id is narrowed to int here, unlike in onResume.
            targetCustomerId = (int)GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
            targetCustomerName = GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
        }

        // Ensures the label gets a non-null name when neither source supplied one.
        if (targetCustomerName == null) {
            targetCustomerName = "";
        }
        // Builds the views here, so etSims and tvTargetCustomer exist before the scan callback and
        // onResume use them.
        iniView();

        // Registered in onCreate, as registerForActivityResult requires registration before the
        // activity starts.
        scanLauncher = registerForActivityResult(new ScanContract(), result -> {
            if (result == null || TextUtils.isEmpty(result.getContents())) {
                return;
            }
            String contents = result.getContents();
            if (!TextUtils.isEmpty(contents)) {
                // A scan is appended to the existing text: "111" plus a scan of "222" gives
                // "111,222", and "111," gives "111,222" with no doubled comma.
                String selectedItems = etSims.getText().toString().trim();
                if (!selectedItems.isEmpty()) {
                    if (selectedItems.endsWith(",")) {
                        selectedItems += contents;
                    } else {
                        selectedItems += "," + contents;
                    }
                    contents = selectedItems;
                }

                etSims.setText(contents);
                // Moves the cursor to the end of the new text.
                etSims.setSelection(contents.length());
            }
        });
    }

    @Override
    protected void iniView() {
        super.iniView();
        setContentView(R.layout.activity_sim_card_sale);

        TextView title = (TextView) findViewById(R.id.tabs_title);
        title.setText(R.string.sale);

        TextView done = (TextView) findViewById(R.id.tabs_right_tv);
        done.setText(getString(R.string.done));
        findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
        setOnClickByView(findViewById(R.id.tabs_right_tv));
        setOnClickByView(findViewById(R.id.rly_targetcustomer));
        setOnClickByView(findViewById(R.id.rly_userdue));
        setOnClickByView(findViewById(R.id.iv_scan));

        etSims = (EditText) findViewById(R.id.et_simcards);
        etSims.setOnEditorActionListener(actionListener);

        etRemark = (EditText) findViewById(R.id.et_remark);

        if (!ItStringUtil.isEmpty(cardno)) {
            etSims.setText(cardno);
        }

        tvTargetCustomer = (TextView) findViewById(R.id.tv_target_customername);
        tvTargetCustomer.setText(targetCustomerName);

        initDelButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a positive chosen id replaces the current target, so returning without choosing
        // keeps the customer from the intent.
        if (GpsApplication.getInstance().getChoosedCustomer().getCustomerId() > 0) {
            targetCustomerId = GpsApplication.getInstance().getChoosedCustomer().getCustomerId();
            targetCustomerName = GpsApplication.getInstance().getChoosedCustomer().getCustomerName();
        }
        tvTargetCustomer.setText(targetCustomerName);
    }

    @Override
    public void finish() {
        // Resets the shared choice on every exit that goes through finish, including after a
        // successful sale.
        GpsApplication.getInstance().setChoosedCustomer(0, "");
        super.finish();
    }

    public void setOnClickByView(View view) {
        if (view == null)
            return;
        else
            view.setOnClickListener(this);
    }

    private void initDelButton() {
        final ImageView delButton = findViewById(R.id.iv_sims_del);

        // The clear button shows only while the field has focus and holds text; the focus listener
        // and the text watcher apply that same rule.
        etSims.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b && ((EditText) view).getText().length() > 0) {
                    delButton.setVisibility(View.VISIBLE);
                } else {
                    delButton.setVisibility(View.GONE);
                }
            }
        });

        etSims.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && etSims.hasFocus()) {
                    delButton.setVisibility(View.VISIBLE);
                } else {
                    delButton.setVisibility(View.GONE);
                }
            }
        });

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSims.setText("");
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rly_targetcustomer) {
            // Builds the root node of the customer tree from the logged-in account and opens the
            // chooser; the choice is picked up in onResume, not through a result callback.
            SubCustomerEntry.RecordBean bean = new SubCustomerEntry.RecordBean();
            bean.setHaschild(GpsApplication.getInstance().getLoginAccountInfo().getHaschild());
            bean.setCustomerid((int)GpsApplication.getInstance().getLoginAccountInfo().getCustomerid());
            bean.setName(GpsApplication.getInstance().getLoginAccountInfo().getDevicename());
            Intent customerTreeChooseAct = new Intent(this, CustomerTreeChooseActivity.class);
            customerTreeChooseAct.putExtra("bean", bean);
            customerTreeChooseAct.putExtra("treetype", 20);
            startActivity(customerTreeChooseAct);
        } else if (id == R.id.tabs_right_tv) {
            queryBatchSellSimCard();
        } else if (id == R.id.iv_scan) {
            scan();
        }
    }

    private void scan() {
        String[] permisions = new String[]{Manifest.permission.CAMERA};
        // Without camera permission it only requests it, with request code 4, and no scan starts
        // on this tap.
        if (PermissionUtil.checkPermission(this, permisions)) {
            ScanOptions opts = CommonUtils.getScanOption(SimCardSaleActivity.this, ScanOptions.ONE_D_CODE_TYPES);
            scanLauncher.launch(opts);
        } else {
            PermissionUtil.askPermissions(this, 4, permisions);
        }
    }

    private boolean checkSim() {
        String sims = etSims.getText().toString().trim();
        if (TextUtils.isEmpty(sims)) {
            showShortToast(getStrByResId(R.string.simcardFormatError));
            return false;
        }
        // Normalising removes spaces, turns line breaks into commas, collapses comma runs and
        // drops a leading comma. For " 123\n\n456 ,," trim gives "123\n\n456 ,,", then
        // "123\n\n456,,", then "123,,456,,,", and finally "123,456,", whose pieces are "123" and
        // "456".
        String sb = sims.replaceAll(" ", "");
        sb = sb.replaceAll("\n", ",").replaceAll(",+", ",").replaceAll("^,", "");
        // split drops trailing empty pieces, so "a,b," passes the checks below. Blank lines and
        // doubled commas leave no empty piece.
        String[] sim = sb.split(",");
        // Every piece must pass DeviceUtil.isValidateImei; the first failing piece is shown in the
        // toast and nothing is stored.
        for (String s : sim) {
            if (!DeviceUtil.isValidateImei(s)) {
                showShortToast(getStrByResId(R.string.simcardFormatError) + ":" + s);
                return false;
            }
        }

        // simStr keeps any trailing comma, e.g. "123,456,".
        simStr = sb;
        return true;
    }

    private void queryBatchSellSimCard() {
        // Checks run in order: customer chosen, card list valid, card list non-empty. The first
        // failure shows a toast and sends nothing.
        if (targetCustomerId == 0) {
            showShortToast(getStrByResId(R.string.selectCustomer));
            return;
        }
        if (!checkSim()) {
            return;
        }
        if (TextUtils.isEmpty(simStr)) {
            showShortToast(getStrByResId(R.string.simcardFormatError));
            return;
        }

        mProssDialog.show();
        HashMap<String, String> map = new HashMap();
        map.put("cardnos", simStr);
        map.put("customerid", "" + targetCustomerId);
        map.put("remark", etRemark.getText().toString().trim());

        mOkgoUtil.postData(this, new HttpPackageParams(Constants.Urls.urlSimCardSale, map));
    }

    @Override
    public void onResponse(String tag, Call call, Response response, HttpPackageParams params) {
        super.onResponse(tag, call, response, params);

        hideProssDialog();

        if (HttpUtils.getResultByJson(tag) != 0) {
            showShortToast(ErrorUtil.getStrByCode(HttpUtils.getResultByJson(tag), this));
            return;
        }

        if (params.getUrl().equals(Constants.Urls.urlSimCardSale)) {
            // Marks the home screen for refresh; the finish call that follows also resets the
            // shared customer choice.
            GpsApplication.getInstance().needRefreshHome = true;
            showShortToast(getStrByResId(R.string.success));
            finish();
        }
    }
}
