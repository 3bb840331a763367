package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;

/**
 * Receives the device manager's events, posted through the shared handler.
 */
public interface DeviceManagerCallbackListener {

    /**
     * Fires when a device shows up in scan results, and again when one that disappeared comes
     * back.
     */
    void onDeviceAppeared(LegoDevice device);

    void onDeviceDisappeared(LegoDevice device);

    void onWillStartConnectingToDevice(LegoDevice device);

    /**
     * willAutoReconnect says whether the manager will try again; a connect that gets no answer
     * fails with a timeout error.
     */
    void onDidFailToConnectToDevice(LegoDevice device, boolean willAutoReconnect, LDSDKError error);

    /**
     * Fires on a requested disconnect and on a lost connection; the lost one reports
     * willAutoReconnect true when reconnect is enabled.
     */
    void onDidDisconnectFromDevice(LegoDevice device, boolean willAutoReconnect, LDSDKError error);

    void onDidStartInterrogatingDevice(LegoDevice device);

    void onDidFinishInterrogatingDevice(LegoDevice device);
}
