/*
 * Runs the app's main screen: a five-tab bottom bar (messages, fetal heart measurement, vital
 * signs, a reading web page, personal centre), where each tab shows either a logged-in panel or a
 * login prompt depending on whether userId is positive. Choosing a tab highlights it, swaps the
 * visible panel and starts that tab's loading, which is usually a server download followed by a
 * redraw from the local database. The Bluetooth connection and the vital-sign sync are both chains
 * of numbered messages handled by msgTool, with each step sending the code for the next one. Login
 * state lives in userId, user, doctor, fetal and expired, which are filled from preferences and
 * the database and cleared on logout. The sync chain shares currTable, currUploadIndex,
 * needUploadIds and syncing, and resetHealthSync returns them to their start values.
 */
package com.jalribex.bxt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.bxt.chart.ChartActivity;
import com.jalribex.bxt.chart.EcgListActivity;
import com.jalribex.bxt.chart.RecordActivity;
import com.jalribex.bxt.chart.RecordFhrActivity;
import com.jalribex.bxt.chart.RecordFhrAdviceActivity;
import com.jalribex.bxt.chart.RecordLastActivity;
import com.jalribex.bxt.chart.RecordList2Activity;
import com.jalribex.bxt.entity.Device;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.LastData;
import com.jalribex.bxt.entity.Msg;
import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.luckcome.FhrProtocol;
import com.jalribex.bxt.measure.MeasureFhrActivity;
import com.jalribex.bxt.measure.MeasureStartDeviceActivity;
import com.jalribex.bxt.util.BleActionListener;
import com.jalribex.bxt.util.BleDisconnectListener;
import com.jalribex.bxt.util.BltBindListener;
import com.jalribex.bxt.util.BltTool;
import com.jalribex.bxt.util.BltTools;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpResult;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.ImageLoader;
import com.jalribex.bxt.util.MD5;
import com.jalribex.bxt.util.MsgListener;
import com.jalribex.bxt.util.MsgTool;
import com.jalribex.bxt.util.ProgListener;
import com.jalribex.bxt.util.ProgTool;
import com.jalribex.bxt.util.SqlUtils;
import com.jalribex.bxt.util.Utils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All clickable views register this activity as their listener, so onClick sends every tap through
 * one switch on the view id; a new button must be added to that switch as well as given a listener
 * in onCreate.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQ_LOGIN = 1;//登录请求ID
    /**
     * REQ_UPLOAD is shared by the measurement screen, the history list and the record detail
     * screen; a RESULT_OK from any of them reloads the measurement panel and the measurement
     * count.
     */
    private static final int REQ_UPLOAD = 9001;//上传请求ID
    private static final int REQ_MEASURE_HEALTH = 9009;//测量请求ID
    private static final int REQ_USER_EDIT = 9010;//个人资料请求ID
    /**
     * Message codes for the vital-sign sync chain, handled in msgTool: LAST fetches the latest
     * readings, DOWNLOAD walks the tables one at a time, UPLOAD sends each unsynced record, and
     * ERROR stops the chain through resetHealthSync.
     */
    private static final int SYNC_HEALTH_LAST = 11;
    private static final int SYNC_HEALTH_UPLOAD = 12;
    private static final int SYNC_HEALTH_DOWNLOAD = 13;
    private static final int SYNC_HEALTH_ERROR = 14;
    private static final String deviceDesc = "胎心监护仪";
    private static final String prefKeyRss = "rssUrl";
    private static final String webUrlRss = "http://news.example/wapnews.html";
    private static String TAG = "MainActivity";//当前类名称TAG
    /**
     * These three arrays are parallel and are indexed by currTable: index 0 pairs table "Glu" with
     * type id "2" and progress label 血糖. They must keep the same length and order, because both
     * sync phases treat index length - 1 (3) as the last table.
     */
    private final String[] typeIds = {"2", "1", "3", "4"};
    private final String[] tblNames = {"Glu", "Nib", "Activity", "Scale"};
    private final String[] tipNames = {"血糖", "血压", "运动", "体重"};
    /**
     * 用户ID
     */
    private int userId;
    /**
     * 设备ID
     */
    private int deviceId;
    /**
     * 医生ID
     */
    private int doctorId;
    /**
     * 配置
     */
    private SharedPreferences pref;
    /**
     * 编辑器
     */
    private SharedPreferences.Editor editor;
    /**
     * 用户信息
     */
    private User user = null;
    /**
     * 医生信息
     */
    private User doctor = null;
    /**
     * 监测数据
     */
    private Fetal fetal = null;
    /**
     * 蓝牙操作类
     */
    private BltTools bltTools;
    /**
     * 进度提示
     */
    private ProgTool progTool;
    /**
     * 当前下载表索引
     *
     * @see #typeIds
     */
    private int currTable = -1;
    /**
     * 需要上传的记录ID
     */
    private List<Integer> needUploadIds = new ArrayList<>();
    /**
     * 当前上传表索引
     */
    private int currUploadIndex = -1;
    /**
     * 是否同步中
     */
    private boolean syncing = false;
    /**
     * 底部导航栏
     */
    private ViewGroup divNavBar;
    /**
     * 导航栏（信息）
     */
    private ViewGroup divNavItemMsg;
    /**
     * 导航栏（信息）
     */
    private ImageView imgNavItemMsg;
    /**
     * 导航栏（信息）
     */
    private ImageView imgNavItemMsg2;
    /**
     * 导航栏（信息）
     */
    private TextView tvNavItemMsg;
    /**
     * 导航栏（测量）
     */
    private ViewGroup divNavItemMeasure;
    /**
     * 导航栏（测量）
     */
    private ImageView imgNavItemMeasure;
    /**
     * 导航栏（测量）
     */
    private ImageView imgNavItemMeasure2;
    /**
     * 导航栏（测量）
     */
    private TextView tvNavItemMeasure;
    /**
     * 导航栏（健康）
     */
    private ViewGroup divNavItemHealth;
    /**
     * 导航栏（健康）
     */
    private ImageView imgNavItemHealth;
    /**
     * 导航栏（健康）
     */
    private ImageView imgNavItemHealth2;
    /**
     * 导航栏（健康）
     */
    private TextView tvNavItemHealth;
    /**
     * 导航栏（阅读）
     */
    private ViewGroup divNavItemRss;
    /**
     * 导航栏（阅读）
     */
    private ImageView imgNavItemRss;
    /**
     * 导航栏（阅读）
     */
    private ImageView imgNavItemRss2;
    /**
     *导航栏（阅读）
     */
    private TextView tvNavItemRss;
    /**
     * 导航栏（我）
     */
    private ViewGroup divNavItemMe;
    /**
     * 导航栏（我）
     */
    private ImageView imgNavItemMe;
    /**
     * 导航栏（我）
     */
    private ImageView imgNavItemMe2;
    /**
     * 导航栏（我）
     */
    private TextView tvNavItemMe;
    /**
     * 信息提示遮罩图
     */
    private ImageView imgMsgMaskTips;
    /**
     * 登录状态的View
     */
    private Hashtable<Integer, ViewGroup> viewGroups = new Hashtable<>();
    /**
     * 导航未登录绑定
     */
    private Hashtable<Integer, Integer> notLoginBinds = new Hashtable<>();
    /**
     * 导航已登录绑定
     */
    private Hashtable<Integer, Integer> hasLoginBinds = new Hashtable<>();
    /**
     * 消息列表视图
     */
    private ListView lvMsgList;
    /**
     * 消息发送文本框
     */
    private TextView tvMsgContent;
    /**
     * 消息发送按钮
     */
    private Button btnMsgSend;
    /**
     * 登录按钮
     */
    private Button btnDoLogin;
    /**
     * 登录按钮
     */
    private Button btnDoLogin0;
    /**
     * 登录按钮
     */
    private Button btnDoLogin1;
    /**
     * 按钮(注销)
     */
    private Button btnLogout;
    /**
     * 消息列表初始高度
     */
    private int lvMsgListHeight = 0;
    /**
     * 是否已过期
     */
    private boolean expired = true;
    /**
     * Created in loadUser only when the user record is found, using the doctor's and the user's
     * head icons; loadMessage fills it and onDestroy clears it.
     */
    private MessageAdapter msgAdapter = null;
    /**
     * 无测量数据信息
     */
    private ViewGroup divStatusNoData;
    /**
     * 有测量数据信息
     */
    private ViewGroup divStatusHasData;
    /**
     * 已过期信息
     */
    private ViewGroup divStatusExpire;
    /**
     * 用户名称
     */
    private TextView tvUserName;
    /**
     * 图片加载器
     */
    private ImageLoader imageLoader = null;
    /**
     * 测量按钮(历史)
     */
    private ViewGroup divDataHistory;
    /**
     * 是否正在关闭
     */
    private boolean closing = false;
    /**
     * 信息列表
     */
    private List<Msg> msgItems;
    /**
     * 报告状态
     */
    private TextView tvReportStatus;
    /**
     * 孕周
     */
    private TextView tvUserPeriod;
    /**
     * 末次监测数据
     */
    private ViewGroup divLastData;
    /**
     * 测量孕周
     */
    private TextView tvMeasurePeriod;
    /**
     * 测量时长
     */
    private TextView tvMeasureDuration;
    /**
     * 按钮（上传）
     */
    private Button btnDataUpload;
    /**
     * 测量状态
     */
    private TextView tvDataStatus;
    /**
     *建议
     */
    private ViewGroup divAdviceInfo;
    /**
     * 医院
     */
    private TextView tvHospital;
    /**
     * 医生
     */
    private TextView tvDoctor;
    /**
     * 建议时间
     */
    private TextView tvAdviceTime;
    /**
     * 建议
     */
    private TextView tvAdvice;
    /**
     * 平均胎心率
     */
    private TextView tvFhrAvg;
    /**
     * 测量时间
     */
    private TextView tvEndTime;
    /**
     * 蓝牙状态
     */
    private TextView tvBluetoothStatus;
    /**
     * 蓝牙描述
     */
    private TextView tvBluetoothTips;
    /**
     * 按钮（打开蓝牙）
     */
    private Button btnOpenBluetooth;
    /**
     * 按钮（连接设备）
     */
    private Button btnConnectDevice;
    /**
     * 按钮（体征监测）
     */
    private Button btnMeasureHealth;
    /**
     * 健康状态
     */
    private ViewGroup divHealthStatus;
    /**
     * 健康状态图
     */
    private ImageView imgHealthStatus;
    /**
     * 数值
     */
    private TextView tvHealthStatusVal;
    /**
     * 末次体征数据
     */
    private ViewGroup divLastDataHealth;
    /**
     * 末次体征图片
     */
    private ImageView imgLastData;
    /**
     * 体检项标题
     */
    private ViewGroup divLastDataTips;
    /**
     * 体检项标签（血压）
     */
    private TextView tvLastDataLbl;
    /**
     * 体检项标签（血压值）
     */
    private TextView tvLastDataVal;
    /**
     * 体检项单位
     */
    private TextView tvLastDataUnit;
    /**
     * 无体征数据图片
     */
    private ImageView imgLastDataNone;
    /**
     * 体检项测量时间
     */
    private TextView tvLastDataDate;
    /**
     * 末次体征类型
     */
    private String lastDataType = "";
    /**
     * 按钮（体征记录）
     */
    private Button btnHealthRecord;
    /**
     * 体征累计提示
     */
    private TextView tvHealthRecordTips;
    /**
     * 订阅
     */
    private WebView webViewRss;
    /**
     * 订阅加载进度条
     */
    private ProgressBar progBarRss;
    /**
     * 个人
     */
    private TextView tvAccountMore;
    /**
     * 头像
     */
    private ImageView imgUserHeadIcon;
    /**
     * 剩余次数
     */
    private TextView tvAccountRemainTimes;
    /**
     * 剩余天数
     */
    private TextView tvAccountRemainDays;
    /**
     * 到期日
     */
    private TextView tvAccountExpirationDate;
    /**
     * 按钮（历史）
     */
    private ViewGroup divMenuHistory;
    /**
     * 累计测量
     */
    private TextView tvMeasureTimes;
    /**
     * 按钮（设备）
     */
    private ViewGroup divMenuDeviceState;
    /**
     * 设备状态
     */
    private TextView tvDeviceState;
    /**
     * 按钮（序列号）
     */
    private ViewGroup divMenuDeviceSn;
    /**
     *设备号
     */
    private TextView tvDeviceSn;
    /**
     * Personal-centre menu rows; onCreate gives each one this activity as click listener, and
     * onClick sends each to its show method.
     */
    private ViewGroup divMenuUserProfile;
    private ViewGroup divMenuHealthFile;
    private ViewGroup divMenuFamily;
    private ViewGroup divMenuFaq;
    private ViewGroup divMenuFeedback;
    private ViewGroup divMenuAbout;

    /**
     * Clears in-memory login state so that selectNavItem falls back to the not-logged-in panels.
     * Setting expired back to true keeps the connect button disabled in checkBluetooth until
     * loadMeasureInfo confirms the account again. Preferences are not touched here, so doLogout
     * calls Utils.logout first.
     */
    private void resetVals() {
        userId = 0;
        deviceId = 0;
        doctorId = 0;
        user = null;
        doctor = null;
        fetal = null;
        expired = true;
        if (msgItems != null) {
            msgItems.clear();
        }
    }

    /**
     * Compares the schema version stored in preferences with Const.LOCAL_DB_VERSION. The default
     * of 0 means a first run also counts as a mismatch. On a mismatch it logs out, calls
     * DbHelper.getUserId and then stores the new version, so this branch runs only once for each
     * version change.
     */
    private void checkLocalDB() {
        int dbVer = pref.getInt("localDbVersion", 0);
        if (dbVer != Const.LOCAL_DB_VERSION) {
            Utils.logout(this);
            DbHelper.getUserId(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("localDbVersion", Const.LOCAL_DB_VERSION);
            editor.commit();
        }
    }

    /**
     * When a welcome screen is needed, the activity hands over to it and finishes without loading
     * a layout, so every view field stays null; onStart, onDestroy and checkBluetooth guard
     * against that. Otherwise the order matters: pref must exist before checkLocalDB and loadUser,
     * the views before the listeners and setMsgLayout, and imageLoader before any tab loads
     * images.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (ActivityCollector.NEED_WELCOME) {
                Intent intentWelcome = new Intent(this, WelcomeActivity.class);
                startActivity(intentWelcome);
                finish();
            } else {
                //加载布局
                setContentView(R.layout.activity_main);

                Utils.setTitleBar(this);

                pref = PreferenceManager.getDefaultSharedPreferences(this);
                Utils.setFileDir(this, pref);
                checkLocalDB();

                //导航与视图绑定
                notLoginBinds.put(R.id.divNavItemMsg, R.id.divNotLogin0);
                // Maps each nav item to the panel it shows. Logged out, the message and "me" tabs
                // share the same login prompt divNotLogin0. The reading tab maps to divRss in both
                // tables because it needs no account.
                notLoginBinds.put(R.id.divNavItemMeasure, R.id.divNotLogin);
                notLoginBinds.put(R.id.divNavItemHealth, R.id.divNotLogin1);
                notLoginBinds.put(R.id.divNavItemRss, R.id.divRss);
                notLoginBinds.put(R.id.divNavItemMe, R.id.divNotLogin0);

                hasLoginBinds.put(R.id.divNavItemMsg, R.id.divMsg);
                hasLoginBinds.put(R.id.divNavItemMeasure, R.id.divMeasure);
                hasLoginBinds.put(R.id.divNavItemHealth, R.id.divHealth);
                hasLoginBinds.put(R.id.divNavItemRss, R.id.divRss);
                hasLoginBinds.put(R.id.divNavItemMe, R.id.divConfig);

                // Only panels listed in viewGroups take part in switching; selectNavItem shows the
                // one whose id matches the bound panel and hides all the others. A new panel must
                // be registered here and in both bind tables.
                viewGroups.put(R.id.divNotLogin, (ViewGroup) findViewById(R.id.divNotLogin));
                viewGroups.put(R.id.divNotLogin0, (ViewGroup) findViewById(R.id.divNotLogin0));
                viewGroups.put(R.id.divNotLogin1, (ViewGroup) findViewById(R.id.divNotLogin1));


                viewGroups.put(R.id.divMsg, (ViewGroup) findViewById(R.id.divMsg));
                viewGroups.put(R.id.divMeasure, (ViewGroup) findViewById(R.id.divMeasure));
                viewGroups.put(R.id.divHealth, (ViewGroup) findViewById(R.id.divHealth));
                viewGroups.put(R.id.divRss, (ViewGroup) findViewById(R.id.divRss));
                viewGroups.put(R.id.divConfig, (ViewGroup) findViewById(R.id.divConfig));
                //遮罩
                imgMsgMaskTips = (ImageView) findViewById(R.id.imgMsgMaskTips);

                //获取节点
                //获取导航栏
                divNavBar = (ViewGroup) findViewById(R.id.divNavBar);
                divNavItemMsg = (ViewGroup) findViewById(R.id.divNavItemMsg);
                imgNavItemMsg = (ImageView) findViewById(R.id.imgNavItemMsg);
                imgNavItemMsg2 = (ImageView) findViewById(R.id.imgNavItemMsg2);
                tvNavItemMsg = (TextView) findViewById(R.id.tvNavItemMsg);
                divNavItemMeasure = (ViewGroup) findViewById(R.id.divNavItemMeasure);
                imgNavItemMeasure = (ImageView) findViewById(R.id.imgNavItemMeasure);
                imgNavItemMeasure2 = (ImageView) findViewById(R.id.imgNavItemMeasure2);
                tvNavItemMeasure = (TextView) findViewById(R.id.tvNavItemMeasure);
                divNavItemHealth = (ViewGroup) findViewById(R.id.divNavItemHealth);
                imgNavItemHealth = (ImageView) findViewById(R.id.imgNavItemHealth);
                imgNavItemHealth2 = (ImageView) findViewById(R.id.imgNavItemHealth2);
                tvNavItemHealth = (TextView) findViewById(R.id.tvNavItemHealth);
                divNavItemRss = (ViewGroup) findViewById(R.id.divNavItemRss);
                imgNavItemRss = (ImageView) findViewById(R.id.imgNavItemRss);
                imgNavItemRss2 = (ImageView) findViewById(R.id.imgNavItemRss2);
                tvNavItemRss = (TextView) findViewById(R.id.tvNavItemRss);
                divNavItemMe = (ViewGroup) findViewById(R.id.divNavItemMe);
                imgNavItemMe = (ImageView) findViewById(R.id.imgNavItemMe);
                imgNavItemMe2 = (ImageView) findViewById(R.id.imgNavItemMe2);
                tvNavItemMe = (TextView) findViewById(R.id.tvNavItemMe);

                btnDoLogin = (Button) findViewById(R.id.btnDoLogin);
                btnDoLogin0 = (Button) findViewById(R.id.btnDoLogin0);
                btnDoLogin1 = (Button) findViewById(R.id.btnDoLogin1);

                //信息列表
                lvMsgList = (ListView) findViewById(R.id.lvMsgList);
                tvMsgContent = (TextView) findViewById(R.id.tvMsgContent);
                btnMsgSend = (Button) findViewById(R.id.btnMsgSend);
                //状态
                divStatusNoData = (ViewGroup) findViewById(R.id.divStatusNoData);
                divStatusHasData = (ViewGroup) findViewById(R.id.divStatusHasData);
                divStatusExpire = (ViewGroup) findViewById(R.id.divStatusExpire);
                tvUserName = (TextView) findViewById(R.id.tvUserName);
                divDataHistory = (ViewGroup) findViewById(R.id.divDataHistory);
                tvReportStatus = (TextView) findViewById(R.id.tvReportStatus);
                tvUserPeriod = (TextView) findViewById(R.id.tvUserPeriod);
                divLastData = (ViewGroup) findViewById(R.id.divLastData);
                tvMeasurePeriod = (TextView) findViewById(R.id.tvMeasurePeriod);
                tvMeasureDuration = (TextView) findViewById(R.id.tvMeasureDuration);
                btnDataUpload = (Button) findViewById(R.id.btnDataUpload);
                tvDataStatus = (TextView) findViewById(R.id.tvDataStatus);

                divAdviceInfo = (ViewGroup) findViewById(R.id.divAdviceInfo);
                tvHospital = (TextView) findViewById(R.id.tvHospital);
                tvDoctor = (TextView) findViewById(R.id.tvDoctor);
                tvAdviceTime = (TextView) findViewById(R.id.tvAdviceTime);
                tvAdvice = (TextView) findViewById(R.id.tvAdvice);
                tvFhrAvg = (TextView) findViewById(R.id.tvFhrAvg);
                tvEndTime = (TextView) findViewById(R.id.tvEndTime);

                tvBluetoothStatus = (TextView) findViewById(R.id.tvBluetoothStatus);
                tvBluetoothTips = (TextView) findViewById(R.id.tvBluetoothTips);

                btnOpenBluetooth = (Button) findViewById(R.id.btnOpenBluetooth);
                btnConnectDevice = (Button) findViewById(R.id.btnConnectDevice);
                btnMeasureHealth = (Button) findViewById(R.id.btnMeasureHealth);
                divHealthStatus = (ViewGroup) findViewById(R.id.divHealthStatus);
                imgHealthStatus = (ImageView) findViewById(R.id.imgHealthStatus);
                tvHealthStatusVal = (TextView) findViewById(R.id.tvHealthStatusVal);
                divLastDataHealth = (ViewGroup) findViewById(R.id.divLastDataHealth);
                imgLastData = (ImageView) findViewById(R.id.imgLastData);
                divLastDataTips = (ViewGroup) findViewById(R.id.divLastDataTips);
                tvLastDataLbl = (TextView) findViewById(R.id.tvLastDataLbl);
                tvLastDataVal = (TextView) findViewById(R.id.tvLastDataVal);
                tvLastDataUnit = (TextView) findViewById(R.id.tvLastDataUnit);
                imgLastDataNone = (ImageView) findViewById(R.id.imgLastDataNone);
                tvLastDataDate = (TextView) findViewById(R.id.tvLastDataDate);
                btnHealthRecord = (Button) findViewById(R.id.btnHealthRecord);
                tvHealthRecordTips = (TextView) findViewById(R.id.tvHealthRecordTips);


                webViewRss = (WebView) findViewById(R.id.webViewRss);
                progBarRss = (ProgressBar) findViewById(R.id.progBarRss);
                tvAccountMore = (TextView) findViewById(R.id.tvAccountMore);
                imgUserHeadIcon = (ImageView) findViewById(R.id.imgUserHeadIcon);
                tvAccountRemainTimes = (TextView) findViewById(R.id.tvAccountRemainTimes);
                tvAccountRemainDays = (TextView) findViewById(R.id.tvAccountRemainDays);
                tvAccountExpirationDate = (TextView) findViewById(R.id.tvAccountExpirationDate);
                divMenuHistory = (ViewGroup) findViewById(R.id.divMenuHistory);
                tvMeasureTimes = (TextView) findViewById(R.id.tvMeasureTimes);
                divMenuDeviceState = (ViewGroup) findViewById(R.id.divMenuDeviceState);
                tvDeviceState = (TextView) findViewById(R.id.tvDeviceState);
                divMenuDeviceSn = (ViewGroup) findViewById(R.id.divMenuDeviceSn);
                tvDeviceSn = (TextView) findViewById(R.id.tvDeviceSn);
                divMenuUserProfile = (ViewGroup) findViewById(R.id.divMenuUserProfile);
                divMenuHealthFile = (ViewGroup) findViewById(R.id.divMenuHealthFile);
                divMenuFamily = (ViewGroup) findViewById(R.id.divMenuFamily);
                divMenuFaq = (ViewGroup) findViewById(R.id.divMenuFaq);
                divMenuFeedback = (ViewGroup) findViewById(R.id.divMenuFeedback);
                divMenuAbout = (ViewGroup) findViewById(R.id.divMenuAbout);
                btnLogout = (Button) findViewById(R.id.btnLogout);

                //绑定事件
                divNavItemMsg.setOnClickListener(this);
                divNavItemMeasure.setOnClickListener(this);
                divNavItemHealth.setOnClickListener(this);
                divNavItemRss.setOnClickListener(this);
                divNavItemMe.setOnClickListener(this);

                btnDoLogin.setOnClickListener(this);
                btnDoLogin0.setOnClickListener(this);
                btnDoLogin1.setOnClickListener(this);

                btnMsgSend.setOnClickListener(this);
                divDataHistory.setOnClickListener(this);

                btnDataUpload.setOnClickListener(this);
                divLastData.setOnClickListener(this);
                divAdviceInfo.setOnClickListener(this);

                btnOpenBluetooth.setOnClickListener(this);
                btnConnectDevice.setOnClickListener(this);
                btnMeasureHealth.setOnClickListener(this);
                divHealthStatus.setOnClickListener(this);
                divLastDataHealth.setOnClickListener(this);
                btnHealthRecord.setOnClickListener(this);

                tvAccountMore.setOnClickListener(this);
                divMenuHistory.setOnClickListener(this);
                divMenuDeviceState.setOnClickListener(this);
                divMenuDeviceSn.setOnClickListener(this);
                divMenuUserProfile.setOnClickListener(this);
                divMenuHealthFile.setOnClickListener(this);
                divMenuFamily.setOnClickListener(this);
                divMenuFaq.setOnClickListener(this);
                divMenuFeedback.setOnClickListener(this);
                divMenuAbout.setOnClickListener(this);

                btnLogout.setOnClickListener(this);

                imgMsgMaskTips.setOnClickListener(this);

                // Needs lvMsgList and divNavBar to be assigned already, because the layout
                // listener reads both on every layout pass.
                setMsgLayout();

                imageLoader = new ImageLoader(this, 0, 0, false);

                initWebViewRss();

                //加载用户信息
                loadUser();

                //缓存初始化
                initCache();

                //蓝牙初始化
                bltTools = new BltTools(this);
                // The first tab is selected only inside onBind. Because of this, progTool and the
                // BltTool exist before any tab logic runs. Until then checkBluetooth does nothing,
                // because getBltTool returns no tool.
                bltTools.bind(new BltBindListener() {
                    @Override
                    public void onBind(final BltTool bltTool) {
                        // Sets up the Bluetooth helper with the accepted device name list, the
                        // description shown to the user, and the two packet header values and
                        // packet-length mode taken from the protocol class.
                        bltTool.init(MainActivity.this, new String[]{Const.DEVICE_LUCKCOME}, deviceDesc, "", FhrProtocol.PACK_HEADER0, FhrProtocol.PACK_HEADER1, BltTool.PACK_LENGTH_FIXED);
                        // Cancelling the progress dialog closes the Bluetooth link and clears
                        // syncing. Any sync callback still in flight then sends the chain to its
                        // end: syncHealthDownload skips to UPLOAD, and syncHealthUpload resets.
                        progTool = new ProgTool(MainActivity.this, "", new ProgListener() {
                            @Override
                            public void onCancel() {
                                bltTool.close();
                                syncing = false;
                            }
                        });
                        selectNavItem(R.id.divNavItemMeasure);
                    }
                });
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Refreshes the Bluetooth panel each time the screen becomes visible. The open-Bluetooth
     * button also calls this directly to redraw the status after enabling the adapter.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            checkBluetooth();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Focus returns after dialogs and other windows close, so the Bluetooth status is checked
     * again in case the adapter was switched on or off meanwhile.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                checkBluetooth();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * closing is set first so that any msgTool message that arrives during or after teardown is
     * dropped by onHandleMessage instead of touching released views or the closed Bluetooth tool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            closing = true;

            if (bltTools != null) {
                if (bltTools.getBltTool() != null) {
                    bltTools.getBltTool().close();
                }
                bltTools.unbind();
            }

            if (imageLoader != null) {
                imageLoader.clearEx();
            }
            if (msgAdapter != null) {
                msgAdapter.clearEx();
            }
            if (progTool != null) {
                progTool.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Works in three steps: it restyles all five nav items (the selected one shows its second icon
     * and highlight colour), it picks the panel from hasLoginBinds or notLoginBinds by login
     * state, and it starts the tab's loading. For example, a logged-out user tapping "me" gets
     * divNotLogin0, the same prompt the message tab shows.
     */
    private void selectNavItem(int selectedId) {
        try {
            //选择导航栏
            if (selectedId == R.id.divNavItemMsg) {
                imgNavItemMsg.setVisibility(View.GONE);
                imgNavItemMsg2.setVisibility(View.VISIBLE);
                tvNavItemMsg.setTextColor(Color.parseColor("#ff71c5"));
            } else {
                imgNavItemMsg2.setVisibility(View.GONE);
                imgNavItemMsg.setVisibility(View.VISIBLE);
                tvNavItemMsg.setTextColor(Color.parseColor("#878787"));
            }
            if (selectedId == R.id.divNavItemMeasure) {
                imgNavItemMeasure.setVisibility(View.GONE);
                imgNavItemMeasure2.setVisibility(View.VISIBLE);
                tvNavItemMeasure.setTextColor(Color.parseColor("#ff71c5"));
            } else {
                imgNavItemMeasure2.setVisibility(View.GONE);
                imgNavItemMeasure.setVisibility(View.VISIBLE);
                tvNavItemMeasure.setTextColor(Color.parseColor("#878787"));
            }
            if (selectedId == R.id.divNavItemHealth) {
                imgNavItemHealth.setVisibility(View.GONE);
                imgNavItemHealth2.setVisibility(View.VISIBLE);
                tvNavItemHealth.setTextColor(Color.parseColor("#ff71c5"));
            } else {
                imgNavItemHealth2.setVisibility(View.GONE);
                imgNavItemHealth.setVisibility(View.VISIBLE);
                tvNavItemHealth.setTextColor(Color.parseColor("#878787"));
            }
            if (selectedId == R.id.divNavItemRss) {
                imgNavItemRss.setVisibility(View.GONE);
                imgNavItemRss2.setVisibility(View.VISIBLE);
                tvNavItemRss.setTextColor(Color.parseColor("#ff71c5"));
            } else {
                imgNavItemRss2.setVisibility(View.GONE);
                imgNavItemRss.setVisibility(View.VISIBLE);
                tvNavItemRss.setTextColor(Color.parseColor("#878787"));
            }
            if (selectedId == R.id.divNavItemMe) {
                imgNavItemMe.setVisibility(View.GONE);
                imgNavItemMe2.setVisibility(View.VISIBLE);
                tvNavItemMe.setTextColor(Color.parseColor("#ff71c5"));
            } else {
                imgNavItemMe2.setVisibility(View.GONE);
                imgNavItemMe.setVisibility(View.VISIBLE);
                tvNavItemMe.setTextColor(Color.parseColor("#878787"));
            }

            // The map lookup is unboxed to int. Only the five nav item ids reach this method, and
            // all five are keys in both maps.
            int divId;
            if (userId > 0) {
                divId = hasLoginBinds.get(selectedId);
            } else {
                divId = notLoginBinds.get(selectedId);
            }
            Set<Integer> keys = viewGroups.keySet();
            for (Integer key : keys) {
                ViewGroup div = viewGroups.get(key);
                // Keys are the panels' own ids, so comparing div.getId() matches the key.
                // Visibility is changed only when it actually differs.
                if (div.getId() == divId) {
                    if (div.getVisibility() != View.VISIBLE) {
                        div.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div.getVisibility() == View.VISIBLE) {
                        div.setVisibility(View.GONE);
                    }
                }
            }

            // Logged in, the measurement tab first pulls the latest fetal record and account
            // figures from the server, and every path of that download ends in loadMeasureInfo.
            // Logged out, it calls loadMeasureInfo directly, which does nothing while userId is 0.
            switch (selectedId) {
                case R.id.divNavItemMsg:
                    Utils.setActivityTitle(this, "健康咨询");
                    downloadMessage();
                    break;
                case R.id.divNavItemMeasure:
                    Utils.setActivityTitle(this, "胎心监测");
                    checkBluetooth();
                    if (userId > 0) {
                        syncLastData();
                    } else {
                        loadMeasureInfo();
                    }
                    break;
                case R.id.divNavItemHealth:
                    Utils.setActivityTitle(this, "体征监测");
                    if (userId > 0) {
                        // Starts the vital-sign sync chain through a message rather than a direct
                        // call, so it runs through the same handler as the later steps.
                        msgTool.send(SYNC_HEALTH_LAST);
                    }
                    break;
                case R.id.divNavItemRss:
                    Utils.setActivityTitle(this, "阅读");
                    showRss();
                    break;
                case R.id.divNavItemMe:
                    Utils.setActivityTitle(this, "个人中心");
                    loadMeasureTimes();
                    loadUserInfo();
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * REQ_LOGIN is handled whatever the result code is: loadUser rereads userId from preferences,
     * so a cancelled login simply leaves userId at 0 and shows the prompts again. REQ_USER_EDIT
     * replaces user with the edited copy returned in the result extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == REQ_LOGIN) {
                loadUser();//加载用户信息
                selectNavItem(R.id.divNavItemMeasure);
            } else if (requestCode == REQ_UPLOAD) {
                if (resultCode == RESULT_OK) {
                    loadMeasureInfo();
                    loadMeasureTimes();
                }
            } else if (requestCode == REQ_MEASURE_HEALTH) {
                if (resultCode == RESULT_OK) {
                    if (userId > 0) {
                        msgTool.send(SYNC_HEALTH_LAST);
                    }
                }
            } else if (requestCode == REQ_USER_EDIT) {
                if (resultCode == RESULT_OK) {
                    user = (User) data.getSerializableExtra("user");
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnDoLogin://打开登录界面
                case R.id.btnDoLogin0:
                case R.id.btnDoLogin1:
                    doLogin();
                    break;
                case R.id.btnMsgSend:
                    sendMessage();
                    break;
                case R.id.divDataHistory:
                case R.id.divMenuHistory:
                    showMeasureHistory();
                    break;
                case R.id.divLastData:
                    showMeasureInfo();
                    break;
                case R.id.btnDataUpload:
                    // Uploads only the most recent record, and only while its sync value is below
                    // 2; loadMeasureInfo shows the same records as not uploaded.
                    if (userId > 0 && user != null && fetal != null && fetal.getSync() < 2) {
                        uploadQuestion(fetal);
                    }
                    break;
                case R.id.divAdviceInfo:
                    showFetalAdvice();
                    break;
                case R.id.btnOpenBluetooth:
                    // Turns the adapter on, waits one second on the click thread, then reruns
                    // onStart so the status text and buttons are redrawn.
                    bltTools.getBltTool().enable();
                    Thread.sleep(1000);
                    onStart();
                    break;
                case R.id.btnConnectDevice:
                    // Starts the connection chain: 67911 runs openDevice, whose success sends
                    // 67912 for connectDevice, which in turn sends 67914 or 67915.
                    msgTool.send(67911);//搜索设备
                    break;
                case R.id.btnMeasureHealth:
                    doMeasureHealth();
                    break;
                case R.id.divHealthStatus:
                    showHealthStatus();
                    break;
                case R.id.divLastDataHealth:
                    showHealthLastData();
                    break;
                case R.id.btnHealthRecord:
                    showHealthRecord();
                    break;
                case R.id.divMenuDeviceState:
                    showDeviceState();
                    break;
                case R.id.divMenuDeviceSn:
                    showDeviceSn();
                    break;
                case R.id.divMenuUserProfile:
                    showUserProfile();
                    break;
                case R.id.divMenuHealthFile:
                    showHealthFile();
                    break;
                case R.id.divMenuFamily:
                    showFamily();
                    break;
                case R.id.divMenuFaq:
                    showFaq();
                    break;
                case R.id.divMenuFeedback:
                    showFeedback();
                    break;
                case R.id.divMenuAbout:
                    showAbout();
                    break;
                case R.id.btnLogout://退出登录按钮
                    doLogout();
                    break;
                case R.id.divNavItemMsg:
                case R.id.divNavItemMeasure:
                case R.id.divNavItemHealth:
                case R.id.divNavItemRss:
                case R.id.divNavItemMe:
                    selectNavItem(v.getId());
                    break;
                case R.id.imgMsgMaskTips:
                    // Clearing ActivityCollector.NEED_MSG_MASK makes showMsgMask skip the hint
                    // overlay from then on.
                    imgMsgMaskTips.setVisibility(View.GONE);
                    ActivityCollector.NEED_MSG_MASK = false;
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    private void showMsgMask() {
        if (ActivityCollector.NEED_MSG_MASK) {
            imgMsgMaskTips.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until bltTools and its BltTool exist. With Bluetooth on, the connect button is
     * enabled only when expired is false. Because expired starts as true and resetVals sets it
     * back to true, the button stays disabled until loadMeasureInfo finds remaining days and
     * remaining times above zero.
     */
    private void checkBluetooth() {
        if (bltTools == null) {
            return;
        }
        BltTool bltTool = bltTools.getBltTool();
        if (bltTool != null) {
            if (bltTool.isEnabled()) {
                tvBluetoothStatus.setText("设备未连接");
                tvBluetoothTips.setText("长按监护仪开关键2秒钟，以打开设备，准备连接\r\n\r\n注意：请保证监护仪电量在1格以上，以完成监测");
                btnOpenBluetooth.setVisibility(View.GONE);
                if (expired) {
                    btnConnectDevice.setEnabled(false);
                } else {
                    btnConnectDevice.setEnabled(true);
                }
            } else {
                tvBluetoothStatus.setText("蓝牙未打开");
                tvBluetoothTips.setText("请打开蓝牙");
                btnOpenBluetooth.setVisibility(View.VISIBLE);
                btnConnectDevice.setEnabled(false);
            }
        }
    }

    /**
     * The thresholds are 300 × 1024 × 1024 = 314572800 bytes and 200 × 1024 × 1024 = 209715200
     * bytes. For example, a 250 MB cache only triggers the warning, while 320 MB is cleared and
     * the user is told afterwards.
     */
    private void initCache() {
        BigInteger cache = Utils.cacheSize(this, pref);
        long cacheBytes = cache.longValue();
        if (cacheBytes > 314572800L) {//300MB
            Utils.clearFiles(this, pref);
            Utils.alert(this, "提醒", "缓存内容太多了，为了不占用过多的设备资源，程序已经自动清除了缓存内容。");
        } else if (cacheBytes > 209715200L) {//200MB
            Utils.alert(this, "提醒", "缓存内容很多了，最好去参数设置那里清除一下缓存，以免影响程序使用。");
        }
    }

    /**
     * The first non-zero list height becomes the baseline, and each later layout pass compares the
     * current height with it. For example, with a baseline of 1000 px and a new height of 600 px
     * the difference is 400 > 120, so the nav bar is hidden and the list scrolls to its last row.
     * Once the height returns to within 120 px of the baseline, the bar comes back.
     */
    private void setMsgLayout() {
        //信息视图
        ViewTreeObserver observer = lvMsgList.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = lvMsgList.getHeight();
                if (lvMsgListHeight == 0 && h > 0) {
                    lvMsgListHeight = h;
                }
                if (lvMsgListHeight - h > 120) {
                    divNavBar.setVisibility(View.GONE);
                    lvMsgList.setSelection(lvMsgList.getCount() - 1);
                } else {
                    divNavBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Works only when logged in. When the user already has a stored device address, the scan
     * targets that address. Success goes on to the connect step through message 67912. An error
     * clears the stored address both in the user row and in the scanner, so the next search is not
     * limited to a device that could not be found.
     */
    private void openDevice() {
        if (userId > 0) {
            progTool.update("正在搜索胎心监护仪");
            if (user != null) {
                String address = user.getFetalAddress();
                if (!Utils.isEmpty(address)) {
                    bltTools.getBltTool().setScanAddress(address);
                }
            }
            bltTools.getBltTool().open(new BleActionListener() {
                @Override
                public void onFinish(Object data) {
                    msgTool.send(67912);//连接设备
                }

                @Override
                public void onError(String msg) {
                    progTool.hide();
                    user.setFetalAddress("");
                    DbHelper.setUser(MainActivity.this, user);
                    bltTools.getBltTool().setScanAddress("");
                    Utils.alert(MainActivity.this, "提示", msg);
                }
            });
        }
    }

    /**
     * connect registers a disconnect listener that later sends 67915. If connect returns without
     * throwing, 67914 is sent straight away. Any exception clears the remembered address, just as
     * a failed search does, and shows the connection hint from Const.
     */
    private void connectDevice() {
        try {
            progTool.update("正在连接胎心监护仪");
            bltTools.getBltTool().connect(new BleDisconnectListener() {
                @Override
                public void onDisconnect(String msg) {
                    msgTool.send(67915);//连接断开
                }
            });
            msgTool.send(67914);//连接成功
        } catch (Exception ex) {
            progTool.hide();
            if (user != null) {
                user.setFetalAddress("");
                DbHelper.setUser(this, user);
            }
            if (bltTools != null) {
                bltTools.getBltTool().setScanAddress("");
            }
            Utils.alert(this, "提示", "连接失败，" + Const.BLT_TIPS);
        }
    }

    /**
     * Saves the connected device's name and address as a device row for this user, and stores the
     * address on the user so the next search goes straight to it. deviceId is read back from the
     * device after DbHelper.setDevice, and doMeasureFetal starts the measurement only if that id
     * is positive.
     */
    private void handSuccess() {
        progTool.hide();
        String name = bltTools.getBltTool().getDeviceName();
        String address = bltTools.getBltTool().getDeviceAddress();
        bltTools.getBltTool().setScanAddress(address);
        Device device = new Device();
        device.setUserId(userId);
        device.setName(name);
        device.setAddress(address);
        DbHelper.setDevice(this, device);
        deviceId = device.getId();
        user.setFetalAddress(address);
        DbHelper.setUser(this, user);
        doMeasureFetal();
    }

    private void handBreak() {
        progTool.hide();
        Utils.alert(this, "提示", "胎心监护仪连接已断开");
    }

    /**
     * Both ids must be positive. The measurement screen is opened with REQ_UPLOAD, so a RESULT_OK
     * refreshes the latest-record panel and the count.
     */
    private void doMeasureFetal() {
        if (userId > 0 && deviceId > 0) {
            Intent intent = new Intent(this, MeasureFhrActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("deviceId", deviceId);
            startActivityForResult(intent, REQ_UPLOAD);
        }
    }

    private void doLogin() {
        //创建一个意图（指向），表示要从当前活动MainActivity跳转到登录界面
        Intent intent = new Intent(this, LoginActivity.class);
        //表示开启一个带返回结果的活动
        startActivityForResult(intent, REQ_LOGIN);
    }

    /**
     * On confirmation it clears stored login data through Utils.logout, clears the in-memory state
     * and opens the login screen. The REQ_LOGIN result then reloads the user and returns to the
     * measurement tab.
     */
    private void doLogout() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle("确认");
        dialog.setMessage("确定退出登录吗？");
        dialog.setCancelable(true);
        dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Utils.logout(MainActivity.this);
                    resetVals();
                    doLogin();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
        dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * 同步末次胎心监测信息，并检查是否有新版本
     */
    private void syncLastData() {
        if (userId > 0 && user != null) {
            DbHelper.downloadFetal(this, "下载末次胎心监测信息", userId, 0, new HttpUtilListener() {
                @Override
                public void onFinish(String response) {
                    try {
                        final HttpResult ret = Utils.isSuccess(response);
                        if (ret.success && ret.obj != null) {
                            String appver = ret.obj.getString("appver");
                            final String appurl = ret.obj.getString("appurl");
                            if (user != null) {
                                String isSendSms = ret.obj.getString("issendsms");
                                String isSendSysTip = ret.obj.getString("issendsystip");
                                if (Utils.isEmpty(isSendSms)) {
                                    isSendSms = "0";
                                }
                                if (Utils.isEmpty(isSendSysTip)) {
                                    isSendSysTip = "0";
                                }
                                user.setNeedSms(Integer.parseInt(isSendSms));
                                user.setNeedMsg(Integer.parseInt(isSendSysTip));
                                DbHelper.setUser(MainActivity.this, user);
                            }
                            boolean needUpdate = false;
                            if (!Utils.isEmpty(appver) && !Utils.isEmpty(appurl)
                                    && appver.compareTo(Const.VERSION_A) > 0) {
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                dialog.setIcon(android.R.drawable.ic_dialog_info);
                                dialog.setTitle("确认");
                                dialog.setMessage("应用当前版本" + Const.VERSION_A + "，有新版本" + appver + "，是否要更新？");
                                dialog.setCancelable(true);
                                dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            progTool.hide();
                                            Utils.logout(MainActivity.this);
                                            Intent intent = new Intent();
                                            intent.setAction("android.intent.action.VIEW");
                                            Uri url = Uri.parse(appurl);
                                            intent.setData(url);
                                            startActivity(intent);
                                            ActivityCollector.finishAll();
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.getMessage(), ex);
                                        }
                                    }
                                });
                                dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            saveLastData(ret.obj);
                                            loadMeasureInfo();
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.getMessage(), ex);
                                        }
                                    }
                                });
                                dialog.show();
                            } else {
                                saveLastData(ret.obj);
                                loadMeasureInfo();
                            }
                        } else {
                            loadMeasureInfo();
                        }
                    } catch (Exception e) {
                        Utils.alert(MainActivity.this, "错误", "无法获取到末次监测信息");
                        loadMeasureInfo();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    loadMeasureInfo();
                }
            });
        }
    }

    /**
     * 保存设备及账户信息到用户
     */
    private void saveLastData(JSONObject ret) throws Exception {
        // The devicestat codes are mapped to labels: 2 becomes 已到期, 1 becomes 租赁中, and any other
        // value becomes 未租赁. A null due date is stored as an empty string before the remaining
        // days are computed from it. Missing keys make the org.json getters throw, and
        // syncLastData catches that.
        if (ret != null && user != null) {
            user.setDeviceSn(ret.getString("devicesn"));
            int deviceState = ret.getInt("devicestat");
            String deviceStateStr = "未租赁";
            if (deviceState == 2) {
                deviceStateStr = "已到期";
            } else if (deviceState == 1) {
                deviceStateStr = "租赁中";
            }
            user.setDeviceState(deviceStateStr);
            user.setRemainTimes(ret.getInt("leavenum"));
            String expireDateStr = ret.getString("duedate");
            if (expireDateStr == null) {
                expireDateStr = "";
            }
            user.setExpireDate(expireDateStr);
            int remainDays = Utils.calcRemainDays(expireDateStr);
            user.setRemainDays(remainDays);
            DbHelper.setUser(this, user);
        }
    }

    /**
     * Replaces the stored latest readings only when the reply holds a non-empty list, so a null
     * reply or an empty list keeps the previous rows. Only types bp, bg and hr are saved. Whatever
     * the input, the method ends by sending SYNC_HEALTH_DOWNLOAD, so the chain always goes on to
     * the table downloads.
     */
    private void doHealthSync(JSONObject ret) throws Exception {
        if (ret != null) {
            JSONArray list = ret.getJSONArray("list");
            if (list != null && list.length() > 0) {
                //清除所有数据
                String sql = "delete from LastData where userId=?";
                SqlUtils.set(this, sql, new Object[]{userId});
                //重新插入最后体检数据
                int cnt = list.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject obj = list.getJSONObject(i);
                    String type = obj.getString("cetype");
                    if (type.equals("bp") || type.equals("bg") || type.equals("hr")) {
                        LastData lastData = new LastData();
                        lastData.setUserId(userId);
                        lastData.setType(obj.getString("cetype"));
                        lastData.setTypeName(obj.getString("cename"));
                        lastData.setLevel(Integer.parseInt(obj.getString("celevel")));
                        lastData.setLevelName(obj.getString("celevelname"));
                        lastData.setValue(obj.getString("cevalue"));
                        lastData.setDesc(obj.getString("remark"));
                        lastData.setTime(obj.getString("inputtime"));
                        DbHelper.setLastData(this, lastData);
                    }
                }
            }
        }
        msgTool.send(SYNC_HEALTH_DOWNLOAD);
    }

    /**
     * currTable starts at -1, and each call moves it to the next table and downloads that table: 0
     * is Glu, and so on up to 3, Scale. When a call finds 3, or finds syncing cleared, it resets
     * currTable to -1 and sends UPLOAD, so the upload phase walks the same indexes from the start.
     */
    private void syncHealthDownload() {
        if (!syncing || currTable == tblNames.length - 1) {
            currTable = -1;
            msgTool.send(SYNC_HEALTH_UPLOAD);
        } else {
            currTable++;
            progTool.update("下载" + tipNames[currTable] + "数据");
            doHealthDownload();
        }
    }

    /**
     * The reply is parsed as a count. A positive count downloads the same table again, and this
     * repeats until a call returns 0; only then does the chain move on to the next table through
     * SYNC_HEALTH_DOWNLOAD. A network error ends the whole sync.
     */
    private void doHealthDownload() {
        DbHelper.downloadData(this, "", tblNames[currTable], userId, typeIds[currTable], new HttpUtilListener() {
            @Override
            public void onFinish(String response) {
                int cnt = Integer.parseInt(response);
                if (cnt > 0) {
                    doHealthDownload();
                } else {
                    msgTool.send(SYNC_HEALTH_DOWNLOAD);
                }
            }

            @Override
            public void onError(Exception e) {
                msgTool.send(SYNC_HEALTH_ERROR);
            }
        });
    }

    /**
     * Returns every sync counter and list to its starting value and clears msgTool, so that the
     * next SYNC_HEALTH_LAST starts from the first table.
     */
    private void resetHealthSync() {
        progTool.hide();
        msgTool.clear();
        currTable = -1;
        currUploadIndex = -1;
        syncing = false;
        needUploadIds.clear();
    }

    /**
     * Trace from currTable -1 with an empty list: the first call moves to table 0, loads the Glu
     * ids whose sync value is 1 and sets the index to 0. If those ids are [5, 7], the next calls
     * upload 5, then 7, leaving the index at 2, which is the list size, so the following call
     * moves to the next table. The chain finishes when it is on the last table and the index
     * equals the list size, which includes an empty last table (index 0, size 0). It also finishes
     * at once if syncing has been cleared.
     */
    private void syncHealthUpload() {
        if (!syncing || (currTable == tblNames.length - 1 && currUploadIndex == needUploadIds.size())) {
            resetHealthSync();
            loadHealthStatus();
        } else {
            if (needUploadIds.size() <= 0 || currUploadIndex >= needUploadIds.size()) {
                currTable++;
                progTool.update("同步" + tipNames[currTable] + "数据");
                needUploadIds = DbHelper.findIdsBySync(this, tblNames[currTable], 1);
                // DbHelper.findIdsBySync may return null when a table has nothing to upload; an
                // empty list keeps the size checks working.
                if (needUploadIds == null) {
                    needUploadIds = new ArrayList<Integer>();
                }
                currUploadIndex = 0;
                msgTool.send(SYNC_HEALTH_UPLOAD);
            } else {
                int id = needUploadIds.get(currUploadIndex);
                DbHelper.syncData(this, "", tblNames[currTable], id, new HttpUtilListener() {
                    @Override
                    public void onFinish(String response) {
                        currUploadIndex++;
                        msgTool.send(SYNC_HEALTH_UPLOAD);
                    }

                    @Override
                    public void onError(Exception e) {
                        msgTool.send(SYNC_HEALTH_ERROR);
                    }
                });
            }
        }
    }

    /**
     * The newest reading is picked by string comparison of its time. Starting from the 1970 value
     * means any stored time wins. Each reading whose level is not 1 adds one to statusCode.
     * Example: three readings with levels 1, 2 and 3 give statusCode 2, which selects image
     * health_status2, text "2" and the second colour. Counts above 9 use image and text 9, and any
     * count of 3 or more uses the third colour.
     */
    private void loadHealthStatus() {
        //状态
        int statusCode = 0;
        String statusImg = "health_status";
        String statusVal;
        int statusColor;
        //体检
        int lastDataCnt = 0;
        String lastDataLbl = "";
        String lastDataVal = "";
        String lastDataUnit = "";
        String lastDataImg = "health_last_bp";
        String lastDataTime = "1970-01-01 00:00:00";
        lastDataType = "";
        //体检列表
        List<LastData> items = DbHelper.findLastDatasByUserId(this, userId);
        if (items != null && items.size() > 0) {
            lastDataCnt = items.size();
            for (int i = 0; i < items.size(); i++) {
                LastData lastData = items.get(i);
                String time = lastData.getTime();
                if (time.compareTo(lastDataTime) > 0) {
                    lastDataTime = time;
                    lastDataLbl = lastData.getTypeName();
                    lastDataVal = lastData.getValue();
                    lastDataType = lastData.getType();
                    lastDataImg = "health_last_" + lastDataType;
                }
                if (lastData.getLevel() != 1) {
                    statusCode++;
                }
            }
        }
        //算健康状态图片
        if (statusCode < 10) {
            statusImg += statusCode;
        } else {
            statusImg += 9;
        }
        statusVal = String.valueOf(statusCode);
        if (statusCode > 9) {
            statusVal = "9";
        }
        statusColor = Color.parseColor("#000000");
        if (statusCode <= 0) {
            statusColor = Color.parseColor("#49c56f");
        } else if (statusCode <= 2) {
            statusColor = Color.parseColor("#ff5043");
        } else {
            statusColor = Color.parseColor("#ff1b1a");
        }

        imageLoader.loadRes(imgHealthStatus, statusImg);//加载健康图片（数值根据体征异常次数决定）
        tvHealthStatusVal.setText(statusVal);//设置具体的异常次数
        tvHealthStatusVal.setTextColor(statusColor);
        //体检
        if (lastDataCnt == 0) {
            divLastDataTips.setVisibility(View.GONE);
            imgLastDataNone.setVisibility(View.VISIBLE);
        } else {
            imgLastDataNone.setVisibility(View.GONE);
            divLastDataTips.setVisibility(View.VISIBLE);
            // Keeps the first 16 characters, which drops the seconds: "1970-01-01 00:00:00"
            // becomes "1970-01-01 00:00".
            lastDataTime = lastDataTime.substring(0, 16);
            imageLoader.loadRes(imgLastData, lastDataImg);
            if (lastDataType.equals("bp")) {
                lastDataUnit = "mmHg";
            } else if (lastDataType.equals("bg")) {
                lastDataUnit = "mmol/L";
            } else if (lastDataType.equals("bo")) {
                lastDataUnit = "%";
            } else if (lastDataType.equals("hr")) {
                lastDataUnit = "次/分钟";
            } else if (lastDataType.equals("temp")) {
                lastDataUnit = "℃";
            } else if (lastDataType.equals("ecg")) {
                lastDataUnit = "次/分钟";
            }
            // The unit is shown in its own view, so it is removed from the value text. For
            // example, "120/80mmHg" becomes "120/80" next to the unit "mmHg".
            lastDataVal = lastDataVal.replace(lastDataUnit, "");
            tvLastDataLbl.setText(lastDataLbl);
            tvLastDataVal.setText(lastDataVal);
            tvLastDataUnit.setText(lastDataUnit);
            tvLastDataDate.setText(lastDataTime);
        }
        //累计
        int nibCnt = DbHelper.getRecordCntByUserId(this, "Nib", userId);
        int gluCnt = DbHelper.getRecordCntByUserId(this, "Glu", userId);
        int scaleCnt = DbHelper.getRecordCntByUserId(this, "Scale", userId);
        int actCnt = DbHelper.getRecordCntByUserId(this, "Activity", userId);
        String cntTips = "";
        if (nibCnt > 0 || gluCnt > 0 || scaleCnt > 0 || actCnt > 0) {
            if (nibCnt > 0) {
                cntTips += nibCnt + "次血压";
            }
            if (gluCnt > 0) {
                if (!Utils.isEmpty(cntTips)) {
                    cntTips += "，";
                }
                cntTips += gluCnt + "次血糖";
            }
            if (scaleCnt > 0) {
                if (!Utils.isEmpty(cntTips)) {
                    cntTips += "，";
                }
                cntTips += scaleCnt + "次体重";
            }
            if (actCnt > 0) {
                if (!Utils.isEmpty(cntTips)) {
                    cntTips += "，";
                }
                cntTips += actCnt + "次运动";
            }
            if (!Utils.isEmpty(cntTips)) {
                cntTips = "共计监测" + cntTips + "，加油哦！";
            }
        } else {
            cntTips = "您还未监测过任何体征，赶快试试吧！";
        }
        tvHealthRecordTips.setText(cntTips);
    }

    private void showHealthStatus() {
        Intent intent = new Intent(this, RecordLastActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Maps the newest reading's type to the chart button id that ChartActivity receives; hr opens
     * the same chart as bp. The type ecg opens the ECG list instead. An empty or unknown type does
     * nothing, which is the case when no reading is stored.
     */
    private void showHealthLastData() {
        int chartId = 0;
        if (lastDataType.equals("bp")) {
            chartId = R.id.btnRecordNib;
        } else if (lastDataType.equals("bg")) {
            chartId = R.id.btnRecordGlu;
        } else if (lastDataType.equals("bo")) {
            chartId = R.id.btnRecordSpo2;
        } else if (lastDataType.equals("temp")) {
            chartId = R.id.btnRecordTemp;
        } else if (lastDataType.equals("hr")) {
            chartId = R.id.btnRecordNib;
        }
        if (chartId > 0) {
            Intent intentChart = new Intent(this, ChartActivity.class);
            Bundle bundleChart = new Bundle();
            bundleChart.putInt("userId", userId);
            bundleChart.putInt("chartId", chartId);
            intentChart.putExtras(bundleChart);
            startActivity(intentChart);
        } else if (lastDataType.equals("ecg")) {
            Intent intentRecordEcg = new Intent(this, EcgListActivity.class);
            Bundle bundleRecordEcg = new Bundle();
            bundleRecordEcg.putInt("userId", userId);
            intentRecordEcg.putExtras(bundleRecordEcg);
            startActivity(intentRecordEcg);
        }
    }

    private void showHealthRecord() {
        Intent intent = new Intent(this, RecordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void doMeasureHealth() {
        Intent intent = new Intent(this, MeasureStartDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQ_MEASURE_HEALTH);
    }

    /**
     * 从本地数据库读取用户信息
     */
    private void loadUser() {
        userId = pref.getInt("userId", 0);//通过pref（SharedPreferences）服务获取当前用户的ID
        if (userId > 0) {//当前用户ID是否有效
            user = DbHelper.getUserById(this, userId);//通过pref服务的ID，在SQLLite中找到当前用户
            if (user != null) {
                doctorId = user.getDoctorId();
                doctor = DbHelper.getUserById(this, doctorId);
                msgAdapter = new MessageAdapter(this, R.layout.msg_item, doctor != null ? doctor.getHeadIcon() : "", user.getHeadIcon());
                lvMsgList.setAdapter(msgAdapter);
            }
        }
    }

    /**
     * 加载消息（插入消息的列表中）
     */
    private void loadMessage() {
        if (msgAdapter.getCount() > 0) {
            msgAdapter.clearEx();
        }
        List<Msg> items = DbHelper.findAllMsgsByUserId(this, userId);
        //设置信息为已读
        String sql = "update Msg set stat=1 where memId=?";
        SqlUtils.set(this, sql, new Object[]{userId});
        if (items != null && items.size() > 0) {
            msgItems = items;
        } else {
            msgItems = new ArrayList<Msg>();
        }
        msgAdapter.addAll(msgItems);
        lvMsgList.setSelection(lvMsgList.getCount() - 1);//滚动到最新消息
        showMsgMask();
    }

    /**
     * 发送消息
     */
    private void sendMessage() {
        if (userId > 0 && doctorId > 0) {//判断当前用户/医生ID是不是有效
            final String tip = tvMsgContent.getText().toString();
            if (!Utils.isEmpty(tip)) {
                Date now = Utils.Now();//获取当前时间
                final Msg msg = new Msg();//实例化要发送的消息
                //赋值
                msg.setId(0);
                msg.setSync(1);
                msg.setDocId(doctorId);
                msg.setUserId(userId);
                msg.setMemId(userId);
                msg.setMessage(tip);
                msg.setDocStat(1);
                msg.setStat(1);
                msg.setRecordId(0);
                msg.setTime(Utils.formatDateTime(now));
                //将信息保存到本地数据库
                DbHelper.setMsg(this, msg);
                DbHelper.uploadMsg(this, "发送消息", msg.getId(), new HttpUtilListener() {
                    @Override
                    public void onFinish(String response) {
                        downloadMessage();//加载消息
                        tvMsgContent.setText("");//清空消息输入框
                    }

                    @Override
                    public void onError(Exception e) {
                        //消息发送失败，删除消息
                        String sql = "delete from Msg where id=?";
                        SqlUtils.set(MainActivity.this, sql, new String[]{String.valueOf(msg.getId())});
                    }
                });
            }
        }
    }

    /**
     * 消息下载
     */
    private void downloadMessage() {
        // Whether the download succeeds or fails, the list is redrawn from the local database, so
        // stored messages still show when offline.
        if (userId > 0) {
            DbHelper.downloadData(this, "加载中", "Msg", userId, "0", new HttpUtilListener() {
                @Override
                public void onFinish(String response) {
                    loadMessage();
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    loadMessage();
                }
            });
        }
    }

    /**
     * The upload starts only after the user confirms the dialog; choosing no does nothing.
     */
    private void uploadQuestion(final Fetal fetal) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle("确认");
        dialog.setMessage("是否要上传数据给医生？");
        dialog.setCancelable(true);
        dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    uploadData(fetal);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
        dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    /**
     * Uploads the record by id. Success marks this activity's result as OK and redraws the panel
     * so the report status changes. Failure only shows a toast.
     */
    private void uploadData(Fetal fetal) {
        if (fetal != null) {
            DbHelper.uploadFetal(this, "上传数据", fetal.getId(), new HttpUtilListener() {
                @Override
                public void onFinish(String response) {
                    setResult(RESULT_OK);
                    Toast.makeText(MainActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                    loadMeasureInfo();
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    Toast.makeText(MainActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Rereads the user row, so values saved by saveLastData are shown. The pregnancy start is the
     * expected date minus Const.PERIOD_OF_PREGNANCY days, and the week and day are counted from
     * that start to today. Measuring is allowed only when both remaining days and remaining times
     * are above zero; otherwise the expired panel is shown, both Bluetooth buttons are disabled
     * and expired is set.
     */
    private void loadMeasureInfo() {
        if (userId > 0) {
            user = DbHelper.getUserById(this, userId);
            if (user != null) {
                tvUserName.setText(user.getName());
                String expectDateStr = user.getExpectDate();
                String currWeek = "孕周：未知";
                if (!Utils.isEmpty(expectDateStr)) {
                    Date expectDate = Utils.toDate(expectDateStr);
                    Date beginDate = Utils.addDays(expectDate, -Const.PERIOD_OF_PREGNANCY);
                    Date today = Utils.toDate0(Utils.Now());
                    currWeek = Utils.toWeekAndDay(beginDate, today, true);
                }
                tvUserPeriod.setText(currWeek);
                fetal = DbHelper.getFetalRecentByUserId(this, userId);
                int remainTimes = user.getRemainTimes();
                int remainDays = Utils.calcRemainDays(user.getExpireDate());
                if (remainDays > 0 && remainTimes > 0) {
                    expired = false;
                    btnOpenBluetooth.setEnabled(true);
                    checkBluetooth();
                    divStatusNoData.setVisibility(View.GONE);
                    if (fetal == null) {
                        divStatusHasData.setVisibility(View.GONE);
                        divStatusExpire.setVisibility(View.GONE);
                        divStatusNoData.setVisibility(View.VISIBLE);
                    } else {
                        divStatusNoData.setVisibility(View.GONE);
                        divStatusExpire.setVisibility(View.GONE);
                        divStatusHasData.setVisibility(View.VISIBLE);
                        // Records with a sync value below 2 show the upload button. From 2 upward
                        // the report counts as uploaded and awaiting reading, and the status text
                        // replaces the button.
                        if (fetal.getSync() < 2) {
                            tvReportStatus.setText("未上传报告");
                            tvDataStatus.setText("待上传");
                            tvDataStatus.setVisibility(View.GONE);
                            btnDataUpload.setVisibility(View.VISIBLE);
                        } else {
                            tvReportStatus.setText("已上传报告");
                            tvDataStatus.setText("待判读");
                            btnDataUpload.setVisibility(View.GONE);
                            tvDataStatus.setVisibility(View.VISIBLE);
                        }
                        int fhrAvg = fetal.getFhrAvg();
                        int duration = fetal.getDuration();
                        String durationStr = Utils.toMinuteAndSecond(duration);
                        String endTimeStr = fetal.getEndTime();
                        tvFhrAvg.setText(String.valueOf(fhrAvg));
                        tvMeasureDuration.setText("监测时长：" + durationStr);
                        tvEndTime.setText(endTimeStr);
                        // The measurement week uses the same start date as the header but ends on
                        // the record's end date, so an old record shows the week it was taken.
                        String measureWeek = "未知";
                        if (!Utils.isEmpty(expectDateStr)) {
                            Date expectDate = Utils.toDate(expectDateStr);
                            Date beginDate = Utils.addDays(expectDate, -Const.PERIOD_OF_PREGNANCY);
                            Date endTime = Utils.toDateTime(endTimeStr);
                            Date endDate = Utils.toDate0(endTime);
                            measureWeek = Utils.toWeekAndDay(beginDate, endDate, true);
                        }
                        tvMeasurePeriod.setText("孕周：" + measureWeek);
                        String advice = fetal.getAdvice();
                        String adviceTime = fetal.getAdviceTime();
                        // When both advice and its time are present, the advice card replaces the
                        // latest-data card and the header pregnancy week is shown; otherwise the
                        // header week is hidden.
                        if (!Utils.isEmpty(advice) && !Utils.isEmpty(adviceTime)) {
                            divLastData.setVisibility(View.GONE);
                            divAdviceInfo.setVisibility(View.VISIBLE);
                            tvUserPeriod.setVisibility(View.VISIBLE);
                            tvAdviceTime.setText(adviceTime);
                            tvAdvice.setText(advice);
                            tvHospital.setText(fetal.getHospital());
                            tvDoctor.setText(fetal.getDoctor());
                        } else {
                            divAdviceInfo.setVisibility(View.GONE);
                            tvUserPeriod.setVisibility(View.GONE);
                            divLastData.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    divStatusNoData.setVisibility(View.GONE);
                    divStatusHasData.setVisibility(View.GONE);
                    divStatusExpire.setVisibility(View.VISIBLE);
                    btnOpenBluetooth.setEnabled(false);
                    btnConnectDevice.setEnabled(false);
                    expired = true;
                }
            }
        }
    }

    /**
     * The total shown is the number of local Fetal rows for this user. Remaining days are
     * recomputed from the stored due date each time, not taken from the stored count.
     */
    private void loadMeasureTimes() {
        if (userId > 0 && user != null) {
            int fetalCnt = DbHelper.getRecordCntByUserId(this, "Fetal", userId);
            int remainTimes = user.getRemainTimes();
            String expireDateStr = user.getExpireDate();
            int remainDays = Utils.calcRemainDays(expireDateStr);
            tvAccountRemainTimes.setText(String.valueOf(remainTimes) + "次");
            tvAccountRemainDays.setText(String.valueOf(remainDays) + "天");
            tvAccountExpirationDate.setText(expireDateStr);
            tvMeasureTimes.setText(String.valueOf(fetalCnt));
        }
    }

    /**
     * The head icon URL has the server host removed, and the rest is turned into a local file
     * name. An existing file is shown straight away; otherwise the image is downloaded to that
     * name and shown when the download finishes. With no icon, the placeholder image is used.
     */
    private void loadUserInfo() {
        if (userId > 0) {
            user = DbHelper.getUserById(this, userId);
            if (user != null) {
                tvDeviceState.setText(user.getDeviceState());
                tvDeviceSn.setText(user.getDeviceSn());
                String headIcon = user.getHeadIcon();
                if (!Utils.isEmpty(headIcon)) {
                    final String url = headIcon.replace(Const.SERVER_HOST, "");
                    final String fileName = Utils.toFileName(url);
                    File file = new File(fileName);
                    if (file.exists()) {
                        imageLoader.loadFile(imgUserHeadIcon, fileName);
                    } else {
                        HttpUtil.doDownload(this, "加载头像", url, fileName, new HttpUtilListener() {
                            @Override
                            public void onFinish(String response) {
                                imageLoader.loadFile(imgUserHeadIcon, fileName);
                            }

                            @Override
                            public void onError(Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        });
                    }
                } else {
                    imgUserHeadIcon.setImageResource(R.drawable.placeholder_head);
                }
            }
        }
    }

    /**
     * Opened with REQ_UPLOAD so that uploading from the detail screen refreshes this panel when it
     * returns OK.
     */
    private void showMeasureInfo() {
        if (userId > 0 && fetal != null) {
            Intent intent = new Intent(this, RecordFhrActivity.class);
            intent.putExtra("fetal", fetal);
            startActivityForResult(intent, REQ_UPLOAD);
        }
    }

    /**
     * Opens only when the latest record has advice text.
     */
    private void showFetalAdvice() {
        if (fetal != null && !Utils.isEmpty(fetal.getAdvice())) {
            Intent intent = new Intent(this, RecordFhrAdviceActivity.class);
            intent.putExtra("fetal", fetal);
            startActivity(intent);
        }
    }

    private void showDeviceState() {
        Intent intent = new Intent(this, DeviceStateActivity.class);
        startActivity(intent);
    }

    private void showDeviceSn() {
        Intent intent = new Intent(this, DeviceSnActivity.class);
        startActivity(intent);
    }

    private void showMeasureHistory() {
        if (userId > 0) {
            Intent intent = new Intent(this, RecordList2Activity.class);
            intent.putExtra("userId", userId);
            startActivityForResult(intent, REQ_UPLOAD);
        }
    }

    private void showUserProfile() {
        if (userId > 0 && user != null) {
            Intent intent = new Intent(this, UserEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("userId", userId);
            bundle.putSerializable("user", user);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQ_USER_EDIT);
        }
    }

    private void showFamily() {
        if (userId > 0) {
            Intent intent = new Intent(this, FamilyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("userId", userId);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Fills Const.HEALTH_FILE_URL with the user id and phone number. Nothing opens when the phone
     * number is empty. The prefKey extra is passed on to WebActivity.
     */
    private void showHealthFile() {
        if (userId > 0 && user != null) {
            String phone = user.getPhone();
            if (!Utils.isEmpty(phone)) {
                Intent intent = new Intent(this, WebActivity.class);
                Bundle bundle = new Bundle();
                String url = String.format(Const.HEALTH_FILE_URL, userId, phone);
                bundle.putString("webUrl", url);
                bundle.putString("title", "健康档案");
                bundle.putString("prefKey", "healthDocUrl");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    private void showFaq() {
        Intent intent = new Intent(this, WebActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("webUrl", "https://faq.example/");
        bundle.putString("title", "常见问题");
        bundle.putString("prefKey", "faqUrl");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    private void showAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Every link is loaded inside this view. Links containing Const.SERVER_HOST are also saved
     * under prefKeyRss, so showRss reopens the last such page visited. Load errors replace the
     * content with a short failure page and hide the view; onPageFinished makes it visible again.
     */
    private void initWebViewRss() {
        WebSettings webSettings = webViewRss.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置WebView能执行JavaScript脚本,false为不能
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置WebView允许JavaScript打开窗口,如alert
        webSettings.setAllowFileAccess(true);//设置WebView可以访问文件系统
        webSettings.setSupportZoom(false);//设置WebView不能缩放,true为能
        webSettings.setBuiltInZoomControls(false);//不使用内置缩放控件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);//默认是true，是否可在WebView中访问内容URL
        webSettings.setAllowFileAccess(true);//默认是true，是否可在WebView中访问文件
        webSettings.setAllowFileAccessFromFileURLs(false);//默认是false，是否允许一个通过文件url加载的Javascript可以访问其他的源
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAppCacheEnabled(true);//启用或禁用缓存
        webViewRss.setWebChromeClient(new WebChromeClient());//允许弹出对话框，设置了此属性以后JavaScript里面的alert警告框才能被触发
        webViewRss.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//在当前WebView中继续打开链接
                if (url.contains(Const.SERVER_HOST)) {//当前URL包括主机地址
                    editor = pref.edit();
                    editor.putString(prefKeyRss, url);
                    editor.commit();
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progBarRss.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progBarRss.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                String html = "<html><body><h1>加载失败</h1></body></html>";
                view.loadData(html, "text/html", "UTF-8");
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * With no saved address, the default page is stored as the saved address first, so later
     * visits take the same path through preferences.
     */
    private void showRss() {
        String url = pref.getString(prefKeyRss, "");//获取保存的阅读地址
        if (Utils.isEmpty(url)) {//为空则使用默认地址
            editor = pref.edit();
            editor.putString(prefKeyRss, webUrlRss);
            editor.commit();
            url = webUrlRss;
        }

        webViewRss.loadUrl(url);//加载网页
    }

    /**
     * Sets syncing, which the download and upload steps check before going on. The token is the
     * MD5 of the user's phone number, read from a fresh database copy of the user. A reply that is
     * not a success still goes through doHealthSync(null), so the table sync runs even without new
     * latest readings. Exceptions and network errors skip the chain and only redraw the status
     * from local data.
     */
    private void syncHealthLastData() {
        syncing = true;
        progTool.update("获取末次体征监测信息");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("apptype", Const.HTTP_APP_TYPE));
        params.add(new BasicNameValuePair("clienttype", Const.HTTP_CLIENT_TYPE));
        params.add(new BasicNameValuePair("act", "getdata"));
        params.add(new BasicNameValuePair("code", "getlast"));
        //以下为app传送后台数据时需要提供的参数
        User user = DbHelper.getUserById(MainActivity.this, userId);
        String phone = user.getPhone();
        String token = MD5.encrypt(phone);
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("userid", String.valueOf(userId)));
        HttpUtil.doPost(this, "", "", params, new HttpUtilListener() {
            @Override
            public void onFinish(String response) {
                try {
                    HttpResult ret = Utils.isSuccess(response);
                    if (ret.success && ret.obj != null) {
                        doHealthSync(ret.obj);
                    } else {
                        doHealthSync(null);
                    }
                } catch (Exception e) {
                    progTool.hide();
                    Utils.alert(MainActivity.this, "错误", "无法获取到末次体征监测信息");
                    loadHealthStatus();
                }
            }

            @Override
            public void onError(Exception ex) {
                progTool.hide();
                loadHealthStatus();
            }
        });
    }

    /**
     * 消息处理
     */
    private MsgTool msgTool = new MsgTool(new MsgListener() {
        @Override
        public void onHandleTips(String data) {
            if (!Utils.isEmpty(data)) {
                Utils.alert(MainActivity.this, "提示", data);
            }
        }

        @Override
        public void onHandleProgress(String data) {
            if (progTool != null) {
                progTool.update(data);
            }
        }

        @Override
        public void onHandleData(String data) {

        }

        @Override
        public void onHandleError(String data) {

        }

        @Override
        public void onHandleMessage(int what, String data) {
            // Once onDestroy has set closing, every queued code is ignored, which keeps Bluetooth
            // and sync steps from running against a finished screen.
            if (closing) {
                return;
            }
            try {
                switch (what) {
                    case 67911://搜索设备
                        openDevice();
                        break;
                    case 67912://连接设备
                        connectDevice();
                        break;
                    case 67914://连接成功
                        handSuccess();
                        break;
                    case 67915://连接断开
                        handBreak();
                        break;
                    case SYNC_HEALTH_LAST:
                        syncHealthLastData();
                        break;
                    case SYNC_HEALTH_DOWNLOAD:
                        syncHealthDownload();
                        break;
                    case SYNC_HEALTH_UPLOAD:
                        syncHealthUpload();
                        break;
                    case SYNC_HEALTH_ERROR:
                        resetHealthSync();
                        break;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }, 100L);
}
