package dk.alnolin.devicesdk.utils;

import java.nio.ByteBuffer;

/**
 * Unsigned reads and writes on a ByteBuffer, in the buffer's own byte order.
 */
public class ByteUtils {

    /**
     * Formats bytes as upper case hex pairs, for example {0x01, 0xAB} gives "01AB".
     */
    public static String toHexString(byte[] bytes) {
        // Two characters per byte, so the builder never grows.
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For a negative byte the formatter adds 256, so (byte) 0xAB prints AB, not FFFFFFAB.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    public static int getUnsignedByte(ByteBuffer buffer) {
        // The result is 0 to 255; a stored -1 reads as 255.
        return buffer.get() & 0xFF;
    }

    public static long getUnsignedInt(ByteBuffer buffer) {
        // The long mask keeps the sign bit as value, so -1 reads as 4294967295.
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public static void putUnsignedByte(ByteBuffer buffer, int value) {
        buffer.put((byte) (value & 0xFF));
    }

    public static void putUnsignedShort(ByteBuffer buffer, int value) {
        // Only the low 16 bits are kept, so 0x12345 writes 0x2345.
        buffer.putShort((short) (value & 0xFFFF));
    }

    public static void putUnsignedInt(ByteBuffer buffer, long value) {
        buffer.putInt((int) (value & 0xFFFFFFFFL));
    }

    /**
     * The value is narrowed to its low byte, so -1 and 255 both give 0xFF.
     */
    public static byte[] byteArrayFromByte(int value) {
        return new byte[]{(byte) value};
    }
}
