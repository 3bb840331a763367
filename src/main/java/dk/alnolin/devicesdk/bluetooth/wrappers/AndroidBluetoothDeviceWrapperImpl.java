/*
 * Holds one Android BluetoothDevice and forwards name, address and GATT connection requests to it
 * unchanged, so device code works against an interface.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

public class AndroidBluetoothDeviceWrapperImpl implements AndroidBluetoothDeviceWrapper {

    private final BluetoothDevice device;

    public AndroidBluetoothDeviceWrapperImpl(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        // The returned gatt is the one whose events go to the given callback.
        return device.connectGatt(context, autoConnect, callback);
    }
}
