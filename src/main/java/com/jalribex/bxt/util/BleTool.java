/*
 * Wraps one BLE link to a device picked by name. open scans, connect makes the GATT connection,
 * discoverServices, setNotify and writeChara work on that connection, and close tears everything
 * down. Each step stores a one-shot BleActionListener that the matching callback takes out and
 * clears, so each request is answered at most once; a second request of the same kind before the
 * first answers replaces its listener. Scan outcomes are reported straight from the scan callback,
 * GATT outcomes are posted to the main thread, and notifications go to per-characteristic
 * listeners.
 */
package com.jalribex.bxt.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * BLE客户端：按名称（和保存的地址）搜索设备、连接、发现服务、设置通知、写特征值
 */
public class BleTool {
	private static final String TAG = "BleTool";
	private final Activity context;
	private final List<String> deviceTypes;
	private final String deviceDesc;
	/**
	 * Preferred device address. The scan stops early only on an exact address match, or on the
	 * first name match when Utils.isEmpty reports this as empty.
	 */
	private final String scanAddress;
	private final int timeout;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Candidate chosen by the scan and used by connect; reset to null at the start of each open.
	 */
	private BluetoothDevice device = null;
	private BluetoothGatt gatt = null;
	private boolean scaning = false;
	private BleActionListener connectListener = null;
	private BleActionListener servicesListener = null;
	private BleActionListener descriptorListener = null;
	private BleActionListener writeListener = null;
	private BleDisconnectListener disconnectListener = null;
	/**
	 * Keyed by characteristic UUID only, so the same characteristic UUID under two services shares
	 * one entry. Hashtable rejects null values, so enabling a notification needs a non-null
	 * listener.
	 */
	private final Hashtable<UUID, BleNotifyListener> notifyListeners = new Hashtable<UUID, BleNotifyListener>();

	public BleTool(Activity context, String[] deviceTypes, String deviceDesc, String scanAddress, int timeout) {
		this.context = context;
		this.deviceTypes = Arrays.asList(deviceTypes);
		this.deviceDesc = deviceDesc;
		this.scanAddress = scanAddress;
		this.timeout = timeout;
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice found = result.getDevice();
			if (scaning && containDevice(found.getName())) {
				// Keeps the first name match as a fallback and replaces it only with the device
				// whose address equals scanAddress. Example: with scanAddress set, device A is
				// seen and then device B at that address; A is kept first, then B replaces it and
				// ends the scan.
				if (device == null || found.getAddress().equals(scanAddress)) {
					device = found;
				}
				if (Utils.isEmpty(scanAddress) || found.getAddress().equals(scanAddress)) {
					stopScan();
					callback(removeListener(1), true, "已找到" + deviceDesc);
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			stopScan();
			callback(removeListener(1), false, deviceDesc + "搜索失败");
		}
	};

	private BleActionListener openListener = null;

	/**
	 * 超时后取已找到的第一个设备，没有则报错
	 */
	private final Runnable scanTimeout = new Runnable() {
		public void run() {
			// The flag check turns a timeout that races with an earlier stop into a no-op.
			if (scaning) {
				stopScan();
				if (device != null) {
					callback(removeListener(1), true, "已找到" + deviceDesc);
				} else {
					callback(removeListener(1), false, "没有找到" + deviceDesc);
				}
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// status is not checked; only the new state decides the outcome.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				post(removeListener(2), true, "已连接" + deviceDesc);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// If a connect listener is still pending, the link never came up, so this is a
				// connect failure. Once that listener has been consumed, a disconnect is a drop
				// and goes to disconnectListener instead.
				BleActionListener listener = removeListener(2);
				if (listener != null) {
					post(listener, false, deviceDesc + "连接失败");
				} else if (disconnectListener != null) {
					// Copied to a final local so the posted runnable still calls the listener that
					// was set when the drop happened, even if close clears the field first.
					final BleDisconnectListener l = disconnectListener;
					handler.post(new Runnable() {
						public void run() {
							l.onDisconnect(deviceDesc + "连接已断开");
						}
					});
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			post(removeListener(3), status == BluetoothGatt.GATT_SUCCESS, deviceDesc + "服务发现失败");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			post(removeListener(4), status == BluetoothGatt.GATT_SUCCESS, deviceDesc + "通知设置失败");
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			post(removeListener(5), status == BluetoothGatt.GATT_SUCCESS, deviceDesc + "写数据失败");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// Not posted like the action outcomes, so onNotify runs on the GATT callback thread
			// and gets the characteristic's current value array.
			BleNotifyListener listener = notifyListeners.get(c.getUuid());
			if (listener != null) {
				listener.onNotify(c.getValue());
			}
		}
	};

	private boolean containDevice(String name) {
		if (!Utils.isEmpty(name)) {
			for (String key : deviceTypes) {
				if (name.indexOf(key) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 取出并清除等待回调的监听：1搜索 2连接 3发现服务 4设置通知 5写数据
	 */
	private synchronized BleActionListener removeListener(int which) {
		// Synchronized so a callback thread and a caller cannot both take the same listener; any
		// code other than 1 to 4 takes the write listener.
		BleActionListener ret;
		switch (which) {
		case 1:
			ret = openListener;
			openListener = null;
			break;
		case 2:
			ret = connectListener;
			connectListener = null;
			break;
		case 3:
			ret = servicesListener;
			servicesListener = null;
			break;
		case 4:
			ret = descriptorListener;
			descriptorListener = null;
			break;
		default:
			ret = writeListener;
			writeListener = null;
			break;
		}
		return ret;
	}

	private void callback(BleActionListener listener, boolean ok, String msg) {
		if (listener != null) {
			if (ok) {
				listener.onFinish(msg);
			} else {
				listener.onError(msg);
			}
		}
	}

	/**
	 * GATT回调在蓝牙线程，转到主线程
	 */
	private void post(final BleActionListener listener, final boolean ok, final String msg) {
		handler.post(new Runnable() {
			public void run() {
				callback(listener, ok, msg);
			}
		});
	}

	private void stopScan() {
		// Clearing the flag first makes late scan results and a pending timeout ignore this scan.
		scaning = false;
		handler.removeCallbacks(scanTimeout);
		BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	public void open(BleActionListener listener) {
		// Fails synchronously, before any state is touched, when there is no adapter, the adapter
		// is off, or it has no LE scanner.
		if (btAdapter == null || !btAdapter.isEnabled() || btAdapter.getBluetoothLeScanner() == null) {
			callback(listener, false, deviceDesc + "蓝牙没打开");
			return;
		}
		// Drops any earlier scan or connection, along with its notify listeners, before a new scan
		// begins.
		close();
		device = null;
		openListener = listener;
		// The flag, listener and timeout are set before startScan so the first result or the
		// timeout already finds them.
		scaning = true;
		handler.postDelayed(scanTimeout, timeout);
		btAdapter.getBluetoothLeScanner().startScan(scanCallback);
	}

	public void connect(BleActionListener listener, BleDisconnectListener disconnectListener) {
		this.disconnectListener = disconnectListener;
		connectListener = listener;
		// Needs a device from a successful open; the outcome arrives through
		// onConnectionStateChange. autoConnect is false, so a direct connection is attempted.
		gatt = device.connectGatt(context, false, gattCallback);
	}

	public void discoverServices(BleActionListener listener) {
		servicesListener = listener;
		// If the request cannot be queued, the listener is taken back and told at once instead of
		// waiting for onServicesDiscovered.
		if (!gatt.discoverServices()) {
			callback(removeListener(3), false, deviceDesc + "服务发现失败");
		}
	}

	private BluetoothGattCharacteristic getChara(UUID service, UUID chara) {
		// Returns null when there is no connection or when the service or characteristic is
		// absent; callers turn that into an error.
		BluetoothGattService s = gatt == null ? null : gatt.getService(service);
		return s == null ? null : s.getCharacteristic(chara);
	}

	public void setNotify(UUID service, UUID chara, UUID descriptor, String desc, boolean enable,
			BleActionListener listener, BleNotifyListener notifyListener, boolean indicate) {
		BluetoothGattCharacteristic c = getChara(service, chara);
		BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(descriptor);
		// If either lookup or the local notification switch fails, the listener is called directly
		// and the notify map is left as it was.
		if (d == null || !gatt.setCharacteristicNotification(c, enable)) {
			callback(listener, false, "设置" + desc + "失败");
			return;
		}
		if (enable) {
			// Registered before the descriptor write so that data arriving before
			// onDescriptorWrite already has a receiver.
			notifyListeners.put(chara, notifyListener);
		} else {
			notifyListeners.remove(chara);
		}
		d.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
				: indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
						: BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		descriptorListener = listener;
		if (!gatt.writeDescriptor(d)) {
			callback(removeListener(4), false, "设置" + desc + "失败");
		}
	}

	public void writeChara(UUID service, UUID chara, String desc, byte[] data, BleActionListener listener,
			boolean noResponse) {
		BluetoothGattCharacteristic c = getChara(service, chara);
		if (c == null) {
			callback(listener, false, desc + "失败");
			return;
		}
		c.setValue(data);
		// noResponse selects the write type that does not wait for the device's acknowledgement.
		c.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
				: BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		writeListener = listener;
		// If the write cannot be queued, the stored listener is taken back and fails at once.
		if (!gatt.writeCharacteristic(c)) {
			callback(removeListener(5), false, desc + "失败");
		}
	}

	public String getDeviceName() {
		return device == null ? "" : device.getName();
	}

	public String getDeviceAddress() {
		return device == null ? "" : device.getAddress();
	}

	public void close() {
		try {
			if (scaning) {
				stopScan();
			}
			if (gatt != null) {
				// Cleared before disconnecting so the resulting disconnected state is not reported
				// as a drop.
				disconnectListener = null;
				gatt.disconnect();
				gatt.close();
				gatt = null;
			}
			// Pending action listeners are not cleared, so a scan stopped here reports nothing to
			// its open listener.
			notifyListeners.clear();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}
}
