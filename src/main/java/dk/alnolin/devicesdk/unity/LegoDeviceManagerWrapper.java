package dk.alnolin.devicesdk.unity;

import android.content.Context;

/**
 * Bridge called from Unity; devices are addressed by their ID string rather than by LegoDevice
 * objects.
 */
public interface LegoDeviceManagerWrapper
{
    /**
     * Returns whatever was last set, or null if setContext was never called.
     */
    Context getContext();
    /**
     * Must be set before scan or connectToDevice, which pass this context on to the device
     * manager.
     */
    void setContext(Context context);

    /**
     * Starts scanning for new devices, which means the
     * {@link dk.alnolin.devicesdk.device.DeviceManagerCallbackListener#onDeviceAppeared(dk.alnolin.devicesdk.device.LegoDevice)}
     * callback will be called when new devices are located.
     */
    void scan();

    /**
     * Stops a running scan operation. You should stop the scan once you have found the device you
     * want to connect to.
     */
    void stopScanning();

    /**
     * Starts the connection procedure for the device. The connection is established asynchronously.
     * @param legoDeviceID to connect to. This is the ID string from the LegoDevice object.
     */
    void connectToDevice(String legoDeviceID);

    /**
     * Ends a current or pending connection to a device without triggering any reconnection attempts.
     * The asynchronous disconnection will trigger the LEDeviceManagerDidDisconnectFromDevice
     * call when completed.
     * @param legoDeviceID to disconnect.
     */
    void disconnectDevice(String legoDeviceID);

    /**
     * Returns a JSON string with all devices.
     * @return all devices
     */
    String getAllDevices();
}
