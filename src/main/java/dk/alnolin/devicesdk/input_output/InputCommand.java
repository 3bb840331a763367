/*
 * Builds the byte packet for an input command: a three-byte header of command id, read/write type
 * and connect id, followed by an optional payload. Read commands carry no payload and are three
 * bytes long; a format write adds the eight-byte format data, for eleven bytes in all.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputCommand
{
    private static final int HEADER_SIZE = 3;

    private static final int COMMAND_ID_INPUT_VALUE = 0x00;
    private static final int COMMAND_ID_INPUT_FORMAT = 0x01;

    private static final int COMMAND_TYPE_READ = 0x01;
    private static final int COMMAND_TYPE_WRITE = 0x02;

    private final byte[] data;

    private InputCommand(int commandId, int commandType, int connectId, byte[] payloadData)
    {
        // The buffer is sized exactly to header plus payload, so array() returns the whole packet
        // with no spare bytes.
        ByteBuffer dataBuffer = ByteBuffer.allocate(HEADER_SIZE + payloadData.length).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(dataBuffer, commandId);
        ByteUtils.putUnsignedByte(dataBuffer, commandType);
        ByteUtils.putUnsignedByte(dataBuffer, connectId);
        dataBuffer.put(payloadData);

        data = dataBuffer.array();
    }

    public static InputCommand commandWriteInputFormat(InputFormat format, int connectId)
    {
        return new InputCommand(COMMAND_ID_INPUT_FORMAT, COMMAND_TYPE_WRITE, connectId, format.writeFormatData());
    }

    public static InputCommand commandReadInputFormatForConnectId(int connectId)
    {
        return new InputCommand(COMMAND_ID_INPUT_FORMAT, COMMAND_TYPE_READ, connectId, new byte[0]);
    }

    public static InputCommand commandReadValueForConnectId(int connectId)
    {
        return new InputCommand(COMMAND_ID_INPUT_VALUE, COMMAND_TYPE_READ, connectId, new byte[0]);
    }

    public byte[] getData()
    {
        // Returns a copy so callers cannot alter the stored packet.
        return data == null ? null : data.clone();
    }
}
