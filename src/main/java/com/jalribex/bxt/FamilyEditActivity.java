/*
 * Lets the user add a new family member or edit an existing one, posts it to the server and
 * mirrors it in the local database. onCreate reads userId and an optional serialized User from the
 * launching intent's extras, binds the form and calls loadData to prefill it when a User was
 * passed. The birthday button opens a date picker seeded from the field; the save button runs
 * submitData, which validates the form and posts a setfamily request. On success the record is
 * written through DbHelper and returned to the caller with RESULT_OK before the screen finishes; a
 * null user means add mode, a non-null one edit mode.
 */
package com.jalribex.bxt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpResult;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.MD5;
import com.jalribex.bxt.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FamilyEditActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG="FamilyEditActivity";

    /**
     * Owning account's id from the intent; sent as userid and, in add mode, used to look up the
     * owner's local record.
     */
    private int userId;
    /**
     * Member being edited; null selects add mode (option 0, empty memid, a fresh User on save),
     * non-null selects edit mode and is updated in place.
     */
    private User user=null;

    private EditText editUserName;
    private RadioButton rbUserSexMale;
    private RadioButton rbUserSexFemale;
    private EditText editUserBirthday;
    private EditText editUserPoscode;
    private EditText editUserPhone;
    private CheckBox cbxSendSms;
    private Button btnUserBirthday;
    private Button btnUserSave;

    /**
     * Date-picker seed values; month is zero-based as in Calendar, so March is 2.
     */
    private int year=0;
    private int month=0;
    private int day=0;

    /**
     * Form values captured by submitData and read again later by the asynchronous success
     * callback, so they must be assigned before the post is made.
     */
    private String name;
    private String sex;
    private String birthday;
    private String poscode;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.activity_family_edit);
            Utils.setTitleBar(this);

            Intent intent=getIntent();
            Bundle bundle=intent.getExtras();

            userId=bundle.getInt("userId");
            user=(User) bundle.getSerializable("user");

            editUserName=(EditText) findViewById(R.id.editUserName);
            rbUserSexMale=(RadioButton) findViewById(R.id.rbUserSexMale);
            rbUserSexFemale=(RadioButton) findViewById(R.id.rbUserSexFemale);
            editUserBirthday=(EditText) findViewById(R.id.editUserBirthday);
            // TYPE_NULL suppresses the soft keyboard, so the birthday is normally set through the
            // date picker rather than typed.
            editUserBirthday.setInputType(InputType.TYPE_NULL);
            editUserPoscode=(EditText) findViewById(R.id.editUserPoscode);
            editUserPhone=(EditText) findViewById(R.id.editUserPhone);
            cbxSendSms=(CheckBox) findViewById(R.id.cbxSendSms);

            btnUserBirthday=(Button) findViewById(R.id.btnUserBirthday);
            btnUserBirthday.setOnClickListener(this);
            btnUserSave=(Button) findViewById(R.id.btnUserSave);
            btnUserSave.setOnClickListener(this);

            // Must run after every view is bound, since loadData writes into them.
            loadData();
        }
        catch(Exception ex)
        {
            // Any setup failure, including missing extras, is only logged and the screen stays
            // open.
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            switch (item.getItemId()) {
                // The action-bar Up button closes the screen without setting a result.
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
    public void onClick(View v) {
        try
        {
            switch(v.getId())
            {
                case R.id.btnUserBirthday:
                    selectBirthday();
                    break;
                case R.id.btnUserSave:
                    submitData();
                    break;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    private void selectBirthday()
    {
        Date date=null;

        try
        {
            String sBirthday=editUserBirthday.getText().toString();
            // The field's current text seeds the picker; if it is empty or Utils.toDate returns
            // null, today is used instead.
            if(!Utils.isEmpty(sBirthday))
            {
                date=Utils.toDate(sBirthday);
            }
            if(date==null)
            {
                date=new Date(System.currentTimeMillis());
            }

            final Calendar c=Calendar.getInstance();
            c.setTime(date);

            // Calendar.DATE is the day of month, so a field parsing to 5 March 1980 gives year
            // 1980, month 2, day 5.
            year=c.get(Calendar.YEAR);
            month=c.get(Calendar.MONTH);
            day=c.get(Calendar.DATE);

            DatePickerDialog datePickerDialog=new DatePickerDialog(this,
                    DatePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                    new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                        {
                            try
                            {
                                // The listener parameters shadow the fields, which keep the
                                // opening date; only year, month and day of the captured Calendar
                                // c are changed before formatting.
                                c.set(year, monthOfYear, dayOfMonth);
                                String sBirthday=Utils.formatDate(c.getTime());
                                editUserBirthday.setText(sBirthday);
                            }
                            catch(Exception ex)
                            {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    },
                    year, month, day);

            datePickerDialog.show();
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    private void loadData()
    {
        if(user!=null)
        {
            editUserName.setText(user.getName());
            // Any stored sex other than the male label checks the female button.
            if(user.getSex().equals("男"))
            {
                rbUserSexMale.setChecked(true);
                rbUserSexFemale.setChecked(false);
            }
            else
            {
                rbUserSexMale.setChecked(false);
                rbUserSexFemale.setChecked(true);
            }
            // An empty stored birthday leaves the field untouched.
            String birthday=user.getBirthday();
            if(!Utils.isEmpty(birthday))
            {
                editUserBirthday.setText(birthday);
            }
            // The poscode field shows the User's card number; submitData writes it back with
            // setCardNo.
            editUserPoscode.setText(user.getCardNo());
            editUserPhone.setText(user.getPhone());
            // Only a needSms of exactly 1 checks the box.
            if(user.getNeedSms()==1)
                cbxSendSms.setChecked(true);
            else
                cbxSendSms.setChecked(false);
        }
    }

    /**
     * Name and phone are required; an empty one shows an alert and returns before any request,
     * while birthday and poscode may be empty and are sent as they are.
     */
    private void submitData()
    {
        name=editUserName.getText().toString();
        if(Utils.isEmpty(this.name))
        {
            Utils.alert(this, "提示", "姓名不能为空");
            return;
        }
        // Locally the sex is kept as the label string, while the request sends 0 for male and 1
        // for female.
        if(rbUserSexMale.isChecked())
            this.sex="男";
        else
            this.sex="女";
        birthday=editUserBirthday.getText().toString();
        phone=editUserPhone.getText().toString();
        if(Utils.isEmpty(this.phone))
        {
            Utils.alert(this, "提示", "手机号码不能为空");
            return;
        }
        poscode=editUserPoscode.getText().toString();
        String memId="";
        // Option 0 asks the server to add a member and 1 to update the one named by memid.
        String option="0";
        if(user!=null)
        {
            memId=String.valueOf(this.user.getId());
            option="1";
        }
        final String needSms;
        if(cbxSendSms.isChecked())
            needSms="1";
        else
            needSms="0";

        List<NameValuePair> params=new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
        params.add(new BasicNameValuePair("datatype", Const.HTTP_DATA_TYPE));
        params.add(new BasicNameValuePair("clienttype", Const.HTTP_CLIENT_TYPE));
        params.add(new BasicNameValuePair("act", "getdata"));
        params.add(new BasicNameValuePair("code", "setfamily"));
        params.add(new BasicNameValuePair("option", option));
        // The token is the MD5 of the entered phone, so it changes whenever the phone does.
        String token=MD5.encrypt(this.phone);
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("userid", String.valueOf(this.userId)));
        params.add(new BasicNameValuePair("memid", memId));
        params.add(new BasicNameValuePair("phone", this.phone));
        params.add(new BasicNameValuePair("truename", this.name));
        params.add(new BasicNameValuePair("sex", rbUserSexMale.isChecked() ? "0" : "1"));
        params.add(new BasicNameValuePair("poscode", this.poscode));
        params.add(new BasicNameValuePair("birthday", this.birthday));
        params.add(new BasicNameValuePair("issendsms", needSms));

        HttpUtil.doPost(this, "设置个人信息", "", params, new HttpUtilListener() {
            @Override
            public void onFinish(String response) {
                try
                {
                    // Only a success flag with a non-null obj counts; obj must carry memid, the
                    // server's id for the member.
                    HttpResult ret= Utils.isSuccess(response);
                    int recordId=0;
                    if(ret.success&&ret.obj!=null)
                    {
                        recordId=ret.obj.getInt("memid");
                        User usr=null;
                        // In add mode a new User gets memid as its id and copies area, doctor and
                        // head icon from the owner; group 2 with the family-member label, member
                        // count 0 and sync 0 are fixed.
                        if(user==null)
                        {
                            usr=new User();
                            usr.setId(recordId);
                            usr.setUserId(userId);
                            // This local shadows the field user; it holds the owner, not the
                            // member.
                            User user=DbHelper.getUserById(FamilyEditActivity.this, userId);
                            usr.setAreaId(user.getAreaId());
                            usr.setDoctorId(user.getDoctorId());
                            usr.setHeadIcon(user.getHeadIcon());
                            usr.setGroupId(2);
                            usr.setGroupName("家庭成员");
                            usr.setMemNum(0);
                            usr.setSync(0);
                        }
                        else
                        {
                            // In edit mode the passed User is reused, so its id and other loaded
                            // fields stay as they were.
                            usr=user;
                        }
                        usr.setName(name);
                        usr.setPhone(phone);
                        usr.setBirthday(birthday);
                        usr.setCardNo(poscode);
                        usr.setSex(sex);
                        // needSms is "1" or "0", so this yields 1 or 0.
                        usr.setNeedSms(Integer.parseInt(needSms));
                        // The same User is stored locally and handed back to the caller in the
                        // result intent under the key user.
                        DbHelper.setUser(FamilyEditActivity.this, usr);
                        Intent i=new Intent();
                        Bundle bundle=new Bundle();
                        bundle.putSerializable("user", usr);
                        i.putExtras(bundle);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                    else
                    {
                        // recordId is only set in the success branch, so this alert shows for
                        // every unsuccessful response.
                        if(recordId<=0)
                        {
                            Utils.alert(FamilyEditActivity.this, "提示", "保存失败");
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Parsing or database errors are logged and reported with the same failure
                    // alert; the screen stays open.
                    Log.e(TAG, ex.getMessage(), ex);
                    Utils.alert(FamilyEditActivity.this, "错误", "保存失败");
                }
            }

            @Override
            public void onError(Exception ex) {
                // Transport errors are only logged; the form stays open with its input.
                Log.e(TAG, "服务端错误：" + ex.getMessage(), ex);
            }
        });
    }
}
