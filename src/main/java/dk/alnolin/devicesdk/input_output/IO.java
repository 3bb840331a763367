/*
 * Abstract base for one input/output channel of a device: subclasses turn write and read requests,
 * each addressed by a connect id, into device traffic. This class keeps the listeners that receive
 * the results.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.bluetooth.IoCallbackHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;

public abstract class IO
{

    protected LegoBluetoothDevice associatedDevice;
    /**
     * Each IO gets its own helper, so listener lists are not shared between channels.
     */
    protected IoCallbackHelper callbackHelper = new IoCallbackHelper();

    public abstract void writeInputFormat(InputFormat inputFormat, int connectId);
    public abstract void readInputFormatForConnectId(int connectId);

    public abstract void writeMotorPower(int power, int connectId);
    public abstract void writeMotorPower(int power, int servoStartPower, int connectId);
    public abstract void writePiezoToneFrequency(int frequency, int duration, int connectId);
    public abstract void writePiezoToneStop(int connectId);
    public abstract void writeColor(int red, int green, int blue, int connectId);
    public abstract void writeColorIndex(int index, int connectId);
    public abstract void writeData(byte[] data, int connectId);
    public abstract void readValueForConnectId(int connectId);
    public abstract void resetStateForConnectId(int connectId);

    public void registerCallbackListener(IOCallbackListener callbackListener)
    {
        // The null check runs only when the JVM has assertions enabled; otherwise a null goes
        // straight to the helper.
        assert callbackListener != null;
        callbackHelper.registerCallbackListener(callbackListener);
    }

    public void unregisterCallbackListener(IOCallbackListener callbackListener)
    {
        assert callbackListener != null;
        callbackHelper.unregisterCallbackListener(callbackListener);
    }
}
