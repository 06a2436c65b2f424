/*
 * Finds a Bluetooth device whose name matches the configured types and talks to it over an RFCOMM
 * serial socket, passing framed packets to the caller. init must run first: it stores the name
 * filters, the optional target address, the two header bytes and the length mode, and creates the
 * tables and the adapter. open checks bonded devices and/or runs discovery through two broadcast
 * receivers, narrows foundDevices to one device (directly or with a picker dialog) and reports
 * once to a BleActionListener. connect opens the socket and starts a read thread that parses
 * packets and sends each payload to the listener that readData registered for its command.
 */
package com.jalribex.bxt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BltTool extends Binder {
	private static final String TAG = "BltTool";
	/**
	 * Length modes: with VAR each packet carries its own payload length byte after the headers;
	 * with FIXED a command byte follows instead and the length comes from the table filled by
	 * readData.
	 */
	public static final int PACK_LENGTH_VAR = 0;
	public static final int PACK_LENGTH_FIXED = 1;
	private Activity context = null;
	private List<String> deviceTypes = new ArrayList<String>();
	private String deviceDesc = "";
	private String scanAddress = "";
	private int packHeader0;
	private int packHeader1;
	private int packLength;
	private BluetoothAdapter btAdapter = null;
	private BluetoothDevice btDevice = null;
	private BluetoothSocket btSocket = null;
	private InputStream bis = null;
	private OutputStream bos = null;
	private Handler handler = new Handler();
	private BleActionListener listener = null;
	private BleDisconnectListener disconnectListener = null;
	/**
	 * Maps a command byte to its payload length and is used only in fixed-length mode; it is keyed
	 * the same way as notifyListeners, and disconnect clears both.
	 */
	private Hashtable<Integer, Integer> cmds = null;
	private Hashtable<Integer, BleNotifyListener> notifyListeners = null;
	/**
	 * Guards open against re-entry; onFinish and onError clear it, and so does onDisconnect when a
	 * disconnect listener is set.
	 */
	private boolean scaning = false;
	/**
	 * Volatile because disconnect clears it from another thread to end the read loop.
	 */
	private volatile boolean reading = false;
	private List<BluetoothDevice> foundDevices = null;
	/**
	 * Runs when discovery ends. If discovery found nothing, it falls back to bonded devices with
	 * matching names, keeping only one if its address equals scanAddress; selectDevice then
	 * reports the result or asks the user to choose.
	 */
	private BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				unregisterReceiver();
				if (foundDevices.size() == 0) {
					Set<BluetoothDevice> bondedDevices = btAdapter
							.getBondedDevices();
					for (BluetoothDevice device : bondedDevices) {
						String name = device.getName();
						if (containDevice(name)) {
							foundDevices.add(device);
							if (!Utils.isEmpty(scanAddress)) {
								String address = device.getAddress();
								if (address.equals(scanAddress)) {
									foundDevices.clear();
									foundDevices.add(device);
									break;
								}
							}
						}
					}
				}
				selectDevice();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError("没有找到" + deviceDesc);
			}
		}
	};
	private BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				// The contains check keeps the same device from being listed twice.
				if (containDevice(name) && !foundDevices.contains(device)) {
					foundDevices.add(device);
					if (!Utils.isEmpty(scanAddress)) {
						String address = device.getAddress();
						if (address.equals(scanAddress)) {
							// On an address match the scan ends early; the work is posted to the
							// handler, so it runs on the looper thread the handler was created on.
							handler.post(new Runnable() {
								public void run() {
									try {
										unregisterReceiver();
										btAdapter.cancelDiscovery();
										foundDevices.clear();
										foundDevices.add(device);
										selectDevice();
									} catch (Exception ex) {
										Log.e(TAG, ex.getMessage(), ex);
										onError(deviceDesc + "搜索失败");
									}
								}
							});
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError("没有找到" + deviceDesc);
			}
		}
	};

	public String getScanAddress() {
		return scanAddress;
	}

	public void setScanAddress(String scanAddress) {
		this.scanAddress = scanAddress;
	}

	public BluetoothDevice getBtDevice() {
		return btDevice;
	}

	public void setBtDevice(BluetoothDevice btDevice) {
		this.btDevice = btDevice;
	}

	/**
	 * Must run before open, connect or disconnect, which use the tables, the list and the adapter
	 * created here; getDefaultAdapter returns null when the device has no Bluetooth, which open
	 * reports as an error.
	 */
	public void init(Activity context, String[] deviceTypes,
			String deviceDesc, String scanAddress, int packHeader0,
			int packHeader1, int packLength) {
		this.context = context;
		this.deviceTypes.clear();
		this.deviceTypes.addAll(Arrays.asList(deviceTypes));
		this.deviceDesc = deviceDesc;
		this.scanAddress = scanAddress;
		this.packHeader0 = packHeader0;
		this.packHeader1 = packHeader1;
		this.packLength = packLength;
		this.cmds = new Hashtable<Integer, Integer>();
		this.notifyListeners = new Hashtable<Integer, BleNotifyListener>();
		this.foundDevices = new ArrayList<BluetoothDevice>();
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * True when deviceName contains any configured type as a substring, e.g. the type BP matches
	 * the name ABP-01; false for an empty name or an empty type list.
	 */
	private boolean containDevice(String deviceName) {
		boolean ret = false;
		if (deviceTypes.size() > 0 && !Utils.isEmpty(deviceName)) {
			for (String key : deviceTypes) {
				if (deviceName.indexOf(key) >= 0) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * The receivers are registered as a pair so that unregisterReceiver removes both at once.
	 */
	private void registerReceiver() {
		IntentFilter foundFilter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(foundReceiver, foundFilter);
		IntentFilter finishedFilter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(finishedReceiver, finishedFilter);
	}

	private void unregisterReceiver() {
		context.unregisterReceiver(foundReceiver);
		context.unregisterReceiver(finishedReceiver);
	}

	/**
	 * With one candidate it takes that device directly. With several it shows a list labelled by
	 * name plus the address from index 12, so a colon-separated address 00:11:22:33:44:55 shows as
	 * 44:55. Cancelling the dialog reports an error.
	 */
	private void selectDevice() {
		if (btAdapter == null || foundDevices == null
				|| foundDevices.size() <= 0) {
			onError("没有找到" + deviceDesc);
		} else {
			if (foundDevices.size() == 1) {
				btDevice = foundDevices.get(0);
				foundDevice();
			} else {
				String[] names = new String[foundDevices.size()];
				for (int i = 0; i < foundDevices.size(); i++) {
					BluetoothDevice bDevice = foundDevices.get(i);
					names[i] = bDevice.getName() + "（"
							+ bDevice.getAddress().substring(12) + "）";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("请选择" + deviceDesc);
				builder.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (foundDevices.size() > 0) {
								btDevice = foundDevices.get(which);
								foundDevice();
							}
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
							onError(deviceDesc + "选择失败");
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						onError("没有选择" + deviceDesc);
					}
				});
				builder.create().show();
			}
		}
	}

	private void foundDevice() {
		onFinish("已找到" + deviceDesc);
	}

	public boolean isEnabled() {
		return btAdapter.isEnabled();
	}

	public void enable() {
		if (!btAdapter.isEnabled()) {
			btAdapter.enable();
		}
	}

	/**
	 * Does nothing while a scan is in progress. On Android 6.0 and later it checks bonded devices
	 * first: a scanAddress match is used at once, other name matches are kept, and no match
	 * reports Const.BLT_TIPS without scanning. Otherwise discovery runs and the receivers finish
	 * the selection.
	 */
	public void open(BleActionListener listener) {
		if (!scaning) {
			scaning = true;
			this.listener = listener;
			try {
				if (btAdapter == null) {
					onError(deviceDesc + "蓝牙模块还未初始化");
				} else {
					if (!btAdapter.isEnabled()) {
						enable();
						// Gives the adapter a short moment to turn on before the recheck below; if
						// it is still off, the scan fails with an error.
						Thread.sleep(150);
					}
					if (btAdapter.isEnabled()) {
						foundDevices.clear();
						if (!btAdapter.isEnabled()) {
							btAdapter.enable();
						}
						boolean founded = false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0
							Set<BluetoothDevice> bondedDevices = btAdapter
									.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								String name = device.getName();
								if (!containDevice(name))
									continue;
								foundDevices.add(device);
								if (Utils.isEmpty(scanAddress))
									continue;
								String address = device.getAddress();
								if (address.equals(scanAddress)) {
									founded = true;
									btDevice = device;
									foundDevices.clear();
									foundDevices.add(device);
									break;
								}
							}
							if (foundDevices.size() == 0) {
								onError(Const.BLT_TIPS);
								return;
							}
						}
						if (founded) {
							selectDevice();
						} else {
							registerReceiver();
							// A false return means no scan started and no finished broadcast will
							// arrive, so the receivers are removed here.
							if (!btAdapter.startDiscovery()) {
								unregisterReceiver();
								onError("没有找到" + deviceDesc);
							}
						}
					} else {
						onError(deviceDesc + "蓝牙没打开");
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				onError("没有找到" + deviceDesc);
			}
		}
	}

	public void close() {
		try {
			disconnect();
			if (btAdapter != null && btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Stops the read loop first and waits 100 ms so the thread can leave its loop before the
	 * streams close. It also drops every registered command, so readData must be called again
	 * after reconnecting.
	 */
	public void disconnect() {
		try {
			reading = false;
			Thread.sleep(100);
			cmds.clear();
			notifyListeners.clear();
			if (btDevice != null && btSocket != null) {
				if (bis != null) {
					bis.close();
					bis = null;
				}
				if (bos != null) {
					bos.close();
					bos = null;
				}
				btSocket.close();
				btSocket = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Needs btDevice, set by the scan or by setBtDevice, and does nothing without it. Any existing
	 * socket is closed first; btSocket.connect blocks until the link is up or throws, and that
	 * exception reaches the caller.
	 */
	public void connect(BleDisconnectListener disconnectListener)
			throws Exception {
		this.disconnectListener = disconnectListener;
		if (btDevice != null) {
			if (btSocket != null)
				disconnect();
			// The well-known Serial Port Profile UUID.
			UUID uuid = UUID
					.fromString("00001101-0000-1000-8000-00805F9B34FB");
			btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(uuid);
			if (btSocket != null) {
				btSocket.connect();
				bis = btSocket.getInputStream();
				bos = btSocket.getOutputStream();
				reading = true;
				Thread readThread = new Thread(readRunnable);
				readThread.start();
			}
		}
	}

	/**
	 * Registers how many payload bytes follow this command byte (used in fixed mode) and who
	 * receives them; a later call for the same cmd replaces both.
	 */
	public void readData(int cmd, int dataLen, BleNotifyListener notifyListener) {
		if (cmds != null && notifyListeners != null) {
			cmds.put(cmd, dataLen);
			notifyListeners.put(cmd, notifyListener);
		}
	}

	public void writeData(byte[] data) throws Exception {
		if (bos != null) {
			bos.write(data);
			bos.flush();
		}
	}

	public String getDeviceName() {
		String ret = "";
		if (btDevice != null) {
			ret = btDevice.getName();
		}
		return ret;
	}

	public String getDeviceAddress() {
		String ret = "";
		if (btDevice != null) {
			ret = btDevice.getAddress();
		}
		return ret;
	}

	/**
	 * Each pass needs more than three bytes available and then the two header bytes. In fixed mode
	 * the third byte is the command and cmds gives the length. In variable mode the third byte is
	 * the length and cmd stays 0, so only a listener for command 0 receives it. Example: headers
	 * 0xAA 0x55, fixed mode, cmds {0x10:4}: the bytes AA 55 10 01 02 03 04 deliver [1,2,3,4] to
	 * the listener for 0x10.
	 */
	private Runnable readRunnable = new Runnable() {
		public void run() {
			while (reading) {
				try {
					if (bis != null && bis.available() > 3) {
						if (bis.read() == packHeader0
								&& bis.read() == packHeader1) {
							int cmd = 0;
							int dataLen = 0, nowLen = 0;
							if (packLength == PACK_LENGTH_FIXED) {
								if (cmds.size() > 0) {
									cmd = bis.read();
									if (cmds.containsKey(cmd)) {
										dataLen = cmds.get(cmd);
									}
								}
							} else {
								dataLen = bis.read();
							}
							if (dataLen > 0) {
								byte[] buffer = new byte[dataLen];
								while (nowLen < dataLen) {
									// Reads one byte at a time; each read blocks until its byte
									// arrives.
									buffer[nowLen++] = (byte) bis.read();
								}
								if (nowLen > 0
										&& notifyListeners.containsKey(cmd)) {
									BleNotifyListener notifyListener = notifyListeners
											.get(cmd);
									if (notifyListener != null) {
										notifyListener.onNotify(buffer);
									}
								}
							}
						}
					}
				} catch (IOException ex) {
					// An I/O error means the link is lost: the disconnect listener is told and the
					// thread ends. Other exceptions are only logged, and the loop goes on.
					Log.e(TAG, ex.getMessage(), ex);
					onDisconnect("连接已断开");
					break;
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
				// Yields between passes because the loop polls available() instead of blocking.
				Thread.yield();
			}
			Log.w(TAG, "读线程结束");
		}
	};

	/**
	 * Ends the scan and fires the action listener at most once, then clears it so that later
	 * receiver or dialog events cannot report a second time.
	 */
	private void onFinish(Object data) {
		scaning = false;
		if (listener != null) {
			listener.onFinish(data);
			listener = null;
		}
	}

	private void onError(String msg) {
		scaning = false;
		if (listener != null) {
			listener.onError(msg);
			listener = null;
		}
	}

	/**
	 * Leaves the action listener alone; only the disconnect listener hears about a dropped link.
	 */
	private void onDisconnect(String msg) {
		if (disconnectListener != null) {
			scaning = false;
			disconnectListener.onDisconnect(msg);
		}
	}
}
