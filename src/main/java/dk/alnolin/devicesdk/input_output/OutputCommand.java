package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Represents commands that can be sent to the IO characteristic of the Lego device. */
public class OutputCommand {

    /**
     * Every command starts with three header bytes: connect ID, command ID and payload length.
     */
    private static final byte HEADER_SIZE = 3;

    private static final byte WRITE_MOTOR_POWER_COMMAND_ID = 0x01;
    private static final byte PLAY_PIEZO_TONE_COMMAND_ID = 0x02;
    private static final byte STOP_PIEZO_TONE_COMMAND_ID = 0x03;
    private static final byte WRITE_RGB_COMMAND_ID = 0x04;
    private static final byte WRITE_DIRECT_ID = 0x05;

    public static final int COMMAND_PAYLOAD_SIZE_PIEZO = 4;
    public static final int COMMAND_PAYLOAD_SIZE_RGB_LIGHT = 3;

    private final byte[] data;

    /**
     * Initializer of the object. It will write the provided information along with the correct head information
     * to a byte array that can be send to the IO characteristic.
     * @param connectId The destination service for the command.
     * @param commandId The ID of the command that should be invoked on the service.
     * @param payloadData The data that should be sent as payload with the command.
     */
    private OutputCommand(int connectId, int commandId, byte[] payloadData) {
        // Write a header before setting the supplied data
        byte[] tempData = new byte[HEADER_SIZE + payloadData.length];
        // The connect ID and command ID are narrowed to their low byte, so values above 255 wrap
        // silently.
        tempData[0] = (byte)connectId;
        tempData[1] = (byte)commandId;
        // The length is one byte, so a payload longer than 127 bytes shows up here as a negative
        // byte value.
        tempData[2] = (byte)payloadData.length;

        // Copies the payload right after the header. For example, a 4-byte piezo payload makes a
        // 7-byte command.
        for (int i = HEADER_SIZE, j = 0; i < (HEADER_SIZE + payloadData.length); i++, j++) {
            tempData[i] = payloadData[j];
        }

        // Assigned once, and getData hands out copies, so the stored bytes are never changed after
        // construction.
        data = tempData;
    }

    /**
     * Will generate an OutputCommand instance to set the power of a connected motor.
     * @param power The power to set.
     * @param motorId The motor that should have its power set.
     * @return An OutputCommand instance that can be used to power the provided motor at provided power.
     */
    public static OutputCommand commandWriteMotorPower(int power, int motorId) {
        // The motor ID goes in the connect ID slot of the header. The power becomes a one-byte
        // payload.
        return new OutputCommand(motorId, WRITE_MOTOR_POWER_COMMAND_ID, ByteUtils.byteArrayFromByte(power));
    }

    /**
     * Will generate an OutputCommand instance to play a tone at provided frequency and duration using piezo element.
     * @param frequency The frequency of the tone to play, written as an unsigned short.
     * @param duration The duration to for the tone, written as an unsigned short.
     * @param piezoServiceId The piezo service ID that should be used to sound the tone.
     * @return An OutputCommand instance that can be used to play a tome on the piezo element identified by provided ID.
     */
    public static OutputCommand commandWritePiezoToneFrequency(int frequency, int duration, int piezoServiceId) {
        // Frequency and duration are each two bytes, little-endian, which fills the four-byte
        // piezo payload.
        ByteBuffer payloadBuffer = ByteBuffer.allocate(COMMAND_PAYLOAD_SIZE_PIEZO).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedShort(payloadBuffer, frequency);
        ByteUtils.putUnsignedShort(payloadBuffer, duration);

        return new OutputCommand(piezoServiceId, PLAY_PIEZO_TONE_COMMAND_ID, payloadBuffer.array());
    }

    /**
     * Will generate an OutputCommand instance to set RGB color.
     * @param r RGB red component. value between 0 and 255.
     * @param g RGB green component. value between 0 and 255.
     * @param b RGB blue component. value between 0 and 255.
     * @param rgbLightServiceId The RGB light service ID that should have its RGB value set.
     * @return An OutputCommand instance that can be used to set color using RGB components for the RGB light element identified by provided ID.
     */
    public static OutputCommand commandWriteRGBLight(int r, int g, int b, int rgbLightServiceId){
        // The three colour components take one byte each, in the order r, g, b.
        ByteBuffer payloadBuffer = ByteBuffer.allocate(COMMAND_PAYLOAD_SIZE_RGB_LIGHT).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(payloadBuffer, r);
        ByteUtils.putUnsignedByte(payloadBuffer, g);
        ByteUtils.putUnsignedByte(payloadBuffer, b);

        return new OutputCommand(rgbLightServiceId, WRITE_RGB_COMMAND_ID, payloadBuffer.array());
    }

    /**
     * Uses the same command ID as the RGB write, but with a one-byte payload. The payload length
     * in the header is what tells the two apart.
     */
    public static OutputCommand commandWriteRGBLightIndex(int index, int rgbLightServiceId){
        ByteBuffer payloadBuffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(payloadBuffer, index);

        return new OutputCommand(rgbLightServiceId, WRITE_RGB_COMMAND_ID, payloadBuffer.array());
    }

    /**
     * The caller's bytes are sent as the payload unchanged. A null array fails when the
     * constructor reads its length.
     */
    public static OutputCommand commandWithDirectWriteThroughData(byte[] data, int serviceId) {
        return new OutputCommand(serviceId, WRITE_DIRECT_ID, data);
    }

    /**
     * The stop command has an empty payload, so the whole command is just the three header bytes.
     */
    public static OutputCommand commandWritePiezoToneStopForConnectId(int connectId) {
        return new OutputCommand(connectId, STOP_PIEZO_TONE_COMMAND_ID, new byte[0]);
    }

    /**
     * Will provide the command data ready to be send over BLE.
     * @return byte[] that can be written to the IO characteristic.
     */
    public byte[] getData(){
        // Returns a copy, so callers cannot change the stored command bytes.
        return data.clone();
    }
}
