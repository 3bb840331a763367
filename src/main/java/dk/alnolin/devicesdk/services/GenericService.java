/*
 * Service that keeps all base class behaviour and adds only a fixed display name.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

public class GenericService extends LegoService {

    private static final String SERVICE_GENERIC_NAME = "Generic IO";

    private GenericService(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    @Override
    public String getServiceName() {
        return SERVICE_GENERIC_NAME;
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        // With no default format, getInputFormatMode returns mode 0 and mode updates only log an
        // error until the device reports an input format.
        return null;
    }

    public static GenericService createService(ConnectInfo connectInfo, IO io) {
        return new GenericService(connectInfo, io);
    }
}
