package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothAdapter;

/**
 * The adapter calls the Bluetooth device manager makes, kept behind an interface so the manager
 * does not reach the Android adapter directly.
 */
public interface AndroidBluetoothAdapterWrapper {

    /**
     * False when Bluetooth is off or the device has no adapter.
     */
    boolean isEnabled();

    /**
     * Returns whether the scan started. The same callback is later passed to stopLeScan.
     */
    boolean startLeScan(BluetoothAdapter.LeScanCallback callback);

    void stopLeScan(BluetoothAdapter.LeScanCallback callback);
}
