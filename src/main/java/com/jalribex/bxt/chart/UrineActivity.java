/*
 * Shows one urine test in full. onCreate takes the record id from the launching intent, loads that
 * record through DbHelper and fills one text view per measured value, plus the test time.
 * Utils.setUrineDesc formats each value, with a second argument that names the field. Any failure
 * while loading is logged, and views not yet filled keep their layout text.
 */
package com.jalribex.bxt.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.Utils;

public class UrineActivity extends BaseActivity {
    private TextView tvEmpLeuVal;
    private TextView tvEmpNitVal;
    private TextView tvEmpUbgVal;
    private TextView tvEmpProVal;
    private TextView tvEmpPhVal;
    private TextView tvEmpBldVal;
    private TextView tvEmpSgVal;
    private TextView tvEmpKetVal;
    private TextView tvEmpBilVal;
    private TextView tvEmpGluVal;
    private TextView tvEmpVcVal;
    private TextView tvTime;

    /**
     * Id of the record to show, read from the launching intent's urineId extra.
     */
    private int urineId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_urine);
            Utils.setTitleBar(this);

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // getInt gives 0 when the extra is absent. If the intent has no extras at all, bundle
            // is null and the catch below logs the exception, leaving the screen unfilled.
            urineId = bundle.getInt("urineId");

            tvEmpLeuVal = (TextView) findViewById(R.id.tvEmpLeuVal);
            tvEmpNitVal = (TextView) findViewById(R.id.tvEmpNitVal);
            tvEmpUbgVal = (TextView) findViewById(R.id.tvEmpUbgVal);
            tvEmpProVal = (TextView) findViewById(R.id.tvEmpProVal);
            tvEmpPhVal = (TextView) findViewById(R.id.tvEmpPhVal);
            tvEmpBldVal = (TextView) findViewById(R.id.tvEmpBldVal);
            tvEmpSgVal = (TextView) findViewById(R.id.tvEmpSgVal);
            tvEmpKetVal = (TextView) findViewById(R.id.tvEmpKetVal);
            tvEmpBilVal = (TextView) findViewById(R.id.tvEmpBilVal);
            tvEmpGluVal = (TextView) findViewById(R.id.tvEmpGluVal);
            tvEmpVcVal = (TextView) findViewById(R.id.tvEmpVcVal);

            tvTime = (TextView) findViewById(R.id.tvTime);

            // A null result leaves every value view and the time unchanged.
            Urine urine = DbHelper.getUrineById(this, urineId);
            if (urine != null) {
                // Each call pairs one view with the matching getter, and the key string tells
                // setUrineDesc which field it is formatting.
                Utils.setUrineDesc(tvEmpLeuVal, "leu", urine.getLeu());
                Utils.setUrineDesc(tvEmpNitVal, "nit", urine.getNit());
                Utils.setUrineDesc(tvEmpUbgVal, "ubg", urine.getUbg());
                Utils.setUrineDesc(tvEmpProVal, "pro", urine.getPro());
                Utils.setUrineDesc(tvEmpPhVal, "ph", urine.getPh());
                Utils.setUrineDesc(tvEmpBldVal, "bld", urine.getBld());

                Utils.setUrineDesc(tvEmpSgVal, "sg", urine.getSg());

                Utils.setUrineDesc(tvEmpKetVal, "ket", urine.getKet());
                Utils.setUrineDesc(tvEmpBilVal, "bil", urine.getBil());
                Utils.setUrineDesc(tvEmpGluVal, "glu", urine.getGlu());
                Utils.setUrineDesc(tvEmpVcVal, "vc", urine.getVc());

                // Keeps the first 16 characters of the stored time. For a yyyy-MM-dd HH:mm:ss
                // value that is the date plus hours and minutes. A shorter string throws, and the
                // values set above remain.
                tvTime.setText("检测时间：" + urine.getTime().substring(0, 16));
            }
        } catch (Exception ex) {
            Log.e("UrineActivity", ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The toolbar's up arrow closes this screen.
                case android.R.id.home:
                    finish();
                    return true;
            }
        } catch (Exception ex) {
            Log.e("UrineActivity", ex.getMessage(), ex);
        }

        return super.onOptionsItemSelected(item);
    }
}
