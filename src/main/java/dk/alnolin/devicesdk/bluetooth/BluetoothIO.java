package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.service_definitions.IOServiceDefinition;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputCommand;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.OutputCommand;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;

/**
 * The <strong>BluetoothIO</strong> is the Bluetooth implementation of the IO messages.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class BluetoothIO extends IO {

    private final BluetoothGattService service;

    IOServiceDefinition serviceDefinition;
    SparseArray<InputFormat> inputFormats;

    // List of input characteristics
    private BluetoothGattCharacteristic inputValueCharacteristic;
    private BluetoothGattCharacteristic inputFormatCharacteristic;

    // List of command characteristics
    private BluetoothGattCharacteristic inputCommandCharacteristic;
    private BluetoothGattCharacteristic outputCommandCharacteristic;

    /**
     * Returns null instead of throwing when any of the four required characteristics is missing,
     * so callers must handle null.
     */
    public static BluetoothIO bluetoothIO(BluetoothGattService service, LegoBluetoothDevice associatedDevice) {
        assert (service != null) : "Cannot create BluetoothIO with null service";

        // Look up the IOService definition
        IOServiceDefinition serviceDefinition = IOServiceDefinition.getInstance();

        // Get the IO characteristics
        BluetoothGattCharacteristic inputValueCharacteristic = BluetoothHelper.characteristicWithUUID(serviceDefinition.getInputValue().getUuid(), service);
        BluetoothGattCharacteristic inputFormatCharacteristic = BluetoothHelper.characteristicWithUUID(serviceDefinition.getInputFormat().getUuid(), service);

        BluetoothGattCharacteristic inputCommandCharacteristic = BluetoothHelper.characteristicWithUUID(serviceDefinition.getInputCommand().getUuid(), service);

        BluetoothGattCharacteristic outputCommandCharacteristic = BluetoothHelper.characteristicWithUUID(serviceDefinition.getOutputCommand().getUuid(), service);

        // Check that they exists
        if (inputValueCharacteristic == null ||  inputFormatCharacteristic == null || inputCommandCharacteristic == null || outputCommandCharacteristic == null){
            LDSDKLogger.e("IOService missing mandatory characteristic");
            return null;
        }

        return new BluetoothIO(service, associatedDevice, serviceDefinition,
                inputValueCharacteristic, inputFormatCharacteristic, inputCommandCharacteristic, outputCommandCharacteristic);
    }

    /**
     * Private constructor
     *
     * @param serviceDefinition The definition for the service
     */
    private BluetoothIO(BluetoothGattService service, LegoBluetoothDevice associatedDevice,
                        IOServiceDefinition serviceDefinition,
                        BluetoothGattCharacteristic inputValueCharacteristic,
                        BluetoothGattCharacteristic inputFormatCharacteristic,
                        BluetoothGattCharacteristic inputCommandCharacteristic, BluetoothGattCharacteristic outputCommandCharacteristic) {

        this.inputFormats = new SparseArray<>();

        this.serviceDefinition = serviceDefinition;
        this.inputValueCharacteristic = inputValueCharacteristic;
        this.inputFormatCharacteristic = inputFormatCharacteristic;
        this.inputCommandCharacteristic = inputCommandCharacteristic;
        this.outputCommandCharacteristic = outputCommandCharacteristic;
        this.service = service;
        this.associatedDevice = associatedDevice;

        // Enable notifications on the input value and input format characteristics
        this.associatedDevice.setCharacteristicNotification(inputValueCharacteristic, true);
        this.associatedDevice.setCharacteristicNotification(inputFormatCharacteristic, true);
    }

    // Bluetooth Abstraction Wrappers

    /**
     * Read the value of the last value sent to the device.
     *
     * @param connectId A unique id for the sensor
     */
    public void readValueForConnectId(final int connectId) {
        writeInputCommand(InputCommand.commandReadValueForConnectId(connectId));
    }

    /**
     * Resets the state of the input.
     *
     * @param connectId A unique id for the sensor
     */
    public void resetStateForConnectId(final int connectId) {
        // Raw reset bytes sent through the direct write-through output command.
        byte[] resetBytes = {0x44, 0x11, (byte) 0xAA};
        writeData(resetBytes, connectId);
    }

    /**
     * Write an input format to the device.
     *
     * @param inputFormat The InputFormat of the operation.
     * @param connectId   A unique id for the sensor
     */
    public void writeInputFormat(final InputFormat inputFormat, final int connectId) {
        writeInputCommand(InputCommand.commandWriteInputFormat(inputFormat, connectId));
    }

    /**
     * Read the current Input Format of a sensor.
     *
     * @param connectId A unique id for the sensor
     */
    public void readInputFormatForConnectId(final int connectId) {
        writeInputCommand(InputCommand.commandReadInputFormatForConnectId(connectId));
    }

    /**
     * Write an already constructed command to the device
     *
     * @param inputCommand The InputCommand
     */
    public void writeInputCommand(InputCommand inputCommand) {
        // Input commands are queued as no-response writes. Delivery is not confirmed here, only
        // later through handleWriteResponse.
        LDSDKLogger.v(String.format("Writing Input Command: %s", ByteUtils.toHexString(inputCommand.getData())));
        // Write the input command
        associatedDevice.addWriteOfCharacteristicToQueue(inputCommandCharacteristic, inputCommand.getData(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Write a motor power command to the supported connectId.
     *
     * @param power     The power of the given motor.
     * @param connectId A unique id for the sensor
     */
    public void writeMotorPower(final int power, final int connectId) {
        writeMotorPower(power, 0, connectId);
    }

    /**
     * Maps |power| linearly from 0..100 onto servoStartPower..100 and then puts the sign back. For
     * example, power -50 with start 20 gives 0.8*50+20 = 60, which is sent as -60. Power 0 still
     * gives servoStartPower.
     */
    public void writeMotorPower(int power, int servoStartPower, final int connectId) {

        boolean isPositive = power >= 0;
        power = Math.abs(power);

        // Because of the rescale, a servoStartPower above 100 gives a negative scale factor.
        float deltaPowerReserved = 100 - servoStartPower;
        float value = deltaPowerReserved / 100f;
        value = (value * power) + servoStartPower;
        int actualResultInt = Math.round(value);

        if (!isPositive) {
            actualResultInt = -actualResultInt;
        }

        OutputCommand outputCommand = OutputCommand.commandWriteMotorPower(actualResultInt, connectId);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format("Writing motor power command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * Write a piezo tone play frequency command.
     *
     * @param frequency The frequency to play in Hz.
     * @param duration  The duration of the tone
     * @param connectId A unique id for the sensor
     */
    public void writePiezoToneFrequency(final int frequency, final int duration, int connectId) {
        OutputCommand outputCommand = OutputCommand.commandWritePiezoToneFrequency(frequency, duration, connectId);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format("Writing piezo tone play command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * Stop playing piezo tone.
     *
     * @param connectId A unique id for the sensor
     */
    public void writePiezoToneStop(int connectId) {
        OutputCommand outputCommand = OutputCommand.commandWritePiezoToneStopForConnectId(connectId);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format("Writing piezo tone stop command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * Set RGB light value.
     *
     * @param R         The red value (range 0x0-0xFF)
     * @param G         The green value (range 0x0-0xFF)
     * @param B         The blue value (range 0x0-0xFF)
     * @param connectId A unique id for the light
     */
    public void writeColor(int R, int G, int B, final int connectId) {
        // Write the command

        OutputCommand outputCommand = OutputCommand.commandWriteRGBLight(R, G, B, connectId);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format("Writing RGB command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * Set RGB light color.
     *
     * @param index     The known color value (range 0x0-0xFF)
     * @param connectId A unique id for the light
     */
    public void writeColorIndex(int index, final int connectId) {
        OutputCommand outputCommand = OutputCommand.commandWriteRGBLightIndex(index, connectId);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format("Writing RGB Index command: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * Direct write data output directly to the hub.
     *
     * @param data      The data to be send
     * @param connectId A unique id for the output
     */
    public void writeData(final byte[] data, final int connectId) {
        OutputCommand outputCommand = OutputCommand.commandWithDirectWriteThroughData(data, connectId);
        writeOutputCommand(outputCommand);

        LDSDKLogger.d(String.format("Direct write with data: %s", ByteUtils.toHexString(outputCommand.getData())));
    }

    /**
     * Write the given output Command to the device.
     *
     * @param outputCommand The outputCommand to write the device
     */
    public void writeOutputCommand(OutputCommand outputCommand) {
        // Write the data
        associatedDevice.addWriteOfCharacteristicToQueue(outputCommandCharacteristic, outputCommand.getData(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Write results are only logged here; a failed write is not retried.
     */
    public void handleWriteResponseFromIOServiceWithCharacteristic(final BluetoothGattCharacteristic characteristic, LDSDKError error) {
        if (error == null) {
            LDSDKLogger.d(String.format("Did write data %s", ByteUtils.toHexString(characteristic.getValue())));
        } else {
            LDSDKLogger.e(String.format("Failed to write data for characteristic %s", characteristic.toString()));
        }
    }

    /**
     * Notifications from any other characteristic are ignored.
     */
    public void handleUpdatedInputServiceCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (serviceDefinition.getInputFormat().matchesCharacteristic(characteristic)) {
            handleUpdatedInputFormatData(characteristic.getValue());
        } else if (serviceDefinition.getInputValue().matchesCharacteristic(characteristic)) {
            handleUpdatedInputValueData(characteristic.getValue());
        }
    }

    void handleUpdatedInputFormatData(byte[] data) {
        // Received data, parse the Input Format
        InputFormat inputFormat = InputFormat.inputFormat(data);
        if (inputFormat != null) {
            LDSDKLogger.d(String.format("Did receive Input Format: %s", inputFormat.toString()));
            // A new revision invalidates all previously known formats
            if (inputFormats.size() > 0){
                final InputFormat anyExistingFormat = inputFormats.valueAt(0);
                if (anyExistingFormat.getRevision() != inputFormat.getRevision()){
                    inputFormats.clear();
                }
            }
            // SparseArray.append replaces an existing entry for the same connect ID, so each ID
            // keeps only its latest format.
            inputFormats.append(inputFormat.getConnectId(), inputFormat);
            callbackHelper.performDidReceiveInputFormatCallback(this, inputFormat);
        }
    }

    /**
     * The payload is one revision byte followed by repeated blocks of connect ID and value bytes.
     * The value length for each block comes from that ID's stored format, so the formats must be
     * known before values can be split.
     */
    void handleUpdatedInputValueData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        boolean hasMoreData = true;

        // A single revision byte applies to every value in the notification.
        final int sensorMessageRevision = ByteUtils.getUnsignedByte(buffer);

        final SparseArray<byte[]> connectIdToRawValue = new SparseArray<>();

        while (hasMoreData) {
            final int connectId = ByteUtils.getUnsignedByte(buffer);

            final InputFormat format = inputFormats.get(connectId);

            // Checked after the lookup, but it runs before any value is used. With no formats at
            // all, a format read is requested and the whole message is dropped.
            if (inputFormats.size() == 0){
                LDSDKLogger.d("Cannot parse value - has not yet received any Input Format from device");
                readInputFormatForConnectId(connectId);
                return;
            }

            // An unknown ID makes the rest of the message impossible to split. The whole
            // notification is dropped and no callback fires, even for values already parsed.
            if (format == null){
                LDSDKLogger.d(String.format("No known Input Format for input with Connect ID %d", connectId));
                return;
            }

            // On a stale revision the whole message is dropped and the format for this ID is
            // requested again.
            if (format.getRevision() != sensorMessageRevision){
                LDSDKLogger.d(String.format("Format revision %d in received value does not match last received Input Format revision %d", sensorMessageRevision, format.getRevision()));

                // Request the current Input Format again
                readInputFormatForConnectId(connectId);
                return;
            }

            // Get the data...
            final byte[] rawData = new byte[format.getNumberOfBytes()];
            // Throws BufferUnderflowException if the message is shorter than the format says.
            buffer.get(rawData, 0, format.getNumberOfBytes());

            // Save the data
            connectIdToRawValue.append(connectId, rawData);

            // Check if we have more data...
            if (buffer.position() >= buffer.capacity()) {
                hasMoreData = false;
            }
        }

        callbackHelper.performDidReceiveValueDataCallback(this, connectIdToRawValue);
    }

}
