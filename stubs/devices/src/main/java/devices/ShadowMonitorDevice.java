/*
 * Part of the fetal monitor stand-in (see FetalMonitor): Robolectric's Bluetooth device shadow
 * hands out its socket only for createRfcommSocketToServiceRecord; the app asks for the insecure
 * one, so this shadow hands out the same socket for that call.
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowMonitorDevice extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
