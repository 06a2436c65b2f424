/*
 * Stand-in for the BLE blood-pressure monitor, which can't be had here. It is reached through
 * Robolectric's BLE shadows: found by a scan under a name that carries Const.DEVICE_BIOBPM, it
 * offers BioProfile's service, its notify and write characteristics and the notify descriptor,
 * and answers the start command (BioProtocol.makeCmd(5)) with the notify packets of a measurement
 * of the readings it is given: 0x55, length, type 2 pressure while the cuff inflates, type 3
 * result, type 4 end. The app answers each packet with the same command, which is not taken as a
 * new start.
 */
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.jalribex.bxt.bioland.BioProfile;
import com.jalribex.bxt.bioland.BioProtocol;
import com.jalribex.bxt.util.Const;

import java.util.Arrays;
import java.util.Calendar;

public class BpMonitor {
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(BioProfile.CORE.SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(
            BioProfile.CORE.CHAR_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(
            BioProfile.CORE.CHAR_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final int[] pressures;
    private final int sys, dia, pulse;
    private int starts = 0;
    private boolean sending = false;

    /** Switched on and advertising, ready to measure these readings. */
    public BpMonitor(String address, int sys, int dia, int pulse, int... pressures) {
        this.sys = sys;
        this.dia = dia;
        this.pulse = pulse;
        this.pressures = pressures;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(Const.DEVICE_BIOBPM + "-" + address.substring(12).replace(":", ""));
        notifyChar.addDescriptor(new BluetoothGattDescriptor(BioProfile.DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(writeChar);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** How many start commands the monitor has taken. */
    public int getStarts() {
        return starts;
    }

    private void connected(final BluetoothGatt gatt) {
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyChar);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                // a write while a packet is being delivered is the app's answer to it
                if (!sending && Arrays.equals(c.getValue(), BioProtocol.makeCmd((byte) 5))) {
                    starts++;
                    new Thread(() -> measure(app, g)).start();
                }
            }
        });
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private void notify(BluetoothGattCallback app, BluetoothGatt gatt, int type, int... data) {
        byte[] packet = new byte[data.length + 4];
        packet[0] = BioProtocol.HEADER;
        packet[1] = (byte) packet.length;
        packet[2] = (byte) type;
        int sum = packet[0] + packet[1] + packet[2];
        for (int i = 0; i < data.length; i++) {
            packet[3 + i] = (byte) data[i];
            sum += data[i];
        }
        packet[packet.length - 1] = (byte) sum;
        synchronized (this) {
            sending = true;
            notifyChar.setValue(packet);
            app.onCharacteristicChanged(gatt, notifyChar);
            sending = false;
        }
    }

    /** A packet every 300 ms, as the cuff inflates and the reading is taken. */
    private void measure(BluetoothGattCallback app, BluetoothGatt gatt) {
        try {
            for (int i = 0; i < pressures.length; i++) {
                notify(app, gatt, 2, i % 2, 0, 0, pressures[i]);
                Thread.sleep(300);
            }
            Calendar c = Calendar.getInstance();
            notify(app, gatt, 3, c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), sys, 0, dia, pulse, 0);
            Thread.sleep(300);
            notify(app, gatt, 4);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
