package dk.alnolin.devicesdk.bluetooth;

import android.content.Context;

import dk.alnolin.devicesdk.device.LegoDevice;

import java.util.List;

public interface LegoBluetoothDeviceManager {


    /**
     * Declared to throw IllegalStateException when scanning cannot start in the current state.
     */
    public void scan(Context context) throws IllegalStateException;

    public void stopScanning();

    public void connectToDevice(Context context, LegoBluetoothDevice device);

    /**
     * When enabled, a lost connection leads to reconnect attempts, reported via willRetry in the
     * listener callbacks.
     */
    public boolean isAutomaticReconnectOnConnectionLostEnabled();


    public void setAutomaticReconnectOnConnectionLostEnabled(boolean automaticReconnectOnConnectionLostEnabled);

    /**
     * Value is in milliseconds, as set by setConnectRequestTimeoutInterval.
     */
    public long getConnectRequestTimeoutInterval();

    /**
     *
     * @param connectRequestTimeoutInterval time in milliseconds before a connect request times out
     */
    public void setConnectRequestTimeoutInterval(long connectRequestTimeoutInterval);



    /**
     * Cancels a pending or established connection to the given device.
     */
    void cancelDeviceConnection(LegoBluetoothDevice device);

    void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener);

    void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener);

    /**
     * Milliseconds a device may go without advertising before it is disconnected.
     */
    long getAdvertisingDevicesInterval();

    /**
     * The {@link LegoBluetoothDeviceManager} will disconnect devices that have not advertised in this
     * amount of time.
     *
     * @param advertisingDevicesInterval the time in milliseconds that devices may be away from air
     */
    void updateAdvertisingDevicesInterval(long advertisingDevicesInterval);

    /**
     *
     * @return Devices that are in the given state
     */
    List<LegoBluetoothDevice> devicesInState(LegoDevice.DeviceState deviceState);


    /**
     *
     * @return A list of all devices regardless of state, that are currently in this {@link LegoBluetoothDeviceManager}'s care
     */
    List<LegoBluetoothDevice> allDevices();
}
