/*
 * Receives format and value results from an IO and supplies connect info on request.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.device.ConnectInfo;

public interface IOCallbackListener
{
    void didReceiveInputFormat(IO io, InputFormat format);
    void didReceiveValueData(IO io, byte[] valueData);
    ConnectInfo didRequestConnectInfo(IO io);
}
