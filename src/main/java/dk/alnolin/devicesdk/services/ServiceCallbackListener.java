package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;

/**
 * Receives the events every service has; the sensor listeners extend it with their own.
 */
public interface ServiceCallbackListener {

    /**
     * The old value data is null for the first value received.
     */
    public void didUpdateValueData(LegoService service, byte[] oldValueData, byte[] newValueData);

    /**
     * The old input format is null for the first format received.
     */
    public void didUpdateInputFormat(LegoService service, InputFormat oldInputFormat, InputFormat newInputFormat);
}
