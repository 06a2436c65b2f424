/*
 * Lists one user's urine records for a chosen date range in two switchable views: a card grid
 * backed by UrineAdapter, and a list view backed by DataAdapter. Three toggle filters pick the
 * range. For each one, FilterUtils.selDateRange supplies start and end strings to a callback. That
 * callback reloads the records from DbHelper and refills both adapters. The list adapter always
 * gets a blank placeholder row first, so list positions are shifted by one against items. Tapping
 * a record in either view opens UrineActivity with that record's id. The screen starts on the
 * last-week range.
 */
package com.jalribex.bxt.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.FilterListener;
import com.jalribex.bxt.util.FilterType;
import com.jalribex.bxt.util.FilterUtils;
import com.jalribex.bxt.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the element type of the list view's adapter; filterData fills it by casting Urine objects
 * to T.
 */
public class UrineListActivity<T> extends BaseActivity implements
        View.OnClickListener {
    private GridView gvList;
    private int userId;
    private UrineAdapter adapter = null;
    /**
     * Adapter for the list view; its row 0 is the placeholder and row n holds items[n-1].
     */
    private DataAdapter<T> dataAdapter = null;

    /**
     * Records of the current range, shared by filterData and both click handlers; null until the
     * first range loads.
     */
    private List<Urine> items;

    private ListView lvData;
    private ToggleButton btnViewTable;
    private ToggleButton btnViewGrid;
    private ToggleButton btnFilterLastWeek;
    private ToggleButton btnFilterLastMonth;
    private ToggleButton btnFilterLastMonth3;

    /**
     * Rebuilt on every filter as the placeholder followed by every record of items.
     */
    private List<T> dataItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_urine_list);
            Utils.setTitleBar(this);

            lvData = (ListView) findViewById(R.id.lvData);
            dataAdapter = new DataAdapter<T>(this, R.layout.data_item_val, R.id.btnRecordUrine);
            lvData.setAdapter(dataAdapter);

            btnViewTable = (ToggleButton) findViewById(R.id.btnViewTable);
            btnViewGrid = (ToggleButton) findViewById(R.id.btnViewGrid);

            btnFilterLastWeek = (ToggleButton) findViewById(R.id.btnFilterLastWeek);
            btnFilterLastMonth = (ToggleButton) findViewById(R.id.btnFilterLastMonth);
            btnFilterLastMonth3 = (ToggleButton) findViewById(R.id.btnFilterLastMonth3);

            btnViewTable.setOnClickListener(this);
            btnViewGrid.setOnClickListener(this);
            btnFilterLastWeek.setOnClickListener(this);
            btnFilterLastMonth.setOnClickListener(this);
            btnFilterLastMonth3.setOnClickListener(this);

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // Records are listed for the user id passed by the caller. A missing extra gives 0,
            // and a missing bundle ends setup in the catch below.
            userId = bundle.getInt("userId");

            gvList = (GridView) findViewById(R.id.gvList);

            adapter = new UrineAdapter(this, R.layout.urine_item);
            gvList.setAdapter(adapter);

            gvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long l) {
                    try {
                        // Grid positions map directly into items.
                        Urine item = items.get(position);
                        showRow(item);
                    } catch (Exception ex) {
                        Log.e("UrineListActivity", ex.getMessage(), ex);
                    }
                }
            });

            lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 is the placeholder and opens nothing. Row n opens items[n-1]; for
                    // example, tapping row 3 opens items.get(2).
                    if (position > 0) {
                        try {
                            Urine item = items.get(position - 1);
                            showRow(item);
                        } catch (Exception ex) {
                            Log.e("UrineListActivity", ex.getMessage(), ex);
                        }
                    }
                }
            });

            filterData(FilterType.LastWeek);
        } catch (Exception ex) {
            Log.e("UrineListActivity", ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
            }
        } catch (Exception ex) {
            Log.e("UrineListActivity", ex.getMessage(), ex);
        }

        return super.onOptionsItemSelected(item);
    }

    private void showRow(Urine item) {
        // UrineActivity loads the record again from this id instead of receiving the object.
        Intent intent = new Intent(UrineListActivity.this,
                UrineActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("urineId", item.getId());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void filterData(FilterType filterType) {
        FilterUtils.selDateRange(this, filterType, new FilterListener() {
            @Override
            public void onFinish(String dateStart, String dateEnd, String viewDesc) {
                // The title carries the range description supplied by the filter helper.
                Utils.setActivityTitle(UrineListActivity.this, "尿酸数据（" + viewDesc + "）");
                items = DbHelper.findUrinesByUserId(UrineListActivity.this,
                        userId, dateStart, dateEnd);
                // Null becomes an empty list so that both adapters and click handlers can use
                // items directly.
                if (items == null) {
                    items = new ArrayList<Urine>();
                }

                // Clearing before addAll stops repeated filters from stacking rows.
                if (adapter != null && adapter.getCount() > 0) {
                    adapter.clear();
                }

                adapter.addAll(items);

                // The same list object is reused across filters and is emptied before it is
                // rebuilt.
                if (dataItems == null) {
                    dataItems = new ArrayList<T>();
                } else {
                    dataItems.clear();
                }

                if (dataAdapter != null && dataAdapter.getCount() > 0) {
                    dataAdapter.clear();
                }

                // A blank Urine goes in at index 0, ahead of the records; this is why the list
                // click handler skips row 0 and subtracts one.
                Urine urine = new Urine();
                dataItems.add(0, (T) urine);
                // Unchecked cast: the elements are Urine objects whatever T is declared as.
                dataItems.addAll((List<T>) items);

                if (dataItems != null && dataAdapter != null) {
                    dataAdapter.addAll(dataItems);
                    dataAdapter.notifyDataSetChanged();
                    // A redraw is requested only while the list is shown.
                    if (lvData.getVisibility() == View.VISIBLE) {
                        lvData.invalidate();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnViewTable:
                    // A ToggleButton flips its own checked state before this listener runs, so a
                    // tap on an already checked button would uncheck it. Forcing it back on and
                    // clearing the other toggle keeps exactly one view toggle checked.
                    if (!btnViewTable.isChecked()) {
                        btnViewTable.setChecked(true);
                    }

                    if (btnViewGrid.isChecked()) {
                        btnViewGrid.setChecked(false);
                    }

                    // btnViewTable shows the card grid and hides the list; INVISIBLE keeps the
                    // list's space in the layout.
                    if (gvList.getVisibility() != View.VISIBLE) {
                        gvList.setVisibility(View.VISIBLE);
                    }

                    if (lvData.getVisibility() == View.VISIBLE) {
                        lvData.setVisibility(View.INVISIBLE);
                    }
                    break;

                case R.id.btnViewGrid:
                    if (btnViewTable.isChecked()) {
                        btnViewTable.setChecked(false);
                    }

                    if (!btnViewGrid.isChecked()) {
                        btnViewGrid.setChecked(true);
                    }

                    // btnViewGrid does the reverse: it hides the card grid and shows the list
                    // view.
                    if (gvList.getVisibility() == View.VISIBLE) {
                        gvList.setVisibility(View.INVISIBLE);
                    }

                    if (lvData.getVisibility() != View.VISIBLE) {
                        lvData.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.btnFilterLastWeek:
                    // The filter toggles follow the same one-checked rule across the three ranges,
                    // then reload for the chosen range.
                    if (!btnFilterLastWeek.isChecked()) {
                        btnFilterLastWeek.setChecked(true);
                    }

                    if (btnFilterLastMonth.isChecked()) {
                        btnFilterLastMonth.setChecked(false);
                    }

                    if (btnFilterLastMonth3.isChecked()) {
                        btnFilterLastMonth3.setChecked(false);
                    }

                    // Reloads even when this range is already active.
                    filterData(FilterType.LastWeek);
                    break;

                case R.id.btnFilterLastMonth:
                    if (btnFilterLastWeek.isChecked()) {
                        btnFilterLastWeek.setChecked(false);
                    }

                    if (!btnFilterLastMonth.isChecked()) {
                        btnFilterLastMonth.setChecked(true);
                    }

                    if (btnFilterLastMonth3.isChecked()) {
                        btnFilterLastMonth3.setChecked(false);
                    }

                    filterData(FilterType.LastMonth);
                    break;

                case R.id.btnFilterLastMonth3:
                    if (btnFilterLastWeek.isChecked()) {
                        btnFilterLastWeek.setChecked(false);
                    }

                    if (btnFilterLastMonth.isChecked()) {
                        btnFilterLastMonth.setChecked(false);
                    }

                    if (!btnFilterLastMonth3.isChecked()) {
                        btnFilterLastMonth3.setChecked(true);
                    }

                    // The three-month toggle maps to FilterType.ThreeMonth.
                    filterData(FilterType.ThreeMonth);
                    break;
            }
        } catch (Exception ex) {
            Log.e("UrineListActivity", ex.getMessage(), ex);
        }
    }
}
