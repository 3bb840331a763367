/*
 * Describes the standard battery service as one lazily built shared instance. getInstance creates
 * it on first call and runs init, which expands the 16-bit identifiers onto the standard base into
 * full UUIDs. It then registers a single battery level characteristic, requiring read and notify,
 * in the inherited list. Lookups and validation in the base and characteristic classes then work
 * from that list.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;

import java.util.UUID;

//  16 bit Uuid (Bluetooth SIG assigned)
//  0x180F
public class BatteryServiceDefinition extends BluetoothServiceDefinition {
    private static final String    BATTERY_SERVICE_UUID = "0x180F";

    private static final String    BATTERY_LEVEL_CHARACTERISTIC_UUID = "0x2A19";

    private static BatteryServiceDefinition instance = null;

    private CharacteristicDefinition   batteryLevel;

    private BatteryServiceDefinition(){
        // Empty constructor
    }

    public static BatteryServiceDefinition getInstance(){
        if(instance == null){
            instance = new BatteryServiceDefinition();
            // init appends to the list the base constructor created, so it must run once per
            // instance; guarding on null keeps repeat calls from adding the characteristic twice.
            instance.init();
        }

        return instance;
    }

    void init() {
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(BATTERY_SERVICE_UUID));
        serviceName = "BatteryService";

        batteryLevel = new CharacteristicDefinition("BatteryLevel", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixStandardBase(BATTERY_LEVEL_CHARACTERISTIC_UUID)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_READ.ordinal() | 1 << BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        characteristicDefinitions.add(batteryLevel);
    }

    // Getters
    public CharacteristicDefinition getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
