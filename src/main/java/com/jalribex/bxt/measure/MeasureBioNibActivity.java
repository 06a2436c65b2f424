/*
 * Drives one blood pressure reading from a Bluetooth cuff device and stores the result for the
 * user whose id arrives in the launching intent. Every step goes through msgTool as an integer
 * message code that onHandleMessage dispatches. Setup runs as a chain of codes: 67911 searches,
 * 67912 connects, 67913 discovers services, 102 enables notifications, and 67914 enables the
 * measure button. Incoming notification bytes are rebuilt into packets in the notify field and
 * handed to onHandleData, which collects pressure samples and results. The final packet triggers
 * display, storage, upload and speech of the reading.
 */
package com.jalribex.bxt.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.bioland.BioProfile;
import com.jalribex.bxt.bioland.BioProtocol;
import com.jalribex.bxt.entity.Device;
import com.jalribex.bxt.entity.Nib;
import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.BleActionListener;
import com.jalribex.bxt.util.BleDisconnectListener;
import com.jalribex.bxt.util.BleNotifyListener;
import com.jalribex.bxt.util.BleTool;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.MsgListener;
import com.jalribex.bxt.util.MsgTool;
import com.jalribex.bxt.util.ProgListener;
import com.jalribex.bxt.util.ProgTool;
import com.jalribex.bxt.util.TtsTool;
import com.jalribex.bxt.util.Utils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class MeasureBioNibActivity extends BaseActivity implements MsgListener, View.OnClickListener {
	private static final String TAG = "MeasureBioNibActivity";
	private static final String deviceDesc = "血压仪";
	/**
	 * Upper and lower bounds of the pressure scale used for the progress bar, so a sample of 150
	 * fills half of it.
	 */
	private final int NIB_MAX = 300;
	private final int NIB_MIN = 0;
	/**
	 * Set once the screen is leaving, so that messages still queued in msgTool after finish are
	 * ignored by onHandleMessage and onHandleError.
	 */
	private boolean closing = false;

	private User user;
	private int userId;
	private int deviceId;

	private TextView tvNibSys;
	private TextView tvNibDia;
	private TextView tvNibPulse;
	private View progBarDivNib;
	private View progBarNib0;
	private View progBarNib;
	private ImageView imgHeartBeat;
	private ImageView imgHeartBeat1;
	private Button btnMeasure;
	private TtsTool ttsTool;
	private ProgTool progTool;
	private MsgTool msgTool;
	private BleTool bleTool;

	/**
	 * Holds every received byte until startMeasure clears it; a finished packet is copied from its
	 * last packLength entries.
	 */
	private List<Byte> datas = new ArrayList<Byte>();
	private int readedCnt = 0;
	private int packLength = 0;
	/**
	 * The latest complete packet, written by the notification callback and read by onHandleData
	 * after msgTool.sendData.
	 */
	private byte[] notify = null;

	/**
	 * Sum of all pressure samples in this measurement; showNibData divides it by the sample count
	 * to get the map value.
	 */
	private int pressTotal = 0;
	private List<byte[]> pressDatas = new ArrayList<byte[]>();
	private List<byte[]> resultDatas = new ArrayList<byte[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_measure_bio_nib);
			Utils.setTitleBar(this);

			tvNibSys = (TextView) findViewById(R.id.tvNibSys);
			tvNibDia = (TextView) findViewById(R.id.tvNibDia);
			tvNibPulse = (TextView) findViewById(R.id.tvNibPulse);
			progBarDivNib = findViewById(R.id.progBarDivNib);
			progBarNib0 = findViewById(R.id.progBarNib0);
			progBarNib = findViewById(R.id.progBarNib);
			imgHeartBeat = (ImageView) findViewById(R.id.imgHeartBeat);
			imgHeartBeat1 = (ImageView) findViewById(R.id.imgHeartBeat1);
			btnMeasure = (Button) findViewById(R.id.btnMeasure);
			btnMeasure.setOnClickListener(this);

			// Stays cancelled unless showNibData stores a reading and switches it to RESULT_OK.
			setResult(Activity.RESULT_CANCELED);

			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			userId = extras.getInt("userId");
			if (userId > 0) {
				user = DbHelper.getUserById(this, userId);
				if (user != null) {
					msgTool = new MsgTool(this, 100L);
					// The address saved on the user from an earlier connection is passed in, and
					// discoverServices later overwrites it with the address actually connected.
					bleTool = new BleTool(this, new String[] { Const.DEVICE_BIOBPM }, deviceDesc, user.getBpmAddress(), 10000);
					ttsTool = new TtsTool(this);
					progTool = new ProgTool(this, "", new ProgListener() {
						@Override
						public void onCancel() {
							bleTool.close();
						}
					});
				}
			}
			// The button stays disabled until code 67914 arrives after notifications are set, so a
			// measurement cannot start before the device can answer.
			btnMeasure.setEnabled(false);
			progTool.update("正在搜索" + deviceDesc);
			msgTool.send(67911);

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
				closing = true;
				finish();
				return true;
			default:
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnMeasure:
				msgTool.send(101);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			closing = true;
			progTool.close();
			ttsTool.close();
			bleTool.close();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onHandleMessage(int what, String data) {
		// Once closing is set, no step of the chain runs, so a late callback cannot touch tools
		// already closed in onDestroy.
		if (closing) {
			return;
		}
		try {
			switch (what) {
			case 67911:
				openDevice();
				break;
			case 67912:
				connectDevice();
				break;
			case 67913:
				discoverServices();
				break;
			case 67914:
				handSuccess();
				break;
			case 67915:
				handBreak();
				break;
			case 102:
				setNotify();
				break;
			case 101:
				startMeasure();
				break;
			case 103:
				startMeasureComplete();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public void onHandleTips(String data) {
		Utils.alert(this, "提示", data);
	}

	@Override
	public void onHandleData(String data) {
		// Packets of three bytes or fewer are dropped, since byte 2 carries the packet type read
		// below.
		if (notify != null && notify.length > 3) {
			String message = Utils.bytesToHexString(notify);
			Log.d(TAG, message);
			// Type 2 packets are pressure samples, type 3 carry the result, and type 4 only
			// triggers showing the stored result.
			if (notify[0] == BioProtocol.HEADER) {
				if (notify[2] == 2) {
					pressDatas.add(notify);
					showPressData();
				} else if (notify[2] == 3) {
					resultDatas.add(notify);
				} else if (notify[2] == 4) {
					showNibData();
				}
			}
		}
	}

	@Override
	public void onHandleError(String msg) {
		if (closing) {
			return;
		}
		// The Bluetooth link is closed before asking, and confirming restarts the whole chain from
		// the search step with code 67911.
		progTool.hide();
		bleTool.close();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提醒");
		msg += "\r\n\r\n确认" + deviceDesc + "已准备好了吗？";
		dialog.setMessage(msg);
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					msgTool.send(67911, "");
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	@Override
	public void onHandleProgress(String msg) {
		progTool.update(msg);
	}

	private void handSuccess() {
		progTool.hide();
		btnMeasure.setEnabled(true);
	}

	private void handBreak() {
		progTool.hide();
		Utils.alert(this, "提示", deviceDesc + "连接已断开");
		btnMeasure.setEnabled(false);
	}

	/**
	 * Each step only sends the next message code from its callback, so the steps always run one
	 * after another on the handler rather than inside Bluetooth callbacks.
	 */
	private void openDevice() {
		progTool.update("正在搜索" + deviceDesc);
		bleTool.open(new BleActionListener() {
			@Override
			public void onFinish(Object data) {
				msgTool.send(67912);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		});
	}

	private void connectDevice() {
		progTool.update("正在连接" + deviceDesc);
		bleTool.connect(new BleActionListener() {
			@Override
			public void onFinish(Object data) {
				msgTool.send(67913);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		}, new BleDisconnectListener() {
			@Override
			public void onDisconnect(String msg) {
				msgTool.send(67915);
			}
		});
	}

	private void discoverServices() {
		String name = bleTool.getDeviceName();
		String address = bleTool.getDeviceAddress();
		Device device = new Device();
		device.setUserId(userId);
		device.setName(name);
		device.setAddress(address);
		DbHelper.setDevice(this, device);
		// deviceId is read back from the device after DbHelper.setDevice and later stamped on
		// every stored reading.
		deviceId = device.getId();
		progTool.update("正在发现" + deviceDesc + "服务");
		bleTool.discoverServices(new BleActionListener() {
			@Override
			public void onFinish(Object data) {
				// Remembering the address lets the next launch pass it to the BleTool constructor.
				user.setBpmAddress(bleTool.getDeviceAddress());
				DbHelper.setUser(MeasureBioNibActivity.this, user);
				msgTool.send(102);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		});
	}

	private void setNotify() {
		progTool.update("正在设置数据通知");
		bleTool.setNotify(BioProfile.CORE.SERVICE, BioProfile.CORE.CHAR_NOTIFY, BioProfile.DESCRIPTOR, "数据通知", true, new BleActionListener() {
			@Override
			public void onFinish(Object data) {
				msgTool.send(67914);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		}, new BleNotifyListener() {
			@Override
			public void onNotify(Object data) {
				// Reassemble packets: 0x55 header, then length byte, then payload
				if (data != null) {
					byte[] buffer = (byte[]) data;
					if (buffer.length > 0) {
						for (int l = 0; l < buffer.length; l++) {
							datas.add(buffer[l]);
							// A header byte starts a packet only when no packet is in progress;
							// inside a packet the same value is counted as data.
							if (buffer[l] == BioProtocol.HEADER && readedCnt == 0) {
								readedCnt = 1;
								packLength = 0;
								continue;
							}
							readedCnt++;
							// The byte right after the header is the length, and it counts the
							// header and itself, so readedCnt reaching it means the packet is
							// complete.
							if (packLength == 0) {
								packLength = buffer[l];
								continue;
							}
							if (readedCnt == packLength) {
								// Every complete packet is acknowledged to the device before it is
								// handed to onHandleData.
								answerData();
								int datasCnt = datas.size();
								// Example: bytes 55 05 02 A B give readedCnt 1 on the header, 2 on
								// the length byte with packLength 5, then 3, 4, 5, and the last
								// five stored bytes become notify.
								notify = new byte[packLength];
								for (int k = 0; k < packLength; k++) {
									notify[k] = datas.get((datasCnt - packLength) + k);
								}
								readedCnt = 0;
								packLength = 0;
								msgTool.sendData("");
							}
						}
					}
				}
			}

		}, false);
	}

	/**
	 * All reassembly and sample state is reset so that packets from a previous measurement cannot
	 * mix into this one.
	 */
	private void startMeasure() {
		// 启动测量
		datas.clear();
		pressTotal = 0;
		pressDatas.clear();
		resultDatas.clear();
		readedCnt = 0;
		packLength = 0;
		notify = null;
		// The start command and the acknowledgement in answerData are both built by
		// BioProtocol.makeCmd from the same value 5.
		byte[] cmdStart = BioProtocol.makeCmd((byte) 5);
		bleTool.writeChara(BioProfile.CORE.SERVICE, BioProfile.CORE.CHAR_WRITE, "启动测量", cmdStart, new BleActionListener() {
			@Override
			public void onFinish(Object object) {
				// A successful write sends 103, which disables the button while the measurement
				// runs.
				msgTool.send(103);
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		}, false);
	}

	private void answerData() {
		// 测量应答
		byte[] cmdAnswer = BioProtocol.makeCmd((byte) 5);
		bleTool.writeChara(BioProfile.CORE.SERVICE, BioProfile.CORE.CHAR_WRITE, "测量应答", cmdAnswer, new BleActionListener() {
			@Override
			public void onFinish(Object data) {
			}

			@Override
			public void onError(String msg) {
				msgTool.sendError(msg);
			}
		}, false);
	}

	/**
	 * Only the newest sample is shown, because onHandleData calls this right after appending each
	 * type 2 packet.
	 */
	private void showPressData() {
		// 显示压力值
		int cnt = pressDatas.size();
		if (cnt > 0) {
			byte[] pressData = pressDatas.get(cnt - 1);
			if (pressData.length >= 7) {
				// Byte 3 picks which of the two heart images is visible, so the image switches
				// between samples.
				int flag = pressData[3];
				int press;
				if (notify[6] < 0) {
					press = pressData[6] + 256;
				} else {
					press = pressData[6];
				}
				pressTotal += press;
				if (flag == 1) {
					imgHeartBeat.setVisibility(View.GONE);
					imgHeartBeat1.setVisibility(View.VISIBLE);
				} else {
					imgHeartBeat1.setVisibility(View.GONE);
					imgHeartBeat.setVisibility(View.VISIBLE);
				}
				tvNibDia.setText(String.valueOf(press));

				float pressRatio = 0;
				if (press >= 0) {
					// Example: press 150 gives ratio 150 / 300 = 0.5, and with a bar width of 600
					// cw becomes 300.
					pressRatio = (press - NIB_MIN) / (float) (NIB_MAX - NIB_MIN);
				}
				int w = progBarDivNib.getWidth();
				float cw = w * pressRatio;
				// Above 12 pixels progBarNib is shown and sized to the uncovered width w - cw;
				// below that progBarNib0 is shown instead.
				if (cw > 12) {
					if (progBarNib0.getVisibility() != View.INVISIBLE) {
						progBarNib0.setVisibility(View.INVISIBLE);
					}
					if (progBarNib.getVisibility() != View.VISIBLE) {
						progBarNib.setVisibility(View.VISIBLE);
					}
					ViewGroup.LayoutParams lp = progBarNib.getLayoutParams();
					lp.width = (w - (int) cw);
					progBarNib.setLayoutParams(lp);
				} else {
					if (progBarNib.getVisibility() != View.INVISIBLE) {
						progBarNib.setVisibility(View.INVISIBLE);
					}
					if (progBarNib0.getVisibility() != View.VISIBLE) {
						progBarNib0.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private void showNibData() {
		// 显示血压值
		if (resultDatas != null && resultDatas.size() > 0) {
			if (pressDatas != null && pressDatas.size() > 0) {
				byte[] resultData = resultDatas.get(0);
				if (resultData.length >= 13) {
					// The device sends the year as an offset from 2000 and the month as 1 to 12,
					// hence month - 1 for GregorianCalendar.
					int year = resultData[3] + 2000;
					int month = resultData[4];
					int date = resultData[5];
					int hour = resultData[6];
					int minute = resultData[7];
					int sys;
					// Adding 256 to a negative byte gives its unsigned value, the same as the &
					// 0xFF used for dia and pulse: byte 0x96 is -106 and becomes 150.
					if (resultData[8] < 0) {
						sys = resultData[8] + 256;
					} else {
						sys = resultData[8];
					}
					int dia = resultData[10] & 0xFF;
					int pulse = resultData[11] & 0xFF;
					Nib nib = new Nib();
					nib.setId(0);
					nib.setSync(1);
					nib.setRecordId(0);
					nib.setUserId(userId);
					nib.setDeviceId(deviceId);
					nib.setSys(sys);
					nib.setDia(dia);
					nib.setPulse(pulse);

					GregorianCalendar ts = new GregorianCalendar(year, month - 1, date, hour, minute, 0);
					String endTime = Utils.formatDateTime(ts.getTime());
					// The begin time is always set one minute before the end time given by the
					// device.
					ts.add(GregorianCalendar.MINUTE, -1);
					String beginTime = Utils.formatDateTime(ts.getTime());
					nib.setBeginTime(beginTime);
					nib.setEndTime(endTime);
					nib.setHr(0);
					nib.setHrDesc("心率正常");
					// Example: sys 125 and dia 88 fail the first band on sys and the second on
					// dia, so the reading gets grade 3.
					int grade = 0;
					String gradeDesc = "";
					// the higher band of the two readings decides
					if (sys < 120 && dia < 80) {
						grade = 1;
						gradeDesc = "理想";
					} else if (sys < 130 && dia < 85) {
						grade = 2;
						gradeDesc = "正常";
					} else if (sys < 140 && dia < 90) {
						grade = 3;
						gradeDesc = "临高";
					} else if (sys < 160 && dia < 100) {
						grade = 4;
						gradeDesc = "轻高";
					} else if (sys < 180 && dia < 110) {
						grade = 5;
						gradeDesc = "中高";
					} else if (sys >= 180 || dia >= 110) {
						grade = 6;
						gradeDesc = "重高";
					}
					nib.setGrade(grade);
					nib.setGradeDesc(gradeDesc);
					// map is the rounded mean of all pressure samples: a total of 450 over 4
					// samples gives 112.5, which Math.round makes 113.
					double d = pressTotal / (double) pressDatas.size();
					int map = (int) Math.round(d);
					nib.setMap(map);

					tvNibSys.setText(String.valueOf(nib.getSys()));
					tvNibDia.setText(String.valueOf(nib.getDia()));
					tvNibPulse.setText(String.valueOf(nib.getPulse()));

					DbHelper.setNib(this, nib);
					// The upload uses the id read from nib after DbHelper.setNib, since the
					// reading was built with id 0.
					DbHelper.uploadNib(this, "上传血压数据", nib.getId(), null);
					setResult(Activity.RESULT_OK);

					String tips = "血压测量完成，高压" + sys + "，低压" + dia + "，心率" + pulse;
					ttsTool.speak(tips);
				}
			}
		}
	}

	/**
	 * Runs once the start command is written, so the button cannot send a second start during a
	 * running measurement.
	 */
	private void startMeasureComplete() {
		btnMeasure.setEnabled(false);
	}

}
