/*
 * Models the format settings of an input, which can be parsed from an 11-byte package read from a
 * device or built from values and turned into 8-byte write data. Parsed instances also carry a
 * revision and a byte count; instances built from values or copied with a changed setting keep
 * both at 0. Each inputFormatBySetting method returns a new object and leaves the original
 * unchanged. The unit is stored as its raw number and becomes an InputFormatUnit only through
 * getUnit.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputFormat
{
    /**
     * Size of a parsed package: seven single bytes plus the four interval bytes.
     */
    public static final int INPUT_FORMAT_PACKAGE_SIZE = 11;

    /**
     * Four single bytes (type, mode, unit, flag) plus the four interval bytes.
     */
    private static final int FORMAT_DATA_SIZE = 8;

    int revision;
    int connectId;
    int typeId;
    int mode;
    long deltaInterval;
    /**
     * Raw unit number as sent or received; getUnit maps it to the enum.
     */
    int unit;
    boolean notificationsEnabled;
    int numberOfBytes;

    public enum InputFormatUnit
    {
        INPUT_FORMAT_UNIT_RAW(0),
        INPUT_FORMAT_UNIT_PERCENTAGE(1),
        INPUT_FORMAT_UNIT_SI(2),
        INPUT_FORMAT_UNIT_UNKNOWN(3);

        private int value;

        InputFormatUnit(final int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * 3 and any number outside 0 to 2, including negatives, map to UNKNOWN.
         */
        public static InputFormatUnit fromInteger(int value)
        {
            switch (value)
            {
                case 0:
                    return INPUT_FORMAT_UNIT_RAW;

                case 1:
                    return INPUT_FORMAT_UNIT_PERCENTAGE;

                case 2:
                    return INPUT_FORMAT_UNIT_SI;

                default:
                    return INPUT_FORMAT_UNIT_UNKNOWN;
            }
        }

        /**
         * Short symbol for display, such as "%" for percentage; UNKNOWN prints "?".
         */
        @Override
        public String toString()
        {
            switch (value)
            {
                case 0:
                    return "RAW";

                case 1:
                    return "%";

                case 2:
                    return "SI";

                default:
                    return "?";
            }
        }
    }

    /**
     * revision and numberOfBytes are not set here and stay 0.
     */
    private InputFormat(int connectId, int typeId, int mode, long deltaInterval, int unit, boolean notificationsEnabled)
    {
        this.connectId = connectId;
        this.typeId = typeId;
        this.mode = mode;
        this.deltaInterval = deltaInterval;
        this.unit = unit;
        this.notificationsEnabled = notificationsEnabled;
    }

    private InputFormat(byte[] data)
    {
        // Byte order matters only for the multi-byte interval; fields are read in package order:
        // revision, connect id, type, mode, interval, unit, notification flag, byte count.
        ByteBuffer dataBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // get() returns a signed byte, so a package byte of 0x80 or above becomes a negative field
        // value.
        revision = dataBuffer.get();
        connectId = dataBuffer.get();
        typeId = dataBuffer.get();
        mode = dataBuffer.get();
        deltaInterval = ByteUtils.getUnsignedInt(dataBuffer);
        unit = dataBuffer.get();
        // Only exactly 1 counts as enabled; 0, 2 or any other value reads as disabled.
        notificationsEnabled = (dataBuffer.get() == 1);
        numberOfBytes = dataBuffer.get();
    }

    /**
     * Logs and returns null when data is null or not exactly 11 bytes, so the constructor never
     * reads past the end.
     */
    public static InputFormat inputFormat(byte[] data)
    {
        if (data == null)
        {
            LDSDKLogger.e("Cannot instantiate InputFormat with null data");
            return null;
        }

        if (data.length != INPUT_FORMAT_PACKAGE_SIZE)
        {
            LDSDKLogger.e(String.format("Cannot create InputFormat from package with size %d, expected size to be %d", data.length, INPUT_FORMAT_PACKAGE_SIZE));
            return null;
        }

        return new InputFormat(data);
    }

    /**
     * deltaInterval is widened from int to the long field, and revision and numberOfBytes stay 0.
     */
    public static InputFormat inputFormat(int connectId, ConnectInfo.IOType type, int mode, int deltaInterval, InputFormatUnit unit, boolean notificationsEnabled)
    {
        return new InputFormat(connectId, type.getValue(), mode, deltaInterval, unit.getValue(), notificationsEnabled);
    }

    /**
     * Copies connect id, type, interval, unit and flag but not revision or byte count, so under
     * equals the copy differs from a parsed original whose revision or byte count was nonzero.
     */
    public InputFormat inputFormatBySettingMode(int mode)
    {
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit, notificationsEnabled);
    }

    public InputFormat inputFormatBySettingModeAndUnit(int mode, InputFormatUnit unit)
    {
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit.getValue(), notificationsEnabled);
    }

    /**
     * The byte argument is sign-extended when widened, so (byte) 0xFF becomes an interval of -1.
     */
    public InputFormat inputFormatBySettingDeltaInterval(byte deltaInterval)
    {
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit, notificationsEnabled);
    }

    public InputFormat inputFormatBySettingNotificationsEnabled(boolean notificationsEnabled)
    {
        return new InputFormat(connectId, typeId, mode, deltaInterval, unit, notificationsEnabled);
    }

    public int getRevision()
    {
        return revision;
    }

    public int getConnectId()
    {
        return connectId;
    }

    public ConnectInfo.IOType getType()
    {
        // Converts the stored type number through ConnectInfo.IOType.fromInteger on every call.
        return ConnectInfo.IOType.fromInteger(typeId);
    }

    public int getMode()
    {
        return mode;
    }

    public long getDeltaInterval()
    {
        return deltaInterval;
    }

    public InputFormatUnit getUnit()
    {
        return InputFormatUnit.fromInteger(unit);
    }

    public boolean isNotificationsEnabled()
    {
        return notificationsEnabled;
    }

    public int getNumberOfBytes()
    {
        return numberOfBytes;
    }

    /**
     * Produces the payload that InputCommand appends after its header; the connect id travels in
     * that header instead, and revision and byte count are not sent.
     */
    public byte[] writeFormatData()
    {
        ByteBuffer writeData = ByteBuffer.allocate(FORMAT_DATA_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        ByteUtils.putUnsignedByte(writeData, typeId);
        ByteUtils.putUnsignedByte(writeData, mode);
        ByteUtils.putUnsignedInt(writeData, deltaInterval);
        ByteUtils.putUnsignedByte(writeData, unit);
        ByteUtils.putUnsignedByte(writeData, notificationsEnabled ? 1 : 0);

        return writeData.array();
    }

    @Override
    public String toString()
    {
        return "InputFormat{" +
                "revision=" + revision +
                ", connectId=" + connectId +
                ", typeId=" + typeId +
                ", mode=" + mode +
                ", deltaInterval=" + deltaInterval +
                ", unit=" + unit +
                ", notificationsEnabled=" + notificationsEnabled +
                ", numberOfBytes=" + numberOfBytes +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InputFormat that = (InputFormat) o;

        if (connectId != that.connectId) return false;
        if (deltaInterval != that.deltaInterval) return false;
        if (mode != that.mode) return false;
        if (notificationsEnabled != that.notificationsEnabled) return false;
        if (numberOfBytes != that.numberOfBytes) return false;
        if (revision != that.revision) return false;
        if (typeId != that.typeId) return false;
        if (unit != that.unit) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = revision;
        result = 31 * result + connectId;
        result = 31 * result + typeId;
        result = 31 * result + mode;
        // Folds the 64-bit interval into 32 bits by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (deltaInterval ^ (deltaInterval >>> 32));
        result = 31 * result + unit;
        result = 31 * result + (notificationsEnabled ? 1 : 0);
        result = 31 * result + numberOfBytes;
        return result;
    }
}
