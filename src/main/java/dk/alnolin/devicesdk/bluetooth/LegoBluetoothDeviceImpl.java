/*
 * Represents one Bluetooth LE device, first from its advertisements and then over a GATT
 * connection. Before connecting, each advertisement refreshes the RSSI median, name, button state,
 * category, supported functions and last network id. connectGatt wraps the caller's GATT callback:
 * each event is forwarded first and then handled here. Only the device info service is read at
 * first, and the remaining services are set up only if the firmware major version is supported.
 * All reads and writes go through one FIFO queue whose head is the operation in flight; completion
 * callbacks remove it and start the next. Attach and detach notifications keep a list of services
 * sorted by connect id.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.SparseArray;

import dk.alnolin.devicesdk.BuildConfig;
import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BatteryServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceInfoServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.IOServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDeviceImpl;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.LegoServiceFactory;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Connection state moves through updateDeviceState, driven by GATT connection changes, the
 * advertising flag and discovery of the IO service. Equality and hash code depend only on the
 * device address.
 */
public class LegoBluetoothDeviceImpl extends LegoDeviceImpl implements LegoBluetoothDevice {

    private final AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper;
    /**
     * Reassigned on every GATT callback, so it stays null until the first callback arrives after
     * connectGatt; the queue executor and setCharacteristicNotification use it without a null
     * check.
     */
    private BluetoothGatt bluetoothGatt = null;

    /**
     * Created only when the IO service is set up in discoverCharacteristicsForService; IO
     * characteristic updates, write responses and new services are all routed to it.
     */
    private BluetoothIO bluetoothIO;

    //Bluetooth service definitions
    private IOServiceDefinition ioServiceDefinition;
    /**
     * Starts as the default definition so advertisement service data can be looked up before
     * connecting; replaced by the discovered instance when the device service is set up.
     */
    private DeviceServiceDefinition deviceServiceDefinition;
    //Device characteristics
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattCharacteristic ioCharacteristic;
    private BluetoothGattCharacteristic buttonCharacteristic;
    private BluetoothGattCharacteristic lowVoltageAlertCharacteristic;

    /**
     * Battery service definition and its level characteristic, both filled only when the battery
     * service is set up; the characteristic is then read once and subscribed for notifications.
     */
    private BatteryServiceDefinition batteryServiceDefinition;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;

    /**
     * Definitions and characteristics for the device info service, the first service interrogated
     * after discovery; its four values decide whether the rest are set up.
     */
    private DeviceInfoServiceDefinition deviceInfoServiceDefinition;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic;
    private BluetoothGattCharacteristic manufacturerCharacteristic;

    private boolean interrogationFinished = false; //Set to true once the IO service is found

    /**
     * Set from outside through setAdvertising and cleared by resetState; used only to choose
     * between the two disconnected states.
     */
    private boolean advertising = false;
    private Queue<Integer> rssiValues = new LinkedList<>(); // Queue of the most recent RSSI values
    /**
     * Compared against the window size and reset to 0 when it reaches it; no method in this class
     * increments it.
     */
    private int rssiIndex;
    /**
     * Holds the middle element of the sorted recent RSSI values, not an arithmetic mean;
     * getRSSIValue returns it.
     */
    private int averageRSSI;

    /**
     * Replaced on every advertisement, so it always reflects the most recent scan data.
     */
    private ScanRecord scanRecord;

    /**
     * Head is the GATT operation currently in flight; it stays in the queue until its completion
     * callback polls it. Each access is synchronized on this object because GATT callbacks can
     * arrive on a different thread from the callers that queue operations.
     */
    private Queue<SynchronousQueueElement>  synchronousOperationsQueue = new LinkedList<>();

    /**
     * Standard Client Characteristic Configuration Descriptor UUID; writing it tells the
     * peripheral to start or stop notifications for the characteristic that owns it.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Window size for the RSSI median: at most this many recent readings are kept.
     */
    public static final int NUMBER_OF_RSSI_VALUES_TO_AVERAGE = 10;
    /**
     * Attach notifications must be exactly this long: connect id, attached flag, hub index, IO
     * type, four hardware revision bytes and four firmware revision bytes.
     */
    private static final int SIZE_OF_ATTACHED_IO_DATA = 12;


    /**
     * The only way to create an instance, since the constructor is private; the initial scan
     * record and RSSI seed the advertisement state.
     */
    public static LegoBluetoothDevice deviceWithWrapper(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, byte[] scanRecord, int rssi) {
        return new LegoBluetoothDeviceImpl(androidBluetoothDeviceWrapper, scanRecord, rssi);
    }

    /**
     * The service definitions must be set before updateWithAdvertisementDataAndRSSI runs, because
     * it looks up service data through deviceServiceDefinition.
     */
    private LegoBluetoothDeviceImpl(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, byte[] scanRecord, int rssi) {
        ioServiceDefinition = BluetoothServiceDefinition.ioServiceDefinition();
        deviceServiceDefinition = BluetoothServiceDefinition.deviceServiceDefinition();
        deviceInfoServiceDefinition = BluetoothServiceDefinition.deviceInfoServiceDefinition();
        batteryServiceDefinition = BluetoothServiceDefinition.batteryServiceDefinition();

        // Runs before the wrapper field is assigned, so the name taken from the scan record here
        // is overwritten a few lines later.
        updateWithAdvertisementDataAndRSSI(scanRecord, rssi);

        // The scan record is parsed a second time here, giving the same result as inside the
        // update call.
        this.androidBluetoothDeviceWrapper = androidBluetoothDeviceWrapper;
        this.scanRecord = ScanRecord.parseFromBytes(scanRecord);
        // The Android device name wins over the advertised name at construction. Any name callback
        // fired by the update above already reported the advertised name.
        name = this.androidBluetoothDeviceWrapper.getName();

        // Clears the RSSI queue filled by the update above, so later readings start a fresh
        // window; averageRSSI keeps the first reading until the next update.
        resetState();
    }

    /**
     * Returns the device to its pre-connection view: no services, unknown battery level, not
     * advertising and not interrogated. Name, scan record and connection state are left untouched.
     */
    private void resetState() {
        LDSDKLogger.i("Resetting state for device: " + getName());
        this.interrogationFinished = false;
        this.rssiValues.clear();
        this.services.clear();
        this.batteryLevel = null;
        this.advertising = false;
    }

    /**
     * Reflects the last value given to setAdvertising, or false after a reset.
     */
    public boolean isAdvertising() {
        return advertising;
    }

    /**
     * Storing the flag first matters, because the state update reads the field to decide between
     * advertising and non-advertising disconnected states.
     */
    public void setAdvertising(boolean advertising) {
        this.advertising = advertising;
        updateConnectionStateUponAdvertisingChange();
    }

    @Override
    public String getDeviceId() {
        // Uses the device address as the id; returns null only if no wrapper is present.
        return androidBluetoothDeviceWrapper != null ? androidBluetoothDeviceWrapper.getAddress() : null;
    }

    @Override
    public void setName(String newName) {
        // A rename is only written once interrogation has finished, because nameCharacteristic is
        // only set while the device service is being set up.
        if (connectState != DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED) {
            LDSDKLogger.w("Ignoring call to set device name - not connected to device");
            return;
        }

        String oldName = name;
        name = newName;
        // An empty name is sent as a zero-length value; any other name is sent as its UTF-8 bytes.
        byte[] dataToWrite = name.isEmpty() ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        // Only queued here, so the peripheral receives it after any operations already waiting. On
        // failure, the write response handler queues a read of the name to restore the real value.
        addWriteOfCharacteristicToQueue(nameCharacteristic, dataToWrite, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Fires at once with the new name, before the device confirms the write.
        callbackHelper.performDidChangeNameCallback(this, oldName, newName);
    }



    /**
     * Called for every advertisement from a scan. Service data under the device service's short
     * UUID is read by position: byte 0 is the button state, byte 1 the category, byte 2 the
     * supported functions and byte 3 the last connected network id.
     */
    public void updateWithAdvertisementDataAndRSSI(byte[] scanRecord, int rssi) {
        // RSSI is recorded before parsing, so a reading still counts even when the service data is
        // missing and the method returns early.
        calculateAverageRSSI(rssi);

        this.scanRecord = ScanRecord.parseFromBytes(scanRecord);

        String oldName = name;
        // A scan record without a name sets name to null, and no callback fires in that case.
        name = this.scanRecord.getDeviceName();
        if (name != null && !name.equals(oldName)) {
            callbackHelper.performDidChangeNameCallback(this, oldName, name);
        }

        // Only logged when absent; manufacturer data is not used further.
        SparseArray<byte[]> manufacturerData = this.scanRecord.getManufacturerSpecificData();
        if (manufacturerData == null) {
            LDSDKLogger.d("Manufacturer ScanRecord was null");
        }

        // Empty or missing service data stops here, leaving the button, category, functions and
        // network id from earlier advertisements unchanged.
        byte[] serviceDataContent = this.scanRecord.getServiceData(new ParcelUuid(deviceServiceDefinition.getShortServiceUUID()));
        if (serviceDataContent == null || serviceDataContent.length == 0) {
            LDSDKLogger.e(String.format("Did not find any ServiceData for service %s", deviceServiceDefinition.getShortServiceUUID()));
            return;
        }

        // Each field is updated only if the payload reaches it. For example, a two-byte payload
        // updates the button and category but keeps the previous supported functions and network
        // id.
        if (serviceDataContent.length >= 1) {
            updateButtonState(serviceDataContent[0]);
        }
        if (serviceDataContent.length >= 2) {
            // Java bytes are signed, so byte values above 127 reach fromInteger as negative ints.
            category = DeviceCategory.fromInteger(serviceDataContent[1]);
        }
        if (serviceDataContent.length >= 3) {
            supportedFunctions = DeviceFunction.fromInteger(serviceDataContent[2]);
        }
        if (serviceDataContent.length >= 4) {
            lastConnectedNetworkId = serviceDataContent[3];
        }
    }

    /**
     * Shared by the advertisement path; connected button notifications are decoded in
     * handleUpdatedDeviceServiceCharacteristic with the same rule.
     */
    private void updateButtonState(byte buttonState) {
        boolean oldButtonPressedState = buttonPressed;
        // Only the value 1 means pressed; 0 and any other byte count as released.
        buttonPressed = buttonState == 1;
        if (buttonPressed != oldButtonPressedState) {
            LDSDKLogger.d(String.format("Button %s", buttonPressed ? "pushed" : "released"));
            callbackHelper.performDidChangeButtonStateCallback(this, buttonPressed);
        }
    }

    /**
     * This method calculates and saves the current RSSI value queue. It adds the new RSSI value to the
     * rssi values queue, and removes the first value of the queue if more than 10 rssi values is
     * present.
     *
     * @param newRSSI value
     */
    public void calculateAverageRSSI(int newRSSI) {
        // Keeps a sliding window of the last 10 readings: once the window is full, the oldest is
        // removed after the new one is added.
        if (this.rssiValues.size() < NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            this.rssiValues.add(newRSSI);
        } else {
            this.rssiValues.add(newRSSI);
            // remove takes the head of the LinkedList, which is the oldest reading since add
            // appends at the tail.
            this.rssiValues.remove();
        }

        // The window is copied before sorting, so the queue keeps its arrival order for the next
        // eviction.
        if (this.rssiIndex <= NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            List<Integer> sortedRSSIValues = new ArrayList<>();
            sortedRSSIValues.addAll(this.rssiValues);
            Collections.sort(sortedRSSIValues);
            // Takes the upper middle of the sorted values. For example, readings -80, -60, -70,
            // -65 sort to -80, -70, -65, -60; size 4 gives index 2, so the stored value is -65.
            int middleIndex = sortedRSSIValues.size() / 2;
            this.averageRSSI = sortedRSSIValues.get(middleIndex);
        }

        // Wraps the counter back to zero once it reaches the window size.
        if (this.rssiIndex == NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            this.rssiIndex = 0;
        }
    }

    /**
     * Every state change in this class passes through here; it only logs and stores the state and
     * fires no callback.
     */
    public void updateDeviceState(DeviceState newDeviceState) {
        LDSDKLogger.i("DeviceConnectionState updated! New state: " + newDeviceState);
        connectState = newDeviceState;
    }


    @Override
    public int getRSSIValue() {
        return this.averageRSSI;
    }

    @Override
    public DeviceCategory getCategory() {
        return category;
    }

    @Override
    public DeviceFunction getSupportedFunctions() {
        return supportedFunctions;
    }

    @Override
    public int getLastConnectedNetworkId() {
        return lastConnectedNetworkId;
    }

    @Override
    public boolean isLowVoltage() {
        return lowVoltage;
    }

    /**
     * Keeps services sorted by connect id so their order is deterministic no matter which order
     * attach notifications arrive in.
     */
    private void addService(LegoService service)
    {
        services.add(service);

        // The comparator orders by connect id ascending. Collections.sort is stable, so services
        // sharing an id keep their insertion order.
        Collections.sort(services, new Comparator<LegoService>() {
            @Override
            public int compare(LegoService lhs, LegoService rhs) {
                int lhsConnectID = lhs.getConnectInfo().getConnectId();
                int rhsConnectID = rhs.getConnectInfo().getConnectId();
                if (lhsConnectID == rhsConnectID) {
                    return 0;
                }
                if (lhsConnectID > rhsConnectID) {
                    return 1;
                }
                // if lhsConnectID < rhsConnectID
                return -1;
            }
        });
    }

    /**
     * Removal goes through the list's equals, not the connect id; callers pass the instance found
     * by serviceWithConnectID.
     */
    private void removeService(LegoService service) {
        services.remove(service);
    }


    /**
     * The state becomes CONNECTING before the connect call, so any callback-driven state change
     * that arrives later overrides it.
     */
    protected void connectGatt(Context applicationContext, boolean autoConnect, final BluetoothGattCallback bluetoothGattCallback) {
        updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_CONNECTING);
        // Each override stores the gatt, forwards to the caller's callback, and then does its own
        // handling, so the caller sees raw events before this class changes state or queues work.
        androidBluetoothDeviceWrapper.connectGatt(applicationContext, autoConnect, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // Keeps bluetoothGatt current from the first connection event on; the queue
                // executor needs it.
                bluetoothGatt = gatt;
                // Forwarded before the state update, so the caller's handler still sees the
                // previous DeviceState.
                bluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
                updateConnectionStateUponConnectionStateChange(status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onServicesDiscovered(gatt, status);

                // A failed discovery is still forwarded to the caller but starts no interrogation.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }

                LDSDKLogger.d(String.format("Did discover services for device: %s", getName()));

                if (bluetoothGatt.getServices().size() == 0) {
                    LDSDKLogger.e(String.format("Did not find any services for device %s", getName()));
                }

                // Only the device info service is interrogated here; the rest follow once its values are read
                for (BluetoothGattService service : bluetoothGatt.getServices()) {
                    BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(service.getUuid());
                    if (serviceDefinition != null) {
                        LDSDKLogger.d(String.format("Adding service: %s", serviceDefinition.toString()));
                    } else {
                        LDSDKLogger.e(String.format("Did discover service with unknown UUID %s", service.getUuid().toString()));
                    }

                    if (DeviceInfoServiceDefinition.getInstance().matchesService(service)) {
                        discoverCharacteristicsForService(service);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                // The completed read was the queue head, so it is removed before the value is
                // handled and the next operation is started.
                synchronized (LegoBluetoothDeviceImpl.this) { synchronousOperationsQueue.poll(); }
                bluetoothGatt = gatt;
                bluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status);

                LDSDKLogger.i(String.format("Read characteristic %s with value %s",
                        characteristic.getUuid(), Arrays.toString(characteristic.getValue())));
                handleReadOrUpdatedCharacteristic(characteristic);

                // Started after the value is handled. A device info read that completes the info
                // can queue more operations before this call.
                executeNextOperationQueue();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) throws LDSDKError {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Removes the finished write from the head even when the write failed, so a
                // failure never blocks the queue.
                synchronized (LegoBluetoothDeviceImpl.this) { synchronousOperationsQueue.poll(); }
                bluetoothGatt = gatt;
                bluetoothGattCallback.onCharacteristicWrite(gatt, characteristic, status);

                LDSDKError error = null;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LDSDKLogger.e(String.format("Failed to write value for characteristic %s with status %d", characteristic.toString(), status));
                    error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, "Failed with status: " + status);
                }

                // IO service writes go to bluetoothIO, and device service writes may trigger a
                // name re-read. Writes to other services are only logged.
                if (ioServiceDefinition.matchesService(characteristic.getService())) {
                    bluetoothIO.handleWriteResponseFromIOServiceWithCharacteristic(characteristic, error);
                } else if (deviceServiceDefinition.matchesService(characteristic.getService())) {
                    handleWriteResponseFromDeviceServiceWithCharacteristic(characteristic, error);
                } else {
                    LDSDKLogger.w(String.format("Received a did-write characteristic value for characteristic %s, but did not find a service to deliver it to", characteristic.toString()));
                }

                // The next queued operation is started before a failed write's error is thrown, so
                // the queue goes on after a failure too.
                executeNextOperationQueue();

                if (error != null) {
                    throw error;
                }
            }

            // Only failed writes act here: a failed name write queues a read of the name, so the
            // name stored here and reported by callbacks is brought back in line with the device.
            public void handleWriteResponseFromDeviceServiceWithCharacteristic(BluetoothGattCharacteristic characteristic, LDSDKError error) {
                if (error != null) {
                    if (characteristic.equals(nameCharacteristic)) {
                        //We will try the read the name characteristic, which was written to, to ensure that the device maintains the correct name
                        addReadOfCharacteristicToQueue(nameCharacteristic);
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Notifications are not queued operations, so nothing is polled and no next
                // operation is started here.
                super.onCharacteristicChanged(gatt, characteristic);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onCharacteristicChanged(gatt, characteristic);
                // Uses the same routing as a completed read, so notified and read values update
                // state the same way.
                handleReadOrUpdatedCharacteristic(characteristic);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                // Removes the finished descriptor read from the head of the queue.
                synchronized (LegoBluetoothDeviceImpl.this) { synchronousOperationsQueue.poll(); }
                bluetoothGatt = gatt;
                bluetoothGattCallback.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Descriptor writes are the notification subscriptions queued by
                // setCharacteristicNotification; completing one starts the next queued operation.
                synchronized (LegoBluetoothDeviceImpl.this) { synchronousOperationsQueue.poll(); }
                bluetoothGatt = gatt;
                bluetoothGattCallback.onDescriptorWrite(gatt, descriptor, status);
                executeNextOperationQueue();
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                bluetoothGatt = gatt;
                bluetoothGattCallback.onReadRemoteRssi(gatt, rssi, status);
            }
        });
    }

    /**
     * Routes by owning service in a fixed order: IO, device, device info, and finally the battery
     * level characteristic matched by object equality. Anything else is only logged.
     */
    public void handleReadOrUpdatedCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (ioServiceDefinition.matchesService(characteristic.getService())) {
            bluetoothIO.handleUpdatedInputServiceCharacteristic(characteristic);
        } else if (deviceServiceDefinition.matchesService(characteristic.getService())) {
            handleUpdatedDeviceServiceCharacteristic(characteristic);
        } else if (deviceInfoServiceDefinition.matchesService(characteristic.getService())) {
            handleUpdatedDeviceInfoServiceCharacteristic(characteristic);
        } else if (batteryLevelCharacteristic.equals(characteristic)) {
            handleUpdatedBatteryLevelCharacteristic(characteristic);
        } else
            LDSDKLogger.w(String.format("Received update for unknown characteristic: %s", characteristic));
    }

    @Override
    public BluetoothDevice getAndroidBluetoothDevice() {
        return androidBluetoothDeviceWrapper.getDevice();
    }

    /**
     * Clearing the queue first stops any operation still waiting from being started on a closed
     * connection.
     */
    protected void disconnectAndCloseGatt() {
        synchronized (this) { synchronousOperationsQueue.clear(); }

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            // State is reset only when a GATT connection existed; with no connection this method
            // only empties the queue.
            resetState();
        }
    }


    @Override
    public void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
        // The write type and value are set on the shared characteristic object, and the queued
        // element takes its value from getValue right after.
        characteristic.setWriteType(writeType);
        characteristic.setValue(data);
        addOperationToSynchronousQueue(new SynchronousQueueElement(characteristic, characteristic.getValue()));
    }

    @Override
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        LDSDKLogger.d(String.format("Notifications for characteristic %s set to %b", characteristic.getUuid(), enable));
        // Local notification delivery is enabled at once, while the descriptor write that tells
        // the peripheral is queued behind earlier operations.
        bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // Enable writes the standard notification value; disable writes two zero bytes, which
        // turns off both notifications and indications in the configuration descriptor.
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[] {0x00, 0x00});
        // Queued as a descriptor write because the element's value is non-null.
        addOperationToSynchronousQueue(new SynchronousQueueElement(descriptor, descriptor.getValue()));
    }


    /**
     * Sets up one discovered service by type and queues its reads and subscriptions. Services
     * without a known definition do nothing, and known ones that match no branch are logged.
     */
    private void discoverCharacteristicsForService(BluetoothGattService service) {
        BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(service.getUuid());
        if (serviceDefinition != null)
        {
            LDSDKLogger.d(String.format("Did discover characteristics for %s", serviceDefinition.getServiceName()));
            LDSDKLogger.i(String.format("%s sucessfully added", serviceDefinition.getServiceName()));

            if (BluetoothServiceDefinition.deviceInfoServiceDefinition().matchesService(service)) {
                // Replaces the default definition with the one matched by UUID, so later
                // characteristic matching uses the discovered instance.
                deviceInfoServiceDefinition = (DeviceInfoServiceDefinition) serviceDefinition;
                firmwareRevisionCharacteristic = BluetoothHelper.characteristicWithUUID(deviceInfoServiceDefinition.getFirmwareRevision().getUuid(), service);
                hardwareRevisionCharacteristic = BluetoothHelper.characteristicWithUUID(deviceInfoServiceDefinition.getHardwareRevision().getUuid(), service);
                softwareRevisionCharacteristic = BluetoothHelper.characteristicWithUUID(deviceInfoServiceDefinition.getSoftwareRevision().getUuid(), service);
                manufacturerCharacteristic = BluetoothHelper.characteristicWithUUID(deviceInfoServiceDefinition.getManufacturerName().getUuid(), service);

                // Queued in the order firmware, hardware, software, manufacturer; deviceInfo is
                // checked for completeness after each read returns.
                addReadOfCharacteristicToQueue(firmwareRevisionCharacteristic);
                // Only the hardware revision is optional; the other three are queued even if
                // lookup returned null.
                if (hardwareRevisionCharacteristic != null) {
                    addReadOfCharacteristicToQueue(hardwareRevisionCharacteristic);
                }
                addReadOfCharacteristicToQueue(softwareRevisionCharacteristic);
                addReadOfCharacteristicToQueue(manufacturerCharacteristic);

            } else if (BluetoothServiceDefinition.deviceServiceDefinition().matchesService(service)) {
                // After this, nameCharacteristic is set, so setName can write once interrogation
                // finishes.
                deviceServiceDefinition = (DeviceServiceDefinition)serviceDefinition;
                nameCharacteristic = BluetoothHelper.characteristicWithUUID(deviceServiceDefinition.getDeviceName().getUuid(), service);
                ioCharacteristic = BluetoothHelper.characteristicWithUUID(deviceServiceDefinition.getAttachedIO().getUuid(), service);
                buttonCharacteristic = BluetoothHelper.characteristicWithUUID(deviceServiceDefinition.getDeviceButton().getUuid(), service);
                lowVoltageAlertCharacteristic = BluetoothHelper.characteristicWithUUID(deviceServiceDefinition.getLowVoltageAlert().getUuid(), service);

                // The name is read, while attached IO, button and low voltage are subscribed; each
                // is skipped if the device lacks it. Their queued descriptor writes run one after
                // another.
                if (nameCharacteristic != null) {
                    LDSDKLogger.i("Succesfully added device 'name' characteristic");
                    addReadOfCharacteristicToQueue(nameCharacteristic);
                }
                if (ioCharacteristic != null) {
                    LDSDKLogger.i("Succesfully added device 'Attached IO' characteristic");
                    setCharacteristicNotification(ioCharacteristic, true);
                }
                if (buttonCharacteristic != null) {
                    LDSDKLogger.i("Succesfully added device 'Button state' characteristic");
                    setCharacteristicNotification(buttonCharacteristic, true);
                }
                if (lowVoltageAlertCharacteristic != null) {
                    LDSDKLogger.i("Succesfully added device 'Low Voltage Alert' characteristic");
                    setCharacteristicNotification(lowVoltageAlertCharacteristic, true);
                }
            } else if (BluetoothServiceDefinition.ioServiceDefinition().matchesService(service)) {
                // Setting up the IO service marks interrogation finished, even if reads or
                // subscriptions from other services are still queued.
                bluetoothIO = BluetoothIO.bluetoothIO(service, this);
                // The guard keeps a second discovery of the IO service from changing state again.
                if (!interrogationFinished) {
                    interrogationFinished = true;
                    updateConnectionStateUponServicesDiscovered();
                }
            } else if(BluetoothServiceDefinition.batteryServiceDefinition().matchesService(service)) {
                // The battery level is read once and then subscribed, so the current value arrives
                // before any notifications.
                batteryServiceDefinition = (BatteryServiceDefinition)serviceDefinition;
                batteryLevelCharacteristic = BluetoothHelper.characteristicWithUUID(batteryServiceDefinition.getBatteryLevel().getUuid(), service);
                // A null value marks the element as a read.
                addReadOfCharacteristicToQueue(batteryLevelCharacteristic);
                setCharacteristicNotification(batteryLevelCharacteristic, true);
            } else {
                LDSDKLogger.w(String.format("Discovered characteristics for unknown service with UUID %s", service.getUuid().toString()));
            }
        }
    }

    /**
     * A null value marks the element as a read for the executor.
     */
    private void addReadOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic) {
        addOperationToSynchronousQueue(new SynchronousQueueElement(characteristic, null));
    }

    /**
     * Synchronized with the executor and the polling in callbacks, so checking the queue size and
     * starting an operation happen together.
     */
    private synchronized void addOperationToSynchronousQueue(SynchronousQueueElement element) {
        // A write's value is captured when it is queued, so a later setValue on the same shared
        // characteristic object does not change what this queued write sends. The executor treats
        // a non-null captured value as a write and a null value as a read.
        synchronousOperationsQueue.add(element);

        // Size 1 means the queue was empty, so nothing is in flight and this operation must start
        // now. Otherwise a completion callback will start it later.
        if (synchronousOperationsQueue.size() == 1) {
            executeNextOperationQueue();
        }
    }

    /**
     * Looks at the head without removing it; the matching GATT callback polls it after the
     * operation completes. An empty queue does nothing.
     */
    private synchronized void executeNextOperationQueue() {
        if (synchronousOperationsQueue.size() > 0) {
            // element() peeks, so the head remains the operation in flight until the GATT callback
            // removes it.
            SynchronousQueueElement element = synchronousOperationsQueue.element();
            if (element.characteristic != null) {
                if (element.value != null) {
                    // The captured value is written back onto the characteristic first, because
                    // another queued write may have changed the shared object's value since this
                    // one was queued.
                    element.characteristic.setValue(element.value);
                    bluetoothGatt.writeCharacteristic(element.characteristic);
                } else {
                    bluetoothGatt.readCharacteristic(element.characteristic);
                }
            } else if (element.value != null) {
                element.descriptor.setValue(element.value);
                bluetoothGatt.writeDescriptor(element.descriptor);
            } else {
                bluetoothGatt.readDescriptor(element.descriptor);
            }
        }
    }

    @Override
    public ScanRecord getScanRecord() {
        return scanRecord;
    }


    /**
     * Turns a GATT connection change into a DeviceState. A connected link becomes INTERROGATING,
     * and stays so until the IO service is set up.
     */
    public void updateConnectionStateUponConnectionStateChange(int status, int newState) {
        // Any non-success status counts as a disconnect without advertising, whatever newState
        // says.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
            return;
        }

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING);
                break;
            case BluetoothProfile.STATE_CONNECTING:
                updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_CONNECTING);
                break;
            // A completed disconnect always gives the non-advertising state, whatever the
            // advertising flag says; only DISCONNECTING checks the flag.
            case BluetoothProfile.STATE_DISCONNECTED:
                updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                if (isAdvertising()) {
                    updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING);
                } else {
                    updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
                }
                break;
            default:
                LDSDKLogger.e("Reached default case when trying to determine new LegeBluetoothDevice state. Unknown state was: " + newState);
        }
    }

    /**
     * Called once, when the IO service is first set up.
     */
    private void updateConnectionStateUponServicesDiscovered() {
        // A device that has already dropped to disconnected-not-advertising is not raised to
        // INTERROGATION_FINISHED by late discovery work.
        if (connectState != DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING) {
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED);
        }
    }

    /**
     * Only switches between the two disconnected states; connecting, interrogating or finished
     * states ignore advertising changes.
     */
    private void updateConnectionStateUponAdvertisingChange() {
        if (connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING && advertising) {
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING);
        }

        // The checks run in order: a state just set to advertising by the first check fails this
        // one because the flag is true, so it is not flipped back.
        if (connectState == DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING && !advertising){
            updateDeviceState(DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING);
        }
    }

    /**
     * This function is called when a device service characteristic is read or updated
     * @param characteristic incomming characteristic
     */
    private void handleUpdatedDeviceServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Handles the four device service characteristics: name, attached IO, button and low
        // voltage alert.
        if (deviceServiceDefinition.getDeviceName().matchesCharacteristic(characteristic)) {
            String oldName = getName();
            // The name is decoded as UTF-8, the same encoding setName writes, and a callback fires
            // only if the text differs.
            String newName = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            LDSDKLogger.d(String.format("Received new device name: %s", newName));
            name = newName;

            if (!newName.equals(oldName)) {
                callbackHelper.performDidChangeNameCallback(this, oldName, newName);
            }
        } else if (deviceServiceDefinition.getAttachedIO().matchesCharacteristic(characteristic)) {
            LDSDKLogger.d(String.format("Received characteristics for attacthed IOs: %s", ByteUtils.toHexString(characteristic.getValue())));
            handleAttachedIOData(characteristic.getValue());
        } else if (deviceServiceDefinition.getDeviceButton().matchesCharacteristic(characteristic)) {
            LDSDKLogger.d(String.format("Received update for button state characteristic: %s", ByteUtils.toHexString(characteristic.getValue())));
            // Button values must be exactly one byte; other lengths are logged and leave the state
            // as it was.
            if (characteristic.getValue().length != 1) {
                LDSDKLogger.e(String.format("Unexpected lenght of button state characteristic, expected 1 but was %d", characteristic.getValue().length));
                return;
            }
            // Read as an unsigned byte, 0 to 255; only 1 counts as pressed, and the callback fires
            // only on a change.
            int newStateInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            boolean oldState = buttonPressed;
            buttonPressed = newStateInt == 1;
            if (oldState != buttonPressed) {
                callbackHelper.performDidChangeButtonStateCallback(this, buttonPressed);
            }
        } else if (deviceServiceDefinition.getLowVoltageAlert().matchesCharacteristic(characteristic)) {
            // Low voltage values are decoded and reported by
            // handleUpdatedLowVoltageAlertCharacteristic.
            LDSDKLogger.d(String.format("Received updated value for lowVoltageAlert: %s", ByteUtils.toHexString(characteristic.getValue())));
            handleUpdatedLowVoltageAlertCharacteristic(characteristic);
        } else {
            LDSDKLogger.w(String.format("Received updated value for unknown characteristic %s", characteristic));
        }
    }

    /**
     * Decodes attach and detach notifications into adding or removing services, reporting each
     * through the callback helper.
     */
    private void handleAttachedIOData(byte[] data) {

        // Bluetooth message have two sizes: 2 for a detach iO message, or 12 for
        // an attached io message
        if (data.length < 2) {
            String errorMessage = String.format("Did receive IO attached/detached notification from Device with size %d, must be size %d for attached and size 2 for detached", data.length, SIZE_OF_ATTACHED_IO_DATA);
            LDSDKLogger.e(errorMessage);
            LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
            callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
            return;
        }

        // Both bytes are sign-extended from Java bytes, so byte values above 127 become negative
        // ints.
        int connectID = data[0];
        int attached = data[1];

        // Only 0 means detach; any other flag value is treated as an attach, which then needs the
        // full 12 bytes.
        if (attached == 0) {
            LegoService service = serviceWithConnectID(connectID);

            if (service != null) {
                removeService(service);
                callbackHelper.performDidRemoveServiceCallback(this, service);
                LDSDKLogger.i(String.format("Removed input/output: %s", service.getConnectInfo()));
            } else {
                LDSDKLogger.w(String.format("Recieved notification for detached IO with unknown connect id %d", connectID));
            }
        } else { // Attached

            // For example, an attach message of 2 bytes is rejected here with an error callback,
            // while the same length is valid for a detach.
            if (data.length != SIZE_OF_ATTACHED_IO_DATA) {
                String errorMessage = String.format("Did receive IO attached notification from Device with size %d, must be size %d", data.length, SIZE_OF_ATTACHED_IO_DATA);
                LDSDKLogger.e(errorMessage);
                LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, errorMessage);
                callbackHelper.performDidFailToAddServiceWithErrorCallback(this, error);
                return;
            }

            // Hub index and IO type are sign-extended; the revision slices are copied raw, four
            // bytes each.
            int hubIndex = data[2];
            int ioType = data[3];
            byte[] hwRevision = Arrays.copyOfRange(data, 4, 8);// 4*UINT8
            byte[] fwRevision = Arrays.copyOfRange(data, 8, 12);// 4*UINT8

            ConnectInfo connectInfo = new ConnectInfo(connectID,
                    hubIndex,
                    ioType,
                    Revision.createFromData(hwRevision),
                    Revision.createFromData(fwRevision));

            // The factory may return null for a type it cannot build. In that case nothing is
            // added and no callback fires.
            LegoService service = LegoServiceFactory.create(connectInfo, bluetoothIO,this);
            // The duplicate check relies on LegoService equality as defined for the created
            // instance; a repeated attach is dropped before any callback.
            if (services.contains(service)) {
                LDSDKLogger.w(String.format("Will ignore duplicate notification for attached IO: %s", connectInfo));
                return;
            }
            // The add callback fires before the default input format is applied, so listeners see
            // the service before its format is set.
            if (service != null) {
                addService(service);
                LDSDKLogger.i(String.format("Added input/output %s", service.getConnectInfo().toString()));
                callbackHelper.performDidAddServiceCallback(this, service);

                //Set default input format
                if (service.getDefaultInputFormat() != null) {
                    service.updateInputFormat(service.getDefaultInputFormat());
                }
            }
        }
    }

    /**
     * Each read fills one device info field. Once all are present, the firmware major version
     * decides whether the other services are set up.
     */
    private void handleUpdatedDeviceInfoServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Every device info value is decoded as a UTF-8 string before it is matched to its
        // characteristic.
        String valueString = new String(characteristic.getValue(), StandardCharsets.UTF_8);

        if (deviceInfoServiceDefinition.getFirmwareRevision().matchesCharacteristic(characteristic)) {
            deviceInfo.setFirmwareRevisionString(valueString);
        } else if (deviceInfoServiceDefinition.getHardwareRevision().matchesCharacteristic(characteristic)) {
            deviceInfo.setHardwareRevisionString(valueString);
        } else if (deviceInfoServiceDefinition.getSoftwareRevision().matchesCharacteristic(characteristic)) {
            deviceInfo.setSoftwareRevisionString(valueString);
        } else if (deviceInfoServiceDefinition.getManufacturerName().matchesCharacteristic(characteristic)) {
            deviceInfo.setManufacturerName(valueString);
        }

        LDSDKError error = null;
        // Checked after every device info update, so the info callback can fire more than once if
        // values arrive again after the info is complete.
        if (deviceInfo.isComplete()) {
            // The supported revision comes from the build configuration.
            Revision firmwareRevisionTestedWithSDK = Revision.createFromString(BuildConfig.BLUETOOTH_DEVICE_FIRMWARE_VERSION);
            Revision deviceFirmwareRevision = deviceInfo.getFirmwareRevision();
            // Only the major version gates support, and older majors are accepted. For example,
            // with tested version 1.2, device 1.5 sets up everything and logs a warning, device
            // 0.9 is accepted silently, and device 2.0 gets an error.
            if (deviceFirmwareRevision.getMajorVersion() <= firmwareRevisionTestedWithSDK.getMajorVersion()) {
                LDSDKLogger.i("Did find Device with firmware supported by SDK - querying characteristics for remaining services");

                // Device info is skipped here because it was already set up when services were
                // discovered.
                for (BluetoothGattService service : bluetoothGatt.getServices()) {
                    if (!DeviceInfoServiceDefinition.getInstance().matchesService(service)) {
                        discoverCharacteristicsForService(service);
                    }
                }

                if (deviceFirmwareRevision.getMajorVersion() == firmwareRevisionTestedWithSDK.getMajorVersion()) {
                    // If the minor version of the firmware is greater than the minor version of firmware tested
                    // with the sdk, a message will be given
                    if (deviceFirmwareRevision.getMinorVersion() > firmwareRevisionTestedWithSDK.getMinorVersion()) {
                        LDSDKLogger.w(String.format("SDK is tested to work with Device Firmware version %s but is connected to a Device with Firmware version %s.%n" +
                                " All Device features may not be supported by SDK.", firmwareRevisionTestedWithSDK, deviceFirmwareRevision));
                    }
                }
            } else {
                LDSDKLogger.e(String.format("Did connect to Device with firmware version %s where minimum required major version is %d", deviceFirmwareRevision, firmwareRevisionTestedWithSDK.getMajorVersion()));
                error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION,
                        String.format("Device firmware version %s not supported by SDK, SDK requires firmware major version %d",
                                deviceFirmwareRevision, firmwareRevisionTestedWithSDK.getMajorVersion()));
            }

            // Fires both on success (error null) and on an unsupported version. In the unsupported
            // case no other service is set up, so state never reaches INTERROGATION_FINISHED by
            // this path.
            callbackHelper.performDidUpdateDeviceInfoCallback(this, deviceInfo, error);
        }
    }

    /**
     * A value that is not one byte is ignored without a callback. Otherwise the level is read as
     * an unsigned byte, 0 to 255, stored, and reported.
     */
    private void handleUpdatedBatteryLevelCharacteristic(BluetoothGattCharacteristic characteristic) {
        LDSDKLogger.d(String.format("Received new batterylevel %s", Arrays.asList(characteristic.getValue())));
        // Wrong-length values leave batteryLevel as it was, which after a reset is null.
        if (characteristic.getValue().length != 1) {
            return;
        }

        // The characteristic is a UINT8
        batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        callbackHelper.performDidUpdateBatteryLevelCallback(this, batteryLevel);
    }

    /**
     * Any value other than 1 means the voltage is not low. Unlike the button, the callback fires
     * on every valid update, even when the state has not changed.
     */
    private void handleUpdatedLowVoltageAlertCharacteristic(BluetoothGattCharacteristic characteristic) {
        LDSDKLogger.d(String.format("Received new low voltage alert %s", ByteUtils.toHexString(characteristic.getValue())));
        if (characteristic.getValue().length != 1) {
            return;
        }

        // The characteristic is a UINT8
        Integer lowVoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        boolean lowVoltageBoolean = lowVoltage == 1;
        this.lowVoltage = lowVoltageBoolean;
        callbackHelper.performDidUpdateLowVoltageStateCallback(this, lowVoltageBoolean);
    }

    /**
     * Linear scan that returns the first service with that connect id, or null when none matches;
     * used to resolve detach messages.
     */
    private LegoService serviceWithConnectID(int connectID) {
        for (LegoService service : services) {
            if (service.getConnectInfo().getConnectId() == connectID) {
                return service;
            }
        }
        return null;
    }


    /**
     * This method compares the other device with itself. two bluetooth devices are equal if they
     * have the same mac address.
     *
     * @param o other object
     * @return true is the other object equals this, else false
     */
    @Override
    public boolean equals(Object o) {
        // Same instance short-circuits; a different runtime class, including a subclass, is never
        // equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LegoBluetoothDeviceImpl other = (LegoBluetoothDeviceImpl) o;

        String otherAddress = other.androidBluetoothDeviceWrapper.getAddress();
        // Two devices whose addresses are both null are equal; otherwise the address strings must
        // match.
        return !(androidBluetoothDeviceWrapper.getAddress() != null ? !androidBluetoothDeviceWrapper.getAddress().equals(otherAddress)
                : otherAddress != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same address used by equals, with 0 for a null address, so equal devices hash
        // alike.
        return androidBluetoothDeviceWrapper.getAddress() != null ? androidBluetoothDeviceWrapper.getAddress().hashCode() : 0;
    }

    /**
     * Only resets cached state; it neither disconnects nor clears the operation queue, unlike
     * disconnectAndCloseGatt.
     */
    public void cleanUp() {
        LDSDKLogger.d(String.format("Cleaning up device %s", name));
        this.resetState();
    }


    /**
     * One queued GATT operation: exactly one of characteristic or descriptor is set, depending on
     * the constructor, and value is null for a read or holds the bytes to send for a write.
     */
    private static class SynchronousQueueElement {

        /**
         * When characteristic is null, the executor treats the element as a descriptor operation.
         */
        private BluetoothGattCharacteristic characteristic = null;
        private BluetoothGattDescriptor descriptor = null;
        /**
         * The executor uses null here to choose a read rather than a write.
         */
        private byte[] value = null;

        /**
         * Used for characteristic reads (null value) and writes (captured bytes).
         */
        public SynchronousQueueElement(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        public SynchronousQueueElement(BluetoothGattDescriptor descriptor, byte[] value) {
            this.descriptor = descriptor;
            this.value = value;
        }
    }
}
