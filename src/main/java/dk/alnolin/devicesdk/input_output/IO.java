package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.bluetooth.IoCallbackHelper;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;

/**
 * Base for an IO channel bound to one device; subclasses send the commands and report results
 * through callbackHelper.
 */
public abstract class IO
{

    protected LegoBluetoothDevice associatedDevice;
    protected IoCallbackHelper callbackHelper = new IoCallbackHelper();

    public abstract void writeInputFormat(InputFormat inputFormat, int sequenceMarker);
    public abstract void readInputFormatForConnectId(int connectId);

    public abstract void writeMotorPower(int sequenceMarker, int power);
    public abstract void writeMotorPower(int sequenceMarker, int power, int delay);
    public abstract void writePiezoToneFrequency(int sequenceMarker, int frequency, int duration);
    public abstract void writePiezoToneStop(int sequenceMarker);
    public abstract void writeColor(int sequenceMarker, int l, int a, int b);
    public abstract void writeColorIndex(int sequenceMarker, int index);
    public abstract void writeData(byte[] writePackage, int sequenceMarker);
    public abstract void readValueForConnectId(int connectId);
    public abstract void resetStateForConnectId(int connectId);

    public void registerCallbackListener(IOCallbackListener callbackListener)
    {
        // Only enforced when assertions are enabled; otherwise null is passed on to the helper.
        assert callbackListener != null;
        callbackHelper.registerCallbackListener(callbackListener);
    }

    public void unregisterCallbackListener(IOCallbackListener callbackListener)
    {
        assert callbackListener != null;
        callbackHelper.unregisterCallbackListener(callbackListener);
    }
}
