/*
 * Turns LE scan results into one device object per Bluetooth address, decides when known devices
 * appear and disappear, and runs each connection attempt. handleAdvertisement fills devices,
 * lastAdvertisementTimes and disappearedDevices. A self-reposting check, posted by scan, reads
 * them to report devices that went quiet. connectToDevice registers a DeviceConnection in
 * connections, arms its timeout and calls connectGatt; that connection's GATT callbacks then
 * report interrogation, failure or loss and clear the entry.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.SystemClock;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapperImpl;
import dk.alnolin.devicesdk.device.LegoDevice.DeviceState;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans for hubs, keeps one device per address, and runs the connections to them. Every step is
 * reported to the registered listeners through the shared handler.
 */
public class LegoBluetoothDeviceManagerImpl implements LegoBluetoothDeviceManager {

    /**
     * A hub's advertisement carries service data for the 16-bit UUID 0x1523; other devices' do
     * not.
     */
    private static final ParcelUuid HUB_SERVICE_DATA_UUID = ParcelUuid.fromString(BluetoothHelper.UUIDWithPrefixStandardBase("1523"));

    private final AndroidBluetoothAdapterWrapper bluetoothAdapterWrapper;
    private final BluetoothDeviceManagerCallbackHelper callbackHelper = new BluetoothDeviceManagerCallbackHelper();

    /**
     * Keyed by Bluetooth address and kept in first-seen order, which is the order allDevices and
     * devicesInState return.
     */
    private final Map<String, LegoBluetoothDeviceImpl> devices = new LinkedHashMap<>();
    /**
     * Elapsed-realtime milliseconds of each device's latest hub advertisement; every device in
     * devices has an entry, since one is put on each advertisement.
     */
    private final Map<LegoBluetoothDevice, Long> lastAdvertisementTimes = new HashMap<>();
    /**
     * Devices already reported as disappeared, so their next advertisement reports them as
     * appearing again.
     */
    private final Set<LegoBluetoothDevice> disappearedDevices = new HashSet<>();
    /**
     * The connection in progress or established for each device. A connection that is no longer
     * in here has been cancelled, timed out or lost, and its late callbacks are ignored.
     */
    private final Map<LegoBluetoothDevice, DeviceConnection> connections = new HashMap<>();

    private boolean automaticReconnectOnConnectionLostEnabled;
    /**
     * Milliseconds; read when a connection is started and again when its timeout message is built.
     */
    private long connectRequestTimeoutInterval = 10000L;
    /**
     * Milliseconds; both how often the check runs and how long a device may go without
     * advertising.
     */
    private long advertisingDevicesInterval = 5000L;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            handleAdvertisement(bluetoothDevice, rssi, scanRecord);
        }
    };

    /**
     * Runs every advertising interval while scanning. Only devices that are disconnected and were
     * advertising can disappear.
     */
    private final Runnable advertisingDevicesCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (LegoBluetoothDeviceImpl device : devices.values()) {
                if (device.getConnectState() == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING
                        && now - lastAdvertisementTimes.get(device) > advertisingDevicesInterval) {
                    device.setAdvertising(false);
                    disappearedDevices.add(device);
                    callbackHelper.performDeviceDidDisappearCallback(device);
                }
            }
            // Reposted with the interval current at this moment, so
            // updateAdvertisingDevicesInterval changes the pace from the following round.
            HandlerHelper.getInstance().postDelayed(this, advertisingDevicesInterval);
        }
    };

    public LegoBluetoothDeviceManagerImpl(AndroidBluetoothAdapterWrapper bluetoothAdapterWrapper) {
        this.bluetoothAdapterWrapper = bluetoothAdapterWrapper;
    }

    @Override
    public void scan(Context context) throws IllegalStateException {
        if (!bluetoothAdapterWrapper.isEnabled()) {
            // Thrown before anything is started or posted, so a failed call leaves scanning and
            // the check as they were.
            throw new IllegalStateException("Bluetooth is off or not available");
        }
        bluetoothAdapterWrapper.startLeScan(scanCallback);
        // A repeated scan restarts the check rather than running a second one.
        HandlerHelper.getInstance().removeCallbacks(advertisingDevicesCheck);
        HandlerHelper.getInstance().postDelayed(advertisingDevicesCheck, advertisingDevicesInterval);
    }

    @Override
    public void stopScanning() {
        // Known devices and their times are kept; only the scan and the check stop.
        bluetoothAdapterWrapper.stopLeScan(scanCallback);
        HandlerHelper.getInstance().removeCallbacks(advertisingDevicesCheck);
    }

    /**
     * A new hub appears; a known one is updated, and appears again if it had disappeared.
     */
    private void handleAdvertisement(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // The whole record is parsed for every result; anything without the hub service data is
        // dropped before a device is looked up or created.
        if (ScanRecord.parseFromBytes(scanRecord).getServiceData(HUB_SERVICE_DATA_UUID) == null) {
            return;
        }

        LegoBluetoothDeviceImpl device = devices.get(bluetoothDevice.getAddress());
        // True for a new device, or for one marked in disappearedDevices; remove both tests and
        // clears that mark, and is not reached when the device is new.
        boolean appeared = device == null || disappearedDevices.remove(device);
        if (device == null) {
            device = (LegoBluetoothDeviceImpl) LegoBluetoothDeviceImpl.deviceWithWrapper(
                    new AndroidBluetoothDeviceWrapperImpl(bluetoothDevice), scanRecord, rssi);
            devices.put(bluetoothDevice.getAddress(), device);
        } else {
            // A known device keeps the same object, and only its advertisement data and RSSI are
            // updated.
            device.updateWithAdvertisementDataAndRSSI(scanRecord, rssi);
        }

        // The time and the advertising flag are set before the appear callback, so the device is
        // already up to date when listeners get it.
        lastAdvertisementTimes.put(device, SystemClock.elapsedRealtime());
        device.setAdvertising(true);
        if (appeared) {
            callbackHelper.performDeviceDidAppearCallback(device);
        }
    }

    @Override
    public void connectToDevice(Context context, LegoBluetoothDevice device) {
        DeviceConnection connection = new DeviceConnection(context, (LegoBluetoothDeviceImpl) device);
        // Registered before connectGatt, so callbacks from this attempt pass the connections
        // check; a later connectToDevice for the same device replaces this entry, and this one's
        // state changes are then ignored.
        connections.put(device, connection);
        callbackHelper.performWillStartConnectingToDeviceCallback(device);
        // Armed before connecting; it is removed once the connection comes up, fails or is
        // cancelled.
        HandlerHelper.getInstance().postDelayed(connection.timeout, connectRequestTimeoutInterval);
        // autoConnect false makes this one direct attempt, bounded by the timeout above.
        connection.device.connectGatt(context, false, connection);
    }

    @Override
    public void cancelDeviceConnection(LegoBluetoothDevice device) {
        // Runs whether or not an attempt is registered: the gatt is still closed and a disconnect
        // without retry is still reported.
        DeviceConnection connection = connections.remove(device);
        if (connection != null) {
            HandlerHelper.getInstance().removeCallbacks(connection.timeout);
        }
        closeConnection((LegoBluetoothDeviceImpl) device);
        callbackHelper.performDidDisconnectFromDeviceCallback(device, false, null);
    }

    /**
     * A closed gatt reports nothing more, so the state is set here rather than by a callback.
     */
    private void closeConnection(LegoBluetoothDeviceImpl device) {
        device.disconnectAndCloseGatt();
        device.updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
    }

    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled() {
        return automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean automaticReconnectOnConnectionLostEnabled) {
        // Read at the moment a connection is lost, not when it was started.
        this.automaticReconnectOnConnectionLostEnabled = automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public long getConnectRequestTimeoutInterval() {
        return connectRequestTimeoutInterval;
    }

    @Override
    public void setConnectRequestTimeoutInterval(long connectRequestTimeoutInterval) {
        // Applies to connections started after this call; a timeout already armed keeps its delay.
        this.connectRequestTimeoutInterval = connectRequestTimeoutInterval;
    }

    @Override
    public void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    @Override
    public void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    @Override
    public long getAdvertisingDevicesInterval() {
        return advertisingDevicesInterval;
    }

    @Override
    public void updateAdvertisingDevicesInterval(long advertisingDevicesInterval) {
        // Nothing is rescheduled; the running check picks up the new value when it next compares
        // and reposts.
        this.advertisingDevicesInterval = advertisingDevicesInterval;
    }

    @Override
    public List<LegoBluetoothDevice> devicesInState(DeviceState deviceState) {
        List<LegoBluetoothDevice> result = new ArrayList<>();
        for (LegoBluetoothDevice device : devices.values()) {
            if (device.getConnectState() == deviceState) {
                result.add(device);
            }
        }
        return result;
    }

    @Override
    public List<LegoBluetoothDevice> allDevices() {
        // A new list each call; changing it leaves the manager's devices as they are.
        return new ArrayList<LegoBluetoothDevice>(devices.values());
    }

    /**
     * One connection attempt to a device, from connectGatt until it is cancelled, times out or is
     * lost. The device hands each GATT event to this callback before its own handling.
     */
    private class DeviceConnection extends BluetoothGattCallback {
        private final Context context;
        private final LegoBluetoothDeviceImpl device;
        /**
         * Set on the first successful connect and never cleared; it decides whether a later error
         * counts as a failed attempt or a lost connection.
         */
        private boolean connected;
        /**
         * Keeps the interrogation-finished report to at most once per connection, though every
         * read posts a check.
         */
        private boolean interrogationFinishedReported;

        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                connections.remove(device);
                closeConnection(device);
                callbackHelper.performDidFailToConnectToDeviceCallback(device, false, LDSDKError.deviceError(
                        LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_TIMEOUT,
                        String.format("Device did not connect within %d ms", connectRequestTimeoutInterval)));
            }
        };

        DeviceConnection(Context context, LegoBluetoothDeviceImpl device) {
            this.context = context;
            this.device = device;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Events from a connection that was cancelled, timed out, lost or replaced end here.
            if (connections.get(device) != this) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                HandlerHelper.getInstance().removeCallbacks(timeout);
                callbackHelper.performDidStartInterrogatingDeviceCallback(device);
                // Posted, so the device has taken on its interrogating state before discovery
                // reports back.
                HandlerHelper.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                });
            } else if (!connected && status != BluetoothGatt.GATT_SUCCESS) {
                connections.remove(device);
                HandlerHelper.getInstance().removeCallbacks(timeout);
                closeConnection(device);
                callbackHelper.performDidFailToConnectToDeviceCallback(device, false, LDSDKError.deviceError(
                        LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_ERROR,
                        String.format("Connecting to device failed with status %d", status)));
            } else if (connected && (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED)) {
                connections.remove(device);
                closeConnection(device);
                // Captured once, so the callback and the reconnect agree even if the setting
                // changes meanwhile.
                final boolean willRetry = automaticReconnectOnConnectionLostEnabled;
                callbackHelper.performDidDisconnectFromDeviceCallback(device, willRetry, null);
                if (willRetry) {
                    // Posted, so the device has finished handling this disconnect first.
                    HandlerHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh DeviceConnection with the same context, which arms a new
                            // timeout.
                            connectToDevice(context, device);
                        }
                    });
                }
            }
        }

        /**
         * The device reaches the interrogation finished state while it handles the device info
         * reads, after this callback, so the state is checked from a posted runnable.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            HandlerHelper.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Also skips reads that arrive after this connection left connections.
                    if (!interrogationFinishedReported && connections.get(device) == DeviceConnection.this
                            && device.getConnectState() == DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED) {
                        interrogationFinishedReported = true;
                        callbackHelper.performDidFinishInterrogatingDeviceCallback(device);
                    }
                }
            });
        }
    }
}
