/*
 * Wraps the Bluetooth adapter, looked up once from the Bluetooth system service, so the manager
 * can check and drive LE scanning through a small interface.
 */
package dk.alnolin.devicesdk.bluetooth.wrappers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper {

    /**
     * Null on a device without Bluetooth.
     */
    private final BluetoothAdapter bluetoothAdapter;

    public AndroidBluetoothAdapterWrapperImpl(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // No Bluetooth service or no adapter leaves the adapter null, and isEnabled then reports
        // false.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    @Override
    public boolean isEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        // The device manager's scan reaches this only after isEnabled returned true.
        return bluetoothAdapter.startLeScan(callback);
    }

    @Override
    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        bluetoothAdapter.stopLeScan(callback);
    }
}
