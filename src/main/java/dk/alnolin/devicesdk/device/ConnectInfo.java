/*
 * Immutable value for one attached IO: connect id, hub index, IO type, and hardware and firmware
 * revisions. The raw type code is mapped to an IOType on construction and not kept, so two IOs
 * differing only in unknown codes compare equal.
 */
package dk.alnolin.devicesdk.device;

/**
 * Describes one IO attached to a device, as told by the device's attached IO notification.
 */
public class ConnectInfo {

    /**
     * The numbers are the codes that fromInteger matches against.
     */
    public enum IOType {
        IO_TYPE_GENERIC(0),
        IO_TYPE_MOTOR(1),
        IO_TYPE_VOLTAGE(20),
        IO_TYPE_CURRENT(21),
        IO_TYPE_PIEZO_TONE_PLAYER(22),
        IO_TYPE_RGB_LIGHT(23),
        IO_TYPE_TILT_SENSOR(34),
        IO_TYPE_MOTION_SENSOR(35);

        private int value;

        IOType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlisted values map to IO_TYPE_GENERIC, so an unknown IO is still served as a generic
         * one.
         */
        public static IOType fromInteger(int value) {
            // Linear search over the constants: 35 gives IO_TYPE_MOTION_SENSOR, while 99 matches
            // none and falls through to IO_TYPE_GENERIC, as does 0.
            for (IOType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return IO_TYPE_GENERIC;
        }
    }

    private final int connectId;
    private final int hubIndex;
    private final IOType type;
    private final Revision hardwareVersion;
    private final Revision firmwareVersion;

    public ConnectInfo(int connectId, int hubIndex, int ioType, Revision hardwareVersion, Revision firmwareVersion) {
        this.connectId = connectId;
        this.hubIndex = hubIndex;
        // Only the mapped type is stored, so new ConnectInfo(1, 0, 98, h, f) equals new
        // ConnectInfo(1, 0, 99, h, f).
        this.type = IOType.fromInteger(ioType);
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
    }

    public int getConnectId() {
        return connectId;
    }

    public int getHubIndex() {
        return hubIndex;
    }

    public Revision getHardwareVersion() {
        return hardwareVersion;
    }

    public Revision getFirmwareVersion() {
        return firmwareVersion;
    }

    public IOType getType() {
        return type;
    }

    /**
     * Returns the same value as getType.
     */
    public IOType getTypeEnum() {
        return getType();
    }

    @Override
    public String toString() {
        return "ConnectInfo{" +
                "connectId=" + connectId +
                ", hubIndex=" + hubIndex +
                ", type=" + type +
                ", hardwareVersion=" + hardwareVersion +
                ", firmwareVersion=" + firmwareVersion +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectInfo that = (ConnectInfo) o;

        if (connectId != that.connectId) return false;
        if (hubIndex != that.hubIndex) return false;
        if (type != that.type) return false;
        // Revisions compare with equals, and two nulls count as equal.
        if (hardwareVersion != null ? !hardwareVersion.equals(that.hardwareVersion) : that.hardwareVersion != null)
            return false;
        return firmwareVersion != null ? firmwareVersion.equals(that.firmwareVersion) : that.firmwareVersion == null;
    }

    @Override
    public int hashCode() {
        // Built from the same five fields as equals, so equal infos share a hash.
        int result = connectId;
        result = 31 * result + hubIndex;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (hardwareVersion != null ? hardwareVersion.hashCode() : 0);
        result = 31 * result + (firmwareVersion != null ? firmwareVersion.hashCode() : 0);
        return result;
    }
}
