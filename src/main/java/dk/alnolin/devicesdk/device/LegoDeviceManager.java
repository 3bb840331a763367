package dk.alnolin.devicesdk.device;

import android.content.Context;

import java.util.List;

/**
 * Finds devices, connects to them and reports their connection events to registered listeners.
 */
public interface LegoDeviceManager {

    /**
     * Throws IllegalStateException when Bluetooth is off or absent.
     */
    void scan(Context context) throws IllegalStateException;

    void stopScanning();

    /**
     * Progress reaches manager listeners in order: will start connecting, interrogation started,
     * interrogation finished, or a failure.
     */
    void connectToDevice(Context context, LegoDevice device);

    /**
     * Milliseconds a connect request may take before it fails with a timeout.
     */
    void setConnectRequestTimeoutInterval(long timeoutInterval);

    long getConnectRequestTimeoutInterval();

    /**
     * When enabled, a lost connection is reported with willAutoReconnect true and the device is
     * connected and interrogated again.
     */
    void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled);

    boolean isAutomaticReconnectOnConnectionLostEnabled();

    /**
     * Ends a current or pending connection without a reconnect.
     */
    void cancelDeviceConnection(LegoDevice device);

    List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState connectionState);

    List<? extends LegoDevice> allDevices();

    void registerCallbackListener(DeviceManagerCallbackListener callbackListener);

    void unregisterCallbackListener(DeviceManagerCallbackListener callbackListener);

    String getSDKVersion();
}
