package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * The calls a LegoBluetoothDeviceImpl makes on the Android device it stands for.
 */
public interface AndroidBluetoothDeviceWrapper {

    /**
     * Can be null when the system has no name for the device.
     */
    String getName();

    /**
     * The MAC address, which is also the device id of the LegoDevice.
     */
    String getAddress();

    BluetoothDevice getDevice();

    /**
     * The callback receives every event of the returned gatt.
     */
    BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback);
}
