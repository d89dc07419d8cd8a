package com.lanvevan.tracker.ui.customer;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevan.tracker.R;
import com.lanvevan.tracker.adapter.OptionCheckAdapter;
import com.lanvevan.tracker.model.OptionCheckEntry;
import com.lanvevan.tracker.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * A list of choices to pick one or several of. Extras: optionList (the OptionCheckEntry choices,
 * checked as they come), multiChecked, title, pageCode and selectedId (a choice scrolled into
 * view). One choice: a tap picks it and closes. Several: taps check and uncheck, the row above
 * checks or unchecks all, and done closes with at least one checked. Either way the result code
 * is pageCode, with the picked id as "checkedId" (one) or the ids as "checkedIds" (several).
 */
public class OptionCheckActivity extends BaseActivity {
    private ArrayList<OptionCheckEntry> optionList;
    private boolean multiChecked;
    private int pageCode;
    private OptionCheckAdapter adapter;
    private View rlySelectAll;

    @Override
    @SuppressWarnings("unchecked")
    protected void iniData() {
        super.iniData();
        setContentView(R.layout.activity_options);
        optionList = (ArrayList<OptionCheckEntry>) getIntent().getSerializableExtra("optionList");
        if (optionList == null) {
            optionList = new ArrayList<>();
        }
        multiChecked = getIntent().getBooleanExtra("multiChecked", false);
        pageCode = getIntent().getIntExtra("pageCode", RESULT_OK);
    }

    @Override
    protected void iniView() {
        super.iniView();
        ((TextView) findViewById(R.id.tabs_title)).setText(getIntent().getStringExtra("title"));
        ListView listView = findViewById(R.id.listview);
        listView.setAdapter(adapter = new OptionCheckAdapter(optionList, this));
        rlySelectAll = findViewById(R.id.rly_selectall);
        if (multiChecked) {
            ((TextView) findViewById(R.id.tabs_right_tv)).setText(getStrByResId(R.string.done));
            findViewById(R.id.tabs_right_tv).setVisibility(View.VISIBLE);
            rlySelectAll.setVisibility(View.VISIBLE);
            rlySelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean check = !isAllChecked();
                    for (OptionCheckEntry option : optionList) {
                        option.setChecked(check);
                    }
                    refresh();
                }
            });
        } else {
            rlySelectAll.setVisibility(View.GONE);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OptionCheckEntry option = optionList.get(position);
                if (multiChecked) {
                    option.setChecked(!option.isChecked());
                    refresh();
                } else {
                    setResult(pageCode, new Intent().putExtra("checkedId", option.getId()));
                    finish();
                }
            }
        });
        int selectedId = getIntent().getIntExtra("selectedId", 0);
        for (int i = 0; i < optionList.size(); i++) {
            if (!multiChecked) {   // one choice: only the selected one shows ticked
                optionList.get(i).setChecked(optionList.get(i).getId() == selectedId);
            }
            if (selectedId != 0 && optionList.get(i).getId() == selectedId) {
                listView.setSelection(i);
            }
        }
        refresh();
    }

    private boolean isAllChecked() {
        for (OptionCheckEntry option : optionList) {
            if (!option.isChecked()) {
                return false;
            }
        }
        return !optionList.isEmpty();
    }

    private void refresh() {
        rlySelectAll.setSelected(isAllChecked());
        adapter.notifyDataSetChanged();
    }

    /**
     * Done (several choices).
     */
    public void onTitleRightTextListener(View view) {
        ArrayList<Integer> checkedIds = new ArrayList<>();
        for (OptionCheckEntry option : optionList) {
            if (option.isChecked()) {
                checkedIds.add(option.getId());
            }
        }
        if (checkedIds.isEmpty()) {
            showShortToast(getStrByResId(R.string.selectAtLeastOne));
            return;
        }
        setResult(pageCode, new Intent().putIntegerArrayListExtra("checkedIds", checkedIds));
        finish();
    }
}
