/*
 * Describes the hub's own service as one lazily built shared instance. Unlike the standard
 * services, init expands the service and characteristic identifiers onto the custom base. It then
 * registers the name, attached IO, button and low voltage alert characteristics in the inherited
 * list, in that order. getShortServiceUUID expands the same 16-bit service identifier on the
 * standard base instead, giving a second full UUID for one identifier.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;

import java.util.UUID;

public class DeviceServiceDefinition extends BluetoothServiceDefinition {
    /**
     * 16-bit identifiers held as hex strings and expanded into full UUIDs by BluetoothHelper.
     */
    private static final String       HUB_SERVICE_16_BIT_UUID = "0x1523";
    private static final String       HUB_CHARACTERISTIC_NAME_UUID = "0x1524";
    private static final String       HUB_CHARACTERISTIC_COLOR = "0x1525";
    private static final String       HUB_CHARACTERISTIC_BUTTON_STATE = "0x1526";
    private static final String       HUB_CHARACTERISTIC_ATTACHED_IO = "0x1527";
    private static final String       HUB_CHARACTERISTIC_LOW_VOLTAGE_ALERT = "0x1528";

    private static DeviceServiceDefinition instance = null;

    private CharacteristicDefinition deviceName;
    private CharacteristicDefinition attachedIO;
    private CharacteristicDefinition deviceButton;
    private CharacteristicDefinition lowVoltageAlert;

    private DeviceServiceDefinition(){
        // Empty constructor
    }

    public static DeviceServiceDefinition getInstance(){
        if(instance == null){
            instance = new DeviceServiceDefinition();
            // init must follow construction exactly once, because it appends to the list the base
            // constructor created.
            instance.init();
        }

        return instance;
    }

    void init() {
        // The custom base differs from the standard base used by the battery and device
        // information services, so the same short identifier yields a different full UUID here
        // than in getShortServiceUUID.
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(HUB_SERVICE_16_BIT_UUID));
        serviceName = "DeviceService";

        // Properties and permissions are masks of bits, 1 << ordinal, as BluetoothHelper's enums
        // define them.
        deviceName = new CharacteristicDefinition("DeviceName", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(HUB_CHARACTERISTIC_NAME_UUID)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_WRITE.ordinal() |
                        1 << BluetoothHelper.Properties.PROPERTY_WRITE_NO_RESPONSE.ordinal() |
                        1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_WRITE.ordinal() | 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // Attached IO requires only notify, so a characteristic that can be read but not notified
        // fails validation.
        attachedIO = new CharacteristicDefinition("AttachedIO", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(HUB_CHARACTERISTIC_ATTACHED_IO)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // Button and low voltage alert both require read and notify; only the button is marked
        // mandatory.
        deviceButton = new CharacteristicDefinition("DeviceButton", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase((HUB_CHARACTERISTIC_BUTTON_STATE))),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal() | 1 << BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        lowVoltageAlert = new CharacteristicDefinition("LowVoltageAlert", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase((HUB_CHARACTERISTIC_LOW_VOLTAGE_ALERT))),
                false,
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal() | 1 << BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // Registration order sets the order of characteristicUUIDs(); the name definition comes
        // first and requires write, write without response and read all at once, so missing any
        // one of the three fails validation.
        characteristicDefinitions.add(deviceName);
        characteristicDefinitions.add(attachedIO);
        characteristicDefinitions.add(deviceButton);
        characteristicDefinitions.add(lowVoltageAlert);
    }

    // Getters
    public CharacteristicDefinition getDeviceName() {
        return deviceName;
    }

    public CharacteristicDefinition getAttachedIO() {
        return attachedIO;
    }

    public CharacteristicDefinition getDeviceButton() {
        return deviceButton;
    }

    public CharacteristicDefinition getLowVoltageAlert() {
        return lowVoltageAlert;
    }

    /**
     * The 16-bit identifier expanded onto the standard base, as the hub's advertisement carries it,
     * not the custom base used for serviceUUID.
     */
    public UUID getShortServiceUUID() {
        return UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(HUB_SERVICE_16_BIT_UUID));
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to the base comparison, whose getClass() check lets only instances of this
        // class compare equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
