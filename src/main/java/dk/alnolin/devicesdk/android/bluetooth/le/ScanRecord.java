package dk.alnolin.devicesdk.android.bluetooth.le;

import android.os.ParcelUuid;
import android.util.SparseArray;

import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The parts of a Bluetooth LE advertisement the SDK reads, parsed from its AD structures: one
 * length byte (covering type and data), one type byte, then the data. A length of 0 ends the
 * record, and a structure running past the end is dropped.
 */
public class ScanRecord {

    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private String deviceName;
    private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();

    private ScanRecord() {
    }

    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        ScanRecord record = new ScanRecord();
        int index = 0;
        while (index < scanRecord.length) {
            // The mask reads the length as 0 to 255 rather than as a negative byte.
            int length = scanRecord[index++] & 0xFF;
            // The index is already past the length byte, and the length counts the type byte, so
            // bytes 03 16 23 15 hold type 0x16 and data 23 15.
            if (length == 0 || index + length > scanRecord.length) {
                break;
            }

            int type = scanRecord[index] & 0xFF;
            // Empty when the length is 1.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);
            index += length;

            switch (type) {
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                case DATA_TYPE_LOCAL_NAME_SHORT:
                    // A complete name wins over a shortened one, whichever comes first.
                    if (type == DATA_TYPE_LOCAL_NAME_COMPLETE || record.deviceName == null) {
                        record.deviceName = new String(data, StandardCharsets.UTF_8);
                    }
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // Fewer than two bytes hold no company id, so the structure is skipped. A
                    // later entry with the same id replaces an earlier one.
                    if (data.length >= 2) {
                        record.manufacturerSpecificData.put(littleEndianShort(data), Arrays.copyOfRange(data, 2, data.length));
                    }
                    break;
                case DATA_TYPE_SERVICE_DATA_16_BIT:
                    if (data.length >= 2) {
                        // Data starting 23 15 gives 0x1523 and the short UUID "1523".
                        String uuid = BluetoothHelper.UUIDWithPrefixStandardBase(String.format("%04x", littleEndianShort(data)));
                        record.serviceData.put(ParcelUuid.fromString(uuid), Arrays.copyOfRange(data, 2, data.length));
                    }
                    break;
                default:
                    break;
            }
        }
        return record;
    }

    private static int littleEndianShort(byte[] data) {
        // The first byte is the low one. The masks keep the result in the range 0 to 65535.
        return (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
    }

    /**
     * Null when the advertisement carries no local name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Keyed by company id; empty when the advertisement carries no manufacturer data.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * Null when the advertisement carries no data for that service.
     */
    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        return serviceData.get(serviceDataUuid);
    }
}
