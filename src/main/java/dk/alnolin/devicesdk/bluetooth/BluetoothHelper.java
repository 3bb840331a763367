/*
 * Builds 128-bit UUID strings from short hex prefixes, finds a characteristic by UUID within a
 * GATT service, and turns a characteristic's property bitmask into names. In both enums each
 * constant's ordinal stands for one bit, and the bitmask decoding relies on that.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class BluetoothHelper {

    private static final String UUID_CUSTOM_BASE = "1212-EFDE-1523-785FEABCD123";
    public static final String UUID_STANDARD_BASE = "0000-1000-8000-00805f9b34fb";

    public enum Permissions {
        PERMISSION_READ, //0x1
        PERMISSION_READ_ENCRYPTED, //0x2
        PERMISSION_READ_ENCRYPTED_MITM, //0x4
        /**
         * Fills the 0x8 slot so that the ordinal n of each later constant still matches bit 1 <<
         * n.
         */
        UNUSED,
        PERMISSION_WRITE, //0x10
        PERMISSION_WRITE_ENCRYPTED, //0x20
        PERMISSION_WRITE_ENCRYPTED_MITM, //0x40
        PERMISSION_WRITE_SIGNED, //0x80
        PERMISSION_WRITE_SIGNED_MITM //0x100
    }

    public enum Properties {
        PROPERTY_BROADCAST, //0x1
        PROPERTY_READ, //0x2
        PROPERTY_WRITE_NO_RESPONSE, //0x4
        PROPERTY_WRITE, //0x8
        PROPERTY_NOTIFY, //0x10
        PROPERTY_INDICATE, //0x20
        PROPERTY_SIGNED_WRITE, //0x40
        PROPERTY_EXTENDED_PROPS //0x80
    }

    /**
     * Example: prefix "0x1a" is padded to "0000001a" and yields
     * "0000001a-1212-EFDE-1523-785FEABCD123".
     */
    public static String UUIDWithPrefixCustomBase(String prefix) {
        return String.format("%s-%s", addLeadingZeroes(prefix), UUID_CUSTOM_BASE);
    }

    public static String UUIDWithPrefixStandardBase(String prefix) {
        return String.format("%s-%s", addLeadingZeroes(prefix), UUID_STANDARD_BASE);
    }

    public static String addLeadingZeroes(String prefix) {
        String hexPrefix = "0x";
        if (prefix.startsWith(hexPrefix)) {
            prefix = prefix.substring(hexPrefix.length());
        }
        // Left-pads to exactly eight characters: for "1623", "000000001623".substring(4) gives
        // "00001623". A prefix longer than eight characters keeps only its last eight.
        return ("00000000" + prefix).substring(prefix.length());
    }

    /**
     * Returns the first characteristic whose UUID matches, or null when none does, so callers must
     * check for null.
     */
    public static BluetoothGattCharacteristic characteristicWithUUID(UUID characteristicUUID, BluetoothGattService bleService) {
        for (BluetoothGattCharacteristic characteristic : bleService.getCharacteristics()) {
            if (characteristicUUID.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }

        return null;
    }

    public static List<String> arrayOfStringsFromCharacteristicProperties(int properties) {
        List<Properties> propertyList = new ArrayList<>();
        for (Properties property : Properties.values()) {
            // Tests bit 1 << ordinal. For example, properties 0x12 sets bits 0x2 and 0x10, which
            // gives PROPERTY_READ and PROPERTY_NOTIFY; bits above 0x80 have no constant and are
            // ignored.
            if ((properties & (1 << property.ordinal())) != 0) {
                propertyList.add(property);
            }
        }
        List<String> propStrings = new ArrayList<>();

        // EnumSet.copyOf throws on an empty collection, so a mask with no known bits returns an
        // empty list instead.
        if (propertyList.size() > 0) {
            EnumSet<Properties> result = EnumSet.copyOf(propertyList);
            for (Properties property : result) {
                propStrings.add(property.name());
            }
        }

        return propStrings;
    }
}
