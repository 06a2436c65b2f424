/*
 * Shows the stored user's fetal records from a three-month window in a grid and opens one when
 * tapped. onCreate reads the user id from default preferences, attaches FhrAdapter to the grid and
 * starts a download through DbHelper. Only when that download reports completion does loadRecord
 * query local data and fill the adapter. fhrItems is shared with the click handler so that grid
 * positions map to records.
 */
package com.jalribex.bxt.chart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordListActivity extends BaseActivity {
	private final static String TAG = "RecordListActivity";

    /**
     * Request code for RecordFhrActivity; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQ_UPLOAD = 9001;
    private GridView gvRecord = null;
    private FhrAdapter fhrAdapter = null;
    /**
     * Stays 0 when no user id is stored, and loadRecord and showFetalInfo then do nothing.
     */
    private int userId = 0;
    private SharedPreferences pref;

    private List<Fetal> fhrItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_record_list);
            Utils.setTitleBar(this);

            // Default answer to the caller; it becomes RESULT_OK only after an opened record
            // returns OK, so leaving otherwise reports cancelled.
            setResult(RESULT_CANCELED);

            pref = PreferenceManager
                    .getDefaultSharedPreferences(this);
            userId = pref.getInt("userId", 0);

            gvRecord = (GridView) findViewById(R.id.gvRecord);

            fhrAdapter = new FhrAdapter(this, R.layout.fhr_item);
            gvRecord.setAdapter(fhrAdapter);

            gvRecord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    try {
                        // fhrItems is null until loadRecord has run, so a tap before then throws
                        // here and is only logged.
                        Fetal fetal = fhrItems.get(position);
                        showFetalInfo(fetal);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            });

            // The grid stays empty until the download's onFinish calls loadRecord.
            downData();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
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
            Log.e(TAG, ex.getMessage(), ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_UPLOAD && resultCode == RESULT_OK) {
            try {
                setResult(RESULT_OK);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    private void downData() {
        // On error only a log entry is written and loadRecord never runs, so the grid stays empty.
        DbHelper.downloadData(this, "下载数据", "Fetal", userId, "9", new HttpUtilListener() {
            @Override
            public void onFinish(String response) {
                loadRecord();
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    private void loadRecord() {
        if (userId > 0) {
            // Window: the end is one day after date1 and the start is three months before it, so
            // for a day D the query covers D minus three months up to D plus one day.
            Date now = Utils.Now();
            Date date1 = Utils.toDate0(now);
            Date date2 = Utils.addDays(date1, 1);
            Date date3 = Utils.addMonths(date1, -3);

            String dateStart = Utils.formatDateTime(date3);
            String dateEnd = Utils.formatDateTime(date2);

            fhrItems = DbHelper.findFetalsByUserId(this, userId, dateStart, dateEnd, true);
            // A null result becomes an empty list so that the click handler and addAll never see
            // null.
            if (fhrItems == null) {
                fhrItems = new ArrayList<Fetal>();
            }

            // Clearing first keeps a repeated load from appending duplicate rows.
            if (fhrAdapter != null && fhrAdapter.getCount() > 0) {
                fhrAdapter.clear();
            }

            fhrAdapter.addAll(fhrItems);
        }
    }

    private void showFetalInfo(Fetal fetal) {
        if (userId > 0) {
            if (fetal != null) {
                Intent intent = new Intent(this, RecordFhrActivity.class);
                // The record object itself goes into the intent under the key fetal, so Fetal has
                // to be a type that putExtra accepts.
                intent.putExtra("fetal", fetal);
                startActivityForResult(intent, REQ_UPLOAD);
            }
        }
    }
}
