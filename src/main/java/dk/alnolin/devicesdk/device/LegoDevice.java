package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.services.LegoService;

import java.util.List;

/**
 * A hub found by the device manager: its advertised state, its device info and the services of
 * the IOs attached to it.
 */
public interface LegoDevice {

    /**
     * The connection states of a device. WrapperSerialization sends the ordinal, so the order of
     * the constants is part of what Unity receives.
     */
    enum DeviceState {
        DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING,
        DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING,
        DEVICE_CONNECTION_STATE_CONNECTING,
        DEVICE_CONNECTION_STATE_INTERROGATING,
        DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED
    }

    /**
     * The device category byte of the advertisement.
     */
    enum DeviceCategory {
        DEVICE_CATEGORY_DEFAULT(0),
        DEVICE_CATEGORY_UNKNOWN(-1);

        private int value;

        DeviceCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlisted values map to DEVICE_CATEGORY_UNKNOWN.
         */
        public static DeviceCategory fromInteger(int value) {
            // Only 0 is listed, so every other advertised byte, valid or not, reads as unknown.
            switch (value) {
                case 0:
                    return DEVICE_CATEGORY_DEFAULT;
            }
            return DEVICE_CATEGORY_UNKNOWN;
        }
    }

    /**
     * The supported functions byte of the advertisement.
     */
    enum DeviceFunction {
        DEVICE_FUNCTION_DEFAULT(0),
        DEVICE_FUNCTION_UNKNOWN(-1);

        private int value;

        DeviceFunction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unlisted values map to DEVICE_FUNCTION_UNKNOWN.
         */
        public static DeviceFunction fromInteger(int value) {
            // Only 0 is listed, so every other advertised byte reads as unknown.
            switch (value) {
                case 0:
                    return DEVICE_FUNCTION_DEFAULT;
            }
            return DEVICE_FUNCTION_UNKNOWN;
        }
    }

    String getDeviceId();

    String getName();

    /**
     * Writes the new name to the device; listeners hear of it through didChangeNameFrom.
     */
    void setName(String name);

    DeviceInfo getDeviceInfo();

    boolean isButtonPressed();

    /**
     * Null until the battery level has been read from the device.
     */
    Integer getBatteryLevel();

    /**
     * Unity receives the ordinal of this state, so a fully interrogated device reports 4 and a
     * disconnected one 0.
     */
    DeviceState getConnectState();

    /**
     * One service per attached IO; services are added as IOs attach and removed as they detach.
     */
    List<LegoService> getServices();

    DeviceCategory getCategory();

    DeviceFunction getSupportedFunctions();

    int getLastConnectedNetworkId();

    boolean isLowVoltage();

    void registerCallbackListener(DeviceCallbackListener callbackListener);

    void unregisterCallbackListener(DeviceCallbackListener callbackListener);
}
