package hub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the two-port smart hub, a Bluetooth LE device that is not rebuilt here. It plays
 * the hub over Robolectric's Bluetooth shadows: it advertises its name and the hub's service data
 * to running LE scans; once connected it serves the device, IO, device info and battery services;
 * it answers the device info reads with the revisions it was given; it sends attach notifications
 * for the IOs it was given once they are asked for, and detach ones; it answers an input format
 * write or read with the input format notification, and a value read with the values it was given
 * for the IO's current mode. It notifies only on the characteristics whose client configuration
 * the SDK has switched on in this connection. A light's color and color index writes become its
 * values. It keeps each write made to it. Answers go out on the main looper, as a device's would
 * arrive later.
 */
public class HubStandIn {

    private static final String CUSTOM_BASE = "-1212-efde-1523-785feabcd123";
    private static final String STANDARD_BASE = "-0000-1000-8000-00805f9b34fb";

    public static final UUID DEVICE_SERVICE = custom("1523");
    public static final UUID NAME = custom("1524");
    public static final UUID BUTTON = custom("1526");
    public static final UUID ATTACHED_IO = custom("1527");
    public static final UUID LOW_VOLTAGE = custom("1528");
    public static final UUID IO_SERVICE = custom("4f0e");
    public static final UUID INPUT_VALUE = custom("1560");
    public static final UUID INPUT_FORMAT = custom("1561");
    public static final UUID INPUT_COMMAND = custom("1563");
    public static final UUID OUTPUT_COMMAND = custom("1565");
    public static final UUID DEVICE_INFO_SERVICE = standard("180a");
    public static final UUID BATTERY_SERVICE = standard("180f");
    public static final UUID BATTERY_LEVEL = standard("2a19");
    private static final UUID CLIENT_CONFIGURATION = standard("2902");

    public static final int IO_TYPE_MOTOR = 1;
    public static final int IO_TYPE_VOLTAGE = 20;
    public static final int IO_TYPE_CURRENT = 21;
    public static final int IO_TYPE_PIEZO = 22;
    public static final int IO_TYPE_RGB_LIGHT = 23;
    public static final int IO_TYPE_TILT_SENSOR = 34;
    public static final int IO_TYPE_MOTION_SENSOR = 35;

    private static final int UNIT_SI = 2;
    private static final int RGB_COMMAND = 4;
    /** The signal strength the phone measures for each advertisement. */
    private static final int RSSI = -60;

    private final String address;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<Integer, IO> ios = new LinkedHashMap<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();

    private String name;
    private boolean buttonPressed;
    private int formatRevision = 1;
    private int writeStatus = BluetoothGatt.GATT_SUCCESS;
    private boolean silent;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;

    /** One attached IO: where it sits, its format as last written, and its values by mode. */
    private static class IO {
        final int hubIndex;
        final int type;
        byte[] format;
        final Map<Integer, Number[]> values = new HashMap<>();

        IO(int hubIndex, int type) {
            this.hubIndex = hubIndex;
            this.type = type;
        }

        int mode() {
            return format[1];
        }
    }

    /**
     * A hub with the given revision strings; a null hardware revision leaves that characteristic
     * out, as the device info service allows.
     */
    public HubStandIn(String address, String name, String firmwareRevision, String hardwareRevision,
                      String softwareRevision, String manufacturerName) {
        this.address = address;
        this.name = name;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        int notify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        BluetoothGattService deviceService = service(DEVICE_SERVICE);
        characteristic(deviceService, NAME, BluetoothGattCharacteristic.PROPERTY_READ | write, utf8(name));
        characteristic(deviceService, BUTTON, notify, new byte[]{0});
        characteristic(deviceService, ATTACHED_IO, notify, null);
        characteristic(deviceService, LOW_VOLTAGE, notify, new byte[]{0});

        BluetoothGattService ioService = service(IO_SERVICE);
        characteristic(ioService, INPUT_VALUE, notify, null);
        characteristic(ioService, INPUT_FORMAT, notify, null);
        characteristic(ioService, INPUT_COMMAND, write, null);
        characteristic(ioService, OUTPUT_COMMAND, write, null);

        BluetoothGattService deviceInfoService = service(DEVICE_INFO_SERVICE);
        characteristic(deviceInfoService, standard("2a26"), BluetoothGattCharacteristic.PROPERTY_READ, utf8(firmwareRevision));
        if (hardwareRevision != null) {
            characteristic(deviceInfoService, standard("2a27"), BluetoothGattCharacteristic.PROPERTY_READ, utf8(hardwareRevision));
        }
        characteristic(deviceInfoService, standard("2a28"), BluetoothGattCharacteristic.PROPERTY_READ, utf8(softwareRevision));
        characteristic(deviceInfoService, standard("2a29"), BluetoothGattCharacteristic.PROPERTY_READ, utf8(manufacturerName));

        characteristic(service(BATTERY_SERVICE), BATTERY_LEVEL, notify, new byte[]{100});
    }

    public String getAddress() {
        return address;
    }

    /** Attaches an IO; once connected, the SDK is told at once, as it is of a detach. */
    public HubStandIn attach(int connectId, int hubIndex, int ioType) {
        ios.put(connectId, new IO(hubIndex, ioType));
        if (isConnected()) {
            post(() -> sendAttached(connectId));
        }
        return this;
    }

    public void detach(int connectId) {
        ios.remove(connectId);
        if (isConnected()) {
            post(() -> notify(ATTACHED_IO, new byte[]{(byte) connectId, 0}));
        }
    }

    /** Delivers one advertisement to every running LE scan. */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = utf8(name);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        // Service data for 0x1523: button state, device category, supported functions and last
        // connected network id.
        record.writeBytes(new byte[]{7, 0x16, 0x23, 0x15, (byte) (buttonPressed ? 1 : 0), 0, 0, 0});
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scanCallback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scanCallback.onLeScan(device, RSSI, record.toByteArray());
        }
    }

    /** A silent hub never answers a connect request. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The GATT status the hub answers writes with; on a failure it keeps its state. */
    public void setWriteStatus(int writeStatus) {
        this.writeStatus = writeStatus;
    }

    /** The revision the hub puts in its input formats and values from now on. */
    public void setFormatRevision(int formatRevision) {
        this.formatRevision = formatRevision;
    }

    /** Sets the values an IO reports in a mode, and sends them when the IO is in that mode. */
    public void setValues(int connectId, int mode, Number... values) {
        IO io = ios.get(connectId);
        io.values.put(mode, values);
        if (isConnected() && io.format != null && io.mode() == mode) {
            post(() -> sendValue(connectId));
        }
    }

    public void pressButton(boolean pressed) {
        buttonPressed = pressed;
        post(() -> notify(BUTTON, new byte[]{(byte) (pressed ? 1 : 0)}));
    }

    public void setBatteryLevel(int level) {
        post(() -> notify(BATTERY_LEVEL, new byte[]{(byte) level}));
    }

    public void setLowVoltage(boolean lowVoltage) {
        post(() -> notify(LOW_VOLTAGE, new byte[]{(byte) (lowVoltage ? 1 : 0)}));
    }

    /** The hub goes out of range or is switched off. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sends a notification with the given bytes on one of the hub's characteristics, if subscribed. */
    public void notify(UUID characteristicUuid, byte[] value) {
        if (!subscribed.contains(characteristicUuid)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristics.get(characteristicUuid);
        characteristic.setValue(value);
        callback.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** Every value written to a characteristic, oldest first. */
    public List<byte[]> written(UUID characteristicUuid) {
        return writes.getOrDefault(characteristicUuid, new ArrayList<>());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        subscribed.clear();
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Relay(callback));
        if (!silent) {
            post(() -> shadowOf(newGatt).notifyConnection(address));
        }
    }

    private void sendAttached(int connectId) {
        IO io = ios.get(connectId);
        // Connect id, attached, hub index, IO type, then the IO's hardware and firmware revisions,
        // which this stand-in leaves at 0.0.0.0.
        notify(ATTACHED_IO, new byte[]{(byte) connectId, 1, (byte) io.hubIndex, (byte) io.type, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private void handleInputCommand(byte[] command) {
        int connectId = command[2] & 0xFF;
        IO io = ios.get(connectId);
        if (io == null) {
            return;
        }
        if (command[0] == 1 && command[1] == 2) {
            io.format = Arrays.copyOfRange(command, 3, command.length);
            post(() -> sendFormat(connectId));
        } else if (command[0] == 1 && command[1] == 1 && io.format != null) {
            post(() -> sendFormat(connectId));
        } else if (command[0] == 0 && command[1] == 1 && io.format != null && io.values.containsKey(io.mode())) {
            post(() -> sendValue(connectId));
        }
    }

    /** A light takes a color index (one byte) or an R, G, B color (three bytes) as its value. */
    private void handleOutputCommand(byte[] command) {
        int connectId = command[0] & 0xFF;
        IO io = ios.get(connectId);
        if (io == null || io.type != IO_TYPE_RGB_LIGHT || command[1] != RGB_COMMAND) {
            return;
        }
        Number[] color = new Number[command[2]];
        for (int i = 0; i < color.length; i++) {
            color[i] = command[3 + i] & 0xFF;
        }
        setValues(connectId, color.length == 1 ? 0 : 1, color);
    }

    private void sendFormat(int connectId) {
        IO io = ios.get(connectId);
        if (io == null) {
            return;
        }
        int unit = io.format[6];
        int numberOfBytes = dataSets(io.type, io.mode()) * (unit == UNIT_SI ? 4 : 1);
        ByteBuffer format = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        format.put((byte) formatRevision).put((byte) connectId).put(io.format).put((byte) numberOfBytes);
        notify(INPUT_FORMAT, format.array());
    }

    /** A value message: the format revision, then the connect id and the values in its unit. */
    private void sendValue(int connectId) {
        IO io = ios.get(connectId);
        if (io == null) {
            return;
        }
        Number[] values = io.values.get(io.mode());
        boolean si = io.format[6] == UNIT_SI;
        ByteBuffer message = ByteBuffer.allocate(2 + values.length * (si ? 4 : 1)).order(ByteOrder.LITTLE_ENDIAN);
        message.put((byte) formatRevision).put((byte) connectId);
        for (Number value : values) {
            if (si) {
                message.putFloat(value.floatValue());
            } else {
                message.put(value.byteValue());
            }
        }
        notify(INPUT_VALUE, message.array());
    }

    /**
     * Data sets in one value: the tilt sensor reports two angles, one direction or three crash
     * counts; the light one index or three color bytes; every other IO one value.
     */
    private static int dataSets(int type, int mode) {
        if (type == IO_TYPE_TILT_SENSOR) {
            return mode == 0 ? 2 : mode == 2 ? 3 : 1;
        }
        return type == IO_TYPE_RGB_LIGHT && mode == 1 ? 3 : 1;
    }

    /**
     * Stands between the shadow GATT and the SDK's callback, so the hub sees what is written to
     * it. A write is answered later, from the main looper; like Android's BluetoothGatt, an
     * exception thrown by the SDK's callback is logged rather than passed on.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback sdk;

        Relay(BluetoothGattCallback sdk) {
            this.sdk = sdk;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            sdk.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sdk.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            sdk.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Only the notification value subscribes here. The indication value, which Bluetooth
            // also defines for this descriptor, counts here as switching off.
            boolean enabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (enabled) {
                subscribed.add(uuid);
            } else {
                subscribed.remove(uuid);
            }
            sdk.onDescriptorWrite(gatt, descriptor, status);
            if (uuid.equals(ATTACHED_IO) && enabled) {
                for (int connectId : ios.keySet()) {
                    post(() -> sendAttached(connectId));
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            writes.computeIfAbsent(characteristic.getUuid(), uuid -> new ArrayList<>()).add(value);
            if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(NAME)) {
                    name = new String(value, StandardCharsets.UTF_8);
                } else if (characteristic.getUuid().equals(INPUT_COMMAND)) {
                    handleInputCommand(value);
                } else if (characteristic.getUuid().equals(OUTPUT_COMMAND)) {
                    handleOutputCommand(value);
                }
            } else {
                characteristics.get(NAME).setValue(utf8(name));
            }
            int answer = writeStatus;
            post(() -> {
                try {
                    sdk.onCharacteristicWrite(gatt, characteristic, answer);
                } catch (RuntimeException e) {
                    System.out.println("Hub stand-in: unhandled exception in GATT callback: " + e);
                }
            });
        }
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static UUID custom(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + CUSTOM_BASE);
    }

    private static UUID standard(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + STANDARD_BASE);
    }
}
