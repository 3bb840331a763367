/*
 * Exposes a current sensor service: the base class verifies and stores each value packet, then
 * this class reads it as a float in milliamps and passes that to registered listeners. Readings
 * count only while the sensor is in mode 0 with SI units.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class CurrentSensor extends LegoService {

    private static final String SERVICE_CURRENT_SENSOR_NAME = "Current Sensor";

    private CurrentSensor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    @Override
    public String getServiceName() {
        return SERVICE_CURRENT_SENSOR_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(
                getConnectInfo().getConnectId(), getConnectInfo().getType(),
                0, 30, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI,
                true
        );
    }

    public static CurrentSensor createService(ConnectInfo connectInfo, IO io) {
        return new CurrentSensor(connectInfo, io);
    }

    public float getValueAsMilliAmps() {

        // Any other mode or unit logs a warning and returns 0, so callers cannot tell it apart
        // from a real zero reading.
        if (inputFormat.getMode() != 0 || inputFormat.getUnit() != InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            LDSDKLogger.w("Can only retrieve milli amps from Current Sensor when sensor is in mode 0 and uses SI units");
            return 0;
        } else {
            return getValueAsFloat();
        }
    }

    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        // The base call verifies and stores the data first; if verification throws, no milliamp
        // callback is sent.
        super.handleUpdatedValueData(valueData);
        callbackHelper.performDidUpdateMilliAmps(this, getValueAsMilliAmps());
    }
}
