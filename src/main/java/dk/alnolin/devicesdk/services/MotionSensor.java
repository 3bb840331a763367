/*
 * Models a motion sensor service with two modes: detect, which reports a distance, and count,
 * which reports a running count. Both read the same value data. The current mode is taken from the
 * active input format, so the two getters return real values only in their own mode. On each new
 * value reading, the stored data is updated through LegoService and then the callback helper posts
 * a distance event or a count event, depending on the mode.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class MotionSensor extends LegoService {

    /**
     * Bounds of the distance scale offered to callers; getDistance itself does not clamp its
     * result to them.
     */
    public static final int MAX_DISTANCE = 10;
    public static final int MIN_DISTANCE = 0;

    private static final String SERVICE_MOTION_SENSOR_NAME = "Motion Sensor";

    public enum MotionSensorMode {

        MOTION_SENSOR_MODE_DETECT(0),
        MOTION_SENSOR_MODE_COUNT(1),
        MOTION_SENSOR_MODE_UNKNOWN(2);

        private int value;
        MotionSensorMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Any value other than 0 or 1, including 2, maps to MOTION_SENSOR_MODE_UNKNOWN, so an
         * unexpected mode from the device is never rejected.
         */
        public static MotionSensorMode fromInteger(int mode) {
            switch (mode) {
                case 0:
                    return MOTION_SENSOR_MODE_DETECT;
                case 1:
                    return MOTION_SENSOR_MODE_COUNT;
            }
            return MOTION_SENSOR_MODE_UNKNOWN;
        }
    }

    /**
     * Private, so instances come only from createService. The accepted data formats are registered
     * during construction, before any value data can arrive.
     */
    private MotionSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
        addValidDataFormats();
    }

    public static MotionSensor createService(ConnectInfo connectInfo, IO io) {
        return new MotionSensor(connectInfo, io);
    }

    /**
     * Get the name of the specific service
     * @return The name of the service in readable text e.g. "Motion Sensor"
     */
    @Override
    public String getServiceName() {
        return SERVICE_MOTION_SENSOR_NAME;
    }


    /**
     * A new sensor starts in detect mode with SI units, so it reports distance until the mode is
     * changed.
     */
    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(),
                getConnectInfo().getType(), MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), 1,
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    /**
     * Registers each combination of mode and unit (raw, percentage, SI) that this service accepts,
     * with each mode's name and integer value taken from MotionSensorMode.
     */
    private void addValidDataFormats() {
        addValidDataFormat(DataFormat.create("Detect",MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW,
                1, 1));
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE,
                1, 1));
        addValidDataFormat(DataFormat.create("Detect", MotionSensorMode.MOTION_SENSOR_MODE_DETECT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI,
                4, 1));
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW,
                4, 1));
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE,
                1, 1));
        addValidDataFormat(DataFormat.create("Count", MotionSensorMode.MOTION_SENSOR_MODE_COUNT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI,
                4, 1));
    }

    /**
     * Returns 0 both in count mode and when the value data cannot be turned into a number, so 0
     * does not by itself mean a zero distance.
     */
    public float getDistance() {
        if(getMotionSensorMode() != MotionSensorMode.MOTION_SENSOR_MODE_DETECT) {
            return 0;
        }else {
            Number number = getNumberFromValueData();
            if(number != null) {
                return number.floatValue();
            }
        }
        return 0;
    }

    /**
     * Mirrors getDistance. In detect mode, or when no number can be read, the result is 0.
     * Otherwise the number is truncated to an int by intValue.
     */
    public int getCount() {
        if(getMotionSensorMode() != MotionSensorMode.MOTION_SENSOR_MODE_COUNT) {
            return 0;
        }else {
            Number number = getNumberFromValueData();
            if(number != null) {
                return number.intValue();
            }
        }
        return 0;
    }

    /**
     * Derived from the active input format on every call, so it follows any format change made
     * elsewhere, not only through setMotionSensorMode.
     */
    public MotionSensorMode getMotionSensorMode(){
        return MotionSensorMode.fromInteger(getInputFormatMode());
    }

    /**
     * Sends the enum's integer value. Passing MOTION_SENSOR_MODE_UNKNOWN sends 2, and passing null
     * throws a NullPointerException.
     */
    public void setMotionSensorMode(MotionSensorMode motionSensorMode) {
         updateCurrentInputFormatWithNewMode(motionSensorMode.getValue());
    }

    /**
     * The old distance must be read before super stores the new bytes, or both values passed to
     * the listener would be the new one. In count mode, getDistance returns 0 and that value is
     * discarded. The mode is checked after the update, so the event type follows the format in
     * effect once the data is stored.
     */
    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        float oldDistance = getDistance();
        super.handleUpdatedValueData(valueData);
        if(getMotionSensorMode() ==  MotionSensorMode.MOTION_SENSOR_MODE_DETECT){
            callbackHelper.performDidUpdateMotionSensorDistanceCallback(this, oldDistance,getDistance());
        } else {
            callbackHelper.performDidUpdateMotionSensorCountCallback(this, getCount());
        }
    }


    /**
     * Equality and hashing are explicitly left to LegoService, so two motors or sensors compare by
     * whatever identity that class defines.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
