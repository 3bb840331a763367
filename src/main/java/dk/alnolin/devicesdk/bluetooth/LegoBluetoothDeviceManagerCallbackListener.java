/*
 * Receives events from a LegoBluetoothDeviceManager, where it is registered, about a device
 * appearing or disappearing, connection attempts, failures, disconnects, and interrogation
 * starting and finishing.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;

public interface LegoBluetoothDeviceManagerCallbackListener {
    void onDeviceDidAppear(LegoBluetoothDevice device);

    void onDeviceDidDisappear(LegoBluetoothDevice device);

    void onWillStartConnectingToDevice(LegoBluetoothDevice device);

    // An error occurred during the connection attempt
    void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean willRetry, LDSDKError sdkError);

    /**
     * willRetry tells whether another connection attempt will follow, and sdkError carries the
     * cause.
     */
    void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean willRetry, LDSDKError sdkError);

    void onDidStartInterrogatingDevice(LegoBluetoothDevice device);

    void onDidFinishInterrogatingDevice(LegoBluetoothDevice device);
}
