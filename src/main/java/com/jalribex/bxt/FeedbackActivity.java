/*
 * Sends free-text feedback from the signed-in user: the text is first stored locally through
 * DbHelper and then uploaded, with the outcome shown as a toast. The user id comes from the
 * default shared preferences under userId; with no stored id (0) or empty text the submit button
 * does nothing.
 */
package com.jalribex.bxt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalribex.bxt.entity.Feedback;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.Utils;

import java.util.Date;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG="FeedbackActivity";

    private SharedPreferences pref;
    /**
     * Read once in onCreate; 0 when no id is stored, which disables submitting.
     */
    private int userId;

    private EditText editFeedback;
    private Button btnSubmitFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_feedback);
            Utils.setTitleBar(this);

            pref=PreferenceManager.getDefaultSharedPreferences(this);
            userId=pref.getInt("userId", 0);

            editFeedback=(EditText) findViewById(R.id.editFeedback);
            btnSubmitFeedback=(Button) findViewById(R.id.btnSubmitFeedback);
            btnSubmitFeedback.setOnClickListener(this);
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        try
        {
            switch (view.getId()) {
                case R.id.btnSubmitFeedback:
                    doSubmit();
                    break;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * The record is saved before the upload, so the text is kept locally whatever the network
     * outcome; it starts with id 0, record id 0, sync 1 and the current time formatted by
     * Utils.formatDateTime.
     */
    private void doSubmit()
    {
        if(userId>0)
        {
            String tip=editFeedback.getText().toString();
            if(!Utils.isEmpty(tip))
            {
                Date now= Utils.Now();
                Feedback feedback=new Feedback();
                feedback.setId(0);
                feedback.setSync(1);
                feedback.setUserId(userId);
                feedback.setMessage(tip);
                feedback.setRecordId(0);
                feedback.setTime(Utils.formatDateTime(now));
                DbHelper.setFeedback(this, feedback);
                // The upload is keyed by feedback.getId(), read after setFeedback has run; failure
                // logs and shows a toast but keeps the text for another try.
                DbHelper.uploadFeedback(this, "提交意见反馈", feedback.getId(), new HttpUtilListener(){
                    @Override
                    public void onFinish(String response) {
                        // Any finished response counts as success; the body is not inspected
                        // before the field is cleared.
                        editFeedback.setText("");
                        Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        Toast.makeText(FeedbackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
