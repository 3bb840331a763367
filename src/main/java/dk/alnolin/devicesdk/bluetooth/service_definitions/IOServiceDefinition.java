/*
 * Describes the input/output service as one lazily built shared instance, with every identifier
 * expanded onto the custom base. init registers four mandatory characteristics in order. Input
 * value and input format must support notify, and input command and output command must support
 * both write and write without response. getInstance runs init once on first use, and the getters
 * return the same definition objects that the base class searches by UUID.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;

import java.util.UUID;

public class IOServiceDefinition extends BluetoothServiceDefinition {
    /**
     * 16-bit identifiers as hex strings; BluetoothHelper.UUIDWithPrefixCustomBase turns each into
     * a full UUID in init.
     */
    private static final String     INPUT_SERVICE_UUID = "0x4F0E";
    private static final String     CHARACTERISTIC_INPUT_VALUE_UUID = "0x1560";
    private static final String     CHARACTERISTIC_INPUT_FORMAT_UUID = "0x1561";
    private static final String     CHARACTERISTIC_INPUT_COMMAND_UUID = "0x1563";
    private static final String     CHARACTERISTIC_OUTPUT_COMMAND_UUID = "0x1565";

    private static IOServiceDefinition instance = null;

    private CharacteristicDefinition inputValue;
    private CharacteristicDefinition inputFormat;
    private CharacteristicDefinition inputCommand;
    private CharacteristicDefinition outputCommand;

    private IOServiceDefinition(){
        // Empty constructor
    }

    public static IOServiceDefinition getInstance(){
        if(instance == null){
            instance = new IOServiceDefinition();
            // Runs only on first use, since a second init would append a second copy of every
            // characteristic.
            instance.init();
        }

        return instance;
    }

    // Init service and characteristic definitions
    void init() {
        serviceUUID = UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(INPUT_SERVICE_UUID));
        serviceName = "IOService";

        // The input definitions need only notify; read is not required of a discovered
        // characteristic.
        inputValue = new CharacteristicDefinition("InputValue", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(CHARACTERISTIC_INPUT_VALUE_UUID)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        inputFormat = new CharacteristicDefinition("InputFormat", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(CHARACTERISTIC_INPUT_FORMAT_UUID)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_NOTIFY.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // The command definitions need both write bits set; a characteristic offering write
        // without response alone fails validation.
        inputCommand = new CharacteristicDefinition("InputCommand", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(CHARACTERISTIC_INPUT_COMMAND_UUID)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_WRITE_NO_RESPONSE.ordinal() | 1 << BluetoothHelper.Properties.PROPERTY_WRITE.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        outputCommand = new CharacteristicDefinition("OutputCommand", this,
                UUID.fromString(BluetoothHelper.UUIDWithPrefixCustomBase(CHARACTERISTIC_OUTPUT_COMMAND_UUID)),
                true,
                1 << BluetoothHelper.Properties.PROPERTY_WRITE_NO_RESPONSE.ordinal() | 1 << BluetoothHelper.Properties.PROPERTY_WRITE.ordinal(), 0, 1 << BluetoothHelper.Permissions.PERMISSION_READ.ordinal());

        // This order is the order of characteristicUUIDs() and of
        // characteristicDefinitionWithUUID's scan.
        characteristicDefinitions.add(inputValue);
        characteristicDefinitions.add(inputFormat);
        characteristicDefinitions.add(inputCommand);
        characteristicDefinitions.add(outputCommand);
    }

    // Getters
    public CharacteristicDefinition getInputValue() {
        return inputValue;
    }

    public CharacteristicDefinition getInputFormat() {
        return inputFormat;
    }

    public CharacteristicDefinition getInputCommand() {
        return inputCommand;
    }

    public CharacteristicDefinition getOutputCommand() {
        return outputCommand;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to the base, so two IO definitions are equal when name, UUID and both
        // characteristic lists match.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
