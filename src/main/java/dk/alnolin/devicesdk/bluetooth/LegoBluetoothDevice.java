/*
 * Extends LegoDevice with Bluetooth-specific access: signal strength, the advertised scan record,
 * the Android device, toggling notifications on a GATT characteristic, and writing characteristic
 * values.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.device.LegoDevice;

public interface LegoBluetoothDevice extends LegoDevice {

    public int getRSSIValue();

    public ScanRecord getScanRecord();

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

    /**
     * Get the Android {@link BluetoothDevice} if available
     */
    public BluetoothDevice getAndroidBluetoothDevice();

    /**
     * Writes are added to a queue rather than sent at once; writeType selects how the
     * characteristic write is performed.
     */
    public void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] values, int writeType) ;
}
