/*
 * Describes the standard device information service as one lazily built shared instance.
 * getInstance constructs it and runs init once. init expands each 16-bit identifier onto the
 * standard base and creates four read-only characteristic definitions: firmware revision, hardware
 * revision, software revision and manufacturer name. It appends them to the inherited list in that
 * order. The getters return those same objects, so callers can match discovered characteristics
 * against them or look them up by UUID through the base class.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;

import java.util.UUID;

//  16 bit Uuid (Bluetooth SIG assigned)
//  0x180A
public class DeviceInfoServiceDefinition extends BluetoothServiceDefinition {
    private static final String    DEVICE_INFO_SERVICE_UUID = "0x180A";

    private static final String    DEVICE_INFO_FIRMWARE_REVISION_CHARACTERISTIC_UUID = "0x2A26";
    private static final String    DEVICE_INFO_HARDWARE_REVISION_CHARACTERISTIC_UUID = "0x2A27";

    //Mandatory Characteristics
    private static final String    DEVICE_INFO_SOFTWARE_REVISION_CHARACTERISTIC_UUID = "0x2A28";
    private static final String    DEVICE_INFO_MANUFACTURER_NAME_CHARACTERISTIC_UUID = "0x2A29";
    private static DeviceInfoServiceDefinition instance = null;
    private CharacteristicDefinition firmwareRevision;
    private CharacteristicDefinition hardwareRevision;
    private CharacteristicDefinition softwareRevision;
    private CharacteristicDefinition manufacturerName;

    private DeviceInfoServiceDefinition(){
        // Empty constructor
    }

    public static DeviceInfoServiceDefinition getInstance(){
        if(instance == null){
            instance = new DeviceInfoServiceDefinition();
            // init appends to the inherited list, so it has to run exactly once; calling it here,
            // behind the null check, is what guarantees that.
            instance.init();
        }

        return instance;
    }

    void init() {
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(DEVICE_INFO_SERVICE_UUID));
        serviceName = "DeviceInfoService";

        // Each definition requires only the read property, recommends none and grants read
        // permission; the mandatory flag is true for firmware, software and manufacturer name, and
        // false for hardware revision.
        firmwareRevision = new CharacteristicDefinition("FirmwareRevision", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(DEVICE_INFO_FIRMWARE_REVISION_CHARACTERISTIC_UUID)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());


        hardwareRevision = new CharacteristicDefinition("HardwareRevision", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase((DEVICE_INFO_HARDWARE_REVISION_CHARACTERISTIC_UUID))),
                false,
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        softwareRevision = new CharacteristicDefinition("SoftwareRevision", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase((DEVICE_INFO_SOFTWARE_REVISION_CHARACTERISTIC_UUID))),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        manufacturerName = new CharacteristicDefinition("ManufacturerName", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase((DEVICE_INFO_MANUFACTURER_NAME_CHARACTERISTIC_UUID))),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // This order fixes the order of characteristicUUIDs() and of lookups by UUID.
        characteristicDefinitions.add(firmwareRevision);
        characteristicDefinitions.add(hardwareRevision);
        characteristicDefinitions.add(softwareRevision);
        characteristicDefinitions.add(manufacturerName);
    }

    public CharacteristicDefinition getFirmwareRevision() {
        return firmwareRevision;
    }

    public CharacteristicDefinition getHardwareRevision() {
        return hardwareRevision;
    }

    public CharacteristicDefinition getSoftwareRevision() {
        return softwareRevision;
    }

    public CharacteristicDefinition getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to the base comparison, whose getClass() check lets only two instances of this
        // class compare equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals by using the base hash of the same fields.
        return super.hashCode();
    }
}
