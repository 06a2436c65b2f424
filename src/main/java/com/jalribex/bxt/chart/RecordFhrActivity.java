/*
 * Shows one recorded fetal heart rate session. It fetches the record and its audio when needed,
 * parses the comma separated heart rate, contraction and movement series, and replays them as a
 * scrolling chart kept in step with the audio. Each stage posts a message id to the main-thread
 * handler, which chains them as download data, download audio, load data, show form and start
 * play. During playback a timer posts a tick every 250 ms, and each tick advances currPosition by
 * one sample and redraws the chart over a grid bitmap rebuilt whenever the surface changes size.
 * The seek bar, the buttons and the media player all act on the shared currPosition and
 * mediaStatus.
 */
package com.jalribex.bxt.chart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.bxt.BaseActivity;
import com.jalribex.bxt.R;
import com.jalribex.bxt.entity.Fetal;
import com.jalribex.bxt.luckcome.ConstFetal;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.DbHelper;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.ImageLoader;
import com.jalribex.bxt.util.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the click listener itself, so every button and the status label are routed through
 * onClick.
 */
public class RecordFhrActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "RecordFhrActivity";
	/**
	 * Message ids read by handler; each loading stage sends the next one, so the values only need
	 * to differ from each other and from START_PLAY.
	 */
	private static final int DOWN_DATA = 11;
	private static final int DOWN_WAVE = 12;
	private static final int LOAD_DATA = 2;
	private static final int SHOW_FORM = 3;
	private static final int PLAY_RECORD = 1;
	private static final int PLAY_RECORD_TO = 4;

	/**
	 * Playback states kept in mediaStatus; onClick and playRecord read it to decide whether play,
	 * pause or a tick has any effect.
	 */
	private static final int MEDIA_STATUS_STOP = 1000;
	private static final int MEDIA_STATUS_PLAY = 1001;
	private static final int MEDIA_STATUS_PAUSE = 1002;

	private TextView tvMeasureTime;
	private TextView tvDuration;
	private TextView tvSyncStatus;
	private TextView tvFhr;
	private TextView tvToco;
	private TextView tvFm;

	private Button btnPlay;
	private Button btnPause;
	private Button btnStop;
	private Button btnUpload;
	private Button btnShowAdvice;
	private SurfaceView svWave;
	private SeekBar seekWave;
	private ImageView imgBabyFoot;

	/**
	 * Static background, grid and axis labels rendered by drawWaveBack at the surface's size;
	 * drawCurve paints it first under each frame and takes the chart size from it.
	 */
	private Bitmap surfaceBitmap = null;

	private Fetal fetal = null;
	/**
	 * Total length taken from the record, formatted once into durationStr for the elapsed/total
	 * label.
	 */
	private int duration = 0;
	private String durationStr = "00:00";
	/**
	 * Parsed series with one entry per 250 ms sample, all index-aligned; they stay null until
	 * loadData finds heart rate and contraction strings of equal length with more than one value.
	 */
	private List<Integer> fhrVals;
	private List<Integer> tocoVals;
	private List<Integer> fmVals;
	/**
	 * Holds the minute number at every 240th sample (240 × 250 ms = 60 s) and -1 elsewhere; for
	 * example index 480 holds 2, which is drawn as the label 2'.
	 */
	private List<Integer> timeVals;
	private String[] fhrs = null;
	private String[] tocos = null;
	private String[] fms = null;
	/**
	 * Index of the sample at the chart's right edge; -1 means playback has not started or was
	 * stopped, and drawCurve draws curves only once it is above 0.
	 */
	private int currPosition = -1;
	/**
	 * Width of the visible window in samples, 360 × 250 ms = 90 s; also sets the position
	 * PLAY_RECORD_TO jumps to on the first play.
	 */
	private static final int SHOW_STEPS = 360;
	private static final int START_PLAY = 21;

	private int mediaStatus = MEDIA_STATUS_STOP;
	private MediaPlayer mediaPlayer = null;

	/**
	 * Set in onDestroy so handler messages, timer ticks and drawCurve stop touching views and the
	 * surface.
	 */
	private boolean closing = false;

	private ImageLoader imageLoader = null;

	private Paint paintArea;
	private Paint paintText;
	private Paint paintTextTime;
	private Paint paintThick;
	private Paint paintThin;
	private Paint paintWave;

	/**
	 * True until the media player first becomes ready; that first preparation pauses at once and
	 * jumps one full window in instead of playing from the start.
	 */
	private boolean autoPlayTo = true;

	/**
	 * Wires the views, prepares paints and the surface callback, reads the Fetal passed under the
	 * extra key fetal, and starts the load chain with DOWN_DATA; RESULT_CANCELED stays unless an
	 * upload later succeeds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_record_fhr);

			Utils.setTitleBar(this);

			setResult(RESULT_CANCELED);

			tvMeasureTime = (TextView) findViewById(R.id.tvMeasureTime);
			tvDuration = (TextView) findViewById(R.id.tvDuration);
			tvSyncStatus = (TextView) findViewById(R.id.tvSyncStatus);
			tvFhr = (TextView) findViewById(R.id.tvFhr);
			tvToco = (TextView) findViewById(R.id.tvToco);
			tvFm = (TextView) findViewById(R.id.tvFm);

			btnPlay = (Button) findViewById(R.id.btnPlay);
			btnPause = (Button) findViewById(R.id.btnPause);
			btnStop = (Button) findViewById(R.id.btnStop);
			btnUpload = (Button) findViewById(R.id.btnUpload);
			btnShowAdvice = (Button) findViewById(R.id.btnShowAdvice);

			btnPlay.setOnClickListener(this);
			btnPause.setOnClickListener(this);
			btnStop.setOnClickListener(this);
			btnUpload.setOnClickListener(this);
			btnShowAdvice.setOnClickListener(this);

			svWave = (SurfaceView) findViewById(R.id.svWave);
			seekWave = (SeekBar) findViewById(R.id.seekWave);

			imgBabyFoot = (ImageView) findViewById(R.id.imgBabyFoot);

			// Must run before anything draws, because drawCurve uses these paints and drawWaveBack
			// is driven by the holder callback registered here.
			initSurface();

			imageLoader = new ImageLoader(this, 0, 0, false);

			Intent intent = getIntent();

			fetal = (Fetal) intent.getSerializableExtra("fetal");

			// drawCurve later asks this loader for the bitmap of imgBabyFoot to mark fetal
			// movements on the chart.
			imageLoader.loadRes(imgBabyFoot, "measure_fetalmovement_flag");

			sendMessage(DOWN_DATA);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Redraws the chart when focus returns and playback has a position, so the surface shows the
	 * current frame again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		try {
			if (hasFocus) {
				if (currPosition >= 0) {
					drawCurve();
				}
			}
			Log.w(TAG, "onWindowFocusChanged.hasFocus=" + hasFocus);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Sets closing first so any tick or message racing the teardown does nothing, then cancels the
	 * timer, drops pending PLAY_RECORD messages, releases the player and clears the loader.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			closing = true;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			if (handler != null) {
				handler.removeMessages(PLAY_RECORD);
				handler = null;
			}

			stopMedia();

			if (imageLoader != null) {
				imageLoader.clearEx();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		try {
			switch (item.getItemId()) {
			case android.R.id.home:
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

	/**
	 * Play acts only when not already playing and pause only while playing; the status label
	 * shares the advice action and is made clickable by loadData only when advice exists.
	 */
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btnPlay:
				if (mediaStatus != MEDIA_STATUS_PLAY) {
					playStart();
				}
				break;
			case R.id.btnPause:
				if (mediaStatus == MEDIA_STATUS_PLAY) {
					playPause();
				}
				break;
			case R.id.btnStop:
				playStop();
				break;
			case R.id.btnUpload:
				uploadQuestion(fetal);
				break;
			case R.id.tvSyncStatus:
			case R.id.btnShowAdvice:
				showFetalAdvice();
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Picks the first loading step. A record with sync 2 and no doctor is fetched again and reread
	 * from the database before the audio step; one with sync 2 and a doctor goes straight to the
	 * audio step; any other goes to LOAD_DATA. A failed fetch still continues to LOAD_DATA with
	 * the record held so far.
	 */
	private void downloadData() {
		if (fetal != null) {
			if (fetal.getSync() == 2) {
				if (Utils.isEmpty(fetal.getDoctor())) {
					final int fetalId = fetal.getId();
					DbHelper.downloadFetal(this, "下载数据", fetal.getUserId(),
							fetal.getRecordId(), new HttpUtilListener() {
								@Override
								public void onFinish(String response) {
									// Rereads by the id captured before the call, because fetal is
									// replaced here and the fetched copy is what the later steps
									// display.
									fetal = DbHelper.getFetalById(
											RecordFhrActivity.this, fetalId);
									sendMessage(DOWN_WAVE);
								}

								@Override
								public void onError(Exception ex) {
									Log.e(TAG, ex.getMessage(), ex);
									sendMessage(LOAD_DATA);
								}
							});
				} else {
					sendMessage(DOWN_WAVE);
				}
			} else {
				sendMessage(LOAD_DATA);
			}
		}
	}

	/**
	 * Maps the audio URL, with the server host removed, to a local file path and downloads only
	 * when that file is missing; success and failure both continue to LOAD_DATA, so the chart is
	 * shown even without sound.
	 */
	private void downloadWave() {
		if (fetal != null) {
			String url = fetal.getAudio();
			url = url.replace(Const.SERVER_HOST, "");
			String filePath = Utils.toFileName(url);
			File file = new File(filePath);
			if (file.exists()) {
				sendMessage(LOAD_DATA);
			} else {
				HttpUtil.doDownload(this, "下载声音", url, filePath,
						new HttpUtilListener() {
							@Override
							public void onFinish(String response) {
								sendMessage(LOAD_DATA);
							}

							@Override
							public void onError(Exception ex) {
								Log.e(TAG, ex.getMessage(), ex);
								sendMessage(LOAD_DATA);
							}
						});
			}
		}
	}

	private void showFetalAdvice() {
		if (fetal != null) {
			Intent intent = new Intent(this, RecordFhrAdviceActivity.class);
			intent.putExtra("fetal", fetal);
			startActivity(intent);
		}
	}

	/**
	 * Every stage, timer tick and network callback goes through here, so the work runs on the
	 * handler's thread in the order posted.
	 */
	private void sendMessage(int msgId) {
		Message msg = new Message();
		msg.what = msgId;
		handler.sendMessage(msg);
	}

	/**
	 * Prepares the paints shared by drawWaveBack and drawCurve and hooks surface size changes to
	 * rebuild the background; the seek bar pauses playback when touched and seeks while the user
	 * drags.
	 */
	private void initSurface() {
		paintArea = new Paint();
		paintArea.setColor(Color.argb(255, 173, 239, 173));

		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.argb(255, 233, 0, 0));
		paintText.setTextSize(16);
		paintText.setTextAlign(Paint.Align.CENTER);

		paintTextTime = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintTextTime.setColor(Color.argb(255, 51, 51, 51));
		paintTextTime.setTextSize(18);
		paintTextTime.setTextAlign(Paint.Align.CENTER);

		paintThick = new Paint();
		paintThick.setColor(Color.argb(128, 233, 0, 0));
		paintThick.setStrokeWidth(2);
		paintThin = new Paint();
		paintThin.setColor(Color.argb(128, 233, 0, 0));
		paintThin.setStrokeWidth(1);
		paintWave = new Paint();
		paintWave.setColor(Color.argb(255, 51, 51, 51));
		paintWave.setStrokeWidth(1.5f);
		paintWave.setAntiAlias(true);
		paintWave.setStrokeCap(Paint.Cap.ROUND);
		paintWave.setStrokeJoin(Paint.Join.ROUND);

		SurfaceHolder.Callback svCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int fmt, int width,
					int height) {
				// Also fires with the first size after creation; until then surfaceBitmap is null
				// and drawCurve draws no curves.
				drawWaveBack(holder, width, height);
			}
		};
		SurfaceHolder holder = svWave.getHolder();
		holder.addCallback(svCallback);

		seekWave
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						try {
							playPause();
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek here; progress set by playRecord arrives with
						// fromUser false and must not seek the audio on every tick.
						if (fromUser) {
							try {
								playRecordTo(progress);
							} catch (Exception ex) {
								Log.e(TAG, ex.getMessage(), ex);
							}
						}
					}
				});
	}

	/**
	 * Moves the chart to a sample index and seeks the audio proportionally, mapping the last index
	 * to the full duration. For example, with 2401 samples (cnt becomes 2400), a 600000 ms clip
	 * and progress 1200, the player seeks to 600000 × 1200 / 2400 = 300000.
	 */
	private void playRecordTo(int progress) {
		if (fhrVals != null) {
			int cnt = fhrVals.size();
			if (cnt > 1) {
				cnt = cnt - 1;
				currPosition = progress;
				drawCurve();

				// The player is null after completion or before playback starts; the chart still
				// moves.
				if (mediaPlayer != null) {
					int dur = mediaPlayer.getDuration();
					if (dur > 0) {
						float pos = dur * (float) progress / cnt;
						mediaPlayer.seekTo((int) pos);
					}
				}
			}
		}
	}

	/**
	 * Fills the summary views from fetal and rebuilds the series lists from its comma separated
	 * strings, then sends SHOW_FORM whether or not the series parsed.
	 */
	private void loadData() {
		if (fetal != null) {
			// Shows the end time from index 5 up to 16, so that string must be at least 16
			// characters long or substring throws.
			tvMeasureTime.setText(fetal.getEndTime().substring(5, 16));
			duration = fetal.getDuration();
			durationStr = Utils.toMinuteAndSecond(duration);
			String curDurationStr = "00:00";
			tvDuration.setText(curDurationStr + "/" + durationStr);
			String statusStr;
			int sync = fetal.getSync();
			String advice = fetal.getAdvice();
			// Three labels, for sync below 2, for sync 2 or more with empty advice, and for advice
			// present; only the last one shows the advice button.
			if (sync < 2) {
				statusStr = "未上传";
			} else if (Utils.isEmpty(advice)) {
				statusStr = "待判读";
			} else {
				statusStr = "有医嘱";
			}
			if (statusStr.equals("有医嘱")) {
				btnShowAdvice.setVisibility(View.VISIBLE);
			} else {
				btnShowAdvice.setVisibility(View.GONE);
			}
			tvSyncStatus.setText(statusStr);
			if (!Utils.isEmpty(advice)) {
				tvSyncStatus.setTextColor(Color.parseColor("#ff71c5"));
				tvSyncStatus.setOnClickListener(this);
			}
			int fhr = fetal.getFhrAvg();
			// An average outside the fhrValDown to fhrValUp range gets one colour and an average
			// inside it gets another.
			if (fhr < ConstFetal.fhrValDown || fhr > ConstFetal.fhrValUp) {
				tvFhr.setTextColor(Color.parseColor("#ffb401"));
			} else {
				tvFhr.setTextColor(Color.parseColor("#20d17e"));
			}
			tvFhr.setText(fhr + "");
			tvToco.setText(fetal.getTocoAvg() + "");
			tvFm.setText(fetal.getFmCnt() + "");

			String fhrStr = fetal.getFhr();
			String tocoStr = fetal.getToco();
			String fmStr = fetal.getFm();

			// show fhr and toco wave
			if (!Utils.isEmpty(fhrStr)) {
				fhrs = fhrStr.split(",");
			}
			if (!Utils.isEmpty(tocoStr)) {
				tocos = tocoStr.split(",");
			}
			List<Integer> fetalMovements = new ArrayList<Integer>();
			if (!Utils.isEmpty(fmStr)) {
				// The movement string lists sample indices, not per-sample flags; for example
				// 12,480 puts 1 in fmVals at samples 12 and 480 and 0 everywhere else.
				fms = fmStr.split(",");
				if (fms != null && fms.length > 0) {
					for (int i = 0; i < fms.length; i++) {
						fetalMovements.add(Integer.parseInt(fms[i]));
					}
				}
			}
			// Heart rate and contraction must have the same count, above one, because each index
			// pairs them; on a mismatch the lists keep their previous value, which is null on the
			// first load.
			if (fhrs != null && tocos != null) {
				int cnt = fhrs.length;
				if (cnt > 1 && cnt == tocos.length) {
					seekWave.setMax(cnt - 1);
					fhrVals = new ArrayList<Integer>();
					tocoVals = new ArrayList<Integer>();
					fmVals = new ArrayList<Integer>();
					timeVals = new ArrayList<Integer>();
					for (int i = 0; i < cnt; i++) {
						int fv = Integer.parseInt(fhrs[i]);
						int tv = Integer.parseInt(tocos[i]);
						fhrVals.add(fv);
						tocoVals.add(tv);
						fmVals.add(fetalMovements.contains(i) ? 1 : 0);
						if ((i % 240) == 0) {
							timeVals.add(i / 240);
						} else {
							timeVals.add(-1);
						}
					}
				}
			}
			sendMessage(SHOW_FORM);
		}
	}

	/**
	 * Resets the buttons to the idle layout, hiding stop and pause, then starts playback through
	 * START_PLAY.
	 */
	private void showForm() {
		if (fetal != null) {
			btnStop.setVisibility(View.GONE);
			// a record not yet on the server can be uploaded from here
			btnUpload.setVisibility(fetal.getSync() < 2 ? View.VISIBLE : View.GONE);
			btnPause.setVisibility(View.GONE);
			btnPlay.setVisibility(View.VISIBLE);

			sendMessage(START_PLAY);
		}
	}

	/**
	 * Asks for confirmation first; only the positive button uploads, while the negative button and
	 * cancelling do nothing.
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
	 * On success marks the in-memory record as sync 2, returns RESULT_OK to the caller and reruns
	 * LOAD_DATA so the status label and upload button reflect the new state; on failure only a
	 * toast is shown.
	 */
	private void uploadData(final Fetal fetal) {
		if (fetal != null) {
			DbHelper.uploadFetal(this, "上传数据", fetal.getId(),
					new HttpUtilListener() {
						@Override
						public void onFinish(String response) {
							fetal.setSync(2);
							setResult(RESULT_OK);
							Toast.makeText(RecordFhrActivity.this, "上传成功",
									Toast.LENGTH_SHORT).show();
							sendMessage(LOAD_DATA);
						}

						@Override
						public void onError(Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
							Toast.makeText(RecordFhrActivity.this, "上传失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/**
	 * Dispatches message ids on the main thread and ignores all of them once closing is set.
	 * PLAY_RECORD_TO jumps to the last index of the first full window, which is 359, or to the
	 * last sample if the record is shorter; with 200 samples it goes to 199.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (!closing) {
				try {
					if (msg.what == DOWN_DATA) {
						downloadData();
					} else if (msg.what == DOWN_WAVE) {
						downloadWave();
					} else if (msg.what == PLAY_RECORD) {
						playRecord();
					} else if (msg.what == START_PLAY) {
						playStart();
					} else if (msg.what == LOAD_DATA) {
						loadData();
					} else if (msg.what == SHOW_FORM) {
						showForm();
					} else if (msg.what == PLAY_RECORD_TO) {
						if (fhrVals != null) {
							int cnt = fhrVals.size() - 1;
							int pos = SHOW_STEPS - 1;
							if (pos > cnt) {
								pos = cnt;
							}
							seekWave.setProgress(pos);
							playRecordTo(pos);
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		}
	};

	/**
	 * Drive the playback ticks; they are replaced together and cleared before each new start so
	 * only one tick stream runs.
	 */
	private Timer timer = null;
	private TimerTask task = null;

	/**
	 * Cancels the task and the timer, skipping either one that is already null.
	 */
	private void clearTimer() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Ticks run on the timer's own thread every 250 ms after a first 250 ms delay, one sample per
	 * tick, and only post PLAY_RECORD so the drawing happens on the handler's thread.
	 */
	private void setTimer() {
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				if (!closing) {
					sendMessage(PLAY_RECORD);
				}
			}
		};
		timer.schedule(task, 250, 250);
	}

	/**
	 * Releases any current player and prepares a new one from the local copy of the audio; if that
	 * file does not exist, no data source is set and the chart runs without sound.
	 */
	private void startMedia() {
		try {
			stopMedia();
			if (fetal != null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								try {
									mediaPlayer.start();
									// The first preparation starts and then pauses at once, and
									// PLAY_RECORD_TO moves the chart and audio one window in, so
									// the screen opens on a full window.
									if (autoPlayTo) {
										autoPlayTo = false;
										playPause();
										sendMessage(PLAY_RECORD_TO);
									}
								} catch (Exception ex) {
									Log.e(TAG, ex.getMessage(), ex);
								}
							}
						});
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									// After completion the player is gone, so pause and continue
									// do nothing until playRecord wraps around and calls
									// startMedia again.
									mediaPlayer.release();
									mediaPlayer = null;
								} catch (Exception ex) {
									Log.e(TAG, ex.getMessage(), ex);
								}
							}
						});
				String url = fetal.getAudio();
				// A full URL is cut down to its path under the server host so that it resolves
				// inside Const.FILE_DIR.
				if (url.indexOf("http") >= 0) {
					url = url.replace(Const.SERVER_HOST + File.separatorChar, "");
				}
				String filePath = Const.FILE_DIR + File.separator + url;
				File file = new File(filePath);
				if (file.exists()) {
					mediaPlayer.setDataSource(file.getPath());
					mediaPlayer.prepare();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	private void pauseMedia() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	private void continueMedia() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * Stops the player only while it is playing but always releases it, leaving mediaPlayer null.
	 */
	private void stopMedia() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Resumes the existing player after a pause and otherwise builds a new one; the timer is reset
	 * either way, and currPosition starts at 0 if playback had not begun or was stopped.
	 */
	private void playStart() {
		if (currPosition < 0) {
			currPosition = 0;
		}
		clearTimer();
		if (mediaStatus == MEDIA_STATUS_PAUSE) {
			continueMedia();
		} else {
			startMedia();
		}
		setTimer();
		btnPlay.setVisibility(View.GONE);
		btnPause.setVisibility(View.VISIBLE);
		mediaStatus = MEDIA_STATUS_PLAY;
	}

	/**
	 * Stops the ticks before pausing the audio so the chart freezes at the same sample.
	 */
	private void playPause() {
		clearTimer();
		pauseMedia();
		btnPause.setVisibility(View.GONE);
		btnPlay.setVisibility(View.VISIBLE);
		mediaStatus = MEDIA_STATUS_PAUSE;
	}

	/**
	 * Returns to position -1 and releases the player, so the next play creates a new player from
	 * the start; drawCurve then shows only the background and 00:00.
	 */
	private void playStop() {
		currPosition = -1;
		clearTimer();
		stopMedia();
		seekWave.setProgress(0);
		btnPlay.setVisibility(View.GONE);
		btnPause.setVisibility(View.VISIBLE);
		mediaStatus = MEDIA_STATUS_STOP;

		drawCurve();
	}

	/**
	 * Advances one sample per tick while playing. Past the last sample it restarts at 1, not 0,
	 * because drawCurve needs a previous sample, and starts a fresh player, so the record loops
	 * with the seek bar following.
	 */
	private void playRecord() {
		if (mediaStatus == MEDIA_STATUS_PLAY) {
			currPosition++;
			int cnt = fhrVals.size();
			if (currPosition >= cnt) {
				currPosition = 1;
				startMedia();
			}
			seekWave.setProgress(currPosition);
			drawCurve();
		}
	}

	/**
	 * Builds the static chart at the given size. The heart rate panel fills the top two thirds and
	 * the contraction panel the bottom third, each inset by 10 px; background, grid and label
	 * layers are merged into surfaceBitmap, which is then posted to the surface.
	 */
	private void drawWaveBack(SurfaceHolder holder, int width, int height) {
		if (surfaceBitmap != null) {
			surfaceBitmap.recycle();
			surfaceBitmap = null;
			System.gc();
		}

		surfaceBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// 创建canvas及关联它的bitmap
		Canvas currBitmapCanvas = new Canvas(surfaceBitmap);

		// 背景bitmap
		Bitmap bgBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas bgCanvas = new Canvas(bgBitmap);
		// 网格bitmap
		Bitmap gridBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas gridCanvas = new Canvas(gridBitmap);
		// 文本bitmap
		Bitmap txtBitmap = Bitmap
				.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas txtCanvas = new Canvas(txtBitmap);

		bgCanvas.drawColor(Color.WHITE);

		// Splits the surface at one third and two thirds; for a 630 px surface these are 210 and
		// 420, leaving 400 px of heart rate grid and 190 px of contraction grid.
		int height1 = (int) (height / 3f);
		int height2 = (int) (height * 2f / 3f);
		int heightFhr = height2 - 20;
		int heightToco = height1 - 20;

		// Sets 21 heart rate rows of 10 bpm and 10 contraction rows of 10 units, matching the
		// labels below, plus 9 columns with every third line thick.
		int fhrRows = 21;
		int tocoRows = 10;
		float stepFhr = (float) heightFhr / fhrRows;
		float stepToco = (float) heightToco / tocoRows;
		float stepCol = (width - 20) / 9f;

		// Row 9 from the bottom is labelled 30 + 90 = 120 and row 13 is labelled 30 + 130 = 160,
		// so the shaded band covers 120 to 160 bpm.
		float yFhrDown = height2 - 10 - 9 * stepFhr;
		float yFhrUp = height2 - 10 - 13 * stepFhr;
		bgCanvas.drawRect(10, yFhrUp, width - 10, yFhrDown, paintArea);
		// 画边框
		Paint paint;
		gridCanvas.drawLine(10, 10, width - 10, 10, paintThick);
		gridCanvas.drawLine(10, 10, 10, height2 - 10, paintThick);
		gridCanvas.drawLine(width - 10, 10, width - 10, height2 - 10, paintThick);
		gridCanvas.drawLine(10, height2 - 10, width - 10, height2 - 10, paintThick);
		gridCanvas.drawLine(10, height2 + 10, width - 10, height2 + 10, paintThick);
		gridCanvas.drawLine(10, height2 + 10, 10, height - 10, paintThick);
		gridCanvas.drawLine(width - 10, height2 + 10, width - 10, height - 10,
				paintThick);
		gridCanvas.drawLine(10, height - 10, width - 10, height - 10,
				paintThick);
		// 画Y胎心率(bpm)
		for (int i = 1; i < fhrRows; i++) {
			paint = paintThin;
			if ((i % 3) == 0) {
				paint = paintThick;
			}
			gridCanvas.drawLine(10, 10 + i * stepFhr, width - 10, 10 + i * stepFhr,
					paint);
		}
		// 画Y宫缩(mmHg)
		for (int i = 1; i < tocoRows; i++) {
			gridCanvas.drawLine(10, height2 + 10 + i * stepToco, width - 10, height2 + 10
					+ i * stepToco, paintThin);
		}
		// 画X直线
		for (int i = 1; i < 9; i++) {
			paint = paintThin;
			if ((i % 3) == 0) {
				paint = paintThick;
			}
			float x = 10 + i * stepCol;
			gridCanvas.drawLine(x, 10, x, height2 - 10, paint);
			gridCanvas.drawLine(x, height2 + 10, x, height - 10, paint);
		}

		// draw bpm text
		int labelHalfWidth = 16;
		int labelHalfHeight = 8;
		DecimalFormat mFormat = new DecimalFormat(
				"###########0");
		Paint.FontMetricsInt fontMetrics = paintText.getFontMetricsInt();
		Rect rt;
		// Labels sit on the third and sixth vertical lines.
		int cx1 = (int) (10 + 3 * stepCol);
		int cx2 = (int) (10 + 3 * stepCol * 2);
		String bpm;
		String toco;
		int cy;
		for (int i = 0; i <= fhrRows; i++) {
			if ((i % 3) == 0) {
				bpm = mFormat.format(30 + 10 * i);
				cy = (int) (height2 - 10 - i * stepFhr);
				rt = new Rect(cx1 - labelHalfWidth, cy - labelHalfHeight, cx1
						+ labelHalfWidth, cy + labelHalfHeight);
				// Centres the text vertically in rt by placing the baseline so that the midpoint
				// of the font's top and bottom falls on the rectangle's midpoint.
				float baseline = (rt.bottom + rt.top - fontMetrics.bottom - fontMetrics.top) / 2f;
				// 清除文本原来位置上的网格
				txtCanvas.drawBitmap(bgBitmap, rt, rt, null);
				// Shifts the same rectangle to the second label column so it is cleared there too.
				rt.left = cx2 - labelHalfWidth;
				rt.right = cx2 + labelHalfWidth;
				txtCanvas.drawBitmap(bgBitmap, rt, rt, null);

				txtCanvas.drawText(bpm, cx1, baseline, paintText);
				txtCanvas.drawText(bpm, cx2, baseline, paintText);
			}
		}
		// draw mmHg text
		for (int i = 0; i <= tocoRows; i++) {
			if ((i % 2) == 0) {
				toco = mFormat.format(0 + 10 * i);
				cy = (int) (height - 10 - i * stepToco);
				rt = new Rect(cx1 - labelHalfWidth, cy - labelHalfHeight, cx1
						+ labelHalfWidth, cy + labelHalfHeight);
				float baseline = (rt.bottom + rt.top - fontMetrics.bottom - fontMetrics.top) / 2f;
				// 清除文本原来位置上的网格
				txtCanvas.drawBitmap(bgBitmap, rt, rt, null);
				rt.left = cx2 - labelHalfWidth;
				rt.right = cx2 + labelHalfWidth;
				txtCanvas.drawBitmap(bgBitmap, rt, rt, null);

				txtCanvas.drawText(toco, cx1, baseline, paintText);
				txtCanvas.drawText(toco, cx2, baseline, paintText);
			}
		}

		// 背景+网格+文本
		currBitmapCanvas.drawBitmap(bgBitmap, 0, 0, null);
		currBitmapCanvas.drawBitmap(gridBitmap, 0, 0, null);
		// The text layer must be drawn last, because its patches copied from the background hide
		// the grid lines behind each label.
		currBitmapCanvas.drawBitmap(txtBitmap, 0, 0, null);

		// free bitmap
		bgBitmap.recycle();
		gridBitmap.recycle();
		txtBitmap.recycle();
		System.gc();

		// 在画图
		Canvas canvas = holder.lockCanvas();
		// 画背景图
		canvas.drawBitmap(surfaceBitmap, 0, 0, null);

		holder.unlockCanvasAndPost(canvas);
		holder.lockCanvas(new Rect(0, 0, 0, 0));
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Updates the elapsed time label. When the series are consistent and currPosition lies between
	 * 1 and the last index, it draws the visible window of heart rate and contraction segments,
	 * movement markers and minute labels onto a fresh bitmap, then posts the background plus that
	 * bitmap to the surface.
	 */
	private void drawCurve() {
		if (!closing) {
			// Counts samples up to and including the current one at 250 each; position 239 gives
			// 240 × 250 = 60000, and the stopped state -1 gives 0.
			int elapsed = (currPosition + 1) * 250;
			String elapsedStr = Utils.toMinuteAndSecond(elapsed);
			tvDuration.setText(elapsedStr + "/" + durationStr);

			Bitmap bitmap = null;
			if (svWave != null && surfaceBitmap != null
					&& fhrVals != null
					&& fhrVals.size() > 1
					&& fhrVals.size() == tocoVals.size()
					&& fhrVals.size() == fmVals.size()
					&& currPosition > 0
					&& currPosition < fhrVals.size()
					) {
				int width = surfaceBitmap.getWidth();
				int height = surfaceBitmap.getHeight();
				// 创建bitmap
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				// 创建canvas及关联它的bitmap
				Canvas currBitmapCanvas = new Canvas(bitmap);

				width = width - 20;
				int height1 = (int) (height / 3f);
				int height2 = (int) (height * 2f / 3f);
				int heightFhr = height2 - 20;
				int heightToco = height1 - 20;
				float y0Fhr = height2 - 10;
				float y0Toco = height - 10;

				// The window never starts before 1 because each segment also reads index i - 1; at
				// position 500 it starts at 140.
				int xiFrom = currPosition - SHOW_STEPS;// 最多显示 SHOW_STEPS 个点
				if (xiFrom < 1){
					xiFrom = 1;
				}

				// Each sample gets width/360 px, with the oldest segment starting at the left
				// inset.
				float xStep = width / (float) SHOW_STEPS;
				// Pixels per bpm over the 210 bpm span. For example, with heightFhr 420 the scale is
				// 2 px per bpm, so 150 bpm is drawn 240 px above the bottom line.
				float yStepFhr = heightFhr / 210f;
				// Contraction uses a 100 unit span; with heightToco 190 that gives 1.9 px per
				// unit.
				float yStepToco = heightToco / 100f;

				for (int i = xiFrom; i <= currPosition; i++) {
					int fhr0 = fhrVals.get(i - 1);
					int fhr1 = fhrVals.get(i);
					int toco0 = tocoVals.get(i - 1);
					int toco1 = tocoVals.get(i);
					int fm = fmVals.get(i);
					int minute = timeVals.get(i - 1);
					float xstart = 10 + (i - xiFrom) * xStep;
					float xend = 10 + (i - xiFrom + 1) * xStep;
					// A segment is drawn only when both of its ends lie within fhrMin to fhrMax,
					// which leaves gaps at out-of-range samples; the contraction check below works
					// the same way.
					if (fhr0 >= ConstFetal.fhrMin && fhr0 <= ConstFetal.fhrMax) {
						if (fhr1 >= ConstFetal.fhrMin && fhr1 <= ConstFetal.fhrMax) {
							float ystart = y0Fhr - (fhr0 - ConstFetal.fhrMin) * yStepFhr;
							float yend = y0Fhr - (fhr1 - ConstFetal.fhrMin) * yStepFhr;
							currBitmapCanvas.drawLine(xstart, ystart, xend,
									yend, paintWave);
						}
					}
					if (toco0 >= ConstFetal.tocoMin && toco0 <= ConstFetal.tocoMax) {
						if (toco1 >= ConstFetal.tocoMin && toco1 <= ConstFetal.tocoMax) {
							float ystart = y0Toco - (toco0 - ConstFetal.tocoMin) * yStepToco;
							float yend = y0Toco - (toco1 - ConstFetal.tocoMin) * yStepToco;
							currBitmapCanvas.drawLine(xstart, ystart, xend,
									yend, paintWave);
						}
					}
					// Markers are centred on the segment's end and 5 px above the heart rate
					// panel's bottom border.
					if (fm > 0) {
						Bitmap bitmapFm = imageLoader.getBitmap(imgBabyFoot);
						if (bitmapFm != null) {
							currBitmapCanvas.drawBitmap(bitmapFm, xend
									- bitmapFm.getWidth() / 2, height2 - 15f
									- bitmapFm.getHeight() / 2, null);
						}
					}
					// Minute labels go in the 20 px gap between the two panels.
					if (minute >= 0) {
						currBitmapCanvas.drawText(minute + "'", xend, height2 + 5 + 1,
								paintTextTime);
					}
				}
			}

			// The background is repainted every frame because a surface's canvas contents are not
			// kept between posts.
			if (!closing && svWave != null) {
				SurfaceHolder holder = svWave.getHolder();
				if (holder != null) {
					// 在画图
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						// 画背景图
						if (surfaceBitmap != null) {
							canvas.drawBitmap(surfaceBitmap, 0, 0, null);
						}

						// draw time curve
						if (bitmap != null) {
							canvas.drawBitmap(bitmap, 0, 0, null);
						}

						holder.unlockCanvasAndPost(canvas);

						// The frame bitmap is created on each call and recycled after posting,
						// while surfaceBitmap is kept for later frames.
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
			}
		}
	}
}
