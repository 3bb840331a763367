package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

import java.util.List;

/**
 * Reports an angle in angle mode, a tilt direction in tilt mode and crash counts in crash mode;
 * the value read depends on the current input format mode.
 */
public class TiltSensor extends LegoService {

    private static final String SERVICE_TILT_SENSOR_NAME = "Tilt Sensor";

    public enum TiltSensorMode {

        TILT_SENSOR_MODE_ANGLE(0),
        TILT_SENSOR_MODE_TILT(1),
        TILT_SENSOR_MODE_CRASH(2),
        /**
         * Value 3 is no mode of the sensor; it only marks a mode fromInteger does not know.
         */
        TILT_SENSOR_MODE_UNKNOWN(3);

        private int value;
        TiltSensorMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Any mode other than 0, 1 or 2 maps to TILT_SENSOR_MODE_UNKNOWN. It never throws.
         */
        public static TiltSensorMode fromInteger(int mode) {
            switch (mode) {
                case 0:
                    return TILT_SENSOR_MODE_ANGLE;
                case 1:
                    return TILT_SENSOR_MODE_TILT;
                case 2:
                    return TILT_SENSOR_MODE_CRASH;
            }
            return TILT_SENSOR_MODE_UNKNOWN;
        }
    }

    public enum TiltSensorDirection {

        TILT_SENSOR_DIRECTION_NEUTRAL(0),
        TILT_SENSOR_DIRECTION_BACKWARD(1),
        TILT_SENSOR_DIRECTION_RIGHT(2),
        TILT_SENSOR_DIRECTION_LEFT(3),
        TILT_SENSOR_DIRECTION_FORWARD(4),
        TILT_SENSOR_DIRECTION_UNKNOWN(5);

        private int value;
        TiltSensorDirection(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Any value the sensor does not report maps to TILT_SENSOR_DIRECTION_UNKNOWN.
         */
        public static TiltSensorDirection fromInteger(int value) {
            // The loop also covers UNKNOWN, so a reported 5 gives UNKNOWN through its own value.
            for (TiltSensorDirection direction : values()) {
                if (direction.value == value) {
                    return direction;
                }
            }
            return TILT_SENSOR_DIRECTION_UNKNOWN;
        }
    }

    /**
     * The tilt angle around the x and y axes.
     */
    public static class TiltSensorAngle {
        public final float x;
        public final float y;

        public TiltSensorAngle(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The crash counts along the x, y and z axes.
     */
    public static class TiltSensorCrash {
        public final int x;
        public final int y;
        public final int z;

        public TiltSensorCrash(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private TiltSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
        addValidDataFormats();
    }

    public static TiltSensor createService(ConnectInfo connectInfo, IO io) {
        return new TiltSensor(connectInfo, io);
    }

    @Override
    public String getServiceName() {
        return SERVICE_TILT_SENSOR_NAME;
    }

    /**
     * The default format uses angle mode in SI units with notifications on, so a new sensor
     * reports its angle.
     */
    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(),
                getConnectInfo().getType(), TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), 1,
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI, true);
    }

    /**
     * Each mode reports one data set per axis, or one for the direction: one byte each in raw
     * units, a four byte float each in SI units.
     */
    private void addValidDataFormats() {
        // Raw and SI formats share a mode and name; the unit picks which one parses the data.
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW,
                1, 2));
        addValidDataFormat(DataFormat.create("Angle", TiltSensorMode.TILT_SENSOR_MODE_ANGLE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI,
                4, 2));
        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW,
                1, 1));
        addValidDataFormat(DataFormat.create("Tilt", TiltSensorMode.TILT_SENSOR_MODE_TILT.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI,
                4, 1));
        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW,
                1, 3));
        addValidDataFormat(DataFormat.create("Crash", TiltSensorMode.TILT_SENSOR_MODE_CRASH.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI,
                4, 3));
    }

    public TiltSensorMode getTiltSensorMode() {
        return TiltSensorMode.fromInteger(getInputFormatMode());
    }

    public void setTiltSensorMode(TiltSensorMode tiltSensorMode) {
        updateCurrentInputFormatWithNewMode(tiltSensorMode.getValue());
    }

    /**
     * Returns TILT_SENSOR_DIRECTION_UNKNOWN outside tilt mode or when there is no value data.
     */
    public TiltSensorDirection getDirection() {
        // Tilt mode reports one value, the direction: 3 gives LEFT, 7 gives UNKNOWN.
        List<Number> values = valuesInMode(TiltSensorMode.TILT_SENSOR_MODE_TILT, 1);
        return values != null ? TiltSensorDirection.fromInteger(values.get(0).intValue()) : TiltSensorDirection.TILT_SENSOR_DIRECTION_UNKNOWN;
    }

    /**
     * Returns a zero angle outside angle mode or when there is no value data.
     */
    public TiltSensorAngle getAngle() {
        List<Number> values = valuesInMode(TiltSensorMode.TILT_SENSOR_MODE_ANGLE, 2);
        // A zero angle also stands for no data, so a level sensor and an unread one look alike.
        return values != null ? new TiltSensorAngle(values.get(0).floatValue(), values.get(1).floatValue()) : new TiltSensorAngle(0, 0);
    }

    /**
     * Returns zero counts outside crash mode or when there is no value data.
     */
    public TiltSensorCrash getCrash() {
        List<Number> values = valuesInMode(TiltSensorMode.TILT_SENSOR_MODE_CRASH, 3);
        // In SI units a count read as a float is cut by intValue, so 2.7 gives 2.
        return values != null ? new TiltSensorCrash(values.get(0).intValue(), values.get(1).intValue(), values.get(2).intValue()) : new TiltSensorCrash(0, 0, 0);
    }

    private List<Number> valuesInMode(TiltSensorMode mode, int numberOfValues) {
        // The mode is checked first so the data of another mode is never read as this mode's
        // values.
        if (getTiltSensorMode() != mode) {
            return null;
        }
        List<Number> values = getNumbersFromValueDataSet();
        // A count mismatch gives null, so the callers' get(0) to get(2) never run past the list.
        return values != null && values.size() == numberOfValues ? values : null;
    }

    /**
     * The old value must be read before super stores the new data, or the old and new values
     * passed to listeners would be the same.
     */
    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        // The mode is read before super, so the callback kind follows the mode in force when the
        // data arrived.
        switch (getTiltSensorMode()) {
            case TILT_SENSOR_MODE_ANGLE:
                // On the first value the old angle is the zero angle, not null; the same holds for
                // direction and crash.
                TiltSensorAngle oldAngle = getAngle();
                super.handleUpdatedValueData(valueData);
                callbackHelper.performDidUpdateTiltAngle(this, oldAngle, getAngle());
                break;
            case TILT_SENSOR_MODE_TILT:
                TiltSensorDirection oldDirection = getDirection();
                super.handleUpdatedValueData(valueData);
                callbackHelper.performDidUpdateTiltDirection(this, oldDirection, getDirection());
                break;
            case TILT_SENSOR_MODE_CRASH:
                TiltSensorCrash oldCrash = getCrash();
                super.handleUpdatedValueData(valueData);
                callbackHelper.performDidUpdateTiltCrash(this, oldCrash, getCrash());
                break;
            default:
                // In an unknown mode the data is stored with no tilt callback.
                super.handleUpdatedValueData(valueData);
        }
    }
}
