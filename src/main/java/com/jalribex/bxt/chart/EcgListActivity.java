/*
 * Fills a grid with the user's ECG records from DbHelper, passing two empty string arguments. A
 * tap opens EcgChartActivity with the tapped record's id. The loaded list is kept in a field so
 * that a tap position maps back to its record.
 */
package com.jalribex.bxt.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Ecg;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

import java.util.List;

/**
 * The user's recent ECG records (extra userId); one opens in EcgChartActivity.
 */
public class EcgListActivity extends BaseActivity {
    /**
     * Holds the records in the same order as the adapter, because they are added with addAll. The
     * click listener relies on position i here being grid cell i.
     */
    private List<Ecg> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_ecg_list);
            Utils.setTitleBar(this);
            int userId = getIntent().getExtras().getInt("userId");
            GridView gvEcgList = (GridView) findViewById(R.id.gvEcgList);
            EcgAdapter adapter = new EcgAdapter(this, R.layout.ecg_item);
            gvEcgList.setAdapter(adapter);
            items = DbHelper.findEcgsByUserId(this, userId, "", "");
            // Only a null result shows the no-data text. An empty list leaves an empty grid with
            // no message.
            if (items != null) {
                adapter.addAll(items);
            } else {
                findViewById(R.id.tvEcgNoData).setVisibility(View.VISIBLE);
            }
            gvEcgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(EcgListActivity.this, EcgChartActivity.class);
                    intent.putExtra("ecgId", items.get(position).getId());
                    startActivity(intent);
                }
            });
        } catch (Exception ex) {
            Log.e("EcgListActivity", ex.getMessage(), ex);
        }
    }
}
