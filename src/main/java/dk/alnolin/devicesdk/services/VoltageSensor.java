/*
 * Wraps one IO as a service whose value listeners receive as millivolts. The default input format
 * asks for mode 0 in SI units with notifications on, which is the only combination that
 * getValueAsMilliVolts accepts. On each value update, the superclass stores the new data first,
 * and then the millivolt reading of that new data goes to listeners through the callback helper.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * The value is read as millivolts only in mode 0 with SI units.
 */
public class VoltageSensor extends LegoService {

    private static final String SERVICE_VOLTAGE_SENSOR_NAME = "Voltage Sensor";

    private VoltageSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    @Override
    public String getServiceName() {
        return SERVICE_VOLTAGE_SENSOR_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(
                getConnectInfo().getConnectId(), getConnectInfo().getType(),
                0, 30, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI,
                true
        );
    }

    public static VoltageSensor createService(ConnectInfo connectInfo, IO io) {
        return new VoltageSensor(connectInfo, io);
    }

    public float getValueAsMilliVolts() {

        // Both checks must pass. For example, mode 0 with raw units, or mode 1 with SI units,
        // gives 0 and a warning rather than a reading.
        if (inputFormat.getMode() != 0 || inputFormat.getUnit() != InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            LDSDKLogger.w("Can only retrieve milli volts from Voltage Sensor when sensor is in mode 0 and uses SI units");
            return 0;
        } else {
            return getValueAsFloat();
        }
    }

    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        super.handleUpdatedValueData(valueData);
        // This must run after super so that the reading is taken from the data just stored.
        // Outside mode 0 with SI units, listeners receive 0 and the warning is logged on every
        // update.
        callbackHelper.performDidUpdateMilliVolts(this, getValueAsMilliVolts());
    }
}
