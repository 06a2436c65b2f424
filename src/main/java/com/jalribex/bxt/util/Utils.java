/*
 * Static helpers used across the app for date parsing, formatting and arithmetic, the file cache,
 * network checks, action-bar setup, JSON-to-User conversion, hex and binary byte conversion with a
 * checksum, urine and BMI descriptions, and building fetal records from comma-separated samples.
 * The class keeps no fields of its own. It does write Const.FILE_DIR in setFileDir, and toFileName
 * and getRecordFilePath read that value, so setFileDir has to run before either of them. isEmpty
 * is the common emptiness test and also treats the text "null" as empty. Cached files live in an
 * "xfs" subfolder under up to four roots; cacheSize measures them, clearFiles deletes them, and
 * logout calls clearFiles before it resets preferences.
 */
package com.jalribex.bxt.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalribex.bxt.MainActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.WelcomeActivity;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.Urine;
import com.jalribex.bxt.entity.User;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * 工具函数
 */
public final class Utils {
	/**
	 * Returns true for null, for whitespace-only text, and for text that trims to "null" in any
	 * letter case; for example " NULL " counts as empty. Callers therefore treat a literal "null"
	 * from the server the same as a missing value.
	 */
	public static boolean isEmpty(String value) {
		return (value == null || value.trim().isEmpty() || (value != null && value.trim().toLowerCase(Locale.getDefault()).equals("null")));
	}

    /**
     * Shows a dialog with no buttons and returns at once without waiting; because it is
     * cancelable, the back key dismisses it.
     */
    public static void alert(Context context, String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Parses with Const.DATE_FORMAT and returns null on any failure, since the exception is
     * swallowed. A new SimpleDateFormat is made on every call, so no formatter instance is shared
     * between threads.
     */
    public static Date toDate(String date) {
        Date dt = null;
        SimpleDateFormat sdf = new SimpleDateFormat(Const.DATE_FORMAT);
        try {
            dt = sdf.parse(date);
        } catch (Exception e) { }
        return dt;
    }

    /**
     * Returns "" for a null date instead of throwing, so results can be concatenated or checked
     * with isEmpty.
     */
    public static String formatDate(Date date) {
        String ret = "";
        if(date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(Const.DATE_FORMAT);
                ret = sdf.format(date);
            } catch (Exception e) { }
        }
        return ret;
    }

    /**
     * Same as formatDate, but uses Const.DATE_FORMAT_CN.
     */
    public static String formatDateCN(Date date) {
        String ret = "";
        if(date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(Const.DATE_FORMAT_CN);
                ret = sdf.format(date);
            } catch (Exception e) { }
        }
        return ret;
    }

    /**
     * Date-time counterpart of toDate, using Const.DATETIME_FORMAT; it returns null when parsing
     * fails.
     */
    public static Date toDateTime(String date) {
        Date dt = null;
        SimpleDateFormat sdf = new SimpleDateFormat(Const.DATETIME_FORMAT);
        try {
            dt = sdf.parse(date);
        } catch (Exception e) { }
        return dt;
    }

    /**
     * Date-time counterpart of formatDate; a null date gives "".
     */
    public static String formatDateTime(Date date) {
        String ret = "";
        if(date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(Const.DATETIME_FORMAT);
                ret = sdf.format(date);
            } catch (Exception e) { }
        }
        return ret;
    }

    /**
     * Formats only through Const.TIME_FORMAT; a null date gives "".
     */
    public static String formatTime(Date date) {
        String ret = "";
        if(date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(Const.TIME_FORMAT);
                ret = sdf.format(date);
            } catch (Exception e) { }
        }
        return ret;
    }

    /**
     * Joins two dates as "start~end". If either date is null, its formatted text is empty and the
     * whole result becomes the undetermined label rather than half a range.
     */
    public static String formatDate2(Date date1, Date date2) {
        String ret = "";
        String s1 = formatDate(date1);
        String s2 = formatDate(date2);
        if (!isEmpty(s1) && !isEmpty(s2)) {
            ret = s1 + "~" + s2;
        } else {
            ret = "未确定";
        }
        return ret;
    }

    /**
     * Shortens the range when both ends fall on the same day. It compares the first 11 characters
     * of the two formatted strings and, when they match, appends only the second string from index
     * 11 onward. Both formatted strings must be at least 11 characters long for the substring
     * calls.
     */
    public static String formatDateTime2(Date date1, Date date2) {
        String ret = "";
        String s1 = formatDateTime(date1);
        String s2 = formatDateTime(date2);
        if (!isEmpty(s1) && !isEmpty(s2)) {
            if (s1.substring(0, 11).equals(s2.substring(0, 11))) {
                //同一天
                ret = s1 + "~" + s2.substring(11);
            } else {
                //跨天
                ret = s1 + "~" + s2;
            }
        } else {
            ret = "未确定";
        }
        return ret;
    }

    /**
     * Returns the current instant; calcRemainDays uses it as its reference point.
     */
    public static Date Now() {
        return new Date();
    }

    /**
     * Builds midnight at the start of 1970 in the device's default time zone. This equals epoch
     * zero only in UTC. MONTH is zero-based, so 0 means January.
     */
    public static Date minDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 1970);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * monthOfYear is zero-based as Calendar expects, so 11 means December. The default Calendar is
     * lenient and normalizes out-of-range fields, so day 32 rolls into the next month.
     */
    public static Date toDate0(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DATE, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Same as the six-argument form, with the time fixed at midnight.
     */
    public static Date toDate0(int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DATE, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Truncates rq to local midnight of the same day; rq must not be null.
     */
    public static Date toDate0(Date rq) {
        Calendar c = Calendar.getInstance();
        c.setTime(rq);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Negative amounts subtract. Calendar.add clamps the day when the target month is shorter, so
     * adding one year to February 29 gives February 28.
     */
    public static Date addYears(Date rq, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(rq);
        c.add(Calendar.YEAR, amount);
        return c.getTime();
    }

    /**
     * Month arithmetic clamps the day of month, so January 31 plus one month gives the last day of
     * February.
     */
    public static Date addMonths(Date rq, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(rq);
        c.add(Calendar.MONTH, amount);
        return c.getTime();
    }

    /**
     * Adds calendar days, so across a daylight-saving change the wall-clock time stays the same
     * instead of moving by exactly 24 hours.
     */
    public static Date addDays(Date rq, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(rq);
        c.add(Calendar.DAY_OF_MONTH, amount);
        return c.getTime();
    }

    public static Date addHours(Date rq, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(rq);
        c.add(Calendar.HOUR_OF_DAY, amount);
        return c.getTime();
    }

    /**
     * Uses Calendar so the result can be combined with the other add helpers; amount is minutes
     * and may be negative.
     */
    public static Date addMinutes(Date rq, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(rq);
        c.add(Calendar.MINUTE, amount);
        return c.getTime();
    }

    /**
     * makeFetal uses this to compute an end time. Because amount is an int, the largest span it
     * can express is about 24.8 days.
     */
    public static Date addMilliseconds(Date rq, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(rq);
        c.add(Calendar.MILLISECOND, amount);
        return c.getTime();
    }

    /**
     * Splits the whole days between date1 and date2 into weeks and leftover days. With withDay, 17
     * days gives "2周+3天" and 3 days gives "0周+3天", because the week part is written whenever at
     * least one day has passed. Without withDay, the week count is one-based: 0 to 6 days gives
     * "1周" and 7 days gives "2周". A null date, equal dates or reversed dates give "".
     */
    public static String toWeekAndDay(Date date1, Date date2, boolean withDay) {
        String ret = "";
        if (date1 != null && date2 != null) {
            long m = date2.getTime() - date1.getTime();
            if (m > 0) {
                // Integer division drops a partial day, so 36 hours counts as 1 day. With withDay,
                // a gap under one day therefore gives "".
                long b = m / (1000L * 3600L * 24L);
                long w = b / 7L;
                long d = b % 7L;
                if (withDay) {
                    //完整显示
                    if (b > 0) {
                        ret += w + "周";
                    }

                    if (d > 0) {
                        if (!isEmpty(ret)) {
                            ret += "+";
                        }
                        ret += d + "天";
                    }
                } else {
                    //只到周
                    w = w + 1;
                    ret += w + "周";
                }
            }
        }
        return ret;
    }

    /**
     * Concatenates with no separator added. Any path separator must already end FILE_DIR or begin
     * content, and the result reflects whatever setFileDir last stored.
     */
    public static String toFileName(String content) {
        String fileName = Const.FILE_DIR + content;
        return fileName;
    }

    /**
     * Encodes content twice as UTF-8, so a space becomes "+" and then "%2B", and "/" becomes "%2F"
     * and then "%252F". Getting content back takes two decodings. The "t" parameter holds the
     * current time in milliseconds, so each call produces a different URL. The result is "" if
     * encoding throws.
     */
    public static String toUrl(String content) {
        String url = "";
        try {
            String urlFileName = URLEncoder.encode(URLEncoder.encode(content, "UTF-8"), "UTF-8" );
            url = Const.FILE_PREFIX + urlFileName + Const.FILE_SUFFIX + "?t=" + System.currentTimeMillis();
        } catch (Exception e) {}

        return url;
    }

    /**
     * Uses the stored "fileDir" preference when it is set. Otherwise it takes the app's external
     * cache directory when external storage is mounted, and the internal files directory when it
     * is not. The choice is never written back to preferences, so it is worked out again on each
     * call and only kept in the shared Const.FILE_DIR.
     */
    public static void setFileDir(Context context, SharedPreferences pref) {
        String fileDir = pref.getString("fileDir", "");
        if(isEmpty(fileDir)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                fileDir = context.getExternalCacheDir().getPath();
            } else {
                fileDir = context.getFilesDir().getPath();
            }
        }

		Const.FILE_DIR = fileDir;
	}

    /**
     * Measures only the "xfs" subfolder of fileDir. It gives zero when fileDir is empty, when the
     * folder is absent, or when sizing throws (the error is logged). BigInteger keeps a large tree
     * from overflowing a long.
     */
    public static BigInteger dirSize(String fileDir) {
        BigInteger ret = new BigInteger("0");
        if(!isEmpty(fileDir)) {
            File file = new File(fileDir + "/xfs");
            if (file.exists()) {
                try {
                    ret = FileUtils.sizeOfDirectoryAsBigInteger(file);
                } catch (Exception ex) {
                    Log.e("com.jalribex.util.Utils", ex.getMessage(), ex);
                }
            }
        }
        return ret;
    }

    /**
     * Sums the xfs sizes under four roots: the stored fileDir preference, the external storage
     * root, the external cache directory and the internal files directory. An unset preference
     * reads as "", which dirSize counts as zero.
     */
    public static BigInteger cacheSize(Context context, SharedPreferences pref) {
        BigInteger ret = new BigInteger("0");

        String fileDir = pref.getString("fileDir", "");
        BigInteger r = dirSize(fileDir);
        ret = ret.add(r);

        r = dirSize(Environment.getExternalStorageDirectory().getPath());
        ret = ret.add(r);

        r = dirSize(context.getExternalCacheDir().getPath());
        ret = ret.add(r);

        r = dirSize(context.getFilesDir().getPath());
        ret = ret.add(r);

        return ret;
    }

    /**
     * Deletes the xfs subfolder under the same four roots that cacheSize measures, in the same
     * order.
     */
    public static void clearFiles(Context context, SharedPreferences pref) {
        String fileDir = pref.getString("fileDir", "");
        clearDir(fileDir);
        clearDir(Environment.getExternalStorageDirectory().getPath());
        clearDir(context.getExternalCacheDir().getPath());
        clearDir(context.getFilesDir().getPath());
    }

    /**
     * Removes fileDir/xfs recursively. An IOException is logged and swallowed, so clearFiles still
     * goes on to the remaining roots.
     */
    public static void clearDir(String fileDir) {
        if(!isEmpty(fileDir)) {
            File file = new File(fileDir + "/xfs");
            if (file.exists()) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException ex) {
                    Log.e("com.jalribex.util.Utils", ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Compares a modification time against the one setModified stored under fileName as the
     * preference key. A missing entry (read as 0) counts as modified; otherwise only a strictly
     * newer time does. For example, a stored 1000 with 1000 given returns false, and with 1001
     * given returns true. A null pref, an empty fileName or a null date gives false.
     */
    public static boolean hasModified(SharedPreferences pref, String fileName, Date lastModifiedDate) {
        boolean modified = false;
        if(pref != null && !isEmpty(fileName) && lastModifiedDate != null) {
            long lastModified0 = pref.getLong(fileName, 0);
            if (lastModified0 == 0) {
                modified = true;
            } else {
                long lastModified = lastModifiedDate.getTime();
                if (lastModified > lastModified0) {
                    modified = true;
                }
            }
        }

        return modified;
    }

    /**
     * Records the time under the file name, so a later hasModified call with the same date returns
     * false. commit writes synchronously before returning.
     */
    public static void setModified(SharedPreferences pref, String fileName, Date lastModifiedDate) {
        if(pref != null && !isEmpty(fileName) && lastModifiedDate != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(fileName, lastModifiedDate.getTime());
            editor.commit();
        }
    }

    /**
     * Checks only that an active network exists and reports itself available; isAvailable does not
     * confirm that a connection is actually established.
     */
    public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnectivityManager != null) {
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				if (mNetworkInfo != null) {
					return mNetworkInfo.isAvailable();
				}
			}
		}
		return false;
	}

    /**
     * Asks specifically for the Wi-Fi network info even when another network is active. A true
     * result means Wi-Fi is available, not that traffic is going over it.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null) {
                NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWiFiNetworkInfo != null) {
                    return mWiFiNetworkInfo.isAvailable();
                }
            }
        }
        return false;
    }

    /**
     * Returns the active network's type code. It returns -1 when there is no context, no manager
     * or no active network, or when that network is unavailable; getNetworkTypeName treats any
     * negative value as no network.
     */
    public static int getNetworkType(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null) {
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                    return mNetworkInfo.getType();
                }
            }
        }
        return -1;
    }

    /**
     * Compares the codes from getNetworkType as plain integers. Codes 0 and 4 share the mobile
     * label, and any other non-negative code not listed gets the unknown label.
     */
    public static String getNetworkTypeName(int type) {
        String str;

        if (type < 0) {
            str = "没连网络";
        } else {
            switch (type) {
                case 0:
                case 4:
                    str = "手机网络";
                    break;
                case 1:
                    str = "WIFI网络";
                    break;
                case 6:
                    str = "WIMAX";
                    break;
                case 9:
                    str = "以太网";
                    break;
                case 7:
                    str = "蓝牙";
                    break;
                case 8:
                    str = "DUMMY";
                    break;
                default:
                    str = "未知网络";
                    break;
            }
        }
        return str;
    }

    /**
     * Treats failed host lookups, refused connections, socket errors and connect timeouts as
     * connection errors. A null exception fails every instanceof test and gives false.
     */
    public static boolean isConnectError(Exception ex) {
        boolean ret = false;
        if(ex instanceof UnknownHostException
                || ex instanceof HttpHostConnectException
                || ex instanceof SocketException
                || ex instanceof ConnectTimeoutException
        ) {
            ret = true;
        }
        return ret;
    }

    /**
     * When Const.TRANSLUCENT is on and the API level is KitKat or later, makes the status and
     * navigation bars translucent. If there is a support action bar, it then removes the bar's
     * shadow, hides the bar on the welcome screen, and shows an up arrow on every screen except
     * the main and welcome screens. Finally it replaces the default title with a centred custom
     * view, which must be in place before setActivityTitle runs, because that method reads its
     * TextView from it.
     */
    public static void setTitleBar(AppCompatActivity activity) {
        if (Const.TRANSLUCENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) //透明状态栏和导航栏
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            ab.setElevation(0);
            if (activity instanceof MainActivity || activity instanceof WelcomeActivity) {
                if (activity instanceof WelcomeActivity) {
                    ab.hide();
                }
                //首页或闪屏页
            } else {
                ab.setDisplayHomeAsUpEnabled(true);
            }
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            // Inflating with a null parent leaves the layout params to lp below, whose CENTER
            // gravity centres the title in the bar.
            View v = LayoutInflater.from(activity).inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(Gravity.CENTER);
            ab.setCustomView(v, lp);
            Utils.setActivityTitle(activity, activity.getTitle().toString());
        }
    }

    /**
     * Sets the activity title and copies it into tvActionBarTitle in the action bar's custom view,
     * which setTitleBar installs.
     */
    public static void setActivityTitle(AppCompatActivity activity, String title) {
        activity.setTitle(title);

        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            TextView tv = (TextView) ab.getCustomView().findViewById(R.id.tvActionBarTitle);
            tv.setText(activity.getTitle());
        }
    }

    /**
     * Reads loginName, fileDir and localDbVersion before anything is cleared. It then deletes
     * downloaded files, clears every preference and writes those three values back, so they are
     * the only entries that survive. This order matters: reading after clear() and commit() would
     * return only the defaults.
     */
    public static void logout(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref != null) {
            String loginName = pref.getString("loginName", "");

            String fileDir = pref.getString("fileDir", "");
            int localDbVersion = pref.getInt("localDbVersion", 0);

            //清空下载的文件
            clearFiles(context, pref);

            SharedPreferences.Editor editor = pref.edit();
            editor.clear();

            editor.putString("fileDir", fileDir);
            editor.putString("loginName", loginName);
            editor.putInt("localDbVersion", localDbVersion);
            editor.commit();
        }
    }

    /**
     * Parses the server JSON into an HttpResult. An empty or "null" response gives success false,
     * a null obj and an empty msg. Otherwise both "success" and "error_msg" must be present, or
     * JSONObject throws, and malformed JSON throws as well. msg starts with a CRLF, so it falls on
     * a new line when appended to other text.
     */
    public static HttpResult isSuccess(String response) throws Exception {
        HttpResult ret = new HttpResult();
        boolean success = false;
        JSONObject obj = null;
        String msg = "";
        if(!isEmpty(response)) {
            obj = new JSONObject(response);
            success = obj.getBoolean("success");
            msg = "\r\n" + obj.getString("error_msg");
        }

        ret.success = success;
        ret.obj = obj;
        ret.msg = msg;
        return ret;
    }

    /**
     * Builds a User from a server user-info object. userid, username, phone, sextype, birthday,
     * poscode, headiconurl, docid, areaid, groupid and memnum are required and throw when absent;
     * the remaining keys are read only if present. groupid 0 and 1 each get their own label, and
     * any other value gets the family-member label. parentUserId is stored as the user's userId.
     */
    public static User uiToUser(JSONObject ui, int parentUserId) throws Exception {
        int groupId = ui.getInt("groupid");
        String groupName = "";
        if (groupId == 0) {
            groupName = "医生";
        } else if (groupId == 1) {
            groupName = "居民";
        } else {
            groupName = "家庭成员";
        }

        User user = new User();
        user.setId(ui.getInt("userid"));
        user.setName(ui.getString("username"));
        user.setPhone(ui.getString("phone"));
        user.setSex(ui.getString("sextype"));
        user.setBirthday(ui.getString("birthday"));
        user.setCardNo(ui.getString("poscode"));
        user.setHeadIcon(ui.getString("headiconurl"));
        user.setUserId(parentUserId);
        user.setDoctorId(ui.getInt("docid"));
        user.setAreaId(ui.getInt("areaid"));
        user.setGroupId(groupId);
        user.setGroupName(groupName);
        user.setMemNum(ui.getInt("memnum"));

        String key = "yuchanqi";
        if(ui.has(key)) {
            user.setExpectDate(ui.getString(key)); //预产期
        }
        // The level defaults to the ordinary label. Only a yunfulevel of "3" or "2" maps to the
        // two risk labels; any other value, including an empty one, stays ordinary.
        String healthLevel = "普通";
        key = "yunfulevel";
        if(ui.has(key)) {
            String yunfulevel = ui.getString(key); //孕妇级别
            // An empty or "null" level is turned into "0" so that the comparisons below see a real
            // value.
            if(isEmpty(yunfulevel)) {
                yunfulevel = "0";
            }
            if (yunfulevel.equals("3")) {
                healthLevel = "高危";
            } else if (yunfulevel.equals("2")) {
                healthLevel = "中危";
            }
        }
        user.setHealthLevel(healthLevel);

        //短信通知
        key = "issendsms";
        if(ui.has(key)) {
            user.setNeedSms(ui.getInt(key));
        }

        //系统通知
        key = "issendsystip";
        if(ui.has(key)) {
            user.setNeedMsg(ui.getInt(key));
        }

        //每日步数目标
        key = "dailysteps";
        if(ui.has(key)) {
            user.setStepsGoal(ui.getInt(key));
        }

        //身高
        key = "uheight";
        if(ui.has(key)) {
            user.setHeight(ui.getInt(key));
        }

        //体重
        key = "uweight";
        if(ui.has(key)) {
            user.setWeight(ui.getInt(key));
        }

        // No device rental until the server's getlast reports one, so the rental check stays in force.
        user.setRemainTimes(0);
        user.setRemainDays(0);
        user.setExpireDate(""); //到期时间
        user.setDeviceState("");
        user.setDeviceSn("");
        user.setSync(0);
        return user;
    }

    /**
     * Keeps only the low 8 bits and pads to two upper-case digits, so 5 gives "05", 300 gives "2C"
     * and -1 gives "FF". withPrefix adds "0x" in front.
     */
    public static String intToHexString(int num, boolean withPrefix) {
        StringBuffer sb = new StringBuffer(2);
        if(withPrefix) {
            sb.append("0x");
        }
        String sTemp = Integer.toHexString(0xFF & num);
        if (sTemp.length() < 2) {
            sb.append(0);
        }
        sb.append(sTemp.toUpperCase());
        return sb.toString();
    }

    /**
     * Converts the first len bytes to upper-case hex with no separators; for example, the bytes
     * 0x0A and 0xFF with len 2 give "0AFF". len must not exceed the array length.
     */
    public static String bytesToHexString(byte[] bArray, int len) {
        StringBuffer sb = new StringBuffer(len);
        String sTemp;
        for (int i = 0; i < len; i++) {
            sTemp = intToHexString(bArray[i], false);
            sb.append(sTemp);
        }
        return sb.toString();
    }

    /**
     * Unlike the two-argument form, this writes lower-case digits, and a null or empty array gives
     * null rather than "".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Writes eight bits per byte, most significant first. It pads by prefixing zeros and keeping
     * the last eight characters, so 5 gives "00000101", or "10100000" with reverse. reverse flips
     * bits only within each byte; the byte order stays the same. A null or empty array gives null.
     */
    public static String bytesToBinString(byte[] src, boolean reverse) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }

        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;

            String bv = Integer.toBinaryString(v);
            bv = ("00000000" + bv);  //放在byte的高位
            bv = bv.substring(bv.length() - 8);
            if(reverse) {
                StringBuffer sBuffer = new StringBuffer(bv);
                bv = sBuffer.reverse().toString();
            }

            stringBuilder.append(bv);
        }

        return stringBuilder.toString();
    }

    /**
     * Reads two characters per byte. An odd trailing character is ignored, and any non-hex
     * character makes parseInt throw. Values above 7F wrap to negative bytes, so "FF" gives -1.
     * Spaces and "0x" prefixes must be removed first, for example with hexStringTrim.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            String s = hexString.substring(pos, pos+2);
            int bi = Integer.parseInt(s, 16);
            d[i] = (byte)bi;
        }
        return d;
    }

    /**
     * Reverses hexStringTrim for even-length input: "0AFF" becomes "0x0A 0xFF", with single spaces
     * between bytes and none at the ends. An odd last character is dropped.
     */
    public static String hexStringFill(String hexString) {
        StringBuilder sb = new StringBuilder();
        int length = hexString.length() / 2;
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            if(sb.length() > 0) {
                sb.append(" ");
            }
            sb.append("0x" + hexString.substring(pos, pos+2));
        }
        return sb.toString();
    }

    /**
     * Removes every lower-case "0x" and every space, so "0x0A 0xFF" becomes "0AFF"; an upper-case
     * "0X" is left in place.
     */
    public static String hexStringTrim(String hexString) {
        return hexString.replace("0x", "").replace(" ", "");
    }

    /**
     * Accepts spaced or prefixed hex, adds up the byte values, and formats the sum modulo 256 with
     * "0x". For example, "0x80 0x90" sums to 272 and gives "0x10". Null or empty input gives null.
     */
    public static String calcCheckSum(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexStringTrim(hexString).toUpperCase();
        int length = hexString.length() / 2;

        int val = 0;
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            String s = hexString.substring(pos, pos+2);
            int bi = Integer.parseInt(s, 16);
            val += bi;
        }
        String checkSum = intToHexString(val % 256, true);
        return checkSum;
    }

    /**
     * Maps a urine test key (matched in any case) and a level index to display text; where the
     * text has a line break, the number after it is shown on a second line. Any index past the
     * last listed one, and any negative index, falls into the final branch, so NIT with any
     * non-zero value reads as positive. An unknown key gives "".
     */
    public static String toUrineDesc(String key, int val) {
        String desc = "";
        String s = key.toUpperCase();
        if (s.equals("LEU")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else if(val == 1) {
                desc = "微量(+-)\r\n15";
            } else if(val == 2) {
                desc = "少量(+1)\r\n70";
            } else if(val == 3) {
                desc = "中量(+2)\r\n125";
            } else {
                desc = "大量(+3)\r\n500";
            }
        } else if (s.equals("NIT")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else {
                desc = "阳性(+)";
            }
        } else if (s.equals("UBG")) {
            if(val == 0) {
                desc = "正常(-)\r\n0.2/1";
            } else if(val == 1) {
                desc = "微量(+1)\r\n2";
            } else if(val == 2) {
                desc = "少量(+2)\r\n4";
            } else {
                desc = "大量(+3)\r\n8";
            }
        } else if (s.equals("PRO")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else if(val == 1) {
                desc = "微量(+-)";
            } else if(val == 2) {
                desc = "少量(+1)\r\n30";
            } else if(val == 3) {
                desc = "中量(+2)\r\n100";
            } else if(val == 4) {
                desc = "大量(+3)\r\n300";
            } else {
                desc = "超大量(+4)\r\n>2000";
            }
        } else if (s.equals("PH")) {
            if(val == 0) {
                desc = "5.0";
            } else if(val == 1) {
                desc = "6.0";
            } else if(val == 2) {
                desc = "6.5";
            } else if(val == 3) {
                desc = "7.0";
            } else if(val == 4) {
                desc = "7.5";
            } else if(val == 5) {
                desc = "8.0";
            } else {
                desc = "8.5";
            }
        } else if (s.equals("BLD")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else if(val == 1) {
                desc = "微量非溶血(+-)\r\n10";
            } else if(val == 2) {
                desc = "微量溶血(+-)\r\n10";
            } else if(val == 3) {
                desc = "少量(+1)\r\n25";
            } else if(val == 4) {
                desc = "中量(+2)\r\n80";
            } else {
                desc = "大量(+3)\r\n200";
            }
        } else if (s.equals("SG")) {
            if(val == 0) {
                desc = "1.000";
            } else if(val == 1) {
                desc = "1.005";
            } else if(val == 2) {
                desc = "1.010";
            } else if(val == 3) {
                desc = "1.015";
            } else if(val == 4) {
                desc = "1.020";
            } else if(val == 5) {
                desc = "1.025";
            } else {
                desc = "1.030";
            }
        } else if (s.equals("KET")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else if(val == 1) {
                desc = "微量(+-)\r\n5";
            } else if(val == 2) {
                desc = "少量(+1)\r\n15";
            } else if(val == 3) {
                desc = "中量(+2)\r\n40";
            } else if(val == 4) {
                desc = "大量(+3)\r\n80";
            } else {
                desc = "超大量(+4)\r\n160";
            }
        } else if (s.equals("BIL")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else if(val == 1) {
                desc = "少量(+1)\r\n1";
            } else if(val == 2) {
                desc = "中量(+2)\r\n3";
            } else {
                desc = "大量(+3)\r\n6";
            }
        } else if (s.equals("GLU")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else if(val == 1) {
                desc = "微量(+-)\r\n100";
            } else if(val == 2) {
                desc = "少量(+1)\r\n250";
            } else if(val == 3) {
                desc = "中量(+2)\r\n500";
            } else if(val == 4) {
                desc = "大量(+3)\r\n1000";
            } else {
                desc = "超大量(+4)\r\n>2000";
            }
        } else if (s.equals("VC")) {
            if(val == 0) {
                desc = "阴性(-)";
            } else if(val == 1) {
                desc = "微量(+-)\r\n0.6";
            } else if(val == 2) {
                desc = "少量(+1)\r\n1.4";
            } else if(val == 3) {
                desc = "中量(+2)\r\n2.8";
            } else {
                desc = "大量(+3)\r\n5.6";
            }
        }
        return desc;
    }

    /**
     * Colours level 0 green and every other level red, for every key.
     */
    public static void setUrineDesc(TextView tv, String key, int val) {
        String desc = Utils.toUrineDesc(key, val);
        tv.setText(desc);
        if(val == 0) {
            tv.setTextColor(Color.parseColor("#00AF00"));
        } else {
            tv.setTextColor(Color.parseColor("#FF0000"));
        }
    }

    /**
     * Returns true only when all eleven items are at level 0. Any positive level, PH and SG
     * included, makes it false.
     */
    public static boolean isUrineOk(Urine urine) {
        boolean ret = true;
        if(urine.getLeu() > 0 || urine.getNit() > 0 || urine.getUbg() > 0
            || urine.getPro() > 0 || urine.getPh() > 0 || urine.getBld() > 0
            || urine.getSg() > 0 || urine.getKet() > 0 || urine.getBil() > 0
            || urine.getGlu() > 0 || urine.getVc() > 0
                ) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns a new ArrayList in reverse order without changing the input; null or empty input
     * gives an empty list.
     */
    public static <T> List<T> reverseList(List<T> list) {
        List<T> ret = new ArrayList<T>();
        if(list != null && list.size() > 0) {
            for (int i = list.size()-1; i >= 0; i--) {
                ret.add(list.get(i));
            }
        } else {
            return ret;
        }
        return ret;
    }

    /**
     * Maps a band activity code to a label; any code not listed, including 0, gets the not-worn
     * label.
     */
    public static String bandActivityDesc(int type) {
        String ret;
        switch(type)
        {
            case 1: ret = "充电";break;
            case 10: ret = "没动";break;
            case 11: ret = "行走";break;
            case 12: ret = "跑步";break;
            case 21: ret = "浅睡";break;
            case 22: ret = "深睡";break;

            default: ret = "没带";break;
        }
        return ret;
    }

    /**
     * 转换单位
     */
    public static String convertUnit(int value, int factor, String format, String unitMin, String unitMax) {
        DecimalFormat df = new DecimalFormat(format);
        // Below factor, the raw value gets the small unit. At or above it, the value is divided by
        // factor and formatted with the large unit, so 999 gives "999米" and 1500 gives "1.5公里"
        // with "####0.0". DecimalFormat rounds half-even, so 1250 gives "1.2".
        return value < factor ? value + unitMin : df.format((double) value / factor) + unitMax;
    }

    /**
     * 转换距离单位： 米转为公里
     * @param value
     * @return
     */
    public static String convertDistances(int value) {
        return convertUnit(value, 1000, "####0.0", "米", "公里");
    }

    /**
     * 转换卡路里单位：卡转为千卡
     * @param value
     * @return
     */
    public static String convertCalories(int value) {
        return convertUnit(value, 1000, "####0.0", "卡", "千卡");
    }

    /**
     * 格式化分钟： 15->15分钟 60->1小时 65->1时5分  120->2小时
     * @param minutes
     * @return
     */
    public static String toHourAndMinute(int minutes) {
        // With zero input, h is 0 and the result is "0分钟". Whole hours use the hours label; mixed
        // values use the short hour and minute markers.
        int h = minutes / 60;
        int m = minutes % 60;
        String ret;
        if (h > 0) {
            ret = String.valueOf(h);
            if (m > 0) {
                ret += "时" + m + "分";
            } else {
                ret += "小时";
            }
        } else {
            ret = m + "分钟";
        }
        return ret;
    }

    /**
     * 毫秒转为：01:05
     * @param milliseconds
     * @return
     */
    public static String toMinuteAndSecond(long milliseconds) {
        // 65000 gives "01:05". Minutes are not wrapped into hours, so 3725000 gives "62:05".
        int s = (int) (milliseconds / 1000.0F);
        int m = s / 60;
        s = s % 60;
        // Both parts are zero-padded to at least two digits, but a minute count of 100 or more
        // prints all its digits.
        return String.format("%02d", m) + ":" + String.format("%02d", s);
    }

    /**
     * 获取时间的小时和分
     * @param time
     * @return
     */
    public static String getHourAndMinute(String time) {
        // Takes the five characters from index 11, which is the HH:mm part when the string has a
        // 10-character date and a separator first. Input shorter than 19 characters, or empty,
        // gives "00:00".
        String ret = "00:00";
        if(!isEmpty(time) && time.length() >= 19) {
            ret = time.substring(11, 11+5);
        }
        return ret;
    }

    /**
     * 获取当前用户的每日行走步数目标
     */
    public static int getUserStepsGoal(User user) {
        // A stored goal of zero or less falls back to 8000 steps.
        int goal = user.getStepsGoal();
        if(goal <= 0) {
            goal = 8000;
        }
        return goal;
    }

    /**
     * 获取当前用户的身高
     */
    public static int getUserHeight(User user) {
        // A height of zero or less is replaced by a sex-based default of 170 or 160. getSex must
        // not return null.
        int height = user.getHeight();
        if(height <= 0) {
            if(user.getSex().equals("男")) {
                height = 170;
            } else {
                height = 160;
            }
        }
        return height;
    }

    /**
     * 获取当前用户的体重
     */
    public static int getUserWeight(User user) {
        // A weight of zero or less is replaced by a sex-based default of 65 or 55. getSex must not
        // return null.
        int weight = user.getWeight();
        if(weight <= 0) {
            if(user.getSex().equals("男")) {
                weight = 65;
            } else {
                weight = 55;
            }
        }
        return weight;
    }

    /**
     * 计算BMI值
     * @param weight 体重（kg） * 10
     * @param height 身高（cm）
     * @return
     */
    public static int calcUserBmi(int weight, int height) {
        // Returns BMI times ten as an int. For example, weight 650 and height 170 give w 65.0 and
        // h 1.7; 65 / 2.89 ≈ 22.49, times ten ≈ 224.9, which rounds to 225.
        double h = (double)height / 100; //转换为米
        double w = (double)weight / 10;
        double b10 = (w / (h * h)) * 10; //BMI值 * 10
        int bmi = (int)Math.round(b10); //四舍五入
        return bmi;
    }

    /**
     * The thresholds are BMI times ten, matching calcUserBmi: below 185 is level 0, 185 to 239 is
     * 1, 240 to 279 is 2, and 280 and above is 3. For example, 225 gives 1.
     */
    public static int getBmiLevel(int bmi) {
        int result = 0;
        if(bmi < 185) {
            result = 0;
        } else if(bmi < 240) {
            result = 1; //正常
        } else if(bmi < 280) {
            result = 2; //超重
        } else {
            result = 3; //肥胖
        }
        return result;
    }

    /**
     * BMI->文字描述
     * @param bmi
     * @return
     */
    public static String getBmiLevelDesc(int bmi) {
        // Uses the same boundaries as getBmiLevel, so the two methods must be changed together to
        // stay consistent.
        String resultDesc = "";
        if(bmi < 185) {
            resultDesc = "偏瘦";
        } else if(bmi < 240) {
            resultDesc = "标准";
        } else if(bmi < 280) {
            resultDesc = "偏胖";
        } else {
            resultDesc = "肥胖";
        }
        return resultDesc;
    }

    /**
     * 大端转小段(2个字节)
     */
    public static short BigEndian2LittleEndian16(short x){
        // Swaps the two bytes, so 0x1234 becomes 0x3412. The mask after >> 8 removes the sign bits
        // that a negative short brings in.
        return (short)(((x & 0xff) << 8) | ((x >> 8) & 0xff));
    }

    /**
     * 大端转小段(4个字节)
     */
    public static int BigEndian2LittleEndian32(int x){
        // Reverses all four bytes, so 0x12345678 becomes 0x78563412. The final mask removes sign
        // extension from >> 24.
        return (x & 0xff)<<24 | ((x>>8) & 0xff)<<16 | ((x>>16) & 0xff)<<8 | (x>>24) & 0xff;
    }
    
    /**
     * Returns Const.FILE_DIR as a File, creating it and any missing parents first. The result of
     * mkdirs is not checked.
     */
    public static File getRecordFilePath(){
        File path = new File(Const.FILE_DIR);
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * 从字符串构造胎心记录
     */
    public static Fetal makeFetal(int userId, int recordId, String fhrStr, String tocoStr, String fmStr, String beginTimeStr,
            String doctor, String hospital, String score, String advice, String adviceTimeStr, String audio) {
        // Builds a Fetal record from server strings. fhr and toco are parallel comma-separated
        // integer samples; each pair adds 250 ms to the duration, and both averages use integer
        // division. For example, fhr "140,142,150" with toco "10,20,30" gives duration 750, fhrAvg
        // 144 and tocoAvg 20. fm contributes only its entry count. The end time is the begin time
        // plus the duration.
        Fetal fetal = new Fetal();
        fetal.setId(0);
        fetal.setSync(2);
        fetal.setRecordId(recordId);
        fetal.setUserId(userId);
        fetal.setDeviceId(1);
        fetal.setDesc("");
        fetal.setAdvice(advice);
        fetal.setAdviceTime(adviceTimeStr);

        fetal.setBeginTime(beginTimeStr);

        int duration = 0; //毫秒
        int fhrAvg = 0;
        int tocoAvg = 0;
        int fmCnt = 0;

        if(!Utils.isEmpty(fhrStr) && !Utils.isEmpty(tocoStr)) {
            //计算FHR平均值
            String[] fhrVals = fhrStr.split(",");
            String[] tocoVals = tocoStr.split(",");
            // Averages and duration are computed only when both lists have the same non-zero
            // length; otherwise they stay 0, while the raw strings are still stored. A non-integer
            // entry makes parseInt throw out of this method.
            if(fhrVals != null && tocoVals != null && fhrVals.length > 0 && fhrVals.length == tocoVals.length) {
                int fhrTotal = 0;
                int tocoTotal = 0;
                for (int i = 0; i < fhrVals.length; i++) {
                    int fhrVal = Integer.parseInt(fhrVals[i]);
                    int tocoVal = Integer.parseInt(tocoVals[i]);
                    fhrTotal += fhrVal;
                    tocoTotal += tocoVal;

                    // Each fhr/toco sample pair adds 250 ms to the duration.
                    duration += 250;
                }
                fhrAvg = fhrTotal / fhrVals.length;
                tocoAvg = tocoTotal / tocoVals.length;
            }
        }
        if(!Utils.isEmpty(fmStr)) {
            String[] fmVals = fmStr.split(",");
            if(fmVals != null) {
                // String.split drops trailing empty strings, so "3,5," counts 2 entries. Only the
                // number of entries is used, not their values.
                fmCnt = fmVals.length;
            }
        }

        fetal.setDuration(duration);
        fetal.setAudio(audio);

        fetal.setFhr(fhrStr);
        fetal.setFhrAvg(fhrAvg);

        fetal.setToco(tocoStr);
        fetal.setTocoAvg(tocoAvg);

        fetal.setFm(fmStr);
        fetal.setFmCnt(fmCnt);

        // The end time comes from the begin string, parsed and formatted again with the same
        // DATETIME_FORMAT, so both fields share one layout.
        Date beginTime = Utils.toDateTime(beginTimeStr);
        Date endTime = Utils.addMilliseconds(beginTime, duration);
        String endTimeStr = Utils.formatDateTime(endTime);
        fetal.setEndTime(endTimeStr);

        fetal.setDoctor(doctor);
        fetal.setHospital(hospital);
        // The score goes into desc, overwriting the empty description set earlier.
        fetal.setDesc(score);

        return fetal;
    }

    /**
     * 计算剩余天数
     * @param dateStr
     * @return
     */
    public static int calcRemainDays(String dateStr) {
        // Counts whole days from now until the midnight that dateStr parses to, truncating toward
        // zero and clamping past dates to 0, so a date 2.5 days ahead gives 2. An empty value is
        // replaced by a start-of-1970 date string, which lies in the past and so gives 0.
        String s = Utils.isEmpty(dateStr) ? "1970-01-01" : dateStr;
        Date now = Utils.Now();
        Date date = Utils.toDate(s);
        // The divisor 1000 * 3600 * 24 is 86,400,000, which fits in an int. The subtraction is
        // done in long before the cast.
        int remainDays = (int) ((date.getTime() - now.getTime()) / (1000 * 3600 * 24));
        if (remainDays < 0) {
            remainDays = 0;
        }
        return remainDays;
    }
}
