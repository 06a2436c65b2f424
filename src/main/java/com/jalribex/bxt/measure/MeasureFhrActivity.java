/*
 * Runs a live fetal heart monitoring session against a Bluetooth device and can save it as a
 * record. onCreate loads the user and device, binds the Bluetooth service and sends START_READ,
 * which subscribes to heart-rate and audio notifications. Each notification only pushes its packet
 * onto a concurrent queue and sends READ_FHR or READ_WAV, so parsing, drawing and playback happen
 * when onHandleMessage handles that message. Heart-rate packets update the readouts and a rolling
 * window of curve values; while recording they also go to a sample list and a file, and audio
 * packets are ADPCM-decoded, played and written to the same file. Stopping a recording turns the
 * samples into a Fetal row saved through DbHelper and offers an upload that decrements the user's
 * remaining times when it succeeds.
 */
package com.jalribex.bxt.measure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Device;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.luckcome.ADPCM;
import com.jalribex.bxt.luckcome.ConstFetal;
import com.jalribex.bxt.luckcome.FetalHeartRate;
import com.jalribex.bxt.luckcome.FhrProtocol;
import com.jalribex.bxt.luckcome.FileRecord;
import com.jalribex.bxt.luckcome.MyAudioTrack;
import com.jalribex.bxt.util.BleNotifyListener;
import com.jalribex.bxt.util.BltBindListener;
import com.jalribex.bxt.util.BltTool;
import com.jalribex.bxt.util.BltTools;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.ImageLoader;
import com.jalribex.bxt.util.MsgListener;
import com.jalribex.bxt.util.MsgTool;
import com.jalribex.bxt.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MeasureFhrActivity extends BaseActivity implements MsgListener,
        View.OnClickListener {

    // 参数及变量
    private static final String TAG = "MeasureFhrActivity";
    /**
     * Message codes passed to msgTool.send and routed back through onHandleMessage; one READ_FHR
     * or READ_WAV is sent per received packet.
     */
    private static final int START_READ = 1111; // 开始读取
    private static final int READ_FHR = 1001; // 读取FHR
    private static final int READ_WAV = 1002; // 读取音频
    private int userId; // 用户ID
    private User user;
    private int deviceId;
    // 界面控件
    private TextView tvSignalQuality; // 信号质量
    private TextView tvDuration; // 时长
    private TextView tvBatteryPower; // 电量字符
    /**
     * Battery icons keyed by level 0 to 4; showBatteryImg makes the icon for the current level
     * visible and hides the rest.
     */
    private Hashtable<Integer,ImageView> batteryImgs = new Hashtable<Integer,ImageView>();
    private TextView tvFhr; // 心率字符
    private TextView tvToco; // 宫压字符
    private Button btnTocoReset;  //宫压复位
    private TextView tvFm; // 胎动字符
    private Button btnRecordStart; // 开始监测
    private Button btnRecordStop; // 结束监测
    private Button btnFetalMovement; // 胎动按钮
    private ViewGroup divFetalMovement; // 胎动区域
    private ViewGroup divTocoReset; // 宫压复位区域
    private SurfaceView svWave; // 画布
    private Paint paintArea; // 笔刷图片，填充背景
    private MyAudioTrack audioTrack; // 音频对像
    // 消息对像
    private MsgTool msgTool;
    // 蓝牙对像
    private BltTools bltTools;
    // 数据队列
    private ConcurrentLinkedQueue<byte[]> fhrDataQueues; // 心率数据队列
    private ConcurrentLinkedQueue<byte[]> wavDataQueues; // 音频数据队列
    /**
     * Composed background with the grid and axis labels, rebuilt on every surfaceChanged and drawn
     * under each curve frame; drawCurve does nothing while it is still null.
     */
    private Bitmap surfaceBitmap = null; // 整个背景画布
    /**
     * Set first thing in onDestroy; queued messages, error callbacks and drawCurve check it and
     * return early once teardown has begun.
     */
    private boolean closing = false; // 是不是退出
    /**
     * Number of fetal-movement taps already marked on the curve; readFhr compares it with
     * fetalMovements.size(), so all taps since the last sample become a single flag on the next
     * sample.
     */
    private int fmCnt0 = 0;
    /**
     * True between recordStart and a successful recordStop; while true, readFhr and readWav write
     * to fileRecord, and the back button asks for confirmation.
     */
    private boolean recording = false;
    // 音频记录
    private FileRecord fileRecord;
    // 胎动记录
    private List<Integer> fetalMovements;
    /**
     * Wall-clock start of the current recording, used for the elapsed-time readout and as the
     * saved record's begin time; the end time is derived from it plus the sample count.
     */
    private Date beginTime;
    // 数据
    private List<FetalHeartRate> fhrItems;
    // 画笔
    private Paint paintWave; // 心率曲线画笔
    private Paint paintThick; // 粗线画笔
    private Paint paintThin; // 细线画笔
    private Paint paintText; // 文字画笔
    /**
     * Rolling windows for the chart; readFhr always adds one value to each of the three lists,
     * keeping them the same length, which drawCurve requires before it draws.
     */
    private List<Integer> fhrVals; // 心率曲线数据
    private List<Integer> tocoVals; // 宫压曲线数据
    private List<Integer> fmVals; // 胎动曲线数据
    private ImageView imgBabyFoot;
    // 图片加载器
    private ImageLoader imageLoader = null;
    /**
     * Set in onCreate when the days left to the expected date are at or below Const.LAST_PERIOD;
     * recordStop then enforces MIN_MEASURE_LATER instead of MIN_MEASURE_EARLY.
     */
    private boolean isLastMonth = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_measure_fhr);
            Utils.setTitleBar(this);
            // Result stays CANCELED unless recordStop saves a record and switches it to RESULT_OK,
            // so leaving without saving reports a cancel.
            this.setResult(RESULT_CANCELED);
            tvSignalQuality = (TextView) findViewById(R.id.tvSignalQuality); // 信号质量
            tvDuration = (TextView) findViewById(R.id.tvDuration); // 时长
            tvBatteryPower = (TextView) findViewById(R.id.tvBatteryPower); // 电量字符
            tvFhr = (TextView) findViewById(R.id.tvFhr); // 心率字符
            tvToco = (TextView) findViewById(R.id.tvToco); // 宫压字符
            tvFm = (TextView) findViewById(R.id.tvFm); // 胎动字符
            btnRecordStart = (Button) findViewById(R.id.btnRecordStart); // 开始监测
            btnRecordStop = (Button) findViewById(R.id.btnRecordStop); // 停止监测
            btnFetalMovement = (Button) findViewById(R.id.btnFetalMovement); // 胎动
            divFetalMovement = (ViewGroup) findViewById(R.id.divFetalMovement); // 胎动区域
            btnTocoReset=(Button)findViewById(R.id.btnTocoReset);//宫压复位
            divTocoReset=(ViewGroup)findViewById(R.id.divTocoReset);//宫压复位区域
            imgBabyFoot = (ImageView)findViewById(R.id.imgBabyFoot); //宝宝小脚丫
            // Icons for battery levels 0 to 4; the keys must match the levels passed to
            // showBatteryImg.
            batteryImgs.put(0, (ImageView)findViewById(R.id.imgBatteryPower0));
            batteryImgs.put(1, (ImageView)findViewById(R.id.imgBatteryPower1));
            batteryImgs.put(2, (ImageView)findViewById(R.id.imgBatteryPower2));
            batteryImgs.put(3, (ImageView)findViewById(R.id.imgBatteryPower3));
            batteryImgs.put(4, (ImageView)findViewById(R.id.imgBatteryPower4));         
            // 笔刷图片，填充背景
            paintArea = new Paint();
            paintArea.setColor(Color.argb(255, 173, 239, 173));
            // 文字画笔
            paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText.setColor(Color.argb(255, 233, 0, 0));
            paintText.setTextSize(16);
            paintText.setTextAlign(Align.CENTER);
            // 粗线画笔
            paintThick = new Paint();
            paintThick.setColor(Color.argb(128, 233, 0, 0));
            paintThick.setStrokeWidth(2);
            // 细线画笔
            paintThin = new Paint();
            paintThin.setColor(Color.argb(128, 233, 0, 0));
            paintThin.setStrokeWidth(1);
            // 心率曲线画笔
            paintWave = new Paint();// 画笔
            paintWave.setColor(Color.argb(255, 51, 51, 51));
            paintWave.setStrokeWidth(1.5f);
            paintWave.setAntiAlias(true);
            paintWave.setStrokeCap(Paint.Cap.ROUND);
            paintWave.setStrokeJoin(Paint.Join.ROUND);
            svWave = (SurfaceView) findViewById(R.id.svWave); // 画布
            SurfaceHolder holder = svWave.getHolder();
            // Only surfaceChanged does any work: it rebuilds the background bitmap at the new
            // size, which also covers the first layout, since a change callback follows creation.
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format,
                        int width, int height) {
                    drawWaveBack(holder, width, height);
                }

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
            // 绑定按钮事件
            btnRecordStart.setOnClickListener(this);
            btnRecordStop.setOnClickListener(this);
            btnFetalMovement.setOnClickListener(this);
            btnTocoReset.setOnClickListener(this);

            this.imageLoader = new ImageLoader(this, 0, 0, false);
            // 参数
            Intent intent = this.getIntent();
            userId = intent.getIntExtra("userId", 0);
            deviceId = intent.getIntExtra("deviceId", 0);
            // With a missing id or a failed lookup, msgTool and bltTools stay null and no reading
            // starts; onDestroy and resetToco check bltTools for null.
            if (userId > 0 && deviceId > 0) {
                this.user = DbHelper.getUserById(this, userId);
                Device device = DbHelper.getDeviceById(this, deviceId);
                if (user != null && device != null) {
                    // 判断是否是妊娠晚期
                    String expectDateStr = user.getExpectDate();
                    int remainDays = Utils.calcRemainDays(expectDateStr);
                    // A small remainDays means the expected date is close, which selects the
                    // late-pregnancy minimum duration in recordStop.
                    if (remainDays <= Const.LAST_PERIOD) {
                        this.isLastMonth = true;
                    }
                    imageLoader.loadRes(imgBabyFoot, "measure_fetalmovement_flag");
                    msgTool = new MsgTool(this, 100);
                    bltTools = new BltTools(this);
                    // onBind creates the audio track, the two packet queues and the curve lists;
                    // startRead, readFhr and readWav use these objects.
                    bltTools.bind(new BltBindListener(){
                        @Override
                        public void onBind(BltTool bltTool) {
                            audioTrack = new MyAudioTrack();
                            fhrDataQueues = new ConcurrentLinkedQueue<byte[]>();
                            wavDataQueues = new ConcurrentLinkedQueue<byte[]>();
                            fhrVals = new ArrayList<Integer>(); // 心率曲线数据
                            tocoVals = new ArrayList<Integer>(); // 宫压曲线数据
                            fmVals = new ArrayList<Integer>(); // 胎动曲线数据
                        }
                        
                    });
                    // 开始读取数据
                    msgTool.send(START_READ);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
            case android.R.id.home:
                // 是否在测量中
                this.onBackPressed();
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While recording, leaving needs confirmation; choosing yes calls finish without recordStop,
     * so that session is neither saved to the database nor uploaded.
     */
    @Override
    public void onBackPressed() {
        // 是否在测量中
        if (!this.recording) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.setTitle("确认");
            dialog.setMessage("正在进行监测，确认取消监测吗？");
            dialog.setCancelable(true);
            dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        finish();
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // closing is set before disconnecting so that messages still queued for this activity
            // are ignored instead of touching released objects.
            this.closing = true;
            if(this.bltTools != null){
                this.bltTools.getBltTool().disconnect();
                this.bltTools.unbind();
            }            
            if (this.audioTrack != null) {
                this.audioTrack.releaseAudioTrack(); // 关闭声音线程
            }
            if (this.imageLoader != null) {
                this.imageLoader.clearEx();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
            case R.id.btnRecordStart: // 开始监测
                recordStart();
                break;
            case R.id.btnRecordStop: // 结束监测
                recordStop();
                break;
            case R.id.btnTocoReset:  //宫压复位
            	resetToco();
            	break;
            case R.id.btnFetalMovement: // 胎动
                fetalMovement();
                break;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Each message handles exactly one queued packet; each case catches its own exception, so one
     * bad packet is logged and later messages are still processed.
     */
    @Override
    public void onHandleMessage(int what, String data) {
        // 判断是否退出了
        if (this.closing) {
            return;
        }
        // 操作
        switch (what) {
        case READ_FHR:
            try {
                // 读取心率数据
                readFhr();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            break;
        case READ_WAV:
            try {
                // 读取胎音
                readWav();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            break;
        case START_READ:
            try {
                // 开始监测
                startRead();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            break;
        }
    }

    @Override
    public void onHandleTips(String data) {
        Utils.alert(this, "提示", data);
    }

    @Override
    public void onHandleData(String data) {

    }

    /**
     * Ignored during teardown; otherwise it stops the Bluetooth link and audio playback before
     * alerting, and nothing here reconnects, so the user has to leave and start again.
     */
    @Override
    public void onHandleError(String data) {
        if (this.closing) {
            return;
        }
        if(this.bltTools != null){
            this.bltTools.getBltTool().disconnect();
        }
        if(this.audioTrack != null){
            this.audioTrack.releaseAudioTrack(); // 关闭声音线程
        }        
        Utils.alert(this, "提示", data);
    }

    @Override
    public void onHandleProgress(String message) {
    	
    }

    // 开始读取数据
    private void startRead() {
        // Subscribes to the heart-rate and audio channels with their fixed packet lengths; the
        // callbacks only enqueue the packet and post a message. The start button is enabled only
        // after both subscriptions and audio preparation have succeeded, so recording cannot begin
        // on a failed link.
        try {
            // 开始心率数据读取
            this.bltTools.getBltTool().readData(FhrProtocol.CMD_FHR, FhrProtocol.PACK_LENGTH_FHR, new BleNotifyListener() {
                @Override
                public void onNotify(Object data) {
                    fhrDataQueues.add((byte[]) data);
                    msgTool.send(READ_FHR);
                }
            });
            // 开始音频数据读取
            this.bltTools.getBltTool().readData(FhrProtocol.CMD_WAV, FhrProtocol.PACK_LENGTH_WAV, new BleNotifyListener() {
                @Override
                public void onNotify(Object data) {
                    wavDataQueues.add((byte[]) data);
                    msgTool.send(READ_WAV);
                }
            });
            // 音频初始化
            this.audioTrack.prepareAudioTrack();
            // 开始按钮启用
            btnRecordStart.setEnabled(true);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            msgTool.sendError("读取蓝牙数据失败，蓝牙连接已断开，请退出测量，重新连接设备");
        }
    }

    // 设置电量图标显示
    private void showBatteryImg(int power) {
    	// Levels outside the range of known icons are ignored and leave the last icon shown; the
    	// caller masks the level with 7, so values 5 to 7 reach this early return.
    	if(power < 0 || power >= this.batteryImgs.size()) return;
    	Set<Integer> keys = this.batteryImgs.keySet();
    	Iterator<Integer> it = keys.iterator();
    	while(it.hasNext()){
    		Integer i = it.next();
    		ImageView iv = this.batteryImgs.get(i);
    		if(i == power){
    			if(iv.getVisibility() != View.VISIBLE){
    				iv.setVisibility(View.VISIBLE);
    			}
    		}
    		else{
    			if(iv.getVisibility() != View.GONE){
    				iv.setVisibility(View.GONE);
    			}
    		}
    	}
    }
    // 读取心率数据
    private void readFhr() {
    	// Handles one heart-rate packet: it decodes the fields, updates the readouts and, while
    	// recording, the file and sample list, then extends the curve windows and redraws.
    	Date startTime = Utils.Now();
        // 读取队列数据
        byte[] fhrDatas = this.fhrDataQueues.poll();
        // 判断数据
        if (fhrDatas == null || fhrDatas.length != FhrProtocol.PACK_LENGTH_FHR) {
            return;
        }
        // 解析数据
        FetalHeartRate fhr = new FetalHeartRate();
        // Packet layout as read here: bytes 0 and 1 are two heart-rate channels, byte 2 toco, byte
        // 3 movement, byte 4 holds signal quality in bits 0-1 and the auto flag in bit 2, and byte
        // 5 holds battery in bits 0-2 with validity flags in bits 4-7.
        int fhr1 = fhrDatas[0] & 0xff; // 心率1
        int fhr2 = fhrDatas[1] & 0xff; // 心率2
        int toco = fhrDatas[2] & 0xff; // 宫压
        int afm = fhrDatas[3] & 0xff; // 胎动
        int signalQuality = fhrDatas[4] & 3; // 信号质量
        int batteryPower = fhrDatas[5] & 7; // 电量
        int fhrVal; // 正常心率
        // The displayed rate comes from the first channel when it is non-zero and from the second
        // otherwise.
        if (fhr1 > 0) {
            fhrVal = fhr1;
        } else {
            fhrVal = fhr2;
        }
        showBatteryImg(batteryPower); //显示电量图标
        fhr.setFhr1(fhr1); // 心率1
        fhr.setFhr2(fhr2); // 心率2
        fhr.setToco(toco); // 宫压
        fhr.setAfm(afm); // 胎动
        fhr.setSignalQuality(signalQuality);// 信号质量
        // Each flag is isolated with a mask and shifted down to 0 or 1; for example byte 5 = 0x53
        // gives battery 3, validFhr1 1, validFhr2 0, validToco 1 and validAfm 0.
        fhr.setAutoFhr((fhrDatas[4] & 4) >> 2);// 是否自动计算的心率
        fhr.setBatteryPower(batteryPower); // 电源电量
        fhr.setValidFhr1((fhrDatas[5] & 16) >> 4); // 是否有效FHR1
        fhr.setValidFhr2((fhrDatas[5] & 32) >> 5); // 是否有效FHR2
        fhr.setValidToco((fhrDatas[5] & 64) >> 6); // 是否有效宫压
        fhr.setValidAfm((fhrDatas[5] & 128) >> 7); // 是否有效胎动
        // 显示心率颜色及值
        if ((fhrVal < ConstFetal.fhrValDown) || (fhrVal > ConstFetal.fhrValUp)) {
            this.tvFhr.setTextColor(Color.parseColor("#FFB401")); // 异常心率
        } else {
            this.tvFhr.setTextColor(Color.parseColor("#20D17E")); // 正常心率
        }
        this.tvFhr.setText(String.valueOf(fhrVal));
        this.tvToco.setText(String.valueOf(toco));
        // 保存数据
        int fm = 0;
        if (recording) {
            // 保存数据到文件中
        	byte[] buffer = new byte[6];
        	System.arraycopy(fhrDatas, 0, buffer, 0, 6);
            fileRecord.writeFhrData(buffer);
            // 胎动
            tvFm.setText(String.valueOf(fetalMovements.size())); // 胎动次数
            // 显示时长
            Date now = Utils.Now();
            // Elapsed time is measured by the wall clock for display only; the saved duration is
            // computed from the sample count instead.
            long duration = now.getTime() - beginTime.getTime();
            String durationStr = Utils.toMinuteAndSecond(duration);
            this.tvDuration.setText(durationStr);
            fhrItems.add(fhr);
            // 判断是否有胎动标记
            if (fetalMovements.size() > this.fmCnt0) {
                fm = 1;
                this.fmCnt0 = fetalMovements.size();
            }
        } else {
            // 胎动
            tvFm.setText("--");
            tvDuration.setText("");
        }
        // 保存曲线数据
        if (fhrVals.size() > ConstFetal.DATA_CNT) {
            fhrVals.remove(0);
        }
        if (tocoVals.size() > ConstFetal.DATA_CNT) {
            tocoVals.remove(0);
        }
        if (fmVals.size() > ConstFetal.DATA_CNT) {
            fmVals.remove(0);
        }
        fhrVals.add(fhrVal);
        tocoVals.add(toco);
        fmVals.add(fm);
        // processDuration covers parsing and bookkeeping only, while totalDuration also includes
        // drawCurve.
        Date endTime = Utils.Now(); 
        long processDuration = endTime.getTime() - startTime.getTime();        
        // 绘制曲线
        this.drawCurve();
        long totalDuration = Utils.Now().getTime()-startTime.getTime();
        // The signal readout also shows the total and processing milliseconds, and the battery
        // readout shows both queue sizes, so a growing backlog of packets is visible on screen.
        this.tvSignalQuality.setText("信号"+signalQuality+"-"+totalDuration+"-"+processDuration);
        this.tvBatteryPower.setText("电量"+batteryPower+"-"+this.fhrDataQueues.size()+"-"+this.wavDataQueues.size());
    }

    // 读取音频数据
    private void readWav() {
        // 读取队列数据
        byte[] wavDatas = this.wavDataQueues.poll();
        // 判断数据
        if (wavDatas == null || wavDatas.length != FhrProtocol.PACK_LENGTH_WAV) {
            return;
        }
        // 播放音频
        byte[] soundBuffer = new byte[200];
        int packLength = 100;
        ADPCM.decodeAdpcm(soundBuffer, wavDatas);
        audioTrack.writeAudioTrack(soundBuffer, 0, packLength);
        // 保存音频
        if (this.recording) {
            fileRecord.writeWaveData(soundBuffer);
        }
    }

    // 开始监测
    private void recordStart() {
        // Without a loaded user and valid ids there is nothing to record against, so the tap does
        // nothing.
        if (userId <= 0 || deviceId <= 0 || user == null) {
            return;
        }
        int remainTimes = user.getRemainTimes();
    	int remainDays = Utils.calcRemainDays(user.getExpireDate());
        // Recording is refused when the service has expired or no measurements remain; the counter
        // is decremented by a successful upload in uploadData.
        if (remainDays <= 0 || remainTimes <= 0) {
            String expiredTips = this.getString(R.string.expired_tips);
            Utils.alert(this, "提示", expiredTips);
            return;
        }
        // 清除曲线
        this.fhrVals.clear();
        this.tocoVals.clear();
        this.fmVals.clear();
        // 准备音频对像
        fileRecord = new FileRecord();
        // Each session gets a new wave file, and its name is stored in the saved record by
        // recordStop.
        fileRecord.prepareWaveFile();
        // 保存开始时间
        beginTime = Utils.Now();
        // 胎动
        fetalMovements = new ArrayList<Integer>();
        // Resetting the counter lets the first tap of the session raise a flag; this reset and the
        // new lists below must come before recording turns true, because readFhr uses them as soon
        // as it sees the flag.
        fmCnt0 = 0;
        // 创建心率项集合
        fhrItems = new ArrayList<FetalHeartRate>();
        // 开始录音
        recording = true;
        // 界面变化
        btnRecordStart.setVisibility(View.GONE); // 开始按钮
        btnRecordStop.setVisibility(View.VISIBLE); // 结束按钮
        divFetalMovement.setVisibility(View.VISIBLE); // 胎动区域
        divTocoReset.setVisibility(View.VISIBLE); // 宫压复位区域
        // 开始监测后立即将宫压复位一次
        try {
        	// The device's toco baseline is reset at the start of every session; a failure is only
        	// logged and recording goes on.
        	resetTocoSend();
        }
        catch(Exception ex){
        	Log.e(TAG, ex.getMessage(), ex);
        }
    }

    // 结束监测
    private void recordStop() {
    	// 检测最小测量时间
    	int fhrCnt = 0;
    	// The minimum-length check counts samples at four per second, so with a ten-minute minimum
    	// a recording needs 10*60*4 = 2400 samples before it can be stopped.
    	if(this.fhrItems!=null){
    		fhrCnt = this.fhrItems.size();
    	}
    	if(this.isLastMonth){
    		// Returning here keeps the recording running, and the user has to tap stop again
    		// later.
    		if(fhrCnt < Const.MIN_MEASURE_LATER*60*4){
    			Toast.makeText(this, "怀孕最后4周，每次监测不能少于"+Const.MIN_MEASURE_LATER+"分钟", Toast.LENGTH_SHORT).show();
    			return;
    		}
    	}
    	else {
    		if(fhrCnt < Const.MIN_MEASURE_EARLY*60*4){
    			Toast.makeText(this, "每次监测不能少于"+Const.MIN_MEASURE_EARLY+"分钟", Toast.LENGTH_SHORT).show();
    			return;
    		}
    	}
        // 停止录音
        recording = false;
        // 结束音频对像
        String fileName = fileRecord.getFileName();
        // The file name is read before finished() and the reference is cleared afterwards, so
        // later packets can no longer reach this file.
        fileRecord.finished();
        fileRecord = null;
        // 界面变化
        btnRecordStart.setVisibility(View.VISIBLE); // 开始按钮
        btnRecordStop.setVisibility(View.GONE); // 结束按钮
        divFetalMovement.setVisibility(View.GONE); // 胎动区域
        divTocoReset.setVisibility(View.GONE); // 宫压复位区域
        // Without samples there is nothing to save, so the method returns after resetting the
        // controls.
        if (fhrItems == null || fhrItems.size() <= 0) {
            return;
        }
        // 心率数据保存到数据库
        Fetal fetal = new Fetal();
        fetal.setId(0);
        fetal.setSync(1);
        fetal.setRecordId(0);
        fetal.setUserId(userId);
        fetal.setDeviceId(deviceId);
        fetal.setDesc("");
        fetal.setAdvice("");
        fetal.setAdviceTime("");
        String beginTimeStr = Utils.formatDateTime(beginTime);
        fetal.setBeginTime(beginTimeStr);
        fetal.setAudio(fileName);
        StringBuilder sbFhr = new StringBuilder();
        StringBuilder sbToco = new StringBuilder();
        FetalHeartRate fhrItem = null;
        int fhrTotal = 0;
        int tocoTotal = 0;
        fhrCnt = fhrItems.size();
        // The loop builds comma-separated lists of channel-1 rate and toco and sums both for the
        // averages; for example, rates 140, 150 and 0 give "140,150,0".
        for(int i=0; i<fhrCnt; i++){
        	fhrItem = fhrItems.get(i);
        	int fhr1 = fhrItem.getFhr1();
        	int toco = fhrItem.getToco();
        	fhrTotal += fhr1;
        	tocoTotal += toco;
        	if(sbFhr.length()>0){
        		sbFhr.append(",");
        	}
        	sbFhr.append(String.valueOf(fhr1));
        	if(sbToco.length()>0){
        		sbToco.append(",");
        	}
        	sbToco.append(String.valueOf(toco));
        }
        fetal.setFhr(sbFhr.toString());
        fetal.setToco(sbToco.toString());
        // 心率及宫压平均值
        int fhrAvg = fhrTotal/fhrCnt;
        int tocoAvg = tocoTotal/fhrCnt;
        fetal.setFhrAvg(fhrAvg);
        fetal.setTocoAvg(tocoAvg);
        // 胎动
        int fmCnt = 0;
        StringBuilder sbFm = new StringBuilder();
        // The movement string holds the sample index recorded at each tap, so the chart can be
        // rebuilt with the taps in place.
        if(fetalMovements != null && fetalMovements.size()>0){
	        fmCnt = fetalMovements.size();  // 胎动次数
	        for(int i=0; i<fetalMovements.size(); i++){
	        	int fm = fetalMovements.get(i);
	        	if(sbFm.length()>0){
	        		sbFm.append(",");
	        	}
	        	sbFm.append(String.valueOf(fm));
	        }
        }
        fetal.setFm(sbFm.toString()); 
        fetal.setFmCnt(fmCnt);
        // 电量，设置最后一次电量
        if(fhrItem != null){
        	fetal.setBattery(fhrItem.getBatteryPower());	
        }
        // Each sample counts as 250 ms, so 2400 samples give 600000 ms, and the end time is the
        // begin time plus that span rather than the clock at stop.
        int duration = fhrCnt*250; // 时长，单位为毫秒
        Date endTime = Utils.addMilliseconds(beginTime, duration);        
        String endTimeStr = Utils.formatDateTime(endTime);
        fetal.setEndTime(endTimeStr);
        fetal.setDuration(duration);
        // 保存到数据库
        DbHelper.setFetal(this, fetal);
        this.setResult(RESULT_OK);
        this.uploadQuestion(fetal);
    }
    
    // 确认是否要上报问诊数据
    private void uploadQuestion(final Fetal fetal){
        // Asks whether to send the saved record to the doctor; only the yes button starts
        // uploadData.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle("确认");
        dialog.setMessage("是否要上传数据给医生？");
        dialog.setCancelable(true);
        dialog.setPositiveButton("是", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                	uploadData(fetal);
                }
                catch(Exception ex){
                	Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
        dialog.setNegativeButton("否", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();                	
    }
    // 上传监测数据，成功后扣减剩余次数
    private void uploadData(Fetal fetal){
    	// On success the remaining-times counter is reduced by one and the user row saved again;
    	// on failure the counter is left unchanged and only a toast is shown.
    	DbHelper.uploadFetal(this, "上传数据", fetal.getId(), new HttpUtilListener(){
			@Override
			public void onFinish(String response) {
		    	int remainTimes = user.getRemainTimes();
		    	remainTimes--;
		    	user.setRemainTimes(remainTimes);
	    	   	DbHelper.setUser(MeasureFhrActivity.this, user);
				Toast.makeText(MeasureFhrActivity.this, "上传成功", Toast.LENGTH_SHORT).show();	
			}
			@Override
			public void onError(Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				Toast.makeText(MeasureFhrActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
        });
    }
    // 胎动
    private void fetalMovement() {
        // Stores the current sample count, the index where the next sample will be added, so each
        // tap is tied to a position in fhrItems.
        fetalMovements.add(fhrItems.size());
        tvFm.setText(String.valueOf(fetalMovements.size()));
    }
    // 发送宫压复位指令
    private void resetTocoSend() throws Exception {
    	// Builds the 8-byte set command: two header bytes, the CMD_SET type, sequence 0, a length
    	// byte of 10, sub-packet id 1 for toco reset, a sub-packet length of 0 and a trailing
    	// check byte of 0. Write errors are thrown to the caller.
    	byte[] data = new byte[8];
    	data[0] = FhrProtocol.PACK_HEADER0; // 包头1
    	data[1] = (byte) FhrProtocol.PACK_HEADER1; // 包头2
    	data[2] = FhrProtocol.CMD_SET; // 包类型
    	data[3] = 0; // 包序
    	data[4] = 10; // 包长
    	// 子包开始
    	data[5] = 1; // 子包ID，1：宫压复位
    	data[6] = 0; // 子包长
    	data[7] = 0; // 包尾校验
    	this.bltTools.getBltTool().writeData(data);   	
    }

    // 宫压复位
    private void resetToco(){	
    	// The success toast only means the write raised no exception.
    	try{
    		if(bltTools!=null){
        		this.resetTocoSend();
    			Toast.makeText(this, "宫缩复位成功", Toast.LENGTH_SHORT).show();
        	}
    	}
    	catch(Exception ex){
    		Toast.makeText(this, "宫缩复位失败", Toast.LENGTH_SHORT).show();
    	}    	
    }
    // 绘画Surface背景图片
    private void drawWaveBack(SurfaceHolder holder, int width, int height) {
        // 创建背景图片
        if (surfaceBitmap != null) {
            surfaceBitmap.recycle();
            surfaceBitmap = null;
            System.gc();
        }
        // Background, grid and labels are drawn on separate layers and then stacked onto
        // surfaceBitmap in that order.
        surfaceBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas wavCanvas = new Canvas(surfaceBitmap);
        Bitmap bgBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas bgCanvas = new Canvas(bgBitmap);
        Bitmap gridBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas gridCanvas = new Canvas(gridBitmap);
        Bitmap txtBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas txtCanvas = new Canvas(txtBitmap);
        // 画背景
        bgCanvas.drawColor(Color.WHITE);
        // 画正常心率区域
        int height1 = (int) (height / 3.0f);
        int height2 = (int) (height * 2.0f / 3.0f);
        int heightFhr = height2 - 20;
        int heightToco = height1 - 20;
        int fhrRows = 21;
        int tocoRows = 10;
        float stepFhr = (float) heightFhr / fhrRows;
        float stepToco = (float) heightToco / tocoRows;
        float stepCol = (width - 20) / 9.0f;
        // 正常心率区域
        float yFhrDown = height2 - 10 - 9 * stepFhr;
        float yFhrUp = height2 - 10 - 13 * stepFhr;
        bgCanvas.drawRect(10, yFhrUp, width - 10, yFhrDown, paintArea);
        // 画外边框
        gridCanvas.drawLine(10, 10, width - 10, 10, paintThick);
        gridCanvas.drawLine(10, 10, 10, height2 - 10, paintThick);
        gridCanvas.drawLine(width - 10, 10, width - 10, height2 - 10, paintThick);
        gridCanvas.drawLine(10, height2 - 10, width - 10, height2 - 10, paintThick);
        gridCanvas.drawLine(10, height2 + 10, width - 10, height2 + 10, paintThick);
        gridCanvas.drawLine(10, height2 + 10, 10, height - 10, paintThick);
        gridCanvas.drawLine(width - 10, height2 + 10, width - 10, height - 10, paintThick);
        gridCanvas.drawLine(10, height - 10, width - 10, height - 10, paintThick);
        // 画横线
        for (int i = 1; i < fhrRows; i++) {
            Paint paint;
            if (i % 3 == 0) {
                paint = paintThick;
            } else {
                paint = paintThin;
            }
            gridCanvas.drawLine(10, (10 + i * stepFhr), width - 10, (10 + i * stepFhr), paint);
        }
        for (int i = 1; i < tocoRows; i++) {
            gridCanvas.drawLine(10, (height2 + 10 + i * stepToco), width - 10, (height2 + 10 + i * stepToco), paintThin);
        }
        // 画竖线
        for (int i = 1; i < 9; i++) {
            int span = i % 3;
            float cx = 10 + i * stepCol;
            Paint paint;
            if (span == 0) {
                paint = paintThick;
            } else {
                paint = paintThin;
            }
            gridCanvas.drawLine(cx, 10, cx, height2 - 10, paint);
            gridCanvas.drawLine(cx, height2 + 10, cx, height - 10, paint);
        }
        // 画文字
        DecimalFormat mFormat = new DecimalFormat("###########0");// 数字格式化
        FontMetricsInt fontMetrics = paintText.getFontMetricsInt();
        // Labels are drawn in two columns, at one third and at two thirds of the width.
        int cx1 = (int) (10 + (stepCol * 3));
        int cx2 = (int) (10 + (stepCol * 3 * 2));
        int labelHalfWidth = 16;
        int labelHalfHeight = 8;
        for (int i = 0; i <= fhrRows; i++) {
            if (i % 3 == 0) {
                String lbl = mFormat.format(30 + (10 * i));
                int cy = (int) (height2 - 10 - i * stepFhr);
                Rect rt = new Rect(cx1 - labelHalfWidth, cy - labelHalfHeight, cx1 + labelHalfWidth, cy + labelHalfHeight);
                // Centres the text vertically inside the label box by using the font metrics.
                float baseline = (rt.bottom + rt.top - fontMetrics.bottom - fontMetrics.top) / 2.0f;
                // The white background is copied under each label on the text layer so the grid
                // lines don't show through the numbers.
                txtCanvas.drawBitmap(bgBitmap, rt, rt, null);
                rt.left = cx2 - labelHalfWidth;
                rt.right = cx2 + labelHalfWidth;
                txtCanvas.drawBitmap(bgBitmap, rt, rt, null);
                txtCanvas.drawText(lbl, cx1, baseline, paintText);
                txtCanvas.drawText(lbl, cx2, baseline, paintText);
            }
        }
        for (int i = 0; i <= tocoRows; i++) {
            if (i % 2 == 0) {
                // Toco labels run from 0 to 100 on every second row, so each row stands for 10
                // units.
                String lbl = mFormat.format(0 + (10 * i));
                int cy = (int) (height - 10 - i * stepToco);
                Rect rt = new Rect(cx1 - labelHalfWidth, cy - labelHalfHeight, cx1 + labelHalfWidth, cy + labelHalfHeight);
                float baseline = (rt.bottom + rt.top - fontMetrics.bottom - fontMetrics.top) / 2.0f;
                txtCanvas.drawBitmap(bgBitmap, rt, rt, null);
                rt.left = cx2 - labelHalfWidth;
                rt.right = cx2 + labelHalfWidth;
                txtCanvas.drawBitmap(bgBitmap, rt, rt, null);
                txtCanvas.drawText(lbl, cx1, baseline, paintText);
                txtCanvas.drawText(lbl, cx2, baseline, paintText);
            }
        }
        // 将背景，格线，文字合成一张图片
        wavCanvas.drawBitmap(bgBitmap, 0, 0, null);
        wavCanvas.drawBitmap(gridBitmap, 0, 0, null);
        wavCanvas.drawBitmap(txtBitmap, 0, 0, null);
        // 释放
        bgBitmap.recycle();
        gridBitmap.recycle();
        txtBitmap.recycle();
        System.gc();
        // Surface初始化
        Canvas canvas = holder.lockCanvas();
        canvas.drawBitmap(surfaceBitmap, 0, 0, null);
        holder.unlockCanvasAndPost(canvas);
        holder.lockCanvas(new Rect(0, 0, 0, 0));
        holder.unlockCanvasAndPost(canvas);
    }

    // 绘制曲线
    private void drawCurve() {
        // 判断是不是出错了
        if (this.closing || svWave == null || surfaceBitmap == null || fhrVals.size() <= 1
                || tocoVals.size() != fhrVals.size() || fhrVals.size() != fmVals.size()) {
            return;
        }
        // 曲线图片
        int width = surfaceBitmap.getWidth();
        int height = surfaceBitmap.getHeight();
        Bitmap curveBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas curveCanvas = new Canvas(curveBitmap);
        // 计算坐标参数
        width = width - 20;
        int height1 = (int) (height / 3.0f);
        int height2 = (int) (height * 2.0f / 3.0f);
        int heightFhr = height2 - 20;
        int heightToco = height1 - 20;
        float y0Fhr = height2 - 10;
        float y0Toco = height - 10;
        // Horizontal step spreads DATA_CNT intervals across the width inside the margins; the
        // vertical steps map 210 heart-rate units and 100 toco units onto their areas.
        float xStep = width / (float) ConstFetal.DATA_CNT;
        float yStepFhr = heightFhr / 210.0f;
        float yStepToco = heightToco / 100.0f;
        // 画曲线
        for (int i = 1; i < fhrVals.size(); i++) {
            // 数据：心率值及宫压值
            int fhr0 = fhrVals.get(i - 1);
            int fhr1 = fhrVals.get(i);
            int toco0 = tocoVals.get(i - 1);
            int toco1 = tocoVals.get(i);
            int fm = fmVals.get(i); // 胎动
            float x0 = 10 + (i - 1) * xStep;
            float x1 = 10 + i * xStep;
            // 画心率
            if (fhr0 < ConstFetal.fhrMin || fhr0 > ConstFetal.fhrMax || fhr1 < ConstFetal.fhrMin || fhr1 > ConstFetal.fhrMax) {
                // 心跳数据不在范围内 不画
            } else {
                // 画心率，单位：次/分钟，范围30～240
                float yFhr0 = y0Fhr - (fhr0 - ConstFetal.fhrMin) * yStepFhr;
                float yFhr1 = y0Fhr - (fhr1 - ConstFetal.fhrMin) * yStepFhr;
                curveCanvas.drawLine(x0, yFhr0, x1, yFhr1, paintWave);
            }
            // 画宫压
            if (toco0 < ConstFetal.tocoMin || toco0 > ConstFetal.tocoMax || toco1 < ConstFetal.tocoMin || toco1 > ConstFetal.tocoMax) {
                // 数据不在范围内 不画
            } else {
                // 画宫压，范围0～100
                float yToco0 = y0Toco - (toco0 - ConstFetal.tocoMin) * yStepToco;
                float yToco1 = y0Toco - (toco1 - ConstFetal.tocoMin) * yStepToco;
                curveCanvas.drawLine(x0, yToco0, x1, yToco1, paintWave);
            }
            // 画胎动
            if(fm > 0){
                // 绘制一个小脚丫
            	Bitmap bmpFlag = this.imageLoader.getBitmap(imgBabyFoot);
            	if(bmpFlag!=null){
            		curveCanvas.drawBitmap(bmpFlag, x1-(bmpFlag.getWidth()/2), height2-10-bmpFlag.getHeight()/2, null);
            	}
            }
        }
        // 判断是不是出错了
        if (this.closing || svWave == null) {
            return;
        }
        SurfaceHolder holder = svWave.getHolder();
        if (holder == null) {
            return;
        }
        // 先画背景再画曲线，避免曲线闪烁
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            if (surfaceBitmap != null) {
            	canvas.drawBitmap(surfaceBitmap, 0, 0, null);
            }
            if (curveBitmap != null) {
            	canvas.drawBitmap(curveBitmap, 0, 0, null);
            }
            holder.unlockCanvasAndPost(canvas);
            // The curve bitmap is rebuilt for every packet, so each one is recycled after it has
            // been posted.
            if (curveBitmap != null){
            	curveBitmap.recycle();
            }
        }
    }
}
