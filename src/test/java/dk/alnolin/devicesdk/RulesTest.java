/*
 * Checks, with no hub connection, the byte rules the SDK works by: advertisement parsing, GATT
 * property checks, revision parsing, input format and output command encoding, and log level
 * filtering. Each test calls the SDK's static or singleton entry points directly; only the logging
 * test borrows HubTestBase's recorder.
 */
package dk.alnolin.devicesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import dk.alnolin.devicesdk.android.bluetooth.le.ScanRecord;
import dk.alnolin.devicesdk.bluetooth.service_definitions.CharacteristicDefinition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.DeviceServiceDefinition;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.Revision;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.OutputCommand;
import dk.alnolin.devicesdk.logging.CustomLogger;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.unity.LegoLoggerWrapperImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The rules the jobs rest on: the advertisement parser, the hub's GATT definitions, revisions,
 * input format and output command bytes, and the log level filter.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void scanRecordReadsNameManufacturerAndServiceDataUntilItsEnd() {
        // Each structure is a length byte counting the type and data, then the type: 0x08
        // shortened name, 0x09 complete name, 0xFF manufacturer data, 0x16 16-bit service data.
        // The zero length byte ends the record, so the trailing XY name is never read.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{
                3, 0x08, 'H', 'u',
                4, 0x09, 'H', 'u', 'b',
                5, (byte) 0xFF, (byte) 0x97, 0x03, 1, 2,
                7, 0x16, 0x23, 0x15, 1, 0, 0, 7,
                0, 3, 0x09, 'X', 'Y'});

        assertEquals("Hub", record.getDeviceName());
        // The little-endian id bytes 0x97 0x03 become the key 0x0397.
        assertArrayEquals(new byte[]{1, 2}, record.getManufacturerSpecificData().get(0x0397));
        // 0x23 0x15 becomes 0x1523 in the Bluetooth base UUID, and an unadvertised UUID gives
        // null.
        assertArrayEquals(new byte[]{1, 0, 0, 7}, record.getServiceData(ParcelUuid.fromString("00001523-0000-1000-8000-00805f9b34fb")));
        assertNull(record.getServiceData(ParcelUuid.fromString("00001524-0000-1000-8000-00805f9b34fb")));
        // A structure claiming more bytes than remain yields no name.
        assertNull(ScanRecord.parseFromBytes(new byte[]{5, 0x09, 'H'}).getDeviceName());
    }

    @Test
    public void hubDefinitionsCheckMandatoryPropertiesAndGiveTheShortServiceUuid() {
        CharacteristicDefinition button = DeviceServiceDefinition.getInstance().getDeviceButton();
        button.validateDefinitionIsSatisfiedByCharacteristic(new BluetoothGattCharacteristic(button.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        // Notify without read lacks a property the button definition requires.
        LDSDKError error = assertThrows(LDSDKError.class, () -> button.validateDefinitionIsSatisfiedByCharacteristic(
                new BluetoothGattCharacteristic(button.getUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)));
        assertEquals(LDSDKError.ErrorCode.BLUETOOTH_INVALID_CHARACTERISTIC_PROPERTIES, error.getErrorCode());

        assertEquals(UUID.fromString("00001523-0000-1000-8000-00805f9b34fb"), DeviceServiceDefinition.getInstance().getShortServiceUUID());
    }

    @Test
    public void revisionsParseDottedTextAndRawBytes() {
        assertEquals("1.2.3.4", Revision.createFromString("1.2.3.4").toString());
        assertEquals("2.1.0.0", Revision.createFromString("2.1").toString());
        assertEquals("0.0.0.0", Revision.createFromString("v1.2").toString());
        // The 0xFF byte reads as -1, not 255.
        assertEquals(-1, Revision.createFromData(new byte[]{1, 0, 0, (byte) 0xFF}).getBuildNumber());
    }

    @Test
    public void inputFormatAndOutputCommandBytes() {
        // Revision 1, connect id 52, type 20, mode 0, a little-endian four-byte delta interval,
        // unit 2, notifications on, then four bytes per value; the all-ones delta reads unsigned,
        // as 4294967295.
        InputFormat received = InputFormat.inputFormat(new byte[]{1, 52, 20, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 2, 1, 4});
        assertEquals(ConnectInfo.IOType.IO_TYPE_VOLTAGE, received.getType());
        assertEquals(4294967295L, received.getDeltaInterval());
        assertEquals(InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, received.getUnit());
        assertEquals(4, received.getNumberOfBytes());
        assertNull(InputFormat.inputFormat(new byte[10]));

        InputFormat written = InputFormat.inputFormat(52, ConnectInfo.IOType.IO_TYPE_VOLTAGE, 1, 30, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, false);
        // The written form drops revision, connect id and byte count: type, mode 1, delta 30 in
        // four bytes, unit 2, notifications 0.
        assertArrayEquals(new byte[]{20, 1, 30, 0, 0, 0, 2, 0}, written.writeFormatData());
        // Connect id 5, the fixed byte 5, payload length 3, then the payload.
        assertArrayEquals(new byte[]{5, 5, 3, 0x44, 0x11, (byte) 0xAA},
                OutputCommand.commandWithDirectWriteThroughData(new byte[]{0x44, 0x11, (byte) 0xAA}, 5).getData());
    }

    @Test
    public void setLogLevelFiltersWhatTheCustomLoggerGets() {
        List<Object[]> calls = new ArrayList<>();
        LDSDKLogger.getInstance().setCustomLogger(HubTestBase.recorder(CustomLogger.class, calls));
        try {
            // Level 3 passes the warning and drops the info message.
            LegoLoggerWrapperImpl.getInstance().setLogLevel(3);
            LDSDKLogger.i("info");
            LDSDKLogger.w("warning");
            LegoLoggerWrapperImpl.getInstance().setLogLevel(9);
            LDSDKLogger.v("verbose");
        } finally {
            // The logger singleton outlives this test and HubTestBase never resets it, so its
            // custom logger and level go back here.
            LDSDKLogger.getInstance().setCustomLogger(null);
            LDSDKLogger.getInstance().setLogLevel(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_ERROR);
        }

        assertEquals("warn", calls.get(0)[0]);
        assertEquals("warning", calls.get(0)[1]);
        assertEquals("verbose", calls.get(calls.size() - 1)[1]);
    }
}
