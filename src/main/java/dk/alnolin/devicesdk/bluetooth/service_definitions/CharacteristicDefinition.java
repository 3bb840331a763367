/*
 * Describes one characteristic that a GATT service definition expects: its owning service, name,
 * full UUID, whether it is mandatory, and bit masks of required properties, recommended properties
 * and permissions. validateDefinitionIsSatisfiedByCharacteristic checks a discovered Android
 * characteristic against the masks. Missing required bits make it fail with an error, while
 * missing recommended bits only log a warning. matchesCharacteristic compares by UUID alone.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.List;
import java.util.UUID;

public class CharacteristicDefinition {
    /**
     * Back reference to the owning service, used only to print its name in toString and
     * toStringShort.
     */
    private BluetoothServiceDefinition serviceDefinition;
    private String name;
    private UUID uuid;
    private boolean mandatory;
    /**
     * Masks are built as 1 << ordinal of BluetoothHelper's enums and compared directly with the
     * value from getProperties(), so both encodings must agree bit for bit.
     */
    private int mandatoryProperties;
    private int recommendedProperties;
    private int permissions;

    public BluetoothServiceDefinition getServiceDefinition() {
        return serviceDefinition;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public int getMandatoryProperties() {
        return mandatoryProperties;
    }

    public int getRecommendedProperties() {
        return recommendedProperties;
    }

    public int getPermissions() {
        return permissions;
    }

    /**
     * Defines a characteristic which is a part of a Bluetooth Low Energy GATT service.
     */
    public CharacteristicDefinition(String name, BluetoothServiceDefinition serviceDefinition, UUID uuid,
                                    boolean mandatory, int mandatoryProperties, int recommendedProperties,
                                    int permissions){
        this.name = name;
        this.serviceDefinition = serviceDefinition;
        this.uuid = uuid;
        this.mandatory = mandatory;
        this.mandatoryProperties = mandatoryProperties;
        this.recommendedProperties = recommendedProperties;
        this.permissions = permissions;
    }

    /**
     * Worked example: with a mandatory mask of 0b0110 and discovered properties 0b0100, the AND
     * gives 0b0100, which differs from the mask, so the error is thrown; properties 0b1110 give
     * 0b0110 and pass. A zero mask skips the check.
     */
    public void validateDefinitionIsSatisfiedByCharacteristic(BluetoothGattCharacteristic characteristic) throws LDSDKError {
        // The condition is true when the characteristic lacks any bit of the mandatory mask.
        if (mandatoryProperties != 0 && (characteristic.getProperties() & mandatoryProperties) != mandatoryProperties) {
            String errorMessage = String.format("Characteristic %s with properties %s does not include mandatory properties %s",
                    toStringShort(), stringsFromProperties(characteristic.getProperties()), stringsFromProperties(mandatoryProperties));

            throw LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_INVALID_CHARACTERISTIC_PROPERTIES, errorMessage);
        }

        // Same test against the recommended mask, but a shortfall only logs a warning and the
        // method still returns normally.
        if (recommendedProperties != 0 && (characteristic.getProperties() & recommendedProperties) != recommendedProperties) {
            String warningMessage = String.format("Characteristic %s with properties %s does not include recommended properties %s",
                    toStringShort(), stringsFromProperties(characteristic.getProperties()), stringsFromProperties(recommendedProperties));

            LDSDKLogger.w(warningMessage);
        }
    }

    public boolean matchesCharacteristic(BluetoothGattCharacteristic characteristic) {
        return uuid.equals(characteristic.getUuid());
    }

    @Override
    public String toString() {
        String result = String.format("<%s: ", getClass().getSimpleName());
        // Reads the owning service's name directly, so the service passed to the constructor must
        // not be null.
        result += String.format(", serviceName=%s", serviceDefinition.serviceName);
        result += String.format(", UUID=%s", uuid.toString());
        result += String.format(", isMandatory=%b", mandatory);
        result += String.format(", mandatoryProperties=%s", BluetoothHelper.arrayOfStringsFromCharacteristicProperties(mandatoryProperties));
        result += String.format(", recommendedProperties=%s", BluetoothHelper.arrayOfStringsFromCharacteristicProperties(recommendedProperties));
        result += ">";

        return result;
    }

    public String toStringShort() {
        // Renders as service.name(uuid), for example BatteryService.BatteryLevel followed by the
        // UUID, and is used in the validation messages.
        return String.format("%s.%s(%s)", serviceDefinition.serviceName, name, uuid.toString());
    }

    private List stringsFromProperties(int properties) {
        return BluetoothHelper.arrayOfStringsFromCharacteristicProperties(properties);
    }

    //=========== Equals and hashcode ================
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CharacteristicDefinition that = (CharacteristicDefinition) o;

        // permissions and serviceDefinition are not compared; leaving the service out keeps this
        // from looping back into the service's equals, which compares characteristic lists.
        if (mandatory != that.mandatory) return false;
        if (mandatoryProperties != that.mandatoryProperties) return false;
        if (recommendedProperties != that.recommendedProperties) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal definitions hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (mandatory ? 1 : 0);
        result = 31 * result + mandatoryProperties;
        result = 31 * result + recommendedProperties;
        return result;
    }
}
